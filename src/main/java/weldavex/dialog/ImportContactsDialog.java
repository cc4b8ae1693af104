package weldavex.dialog;

import android.app.Dialog;

import weldavex.activity.MenuActivity;

public class ImportContactsDialog extends Dialog {

	public ImportContactsDialog(MenuActivity activity, int type) {
		super(activity);
	}
}
