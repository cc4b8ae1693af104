package weldavex.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import weldavex.phoneblockerPRO.R;

/**
 * Base of the app's dialogs: no window title and a transparent window background, with the
 * title row of dialog_title_layout filled by initTitleLayout.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Activity activity, int theme) {
		super(activity, theme);
		getWindow().setBackgroundDrawable(new ColorDrawable());
	}

	public void initTitleLayout(int icon, String title) {
		TextView titleView = (TextView)findViewById(R.id.DialogTitleLayout);
		titleView.setText(title);
		titleView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
	}
}
