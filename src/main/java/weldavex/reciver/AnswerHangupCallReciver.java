package weldavex.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import weldavex.activity.MainActivity;
import weldavex.common.BlockSecondLineThread;
import weldavex.service.BlockerService;

/**
 * Blocks a call by answering it silently and ending it as soon as the phone reports off hook.
 */
public class AnswerHangupCallReciver extends BroadcastReceiver {
    private final BlockerService mBlockerService;
    private Bundle bundle = null;
    private static String mPhoneNumber = "none";

    private static final int NONE = 0;
    private static final int LINE_1 = 1;
    private static final int LINE_2 = 2;
    private static int mBlockedCallLine = NONE;
    /**
     * Set only when the answered blocked call reached off hook. At idle it separates a finished
     * block from an answer that never happened.
     */
    private static boolean mBlockedAnswered = false;
    private int mPreviusState = 0;

    public AnswerHangupCallReciver(BlockerService service) {
        this.mBlockerService = service;
        mPreviusState = 0;
    }

    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            bundle = intent.getExtras();
            mPhoneNumber = intent.getStringExtra("incoming_number");

            if (mBlockerService.isCALLBlocked(mPhoneNumber)) {
                // Ringing while off hook is a second call waiting, so answering is skipped.
                if (2 == mPreviusState) {
                    mBlockedCallLine = LINE_2;
                    if (0 != BlockerService.mWaitForSecondLine) {
                        BlockSecondLineThread mBlockSecondLineThread =
                                new BlockSecondLineThread(mBlockerService, LINE_1, mPhoneNumber);
                        mBlockSecondLineThread.start();
                    }
                } else {
                    mBlockedCallLine = LINE_1;

                    mBlockerService.setRinging(BlockerService.OFF);
                    mBlockerService.cancelVibration();

                    // Answering moves the phone off hook, and the OFFHOOK branch then calls
                    // endCall.
                    mBlockerService.answerCall();
                }
            } else {
                mBlockerService.setRinging(BlockerService.ON);
            }

            mPreviusState = 1;
        }

        if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            // Only a LINE_1 block is ended, so an active call on the other line is left alone.
            if (LINE_1 == mBlockedCallLine) {
                mBlockerService.endCall();
                mBlockedAnswered = true;
            }

            if (1 == mPreviusState) {
                mBlockerService.storeLastCallInfo(mPhoneNumber, bundle, mBlockedCallLine);
            }
            mPreviusState = 2;
        }

        if (true == state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            if (1 == mPreviusState) {
                mBlockerService.storeLastCallInfo(mPhoneNumber, bundle, mBlockedCallLine);
            }

            if (LINE_1 == mBlockedCallLine) {
                mBlockerService.setRinging(BlockerService.ON);
                mBlockerService.restoreVibration();

                // Reaching idle without off hook means the answer did not take effect. In that
                // case MainActivity is flagged instead of running the blocked action.
                if (true == mBlockedAnswered) {
                    mBlockerService.blockedAction(3, mPhoneNumber, null);
                    mBlockedAnswered = false;
                } else {
                    MainActivity.mAnswerHangupProblemDetect = true;
                }
            }

            // NONE is 0, so the next ring starts from idle.
            mBlockedCallLine = NONE;
            mPreviusState = NONE;
        }
    }
}
