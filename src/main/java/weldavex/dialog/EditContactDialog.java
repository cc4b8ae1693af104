/*
 * Uses the blacklist or whitelist layout according to the activity's mContactType. The fields are
 * prefilled from DataBase.getContactsDetails when the number is known, and Save writes everything
 * through DataBase.editContact. Only the blacklist layout has match criteria, log and auto-reply
 * views; for a whitelist those fields stay null and save uses fixed values instead. Alerts opened
 * here join the activity's mDialogList, and after saving a ContactsActivity host refreshes its
 * list.
 */
package weldavex.dialog;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import weldavex.activity.ContactsActivity;
import weldavex.activity.MenuActivity;
import weldavex.common.DataBase;
import weldavex.phoneblockerPRO.R;
import weldavex.service.BlockerService;

/**
 * Adds or edits one contact of the activity's list. A number already stored in the active profile
 * starts from its stored values and is updated on save.
 */
public class EditContactDialog extends CustomDialog implements View.OnClickListener {

	private MenuActivity mActivity = null;
	/**
	 * Blacklist unless the host is a ContactsActivity, whose mContactType decides.
	 */
	private int mType = DataBase.TYPE_BLACKLIST;
	/**
	 * Id of the stored contact, or 0 for a new one; it also selects the Add or Edit title.
	 */
	private long mContactID = 0;
	/**
	 * Index into BlockerService.mMatchTypeItems; setMatchType keeps it in range.
	 */
	private int mMatchType = DataBase.EXACTLY_SAME;
	private EditText mEditTextName = null;
	private EditText mEditTextNumber = null;
	private CheckBox mCheckBoxCall = null;
	private CheckBox mCheckBoxSMS = null;
	/**
	 * The log and auto-reply views exist only in the blacklist layout and stay null for a
	 * whitelist.
	 */
	private CheckBox mCheckBoxLog = null;
	private CheckBox mCheckBoxReplyCall = null;
	private CheckBox mCheckBoxReplySMS = null;
	private EditText mEditTextReplyCall = null;
	private EditText mEditTextReplySMS = null;

	public EditContactDialog(MenuActivity activity, String name, String number) {
		super(activity, android.R.style.Theme_NoTitleBar);
		mActivity = activity;
		if(activity instanceof ContactsActivity) {
			mType = ((ContactsActivity)activity).mContactType;
		}
		boolean blacklist = mType == DataBase.TYPE_BLACKLIST;
		setContentView(blacklist ? R.layout.editcontactdialog_blacklist : R.layout.editcontactdialog_whitelist);

		mEditTextName = (EditText)findViewById(R.id.editTextContactName);
		mEditTextNumber = (EditText)findViewById(R.id.editTextPhoneNumber);
		mCheckBoxCall = (CheckBox)findViewById(R.id.checkBoxBlockCALL);
		mCheckBoxSMS = (CheckBox)findViewById(R.id.checkBoxBlockSMS);
		findViewById(R.id.buttonCancel).setOnClickListener(this);
		findViewById(R.id.buttonSave).setOnClickListener(this);

		// defaults of a new contact
		int flag = BlockerService.BLOCK_CALL | BlockerService.BLOCK_SMS;
		int log = DataBase.ON;
		int replyCall = DataBase.OFF;
		int replySMS = DataBase.OFF;
		String replyCallText = activity.getString(R.string.AutoReplyMsg);
		String replySMSText = replyCallText;

		DataBase dataBase = new DataBase(activity);
		// A null or empty number skips the lookup, so the dialog opens as a new contact that
		// blocks calls and SMS, logs, and has replies off.
		ContentValues details = ((number == null) || (number.length() == 0)) ? null : dataBase.getContactsDetails(number);
		dataBase.close();
		if(details != null) {
			// Stored values replace the defaults and the caller's name.
			mContactID = details.getAsLong(DataBase.ID);
			name = details.getAsString(DataBase.NAME);
			flag = details.getAsInteger(DataBase.BFLAG);
			log = details.getAsInteger(DataBase.ENABLE_LOG);
			replyCall = details.getAsInteger(DataBase.AUTO_REPLY_CALL_ENABLED);
			replyCallText = details.getAsString(DataBase.AUTO_REPLY_CALL_TEXT);
			replySMS = details.getAsInteger(DataBase.AUTO_REPLY_SMS_ENABLED);
			replySMSText = details.getAsString(DataBase.AUTO_REPLY_SMS_TEXT);
			mMatchType = details.getAsInteger(DataBase.MATCH_TYPE);
		}
		initTitleLayout(blacklist ? R.drawable.ic_mm_blacklist : R.drawable.ic_mm_whitelist,
				mContactID == 0 ? activity.getString(R.string._add_contact) : activity.getString(R.string.edit));
		mEditTextName.setText(name);
		mEditTextNumber.setText(number);
		// flag is a bit mask: BLOCK_CALL and BLOCK_SMS each drive one box.
		mCheckBoxCall.setChecked((flag & BlockerService.BLOCK_CALL) != 0);
		mCheckBoxSMS.setChecked((flag & BlockerService.BLOCK_SMS) != 0);

		if(blacklist) {
			findViewById(R.id.LayoutMatchCriteria).setOnClickListener(this);
			setMatchType(mMatchType);
			mCheckBoxLog = (CheckBox)findViewById(R.id.checkBoxLogEnabled);
			mCheckBoxLog.setChecked(log == DataBase.ON);
			mCheckBoxReplyCall = (CheckBox)findViewById(R.id.checkBoxAutoReplyCall);
			mCheckBoxReplyCall.setChecked(replyCall == DataBase.ON);
			mCheckBoxReplyCall.setOnClickListener(this);
			mEditTextReplyCall = (EditText)findViewById(R.id.editTextAutoReplyCall);
			mEditTextReplyCall.setText(replyCallText);
			mCheckBoxReplySMS = (CheckBox)findViewById(R.id.checkBoxAutoReplySMS);
			mCheckBoxReplySMS.setChecked(replySMS == DataBase.ON);
			mCheckBoxReplySMS.setOnClickListener(this);
			mEditTextReplySMS = (EditText)findViewById(R.id.editTextAutoReplySMS);
			mEditTextReplySMS.setText(replySMSText);
		}
	}

	/**
	 * An index outside mMatchTypeItems, such as -1 or a stored value past the end, falls back to
	 * EXACTLY_SAME before it is shown and kept.
	 */
	private void setMatchType(int matchType) {
		if((matchType < 0) || (matchType >= BlockerService.mMatchTypeItems.length)) {
			matchType = DataBase.EXACTLY_SAME;
		}
		mMatchType = matchType;
		((TextView)findViewById(R.id.TextViewMatchCriteria)).setText(BlockerService.mMatchTypeItems[matchType]);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.buttonCancel:
			dismiss();
			break;
		case R.id.buttonSave:
			save();
			break;
		case R.id.LayoutMatchCriteria:
			CustomAlert matchAlert = new CustomAlert(mActivity);
			matchAlert.setTitle(mActivity.getString(R.string.match_criteria));
			matchAlert.setItems(BlockerService.mMatchTypeItems, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setMatchType(which);
				}
			});
			// Id 0 makes showAlert use the plain show call.
			showAlert(matchAlert, 0);
			break;
		case R.id.checkBoxAutoReplyCall:
		case R.id.checkBoxAutoReplySMS:
			// replies are sent as messages, which the user may pay for
			if(((CheckBox)view).isChecked()) {
				// The warning appears only when a box is turned on; unchecking shows nothing.
				CustomAlert costAlert = new CustomAlert(mActivity);
				costAlert.setTitle(mActivity.getString(R.string.warning));
				costAlert.setMessage(mActivity.getString(R.string.autoreply_cost_money));
				costAlert.setPositiveButton(mActivity.getString(R.string.ok), null);
				showAlert(costAlert, view.getId() == R.id.checkBoxAutoReplyCall ? CustomAlert.ID_AUTOREPLY_CALL : CustomAlert.ID_AUTOREPLY_SMS);
			}
			break;
		}
	}

	/**
	 * Id 0 uses show(); any other id goes to show(id). Either way the alert joins the activity's
	 * mDialogList.
	 */
	private void showAlert(CustomAlert alert, int id) {
		if(id == 0) {
			alert.show();
		} else {
			alert.show(id);
		}
		mActivity.mDialogList.add(alert);
	}

	private void save() {
		String number = mEditTextNumber.getText().toString().trim();
		// A number made only of whitespace is refused and the dialog stays open.
		if(number.length() == 0) {
			mActivity.showAlert(mActivity.getString(R.string.warning), mActivity.getString(R.string.type_phone_number));
			return;
		}
		// Both boxes off gives flag 0.
		int flag = (mCheckBoxCall.isChecked() ? BlockerService.BLOCK_CALL : 0) | (mCheckBoxSMS.isChecked() ? BlockerService.BLOCK_SMS : 0);
		boolean blacklist = mType == DataBase.TYPE_BLACKLIST;
		String defaultReply = mActivity.getString(R.string.AutoReplyMsg);
		// Contacts are saved under the active profile.
		long profileID = BlockerService.getActiveProfile(mActivity).id;

		DataBase dataBase = new DataBase(mActivity);
		// a number that the profile already holds is updated, not added twice
		long id = dataBase.contactExists(number, profileID);
		// Example: if the number was changed to one the profile already holds, that row's id is
		// used; otherwise the edited contact's id is used, or 0 for a new contact.
		if(id == 0) {
			id = mContactID;
		}
		// For a whitelist, replies are saved off with the default text and logging on, and the
		// null blacklist views are never read because of the short-circuit.
		dataBase.editContact(id, number, mEditTextName.getText().toString().trim(), flag, null, profileID, mType,
				blacklist && mCheckBoxReplyCall.isChecked() ? DataBase.ON : DataBase.OFF,
				blacklist ? mEditTextReplyCall.getText().toString() : defaultReply,
				blacklist && mCheckBoxReplySMS.isChecked() ? DataBase.ON : DataBase.OFF,
				blacklist ? mEditTextReplySMS.getText().toString() : defaultReply,
				mMatchType, !blacklist || mCheckBoxLog.isChecked() ? DataBase.ON : DataBase.OFF);
		dataBase.close();
		// The dialog is dismissed before the refresh; a host that is not a ContactsActivity has no
		// list to refresh.
		dismiss();
		if(mActivity instanceof ContactsActivity) {
			((ContactsActivity)mActivity).refreshList();
		}
	}
}
