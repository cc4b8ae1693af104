/*
 * Does the follow-up work for one blocked or outgoing item: clears matching call log entries,
 * stores the item in DataBase, raises an unread counter, posts a notification and sends an
 * auto-reply SMS. run fixes the order of these steps. Each step checks mItemType and does nothing
 * when the item is not of its type. Steps share the default SharedPreferences counters and
 * BlockerService's static active profile and telephony handle.
 */
package weldavex.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.util.Log;

import weldavex.activity.BlockedActivity;
import weldavex.activity.MainActivity;
import weldavex.phoneblockerPRO.R;
import weldavex.service.BlockerService;

import java.util.ArrayList;

/**
 * Does the follow-up work for one blocked or outgoing item off the caller's thread; mItemType is
 * one of DataBase's item values. Set the public fields before start().
 */
public class BlockActionThread extends Thread{

	public int mItemType = 0;
	public String mContactName = null;
	/**
	 * Null stands for a hidden number. It makes the call log deletion match hidden-number entries,
	 * makes the stored item read "Private" and skips the auto reply.
	 */
	public String mPhoneNumber = null;
	/**
	 * Null marks a call and non-null marks a message when storeBlockedItem picks the "Block all"
	 * label.
	 */
	public String mMsg = null;
	private Context mContext = null; 
	public int mBlockFlag = 0;
	
	public BlockActionThread(Context cont){
		mContext = cont;
	}
	
	
	@Override 
	public void run() {
		// One timestamp serves both the stored item and the notification, so the two carry the
		// same time.
		long timeNow = System.currentTimeMillis();
	
		//clear log and notification of blocked incoming call
		clearCallLogAndNotification(DataBase.CALL_BLOCKED, true);
		
		// For CALL_BLOCKED this runs after the log clearing, which can take up to about two
		// seconds of retries.
		storeBlockedItem(timeNow);
		
		// The counter is raised before the notification is built so its %C or %M text includes
		// this item; for example a stored count of 2 becomes 3 and "%C blocked" reads "3 blocked".
		incrementUnreadBlockedItemsCount();
		
		showBlockedNotification(timeNow);
		
		//remove log of outgoing call
		clearCallLogAndNotification(DataBase.CALL_OUT, false);
				
		//send auto reply
		processAutoReply();
	}
	
	
	/**
	 * Only the first branch that matches runs, and each also needs the profile's show flag for its
	 * type to be 1.
	 */
	private void showBlockedNotification(long timeNow){
		Profile profile = BlockerService.getActiveProfile(mContext);
		
		// Only blocked calls and messages raise a notification; outgoing items never do.
		if((DataBase.CALL_BLOCKED == mItemType) && (profile.showNotificationCall == 1)){ 
			// The empty ticker and placeholder icon are set first; the icon is then replaced by
			// the profile's chosen one.
			Notification notification = new Notification(R.drawable.ic_letter_b, "", timeNow);
			notification.icon = BlockerService.notificationCallIconResouces[profile.callIconIndex];
			
			if(profile.playSoundCallBlocked == 1){
				// The flags are ORed into defaults, so sound and vibration can both be on.
				notification.defaults |= Notification.DEFAULT_SOUND; 
			}
			if(profile.vibrateCallBlocked == 1){
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
			showNotification(notification, profile.callNotificationTitle, profile.callNotificationText);
			
		}
		else if((DataBase.SMS_BLOCKED == mItemType) && (profile.showNotificationMsg == 1)){
			Notification notification = new Notification(R.drawable.ic_letter_b, "", timeNow);
			notification.icon = BlockerService.notificationMsgIconResouces[profile.msgIconIndex];
			
			if(profile.playSoundMsgBlocked == 1){
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
			if(profile.vibrateMsgBlocked == 1){
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
			showNotification(notification, profile.msgNotificationTitle, profile.msgNotificationText);
		}
	}
	
	
	private void incrementUnreadBlockedItemsCount(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		
		// One lock for every thread, so items blocked at once each add to the count.
		synchronized(BlockActionThread.class){
			// commit writes synchronously while the lock is held, so the next thread reads the
			// updated value. CALL_OUT items change neither counter.
			if(DataBase.CALL_BLOCKED == mItemType){
				int iCount = prefs.getInt("unreadCallsPrefs", 0) + 1;
				prefsEditor.putInt("unreadCallsPrefs", iCount);
				prefsEditor.commit();			
			}
			else if(DataBase.SMS_BLOCKED == mItemType){
				int iCount = prefs.getInt("unreadMessagesPrefs", 0) + 1;
				prefsEditor.putInt("unreadMessagesPrefs", iCount);
				prefsEditor.commit();
			}
		}
	}
	
	
	/**
	 * Runs only when callType equals mItemType. The result of the first attempt is not checked, so
	 * the loop always tries again after 500 ms. It stops at the first retry that deletes a row,
	 * which gives at most five attempts over about two seconds. Any exception ends the retries
	 * silently.
	 */
	private void clearCallLogAndNotification(int callType, boolean bRemoveNotification){
		try{
			if(callType == mItemType){
				_clearDeviceCallInfoAndNotification(bRemoveNotification); //try once to remove
				int attemptsNumber = 4;
				for(int attemptCount=0;attemptCount<attemptsNumber;attemptCount++){
					threadSleep(500);
					if(true == _clearDeviceCallInfoAndNotification(bRemoveNotification)){
						break; 
					}
				}
			}
		}
		catch(Exception e){
		}
	}
	
	
	private boolean _clearDeviceCallInfoAndNotification(boolean bClearNotification){
		boolean logDeleted = false;
		
		// The missed-call notification is cancelled only when asked (blocked calls, not outgoing
		// ones) and only below Lollipop.
		if((true == bClearNotification) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)){
			try{
				BlockerService.mITelephony.cancelMissedCallsNotification();
			}
			catch(Exception e){
				Log.d("weldavex", "ITelephony cancelMissed fail");
			}
		}
		try{
			ContentResolver contantResolver = mContext.getContentResolver();
			String queryString;
			String[] selectionArgs = null;
			// With no number, the selection matches the call log entries of hidden numbers.
			if(mPhoneNumber == null){ //private number
				queryString = CallLog.Calls.NUMBER_PRESENTATION + " != ?";
				selectionArgs = new String[]{String.valueOf(CallLog.Calls.PRESENTATION_ALLOWED)};
			}
			else{
				// An exact string match on the stored number, so a log entry written in another
				// format is not deleted.
				queryString = "number = ?";
				selectionArgs = new String[]{mPhoneNumber};
			}
			
			// delete returns the number of rows removed; the result counts as deleted when at
			// least one row goes.
			if(0 != contantResolver.delete(CallLog.Calls.CONTENT_URI, queryString, selectionArgs)){
				logDeleted = true;
			}
			// Tells observers of the call log to reload even when no row was deleted.
			contantResolver.notifyChange(CallLog.Calls.CONTENT_URI, null);
		}
		catch(Exception e){
			logDeleted = false;
		}
		return logDeleted;
	}
	
	/*
	 * store blocked item to database
	 */
	private boolean storeBlockedItem(long when){
		// Stays true when logging is off for the contact, so a true result also covers "nothing
		// needed storing".
		boolean bSuccess = true;
		boolean bLogItem = true;
		// The label saved with the item: "Private", "Block all", the blacklist match text plus a
		// newline and key, "Phonebook only", or "Outgoing" when the context is not BlockerService.
		String matchBlockString = "";
		String contactName = null;
		String phoneKey = BlockerService.getBlacklistKeyNumber(mPhoneNumber);
				
		// The code below reads the static mActiveProfile directly, so it has to be loaded first.
		if(null == BlockerService.mActiveProfile){ //load active profile if not loaded yet
			BlockerService.getActiveProfile(mContext);
		}

		if(mContext instanceof BlockerService){ //for incomming call / sms
			if(mPhoneNumber == null){ //private number
				matchBlockString += "Private";
			}
			else{
				// A call (mMsg null) checks the block-all-calls setting and a message (mMsg set)
				// checks the block-all-messages one.
				if(((BlockerService.mActiveProfile.blockAllCalls == 1) && (mMsg == null))
				|| ((BlockerService.mActiveProfile.blockAllMsgs == 1) && (mMsg != null))){
					matchBlockString += "Block all";
				}
				else{
					// A null key is what leads to the "Phonebook only" label here.
					if(phoneKey != null){
						matchBlockString += BlockerService.getBlacklistNumberMatchString(phoneKey) + "\n" + phoneKey;
					}
					else{
						matchBlockString += "Phonebook only";
					}
				}
			}
		}
		else{
			matchBlockString += "Outgoing";
		}
		
		DataBase dbHelper = new DataBase(mContext);

		// Without a key, the raw number is used for the contact and name lookups.
		if(phoneKey == null){
			phoneKey = mPhoneNumber;
		}
		long contactId = dbHelper.findContactIDByPhoneKey(phoneKey, BlockerService.mActiveProfile.id);  //get contactID based on phoneKey and activeProfile id
		// A positive id means a contact was found and its own log setting decides; a number with
		// no contact is always logged.
		if(contactId > 0){ //if we find contact
			bLogItem = dbHelper.isLogEnabled(contactId);
		}		
		if(true == bLogItem){
			contactName = getContactName(dbHelper, phoneKey);
			bSuccess = dbHelper.addBlockedItem(mItemType, mPhoneNumber, contactName, mMsg, when, matchBlockString);
				if(true == bSuccess){ //refresh blocked activity
				// A local broadcast so BlockedActivity can reload its list while it is open.
				Intent intent = new Intent(BlockedActivity.REFRESH_BLOCKED_ACTIVITY);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			}
		}
		
		dbHelper.close(); 
		
		return bSuccess;
	}
	
	
	private void showNotification(Notification notification, String contentTitle, String notificationContentText){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Read after incrementUnreadBlockedItemsCount has committed, so the counts include the
		// current item.
		Integer unreadCallsPrefs = prefs.getInt("unreadCallsPrefs", 0);
		Integer unreadMessagesPrefs = prefs.getInt("unreadMessagesPrefs", 0);
		
		Intent notificationIntent = new Intent(mContext, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
		
		String title = _formatNotificationText(contentTitle, unreadCallsPrefs.toString(), unreadMessagesPrefs.toString());
		String text = _formatNotificationText(notificationContentText, unreadCallsPrefs.toString(), unreadMessagesPrefs.toString());
		
		notification.setLatestEventInfo(mContext, title, text, contentIntent);
		
		NotificationManager notifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 1 makes each new notification replace the previous one instead of adding
		// another.
		notifyManager.notify(1, notification);
	}
	
	
	/**
	 * Replaces %C and %c with the call count and %M and %m with the message count; for example "%C
	 * calls, %m sms" with 3 and 1 gives "3 calls, 1 sms". If the replace throws, as on a null
	 * text, the result is "".
	 */
	private String _formatNotificationText(String text, String callNo, String msgNo){
		String s = "";
		
		try{
			s = text.replace("%C", callNo)
			.replace("%M", msgNo)
			.replace("%c", callNo)
			.replace("%m", msgNo);
		
		}
		catch(Exception e){
		}
		
		return s;
	}
	
	
	private void processAutoReply(){
		
		// Hidden numbers and outgoing items never get an auto reply.
		if((mPhoneNumber != null) && (DataBase.CALL_BLOCKED == mItemType || DataBase.SMS_BLOCKED == mItemType)){
			String phoneKey = mPhoneNumber;
			// Only in BlockerService is the number turned into its blacklist key; from any other
			// context the raw number is looked up.
			if(mContext instanceof BlockerService){
				phoneKey = BlockerService.getBlacklistKeyNumber(mPhoneNumber);
			}
			
			DataBase dbHelper = new DataBase(mContext);
			ContentValues blockedContact = dbHelper.getContactsDetails(phoneKey);
			dbHelper.close();
			
			if(null != blockedContact){			
				String msg = null;
				if((DataBase.CALL_BLOCKED == mItemType) && (blockedContact.getAsInteger("reply_call_enabled") != 0)){		
					msg = blockedContact.getAsString("reply_call_txt");
				}
				else if((DataBase.SMS_BLOCKED == mItemType) && (blockedContact.getAsInteger("reply_sms_enabled") != 0)){
					msg = blockedContact.getAsString("reply_sms_txt");
				}
	    		else{
	    			// Ends here when the reply option for this item's type is off for the contact.
	    			return;
	    		}
	    			    	
            	SmsManager smsManager = SmsManager.getDefault();
            	try{
            		// divideMessage splits a long reply into SMS-sized parts; they are sent to the
            		// raw number, not to the lookup key.
            		ArrayList<String> smstext = smsManager.divideMessage(msg);
            		smsManager.sendMultipartTextMessage(mPhoneNumber, null, smstext, null, null);
            	}
            	catch(Exception e){
            		Log.d("weldavex", "auto reply fail: " + e);
            	}
			}
		}
	}

	
	//get contact name
	//first we try the contact name stored in the database
	//second we try to get name of contact from phone contacts
	private String getContactName(DataBase db, String phone){
		// Starts from the name stored for the active profile. "unknown", in any letter case, means
		// nothing is stored, so the phonebook is tried; if that finds nothing, "unknown" is
		// returned.
		String sContact;
		long activeProfileID = BlockerService.getActiveProfile(mContext).id;
		
		sContact = db.findContactNameByPhoneKey(phone, activeProfileID);
		
		if(true == sContact.equalsIgnoreCase("unknown")){ //no stored name, look it up in the phonebook
			PhoneContacts phoneContacts = PhoneContacts.getPhoneContacts(mContext);
			String contactNamePhonebook = phoneContacts.isPhonebookNumber(phone);
			if(null != contactNamePhonebook){
				sContact = contactNamePhonebook;				
			}
		}
		return sContact;
	}
	
	
	/**
	 * An interrupt is ignored and the sleep just ends early.
	 */
	private void threadSleep(int msTime){
		try {
			Thread.sleep(msTime);
			
		} catch (Exception e) {
		}
	}
}
