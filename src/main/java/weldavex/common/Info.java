/*
 * Collects summary figures for the active profile into public fields: blacklist and whitelist
 * contact counts, blocked call and message counts and their sum, the number of profiles and the
 * stored backup date. generate must be called before the fields are read. Until then, or when it
 * returns false early, the fields keep defaults such as error and never.
 */
package weldavex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import weldavex.service.BlockerService;

public class Info {
    public String mActiveProfileName = "error";
    public Integer mProfilesNumber = 0;
    public Integer mBlacklistContactsNumber = 0;
    public Integer mWhitelistContactsNumber = 0;
    public Integer mLogCounter = 0;
    public Integer mLogSMSCounter = 0;
    public Integer mLogCallCounter = 0;
    public String mBackupDate = "never";

    private Context mContext = null;

    public Info(Context ctx) {
        mContext = ctx;
    }

    /**
     * Returns false without touching any field when BlockerService has no active profile. An
     * exception during the queries is printed and also gives false; fields assigned before the
     * failure keep their new values.
     */
    public boolean generate() {
        boolean bRet = true;

        try {
            // abort - service is not running
            if (BlockerService.getActiveProfile(mContext) == null) {
                return false;
            }

            long lProfileID = BlockerService.getActiveProfile(mContext).id;
            mActiveProfileName = BlockerService.getActiveProfile(mContext).name;

            DataBase db = new DataBase(mContext);
            SQLiteDatabase sql = db.getWritableDatabase();
            String sWhere;
            Cursor cursor;

            // blacklist
            // get number of contacts in db
            sWhere = "id_profile = " + lProfileID + " AND _type = 0";
            cursor = sql.query(
                    "contact",
                    null,
                    sWhere,
                    null,
                    null,
                    null,
                    null
                    );
            // count results in each group
            mBlacklistContactsNumber = cursor.getCount();
            cursor.close();

            // whitelist
            // get number of contacts in db
            sWhere = "id_profile = " + lProfileID + " AND _type = 1";
            cursor = sql.query(
                    "contact",
                    null,
                    sWhere,
                    null,
                    null,
                    null,
                    null
                    );
            // count results in each group
            mWhitelistContactsNumber = cursor.getCount();
            cursor.close();

            // blocked calls
            sWhere = "item = 3 OR item = 4";
            cursor = sql.query(
                    "blocked",
                    null,
                    sWhere,
                    null,
                    null,
                    null,
                    null
                    );
            // count results in each group
            mLogCallCounter = cursor.getCount();
            cursor.close();

            // blocked messages
            sWhere = "item = 1 OR item = 2";
            cursor = sql.query(
                    "blocked",
                    null,
                    sWhere,
                    null,
                    null,
                    null,
                    null
                    );
            // count results in each group
            mLogSMSCounter = cursor.getCount();
            cursor.close();

            // Total of the two log counts, e.g. 3 blocked calls and 2 blocked messages give 5.
            mLogCounter = mLogCallCounter +
                          mLogSMSCounter;

            mProfilesNumber = db.getProfilesNo();

            sql.close();
            db.close();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Falls back to never when no backup date has been stored.
            mBackupDate = prefs.getString("backupDate", "never");
        }
        catch (Exception e) {
            bRet = false;
            e.printStackTrace();
        }

        return bRet;
    }
}
