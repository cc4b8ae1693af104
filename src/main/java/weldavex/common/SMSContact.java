/*
 * Sends one text to one number. SmsManager splits it into parts and sends them as a single
 * multipart message. If sending throws, a warning CustomAlert is shown. If it succeeds, a
 * BlockActionThread is started to record the message as DataBase.SMS_SENT, unless silentSend
 * turned recording off.
 */
package weldavex.common;

import android.app.Activity;
import android.telephony.SmsManager;

import weldavex.activity.MenuActivity;
import weldavex.dialog.CustomAlert;
import weldavex.phoneblockerPRO.R;

import java.util.ArrayList;

public class SMSContact {
	private Activity mActivity = null;
	private SmsManager mSMSManager = null;
	private String mContactName = null;
	private String mPhoneNumber = null;
	private String mSMSMessage = null;
	/**
	 * silentSend clears this flag and nothing sets it back, so later send calls on the same object
	 * also skip recording.
	 */
	private boolean mStoreInDB = true;
	
	public SMSContact(Activity activity,String contactName,String phoneNumber,String smsMessage){
		mActivity = activity;
		mContactName = contactName;
		mPhoneNumber= phoneNumber;
		mSMSMessage = smsMessage;
		mSMSManager = SmsManager.getDefault();	
	}
	
	public boolean send(){
		boolean ret = true;
		// No sent or delivery intents are passed, so success only means the call did not throw.
		ArrayList<String> smstext = mSMSManager.divideMessage(mSMSMessage);
		try{
			mSMSManager.sendMultipartTextMessage(mPhoneNumber, null, smstext, null, null);
		}
		catch(Exception e){
			//alert warning titled sending message failed 
			CustomAlert sendSMSFailedWarning = new CustomAlert(mActivity);
			sendSMSFailedWarning.setTitle(mActivity.getString(R.string.warning));
			sendSMSFailedWarning.setMessage(mActivity.getString(R.string.sending_message_failed_));
			sendSMSFailedWarning.setPositiveButton("OK", null);
			sendSMSFailedWarning.show();
			ret = false;
			// When the host is a MenuActivity, the alert is also added to its mDialogList.
			if(mActivity instanceof MenuActivity){
				((MenuActivity)mActivity).mDialogList.add(sendSMSFailedWarning);
			}
		}
		// Recording happens only after a send that did not throw, and the record is written on a
		// separate thread.
		if((true == ret)&&(mStoreInDB)){
			BlockActionThread blockActionThread = new BlockActionThread(mActivity);
			blockActionThread.mItemType = DataBase.SMS_SENT;
			blockActionThread.mContactName = mContactName;
			blockActionThread.mPhoneNumber = mPhoneNumber;
			blockActionThread.mMsg = mSMSMessage;
			blockActionThread.start();
		}
		return ret;
	}
	
	public boolean silentSend(){
		mStoreInDB = false;
		return send();
	}
}
