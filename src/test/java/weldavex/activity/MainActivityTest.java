/*
 * Exercises the main menu in list and grid form: the service start, the profile header, folding
 * the details, opening other screens, the back-twice exit and the landscape grid. Started
 * activities and services are only recorded, so each check reads what was asked for. Every test
 * begins with no cached profile, so the default one comes from the database.
 */
package weldavex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import weldavex.TelephonyTestRunner;
import weldavex.phoneblockerPRO.R;
import weldavex.service.BlockerService;

@RunWith(TelephonyTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() {
		// BlockerService keeps the active profile in a static field that outlives each test, and
		// clearing it makes getActiveProfile read the database again.
		BlockerService.mActiveProfile = null;
	}

	@Test
	public void startsInListModeWithDefaultProfileAndSwitchesToGrid() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs pending main-looper work, so anything posted during setup has happened before the
		// checks.
		ShadowLooper.idleMainLooper();

		// MainActivity asks for BlockerService itself; the intent is only recorded here and the
		// service does not run.
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(BlockerService.class.getName(), service.getComponent().getClassName());

		ListView list = (ListView)activity.findViewById(R.id.mylist);
		assertEquals(9, list.getAdapter().getCount());
		TextView header = (TextView)activity.findViewById(R.id.TextViewHeaderText);
		assertEquals("Active profile: default", header.getText().toString());
		TextView details = (TextView)activity.findViewById(R.id.textViewDescription);
		assertTrue(details.getText().toString().contains("Backup: never"));

		// the header folds shut and open again
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(android.view.View.GONE, details.getVisibility());
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(android.view.View.VISIBLE, details.getVisibility());

		// list entry 4 opens the logs
		list.performItemClick(list.getChildAt(4), 4, 4);
		assertEquals(BlockedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// A fresh activity starts the grid half of the test.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.imageViewMenuType).performClick();
		assertNotNull(activity.findViewById(R.id.menuProfiles));
		// Switching the menu type persists it: settingsMainMenuList turns false, which a later
		// start reads to open the grid.
		assertEquals(false, PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("settingsMainMenuList", true));

		activity.findViewById(R.id.menuWhitelist).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactsActivity.class.getName(), started.getComponent().getClassName());
		// The whitelist entry passes ContactType 1 to the contacts screen.
		assertEquals(1, started.getIntExtra("ContactType", -1));
	}

	@Test
	public void backTwiceExits() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		activity.onBackPressed();
		// The first back press only shows this toast and keeps the activity open.
		assertEquals("Press the back key again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	@Config(qualifiers = "land")
	public void opensGridInLandscape() {
		// The preference is written with commit before the activity is built, since the menu form
		// is chosen while it is created.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("settingsMainMenuList", false).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// Finding menuInfo shows that the grid layout was inflated in landscape.
		assertNotNull(activity.findViewById(R.id.menuInfo));
		TextView header = (TextView)activity.findViewById(R.id.TextViewHeaderText);
		assertEquals("Active profile: default", header.getText().toString());

		activity.findViewById(R.id.menuInfo).performClick();
		assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
