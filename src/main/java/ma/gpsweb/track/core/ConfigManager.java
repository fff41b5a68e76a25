/*
 * Moves configuration between the settings SharedPreferences and the static fields of
 * AppConstants. initialize first tries loadSettings when a release key is stored. If no key exists
 * or loading fails, it derives a device id and a model name and shows the first-use dialog.
 * loadSettings checks release, email and device id before filling the statics, and may mark the
 * activity as logged in. saveSettings writes most of those statics back in one commit.
 */
package ma.gpsweb.track.core;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import ma.gpsweb.track.GPSWebTrack;
import ma.gpsweb.track.R;

import org.json.JSONObject;

/**
 * Class for writing and reading configuration parameters to/from local storage.
 */
public class ConfigManager {

    private GPSWebTrack activity;

    /**
     * Constructor
     * @param ctxt Application activity(main)
     */
    public ConfigManager(GPSWebTrack ctxt) {
        activity = ctxt;
    }

    /**
     * Log message
     * @param msg Message
     */
    public void logMessage(String msg) {
        Log.i("ConfigManager", msg == null ? "null" : msg);
    }

    /**
     * Initialize configuration settings
     * @return true if should start to register
     */
    public boolean initialize () {
        // Returns false when stored settings loaded; otherwise it prepares registration data and
        // returns true.
        boolean registration = false;
        SharedPreferences settingsPrefs = activity.getSharedPreferences(AppConstants.settingsPrefsName, Context.MODE_PRIVATE);

        // No release key means settings were never saved, so this is a first run.
        if (!settingsPrefs.contains("confFileRelease")) {
            // Register
            registration = true;
        } else {
            // Load settings
            registration = !loadSettings(settingsPrefs);
        }

        if (!registration) {
            return false;
        }

        // Here, first use of the application
        String devId = null;
        try {
            // Without the permission devId stays null and the WiFi fallback is used.
            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                devId = tm.getDeviceId();

            }
        } catch (Exception e) {
            devId = null;
        }
        // Also rejects ids made only of zeros: "000000000000000" with every 0 removed leaves "".
        if (devId == null || "".equals(devId) || "".equals(devId.replace("0","")))  {
            // can't get imei, try to get WiFi Mac address
            try {
                WifiManager manager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = manager.getConnectionInfo();
                devId = info.getMacAddress();
                // Colons are stripped, so a MAC such as aa:bb:cc:dd:ee:ff becomes aabbccddeeff.
                devId = devId.replaceAll(":","");
            } catch (Exception e) {
                devId = null;
            }
            // If neither source gives a usable id, imei is left empty. From Android 6 every device
            // reports the same placeholder MAC, 02:00:00:00:00:00, which is no usable id either.
            if (devId == null || "".equals(devId) || "".equals(devId.replace("0","")) || "020000000000".equals(devId))  {
                // Nothing else to try
                AppConstants.imei = "";
            } else {
                AppConstants.imei = devId;
            }
        } else {
            AppConstants.imei = devId;
        }

        AppConstants.androidRelease = Build.VERSION.RELEASE;
        AppConstants.sdkVersion = Build.VERSION.SDK_INT;

        String manufacturer = Build.MANUFACTURER, model = Build.MODEL;
        // The manufacturer prefix is added only if the result fits in 25 characters. For example,
        // "Acme" and "X1" give 4+2+2 = 8, so the name becomes "Acme(X1)"; a longer pair keeps the
        // bare model.
        if (manufacturer != null && (manufacturer.length()+model.length()+2) <= 25) {
            model = manufacturer + "(" + model + ")";
        }
        AppConstants.model = model;

        // Show first use message to the user
        new AlertDialog.Builder(activity)
                .setTitle(activity.getResources().getString(R.string.policy))
                .setMessage(activity.getResources().getString(R.string.firstUse))
                .setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    // OK only closes the dialog; registration goes on.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Refusing the policy closes the main activity.
                        activity.finish();
                    }
                }).show();

        // The dialog is not modal for the caller, so true is returned before the user answers.
        return true;
    }

    /**
     * Restore global parameters from local storage
     * @param settingsPrefs Configuration settings
     * @return true if loaded
     */
    public boolean loadSettings(SharedPreferences settingsPrefs){
        String imeiTemp = "";
        logMessage("");

        try {
            // The "-1" default separates a missing or placeholder release from a real one; either
            // way loading fails, so initialize falls back to registration.
            String rel = settingsPrefs.getString("confFileRelease", "-1");
            if ("-1".equals(rel)) {
                logMessage(activity.getResources().getString(R.string.noConf));
                return false;
            }

            switch (rel) {
                case "1":
                    break;
                default:
                    logMessage(activity.getResources().getString(R.string.confUnknownRel));
                    return false;

            }

            AppConstants.sendInterval = settingsPrefs.getInt("sendInterval", 5);
            AppConstants.language = settingsPrefs.getString("appLn", AppConstants.language);
            AppConstants.session = settingsPrefs.getLong("session", 0);
            
            AppConstants.email = settingsPrefs.getString("email", "");
            // An empty email means no usable account, so initialize is sent to registration.
            if("".equals(AppConstants.email)) {
                logMessage(activity.getResources().getString(R.string.confNoEmail));
                return false;
            }
            AppConstants.mobName = settingsPrefs.getString("mobName", "");
            AppConstants.mobNameTmp = settingsPrefs.getString("mobNameTmp", "");
            imeiTemp = settingsPrefs.getString("imei", "");
            // Unlike initialize, there is no WiFi fallback here. A missing or all-zero device id
            // makes loading fail.
            if ("".equals(imeiTemp)) {
                // No stored imei, read it from the device
                try {
                    if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                        imeiTemp = tm.getDeviceId();
                    }
                    if ((imeiTemp == null) || "".equals(imeiTemp.replace("0",""))) {
                        logMessage(activity.getResources().getString(R.string.confNoImei));
                        return false;
                    }
                    AppConstants.imei = imeiTemp;
                } catch (Exception e) {
                    logMessage(activity.getResources().getString(R.string.confNoImei));
                    return false;
                }
            } else {
                AppConstants.imei = imeiTemp;
            }

            // When no password was stored, the device id read just above is used as the password.
            AppConstants.password = settingsPrefs.getString("password", imeiTemp);
            AppConstants.model = settingsPrefs.getString("model", "NoModel");
            AppConstants.speedUnit = settingsPrefs.getString("sp_unit", "kph");
            AppConstants.altUnit = settingsPrefs.getString("alt_unit", "m");
            AppConstants.screenOn = settingsPrefs.getBoolean("screenOn", false);
            AppConstants.showMap = settingsPrefs.getBoolean("showMap", false);

            AppConstants.sameSession = settingsPrefs.getBoolean("sameSession", false);

            // Without a running GPS service, the ids are not read, login is not set and mobList is
            // not restored.
            if (!activity.isGpsServiceRunning())
                return true;

            AppConstants.webId = settingsPrefs.getLong("webId", 0);
            AppConstants.mobId = settingsPrefs.getLong("mobId", 0);

            // Both ids must be nonzero before the activity is marked as logged in; otherwise true
            // is returned without login.
            if (AppConstants.webId == 0 || AppConstants.mobId == 0)
                return true;
            activity.setLoggedIn(true);
        } catch (Exception e) {
            logMessage(e.getMessage());
            return false;
        }
        try {
            // Try to restore the saved mobile list
            String savedMaps;
            // A missing or malformed list leaves mobList as it was; parse errors are swallowed.
            savedMaps = settingsPrefs.getString("mobList", null);
            if (savedMaps != null && !savedMaps.isEmpty()) {
                AppConstants.mobList = JsonMessages.jsonToMap(new JSONObject(savedMaps));
            }
        } catch (Exception e) {
            // nothing to do
        }
        return true;
    }

    /**
     * Save global parameters to local storage
     * @return true if saved
     */
    public boolean saveSettings(){
        boolean ok = false;
        SharedPreferences.Editor editor;

        try {
            // webId, mobId and mobList are not written here; only the fields put below are stored.
            editor = activity.getSharedPreferences(AppConstants.settingsPrefsName, Context.MODE_PRIVATE).edit();
            editor.putString("confFileRelease", AppConstants.confRelease);
            editor.putInt("sendInterval", AppConstants.sendInterval);
            editor.putString("appLn", AppConstants.language);
            editor.putLong("session", AppConstants.session);
            editor.putString("email", AppConstants.email);
            editor.putString("password", AppConstants.password);
            editor.putString("mobName", AppConstants.mobName);
            editor.putString("mobNameTmp", AppConstants.mobNameTmp);
            editor.putString("imei", AppConstants.imei);
            editor.putString("model", AppConstants.model);
            editor.putString("sp_unit", AppConstants.speedUnit);
            editor.putString("alt_unit", AppConstants.altUnit);
            editor.putBoolean("screenOn", AppConstants.screenOn);
            editor.putBoolean("showMap", AppConstants.showMap);
            editor.putBoolean("sameSession", AppConstants.sameSession);
            // Cleared on every save attempt, before the commit runs.
            activity.servicesAvailable = false;
            // commit writes synchronously and reports success; any exception leaves ok false.
            ok = editor.commit();
        } catch(Exception e){
        }
        return ok;
    }



}
