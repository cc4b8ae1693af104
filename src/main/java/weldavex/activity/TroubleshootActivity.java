/*
 * Routes each option row and the report button through onClick. A download starts a
 * DownloadConfigurationTask with the device model and brand and keeps it so onPause can clean it
 * up. Restoring the default removes the configuration keys from the default preferences, then
 * stops and starts BlockerService. The answer-hangup dialog is added to mDialogList like the other
 * dialogs.
 */
package weldavex.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import weldavex.common.DownloadConfigurationTask;
import weldavex.common.Report;
import weldavex.dialog.AnswerHangupSetupDialog;
import weldavex.phoneblockerPRO.R;
import weldavex.service.BlockerService;

/**
 * Reports an issue by mail with the debug info, downloads this device's configuration or returns
 * to the default one, and runs the answer-hangup setup.
 */
public class TroubleshootActivity extends MenuActivity {

	/**
	 * Recipient of the report mail built in reportIssue, together with REPORT_SUBJECT.
	 */
	public static final String SUPPORT_ADDRESS = "support@weldavex.example.com";

	public static final String REPORT_SUBJECT = "Phone Blocker issue report";

	// the preferences that DownloadConfigurationTask saves
	private static final String[] CONFIGURATION_KEYS = { "prefConfiguration", "mCallReciverPriority", "mSMSReciverPriority",
		"mScreenPriority", "mWaitForSecondLine", "mMediaButton", "mMediaButtonBroadcastType", "mIgnoreNullCallerID",
		"mITelephony_answerRingingCall", "mITelephony_endCall" };

	/**
	 * Only the latest download task is kept; onPause cleans it up and clears the field.
	 */
	private DownloadConfigurationTask mDownloadTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.troubleshoot);
		((TextView) findViewById(R.id.textViewTitleName)).setText(R.string.throuble);

		findViewById(R.id.imageViewHome).setOnClickListener(this);
		findViewById(R.id.layoutDownloadConfig).setOnClickListener(this);
		findViewById(R.id.layoutDefaultConfig).setOnClickListener(this);
		findViewById(R.id.layoutSetupAnswerHangup).setOnClickListener(this);
		findViewById(R.id.buttonReport).setOnClickListener(this);
	}

	@Override
	protected void onPause() {

		// Null when no download was started or when it was already cleaned up.
		if(mDownloadTask != null) {

			mDownloadTask.cleanup();

			mDownloadTask = null;
		}
		super.onPause();
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.layoutDownloadConfig:
				mDownloadTask = new DownloadConfigurationTask(this, Build.MODEL, Build.BRAND);

				mDownloadTask.execute();
				break;

			case R.id.layoutDefaultConfig:
				setDefaultConfiguration();
				break;

			case R.id.layoutSetupAnswerHangup:
				AnswerHangupSetupDialog dialog = new AnswerHangupSetupDialog(this);

				dialog.show();

				mDialogList.add(dialog);
				break;

			case R.id.buttonReport:
				reportIssue();
				break;

			default:
				break;
		}
		super.onClick(view);
	}

	private void reportIssue() {

		// Text made only of whitespace counts as empty and is refused with a warning.
		String text = ((EditText) findViewById(R.id.editTextReportIssue)).getText().toString().trim();

		if(text.length() == 0) {

			showAlert(getString(R.string.warning), getString(R.string.describe_issue_here));

			return;
		}

		Report report = new Report(this);

		// The mail body is the user's text, two report.NL line breaks, then the generated debug
		// report.
		report.sendMail(SUPPORT_ADDRESS, REPORT_SUBJECT, text + report.NL + report.NL + report.generateReport());
	}

	private void setDefaultConfiguration() {

		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();

		// Removing the keys, rather than writing values, lets each reader fall back to its own
		// default.
		for(String key : CONFIGURATION_KEYS) {

			prefsEditor.remove(key);
		}
		prefsEditor.commit();

		// a new start of the service reads the defaults
		Intent intent = new Intent(this, BlockerService.class);

		// Stopping first matters: a start alone would only reach a service that is already
		// running.
		stopService(intent);
		startService(intent);

		showAlert("Configuration update", "Default configuration restored");
	}
}
