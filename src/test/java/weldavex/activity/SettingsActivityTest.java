/*
 * Exercises the switches and dialogs of SettingsActivity under Robolectric and follows their
 * effects into shared preferences, MainActivity and a BlockerService instance. The intents the
 * screen starts are collected and handed in order to one lazily created service, as the system
 * would do. Call-state broadcasts drive that service, and an anonymous ITelephony counts hang-ups.
 * Each test resets BlockerService.mActiveProfile and sets MainActivity.mAskForPassword to true, so
 * profile and password state do not carry over from an earlier test.
 */
package weldavex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import weldavex.TelephonyTestRunner;
import weldavex.common.DataBase;
import weldavex.dialog.EnterPasswordDialog;
import weldavex.phoneblockerPRO.R;
import weldavex.service.BlockerService;

@RunWith(TelephonyTestRunner.class)
public class SettingsActivityTest {

	private Context mApp = RuntimeEnvironment.getApplication();
	private SettingsActivity mActivity;
	private ServiceController<BlockerService> mService;
	/**
	 * Incremented by the test's ITelephony each time endCall is called.
	 */
	private int mEndCalls = 0;

	@Before
	public void setUp() {
		BlockerService.mActiveProfile = null;
		MainActivity.mAskForPassword = true;
		mActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(mApp);
	}

	/**
	 * Idles the main looper so posted work runs, then returns the latest dialog, which is the
	 * earlier one if the click opened none.
	 */
	private Dialog click(View parent, int id) {
		parent.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Works only for dialogs whose layout holds textViewMessage.
	 */
	private String message(Dialog alert) {
		return ((TextView)alert.findViewById(R.id.textViewMessage)).getText().toString();
	}

	// runs the service the way the system does for each startService of the screen
	private void deliverToService() {
		// The service is created once and reused, so later deliveries reach the same instance
		// whose static state the tests check.
		if(mService == null) {
			mService = Robolectric.buildService(BlockerService.class).create();
		}
		Intent intent;
		// Drains every queued start intent in order, each passed with start id 1.
		while((intent = shadowOf(mActivity).getNextStartedService()) != null) {
			mService.get().onStartCommand(intent, 0, 1);
		}
	}

	private void phoneState(String state, String number) {
		mApp.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state).putExtra("incoming_number", number));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Opens a fresh DataBase on each try and polls up to 100 times at 100 ms for a blocked row
	 * with this phone, closing the cursor and database each time; after about ten seconds it fails
	 * with AssertionError.
	 */
	private void waitForLogged(String number) throws InterruptedException {
		for(int i = 0; i < 100; i++) {
			DataBase dataBase = new DataBase(mApp);
			Cursor cursor = dataBase.getReadableDatabase().query(DataBase.TABLE_NAME_BLOCKED, null, DataBase.PHONE + " = ?", new String[] { number }, null, null, null);
			int count = cursor.getCount();
			cursor.close();
			dataBase.close();
			if(count > 0) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("not logged: " + number);
	}

	@Test
	public void blockerOffMakesMainWarnAndStopsServiceOnAgainStartsIt() {
		// Turning the blocker off asks first; confirming stores false under enablePhoneBlockerPref
		// and stops BlockerService.
		Dialog alert = click(mActivity.getWindow().getDecorView(), R.id.LayoutEnableBlocker);
		click(alert.getWindow().getDecorView(), R.id.buttonPositiveButton);
		assertFalse(prefs().getBoolean("enablePhoneBlockerPref", true));
		assertEquals(BlockerService.class.getName(), shadowOf(mActivity).getNextStoppedService().getComponent().getClassName());

		// With the blocker off, MainActivity starts no service and shows the disabled warning.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(shadowOf(main).getNextStartedService());
		assertEquals(mApp.getString(R.string.blocker_is_disabled), message(ShadowDialog.getLatestDialog()));

		// Turning it back on needs no confirmation and starts the service.
		click(mActivity.getWindow().getDecorView(), R.id.LayoutEnableBlocker);
		assertTrue(prefs().getBoolean("enablePhoneBlockerPref", false));
		assertEquals(BlockerService.class.getName(), shadowOf(mActivity).getNextStartedService().getComponent().getClassName());
	}

	/**
	 * Picks entry index in the method list, checks the explanation alert against explain, delivers
	 * the update and checks that the active profile's method equals mMethodItems[index];
	 * callDialog must still be open.
	 */
	private void chooseMethod(Dialog callDialog, int index, int explain) {
		Dialog list = click(callDialog.getWindow().getDecorView(), R.id.LayoutCallBlockMethod);
		shadowOf((ListView)list.findViewById(R.id.listView)).performItemClick(index);
		assertEquals(mApp.getString(explain), message(ShadowDialog.getLatestDialog()));
		deliverToService();
		assertEquals(BlockerService.mMethodItems[index], BlockerService.mActiveProfile.callBlockMethod);
	}

	@Test
	public void silentOnlyMutesAndLogsThenHangupReachesRunningServiceAndEndsCall() throws Exception {
		// The service is created before the static mITelephony is replaced, and the later
		// deliveries reuse this instance.
		deliverToService();
		BlockerService.mITelephony = new ITelephony() {
			public boolean endCall() { mEndCalls++; return true; }
			public void answerRingingCall() {}
			public boolean setRadio(boolean turnOn) { return true; }
			public void cancelMissedCallsNotification() {}
		};
		Dialog callDialog = click(mActivity.getWindow().getDecorView(), R.id.LayoutCallBlockSettings);
		click(callDialog.getWindow().getDecorView(), R.id.LayoutCallBlockAll);
		chooseMethod(callDialog, 2, R.string.silent_explain);

		AudioManager audio = (AudioManager)mApp.getSystemService(Context.AUDIO_SERVICE);
		// Silent method: ringing mutes the ringer, idle restores normal mode, the call is logged,
		// and endCall is never called.
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550123");
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		waitForLogged("5550123");
		assertEquals(0, mEndCalls);

		// After method 0 is chosen, the same service ends the next ringing call through ITelephony
		// exactly once, before idle.
		chooseMethod(callDialog, 0, R.string.hangup_voicemail);
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550124");
		assertEquals(1, mEndCalls);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		waitForLogged("5550124");
	}

	@Test
	public void blockAllMessagesBlocksNumberOnNoList() {
		deliverToService();
		// With no list entries the number passes, until block-all is switched on and delivered to
		// the service.
		assertFalse(mService.get().isSMSBlocked("5550199"));
		Dialog smsDialog = click(mActivity.getWindow().getDecorView(), R.id.LayoutSMSBlockSettings);
		click(smsDialog.getWindow().getDecorView(), R.id.LayoutSMSBlockAll);
		deliverToService();
		assertTrue(mService.get().isSMSBlocked("5550199"));
	}

	/**
	 * Returns the same dialog so callers can check whether it stayed open.
	 */
	private EnterPasswordDialog enter(EnterPasswordDialog dialog, String password) {
		((EditText)dialog.findViewById(R.id.editTextPassword)).setText(password);
		click(dialog.getWindow().getDecorView(), R.id.buttonSave);
		return dialog;
	}

	@Test
	public void passwordSetWithProtectionAsksOnReopenAndLetsInOnlyWithIt() {
		// A password is saved first, so turning protection on needs no warning.
		Dialog passwordDialog = click(mActivity.getWindow().getDecorView(), R.id.LayoutSetPassword);
		((EditText)passwordDialog.findViewById(R.id.editTextPassword)).setText("1234");
		click(passwordDialog.getWindow().getDecorView(), R.id.buttonSave);
		click(mActivity.getWindow().getDecorView(), R.id.LayoutPasswordProtection);
		assertTrue(prefs().getBoolean("passwordProtectionPref", false));

		// A new MainActivity asks for the password; a wrong one keeps the dialog open, keeps
		// mAskForPassword true and shows the warning alert.
		Robolectric.buildActivity(MainActivity.class).setup();
		EnterPasswordDialog dialog = (EnterPasswordDialog)ShadowDialog.getLatestDialog();
		enter(dialog, "1111");
		assertTrue(dialog.isShowing());
		assertTrue(MainActivity.mAskForPassword);
		assertEquals(mApp.getString(R.string.please_enter_password_warning), message(ShadowDialog.getLatestDialog()));

		// The right password closes the dialog and clears mAskForPassword.
		enter(dialog, "1234");
		assertFalse(dialog.isShowing());
		assertFalse(MainActivity.mAskForPassword);
	}

	@Test
	public void protectionNeedsPasswordAndEmptyOrCancelledEntryDoesNotLetIn() {
		// Without a saved password, protection shows a warning and leaves the preference off.
		Dialog warning = click(mActivity.getWindow().getDecorView(), R.id.LayoutPasswordProtection);
		assertEquals(mApp.getString(R.string.password_warning), message(warning));
		assertFalse(prefs().getBoolean("passwordProtectionPref", false));
		// OK leads to the password dialog
		Dialog passwordDialog = click(warning.getWindow().getDecorView(), R.id.buttonPositiveButton);
		assertTrue(passwordDialog.isShowing());

		// Preferences are written directly to turn protection on; an empty entry is refused, and
		// Cancel finishes MainActivity.
		prefs().edit().putString("passwordPref", "1234").putBoolean("passwordProtectionPref", true).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		EnterPasswordDialog dialog = enter((EnterPasswordDialog)ShadowDialog.getLatestDialog(), "");
		assertTrue(dialog.isShowing());
		click(dialog.getWindow().getDecorView(), R.id.buttonCancel);
		assertTrue(main.isFinishing());
	}

	@Test
	public void alertHiddenWithDoNotShowComesBackAfterRestore() {
		View screen = mActivity.getWindow().getDecorView();
		Dialog alert = click(screen, R.id.LayoutEnableBlocker);
		// Ticking the checkbox before confirming hides this alert afterwards; the next click turns
		// the blocker back on.
		click(alert.getWindow().getDecorView(), R.id.checkBoxShowDialog);
		click(alert.getWindow().getDecorView(), R.id.buttonPositiveButton);
		click(screen, R.id.LayoutEnableBlocker);

		// hidden: turning off again goes through at once
		assertEquals(alert, click(screen, R.id.LayoutEnableBlocker));
		assertFalse(prefs().getBoolean("enablePhoneBlockerPref", true));

		click(screen, R.id.LayoutEnableBlocker);
		// Restoring after the blocker is back on brings the alert back, so turning it off again
		// opens a new one.
		click(screen, R.id.LayoutResetShowDialog);
		assertEquals(mApp.getString(R.string.dialogs_restored), ShadowToast.getTextOfLatestToast());
		Dialog again = click(screen, R.id.LayoutEnableBlocker);
		assertTrue(again != alert && again.isShowing());
	}
}
