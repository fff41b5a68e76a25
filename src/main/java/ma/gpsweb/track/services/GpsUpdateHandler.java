/*
 * Turns location fixes and send results, posted as messages to this handler, into screen updates.
 * A message with what 1 carries a LocationPoint. The handler fills the coordinate, altitude, speed
 * and provider views in the units chosen in AppConstants. It then moves a marker and camera on the
 * Google Map, or, when the map is off, not ready or fails, hides it and shows the fix time
 * instead. A message with what 2 reports a send outcome in arg1 and a message count in arg2. The
 * map arrives asynchronously through onMapReady, so fixes handled before that callback show the
 * time view.
 */
package ma.gpsweb.track.services;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ma.gpsweb.track.GPSWebTrack;
import ma.gpsweb.track.R;
import ma.gpsweb.track.core.AppConstants;
import ma.gpsweb.track.core.Utils;

public class GpsUpdateHandler extends Handler implements OnMapReadyCallback {
  private GoogleMap map;
  private Marker marker;

  private GPSWebTrack activity;
  private LocationPoint lastFix;

  /**
   * Limits getMapAsync to a single request; it stays true even if the lookup throws, so no second
   * request is made.
   */
  private boolean mapRequested;

  public GpsUpdateHandler(GPSWebTrack act) {
    this.activity = act;
    this.mapRequested = false;
  }

  /**
   * Returns null until onMapReady has stored the map, and callers treat null as "map not ready".
   */
  private GoogleMap getMap() {
    if (this.map == null && !this.mapRequested) {
      try {
        // Set before the lookup so a failing fragment lookup or cast is not repeated for every new
        // fix.
        this.mapRequested = true;
        MapFragment mapFragment = (MapFragment) this.activity.getFragmentManager().findFragmentById(R.id.map_fragment);
        mapFragment.getMapAsync(this);
      } catch (Exception ex) {
        // map not available
      }
      return this.map;
    } else {
      return this.map;
    }
  }

  @Override
  public void handleMessage(Message m) {
    switch (m.what) {
      case 1: {
        this.lastFix = (LocationPoint) m.obj;

        // Refresh controls
        ((TextView) this.activity.findViewById(R.id.gps_lat)).setText(this.lastFix.getLatitudeDms());
        ((TextView) this.activity.findViewById(R.id.gps_lon)).setText(this.lastFix.getLongitudeDms());
        ((TextView) this.activity.findViewById(R.id.gps_altitude)).setText(
          ("ft".equals(AppConstants.altUnit)) ?
            this.lastFix.getAltitudeFeet() + " " + this.activity.getResources().getString(R.string.unit_feet) :
            this.lastFix.getAltitude() + " " + this.activity.getResources().getString(R.string.unit_m));
        ((TextView) this.activity.findViewById(R.id.gps_speed)).setText(
          ("mph".equals(AppConstants.speedUnit)) ?
            this.lastFix.getSpeedMph() :
            this.lastFix.getSpeedKmh());
        ((TextView) this.activity.findViewById(R.id.gps_speed_unit)).setText(
          ("mph".equals(AppConstants.speedUnit)) ?
            this.activity.getResources().getString(R.string.unit_mph) :
            this.activity.getResources().getString(R.string.unit_kph));
        ((TextView) this.activity.findViewById(R.id.gps_provider)).setText(this.lastFix.getProvider());

        // If the map is switched off or still null, the else branch shows the time layout instead.
        if (AppConstants.showMap && this.getMap() != null) {
          // Google Map
          try {
            // Latitude and longitude come as strings; a parse failure lands in the catch below,
            // which falls back to the time view.
            LatLng latlng = new LatLng(Double.parseDouble(this.lastFix.getLatitude()), Double.parseDouble(this.lastFix.getLongitude()));
            // Removing the previous marker keeps a single marker on the map.
            if (this.marker != null) {
              this.marker.remove();
            }
            this.marker = this.map.addMarker(
              new MarkerOptions().position(latlng).title(AppConstants.mobName)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.directions)));
            // Keeps the user's current zoom and tilt, and only recentres the camera and turns it
            // to the fix bearing.
            CameraPosition curentPosition = new CameraPosition(
              latlng,
              this.map.getCameraPosition().zoom,
              this.map.getCameraPosition().tilt,
              this.lastFix.getBearing());
            this.map.animateCamera(CameraUpdateFactory.newCameraPosition(curentPosition));
            // The time layout and the map fragment share the screen; each branch makes exactly one
            // of them visible.
            this.activity.findViewById(R.id.gps_timeLayout).setVisibility(View.GONE);
            this.activity.findViewById(R.id.map_fragment).setVisibility(View.VISIBLE);

          } catch (Exception ex) {
            this.activity.findViewById(R.id.map_fragment).setVisibility(View.GONE);
            this.activity.findViewById(R.id.gps_timeLayout).setVisibility(View.VISIBLE);
            ((TextView) this.activity.findViewById(R.id.gps_time)).setText(Utils.formatDateTime(this.lastFix.getTime()));
          }
        } else {
          this.activity.findViewById(R.id.map_fragment).setVisibility(View.GONE);
          this.activity.findViewById(R.id.gps_timeLayout).setVisibility(View.VISIBLE);
          // Refresh time
          ((TextView) this.activity.findViewById(R.id.gps_time)).setText(Utils.formatDateTime(this.lastFix.getTime()));
        }
        break;
      }
      case 2: {
        // arg1 holds the send status, where 0 is failure and 1 is success, and arg2 holds a
        // message count.
        int status = m.arg1;
        int number = m.arg2;
        switch (status) {
          case 0: {
            // A failure is passed on only while the activity is in its running state and is
            // otherwise dropped.
            if (this.activity.state == this.activity.runningState) {
              this.activity.handleSendFailure();
            }
            break;
          }
          case 1: {
            String msg;
            // Both branches use the same pattern and differ only in locale; the text becomes, for
            // example, "14:05:09 " followed by m.obj.
            if ("fr".equals(AppConstants.language)) {
              SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss ", Locale.FRANCE);
              msg = sdf.format(new Date()) + m.obj;
            } else {
              SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss ", Locale.US);
              msg = sdf.format(new Date()) + m.obj;
            }
            ((TextView) this.activity.findViewById(R.id.gps_msg)).setText(msg);
            // A count of zero or less leaves the activity's current count unchanged.
            if (number > 0) {
              this.activity.setMessageCount(number);
            }
            break;
          }
        }
        break;
      }
    }
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    // The stored map is first used by the next fix, not the one already on screen.
    this.map = googleMap;
  }
}
