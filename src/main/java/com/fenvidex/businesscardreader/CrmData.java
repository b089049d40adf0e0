/*
 * Gives static access to CRM and billing state without a Context argument by using the application
 * Context kept at process start. Most values are read from preferences through Crm; the logged
 * state and connection names come from the multi-CRM database when in multi mode.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;

/** CRM and billing state that the screens read without a Context of their own. */
public class CrmData {

    private static Context context() {
        // Null until the Application's onCreate has run, so these methods need the process to be
        // started.
        return BaseBusinessCardReaderApplication.getAppContext();
    }

    /** "0": billing kept in Cognito (Billing.sync); "1": billing on the vendor's server ("122"). */
    public static String getBillingType() {
        return Crm.getPrefsByKey(context(), "billing_type");
    }

    public static void setBillingType(String type) {
        Crm.savePrefsByKey(context(), "billing_type", type);
    }

    public static boolean isMultiMode() {
        // Multi mode depends only on the build's CRM type, compared case-insensitively.
        return "multicrm".equalsIgnoreCase(Crm.getTypeCrmFromSet(context()));
    }

    public static boolean isDebugMode() {
        // Comes from a boolean resource fixed at build time, not from GlobalVariables.testMode.
        return context().getResources().getBoolean(R.bool.test_mode);
    }

    public static String get_crm_show_login_field() {
        return Crm.getPrefsByKey(context(), "crm_show_login");
    }

    public static boolean isLoggedCurrentCrm() {
        if (isMultiMode()) {
            String[] conn = Crm.getCurrentConnection(context());
            // The logged column is read as text, so only a stored "1" counts as logged in. A
            // missing connection counts as not logged in.
            return conn != null && "1".equals(conn[5]);
        }
        return Crm.getBoolPrefsByKey(context(), "crm_logged");
    }

    public static String[] getLoggedNameArray(boolean onlyLogged) {
        String[] names = DBManager.getLoggedArray(onlyLogged);
        // Null becomes an empty array, so callers can loop without a check.
        return names == null ? new String[0] : names;
    }

    public static String getCustomFieldDataField() {
        return Crm.getPrefsByKey(context(), "custom_field");
    }
}
