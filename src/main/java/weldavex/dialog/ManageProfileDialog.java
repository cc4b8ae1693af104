/*
 * Loads one profile by id and wires six action views to onClick. Each click first dismisses this
 * dialog and then runs its action. Editing and notification settings open follow-up dialogs
 * through open(), which also records them in the activity's mDialogList. Deleting asks for
 * confirmation first, and activating moves the active flag to this profile. Each action that
 * changes stored data requeries the activity's profile list.
 */
package weldavex.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import weldavex.activity.ProfilesActivity;
import weldavex.common.DataBase;
import weldavex.common.Profile;
import weldavex.phoneblockerPRO.R;
import weldavex.service.BlockerService;

/**
 * Actions on one profile: activate, edit, its call and message notifications, delete and help.
 */
public class ManageProfileDialog extends CustomDialog implements View.OnClickListener {

	private ProfilesActivity mActivity = null;

	private long mId = 0;

	private Profile mProfile = null;

	public ManageProfileDialog(ProfilesActivity activity, long id) {

		super(activity, android.R.style.Theme_NoTitleBar);

		mActivity = activity;

		mId = id;

		setContentView(R.layout.manageprofiledialog);

		DataBase dataBase = new DataBase(activity);

		mProfile = dataBase.getProfile(id);

		dataBase.close();

		// The title is the profile's name.
		initTitleLayout(R.drawable.ic_mm_profile, mProfile.name);

		int[] buttons = { R.id.buttonActiveProfile, R.id.buttonEditProfile, R.id.LayoutCallCustomizeNotification,
				R.id.LayoutSMSCustomizeNotification, R.id.buttonDelete, R.id.buttonHelp };

		for(int button : buttons) {

			findViewById(button).setOnClickListener(this);
		}
		// The active profile is neither activated again nor deleted: one profile must stay active.
		if(mProfile.active != 0) {

			findViewById(R.id.buttonActiveProfile).setVisibility(View.GONE);

			findViewById(R.id.buttonDelete).setVisibility(View.GONE);
		}
	}

	/**
	 * A long click opens the same dialog as a click.
	 */
	public ManageProfileDialog(ProfilesActivity activity, long id, boolean longClick) {

		this(activity, id);
	}

	@Override public void onClick(View view) {

		// Dismissed before the switch, so follow-up dialogs and alerts appear over the activity.
		// mId and mProfile stay usable after dismissal.
		dismiss();

		switch(view.getId()) {

		case R.id.buttonActiveProfile:

			activate();

			break;

		case R.id.buttonEditProfile:

			// EditProfileDialog reads the profile again from the database by mId, not from
			// mProfile.
			open(new EditProfileDialog(mActivity, mId));

			break;

		case R.id.LayoutCallCustomizeNotification:

			showNotificationDialog(ChangeNotificationDialog.CALL_NOTIFICATION);

			break;

		case R.id.LayoutSMSCustomizeNotification:

			showNotificationDialog(ChangeNotificationDialog.MSG_NOTIFICATION);

			break;

		case R.id.buttonDelete:

			CustomAlert alert = new CustomAlert(mActivity);

			alert.setTitle(mActivity.getString(R.string.delete) + " " + mProfile.name);

			alert.setMessage(mActivity.getString(R.string.profile_message));

			alert.setPositiveButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {

				@Override public void onClick(DialogInterface dialog, int which) {

					DataBase dataBase = new DataBase(mActivity);

					// Deletion happens only on OK. The Cancel button has a null listener and just
					// closes the alert.
					dataBase.deteteProfile(mId);

					dataBase.close();

					mActivity.requeryProfileItemCursor();
				}
			});
			alert.setNegativeButton(mActivity.getString(R.string.cancel), null);

			alert.show(CustomAlert.ID_DELETE_PROFILE);

			mActivity.mDialogList.add(alert);

			break;

		case R.id.buttonHelp:

			mActivity.showAlert(mActivity.getString(R.string.help), mActivity.getString(R.string.profile_help));

			break;
		}
	}

	/**
	 * Shows the dialog and adds it to the activity's mDialogList.
	 */
	private void open(Dialog dialog) {

		dialog.show();

		mActivity.mDialogList.add(dialog);
	}

	/**
	 * Exactly one profile stays active: the one active so far is cleared, then this one is set.
	 */
	private void activate() {

		DataBase dataBase = new DataBase(mActivity);

		// The old active id is read and cleared before this one is set, so the two calls must stay
		// in this order. Between them no profile is marked active.
		dataBase.setProfileActiveState(dataBase.getActiveProfileID(), false);

		dataBase.setProfileActiveState(mId, true);

		// Read again so mProfile carries the new active flag, which reloadActiveProfile then
		// caches for the service.
		mProfile = dataBase.getProfile(mId);

		dataBase.close();

		BlockerService.reloadActiveProfile(mActivity, mProfile);

		mActivity.requeryProfileItemCursor();
	}

	private void showNotificationDialog(int type) {

		ChangeNotificationDialog dialog = new ChangeNotificationDialog(mActivity, type, mProfile, true);

		// The list shows the notification title and text, so it is refreshed when the dialog closes.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override public void onDismiss(DialogInterface dialogInterface) {

				mActivity.requeryProfileItemCursor();
			}
		});
		open(dialog);
	}
}
