/*
 * Uses the same ring, off hook and idle state machine, but blocks a first-line call by answering
 * it through BlockerService.answerCall and hanging it up once the off-hook broadcast confirms the
 * answer. mBlockedAnswered carries that confirmation to idle. At idle it decides between reporting
 * the block and setting MainActivity.mAnswerHangupProblemDetect. A blocked call arriving during an
 * active call is marked LINE_2 and may go to a BlockSecondLineThread instead.
 */
package weldavex.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import weldavex.activity.MainActivity;
import weldavex.common.BlockSecondLineThread;
import weldavex.common.DataBase;
import weldavex.service.BlockerService;

public class AnswerHangupCallReciver extends BroadcastReceiver {
    private final BlockerService mBlockerService;
    private Bundle bundle = null;
    private static String mPhoneNumber = "none";

    private static final int NONE = 0;
    private static final int LINE_1 = 1;
    private static final int LINE_2 = 2;
    private static int mBlockedCallLine = NONE;
    /**
     * Static. It is set at off hook for a LINE_1 block and cleared at idle after the block is
     * reported.
     */
    private static boolean mBlockedAnswered = false;
    private int mPreviusState = TelephonyManager.CALL_STATE_IDLE;

    public AnswerHangupCallReciver(BlockerService service) {
        this.mBlockerService = service;
        mPreviusState = TelephonyManager.CALL_STATE_IDLE;
    }

    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            bundle = intent.getExtras();
            mPhoneNumber = intent.getStringExtra("incoming_number");

            if (mBlockerService.isCALLBlocked(mPhoneNumber)) {
                // An off-hook previous state means another call is active; answering would affect
                // that call, so the second line goes to the hangup thread when mWaitForSecondLine
                // is nonzero.
                if (TelephonyManager.CALL_STATE_OFFHOOK == mPreviusState) {
                    mBlockedCallLine = LINE_2;
                    if (0 != BlockerService.mWaitForSecondLine) {
                        BlockSecondLineThread blockSecondLineThread =
                                new BlockSecondLineThread(mBlockerService, BlockSecondLineThread.HANGUP, mPhoneNumber);
                        blockSecondLineThread.start();
                    }
                } else {
                    mBlockedCallLine = LINE_1;

                    mBlockerService.setRinging(BlockerService.OFF);
                    mBlockerService.cancelVibration();

                    // The ringer and vibration are muted first so the call makes no sound in the
                    // time before it is answered.
                    BlockerService.answerCall();
                }
            } else {
                mBlockerService.setRinging(BlockerService.ON);
            }

            mPreviusState = TelephonyManager.CALL_STATE_RINGING;
        }

        if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            // For LINE_1 this off hook is the result of answerCall at ring time, so the call is
            // ended here. Off hook on an unblocked call leaves the line at NONE and skips this.
            if (LINE_1 == mBlockedCallLine) {
                BlockerService.endCall();
                mBlockedAnswered = true;
            }

            // Info is stored once per ring: here if the call went off hook, or at idle if it rang
            // out.
            if (TelephonyManager.CALL_STATE_RINGING == mPreviusState) {
                mBlockerService.storeLastCallInfo(mPhoneNumber, bundle, mBlockedCallLine);
            }
            mPreviusState = TelephonyManager.CALL_STATE_OFFHOOK;
        }

        if (true == state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            if (TelephonyManager.CALL_STATE_RINGING == mPreviusState) {
                mBlockerService.storeLastCallInfo(mPhoneNumber, bundle, mBlockedCallLine);
            }

            if (LINE_1 == mBlockedCallLine) {
                mBlockerService.setRinging(BlockerService.ON);
                mBlockerService.restoreVibration();

                // If idle arrives with no off hook in between, the answer never took effect. In
                // that case no block is reported and MainActivity.mAnswerHangupProblemDetect is
                // set instead.
                if (true == mBlockedAnswered) {
                    mBlockerService.blockedAction(DataBase.CALL_BLOCKED, mPhoneNumber, null);
                    mBlockedAnswered = false;
                } else {
                    MainActivity.mAnswerHangupProblemDetect = true;
                }
            }

            // The next ring starts from idle.
            mBlockedCallLine = NONE;
            mPreviusState = TelephonyManager.CALL_STATE_IDLE;
        }
    }
}
