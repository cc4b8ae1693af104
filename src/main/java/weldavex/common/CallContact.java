/*
 * Dials a stored contact from an activity and, once the call ends, records it as an outgoing item.
 * One constructor looks up the number by id in DataBase, and the other takes name and number
 * directly. callPhoneNumber registers this object as a call-state listener before starting
 * ACTION_CALL. onCallStateChanged waits for OFFHOOK and then IDLE, unregisters itself and calls
 * storeCall, which passes the item to a BlockActionThread as CALL_OUT. The activity must be a
 * MenuActivity, because callPhoneNumber casts it.
 */
package weldavex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import weldavex.activity.MenuActivity;
import weldavex.dialog.CustomAlert;
import weldavex.phoneblockerPRO.R;

public class CallContact extends PhoneStateListener{
	
	private Activity mActivity = null;
	private long mItem = 0;
	/**
	 * Set at OFFHOOK so that an IDLE state seen before the call starts, such as the one reported
	 * when listening begins, does not store a call.
	 */
	private boolean bInitCall = false;
	private String mPhoneNumber = null;
	private String mContactName = null;
	private TelephonyManager mTelManager = null; 

	public CallContact(Activity activity, long id){
		mActivity = activity;
		mItem = id;
		
		DataBase dataBase = new DataBase(mActivity);
		mPhoneNumber = dataBase.findPhoneNumberById(mItem);
		dataBase.close();
	}
	
	
	public CallContact(Activity activity, String sContact, String phoneNumber){
		mActivity = activity;
		mContactName = sContact;
		mPhoneNumber = phoneNumber;
	}

	
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);
		
		if(TelephonyManager.CALL_STATE_OFFHOOK == state){
			bInitCall = true;
		}
		else if((true == bInitCall) && (TelephonyManager.CALL_STATE_IDLE == state)){
			bInitCall = false;
			
			//remove listener after call
			mTelManager.listen(this, PhoneStateListener.LISTEN_NONE);
			
			storeCall();
		}
	}
		
	
	public void call(){
		callPhoneNumber(mPhoneNumber);
	}
	
	
	public void callPhoneNumber(String phoneNo) {
		boolean bCallFail = false;
		
		if (phoneNo != null) {
			
			// Numbers that fail the global format check, separators aside, are not dialed.
			if(true == PhoneNumberUtils.isGlobalPhoneNumber(PhoneNumberUtils.stripSeparators(phoneNo))){
			
				//listen for "Phone Call status" 
				mTelManager = (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
				// The listener must be registered before the call starts so the OFFHOOK state is
				// not missed; mTelManager is kept so onCallStateChanged can unregister.
				mTelManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
		
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + phoneNo));
				((MenuActivity)mActivity).mFinishActivty = false;
				mActivity.startActivity(callIntent);
			}
			else{
				bCallFail = true;
			}
		}
		else{
			bCallFail = true;
		}
		
		// A null number and a number that fails the format check both lead to this warning, and
		// nothing is dialed.
		if(true == bCallFail){
			CustomAlert alertDialog = new CustomAlert(mActivity);
	        alertDialog.setTitle(mActivity.getString(R.string.warning));
	        alertDialog.setMessage("Call failed for this number");
	        alertDialog.setPositiveButton("OK", null);
			alertDialog.show();
		}
    }
	
	
	public void storeCall(){
		//add contact in outgoing calls
		BlockActionThread blockAction = new BlockActionThread(mActivity);
		// CALL_OUT also makes BlockActionThread clear this number from the call log.
		blockAction.mItemType = DataBase.CALL_OUT; //outgoing call
		blockAction.mPhoneNumber = mPhoneNumber;
		blockAction.mMsg = null;
		blockAction.mContactName = mContactName;
					
		blockAction.start();
	}
}
