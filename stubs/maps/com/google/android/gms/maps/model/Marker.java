/* Stand-in for Google Maps (Play services), which no machine here has: called members only. */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final MarkerOptions options;
    private final GoogleMap map;

    public Marker(MarkerOptions options, GoogleMap map) {
        this.options = options;
        this.map = map;
    }

    /** The map's text always lists the snippet, so there is no window to open. */
    public void showInfoWindow() {
    }

    public void remove() {
        map.remove(this);
    }

    @Override
    public String toString() {
        return "Marker " + options.title + " at " + options.position
                + (options.snippet != null ? ": " + options.snippet : "");
    }
}
