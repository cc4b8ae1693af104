/*
 * Main menu that leads to each part of the blocker, laid out as a list or as a grid depending on a
 * stored preference. onCreate builds the layout, starts the blocker service or warns that it is
 * off, and checks for an active profile. onResume either asks for a password or jumps to unread
 * logs, then refreshes the counts. Menu taps in either layout become an Intent handed to
 * startMenuActivity, which starts the target and finishes this screen. Dialogs that are shown are
 * kept in mDialogList so that onPause can dismiss them.
 */
package weldavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import weldavex.common.DataBase;
import weldavex.common.Info;
import weldavex.dialog.CustomAlert;
import weldavex.dialog.EnterPasswordDialog;
import weldavex.phoneblockerPRO.R;
import weldavex.service.BlockerService;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class MainActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Intent extra key; when it is true, enterPassword clears the static mAskForPassword flag, so
     * no password is asked until the next onCreate resets it.
     */
    public final static String DO_NOT_ASK_FOR_PASSWORD = "DO_NOT_ASK_FOR_PASSWORD";

    /**
     * Static, so it outlives a single instance; onCreate resets it to true and enterPassword
     * clears it when the launch intent carries DO_NOT_ASK_FOR_PASSWORD.
     */
    public static boolean mAskForPassword = true;

    /**
     * Static flag that is set outside this class; checkAnswerHangupProblem shows its alert and
     * then clears it, so each detection is reported once.
     */
    public static boolean mAnswerHangupProblemDetect = false;

    private ListView mMainActivityList = null;
    /**
     * Created lazily by populateMenuHeaderInfo; getMenuItems reads its counters, so that call has
     * to come first.
     */
    private Info mInfo = null;

    /**
     * Layout mode currently on screen, cached from the settingsMainMenuList preference; onResume
     * compares it with the stored value to decide whether the layout must be rebuilt.
     */
    private boolean bSettingsMainMenuList = true;

    private EnterPasswordDialog mEnterPasswordDialog = null;

    /**
     * Set by the first back press and reset in onResume, so exiting takes two presses while the
     * screen stays visible.
     */
    private boolean mBackPressedOnce = false;

    /**
     * cleanupDialogs casts every entry to Dialog, so only Dialog instances may be added here.
     */
    protected ArrayList<Object> mDialogList = new ArrayList<Object>();

    /**
     * True once the date check passes; then onPause finishes this screen, and menu activities
     * receive the value as the DestroyOnPause extra.
     */
    private boolean mDestroyOnPause = false;

    /**
     * Returns true only when the current time is later than a fixed calendar date; any exception
     * leaves the result false.
     */
    private boolean isSamsungApproved() {
        boolean bApproved = false;
        // approved once the current date is past the expire date
        try {
            // GregorianCalendar counts months from zero, so the month argument is one less than
            // the calendar month it names.
            GregorianCalendar expireDateCalendar = new GregorianCalendar(2015, 7, 25);
            Date expireDate = expireDateCalendar.getTime();
            long msTimeNow = System.currentTimeMillis();
            Date nowDate = new Date(msTimeNow);
            if (nowDate.after(expireDate)) {
                bApproved = true;
            }
        } catch (Exception e) {
        }
        return bApproved;
    }

    /** Called when the activity is first created. */
    @Override public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Builds and fills the list or grid first, so the dialogs that the checks below may open
        // sit over a complete screen.
        setOrientationContentView();

        // Each new instance asks again, even if an earlier one was launched with
        // DO_NOT_ASK_FOR_PASSWORD.
        mAskForPassword = true;

        mDestroyOnPause = isSamsungApproved();

        // enablePhoneBlockerPref defaults to true, so the service starts unless the user turned it
        // off.
        if(isBlockerServiceEnabled() == true) {

            Intent intent = new Intent(this, BlockerService.class);

            startService(intent);

        } else {

            showBlockerServiceDisabledWarning();
        }

        /*
         * No active profile found, ask user for application re-install
         */
        if(BlockerService.getActiveProfile(this) == null) {

            // The dialog opened here cannot be cancelled, and its OK button finishes the activity.
            appReinstall();
        }

        // The alert appears only if the static detection flag was set before this screen was
        // created.
        checkAnswerHangupProblem();
    }

    @Override protected void onPause() {

        // Dismisses every tracked dialog that is still showing and empties the list, so no dialog
        // outlives the paused screen.
        cleanupDialogs();

        // After the date check has passed, leaving the screen ends it, and the next visit runs
        // onCreate again, including the service and profile checks.
        if(mDestroyOnPause) {

            finish();
        }
        super.onPause();
    }

    @Override public void onResume() {

        super.onResume();

        // When password protection is on and not suppressed, the password dialog is shown and the
        // jump to unread logs is skipped for this resume.
        if(true == enterPassword()) {

            mEnterPasswordDialog = new EnterPasswordDialog(this);

            mEnterPasswordDialog.setCancelable(true);

            mEnterPasswordDialog.show();

            mDialogList.add(mEnterPasswordDialog);

        } else {

            // May start the conversation screen and finish this one when unread blocked items
            // exist.
            checkIfUnreadOpenLogs();
        }

        // If the stored mode still matches the layout on screen, only the counts are refreshed; if
        // the preference changed while the screen was hidden, the whole layout is rebuilt, which
        // refreshes the counts as well.
        if(isMainMenuList() == bSettingsMainMenuList) {

            updateInfo();

        } else {

            setOrientationContentView();
        }

        // Resets the double-press exit, so a back press made before pausing does not count.
        mBackPressedOnce = false;
    }

    private void cleanupDialogs() {

        for(int index = 0; index < mDialogList.size(); index++)  {

            Dialog dialog = (Dialog)mDialogList.get(index);

            // Only dialogs still on screen are dismissed; every entry is removed afterwards either
            // way.
            if(dialog.isShowing() == true) {

                dialog.dismiss();
            }
        }
        mDialogList.clear();
    }

    public boolean isBlockerServiceEnabled() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        return prefs.getBoolean("enablePhoneBlockerPref", true);
    }

    /**
     * Null intents, from taps that only switch the layout or expand the header, start nothing. A
     * non-null intent carries mDestroyOnPause, and this screen finishes so it is not left behind
     * the target.
     */
    public void startMenuActivity(Intent intent) {
        if(intent != null) {

            intent.putExtra("DestroyOnPause", mDestroyOnPause);

            startActivity(intent);

            finish();
        }
    }

    @Override
    public void onClick(View view) {

        Intent intent = null;

        switch(view.getId()) {
            // Flips the stored layout mode and rebuilds the screen in the other mode; intent stays
            // null, so no activity starts.
            case R.id.imageViewMenuType: {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor editPrefs = prefs.edit();
                editPrefs.putBoolean("settingsMainMenuList", !bSettingsMainMenuList);
                // commit writes synchronously, so setOrientationContentView reads the new mode
                // straight away.
                editPrefs.commit();

                setOrientationContentView();
            }break;

            case R.id.menuProfiles:         intent = new Intent(this, ProfilesActivity.class);                          break;
            case R.id.menuWhitelist:        intent = new Intent(this, ContactsActivity.class); intent.putExtra("ContactType", DataBase.TYPE_WHITELIST);     break;
            case R.id.menuBlacklist:        intent = new Intent(this, ContactsActivity.class); intent.putExtra("ContactType", DataBase.TYPE_BLACKLIST);     break;
            case R.id.menuSettings:         intent = new Intent(this, SettingsActivity.class);                          break;
            case R.id.menuLogs:             intent = new Intent(this, BlockedActivity.class);                           break;
            case R.id.menuBackup:           intent = new Intent(this, BackupActivity.class);                            break;
            case R.id.menuTroubleshoot:     intent = new Intent(this, TroubleshootActivity.class);                      break;
            case R.id.menuInfo:             intent = new Intent(this, InfoActivity.class);                              break;

            // A header tap expands or collapses the details and leaves intent null.
            case R.id.mainMenuHeader:

                mainMenuHeaderClicked();

                break;
        }
        startMenuActivity(intent);
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent intent = null;

        // Position 0 is the header view added in setOrientationContentView, so positions 1 to 8
        // follow the row order built in getMenuItems: profiles, blacklist, whitelist, logs,
        // settings, backup, troubleshoot, info. Any other position leaves intent null.
        switch(position) {

            case 0:	/* item header */		mainMenuHeaderClicked(); 														break;
            case 1:	/* profiles */			intent = new Intent(this, ProfilesActivity.class); 							break;
            case 2: /* blacklist  */        intent = new Intent(this, ContactsActivity.class); intent.putExtra("ContactType", DataBase.TYPE_BLACKLIST); 		break;
            case 3: /* whitelist */         intent = new Intent(this, ContactsActivity.class); intent.putExtra("ContactType", DataBase.TYPE_WHITELIST); 		break;
            case 4: /* logs */              intent = new Intent(this, BlockedActivity.class); 							break;
            case 5: /* settings */          intent = new Intent(this, SettingsActivity.class); 							break;
            case 6: /* backup */            intent = new Intent(this, BackupActivity.class); 							break;
            case 7: /* troubleshoot */		intent = new Intent(this, TroubleshootActivity.class); 						break;
            case 8: {/* info */				intent = new Intent(this, InfoActivity.class); 							}   break;
        } /* switch */

        startMenuActivity(intent);
    }

    /**
     * Stores the header's expanded state so that populateMenuHeaderInfo restores it whenever the
     * screen is rebuilt.
     */
    private void expandMainMenuHeader(boolean value) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        SharedPreferences.Editor editPrefs = prefs.edit();

        editPrefs.putBoolean("settingsExpandMainMenuHeader", value);

        editPrefs.commit();
    }

    @SuppressWarnings("deprecation")
    private void mainMenuHeaderClicked() {

        TextView profileTextView = (TextView)findViewById(R.id.TextViewHeaderText);

        TextView detailsTextView = (TextView)findViewById(R.id.textViewDescription);

        // The current visibility of the details decides which way to toggle; the arrow points up
        // while the details are expanded and down while they are collapsed.
        if(detailsTextView.isShown()) {

            detailsTextView.setVisibility(View.GONE);

            expandMainMenuHeader(false);

            profileTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);

        } else {

            detailsTextView.setVisibility(View.VISIBLE);

            expandMainMenuHeader(true);

            profileTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up, 0);
        }
    }

    @SuppressWarnings("deprecation")
    private void populateMenuHeaderInfo() {

        // Info is built once per instance but generated again on every call, so the header counts
        // stay current.
        if( mInfo == null ) {

            mInfo = new Info(this);
        }

        if(mInfo != null) {

            // When generate reports failure, the header text and visibility are left as they were.
            if(mInfo.generate()) {

                TextView profileTextView = (TextView)findViewById(R.id.TextViewHeaderText);

                TextView detailsTextView = (TextView)findViewById(R.id.textViewDescription);

                // Html.fromHtml renders the bold labels and line breaks; for example, counts of 3
                // and 5 give "Contacts: blacklist 3 whitelist 5" as the first line.
                String description = "<b>Contacts:</b> blacklist " + mInfo.mBlacklistContactsNumber.toString() + " whitelist " + mInfo.mWhitelistContactsNumber.toString() + "<br>" //
                        + "<b>Logs:</b> calls " + mInfo.mLogCallCounter.toString() + " sms " + mInfo.mLogSMSCounter.toString() + "<br>"                                                          //
                        + "<b>Backup:</b> " + mInfo.mBackupDate;

                profileTextView.setText("Active profile: " + mInfo.mActiveProfileName);

                detailsTextView.setText(Html.fromHtml(description));

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                // Expanded state defaults to true, so the details show until the user collapses
                // them once.
                if(prefs.getBoolean("settingsExpandMainMenuHeader", true)) {

                    detailsTextView.setVisibility(View.VISIBLE);

                    profileTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up, 0);

                } else {

                    detailsTextView.setVisibility(View.GONE);

                    profileTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
                }
            }
        }
    }

    /**
     * Builds one map per row for SimpleAdapter, keyed by the names that updateInfo binds to views;
     * the row order here fixes the position mapping in onItemClick. The settings, backup,
     * troubleshoot and info rows have no info key, so their count field is left blank.
     */
    private ArrayList<HashMap<String, Object>> getMenuItems() {

        // Has to run first: it creates mInfo and refreshes the counters that the info entries
        // below read.
        populateMenuHeaderInfo();

        ArrayList<HashMap<String, Object>> menuItems = new ArrayList<HashMap<String, Object>>();

        // add menu item ===========================================================================
        HashMap<String, Object> profilesItem = new HashMap<String, Object>();
        profilesItem.put("name", "Profiles");
        profilesItem.put("desc", getString(R.string.Profiles));
        profilesItem.put("image", R.drawable.ic_mm_profile);
        // For example, 4 stored profiles show as "(4)" beside the row.
        profilesItem.put("info", "(" + mInfo.mProfilesNumber.toString() + ")");
        menuItems.add(profilesItem);
        // =========================================================================================

        // add menu item ===========================================================================
        HashMap<String, Object> blacklistItem = new HashMap<String, Object>();
        blacklistItem.put("name", "Blacklist");
        blacklistItem.put("desc", getString(R.string.Blacklist));
        blacklistItem.put("image", R.drawable.ic_mm_blacklist);
        blacklistItem.put("info", "(" + mInfo.mBlacklistContactsNumber.toString() + ")");
        menuItems.add(blacklistItem);
        // =========================================================================================

        // add menu item ===========================================================================
        HashMap<String, Object> whitelistItem = new HashMap<String, Object>();
        whitelistItem.put("name", "Whitelist");
        whitelistItem.put("desc", getString(R.string.Whitelist));
        whitelistItem.put("image", R.drawable.ic_mm_whitelist);
        whitelistItem.put("info", "(" + mInfo.mWhitelistContactsNumber.toString() + ")");
        menuItems.add(whitelistItem);
        // =========================================================================================

        // add menu item ===========================================================================
        HashMap<String, Object> logsItem = new HashMap<String, Object>();
        logsItem.put("name", "Logs");
        logsItem.put("desc", getString(R.string.Logs));
        logsItem.put("image", R.drawable.ic_mm_log);
        logsItem.put("info", "(" + mInfo.mLogCounter.toString() + ")");
        menuItems.add(logsItem);
        // =========================================================================================

        // add menu item ===========================================================================
        HashMap<String, Object> settingsItem = new HashMap<String, Object>();
        settingsItem.put("name", "Settings");
        settingsItem.put("desc", getString(R.string.Settings));
        settingsItem.put("image", R.drawable.ic_mm_settings);
        menuItems.add(settingsItem);
        // =========================================================================================

        // add menu item ===========================================================================
        HashMap<String, Object> backupItem = new HashMap<String, Object>();
        backupItem.put("name", "Backup");
        backupItem.put("desc", getString(R.string.Backup));
        backupItem.put("image", R.drawable.ic_mm_backup);
        menuItems.add(backupItem);
        // =========================================================================================

        // add menu item ===========================================================================
        HashMap<String, Object> troubleshootItem = new HashMap<String, Object>();
        troubleshootItem.put("name", "Troubleshoot");
        troubleshootItem.put("desc", getString(R.string.Troubleshoot));
        troubleshootItem.put("image", R.drawable.ic_mm_troubleshoot);
        menuItems.add(troubleshootItem);
        // =========================================================================================

        // add menu item ===========================================================================
        HashMap<String, Object> infoItem = new HashMap<String, Object>();
        infoItem.put("name", getString(R.string.info));
        infoItem.put("desc", getString(R.string.Info));
        infoItem.put("image", R.drawable.ic_mm_info);
        menuItems.add(infoItem);
        // =========================================================================================


        return menuItems;
    }

    private boolean enterPassword() {

        // Returns true only when asking is allowed and passwordProtectionPref is on; that
        // preference defaults to off.
        boolean ret = false;

        Intent intent = getIntent();

        // When the extra is present, the static flag stays false until the next onCreate, so later
        // resumes skip the password as well.
        if((intent != null) && (intent.getBooleanExtra(DO_NOT_ASK_FOR_PASSWORD, false) == true)) {

            mAskForPassword = false;
        }

        if(mAskForPassword == true) {

            ret = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("passwordProtectionPref", false);
        }
        return ret;
    }

    @Override public void onAttachedToWindow() {
        // Forces a 32-bit RGBA window format once the window is attached.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Adds the unread blocked calls and unread blocked messages, both read from counters kept in
     * preferences.
     */
    private int unreadBlockedItemNumber() {

        int count = 0;

        // calls
        count += unreadBlockedItemNumber(DataBase.CALL_BLOCKED);

        // messages
        count += unreadBlockedItemNumber(DataBase.SMS_BLOCKED);

        return count;
    }

    private int unreadBlockedItemNumber(int itemType) {

        int count = 0;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Item types other than the two blocked kinds fall through and return 0.
        if(DataBase.CALL_BLOCKED == itemType) {

            count = prefs.getInt("unreadCallsPrefs", 0);

        } else if(DataBase.SMS_BLOCKED == itemType) {

            count = prefs.getInt("unreadMessagesPrefs", 0);

        }
        return count;
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Rebuilding lets the grid switch between its landscape and portrait layouts; list mode
        // uses one layout for both.
        setOrientationContentView();
    }

    public void checkIfUnreadOpenLogs() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Jumping to unread items is on by default; when any exist, the conversation screen opens
        // in unread mode and this screen finishes through startMenuActivity.
        if(prefs.getBoolean("settingsOpenLogsOnUnread", true)) {

            if(unreadBlockedItemNumber() > 0) {

                Intent intent = new Intent(this, ConversationActivity.class);

                intent.putExtra(ConversationActivity.OPEN_UNREAD_CONVERSATION, true);

                startMenuActivity(intent);
            }
        }
    }

    private boolean isMainMenuList() {

        // Defaults to true, so list mode is shown until the user switches to the grid.
        return PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("settingsMainMenuList", true);
    }

    private void setOrientationContentView() {

        // Caches the mode so that updateInfo and onResume know which layout is on screen.
        bSettingsMainMenuList = isMainMenuList();

        if(bSettingsMainMenuList == true) {
            setContentView(R.layout.mainmenu);

            mMainActivityList = (ListView)findViewById(R.id.mylist);

            mMainActivityList.setVerticalScrollBarEnabled(false);

            mMainActivityList.setOnItemClickListener(this);

            // Each call sets a new content view, so the fresh ListView receives exactly one
            // header, added before updateInfo sets the adapter, which is the order older ListView
            // versions require.
            mMainActivityList.addHeaderView(getLayoutInflater().inflate(R.layout.mainmenuheader, null));

        } else {

            // Only grid mode has separate layouts for landscape and portrait.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                setContentView(R.layout.mainmenugrid_landscape);

            } else {

                setContentView(R.layout.mainmenugrid);
            }

            findViewById(R.id.mainMenuHeader).setOnClickListener(this);

            findViewById(R.id.menuProfiles).setOnClickListener(this);
            findViewById(R.id.menuBlacklist).setOnClickListener(this);
            findViewById(R.id.menuWhitelist).setOnClickListener(this);
            findViewById(R.id.menuLogs).setOnClickListener(this);
            findViewById(R.id.menuSettings).setOnClickListener(this);
            findViewById(R.id.menuBackup).setOnClickListener(this);
            findViewById(R.id.menuTroubleshoot).setOnClickListener(this);
            findViewById(R.id.menuInfo).setOnClickListener(this);
        }

        // Both layouts contain the mode toggle, so its listener is set after either branch.
        findViewById(R.id.imageViewMenuType).setOnClickListener(this);

        updateInfo();
    }

    private void updateInfo() {

        // List mode builds a new adapter on every refresh; grid mode only rewrites the header
        // texts.
        if(bSettingsMainMenuList == true) {

            SimpleAdapter adapter = new SimpleAdapter(this, getMenuItems(), R.layout.listmainmenuitem,
                    new String[] { "name", "desc", "image", "info" },
                    new int[] { R.id.textViewName, R.id.textViewDescription, R.id.imageViewItem, R.id.textViewInfo});
            mMainActivityList.setAdapter(adapter);

        } else {

            populateMenuHeaderInfo();
        }
    }

    /**
     * The alert cannot be cancelled and its OK button finishes the activity, so without an active
     * profile the user cannot get past this screen.
     */
    private void appReinstall() {

        DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {

            @Override public void onClick(DialogInterface dialog, int which) {

                finish();
            }
        };

        CustomAlert alert = new CustomAlert(this);
        alert.setTitle("Update failed");
        alert.setCancelable(false);
        alert.setMessage("Please re-install application.");

        alert.setPositiveButton("Ok", dialogOnClickListener);
        alert.show();

        mDialogList.add(alert);
    }

    /**
     * Cannot be cancelled, and its button only closes it; it is tracked so onPause dismisses it.
     */
    private void showBlockerServiceDisabledWarning() {

        CustomAlert alert = new CustomAlert(this);

        alert.setTitle(getString(R.string.warning_from_custom_alert)); alert.setCancelable(false);
        alert.setMessage(getString(R.string.blocker_is_disabled));
        alert.setPositiveButton("OK", null);
        alert.show(CustomAlert.ID_DISABLE_BLOCKER);

        mDialogList.add(alert);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean ret = false;

        // On platforms older than Eclair the system does not call onBackPressed, so non-repeated
        // key presses that pass this check are routed to it here; all other keys go to the default
        // handling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode <= KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            onBackPressed();

            ret = true;

        } else {

            ret = super.onKeyDown(keyCode, event);

        }
        return ret;

    }

    @Override
    public void onBackPressed() {

        // The first press only warns with a toast; a second press before the next onResume
        // finishes the screen.
        if(mBackPressedOnce == false) {

            mBackPressedOnce = true;

            Toast.makeText(this, "Press the back key again to exit", Toast.LENGTH_SHORT).show();

        } else {

            finish();
        }
    }

    private void checkAnswerHangupProblem() {
        if(mAnswerHangupProblemDetect == true) {

            CustomAlert alert = new CustomAlert(this);

            alert.setCancelable(false);
            alert.setTitle("Answer Hangup problem");
            alert.setMessage("Problem detect please go to Troubleshoot and start Answer Hangup setup");
            alert.setPositiveButton("OK", null);
            alert.show();

            mDialogList.add(alert);

            // Cleared after showing, so the same detection is not reported again when another
            // instance is created.
            mAnswerHangupProblemDetect = false;
        }
    }
}
