/*
 * Menu dialog offering four ways to add a contact. Every button first dismisses this dialog. It
 * then opens either a blank EditContactDialog, an ImportContactsDialog built with 2 for calls or 3
 * for messages, or the phone's contact picker as an activity for result. Dialogs it opens are
 * added to the activity's mDialogList.
 */
package weldavex.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import weldavex.activity.ContactsActivity;
import weldavex.activity.MenuActivity;
import weldavex.common.PhoneContacts;
import weldavex.phoneblockerPRO.R;

public class AddContactDialog extends Dialog implements View.OnClickListener {
	private MenuActivity mActivity = null;

	public AddContactDialog(MenuActivity activity) {
		super(activity);
		mActivity = activity;
		//setting dialog display without title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//Set the dialog background transparent
		getWindow().setBackgroundDrawable(new ColorDrawable());
		setContentView(R.layout.addcontactdialog);
		Button buttonAddNewContact = (Button)findViewById(R.id.buttonAddNewContact);
		// Each button's background is replaced with an empty ColorDrawable, so no default button
		// frame is drawn.
		buttonAddNewContact.setBackgroundDrawable(new ColorDrawable());
		buttonAddNewContact.setOnClickListener(this);
		Button buttonImportFromMessages = (Button)findViewById(R.id.buttonImportFromMessages);
		buttonImportFromMessages.setBackgroundDrawable(new ColorDrawable());
		buttonImportFromMessages.setOnClickListener(this);
		Button buttonImportFromCalls = (Button)findViewById(R.id.buttonImportFromCalls);
		buttonImportFromCalls.setBackgroundDrawable(new ColorDrawable());
		buttonImportFromCalls.setOnClickListener(this);
		Button buttonImportFromPhonebook = (Button)findViewById(R.id.buttonImportFromPhonebook);
		buttonImportFromPhonebook.setBackgroundDrawable(new ColorDrawable());
		buttonImportFromPhonebook.setOnClickListener(this);
	}
	
	// called when one of the buttons is clicked
	@Override
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.buttonAddNewContact:
				dismiss();
				// Empty strings for name and number open the editor with blank fields.
				Dialog dialog = new EditContactDialog(mActivity,"","");
				dialog.show();
				mActivity.mDialogList.add(dialog);
				break;
			case R.id.buttonImportFromCalls:
				dismiss();
				dialog = new ImportContactsDialog(mActivity,2);
				dialog.show();
				mActivity.mDialogList.add(dialog);
				break;
			case R.id.buttonImportFromMessages:
				dismiss();
				dialog = new ImportContactsDialog(mActivity,3);
				dialog.show();
				mActivity.mDialogList.add(dialog);
				break;
			case R.id.buttonImportFromPhonebook:
				dismiss();
				// PhoneContacts.getPhoneContacts supplies the contact helper for this activity.
				// Its picker intent is launched below.
				PhoneContacts phoneContacts = PhoneContacts.getPhoneContacts(mActivity);
				Intent i = phoneContacts.getContactPickerIntent();
				// The ContactsActivity flag is cleared before the picker takes over the screen.
				if(mActivity instanceof ContactsActivity){
					((ContactsActivity)mActivity).mFinishActivty = false;
				}
				try{
					// The picked contact comes back to the host activity's onActivityResult with
					// request code 1. If no app can handle the intent, the exception is swallowed
					// and nothing opens.
					mActivity.startActivityForResult(i, 1);
				}catch (Exception e) {
					//do nothing
				}
				break;
		}
	}
}
