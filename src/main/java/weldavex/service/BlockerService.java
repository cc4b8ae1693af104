package weldavex.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;

import weldavex.activity.MainActivity;
import weldavex.common.BlockActionThread;
import weldavex.common.DataBase;
import weldavex.common.PhoneContacts;
import weldavex.common.Profile;
import weldavex.phoneblockerPRO.R;
import weldavex.reciver.AirplaneCallReciver;
import weldavex.reciver.AnswerHangupCallReciver;
import weldavex.reciver.HangupCallReciver;
import weldavex.reciver.MMSReciver;
import weldavex.reciver.SilentCallReciver;

import java.lang.reflect.Method;

/**
 * Keeps the active profile and the device configuration, and registers the call receiver of the
 * profile's block method, the SMS receiver and the MMS receiver. Started with the extra
 * UPDATE_ACTIVE_PROFILE it reloads the profile and swaps the call receiver when the method changed.
 */
public class BlockerService extends Service {

	public static final int OFF = 0;
	public static final int ON = 1;

	// bits of a contact's bflag: the kinds that a blacklist contact blocks or a whitelist one accepts
	public static final int BLOCK_CALL = 1;
	public static final int BLOCK_SMS = 2;

	// block methods, in the order the settings offer them; a profile stores the name
	public static final CharSequence[] mMethodItems = { "Hangup", "Answer Hangup", "Silent", "Airplane" };

	// words for the blacklist match types, in the order of DataBase EXACTLY_SAME, STARTS_WITH, ENDS_WITH, INCLUDES
	public static final String[] mMatchTypeItems = { "Exactly the same as", "Starts with", "Ends with", "Includes" };

	public static final int[] notificationCallIconResouces = { R.drawable.ic_notify_call, R.drawable.ic_call_blocked, R.drawable.ic_letter_b };
	public static final int[] notificationMsgIconResouces = { R.drawable.ic_notify_sms, R.drawable.ic_sms_blocked, R.drawable.ic_letter_b };

	private static final int SERVICE_ICON_NOTIFICATION_ID = 2;

	public static Profile mActiveProfile = null;

	public static ITelephony mITelephony = null;

	// device configuration, as DownloadConfigurationTask saves it
	public static int mCallReciverPriority = 999;
	public static int mSMSReciverPriority = 999;
	public static int mWaitForSecondLine = 0;
	public static int mMediaButton = 0;
	public static int mMediaButtonBroadcastType = 0;
	public static int mIgnoreNullCallerID = 0;
	public static int mITelAnswerCall = 0;
	public static int mITelEndCall = 0;

	private static Context mContext = null;

	private BroadcastReceiver mCallReciver = null;
	private String mCallReciverMethod = null;
	private int mCallReciverRegisteredPriority = 0;
	private BroadcastReceiver mSMSReciver = null;
	private BroadcastReceiver mMMSReciver = null;

	private int mRingerMode = -1;
	private int mVibrateSetting = -1;

	/**
	 * Loads the active profile from the database the first time, and keeps it until it is
	 * reloaded through UPDATE_ACTIVE_PROFILE.
	 */
	public static Profile getActiveProfile(Context context) {

		mContext = context.getApplicationContext();

		if(mActiveProfile == null) {

			DataBase dataBase = new DataBase(context);

			mActiveProfile = dataBase.getProfile(dataBase.getActiveProfileID());

			dataBase.close();
		}
		return mActiveProfile;
	}

	/**
	 * Caches the active profile at once, so screens show it (null: loaded again when next asked
	 * for), and has the service reload it.
	 */
	public static void reloadActiveProfile(Context context, Profile profile) {

		mActiveProfile = profile;

		Intent intent = new Intent(context, BlockerService.class);

		intent.putExtra("UPDATE_ACTIVE_PROFILE", true);

		context.startService(intent);
	}

	@Override public IBinder onBind(Intent intent) {

		return null;
	}

	@Override public void onCreate() {

		super.onCreate();

		mActiveProfile = null;

		getActiveProfile(this);

		loadConfiguration();

		mITelephony = getITelephony();

		mSMSReciver = new SMSReciver();

		IntentFilter smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");

		smsFilter.setPriority(mSMSReciverPriority);

		registerReceiver(mSMSReciver, smsFilter);

		mMMSReciver = new MMSReciver(this);

		IntentFilter mmsFilter = new IntentFilter("android.provider.Telephony.WAP_PUSH_RECEIVED");

		try {
			mmsFilter.addDataType("application/vnd.wap.mms-message");
		} catch (IntentFilter.MalformedMimeTypeException e) {
		}
		mmsFilter.setPriority(mSMSReciverPriority);

		registerReceiver(mMMSReciver, mmsFilter);
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {

		if((intent != null) && intent.getBooleanExtra("UPDATE_ACTIVE_PROFILE", false)) {

			mActiveProfile = null;

			getActiveProfile(this);

			loadConfiguration();
		}

		registerCallReciver();

		showServiceIcon();

		return START_STICKY;
	}

	@Override public void onDestroy() {

		if(mCallReciver != null) {

			unregisterReceiver(mCallReciver);

			mCallReciver = null;
		}
		unregisterReceiver(mSMSReciver);

		unregisterReceiver(mMMSReciver);

		((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(SERVICE_ICON_NOTIFICATION_ID);

		super.onDestroy();
	}

	private void loadConfiguration() {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		mCallReciverPriority = prefs.getInt("mCallReciverPriority", 999);
		mSMSReciverPriority = prefs.getInt("mSMSReciverPriority", 999);
		mWaitForSecondLine = prefs.getInt("mWaitForSecondLine", 0);
		mMediaButton = prefs.getInt("mMediaButton", 0);
		mMediaButtonBroadcastType = prefs.getInt("mMediaButtonBroadcastType", 0);
		mIgnoreNullCallerID = prefs.getInt("mIgnoreNullCallerID", 0);
		mITelAnswerCall = prefs.getInt("mITelephony_answerRingingCall", 0);
		mITelEndCall = prefs.getInt("mITelephony_endCall", 0);
	}

	/**
	 * Registers the receiver of the active profile's block method, swapping the old one when the
	 * method or the priority changed. An unknown name falls back to the first method; without an
	 * active profile none is registered.
	 */
	private void registerCallReciver() {

		if(getActiveProfile(this) == null) {

			return;
		}
		String method = getActiveProfile(this).callBlockMethod;

		if((mCallReciver != null) && method.equals(mCallReciverMethod) && (mCallReciverRegisteredPriority == mCallReciverPriority)) {

			return;
		}

		if(mCallReciver != null) {

			unregisterReceiver(mCallReciver);
		}

		if(mMethodItems[1].equals(method)) {

			mCallReciver = new AnswerHangupCallReciver(this);

		} else if(mMethodItems[2].equals(method)) {

			mCallReciver = new SilentCallReciver(this);

		} else if(mMethodItems[3].equals(method)) {

			mCallReciver = new AirplaneCallReciver(this);

		} else {

			mCallReciver = new HangupCallReciver(this);
		}
		mCallReciverMethod = method;
		mCallReciverRegisteredPriority = mCallReciverPriority;

		IntentFilter callFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

		callFilter.setPriority(mCallReciverPriority);

		registerReceiver(mCallReciver, callFilter);
	}

	@SuppressWarnings("deprecation")
	private void showServiceIcon() {

		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enableBlockerServiceIcon", false)) {

			Notification notification = new Notification(R.drawable.ic_app_b, null, System.currentTimeMillis());

			notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);

			notification.setLatestEventInfo(this, getString(R.string.app_name), getString(R.string.blocker_icon_notification_bar), contentIntent);

			notificationManager.notify(SERVICE_ICON_NOTIFICATION_ID, notification);

		} else {

			notificationManager.cancel(SERVICE_ICON_NOTIFICATION_ID);
		}
	}

	/**
	 * Obtained the way Report obtains it; null where the device offers none.
	 */
	private ITelephony getITelephony() {

		ITelephony telephonyService = null;

		try {
			TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			Method m = Class.forName(telephony.getClass().getName()).getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			telephonyService = (ITelephony)m.invoke(telephony);
		} catch (Exception e) {
			telephonyService = null;
		}
		return telephonyService;
	}

	/**
	 * Cursor over the active profile's contacts of one type (DataBase.TYPE_BLACKLIST or
	 * TYPE_WHITELIST), optionally with one phone.
	 */
	private static Cursor queryContacts(SQLiteDatabase sql, int type, String phone) {

		String selection = DataBase.ID_PROFILE + " = ? AND " + DataBase.TYPE + " = ?";

		String[] selectionArgs = { String.valueOf(mActiveProfile.id), String.valueOf(type) };

		if(phone != null) {

			selection += " AND " + DataBase.PHONE + " = ?";

			selectionArgs = new String[] { selectionArgs[0], selectionArgs[1], phone };
		}
		return sql.query(DataBase.TABLE_NAME_CONTACT, null, selection, selectionArgs, null, null, null);
	}

	private static boolean matches(String number, String phoneKey, int matchType) {

		switch(matchType) {
			case DataBase.STARTS_WITH:	return number.startsWith(phoneKey);
			case DataBase.ENDS_WITH:	return number.endsWith(phoneKey);
			case DataBase.INCLUDES:		return number.contains(phoneKey);
			default:					return number.equals(phoneKey);
		}
	}

	/**
	 * Returns the phone key of the first blacklist contact of the active profile whose match type
	 * matches the number, or null.
	 */
	public static String getBlacklistKeyNumber(String number) {

		String phoneKey = null;

		if((number != null) && (getActiveProfile(mContext) != null)) {

			DataBase dataBase = new DataBase(mContext);
			SQLiteDatabase sql = dataBase.getWritableDatabase();
			Cursor cursor = queryContacts(sql, DataBase.TYPE_BLACKLIST, null);

			while((phoneKey == null) && cursor.moveToNext()) {

				String phone = cursor.getString(cursor.getColumnIndex(DataBase.PHONE));

				if((phone != null) && matches(number, phone, cursor.getInt(cursor.getColumnIndex(DataBase.MATCH_TYPE)))) {

					phoneKey = phone;
				}
			}
			cursor.close();
			sql.close();
			dataBase.close();
		}
		return phoneKey;
	}

	/**
	 * The words for the match type of the blacklist contact with this phone key.
	 */
	public static String getBlacklistNumberMatchString(String phoneKey) {

		int matchType = DataBase.EXACTLY_SAME;

		getActiveProfile(mContext);

		DataBase dataBase = new DataBase(mContext);
		SQLiteDatabase sql = dataBase.getWritableDatabase();
		Cursor cursor = queryContacts(sql, DataBase.TYPE_BLACKLIST, phoneKey);

		if(cursor.moveToFirst()) {

			matchType = cursor.getInt(cursor.getColumnIndex(DataBase.MATCH_TYPE));
		}
		cursor.close();
		sql.close();
		dataBase.close();

		if((matchType < 0) || (matchType >= mMatchTypeItems.length)) {

			matchType = DataBase.EXACTLY_SAME;
		}
		return mMatchTypeItems[matchType];
	}

	/**
	 * The bflag of the active profile's contact of this type that holds the number, or 0 when there
	 * is none. A blacklist contact matches by its match type, a whitelist one exactly.
	 */
	private int getContactFlag(int type, String number) {

		int flag = 0;

		if(type == DataBase.TYPE_BLACKLIST) {

			number = getBlacklistKeyNumber(number);

			if(number == null) {

				return 0;
			}
		}

		DataBase dataBase = new DataBase(this);
		SQLiteDatabase sql = dataBase.getWritableDatabase();
		Cursor cursor = queryContacts(sql, type, number);

		if(cursor.moveToFirst()) {

			flag = cursor.getInt(cursor.getColumnIndex(DataBase.BFLAG));
		}
		cursor.close();
		sql.close();
		dataBase.close();

		return flag;
	}

	private boolean isBlocked(String number, int kind, int blockAll, int phonebookOnly) {

		Profile profile = getActiveProfile(this);

		if((number == null) || (number.length() == 0)) {

			// hidden number
			return ((profile.blockHidden == 1) || (blockAll == 1)) && (mIgnoreNullCallerID == 0);
		}

		if((getContactFlag(DataBase.TYPE_WHITELIST, number) & kind) != 0) {

			return false;
		}

		if(blockAll == 1) {

			return true;
		}

		if((getContactFlag(DataBase.TYPE_BLACKLIST, number) & kind) != 0) {

			return true;
		}

		if(phonebookOnly == 1) {

			return PhoneContacts.getPhoneContacts(this).isPhonebookNumber(number) == null;
		}
		return false;
	}

	public boolean isCALLBlocked(String number) {

		Profile profile = getActiveProfile(this);

		return (profile != null) && isBlocked(number, BLOCK_CALL, profile.blockAllCalls, profile.phonebookOnlyCall);
	}

	public boolean isSMSBlocked(String number) {

		Profile profile = getActiveProfile(this);

		return (profile != null) && isBlocked(number, BLOCK_SMS, profile.blockAllMsgs, profile.phonebookOnlyMsg);
	}

	/**
	 * Logs the blocked item and notifies on its own thread; type is DataBase.CALL_BLOCKED or SMS_BLOCKED.
	 */
	public void blockedAction(int type, String number, String msg) {

		BlockActionThread blockActionThread = new BlockActionThread(this);

		blockActionThread.mItemType = type;
		blockActionThread.mPhoneNumber = number;
		blockActionThread.mMsg = msg;

		blockActionThread.start();
	}

	/**
	 * OFF silences the ringer and remembers its mode; ON puts the remembered mode back.
	 */
	public void setRinging(int state) {

		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

		if(OFF == state) {

			if(mRingerMode == -1) {

				mRingerMode = audioManager.getRingerMode();
			}
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

		} else if(mRingerMode != -1) {

			audioManager.setRingerMode(mRingerMode);

			mRingerMode = -1;
		}
	}

	@SuppressWarnings("deprecation")
	public void cancelVibration() {

		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

		if(mVibrateSetting == -1) {

			mVibrateSetting = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
		}
		audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);

		((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).cancel();
	}

	@SuppressWarnings("deprecation")
	public void restoreVibration() {

		if(mVibrateSetting != -1) {

			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

			audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, mVibrateSetting);

			mVibrateSetting = -1;
		}
	}

	/**
	 * Answers through ITelephony when the configuration says so, otherwise with the headset media
	 * button. Returns false when the attempt failed.
	 */
	public static boolean answerCall() {

		boolean ret = true;

		try {
			if(mITelAnswerCall != 0) {

				mITelephony.answerRingingCall();

			} else {

				pressMediaButton();
			}
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Ends the call through ITelephony when the configuration says so, otherwise with the headset
	 * media button. Returns false when the attempt failed.
	 */
	public static boolean endCall() {

		boolean ret = true;

		try {
			if(mITelEndCall != 0) {

				mITelephony.endCall();

			} else {

				pressMediaButton();
			}
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Sends the headset hook key: the key down only when mMediaButton is set, then the key up;
	 * ordered broadcasts unless mMediaButtonBroadcastType is set.
	 */
	private static void pressMediaButton() {

		int[] actions = (mMediaButton != 0) ? new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP } : new int[] { KeyEvent.ACTION_UP };

		for(int action : actions) {

			Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);

			intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK));

			if(mMediaButtonBroadcastType == 0) {

				mContext.sendOrderedBroadcast(intent, null);

			} else {

				mContext.sendBroadcast(intent);
			}
		}
	}

	/**
	 * Records the last call for the troubleshoot report.
	 */
	public void storeLastCallInfo(String number, Bundle extras, int line) {

		SharedPreferences.Editor editPrefs = PreferenceManager.getDefaultSharedPreferences(this).edit();

		editPrefs.putString("prefLastCallNumber", number + " (line " + line + ")");

		editPrefs.commit();
	}

	/**
	 * Aborts an SMS from a blocked number and logs it as a message.
	 */
	private class SMSReciver extends BroadcastReceiver {

		@SuppressWarnings("deprecation")
		@Override public void onReceive(Context context, Intent intent) {

			Object[] pdus = (Object[])intent.getSerializableExtra("pdus");

			if(pdus == null) {

				return;
			}

			String number = null;

			String body = "";

			for(Object pdu : pdus) {

				SmsMessage message = SmsMessage.createFromPdu((byte[])pdu);

				number = message.getOriginatingAddress();

				body += message.getMessageBody();
			}

			if(isSMSBlocked(number)) {

				abortBroadcast();

				blockedAction(DataBase.SMS_BLOCKED, number, body);
			}
		}
	}
}
