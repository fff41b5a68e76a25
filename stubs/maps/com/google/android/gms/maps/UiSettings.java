/* Stand-in for Google Maps (Play services), which no machine here has: called members only. */
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * Nothing reads these flags, whereas the real settings turn the map's zoom buttons and zoom
     * gestures on or off.
     */
    boolean zoomControls;
    boolean zoomGestures;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }
}
