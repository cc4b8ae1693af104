/*
 * Guards MainActivity with the password stored under "passwordPref". The keyboard follows
 * "passwordTypeNumberPref", and the exact typed text is compared on OK. A match clears
 * MainActivity.mAskForPassword, dismisses the dialog and calls checkIfUnreadOpenLogs; a mismatch
 * empties the field and shows a warning. The Cancel button goes through cancel(), so it and Back
 * both reach the cancel listener that finishes the activity.
 */
package weldavex.dialog;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import weldavex.activity.MainActivity;
import weldavex.phoneblockerPRO.R;

/**
 * Asks for the stored password before the main menu can be used. The right one lets in; Cancel or
 * Back closes the main screen.
 */
public class EnterPasswordDialog extends CustomDialog implements View.OnClickListener {

	private MainActivity mActivity = null;

	private EditText mEditTextPassword = null;

	public EnterPasswordDialog(MainActivity activity) {

		super(activity, android.R.style.Theme_NoTitleBar);

		mActivity = activity;

		setContentView(R.layout.enterpassworddialog);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		mEditTextPassword = (EditText)findViewById(R.id.editTextPassword);

		// Defaults to true, so a numeric password keypad is shown unless the preference is set to
		// false.
		if(prefs.getBoolean("passwordTypeNumberPref", true)) {

			mEditTextPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

		} else {

			mEditTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}

		Button buttonSave = (Button)findViewById(R.id.buttonSave);

		buttonSave.setText(R.string.ok);

		buttonSave.setOnClickListener(this);

		findViewById(R.id.buttonCancel).setOnClickListener(this);

		setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override public void onCancel(DialogInterface dialog) {

				mActivity.finish();
			}
		});
	}

	@Override public void onClick(View view) {

		if(view.getId() == R.id.buttonCancel) {

			// cancel() rather than dismiss(), so the OnCancelListener runs and the activity
			// finishes.
			cancel();

			return;
		}

		String password = PreferenceManager.getDefaultSharedPreferences(mActivity).getString("passwordPref", "");

		// An empty stored password never matches, so with none set no input gets through. The
		// comparison is case-sensitive and untrimmed.
		if((password.length() > 0) && password.equals(mEditTextPassword.getText().toString())) {

			MainActivity.mAskForPassword = false;

			dismiss();

			mActivity.checkIfUnreadOpenLogs();

		} else {

			// The wrong entry is cleared and the dialog stays open for another try.
			mEditTextPassword.setText("");

			CustomAlert alert = new CustomAlert(mActivity);

			alert.setTitle(mActivity.getString(R.string.warning));
			alert.setMessage(mActivity.getString(R.string.please_enter_password_warning));
			alert.setPositiveButton(mActivity.getString(R.string.ok), null);
			alert.show();
		}
	}
}
