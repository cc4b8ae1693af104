/*
 * Drives ProfilesActivity through its dialogs under Robolectric and checks the results in the
 * app's SQLite tables, in the list rows and, for activation, in a BlockerService controller that
 * receives the intents the screen starts. The helpers build on one another: addWork creates a
 * profile named work, manage opens a profile's manage dialog by matching list item ids against
 * database ids, and activate presses the activate button and can hand the resulting intent to the
 * service. ring simulates a call, and awaitNotification polls for the blocked-call notification
 * with id 1.
 */
package weldavex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import weldavex.TelephonyTestRunner;
import weldavex.common.DataBase;
import weldavex.dialog.ChangeNotificationDialog;
import weldavex.dialog.CustomAlert;
import weldavex.dialog.EditProfileDialog;
import weldavex.dialog.ManageProfileDialog;
import weldavex.phoneblockerPRO.R;
import weldavex.service.BlockerService;

@RunWith(TelephonyTestRunner.class)
public class ProfilesActivityTest {

	private ProfilesActivity mActivity;

	/**
	 * Second DataBase handle on the activity's context, used for counts and ids and, in one test,
	 * to insert contacts directly.
	 */
	private DataBase mDataBase;

	@Before
	public void setUp() {
		// Clears the static cached profile so the next call builds it again instead of reusing a
		// profile left by an earlier test.
		BlockerService.mActiveProfile = null;
		// as after MainActivity's start: the default profile exists
		BlockerService.getActiveProfile(RuntimeEnvironment.getApplication());
		// setup() takes the activity through create, start and resume, so its list and header
		// views exist before the tests click them.
		mActivity = Robolectric.buildActivity(ProfilesActivity.class).setup().get();
		mDataBase = new DataBase(mActivity);
	}

	/**
	 * Counts the rows of table that match where, with ? placeholders bound from args; a null where
	 * counts every row.
	 */
	private long count(String table, String where, String... args) {
		return DatabaseUtils.queryNumEntries(mDataBase.getReadableDatabase(), table, where, args);
	}

	private long idOf(String name) {
		// longForQuery throws when no row matches, so call this only for profiles that exist.
		return DatabaseUtils.longForQuery(mDataBase.getReadableDatabase(), "SELECT _id FROM profile WHERE name = ?", new String[] { name });
	}

	/**
	 * Opens the add dialog from the list header, names the profile work, turns on block-all and
	 * saves; the dialog is returned so callers can check that it closed.
	 */
	private Dialog addWork() {
		mActivity.findViewById(R.id.AddProfileListHeader).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText)dialog.findViewById(R.id.editTextProfileName)).setText("work");
		dialog.findViewById(R.id.LayoutCallBlockAll).performClick();
		dialog.findViewById(R.id.buttonSave).performClick();
		return dialog;
	}

	/** Clicks the profile's row: position 0 is the add header. */
	private ManageProfileDialog manage(String name) {
		ListView list = (ListView)mActivity.findViewById(R.id.list);
		// Compares each row's adapter item id with the profile's _id and clicks the matching row
		// with that id; if no row matches, nothing is clicked, and the latest dialog returned
		// below is whatever was shown before.
		for(int position = 1; position < list.getAdapter().getCount(); position++) {
			if(list.getAdapter().getItemId(position) == idOf(name)) {
				list.performItemClick(list.getAdapter().getView(position, null, list), position, idOf(name));
			}
		}
		// The cast throws ClassCastException if the click opened some other dialog or none.
		return (ManageProfileDialog)ShadowDialog.getLatestDialog();
	}

	private void activate(String name, ServiceController<BlockerService> service) {
		manage(name).findViewById(R.id.buttonActiveProfile).performClick();
		// Activation goes through the service: the screen starts BlockerService with the
		// UPDATE_ACTIVE_PROFILE extra, and that extra is asserted here.
		Intent intent = shadowOf(mActivity).getNextStartedService();
		assertTrue(intent.getBooleanExtra("UPDATE_ACTIVE_PROFILE", false));
		// A controller gets the intent as start id 2; passing null leaves it undelivered, for
		// tests that only check the database.
		if(service != null) {
			service.withIntent(intent).startCommand(0, 2);
		}
	}

	private void ring(String number) {
		// Ringing is sent before idle, and the main looper is idled after each broadcast so the
		// receivers handle one state before the next.
		for(String state : new String[] { TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE }) {
			Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state).putExtra("incoming_number", number);
			RuntimeEnvironment.getApplication().sendBroadcast(intent);
			ShadowLooper.idleMainLooper();
		}
	}

	private Notification awaitNotification() throws InterruptedException {
		NotificationManager manager = (NotificationManager)mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls up to 100 times at 100 ms, about ten seconds, because the notification can be
		// posted off the test thread; the result is null if it never appears.
		for(int i = 0; (i < 100) && (shadowOf(manager).getNotification(1) == null); i++) {
			Thread.sleep(100);
		}
		return shadowOf(manager).getNotification(1);
	}

	@Test
	public void addsProfileAndListsItsSettings() {
		Dialog dialog = addWork();
		// Saving closes the dialog and stores work with block_all_calls set and active cleared.
		assertFalse(dialog.isShowing());
		assertEquals(1, count("profile", "name = 'work' AND block_all_calls = 1 AND active = 0"));

		// edited from its manage dialog: another block method
		manage("work").findViewById(R.id.buttonEditProfile).performClick();
		dialog = ShadowDialog.getLatestDialog();
		// The edit dialog opens with the stored name filled in.
		assertEquals("work", ((EditText)dialog.findViewById(R.id.editTextProfileName)).getText().toString());
		dialog.findViewById(R.id.LayoutCallBlockMethod).performClick();
		Dialog methods = ShadowDialog.getLatestDialog();
		ListView items = (ListView)methods.findViewById(R.id.listView);
		// Picking position 2 in the method list selects the method that the row later shows as
		// Silent.
		items.performItemClick(null, 2, 2);
		dialog.findViewById(R.id.buttonSave).performClick();

		ListView list = (ListView)mActivity.findViewById(R.id.list);
		// Three entries: the add header, default and work, so work sits at position 2.
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("work", ((TextView)row.findViewById(R.id.textViewProfileName)).getText().toString());
		assertEquals("Method: Silent", ((TextView)row.findViewById(R.id.textViewCallBlockMethod)).getText().toString());
		// Index 2 of getCompoundDrawables is the right-hand drawable; it is set for block-all,
		// which is on, and absent for phonebook-only, which was never turned on.
		assertNotNull(((TextView)row.findViewById(R.id.textViewBlockAllCall)).getCompoundDrawables()[2]);
		assertEquals(null, ((TextView)row.findViewById(R.id.textViewPhonebookOnlyCall)).getCompoundDrawables()[2]);
	}

	@Test
	public void activatedProfileShowsOnMainAndBlocksUnlistedCall() throws InterruptedException {
		// The service starts with start id 1 before work exists, so the first ring under the
		// default profile must log nothing.
		ServiceController<BlockerService> service = Robolectric.buildService(BlockerService.class).create().startCommand(0, 1);
		ring("5550100");
		assertEquals(0, count("blocked", null));

		addWork();
		activate("work", service);
		// A MainActivity built after activation shows the active profile's name in its header.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Active profile: work", ((TextView)main.findViewById(R.id.TextViewHeaderText)).getText().toString());

		ring("5550100");
		// The blocked row is written asynchronously, so this polls for up to about ten seconds
		// before the final count.
		for(int i = 0; (i < 100) && (count("blocked", "phone = ? AND item = 3", "5550100") == 0); i++) {
			Thread.sleep(100);
		}
		assertEquals(1, count("blocked", "phone = ? AND item = 3", "5550100"));
	}

	@Test
	public void changedCallNotificationTitleShowsOnBlockedCall() throws InterruptedException {
		ServiceController<BlockerService> service = Robolectric.buildService(BlockerService.class).create().startCommand(0, 1);
		addWork();
		activate("work", service);

		manage("work").findViewById(R.id.LayoutCallCustomizeNotification).performClick();
		ChangeNotificationDialog dialog = (ChangeNotificationDialog)ShadowDialog.getLatestDialog();
		// Default also brings back the first icon
		dialog.findViewById(R.id.buttonChangeIcon).performClick();
		dialog.findViewById(R.id.buttonDefault).performClick();
		((EditText)dialog.findViewById(R.id.editTextNotificationTitle)).setText("Work call");
		// Leaving through back press stores the new title; the update intent it starts is
		// delivered next as start id 3, so the running service uses the title on the following
		// call.
		dialog.onBackPressed();
		service.withIntent(shadowOf(mActivity).getNextStartedService()).startCommand(0, 3);

		ring("5550101");
		Notification notification = awaitNotification();
		assertEquals("Work call", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// After Default, the small icon must be the first entry of notificationCallIconResouces
		// even though Change icon was pressed before it.
		assertEquals(BlockerService.notificationCallIconResouces[0], notification.getSmallIcon().getResId());
	}

	@Test
	public void activeProfileCannotBeDeletedAndOtherOneIs() {
		addWork();
		activate("work", null);
		// While work is active, its manage dialog hides Delete entirely.
		assertEquals(View.GONE, manage("work").findViewById(R.id.buttonDelete).getVisibility());

		// Once default is active again, work can be deleted, and the list shrinks to the header
		// plus default.
		activate("default", null);
		manage("work").findViewById(R.id.buttonDelete).performClick();
		CustomAlert alert = (CustomAlert)ShadowDialog.getLatestDialog();
		alert.findViewById(R.id.buttonPositiveButton).performClick();
		assertEquals(0, count("profile", "name = 'work'"));
		assertEquals(2, ((ListView)mActivity.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void emptyNameIsRefused() {
		mActivity.findViewById(R.id.AddProfileListHeader).performClick();
		EditProfileDialog dialog = (EditProfileDialog)ShadowDialog.getLatestDialog();
		((EditText)dialog.findViewById(R.id.editTextProfileName)).setText("  ");
		dialog.findViewById(R.id.buttonSave).performClick();

		// A name of only spaces is refused: an alert opens on top, the edit dialog stays open and
		// only the default profile is stored.
		assertTrue(ShadowDialog.getLatestDialog() instanceof CustomAlert);
		assertTrue(dialog.isShowing());
		assertEquals(1, count("profile", null));
	}

	@Test
	public void activationLeavesExactlyOneActiveProfile() {
		addWork();
		activate("work", null);
		// Activation must clear the previous active flag: exactly one row has active = 1, the
		// database's active id matches, and getActiveProfile returns work without any service
		// delivery.
		assertEquals(1, count("profile", "active = 1"));
		assertEquals(idOf("work"), mDataBase.getActiveProfileID());
		assertEquals("work", BlockerService.getActiveProfile(mActivity).name);

		activate("default", null);
		assertEquals(1, count("profile", "active = 1"));
		assertEquals(idOf("default"), mDataBase.getActiveProfileID());
	}

	@Test
	public void deletingProfileDeletesItsContacts() {
		addWork();
		long work = idOf("work");
		long def = idOf("default");
		// Two contacts go to work and one to default with a number that work also uses, so
		// deletion has to filter by profile id and not by number.
		mDataBase.editContact(0, "5550102", "A", 3, null, work, DataBase.TYPE_BLACKLIST, 0, "", 0, "", 0, 1);
		mDataBase.editContact(0, "5550103", "B", 3, null, work, DataBase.TYPE_WHITELIST, 0, "", 0, "", 0, 1);
		mDataBase.editContact(0, "5550102", "A", 3, null, def, DataBase.TYPE_BLACKLIST, 0, "", 0, "", 0, 1);

		// work was never activated, so Delete is available; the alert's positive button confirms
		// it.
		manage("work").findViewById(R.id.buttonDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonPositiveButton).performClick();

		assertEquals(0, count("contact", "id_profile = ?", String.valueOf(work)));
		assertEquals(1, count("contact", "id_profile = ?", String.valueOf(def)));
	}
}
