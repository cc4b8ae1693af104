package weldavex.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import weldavex.common.BlockSecondLineThread;
import weldavex.service.BlockerService;

/**
 * Blocks a call by muting it and turning airplane mode on while it rings, then turning it off
 * again at idle. mPreviusState holds 0 for idle, 1 for ringing and 2 for off hook.
 */
public class AirplaneCallReciver extends BroadcastReceiver {
    private final BlockerService mBlockerService;
    private Bundle bundle = null;
    private static String mPhoneNumber = "none";

    private static final int NONE = 0;
    private static final int LINE_1 = 1;
    private static final int LINE_2 = 2;
    /**
     * Static, so every instance of this receiver shares the blocked line and the number.
     */
    private static int mBlockedCallLine = NONE;
    private int mPreviusState = 0;
    private final Intent mIntentAirpalenModeOn;
    private final Intent mIntentAirpalenModeOff;

    public AirplaneCallReciver(BlockerService service) {
        this.mBlockerService = service;
        mPreviusState = 0;

        // Both intents are built once and reused for every toggle. Their "state" extra tells
        // listeners which way airplane mode went.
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
                // Ringing while off hook is a second call waiting. It is only marked, and the
                // thread starts only when mWaitForSecondLine is nonzero.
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

                    // The setting is written before the broadcast, so listeners that read it see
                    // the new value.
                    Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
                    context.sendBroadcast(mIntentAirpalenModeOn);
                }
            } else {
                mBlockerService.setRinging(BlockerService.ON);
            }

            mPreviusState = 1;
        }

        if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            // Call info is stored once per ring: here if the call went off hook, or at idle if it
            // rang out. After off hook the state is 2, so idle skips it.
            if (1 == mPreviusState) {
                mBlockerService.storeLastCallInfo(mPhoneNumber, bundle, mBlockedCallLine);
            }
            mPreviusState = 2;
        }

        if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            if (1 == mPreviusState) {
                mBlockerService.storeLastCallInfo(mPhoneNumber, bundle, mBlockedCallLine);
            }

            // Only a LINE_1 block turned airplane mode on, so only that case undoes it.
            if (LINE_1 == mBlockedCallLine) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
                context.sendBroadcast(mIntentAirpalenModeOff);

                mBlockerService.setRinging(BlockerService.ON);
                mBlockerService.restoreVibration();

                mBlockerService.blockedAction(3, mPhoneNumber, null);
            }

            // NONE is 0, so this also returns mPreviusState to idle.
            mBlockedCallLine = NONE;
            mPreviusState = NONE;
        }
    }
}
