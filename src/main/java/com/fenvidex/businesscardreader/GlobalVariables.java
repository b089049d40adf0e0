package com.fenvidex.businesscardreader;

/**
 * Process-wide state shared by the screens. The AWS values are settings, read at start by
 * BaseBusinessCardReaderApplication.
 */
public class GlobalVariables {
    /**
     * These stay "" until Application.onCreate fills them from string resources.
     */
    public static String encryptPoolId = "";
    public static String bucketName = "";
    public static String version = "158";
    /**
     * These are static fields, so they reset to these values whenever the process restarts.
     */
    public static boolean needDestroyApk = false;
    public static boolean bShowGDPRDlg = false;
    public static boolean bGoogleAccSelectShow = false;
    public static boolean isAmazonApk = false;
    public static boolean needScanAgain = false;
    public static boolean testMode = false;
    public static int countAccessWithoutSync = 0;
    public static int countRecgnToday = 0;
    public static int lastReklamaShowItem = 0;
    public static long lastTimeSyncSucc = 0;
    public static String lastAbbyApp = "";
}
