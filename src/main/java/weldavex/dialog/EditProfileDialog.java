package weldavex.dialog;

import android.app.Dialog;

import weldavex.activity.ProfilesActivity;

public class EditProfileDialog extends Dialog {

	public EditProfileDialog(ProfilesActivity activity, long id) {
		super(activity);
	}
}
