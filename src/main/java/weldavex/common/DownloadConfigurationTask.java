/*
 * Downloads a per-device tuning configuration in the background, stores it in default shared
 * preferences and restarts BlockerService. The constructor shows a progress dialog at once.
 * doInBackground checks connectivity and fetches a text file named after the configuration,
 * falling back to the brand name, then parses nine integers into fields. onPostExecute runs back
 * on the UI thread: it dismisses the dialog, shows an alert for the result code and, only on OK,
 * saves the fields. cleanup cancels the task and dismisses whichever dialog is still showing.
 */
package weldavex.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import weldavex.dialog.CustomAlert;
import weldavex.service.BlockerService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadConfigurationTask extends AsyncTask<Void, Void, Integer> {
    private Context mContext = null;
    private ProgressDialog mProgressDialog = null;
    private CustomAlert mAlertDialog = null;
    private String mCfgName = null;
    private String mCfgBrand = null;

    private int mCallReciverPriority = 0;
    private int mSMSReciverPriority = 0;
    private int mScreenPriority = 0;
    private int mWaitForSecondLine = 0;
    private int mMediaButon = 0;
    private int mMediaButtonBroadcastType = 0;
    private int mIgnoreNullCallerID = 0;
    private int mITelAnswerCall = 0;
    private int mITelEndCall = 0;

    /**
     * Result codes handed from the worker thread to onPostExecute; any code not listed falls into
     * the READ_FAIL branch.
     */
    private final int OK = 0;
    private final int NO_NETWORK = 1;
    private final int NO_CONFIG = 2;
    private final int READ_FAIL = 3;

    public DownloadConfigurationTask(Context context, String cfgName, String cfgBrand) {
        mContext = context;
        mCfgName = cfgName;
        mCfgBrand = cfgBrand;

        // Shown from the constructor, so the dialog is up before the task runs and the task has to
        // be created on the UI thread.
        mProgressDialog = ProgressDialog.show(mContext, "Configuration update", "Please wait", false);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return downloadConfiguration();
    }

    @Override
    protected void onPostExecute(Integer result) {
        try {
            mProgressDialog.dismiss();
        }
        catch (Exception e) {}

        // After cleanup has cancelled the task, no alert is shown and nothing is saved.
        if (!isCancelled()) {
            // write results
            mAlertDialog = new CustomAlert(mContext);
            mAlertDialog.setCancelable(false);
            mAlertDialog.setPositiveButton("OK", null);

            switch (result) {
                case READ_FAIL:
                default:
                    mAlertDialog.setTitle("Configuration update");
                    mAlertDialog.setMessage("Failed to download configuration");
                    break;
                case NO_NETWORK:
                    mAlertDialog.setTitle("Network problem");
                    mAlertDialog.setMessage("Network unavailable");
                    break;
                case NO_CONFIG:
                    mAlertDialog.setTitle("Configuration update");
                    mAlertDialog.setMessage("Configuration not found for this device");
                    break;
                case OK:
                    mAlertDialog.setTitle("Configuration update");
                    mAlertDialog.setMessage("Configuration successfully updated");

                    // save configuration
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor prefsEditor = prefs.edit();

                    // These keys are the ones Report prints back; mCfgName already holds the brand
                    // here when the name lookup did not return OK.
                    prefsEditor.putString("prefConfiguration", mCfgName);
                    prefsEditor.putInt("mCallReciverPriority", mCallReciverPriority);
                    prefsEditor.putInt("mSMSReciverPriority", mSMSReciverPriority);
                    prefsEditor.putInt("mScreenPriority", mScreenPriority);
                    prefsEditor.putInt("mWaitForSecondLine", mWaitForSecondLine);
                    prefsEditor.putInt("mMediaButton", mMediaButon);
                    prefsEditor.putInt("mMediaButtonBroadcastType", mMediaButtonBroadcastType);
                    prefsEditor.putInt("mIgnoreNullCallerID", mIgnoreNullCallerID);
                    prefsEditor.putInt("mITelephony_answerRingingCall", mITelAnswerCall);
                    prefsEditor.putInt("mITelephony_endCall", mITelEndCall);

                    prefsEditor.commit();

                    // restart service
                    Intent intent = new Intent(mContext, BlockerService.class);
                    // Stopping before starting forces a fresh service instance instead of
                    // delivering the intent to one already running.
                    mContext.stopService(intent);
                    mContext.startService(intent);
                    break;
            }

            mAlertDialog.show();
        }
    }

    /**
     * Returns NO_NETWORK without any request when there is no connected network. Otherwise the
     * configuration name is tried first. If that is not OK and a brand was given, the brand's
     * result replaces it, whatever that result is, and mCfgName becomes the brand so the saved
     * name matches what was fetched. Example: the name gives NO_CONFIG and the brand reads fine,
     * so OK is returned and the brand is stored.
     */
    private Integer downloadConfiguration() {
        Integer result = NO_NETWORK;

        if (isNetworkAvailable()) {
            // first try configuration name
            result = readConfiguration(mCfgName);
            if (result != OK && mCfgBrand != null) {
                // try brand
                result = readConfiguration(mCfgBrand);
                mCfgName = mCfgBrand;
            }
        }

        return result;
    }

    private Integer readConfiguration(String configuration) {
        Integer result = NO_CONFIG;

        try {
            // prepare connection
            URL url = new URL(PreferenceManager.getDefaultSharedPreferences(mContext).getString("prefConfigurationServer", "https://config.example/site/") + configuration + ".txt");
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            InputStream stream = connection.getInputStream();

            // read stream
            result = networkReadStream(stream);
        }
        catch (Exception ex) {
        }

        return result;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        boolean isOnline = (networkInfo != null && networkInfo.isConnected());

        return isOnline;
    }

    /**
     * Expects at least nine lines, each a single decimal integer, in the order of the fields
     * below; extra lines are ignored. A missing line passes null to Integer.valueOf and a
     * non-numeric line fails to parse, and both end in READ_FAIL. A failure while closing the
     * reader replaces the result with NO_NETWORK, even after a successful read.
     */
    private Integer networkReadStream(InputStream stream) {
        Integer result = OK;
        BufferedReader reader = null;

        try {
            // receive data
            reader = new BufferedReader(new InputStreamReader(stream));

            mCallReciverPriority = Integer.valueOf(reader.readLine());
            mSMSReciverPriority = Integer.valueOf(reader.readLine());
            mScreenPriority = Integer.valueOf(reader.readLine());
            mWaitForSecondLine = Integer.valueOf(reader.readLine());
            mMediaButon = Integer.valueOf(reader.readLine());
            mMediaButtonBroadcastType = Integer.valueOf(reader.readLine());
            mIgnoreNullCallerID = Integer.valueOf(reader.readLine());
            mITelAnswerCall = Integer.valueOf(reader.readLine());
            mITelEndCall = Integer.valueOf(reader.readLine());
        }
        catch (Exception ex) {
            result = READ_FAIL;
        }
        finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            }
            catch (Exception ex) {
                result = NO_NETWORK;
            }
        }

        return result;
    }

    /**
     * Requests cancellation with interruption, then dismisses any alert or progress dialog still
     * on screen, ignoring dismissal errors.
     */
    public void cleanup() {
        cancel(true);

        try {
            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
            }
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
        catch (Exception e) {}
    }
}
