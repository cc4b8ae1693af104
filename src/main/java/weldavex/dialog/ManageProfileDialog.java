package weldavex.dialog;

import android.app.Dialog;

import weldavex.activity.ProfilesActivity;

public class ManageProfileDialog extends Dialog {

	public ManageProfileDialog(ProfilesActivity activity, long id) {
		super(activity);
	}

	public ManageProfileDialog(ProfilesActivity activity, long id, boolean longClick) {
		super(activity);
	}
}
