/*
 * Robolectric tests of BackupActivity's export and import rows. Each test seeds one blacklisted
 * contact and one blocked-call log row through DataBase, then clicks the rows. It checks the
 * newest alert's text, the "backupDate" preference, what the database holds and the service start
 * a restore makes. The first test runs an export, delete and import round trip and ends on
 * MainActivity's description. The second shows a failed export and an import with no backup
 * leaving the seeded rows alone and starting nothing.
 */
package weldavex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import weldavex.TelephonyTestRunner;
import weldavex.common.DataBase;
import weldavex.phoneblockerPRO.R;
import weldavex.service.BlockerService;

@RunWith(TelephonyTestRunner.class)
public class BackupActivityTest {

	private Application mApp;
	private DataBase mDb;

	@Before
	public void setUp() {
		// The static profile field outlives a single test, so it is cleared first. The import test
		// later expects it to be null again after a restore.
		BlockerService.mActiveProfile = null;
		mApp = RuntimeEnvironment.getApplication();
		mDb = new DataBase(mApp);
	}

	/**
	 * Blacklists 5551234 in the active profile with call blocking and exact matching. It adds one
	 * blocked-call row for the same number and returns the profile id that contactExists needs.
	 */
	private long addContactAndLog() {
		long profile = BlockerService.getActiveProfile(mApp).id;
		mDb.editContact(0, "5551234", "Spam", BlockerService.BLOCK_CALL, null, profile, DataBase.TYPE_BLACKLIST,
				0, "", 0, "", DataBase.EXACTLY_SAME, 1);
		mDb.addBlockedItem(DataBase.CALL_BLOCKED, "5551234", "Spam", "", 1000, "5551234");
		return profile;
	}

	/**
	 * Counts the blocked table's rows, then closes the helper. The next getReadableDatabase or
	 * getWritableDatabase call opens it again.
	 */
	private long logCount() {
		long count = DatabaseUtils.queryNumEntries(mDb.getReadableDatabase(), DataBase.TABLE_NAME_BLOCKED);
		mDb.close();
		return count;
	}

	/**
	 * The newest dialog must still be showing, and its message view holds the alert text.
	 */
	private String alertMessage() {
		Dialog alert = ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		return ((TextView)alert.findViewById(R.id.textViewMessage)).getText().toString();
	}

	@Test
	public void exportThenImportRestoresDeletedContactAndLog() {
		long profile = addContactAndLog();
		BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
		TextView date = (TextView)activity.findViewById(R.id.TextViewBackupDate);
		assertEquals("Last backup: never", date.getText().toString());

		activity.findViewById(R.id.LayoutBackupExport).performClick();
		// Export writes its date to the default preferences, and the label must show that same
		// string.
		String backupDate = PreferenceManager.getDefaultSharedPreferences(mApp).getString("backupDate", null);
		assertNotNull(backupDate);
		assertEquals("Last backup: " + backupDate, date.getText().toString());
		assertTrue(alertMessage().startsWith("Backup saved"));

		// contactExists gives 0 for a missing number. Deleting both the contact and its log rows
		// here leaves the import something to restore.
		mDb.deleteContact(mDb.contactExists("5551234", profile));
		mDb.deleteBlockedItemsWithNumber("5551234", true);
		assertEquals(0, mDb.contactExists("5551234", profile));
		assertEquals(0, logCount());

		activity.findViewById(R.id.LayoutBackupImport).performClick();
		assertEquals("Backup restored.", alertMessage());
		assertTrue(mDb.contactExists("5551234", profile) > 0);
		assertEquals(1, logCount());
		// A restore leaves the profile field empty and starts BlockerService with
		// UPDATE_ACTIVE_PROFILE set.
		assertNull(BlockerService.mActiveProfile);
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(BlockerService.class.getName(), service.getComponent().getClassName());
		assertTrue(service.getBooleanExtra("UPDATE_ACTIVE_PROFILE", false));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView details = (TextView)main.findViewById(R.id.textViewDescription);
		assertTrue(details.getText().toString().contains("Backup: " + backupDate));
	}

	@Test
	public void importWithoutBackupWarnsAndChangesNothing() {
		BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();

		// a fresh install has no database file yet, so an export fails with an alert
		activity.findViewById(R.id.LayoutBackupExport).performClick();
		assertTrue(alertMessage().startsWith("Export failed"));
		assertNull(PreferenceManager.getDefaultSharedPreferences(mApp).getString("backupDate", null));

		long profile = addContactAndLog();
		activity.findViewById(R.id.LayoutBackupImport).performClick();
		assertEquals("No backup found on the SD card.", alertMessage());
		assertTrue(mDb.contactExists("5551234", profile) > 0);
		assertEquals(1, logCount());
		assertNull(shadowOf(activity).getNextStartedService());
	}
}
