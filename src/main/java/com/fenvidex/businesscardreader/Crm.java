/*
 * Reads and writes every CRM and app setting in the default shared preferences through typed
 * getters and setters, with "" / 0 / false for missing keys. The URL, user name, password and key
 * come either from single-mode preferences or, when CrmData reports multi mode, from the chosen
 * connection row. That row is found by joining the log and crm tables on the id stored under
 * cur_conn_id. Each read in multi mode opens and closes the shared database through DBManager.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * The CRM settings and the app's stored values. Everything lives in the default shared
 * preferences; the server-given values get their defaults from res/xml/server_settings.xml.
 * In multi-CRM mode the connection data comes from the chosen row of DBManager's log table.
 */
public class Crm {
    /**
     * Preference key of the build's CRM type. The value "multicrm" switches everything here to the
     * database connections.
     */
    private static final String TYPE_CRM = "typecrm";
    /**
     * Preference key holding the _id of the chosen log row. While it is unset it reads as 0, which
     * matches no row, so no connection is found.
     */
    private static final String CUR_CONNECTION = "cur_conn_id";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The CRM type of this build. */
    public static String getTypeCrmFromSet(Context context) {
        return getPrefsByKey(context, TYPE_CRM);
    }

    /** The CRM type of the current connection: the chosen connection's in multi-CRM mode. */
    public static String getTypeOfCrm(Context context) {
        // In multi mode, "" means no connection is chosen or the chosen row is gone.
        if (CrmData.isMultiMode()) {
            String[] conn = getCurrentConnection(context);
            return conn == null ? "" : conn[0];
        }
        return getTypeCrmFromSet(context);
    }

    public static String getCrmProvider(Context context) {
        return getPrefsByKey(context, "crm_provider");
    }

    public static String getCrmUrl(Context context) {
        // Indexes 1 to 4 follow the column order of the query in getCurrentConnection: url, login,
        // psw, sec_key. Changing that select means changing these numbers.
        return connectionValue(context, 1, "crm_url");
    }

    public static String getCrmUserName(Context context) {
        return connectionValue(context, 2, "crm_user");
    }

    public static String getCrmPassword(Context context) {
        return connectionValue(context, 3, "crm_psw");
    }

    public static String getCrmKey(Context context) {
        return connectionValue(context, 4, "crm_key");
    }

    /** Stores the single-mode CRM account; "http://" and empty strings clear it. */
    public static void saveCrmAccountInfo(Context context, String url, String userName, String password,
                                          String key, String token, boolean isLogged) {
        // All six values are written in one apply, so they land together. Saving "" for the
        // password and false for the logged flag marks the account as signed out.
        prefs(context).edit().putString("crm_url", url).putString("crm_user", userName)
                .putString("crm_psw", password).putString("crm_key", key)
                .putString("crm_token", token).putBoolean("crm_logged", isLogged).apply();
    }

    /** tp, url, login, psw, sec_key, logged of the chosen multi-CRM connection, or null. */
    static String[] getCurrentConnection(Context context) {
        // Each open is paired with the closeDatabase in the outer finally, which runs even on the
        // early null return or a query error.
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        try {
            Cursor cursor = db.rawQuery("select c.tp, l.url, l.login, l.psw, l.sec_key, l.logged from log l, crm c"
                    + " where l.crm_id = c._id and l._id = ?",
                    new String[]{String.valueOf(getIntPrefsByKey(context, CUR_CONNECTION))});
            try {
                if (!cursor.moveToFirst())
                    return null;
                String[] res = new String[6];
                for (int i = 0; i < res.length; i++)
                    res[i] = cursor.isNull(i) ? "" : cursor.getString(i);
                return res;
            } finally {
                cursor.close();
            }
        } finally {
            DBManager.getInstance().closeDatabase();
        }
    }

    private static String connectionValue(Context context, int column, String key) {
        if (!CrmData.isMultiMode())
            return getPrefsByKey(context, key);
        String[] conn = getCurrentConnection(context);
        // With no chosen connection, every connection value reads as "".
        return conn == null ? "" : conn[column];
    }

    public static boolean isCorporateUser(Context context) {
        // A user is corporate exactly when a non-empty corp_key is stored.
        return !TextUtils.isEmpty(getCorporateKey(context));
    }

    public static String getCorporateKey(Context context) {
        return getPrefsByKey(context, "corp_key");
    }

    public static void saveCorporateKey(Context context, String key) {
        savePrefsByKey(context, "corp_key", key);
    }

    public static boolean isBillingCorpPricePage(Context context) {
        return getBoolPrefsByKey(context, "page_corp_price");
    }

    public static boolean isLeadNeedSave(Context context) {
        return getBoolPrefsByKey(context, "save_as_lead");
    }

    public static String getPrefsByKey(Context context, String key) {
        String value = prefs(context).getString(key, "");
        // A missing key yields "", so callers can compare or concatenate without null checks.
        return value == null ? "" : value;
    }

    public static int getIntPrefsByKey(Context context, String key) {
        // A key written with the long overload below cannot be read here; getInt throws
        // ClassCastException for a value stored as another type.
        return prefs(context).getInt(key, 0);
    }

    public static boolean getBoolPrefsByKey(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void savePrefsByKey(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void savePrefsByKey(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void savePrefsByKey(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void savePrefsByKey(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int increaseNumbByKey(Context context, String key, int delta) {
        // A missing key starts from 0. Example: a stored 4 with delta 1 saves and returns 5, and a
        // first call with delta 1 returns 1.
        int value = getIntPrefsByKey(context, key) + delta;
        savePrefsByKey(context, key, value);
        return value;
    }
}
