package weldavex.dialog;

import android.app.Dialog;

import weldavex.activity.MenuActivity;

public class EditContactDialog extends Dialog {

	public EditContactDialog(MenuActivity activity, String name, String number) {
		super(activity);
	}
}
