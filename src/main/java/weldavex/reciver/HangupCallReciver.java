/*
 * Runs the ring, off hook and idle state machine and ends a blocked first-line call at ring time
 * through BlockerService.mITelephony.endCall, after muting the ringer and vibration. A blocked
 * call arriving while another call is off hook is marked LINE_2 and may go to a
 * BlockSecondLineThread. At idle a LINE_1 block restores the ringer and vibration and is reported.
 * The state machine also stores the last call's info once per ring.
 */
package weldavex.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import weldavex.common.BlockSecondLineThread;
import weldavex.common.DataBase;
import weldavex.service.BlockerService;

public class HangupCallReciver extends BroadcastReceiver {
    private final BlockerService mBlockerService;
    private Bundle bundle = null;
    private static String mPhoneNumber = "none";

    private static final int NONE = 0;
    private static final int LINE_1 = 1;
    private static final int LINE_2 = 2;
    private static int mBlockedCallLine = NONE;
    private int mPreviusState = TelephonyManager.CALL_STATE_IDLE;

    public HangupCallReciver(BlockerService service) {
        this.mBlockerService = service;
        mPreviusState = TelephonyManager.CALL_STATE_IDLE;
    }

    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            bundle = intent.getExtras();
            mPhoneNumber = intent.getStringExtra("incoming_number");

            if (mBlockerService.isCALLBlocked(mPhoneNumber)) {
                // Ending the call from here could hit the call already off hook, so a second-line
                // call is only marked and, when mWaitForSecondLine is nonzero, given to the hangup
                // thread.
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

                    try {
                        // Any exception from endCall is caught and ignored; the ringer then stays
                        // off until idle turns it back on.
                        BlockerService.mITelephony.endCall();
                    } catch (Exception ex) {}
                }
            } else {
                mBlockerService.setRinging(BlockerService.ON);
            }

            mPreviusState = TelephonyManager.CALL_STATE_RINGING;
        }

        if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            // A call ended at ring time normally goes straight to idle, so its info is stored
            // there; this branch stores it only for a call that went off hook.
            if (TelephonyManager.CALL_STATE_RINGING == mPreviusState) {
                mBlockerService.storeLastCallInfo(mPhoneNumber, bundle, mBlockedCallLine);
            }
            mPreviusState = TelephonyManager.CALL_STATE_OFFHOOK;
        }

        if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            if (TelephonyManager.CALL_STATE_RINGING == mPreviusState) {
                mBlockerService.storeLastCallInfo(mPhoneNumber, bundle, mBlockedCallLine);
            }

            // Only a LINE_1 block muted the ringer, so only it restores the ringer and vibration
            // and reports CALL_BLOCKED.
            if (LINE_1 == mBlockedCallLine) {
                mBlockerService.setRinging(BlockerService.ON);
                mBlockerService.restoreVibration();

                mBlockerService.blockedAction(DataBase.CALL_BLOCKED, mPhoneNumber, null);
            }

            // Both fields are reset for the next call.
            mBlockedCallLine = NONE;
            mPreviusState = TelephonyManager.CALL_STATE_IDLE;
        }
    }
}
