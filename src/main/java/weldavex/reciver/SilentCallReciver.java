/*
 * Silences blocked calls rather than ending them. On ring it checks the number and mutes the
 * ringer and vibration if it is blocked. At idle it restores both, reports the block and stores
 * the call's info. Off-hook broadcasts are ignored, so a blocked call the user answers is still
 * reported when it ends.
 */
package weldavex.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import weldavex.common.DataBase;
import weldavex.service.BlockerService;

public class SilentCallReciver extends BroadcastReceiver {
    private final BlockerService mBlockerService;
    private Bundle bundle = null;
    private static String mPhoneNumber = null;
    /**
     * Static. It keeps the ring-time verdict so idle can undo the muting without asking
     * BlockerService again, and idle clears it.
     */
    private static boolean mBlockedCall = false;

    private final int LINE_1 = 1;

    public SilentCallReciver(BlockerService service) {
        this.mBlockerService = service;
    }

    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        if (true == state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            bundle = intent.getExtras();
            mPhoneNumber = intent.getStringExtra("incoming_number");
            // Each ring overwrites the verdict, so a second ring before idle replaces the first
            // call's number and verdict.
            mBlockedCall = mBlockerService.isCALLBlocked(mPhoneNumber);

            if (true == mBlockedCall) {
                mBlockerService.setRinging(BlockerService.OFF);
                mBlockerService.cancelVibration();
            } else {
                mBlockerService.setRinging(BlockerService.ON);
            }
        }

        if (true == state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            if (true == mBlockedCall) {
                mBlockerService.setRinging(BlockerService.ON);
                mBlockerService.restoreVibration();

                mBlockerService.blockedAction(DataBase.CALL_BLOCKED, mPhoneNumber, null);
            }
            // An idle after a ring logs a LINE_1 call, blocked or not, using the number and extras
            // from that ring. Other idles log nothing.
            if (bundle != null) {
                mBlockerService.storeLastCallInfo(mPhoneNumber, bundle, LINE_1);
            }
            // Clearing the extras means a later idle with no ring in between stores nothing.
            bundle = null;

            mBlockedCall = false;
        }
    }
}
