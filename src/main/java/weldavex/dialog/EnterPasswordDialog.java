package weldavex.dialog;

import android.app.Dialog;

import weldavex.activity.MainActivity;

public class EnterPasswordDialog extends Dialog {

	public EnterPasswordDialog(MainActivity activity) {
		super(activity);
	}
}
