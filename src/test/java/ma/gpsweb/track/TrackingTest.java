package ma.gpsweb.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import java.net.URL;

import org.json.JSONArray;
import org.junit.Test;

import host.Host;
import ma.gpsweb.track.core.AppConstants;

public class TrackingTest extends JobTestBase {

    private void startTracking() {
        signIn();
        AppConstants.sendInterval = 1;
        click(R.id.btnStartGpsMenu);
        assertNotNull("service started", host.service);
    }

    private void fix(double lat, double lon, double alt, float speed, long second) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(alt);
        location.setSpeed(speed);
        location.setTime(second * 1000);
        location.setElapsedRealtimeNanos(second * 1_000_000_000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        host.settle();
    }

    /**
     * Null once nothing is stored, which is how the tests see that a send emptied the store.
     */
    private String offlinePos() {
        return app.getSharedPreferences(AppConstants.offlinePrefsName, 0).getString("offlinePos", null);
    }

    @Test
    public void trackingShowsFixesPostsThemAndStopRestoresMenu() throws Exception {
        startTracking();
        assertEquals(View.VISIBLE, app.gpsForm.getVisibility());
        assertNotNull(shadowOf(host.service.get()).getLastForegroundNotification());

        fix(34.0209, -6.8416, 120.5, 10, 100);
        // Degrees, minutes and seconds are truncated, not rounded. 0.0209° is 1.254', giving 1'
        // and 15.24", shown as 15". For the longitude, 0.8416° is 50.496', giving 50' and 29.76",
        // shown as 29".
        assertEquals("34\u00B0 1' 15\" N", text(R.id.gps_lat));
        assertEquals("6\u00B0 50' 29\" W", text(R.id.gps_lon));
        // 120.5 m is cut to 120, and 10 m/s is 36 km/h.
        assertEquals("120 m", text(R.id.gps_altitude));
        assertEquals("36", text(R.id.gps_speed));
        fix(34.0300, -6.8500, 130, 12, 120);
        // 0.03° is 1.8', giving 1' and 48".
        assertEquals("34\u00B0 1' 48\" N", text(R.id.gps_lat));

        // On Android, a null intent is what a sticky service receives when it is restarted after
        // being killed. The service must still answer START_STICKY then.
        assertEquals("sticky restart", Service.START_STICKY, host.service.get().onStartCommand(null, 0, 99));
        // 21 seconds of real time let the service's timers post. Only one point reaches the
        // server, and it carries the second fix's latitude.
        host.run(21000);
        JSONArray posted = new JSONArray(host.server.positions(AppConstants.mobId));
        assertEquals(1, posted.length());
        assertEquals("34.03", posted.getJSONObject(0).getString("lan"));
        assertTrue(text(R.id.gps_msg), text(R.id.gps_msg).endsWith("1 positions sent"));

        app.onBackPressed();
        click(R.id.btnStopGpsMenu);
        // host.service is set back to null only when the service stopped itself and was destroyed
        // during a settle.
        assertNull("service stopped", host.service);
        assertEquals(app.getString(R.string.start_gps), text(R.id.btnStartGpsMenu));
        assertEquals(View.GONE, app.findViewById(R.id.btnStopGpsMenu).getVisibility());
    }

    @Test
    public void positionsKeptWhileServerIsDownAreSentFromTheMenu() throws Exception {
        signIn();
        // The server is down before tracking starts, so the send fails and the status ends with
        // Network. The fix is then kept under offlinePos, and it is still there after the service
        // ends.
        host.server.stop();
        AppConstants.sendInterval = 1;
        click(R.id.btnStartGpsMenu);
        fix(34.0209, -6.8416, 120, 10, 100);
        host.run(21000);
        assertTrue(text(R.id.gps_msg), text(R.id.gps_msg).endsWith("Network"));
        assertTrue(offlinePos().contains("34.0209"));
        app.onBackPressed();
        click(R.id.btnStopGpsMenu);
        assertTrue("kept across the service's end", offlinePos().contains("34.0209"));

        // The server restarts on the port taken from serverUrl, so the URL the app already holds
        // is valid again.
        host.server.start(new URL(host.serverUrl).getPort());
        click(R.id.btnSendOfflineMenu);
        assertEquals(app.getString(R.string.offline_sent), toast());
        assertNull(offlinePos());
        assertEquals("34.0209", host.server.positions(AppConstants.mobId).get(0).getString("lan"));

        // A second send finds nothing stored and gets the no_offline toast.
        click(R.id.btnSendOfflineMenu);
        assertEquals(app.getString(R.string.no_offline), toast());
    }

    @Test
    public void errorReplyKeepsThePositions() throws Exception {
        startTracking();
        // The mobile id 999 is not on the server, which answers with error 64. The point is then
        // kept offline just as on a network failure.
        AppConstants.mobId = 999;
        fix(34.0209, -6.8416, 120, 10, 100);
        host.run(21000);
        assertTrue(text(R.id.gps_msg), text(R.id.gps_msg).contains("64 : unknown mobile"));
        assertTrue(offlinePos().contains("34.0209"));
    }

    @Test
    public void serviceThatStopsItselfPutsMenuBackInStoppedState() {
        signIn();
        // With both location permissions denied, the service stops itself at once and the host
        // destroys it. The menu must then be back in its stopped state, with isGpsServiceRunning
        // false.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        click(R.id.btnStartGpsMenu);
        assertNull("service stopped itself", host.service);
        assertEquals(app.getString(R.string.gps_permission), toast());
        assertEquals(app.getString(R.string.start_gps), text(R.id.btnStartGpsMenu));
        assertEquals(View.GONE, app.findViewById(R.id.btnStopGpsMenu).getVisibility());
        assertFalse(app.isGpsServiceRunning());
    }
}
