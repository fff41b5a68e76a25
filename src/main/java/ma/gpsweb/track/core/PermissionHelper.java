/*
 * Asks at runtime for the phone-state and location permissions that are not yet granted, both when
 * the helper is built and whenever reset is called.
 */
package ma.gpsweb.track.core;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

/**
 * Asks the user for the permissions that the device id (ConfigManager) and tracking (GpsService)
 * check, once at start and again on reset.
 */
public class PermissionHelper {
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
        reset();
    }

    /** Asks again for each permission that is not granted yet. */
    public void reset() {
        // Before Android M these permissions are granted at install time, so there is nothing to
        // ask for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // Requests all the missing permissions in one dialog, using request code 1.
            activity.requestPermissions(missing.toArray(new String[0]), 1);
        }
    }
}
