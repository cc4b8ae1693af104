/*
 * Builds a plain-text diagnostic report and can hand text to a mail app. generateReport resets the
 * report, reads the active profile and recent entries from DataBase, and compares that profile
 * with the one BlockerService holds. It then appends sections for the device, profile settings,
 * telephony probes, the stored device configuration, phone and SMS receivers and the last events,
 * each line added through add. Exception texts gathered by the helpers along the way collect in
 * mException, which is appended as the final section.
 */
package weldavex.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import weldavex.activity.MenuActivity;
import weldavex.service.BlockerService;

import java.lang.reflect.Method;
import java.util.List;

public class Report {
    // text to display all info
    private String mReport = null;
    private Activity mActivity = null;
    /**
     * Separator written after every report line; it is public, so callers can change it before
     * generating.
     */
    public String NL = "\n\r";
    private String mException = "none";

    // create object for current context
    public Report(Activity activity) {
        mActivity = activity;
    }

    // ------------------------
    // Description: 
    // send mail
    // ------------------------
    public void sendMail(String recipient, String subject, String message) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("message/rfc822");
        intent.setData(Uri.parse("mailto:" + recipient));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(mActivity instanceof MenuActivity) {
            ((MenuActivity)mActivity).mFinishActivty = false;
        }
        mActivity.startActivity(intent);
    }

    // ------------------------
    // Description: 
    // generate report
    // ------------------------
    public String generateReport() {
        // Profile settings are printed from the database copy; the service's copy is fetched
        // separately below only for the comparison.
        mReport = "";
        DataBase db = new DataBase(mActivity);
        long id = db.getActiveProfileID();
        Profile p = db.getProfile(id);
        ContentValues values = db.getLastBlockedDetails(DataBase.CALL_BLOCKED);
        String blackContact = db.getLastAddedContactDetails(DataBase.TYPE_BLACKLIST); 
        String whiteContact = db.getLastAddedContactDetails(DataBase.TYPE_WHITELIST);
        db.close();

        // active profile
        Profile profile = BlockerService.getActiveProfile(mActivity);
        // app
        add("system debug info:");
        add("---------------------------");
        add("ver:" + getVersion());
        add("sdk:" + Build.VERSION.SDK_INT);
        add("mod:" + Build.MODEL);
        add("man:" + Build.MANUFACTURER);
        add("---------------------------");
        // Prints OK only when the service has a profile, its id equals the database's active id,
        // and the database marks it active; otherwise the active flag value is printed.
        if (profile != null && p.id == profile.id && p.active > 0) {
            add("Profile id:" + p.id + " OK");
        } else {
            add("Profile: FAIL ! (" + p.active + ")");
        }
        // service
        add("---------------------------");
        add("mode:" + p.callBlockMethod);
        add("pho c:" + p.phonebookOnlyCall);
        add("priv c:" + p.blockHidden);
        add("all c:" + p.blockAllCalls);
        add("pho m:" + p.phonebookOnlyMsg);
        add("all m:" + p.blockAllMsgs);
        // notification
        add("---------------------------");
        add("no.ico c:" + p.showNotificationCall);
        add("snd c:" + p.playSoundCallBlocked);
        add("vib c:" + p.vibrateCallBlocked);
        add("no.ico m:" + p.showNotificationMsg);
        add("snd m:" + p.playSoundMsgBlocked);
        add("vib m:" + p.vibrateMsgBlocked);
        // TEL
        add("---------------------------");
        if(BlockerService.mITelephony != null) {
            add("iTel: OK");
        } else {
            add("iTel: null");
        }
        reportITelephony();
        // model config
        reportModelConfig();
        reportCallRecivers();
        reportSMSRecivers();
        // other
        add("---------------------------");
        add("last black:" + blackContact);
        add("last white:" + whiteContact);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        add("last CALL:" + prefs.getString("prefLastCallNumber", "none"));
        if (values != null) {
            add("last blocked: " + values.getAsString("phone") + " " + values.getAsString("match_text"));
        } else {
            add("last blocked: None");
        }

        add("---------------------------");
        add(mException);

        return mReport;
    }

    /**
     * Returns the package versionName, or VER when the lookup fails, with the error text added to
     * mException.
     */
    public String getVersion() {
        String sRet = "VER";
        try {
            sRet = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            mException += "Ver:" + e.toString();
        }

        return sRet;
    }

    /**
     * Lists every receiver of the phone-state broadcast by package, with its intent-filter
     * priority; resolves without a package name are skipped.
     */
    private void reportCallRecivers() {
        add("---------------------------");
        add("c.rec");
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        List<ResolveInfo> infos = mActivity.getPackageManager().queryBroadcastReceivers(intent, 0);
        for (ResolveInfo info : infos) {
            if(info.activityInfo != null && info.activityInfo.packageName != null) {
                add(info.activityInfo.packageName + "(p:" + info.priority + ")");
            } else if(info.serviceInfo != null && info.serviceInfo.packageName != null) {
                add(info.serviceInfo.packageName + "(p:" + info.priority + ")");
            }
        }
    }

    /**
     * The threshold is fixed at 200, so a receiver with priority 999 is listed and one with 100 is
     * not.
     */
    private void reportSMSRecivers() {
        add("---------------------------");
        add("s.rec");
        int iBlockerServicePriority = 200;
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        List<ResolveInfo> infos = mActivity.getPackageManager().queryBroadcastReceivers(intent, 0);
        for (ResolveInfo info : infos) {
            // only receivers with higher priority than the blocker
            if(info.activityInfo != null && info.activityInfo.name != null) {
                if (iBlockerServicePriority < info.priority) {
                    add(info.activityInfo.packageName + "(p:" + info.priority + ")");
                }
            } else if(info.serviceInfo != null && info.serviceInfo.packageName != null) {
                if (iBlockerServicePriority < info.priority) {
                    add(info.serviceInfo.packageName + "(p:" + info.priority + ")");
                }
            }
        }
    }

    // add line to report
    private void add(String data) {
        // Each call appends the text and then NL, so add with an empty string gives a blank line.
        mReport += data + NL;
    }

    /**
     * Calls TelephonyManager's non-public getITelephony through reflection, with setAccessible
     * allowing the call. Returns null and records the exception text when the method is missing or
     * the call fails.
     */
    private ITelephony getITelephony() {
        ITelephony telephonyService = null;

        try {
            TelephonyManager telephony = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            Class<?> c = Class.forName(telephony.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            telephonyService = (ITelephony) m.invoke(telephony);
        } catch (Exception e) {
            telephonyService = null;
            mException += "getIT:" + e.toString();
        }

        return telephonyService;
    }

    /**
     * Each probe invokes the real method on the telephony service and prints 1 if it returned
     * without throwing, or 0 if it threw; only an endCall failure has its text recorded. The
     * missed-calls probe runs only below LOLLIPOP and is reported as 0 otherwise. TEL:0 means no
     * service object could be obtained.
     */
    private void reportITelephony() {
        ITelephony telephonyService = getITelephony();

        if(telephonyService != null) {
            try {
                telephonyService.endCall();
                add("EC:1");
            } catch (Exception e) {
                add("EC:0");
                mException += "ec:" + e.toString();
            }
            try {
                telephonyService.answerRingingCall();
                add("AC:1");
            } catch (Exception e) {
                add("AC:0");
            }
            try {
                telephonyService.setRadio(true);
                add("SR:1");
            } catch (Exception e) {
                add("SR:0");
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                try {
                    telephonyService.cancelMissedCallsNotification();
                    add("CM:1");
                } catch (Exception e) {
                    add("CM:0");
                }
            } else {
                add("CM:0");
            }
        } else {
            add("TEL:0");
        }
    }

    /**
     * Prints the enable switches as 1 or 0, then the values DownloadConfigurationTask saves, under
     * the same keys; DEF and zeros show that no configuration has been stored.
     */
    private void reportModelConfig() {
        add("---------------------------");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        add("SERVICE:" + ((prefs.getBoolean("enablePhoneBlockerPref", true)) ? 1 : 0));
        add("pass:" + ((prefs.getBoolean("passwordProtectionPref", false)) ? 1 : 0));
        add("serv.ico:" + ((prefs.getBoolean("enableBlockerServiceIcon", false)) ? 1 : 0));

        add("---------------------------");
        add("CONFIGURATION:");
        add("");
        add("CFG:" + prefs.getString("prefConfiguration", "DEF"));
        add("call.p" + prefs.getInt("mCallReciverPriority", 0));
        add("sms.p:" + prefs.getInt("mSMSReciverPriority", 0));
        add("scr.p:" + prefs.getInt("mScreenPriority", 0));
        add("2nd.ln:" + prefs.getInt("mWaitForSecondLine",  0));
        add("m.btn.down:" + prefs.getInt("mMediaButton", 0));
        add("m.btn.type:" + prefs.getInt("mMediaButtonBroadcastType", 0));
        add("ignore.null.ID:" + prefs.getInt("mIgnoreNullCallerID", 0));
        add("answer: " + prefs.getInt("mITelephony_answerRingingCall",0 ));
        add("hangup: " + prefs.getInt("mITelephony_endCall",0 ));
    }
}
