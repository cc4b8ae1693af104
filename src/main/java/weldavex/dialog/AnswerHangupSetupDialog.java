/*
 * Registers a phone-state receiver and starts a one-second counter when constructed; onDismiss
 * removes both. The first ringing broadcast stops the counter and runs testCall once. testCall
 * sets BlockerService's static mITelAnswerCall and mITelEndCall to 1 before calling answerCall and
 * endCall, and falls back to 0 on failure. It shows each outcome and commits both values to the
 * default preferences even when a step failed.
 */
package weldavex.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import weldavex.activity.MenuActivity;
import weldavex.phoneblockerPRO.R;
import weldavex.service.BlockerService;

/**
 * Waits for a test call; when it rings, answers it and ends it, each first through ITelephony and
 * then with the headset media button, and saves the way that worked (1 = ITelephony, 0 = media
 * button) in the preferences BlockerService reads.
 */
public class AnswerHangupSetupDialog extends CustomDialog implements DialogInterface.OnDismissListener {

	private MenuActivity mActivity = null;

	/**
	 * Bound to the main looper, so the counter updates views on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Read before it is incremented, so the text starts at 0 s.
	 */
	private int mSeconds = 0;

	/**
	 * Stops later RINGING broadcasts from running the test again.
	 */
	private boolean mCallReceived = false;

	private final Runnable mCounter = new Runnable() {
		@Override public void run() {

			((TextView)findViewById(R.id.textViewCount)).setText("Waiting for the call: " + mSeconds++ + " s");

			// Reposts itself every second until testCall or onDismiss removes it.
			mHandler.postDelayed(this, 1000);
		}
	};

	private final BroadcastReceiver mRingReciver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {

			// Only the RINGING state starts the test; other phone states are ignored.
			if(!mCallReceived && TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {

				mCallReceived = true;

				testCall();
			}
		}
	};

	public AnswerHangupSetupDialog(MenuActivity activity) {

		super(activity, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);

		mActivity = activity;

		setContentView(R.layout.setup_answerhangup_activity);

		initTitleLayout(R.drawable.ic_fix, activity.getString(R.string.answer_hangup_setup_screen));

		setOnDismissListener(this);

		// the media button is sent through the service's context
		BlockerService.getActiveProfile(activity);

		// Registered on the activity, so onDismiss unregisters it there.
		activity.registerReceiver(mRingReciver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

		// The first tick runs at once to show 0 s.
		mCounter.run();
	}

	private void testCall() {

		mHandler.removeCallbacks(mCounter);

		findViewById(R.id.progressBar).setVisibility(View.GONE);

		// try ITelephony first, then the media button
		BlockerService.mITelAnswerCall = 1;

		boolean answered = BlockerService.answerCall();

		// After a failure the static value is left at 0, so the media button is recorded even if
		// it also failed.
		if(!answered) {

			BlockerService.mITelAnswerCall = 0;

			answered = BlockerService.answerCall();
		}

		BlockerService.mITelEndCall = 1;

		boolean ended = BlockerService.endCall();

		if(!ended) {

			BlockerService.mITelEndCall = 0;

			ended = BlockerService.endCall();
		}

		// way is the value left in the static field, which tells which method the success used.
		showResult(R.id.textViewAnswer, "Answer", answered, BlockerService.mITelAnswerCall);
		showResult(R.id.textViewHangup, "Hang up", ended, BlockerService.mITelEndCall);

		TextView result = (TextView)findViewById(R.id.textViewSetupResult);

		result.setText((answered && ended) ? "Setup completed, the configuration is saved" : "Setup failed");
		result.setTextColor(mActivity.getResources().getColor((answered && ended) ? R.color.green : R.color.red));

		findViewById(R.id.relativeLayoutReport).setVisibility(View.VISIBLE);

		// Both values are saved whether or not the setup succeeded.
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();

		prefsEditor.putInt("mITelephony_answerRingingCall", BlockerService.mITelAnswerCall);
		prefsEditor.putInt("mITelephony_endCall", BlockerService.mITelEndCall);

		prefsEditor.commit();
	}

	private void showResult(int id, String action, boolean worked, int way) {

		((TextView)findViewById(id)).setText(action + ": " + (worked ? (way == 1 ? "OK (ITelephony)" : "OK (media button)") : "failed"));
	}

	/**
	 * Stops the counter and unregisters the receiver set up in the constructor.
	 */
	@Override public void onDismiss(DialogInterface dialog) {

		mHandler.removeCallbacks(mCounter);

		mActivity.unregisterReceiver(mRingReciver);
	}
}
