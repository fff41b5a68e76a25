/*
 * Holds process-wide settings as mutable static fields. ConfigManager fills them from the settings
 * preferences and writes them back, and NetworkClient and the tasks read them directly. Each field
 * keeps its default here until loading runs, and nothing synchronizes access.
 */
package ma.gpsweb.track.core;

import android.os.Build;

import java.util.Locale;
import java.util.Map;

public class AppConstants {

    /**
     * Release tag that saveSettings stores; loadSettings accepts only a stored value of "1" and
     * rejects any other.
     */
    static String confRelease = "1";
    // Shared preferences and their names
    public static String settingsPrefsName = "ma.gpsweb.track.settings";
    public static String offlinePrefsName = "ma.gpsweb.track.offline";

    public static String appVersionName = "2.8";
    public static int appVersionCode = 284;
    static int sdkVersion;
    static String androidRelease = Build.VERSION.RELEASE;

    /**
     * Reduced to fr, ar or en, so any other device language such as de becomes en. loadSettings
     * may later replace it with the stored appLn value.
     */
    public static String language = Locale.getDefault().getLanguage();
    static {
        if ("fr".equals(language)) {
            language = "fr";
        } else if ("ar".equals(language)) {
            language = "ar";
        } else {
            language = "en";
        }
    }

    static String serverUrl = "https://www.tracker.example/api/gpsRequest2.x.php";
    public static String appStoreUrl = "https://play.google.com/store/apps/details?id=ma.gpsweb.track";
    static String apiUser = "gpsWeb";
    static String apiPassword = "YOUR_API_PASSWORD";


    /**
     * Same default of 5 that loadSettings uses when the preference is missing.
     */
    public static int sendInterval = 5;
    public static long session = 0;
    public static boolean sameSession = false;
    public static boolean screenOn = false;
    public static boolean showMap = false;
    public static String email = "";
    public static String password = "";
    public static String serverKey = "";
    public static String mobName = "";
    public static String mobNameTmp = "";
    public static long  webId = 0;
    public static long mobId = 0;
    public static String imei = "";
    static String model = "NoModel";
    /**
     * Stays null until loadSettings restores the saved JSON map, and stays null if parsing fails.
     */
    public static Map<String, String> mobList = null;
    public static String speedUnit = "kph";
    public static String altUnit = "m";
    public static String defaultLetter = "n";

}
