/*
 * Runs BlockerService under Robolectric against a real DataBase and checks what it does to calls,
 * SMS and MMS from numbers on its lists. setUp stores one blacklisted contact, and each test edits
 * mProfile before start() saves it and starts the service. Phone-state broadcasts go through
 * ring(), ordered SMS/MMS broadcasts through deliver(), and results are read back from the ringer
 * mode, the shadow SmsManager's last multipart text, the blocked-items table, a shared preference
 * and notification 1. The auto-reply is sent on another thread, so awaitReply() and await() poll
 * for it.
 */
package weldavex.service;

import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

import com.android.internal.telephony.ITelephony;

import weldavex.TelephonyTestRunner;
import weldavex.common.DataBase;
import weldavex.common.Profile;
import weldavex.common.mms.PduParserTest;

@RunWith(TelephonyTestRunner.class)
public class BlockerServiceTest {

	private static final String BLOCKED = "5551234";
	private static final int BOTH = BlockerService.BLOCK_CALL | BlockerService.BLOCK_SMS;

	private Application mApp;
	private Profile mProfile;

	// the device's SMS service, which the auto-reply needs to divide its text
	private static Object sms(Object proxy, Method method, Object[] args) {
		Class<?> type = method.getReturnType();
		return (type == int.class) ? (Object)1 : (type == boolean.class) ? (Object)false : (type == IBinder.class) ? new Binder() : null;
	}

	@Before
	public void setUp() {
		// The field is static, so it is cleared here rather than carried over from an earlier
		// test, and the next start() loads the profile from the database again.
		BlockerService.mActiveProfile = null;
		mApp = RuntimeEnvironment.getApplication();
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms)Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class }, BlockerServiceTest::sms));
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
		DataBase db = new DataBase(mApp);
		mProfile = db.getProfile(db.getActiveProfileID());
		db.close();
		// The blockCall assertions expect "Blocked 1", so %c is replaced by the count of blocked
		// calls.
		mProfile.callNotificationTitle = "Blocked %c";
		contact(BLOCKED, BOTH, DataBase.TYPE_BLACKLIST, DataBase.EXACTLY_SAME);
	}

	private void contact(String phone, int flag, int type, int matchType) {
		// Every contact gets "Busy" as its call reply and "No texts" as its SMS reply, which is
		// what awaitReply() is checked against.
		new DataBase(mApp).editContact(0, phone, "Bob", flag, null, mProfile.id, type, 1, "Busy", 1, "No texts", matchType, 1);
	}

	// saves the profile and starts the service as Android does
	private BlockerService start() {
		new DataBase(mApp).saveProfile(mProfile.id, mProfile);
		// Each call builds a new service, so tests that change mProfile call start() again to have
		// it read.
		return Robolectric.buildService(BlockerService.class).create().startCommand(0, 1).get();
	}

	// rings and returns the ringer mode while ringing; the ringer is back to normal after
	private int ring(String number, String... states) {
		AudioManager audio = (AudioManager)mApp.getSystemService(Context.AUDIO_SERVICE);
		int ringer = -1;
		for(String state : states) {
			mApp.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state).putExtra("incoming_number", number));
			ShadowLooper.idleMainLooper();
			// Only the first state's ringer mode is kept, because ringer stays -1 until then. For
			// RINGING then IDLE, that is the mode while ringing.
			ringer = (ringer < 0) ? audio.getRingerMode() : ringer;
		}
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		return ringer;
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 100 times, 100 ms apart, so a condition gets about ten seconds before the
		// assertion fails.
		for(int i = 0; (i < 100) && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean());
	}

	// the auto-reply is BlockActionThread's last step
	private String awaitReply() throws InterruptedException {
		await(() -> shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() != null);
		return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().get(0);
	}

	private Notification notification() {
		return shadowOf((NotificationManager)mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	private List<String> log() {
		List<String> rows = new ArrayList<String>();
		Cursor cursor = new DataBase(mApp).getWritableDatabase().query(DataBase.TABLE_NAME_BLOCKED, new String[] { DataBase.ITEM, DataBase.PHONE, DataBase.MSG }, null, null, null, null, null);
		while(cursor.moveToNext()) {
			// Each row reads "item phone msg". In these tests a call logs item 3 with a null
			// message, and an SMS or MMS logs item 1 with its text.
			rows.add(cursor.getInt(0) + " " + cursor.getString(1) + " " + cursor.getString(2));
		}
		cursor.close();
		return rows;
	}

	private void blockCall(int method, String... states) throws InterruptedException {
		// The index picks an entry of mMethodItems, and the cast to String relies on those entries
		// being strings.
		mProfile.callBlockMethod = (String)BlockerService.mMethodItems[method];
		start();
		assertEquals(AudioManager.RINGER_MODE_SILENT, ring(BLOCKED, states));
		assertEquals("Busy", awaitReply());
		assertEquals(List.of("3 " + BLOCKED + " null"), log());
		// The count is read from default shared preferences and falls back to 0, so a missing key
		// fails the check.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(mApp).getInt("unreadCallsPrefs", 0));
		assertEquals("Blocked 1", shadowOf(notification()).getContentTitle());
		assertEquals("Calls: 1 Messages: 0", shadowOf(notification()).getContentText());
	}

	@Test
	public void hangupBlocksCall() throws Exception {
		blockCall(0, EXTRA_STATE_RINGING, EXTRA_STATE_IDLE);
	}

	@Test
	public void answerHangupBlocksCall() throws Exception {
		blockCall(1, EXTRA_STATE_RINGING, EXTRA_STATE_OFFHOOK, EXTRA_STATE_IDLE);
	}

	@Test
	public void silentBlocksCall() throws Exception {
		blockCall(2, EXTRA_STATE_RINGING, EXTRA_STATE_IDLE);
	}

	@Test
	public void airplaneBlocksCall() throws Exception {
		blockCall(3, EXTRA_STATE_RINGING, EXTRA_STATE_IDLE);
		List<Boolean> airplane = new ArrayList<Boolean>();
		for(Intent intent : shadowOf(mApp).getBroadcastIntents()) {
			if(Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction())) {
				airplane.add(intent.getBooleanExtra("state", false));
			}
		}
		// The order matters: airplane mode must be turned on and then back off, each as its own
		// broadcast.
		assertEquals(List.of(true, false), airplane);
	}

	@Test
	public void secondCallWhileOffHookIsEndedAfterTheWait() throws Exception {
		// A short wait keeps the second-line check inside await's ten seconds.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putInt("mWaitForSecondLine", 100).commit();
		start();
		final int[] ended = { 0 };
		// The fake only counts endCall. It is put in place after start() and set back to null at
		// the end so later tests don't use it.
		BlockerService.mITelephony = new ITelephony() {
			public boolean endCall() { ended[0]++; return true; }
			public void answerRingingCall() {}
			public boolean setRadio(boolean turnOn) { return true; }
			public void cancelMissedCallsNotification() {}
		};
		// a call from a number on no list is answered, then the blacklisted one rings on the second line
		ring("5559999", EXTRA_STATE_RINGING, EXTRA_STATE_OFFHOOK);
		ring(BLOCKED, EXTRA_STATE_RINGING);
		await(() -> log().size() == 1);
		assertEquals(1, ended[0]);
		assertEquals(List.of("3 " + BLOCKED + " null"), log());
		// Sending IDLE puts the phone back at rest and lets ring() confirm the ringer is normal.
		ring(BLOCKED, EXTRA_STATE_IDLE);
		BlockerService.mITelephony = null;
	}

	@Test
	public void listedNumbersRingThroughAndHiddenOnesAreBlocked() throws Exception {
		contact("5550001", BOTH, DataBase.TYPE_WHITELIST, DataBase.EXACTLY_SAME);
		start();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, ring("5550001", EXTRA_STATE_RINGING, EXTRA_STATE_IDLE));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, ring("5559999", EXTRA_STATE_RINGING, EXTRA_STATE_IDLE));
		// block-private-numbers is on by default
		assertEquals(AudioManager.RINGER_MODE_SILENT, ring(null, EXTRA_STATE_RINGING, EXTRA_STATE_IDLE));
		await(() -> notification() != null);
		assertEquals(List.of("3 null null"), log());

		// the call log keeps an unknown caller's entry and loses the hidden one's
		SQLiteDatabase calls = SQLiteDatabase.create(null);
		calls.execSQL("CREATE TABLE calls (number TEXT, name TEXT, presentation INTEGER)");
		calls.execSQL("INSERT INTO calls VALUES ('', NULL, 2), ('5557777', NULL, 1)");
		for(ShadowContentResolver.DeleteStatement delete : shadowOf(mApp.getContentResolver()).getDeleteStatements()) {
			calls.delete("calls", delete.getWhere(), delete.getSelectionArgs());
		}
		assertEquals(1, DatabaseUtils.queryNumEntries(calls, "calls", "number = '5557777'"));
		assertEquals(0, DatabaseUtils.queryNumEntries(calls, "calls", "presentation = 2"));
	}

	// sends ordered broadcasts as the phone does, and counts those that pass the service's receivers
	private int deliver(String action, String type, String extra, Object... data) {
		// The counter sits in an array so the anonymous receiver can change it.
		final int[] passed = { 0 };
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				passed[0]++;
			}
		}, (type == null) ? new IntentFilter(action) : IntentFilter.create(action, type));
		for(Object item : data) {
			Intent intent = new Intent(action).setType(type).putExtra("format", "3gpp");
			// When the service aborts an ordered broadcast, this receiver never sees it, so the
			// return value counts only the items that were let through. A byte[] becomes one extra
			// and an Object[] a pdu array.
			mApp.sendOrderedBroadcast((item instanceof byte[]) ? intent.putExtra(extra, (byte[])item) : intent.putExtra(extra, (Object[])item), null);
			ShadowLooper.idleMainLooper();
		}
		return passed[0];
	}

	// SMS-DELIVER from a 7-digit national number, UCS-2 text "Hello"
	private static Object[] smsPdus(String number) {
		// Swaps each pair of digits after padding with F. For "5551234" the padded "5551234F"
		// becomes "551532F4". The loop reads eight characters, so it fits only 7-digit numbers.
		String digits = number + "F", hex = "00040781";
		for(int i = 0; i < 8; i += 2) {
			hex += "" + digits.charAt(i + 1) + digits.charAt(i);
		}
		return new Object[] { HexFormat.of().parseHex(hex + "0008421010000000000A00480065006C006C006F") };
	}

	@Test
	public void smsFromBlacklistedNumberIsAbortedAndLogged() throws Exception {
		start();
		// Two messages are delivered and one passes: the blacklisted one is aborted.
		assertEquals(1, deliver("android.provider.Telephony.SMS_RECEIVED", null, "pdus", smsPdus("5559999"), smsPdus(BLOCKED)));
		assertEquals("No texts", awaitReply());
		assertEquals(List.of("1 " + BLOCKED + " Hello"), log());
	}

	@Test
	public void mmsNotificationFromBlacklistedNumberIsAbortedAndLogged() throws Exception {
		start();
		byte[] blocked = PduParserTest.notificationInd(PduParserTest.from(BLOCKED + "/TYPE=PLMN") + "\u0096Hi\0");
		byte[] unlisted = PduParserTest.notificationInd(PduParserTest.from("5559999/TYPE=PLMN"));
		// Four items are delivered and three pass: the unlisted sender, the copy cut to 30 bytes,
		// and bytes that are no PDU. Only the blacklisted notification is aborted.
		assertEquals(3, deliver("android.provider.Telephony.WAP_PUSH_RECEIVED", "application/vnd.wap.mms-message", "data", unlisted, java.util.Arrays.copyOf(blocked, 30), "hello".getBytes(), blocked));
		assertEquals("No texts", awaitReply());
		assertEquals(List.of("1 " + BLOCKED + " MMS\nSubject: Hi"), log());
	}

	@Test
	public void withoutActiveProfileNothingIsBlocked() throws Exception {
		SQLiteDatabase sql = new DataBase(mApp).getWritableDatabase();
		sql.execSQL("DELETE FROM " + DataBase.TABLE_NAME_PROFILE);
		// the default profile can't be stored again, as after a failed update
		sql.execSQL("CREATE TRIGGER no_profile BEFORE INSERT ON " + DataBase.TABLE_NAME_PROFILE + " BEGIN SELECT RAISE(IGNORE); END");
		BlockerService service = Robolectric.buildService(BlockerService.class).create().startCommand(0, 1).get();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, ring(BLOCKED, EXTRA_STATE_RINGING, EXTRA_STATE_IDLE));
		assertFalse(service.isCALLBlocked(BLOCKED));
		// The cast makes the pdu array a single vararg item. Without it, the array itself would be
		// taken as the varargs list.
		assertEquals(1, deliver("android.provider.Telephony.SMS_RECEIVED", null, "pdus", (Object)smsPdus(BLOCKED)));
		assertEquals(List.of(), log());
	}

	@Test
	public void matchTypesAndWhitelist() {
		contact("0900", BlockerService.BLOCK_CALL, DataBase.TYPE_BLACKLIST, DataBase.STARTS_WITH);
		contact("666", BlockerService.BLOCK_SMS, DataBase.TYPE_BLACKLIST, DataBase.ENDS_WITH);
		contact("777", BOTH, DataBase.TYPE_BLACKLIST, DataBase.INCLUDES);
		contact("0900123", BOTH, DataBase.TYPE_WHITELIST, DataBase.EXACTLY_SAME);
		BlockerService service = start();
		assertTrue(service.isCALLBlocked(BLOCKED));
		// With EXACTLY_SAME, a leading extra digit is enough to fail the match.
		assertFalse(service.isCALLBlocked("1" + BLOCKED));
		assertTrue(service.isCALLBlocked("0900555"));
		// The 0900 prefix entry blocks only calls, so SMS from the same number pass.
		assertFalse(service.isSMSBlocked("0900555"));
		assertTrue(service.isSMSBlocked("123666"));
		assertFalse(service.isSMSBlocked("666123"));
		assertTrue(service.isCALLBlocked("17775"));
		// The whitelist entry wins over the STARTS_WITH blacklist entry that also matches this
		// number.
		assertFalse(service.isCALLBlocked("0900123"));
		// getBlacklistKeyNumber finds the entry that matched, here 0900, and its match type maps
		// to the label.
		assertEquals("Starts with", BlockerService.getBlacklistNumberMatchString(BlockerService.getBlacklistKeyNumber("0900555")));
	}

	@Test
	public void blockAllPhonebookOnlyAndPrivateNumbers() {
		RoboCursor ann = new RoboCursor();
		ann.setColumnNames(List.of(PhoneLookup._ID, PhoneLookup.DISPLAY_NAME));
		ann.setResults(new Object[][] { { 1, "Ann" } });
		// The cursor makes 5550000 a phonebook contact for PhoneLookup, which phonebookOnlyMsg
		// checks.
		shadowOf(mApp.getContentResolver()).setCursor(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, "5550000"), ann);
		contact("5550001", BOTH, DataBase.TYPE_WHITELIST, DataBase.EXACTLY_SAME);
		mProfile.blockAllCalls = 1;
		mProfile.phonebookOnlyMsg = 1;
		BlockerService service = start();
		assertTrue(service.isCALLBlocked("5559999"));
		// The whitelist still lets calls through while blockAllCalls is set.
		assertFalse(service.isCALLBlocked("5550001"));
		assertTrue(service.isSMSBlocked("5559999"));
		assertFalse(service.isSMSBlocked("5550000"));
		assertFalse(service.isSMSBlocked("5550001"));

		mProfile.blockAllCalls = 0;
		mProfile.blockHidden = 0;
		// Each start() saves mProfile again, so the new blockHidden value is in force.
		assertFalse(start().isCALLBlocked(null));
		mProfile.blockHidden = 1;
		assertTrue(start().isCALLBlocked(null));
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putInt("mIgnoreNullCallerID", 1).commit();
		// The preference overrides blockHidden, so hidden callers get through even with it set to
		// 1.
		assertFalse(start().isCALLBlocked(null));
	}
}
