package weldavex.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import weldavex.common.BlockSecondLineThread;
import weldavex.common.DataBase;
import weldavex.service.BlockerService;

/**
 * Blocks a call by muting it and turning airplane mode on while it rings, then turning it off
 * again at idle. mPreviusState holds the TelephonyManager CALL_STATE_* of the last change.
 */
public class AirplaneCallReciver extends BroadcastReceiver {
    private final BlockerService mBlockerService;
    private Bundle bundle = null;
    /**
     * Static, so all instances share the number from the last ring; it reads "none" until the
     * first ring arrives.
     */
    private static String mPhoneNumber = "none";

    private static final int NONE = 0;
    private static final int LINE_1 = 1;
    private static final int LINE_2 = 2;
    /**
     * Static. It holds LINE_2 for a call blocked while another was off hook, LINE_1 for any other
     * blocked call, and NONE once idle resets it; storeLastCallInfo receives it as the line.
     */
    private static int mBlockedCallLine = NONE;
    private int mPreviusState = TelephonyManager.CALL_STATE_IDLE;
    private final Intent mIntentAirpalenModeOn;
    private final Intent mIntentAirpalenModeOff;

    public AirplaneCallReciver(BlockerService service) {
        this.mBlockerService = service;
        mPreviusState = TelephonyManager.CALL_STATE_IDLE;

        // Both intents are built once and reused on every block; the boolean "state" extra carries
        // the new airplane mode value.
        this.mIntentAirpalenModeOn = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        mIntentAirpalenModeOn.putExtra("state", true);

        this.mIntentAirpalenModeOff = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        mIntentAirpalenModeOff.putExtra("state", false);
    }

    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            bundle = intent.getExtras();
            mPhoneNumber = intent.getStringExtra("incoming_number");

            if (mBlockerService.isCALLBlocked(mPhoneNumber)) {
                // Off hook at ring time means a call is already in progress, so airplane mode is
                // not used here, since it would also cut that call.
                if (TelephonyManager.CALL_STATE_OFFHOOK == mPreviusState) {
                    mBlockedCallLine = LINE_2;
                    // The hangup thread is started only when BlockerService.mWaitForSecondLine is
                    // nonzero; otherwise the second-line call is only marked.
                    if (0 != BlockerService.mWaitForSecondLine) {
                        BlockSecondLineThread blockSecondLineThread =
                                new BlockSecondLineThread(mBlockerService, BlockSecondLineThread.HANGUP, mPhoneNumber);
                        blockSecondLineThread.start();
                    }
                } else {
                    mBlockedCallLine = LINE_1;
                    mBlockerService.setRinging(BlockerService.OFF);
                    mBlockerService.cancelVibration();

                    // The setting is written before the broadcast so both agree; only a LINE_1
                    // block turns it on, and idle turns it back off.
                    Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
                    context.sendBroadcast(mIntentAirpalenModeOn);
                }
            } else {
                mBlockerService.setRinging(BlockerService.ON);
            }

            mPreviusState = TelephonyManager.CALL_STATE_RINGING;
        }

        if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            // Call info is stored once per ring: here if the call went off hook, or at idle if it
            // rang out. After off hook the state is CALL_STATE_OFFHOOK, so idle skips it.
            if (TelephonyManager.CALL_STATE_RINGING == mPreviusState) {
                mBlockerService.storeLastCallInfo(mPhoneNumber, bundle, mBlockedCallLine);
            }
            mPreviusState = TelephonyManager.CALL_STATE_OFFHOOK;
        }

        if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            // Ringing straight to idle means the call never went off hook, so its info is stored
            // here; a ring, off hook, idle sequence stores it once, at off hook.
            if (TelephonyManager.CALL_STATE_RINGING == mPreviusState) {
                mBlockerService.storeLastCallInfo(mPhoneNumber, bundle, mBlockedCallLine);
            }

            // Only LINE_1 changed airplane mode, the ringer and vibration, so only it restores
            // them and reports CALL_BLOCKED with a null body; a LINE_2 block leaves all three
            // untouched.
            if (LINE_1 == mBlockedCallLine) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
                context.sendBroadcast(mIntentAirpalenModeOff);

                mBlockerService.setRinging(BlockerService.ON);
                mBlockerService.restoreVibration();

                mBlockerService.blockedAction(DataBase.CALL_BLOCKED, mPhoneNumber, null);
            }

            // Both return to idle for the next call.
            mBlockedCallLine = NONE;
            mPreviusState = TelephonyManager.CALL_STATE_IDLE;
        }
    }
}
