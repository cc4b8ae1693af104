/*
 * Loads one profile by id into a form made of a name field, seven checkbox rows and a block-method
 * row, and writes the form back on Save. The constructor fills the form from mProfile, and onClick
 * sends row taps, the method picker, Cancel and Save to their handlers. mProfile is shared by the
 * constructor, the picker callback and save, so a method picked here lives only in memory until
 * Save. save turns each checkbox back into a 0/1 flag, stores the profile, reloads the blocker
 * service when this profile is active and refreshes the activity's list.
 */
package weldavex.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import weldavex.activity.ProfilesActivity;
import weldavex.common.DataBase;
import weldavex.common.Profile;
import weldavex.phoneblockerPRO.R;
import weldavex.service.BlockerService;

/**
 * Adds a profile (id 0) or edits the profile with this id: its name and the call and message
 * settings that the profiles list shows.
 */
public class EditProfileDialog extends CustomDialog implements View.OnClickListener {

	/**
	 * Order must match the values array in the constructor and the assignments in save. Each row
	 * layout holds a child CheckBox with id CheckBox, and a tap on a row reaches the default
	 * branch of onClick.
	 */
	private static final int[] CHECKBOX_ROWS = { R.id.LayoutCallBlockPrivateNumber, R.id.LayoutCallPhonebookOnly,
			R.id.LayoutCallBlockAll, R.id.LayoutCallShowNotification, R.id.LayoutSMSPhonebookOnly,
			R.id.LayoutSMSBlockAll, R.id.LayoutSMSShowNotification };

	private ProfilesActivity mActivity = null;

	/**
	 * Passed to saveProfile. It is reset to 0 when the lookup finds nothing, so the title then
	 * reads as adding and saveProfile receives 0.
	 */
	private long mId = 0;

	private Profile mProfile = null;

	private EditText mEditTextProfileName = null;

	public EditProfileDialog(ProfilesActivity activity, long id) {

		super(activity, android.R.style.Theme_NoTitleBar);

		mActivity = activity;

		mId = id;

		setContentView(R.layout.editprofiledialog);

		// Id 0 skips the database. A lookup that returns null for an unknown id lands in the next
		// branch as well.
		if(id != 0) {

			DataBase dataBase = new DataBase(activity);

			mProfile = dataBase.getProfile(id);

			dataBase.close();
		}
		if(mProfile == null) {

			mId = 0;

			mProfile = new Profile();
		}
		initTitleLayout(R.drawable.ic_mm_profile, activity.getString(mId == 0 ? R.string._add_profile : R.string.profile_settings));

		mEditTextProfileName = (EditText)findViewById(R.id.editTextProfileName);

		mEditTextProfileName.setText(mProfile.name);

		// Same order as CHECKBOX_ROWS. Any nonzero flag checks its box: a stored 2 shows as
		// checked and is saved back as 1.
		int[] values = { mProfile.blockHidden, mProfile.phonebookOnlyCall, mProfile.blockAllCalls, mProfile.showNotificationCall,
				mProfile.phonebookOnlyMsg, mProfile.blockAllMsgs, mProfile.showNotificationMsg };

		for(int index = 0; index < CHECKBOX_ROWS.length; index++) {

			View row = findViewById(CHECKBOX_ROWS[index]);

			// The whole row is the click target, so a tap anywhere on it toggles the box.
			row.setOnClickListener(this);

			((CheckBox)row.findViewById(R.id.CheckBox)).setChecked(values[index] != 0);
		}
		findViewById(R.id.LayoutCallBlockMethod).setOnClickListener(this);

		// Shows the stored method name before any choice is made in the picker.
		showBlockMethod();

		findViewById(R.id.buttonCancel).setOnClickListener(this);

		findViewById(R.id.buttonSave).setOnClickListener(this);
	}

	@Override public void onClick(View view) {

		switch(view.getId()) {

		case R.id.LayoutCallBlockMethod:

			CustomAlert alert = new CustomAlert(mActivity);

			alert.setTitle(mActivity.getString(R.string.call_block_method));

			alert.setItems(BlockerService.mMethodItems, new DialogInterface.OnClickListener() {

				@Override public void onClick(DialogInterface dialog, int which) {

					// which indexes mMethodItems, so tapping the third entry stores "Silent".
					// Cancel discards the change because nothing is written until save.
					mProfile.callBlockMethod = BlockerService.mMethodItems[which].toString();

					showBlockMethod();
				}
			});
			alert.show();

			mActivity.mDialogList.add(alert);

			break;

		case R.id.buttonCancel:

			dismiss();

			break;

		case R.id.buttonSave:

			save();

			break;

		// Every other view given this listener is one of the CHECKBOX_ROWS, so toggling its nested
		// CheckBox flips that setting.
		default:

			((CheckBox)view.findViewById(R.id.CheckBox)).toggle();

			break;
		}
	}

	private void showBlockMethod() {

		((TextView)findViewById(R.id.LayoutCallBlockMethod).findViewById(R.id.TextView)).setText(mProfile.callBlockMethod);
	}

	/**
	 * Gives 1 or 0 to match the int flags that Profile stores.
	 */
	private int isChecked(int rowId) {

		return ((CheckBox)findViewById(rowId).findViewById(R.id.CheckBox)).isChecked() ? 1 : 0;
	}

	/**
	 * An empty name is refused with a warning and the dialog stays open.
	 */
	private void save() {

		// trim makes a name of only spaces count as empty, and the name is stored trimmed.
		String name = mEditTextProfileName.getText().toString().trim();

		if(name.length() == 0) {

			mActivity.showAlert(mActivity.getString(R.string.warning), mActivity.getString(R.string.type_profile_name));

			return;
		}
		mProfile.name = name;
		mProfile.blockHidden = isChecked(R.id.LayoutCallBlockPrivateNumber);
		mProfile.phonebookOnlyCall = isChecked(R.id.LayoutCallPhonebookOnly);
		mProfile.blockAllCalls = isChecked(R.id.LayoutCallBlockAll);
		mProfile.showNotificationCall = isChecked(R.id.LayoutCallShowNotification);
		mProfile.phonebookOnlyMsg = isChecked(R.id.LayoutSMSPhonebookOnly);
		mProfile.blockAllMsgs = isChecked(R.id.LayoutSMSBlockAll);
		mProfile.showNotificationMsg = isChecked(R.id.LayoutSMSShowNotification);

		DataBase dataBase = new DataBase(mActivity);

		dataBase.saveProfile(mId, mProfile);

		dataBase.close();

		// Only an active profile is pushed to the service. reloadActiveProfile caches this object
		// at once and restarts the service, so a changed block method swaps the call receiver.
		if(mProfile.active != 0) {

			BlockerService.reloadActiveProfile(mActivity, mProfile);
		}
		// The list is refreshed before the dialog closes.
		mActivity.requeryProfileItemCursor();

		dismiss();
	}
}
