/*
 * Turns one raw location fix into strings computed once in the constructor: coordinates truncated
 * to four decimals and in degrees, minutes and seconds, altitude in metres and feet, accuracy, and
 * speed in km/h and mph. GpsService compares points with isSameAs to skip unchanged fixes and
 * serializes them with toJson for its upload queue.
 */
package ma.gpsweb.track.services;

import ma.gpsweb.track.core.AppConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationPoint {

    private String latitude;
    private String latitudeDms;
    private String longitude;
    private String longitudeDms;
    private String altitude;
    private String altitudeFeet;
    private String accuracy;
    private String speedKmh;
    private String speedMph;
    private float bearing;
    private long time;
    private String provider;

    /**
     * Leaves every field unset, so the string fields stay null.
     */
    public LocationPoint () {
    }

    public LocationPoint(String prov, double lat, double lon, double alt, float acc, float sp, float bear, long t) {
        provider = prov;

        // Truncates toward zero at four decimals, e.g. 33.589867 becomes 335898 and then 33.5898.
        latitude = "" + (long) (lat * 10000) / 10000.0;
        char dir;
        if (lat < 0) {
            dir = 'S';
            lat *= -1.0;
        } else {
            dir = 'N';
        }
        // 53 38 58.87 N
        int deg = (int) lat;
        // Computed on the magnitude, since the sign was removed above. Example: 33.5898 gives deg
        // 33, degMin (int)(0.5898*60) = 35, sec 0.5898 - 35/60 = 0.006467 and secInt (int)23.28 =
        // 23, so seconds are truncated, not rounded.
        double min = (lat - deg);
        int degMin = (int) (min * 60);
        double sec = (min - degMin / 60.0);
        int secInt = (int) (sec * 3600);

        latitudeDms = deg + "\u00B0 " + degMin + "\' " + secInt + "\" " + dir;

        longitude = "" + (long) (lon * 10000) / 10000.0;
        if (lon < 0) {
            dir = 'W';
            lon *= -1.0;
        } else {
            dir = 'E';
        }
        // Same conversion as for latitude, with W for negative values and E otherwise.
        deg = (int) lon;
        min = (lon - deg);
        degMin = (int) (min * 60);
        sec = (min - degMin / 60.0);
        secInt = (int) (sec * 3600);

        longitudeDms = deg + "\u00B0 " + degMin + "\' " + secInt + "\" " + dir;

        // Altitude is truncated to whole metres, and feet use 3.28084 per metre, e.g. 100.9 m
        // gives 100 and 331.
        altitude = "" + (long) alt;
        altitudeFeet = "" + (long) (alt * 3.28084);
        // Accuracy keeps two decimals by truncation.
        accuracy = "" + (long) (acc * 100) / 100.0;

        // A NaN speed becomes a dot in both units; otherwise m/s is scaled by 3.6 and 2.23694 and
        // truncated, e.g. 10 m/s gives 36 km/h and 22 mph.
        if (Float.isNaN(sp)) {
            speedKmh = ".";
            speedMph = ".";
        } else {
            speedKmh = "" + (int) (sp * 3.6);
            speedMph = "" + (int) (sp * 2.23694);
        }

        bearing = bear;
        time = t;
    }

    public String getAltitude() {
        return altitude;
    }

    /**
     * Null never matches and the same instance always does; otherwise equal truncated latitude,
     * longitude and km/h speed strings decide, ignoring time, altitude and accuracy.
     */
    public boolean isSameAs( LocationPoint place) {
        if ( place == null )
            return false;

        if ( place == this )
            return true;

        return (latitude.equals(place.latitude) && longitude.equals(place.longitude) &&
            speedKmh.equals(place.speedKmh) );
    }

    public String getAltitudeFeet() {
        return altitudeFeet;
    }

    public float getBearing() {
        return bearing;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLatitudeDms() {
        return  latitudeDms;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLongitudeDms() {
        return  longitudeDms;
    }

    public String getProvider() {
        return provider;
    }

    public String getSpeedKmh() {
        return speedKmh;
    }

    public String getSpeedMph() {
        return speedMph;
    }

    public long getTime() {
        return time;
    }

    /**
     * Builds the upload record from the string fields, the current AppConstants.session and the
     * time converted from milliseconds to seconds, leaving out bearing, provider and the DMS
     * strings; returns null if any put fails.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("lan", latitude);
            json.put("lon", longitude);
            json.put("alt", altitude);
            json.put("altft", altitudeFeet);
            json.put("acc", accuracy);
            json.put("sp", speedKmh);
            json.put("spm", speedMph);
            json.put("session", AppConstants.session);
            json.put("ts", time/1000);
        }  catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }
}
