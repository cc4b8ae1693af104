/*
 * Shows each profile row from a cursor as a list item that sums up its call and message blocking
 * settings. newView inflates the item layout and caches its nine TextViews in a ViewHolder stored
 * as the view's tag. bindView reads that tag back and fills every field from the cursor's current
 * row. The row whose "active" column is 1 is drawn in white and all others in gray, while options
 * that are off are drawn black with no check icon.
 */
package weldavex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import weldavex.phoneblockerPRO.R;
import weldavex.service.BlockerService;

public class ProfilesCursorAdapter extends CursorAdapter {

	private final LayoutInflater mInflater;
	/**
	 * Joins a notification's title and text so both show on two lines of one TextView.
	 */
	final private static String NEW_LINE = "\n";
	
	public ProfilesCursorAdapter(Context context, Cursor c) {
		// Passing false turns off automatic requery, so this adapter does not reload the cursor by
		// itself when its data changes.
		super(context, c, false);
		mInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Filled once per inflated view in newView, so binding a recycled view needs no findViewById
	 * lookups.
	 */
	class ViewHolder {
        TextView textViewProfileName;
        TextView textViewBlockCallMethod;
        TextView textViewBlockHidden;
        TextView textViewPhonebookOnlyCall;
        TextView textViewBlockAllCall;
        TextView textViewShowNotificationCall;
        TextView textViewPhonebookOnlySMS; 
        TextView textViewBlockAllSMS;
        TextView textViewShowNotificationSMS;
    }
	
	/**
	 * Views are reused across rows, so every branch below sets both the text color and the
	 * compound drawable; a branch that only set one would leave the previous row's icon or color
	 * in place.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder viewHolder = (ViewHolder) view.getTag(); 
		// Only the value 1 marks the active profile; 0 or any other value gets the gray color.
		int bActiveprofile = cursor.getInt(cursor.getColumnIndex("active")); 
		
		int activeColor = Color.GRAY;
		if(bActiveprofile == 1){
			activeColor = Color.WHITE; 
		}
		
		viewHolder.textViewProfileName.setText(cursor.getString(cursor.getColumnIndex("name")));
		viewHolder.textViewProfileName.setTextColor(activeColor);

		viewHolder.textViewBlockCallMethod.setText("Method: " + cursor.getString(cursor.getColumnIndex("call_block_method")));
		viewHolder.textViewBlockCallMethod.setTextColor(activeColor);
		
		// Read once and reused by the two checks below. When block-all is on, the hidden-number
		// and phonebook-only rows are drawn unchecked in black even if their own columns are set.
		// For example, block_all_calls = 1 and block_hidden_number = 1 gives a black hidden-number
		// row with no check icon.
		int blockAllCalls = cursor.getInt(cursor.getColumnIndex("block_all_calls"));
		if(blockAllCalls != 0){ 
			viewHolder.textViewBlockAllCall.setTextColor(activeColor);
			viewHolder.textViewBlockAllCall.setCompoundDrawablesWithIntrinsicBounds(
					0, 0, R.drawable.small_settings_check, 0);
			viewHolder.textViewBlockAllCall.setCompoundDrawablePadding(5);
		}
		else{
			// Clearing the drawable here removes a check icon that a recycled view may still carry
			// from another row.
			viewHolder.textViewBlockAllCall.setTextColor(Color.BLACK);
			viewHolder.textViewBlockAllCall.setCompoundDrawablesWithIntrinsicBounds(
					0, 0, 0, 0);
		}
		
		if((cursor.getInt(cursor.getColumnIndex("block_hidden_number")) != 0) && 
				(blockAllCalls == 0)){
			viewHolder.textViewBlockHidden.setTextColor(activeColor);
			viewHolder.textViewBlockHidden.setCompoundDrawablesWithIntrinsicBounds(
					0, 0, R.drawable.small_settings_check, 0);
			viewHolder.textViewBlockHidden.setCompoundDrawablePadding(5);
		}
		else{
			viewHolder.textViewBlockHidden.setTextColor(Color.BLACK);
			viewHolder.textViewBlockHidden.setCompoundDrawablesWithIntrinsicBounds(
					0, 0, 0, 0);
		}
		
		if((cursor.getInt(cursor.getColumnIndex("phonebook_only_call")) != 0) &&
				(blockAllCalls == 0)){
			viewHolder.textViewPhonebookOnlyCall.setTextColor(activeColor);
			viewHolder.textViewPhonebookOnlyCall.setCompoundDrawablesWithIntrinsicBounds(
					0, 0, R.drawable.small_settings_check, 0);
			viewHolder.textViewPhonebookOnlyCall.setCompoundDrawablePadding(5);
		}
		else{
			viewHolder.textViewPhonebookOnlyCall.setTextColor(Color.BLACK);
			viewHolder.textViewPhonebookOnlyCall.setCompoundDrawablesWithIntrinsicBounds(
					0, 0, 0, 0);
		}
		
		if(cursor.getInt(cursor.getColumnIndex("show_notification_call")) != 0){
			viewHolder.textViewShowNotificationCall.setTextColor(activeColor);
			
			// The stored call_icon_index is used directly as a position in BlockerService's icon
			// array, so it must be a valid index into that array.
			int notificationIcon = BlockerService.notificationCallIconResouces[
            	    cursor.getInt(cursor.getColumnIndex("call_icon_index"))]; 
			// Title and text are shown as stored, with no %C or %M substitution; BlockActionThread
			// fills those in only when it posts a notification.
			String notificationTitleAndText = cursor.getString(cursor.getColumnIndex("call_notification_title")) + NEW_LINE;
			notificationTitleAndText += cursor.getString(cursor.getColumnIndex("call_notification_text"));
            
			viewHolder.textViewShowNotificationCall.setCompoundDrawablesWithIntrinsicBounds(notificationIcon, 0, 0, 0);
	        viewHolder.textViewShowNotificationCall.setCompoundDrawablePadding(5);
			viewHolder.textViewShowNotificationCall.setText(notificationTitleAndText);
		}
		else{
			viewHolder.textViewShowNotificationCall.setText("Notification disabled");
			// Clears the left-side icon set by the enabled branch on a recycled view.
			viewHolder.textViewShowNotificationCall.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		
		// Unlike the other disabled rows, which turn black, the notification row takes the active
		// or gray color in both branches.
		viewHolder.textViewShowNotificationCall.setTextColor(activeColor);
		
		// Same rule as for calls: when block_all_msg is nonzero, the phonebook-only message row is
		// shown unchecked.
		int blockAllMsg = cursor.getInt(cursor.getColumnIndex("block_all_msg"));
		if(blockAllMsg != 0){
			viewHolder.textViewBlockAllSMS.setTextColor(activeColor);
			viewHolder.textViewBlockAllSMS.setCompoundDrawablesWithIntrinsicBounds(
					0, 0, R.drawable.small_settings_check, 0);
			viewHolder.textViewBlockAllSMS.setCompoundDrawablePadding(5);
		}
		else{
			viewHolder.textViewBlockAllSMS.setTextColor(Color.BLACK);
			viewHolder.textViewBlockAllSMS.setCompoundDrawablesWithIntrinsicBounds(
					0, 0, 0, 0);
		}
		
		if((cursor.getInt(cursor.getColumnIndex("phonebook_only_msg")) != 0) &&
				(blockAllMsg == 0)){
			viewHolder.textViewPhonebookOnlySMS.setTextColor(activeColor);
			viewHolder.textViewPhonebookOnlySMS.setCompoundDrawablesWithIntrinsicBounds(
					0, 0, R.drawable.small_settings_check, 0);
			viewHolder.textViewPhonebookOnlySMS.setCompoundDrawablePadding(5);
		}
		else{
			viewHolder.textViewPhonebookOnlySMS.setTextColor(Color.BLACK);
			viewHolder.textViewPhonebookOnlySMS.setCompoundDrawablesWithIntrinsicBounds(
					0, 0, 0, 0);
		}
        
		if(cursor.getInt(cursor.getColumnIndex("show_notification_msg")) != 0){
			viewHolder.textViewShowNotificationSMS.setTextColor(activeColor);
            
			// msg_icon_index must be a valid index into the message icon array, just as the call
			// icon index must be for calls.
			int notificationIcon = BlockerService.notificationMsgIconResouces[
		        cursor.getInt(cursor.getColumnIndex("msg_icon_index"))]; 
			String notificationTitleAndText = cursor.getString(cursor.getColumnIndex("msg_notification_title")) + NEW_LINE;
			notificationTitleAndText += cursor.getString(cursor.getColumnIndex("msg_notification_text"));
	        
			viewHolder.textViewShowNotificationSMS.setCompoundDrawablesWithIntrinsicBounds(notificationIcon, 0, 0, 0);
	        viewHolder.textViewShowNotificationSMS.setCompoundDrawablePadding(5);
			viewHolder.textViewShowNotificationSMS.setText(notificationTitleAndText);
        }
		else{
			viewHolder.textViewShowNotificationSMS.setText("Notification disabled");
			viewHolder.textViewShowNotificationSMS.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		
		// Colors the message notification row whether it is enabled or not, matching the call
		// notification row.
		viewHolder.textViewShowNotificationSMS.setTextColor(activeColor);
	}

    
	/**
	 * Inflating with the parent but attachToRoot false applies the parent's layout params and
	 * leaves it to the list to attach the view.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		final View view = mInflater.inflate(R.layout.listprofileitem, parent, false);
		
		final ViewHolder viewHolder = new ViewHolder();
		viewHolder.textViewProfileName = (TextView) view.findViewById(R.id.textViewProfileName);
		viewHolder.textViewBlockCallMethod = (TextView) view.findViewById(R.id.textViewCallBlockMethod);
		viewHolder.textViewBlockHidden = (TextView) view.findViewById(R.id.textViewBlockHidden);
		viewHolder.textViewPhonebookOnlyCall = (TextView) view.findViewById(R.id.textViewPhonebookOnlyCall);
		viewHolder.textViewBlockAllCall = (TextView) view.findViewById(R.id.textViewBlockAllCall);
		viewHolder.textViewShowNotificationCall = (TextView) view.findViewById(R.id.textViewShowNotificationCall);
		viewHolder.textViewPhonebookOnlySMS = (TextView) view.findViewById(R.id.textViewPhonebookOnlySMS); 
		viewHolder.textViewBlockAllSMS = (TextView) view.findViewById(R.id.textViewBlockAllSMS);
		viewHolder.textViewShowNotificationSMS = (TextView) view.findViewById(R.id.textViewShowNotificationSMS);
		// bindView casts this tag back to ViewHolder, so every view the adapter binds must come
		// from this method.
		view.setTag(viewHolder); 
		
		return view;
		
	}

}
