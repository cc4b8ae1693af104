package weldavex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import weldavex.dialog.CustomAlert;
import weldavex.phoneblockerPRO.R;

import java.util.ArrayList;

/**
 * Base of the screens that the main menu opens. Home and Back return to MainActivity without a
 * new password prompt. With the DestroyOnPause extra the screen finishes on pause, unless
 * mFinishActivty was cleared before handing over to another app.
 */
public class MenuActivity extends Activity implements View.OnClickListener {

	public ArrayList<Object> mDialogList = new ArrayList<Object>();

	public boolean mFinishActivty = true;

	private boolean mDestroyOnPause = false;

	@Override public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mDestroyOnPause = getIntent().getBooleanExtra("DestroyOnPause", false);
	}

	@Override protected void onResume() {

		super.onResume();

		mFinishActivty = true;
	}

	@Override protected void onPause() {

		cleanupDialogs();

		if(mDestroyOnPause && mFinishActivty) {

			finish();
		}
		super.onPause();
	}

	private void cleanupDialogs() {

		for(int index = 0; index < mDialogList.size(); index++) {

			Dialog dialog = (Dialog)mDialogList.get(index);

			if(dialog.isShowing() == true) {

				dialog.dismiss();
			}
		}
		mDialogList.clear();
	}

	@Override public void onClick(View view) {

		if(view.getId() == R.id.imageViewHome) {

			goHome();
		}
	}

	@Override public void onBackPressed() {

		goHome();
	}

	/**
	 * Shows a plain alert with an OK button; it is dismissed on pause.
	 */
	public void showAlert(String title, String message) {

		CustomAlert alert = new CustomAlert(this);

		alert.setTitle(title);
		alert.setMessage(message);
		alert.setPositiveButton(getString(R.string.ok), null);
		alert.show();

		mDialogList.add(alert);
	}

	private void goHome() {

		Intent intent = new Intent(this, MainActivity.class);

		intent.putExtra(MainActivity.DO_NOT_ASK_FOR_PASSWORD, true);

		startActivity(intent);

		finish();
	}
}
