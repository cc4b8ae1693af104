/*
 * Editor for one profile's notification for blocked calls or blocked messages: title, text, icon,
 * sound and vibration. The constructor loads the matching Profile fields and shows a preview in
 * which count placeholders are replaced by sample digits. Button presses, checkbox rows and the
 * back key all run updateProfile, which copies the widgets back into the Profile. When auto-save
 * is on, updateProfile also writes the Profile to DataBase and, if the profile is active, asks
 * BlockerService to reload it.
 */
package weldavex.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import weldavex.common.DataBase;
import weldavex.common.Profile;
import weldavex.phoneblockerPRO.R;
import weldavex.service.BlockerService;

public class ChangeNotificationDialog extends CustomDialog implements View.OnClickListener,View.OnKeyListener{
	/**
	 * Any notificationType other than CALL_NOTIFICATION takes the message branches throughout.
	 */
	public static final int CALL_NOTIFICATION = 1;
	public static final int MSG_NOTIFICATION = 2;
	private Profile mProfile = null;
	private Activity mActivity = null;
	private int mNotificationType = 0;
	private boolean mAutoSave = false;
	private EditText mEditTextNotificationText = null;
	private EditText mEditTextNotificationTitle = null;
	private TextView mTextViewNotificationTitlePreview = null;
	/**
	 * Index into notificationIconResouces. It is stored back as callIconIndex or msgIconIndex.
	 */
	private int notificationIconIndex = 0;
	private int notificationIconResourceId = 0;
	private int[] notificationIconResouces = null;

	public ChangeNotificationDialog(Activity activity,int notificationType,Profile profile,boolean bAutoSave) {
		super(activity,android.R.style.Theme_NoTitleBar);
		mActivity = activity; 
		mNotificationType = notificationType;
		mProfile = profile;
		mAutoSave = bAutoSave;
		setContentView(R.layout.changenotificationdialog);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mEditTextNotificationTitle = (EditText)findViewById(R.id.editTextNotificationTitle);
		mEditTextNotificationTitle.setOnKeyListener(this);
		mEditTextNotificationText = (EditText)findViewById(R.id.editTextNotificationText);
		mEditTextNotificationText.setOnKeyListener(this);
		
		if(notificationType == CALL_NOTIFICATION){
			initTitleLayout(R.drawable.ic_mm_settings,"Call notification");
			
			notificationIconResouces = BlockerService.notificationCallIconResouces;
			mEditTextNotificationTitle.setText(mProfile.callNotificationTitle);
			mEditTextNotificationText.setText(mProfile.callNotificationText);
			notificationIconIndex = mProfile.callIconIndex;
			setLayouCheckBox(R.id.LayoutNotificationVibration, mProfile.vibrateCallBlocked);
			setLayouCheckBox(R.id.LayoutNotificationSound, mProfile.playSoundCallBlocked);
		}else{
			initTitleLayout(R.drawable.ic_mm_settings,"Message notification");
			
			notificationIconResouces = BlockerService.notificationMsgIconResouces;
			mEditTextNotificationTitle.setText(mProfile.msgNotificationTitle);
			mEditTextNotificationText.setText(mProfile.msgNotificationText);
			notificationIconIndex = mProfile.msgIconIndex;
			setLayouCheckBox(R.id.LayoutNotificationVibration, mProfile.vibrateMsgBlocked);
			setLayouCheckBox(R.id.LayoutNotificationSound, mProfile.playSoundMsgBlocked);
		}
		
		// The stored icon index must lie within the chosen icon array, or this lookup throws
		// ArrayIndexOutOfBoundsException.
		notificationIconResourceId = notificationIconResouces[notificationIconIndex];

		mTextViewNotificationTitlePreview = (TextView)findViewById(R.id.textViewNotificationTitlePreview);
		mTextViewNotificationTitlePreview.setTextColor(Color.WHITE);
		mTextViewNotificationTitlePreview.setCompoundDrawablesWithIntrinsicBounds(mActivity.getResources().getDrawable(notificationIconResourceId),null, null,null);
		updateNotificationPreview();

		Button buttonDefault = (Button)findViewById(R.id.buttonDefault);
		buttonDefault.setOnClickListener(this);  
		Button buttonChangeIcon = (Button)findViewById(R.id.buttonChangeIcon);
		buttonChangeIcon.setOnClickListener(this);  
		// Moving focus to the Default button means neither text field starts out focused.
		if(buttonDefault.isFocused() == false){
			buttonDefault.requestFocus();
		}  
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.buttonDefault:
			if(mNotificationType == CALL_NOTIFICATION){
				// Restores the default title, text and icon, refreshes the preview and writes the
				// profile straight away.
				mEditTextNotificationTitle.setText(Profile.mDefNotificationCallTitle);
				mEditTextNotificationText.setText(Profile.mDefNotificationCallText);
			}else{
				mEditTextNotificationTitle.setText(Profile.mDefNotificationMsgTitle);
				mEditTextNotificationText.setText(Profile.mDefNotificationMsgText);
			}
			updateNotificationPreview();
			// The icon resets to the first entry of the list.
			notificationIconIndex = 0;
			mTextViewNotificationTitlePreview.setCompoundDrawablesWithIntrinsicBounds(mActivity.getResources().getDrawable(notificationIconResouces[0]),null, null,null);		
			updateProfile();
			break;
		case R.id.buttonChangeIcon:
			// Cycles through the icons. With four icons, index 3 steps to 4 and wraps back to 0.
			notificationIconIndex++;
			if(notificationIconIndex >= notificationIconResouces.length){
				notificationIconIndex = 0;
			}
			mTextViewNotificationTitlePreview.setCompoundDrawablesWithIntrinsicBounds(mActivity.getResources().getDrawable(notificationIconResouces[notificationIconIndex]),null, null,null);		
			updateProfile();
			break;
		// The checkbox rows themselves are click targets, registered in setLayouCheckBox. The
		// click toggles the checkbox inside the row.
		case R.id.LayoutNotificationSound:
			toggleLayouCheckBox(R.id.LayoutNotificationSound);
			updateProfile();
			break;
		case R.id.LayoutNotificationVibration:
			toggleLayouCheckBox(R.id.LayoutNotificationVibration);
			updateProfile();
			break;
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Outside the Default button, the preview refreshes only on Enter. Returning false lets
		// the EditText still handle the key.
		if(KeyEvent.KEYCODE_ENTER == keyCode){
			updateNotificationPreview();
		}
		return false;
	}

	/**
	 * Uppercase and lowercase %C become "1" and %M become "3". For example, "%c calls, %M msgs"
	 * previews as "1 calls, 3 msgs".
	 */
	private String formatNotification(String text){
		CharSequence prviewSimulateBlockedCallNo = "1";
		CharSequence prviewSimulateBlockedMsgNo = "3";
		return text.replace("%C", prviewSimulateBlockedCallNo).replace("%M", prviewSimulateBlockedMsgNo).replace("%c", prviewSimulateBlockedCallNo).replace("%m", prviewSimulateBlockedMsgNo);
	}
	
	private void updateNotificationPreview(){
		mTextViewNotificationTitlePreview.setText(formatNotification(mEditTextNotificationTitle.getText().toString()));  
		TextView textViewPreviewNotificationText = (TextView)findViewById(R.id.textViewNotificationTextPreview);
		textViewPreviewNotificationText.setText(formatNotification(mEditTextNotificationText.getText().toString()));  
	}
	
	/**
	 * Registering the row as a listener is what routes its clicks to onClick by row id.
	 */
	private void setLayouCheckBox(int layoutId,boolean value){
		View layoutEntry = findViewById(layoutId);  
		layoutEntry.setOnClickListener(this);  
		CheckBox checkBox = (CheckBox)layoutEntry.findViewById(R.id.CheckBox);
		checkBox.setChecked(value);
	}
	
	/**
	 * Profile stores these flags as ints, and any positive value counts as checked. updateProfile
	 * writes them back as 1 or 0.
	 */
	private void setLayouCheckBox(int layoutId,int value){
		setLayouCheckBox(layoutId,value > 0);
	}
	
	private void toggleLayouCheckBox(int layoutId){
		View layoutEntry = findViewById(layoutId);  
		CheckBox checkBox = (CheckBox)layoutEntry.findViewById(R.id.CheckBox);
		checkBox.toggle();
	}
	
	private boolean getLayouCheckBox(int layoutId){
		View layoutEntry = findViewById(layoutId);  
		CheckBox checkBox = (CheckBox)layoutEntry.findViewById(R.id.CheckBox);
		return checkBox.isChecked();
	}
	
	/**
	 * Copies all five widget values into the Profile on every change. Without auto-save, edits
	 * live only in the in-memory Profile the caller passed in.
	 */
	private void updateProfile(){
		if(mNotificationType == CALL_NOTIFICATION){
			mProfile.callNotificationTitle = mEditTextNotificationTitle.getText().toString();
			mProfile.callNotificationText = mEditTextNotificationText.getText().toString();
			mProfile.callIconIndex = notificationIconIndex;
			mProfile.playSoundCallBlocked = getLayouCheckBox(R.id.LayoutNotificationSound) ? 1 : 0;
			mProfile.vibrateCallBlocked = getLayouCheckBox(R.id.LayoutNotificationVibration) ? 1 : 0;
		}else{
			mProfile.msgNotificationTitle = mEditTextNotificationTitle.getText().toString();
			mProfile.msgNotificationText = mEditTextNotificationText.getText().toString();
			mProfile.msgIconIndex = notificationIconIndex;
			mProfile.playSoundMsgBlocked = getLayouCheckBox(R.id.LayoutNotificationSound) ? 1 : 0;
			mProfile.vibrateMsgBlocked = getLayouCheckBox(R.id.LayoutNotificationVibration) ? 1 : 0;
		}
		if(mAutoSave){
			DataBase dataBase = new DataBase(mActivity);
			dataBase.saveProfile(mProfile.id, mProfile);
			dataBase.close();	
			// Only an active profile triggers the service restart, with UPDATE_ACTIVE_PROFILE set
			// to tell it to reload.
			if(mProfile.active != 0){
				Intent startService = new Intent(mActivity, BlockerService.class);
				startService.putExtra("UPDATE_ACTIVE_PROFILE", true);
				mActivity.startService(startService);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On DONUT and earlier the back key does not reach Dialog.onBackPressed, so it is routed
		// there manually. The repeat-count check makes a held key fire only once.
		if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT)
				&&(keyCode == KeyEvent.KEYCODE_BACK)
				&&(event.getRepeatCount() == 0)) {
			onBackPressed();
		}		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		// Text typed without pressing Enter is saved here, before the dialog is cancelled.
		updateProfile();
		cancel();
	}
}
