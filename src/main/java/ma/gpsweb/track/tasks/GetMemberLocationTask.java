/*
 * Fetches one member's last position from the server and shows it as a marker on the map fragment.
 * doInBackground posts the request and, for result code 11, reads a six-element JSON array into
 * string fields. onPostExecute then asks the MapFragment for its map, and onMapReady parses those
 * strings, moves the camera and adds the marker. The locate button is disabled and the map hidden
 * from onPreExecute until onMapReady, or the failure branch of onPostExecute, ends the cycle.
 */
package ma.gpsweb.track.tasks;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import ma.gpsweb.track.GPSWebTrack;
import ma.gpsweb.track.R;
import ma.gpsweb.track.core.JsonMessages;
import ma.gpsweb.track.core.NetworkClient;
import ma.gpsweb.track.core.ServerResponse;
import ma.gpsweb.track.core.Utils;

import org.json.JSONArray;

public class GetMemberLocationTask extends AsyncTask<Void, Void, Boolean>
		implements OnMapReadyCallback {

	private int errorCode;
	private String errorText;

	/**
	 * Kept as strings from the payload and only parsed to numbers in onMapReady, so a malformed
	 * number surfaces there rather than in the background step.
	 */
	private String latitude;
	private String longitude;
	private String altitude;
	private String speed;
	private String timestamp;
	private String title;

	private String request;

	GPSWebTrack activity;

	public GetMemberLocationTask(GPSWebTrack activity, String request) {
		super();
		this.activity = activity;
		this.request = request;

		this.errorCode = -1;
		this.errorText = null;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		String response = NetworkClient.postRequest(request);
		ServerResponse resp;

		if (response != null && !"".equals(response)) {
			resp = JsonMessages.parseResponse(response);
			if (resp != null) {
				// result code 1: server reported an error
				if (resp.getResultCode() == 1) {
					errorCode = resp.getErrorCode();
					errorText = resp.getErrorDescription();
					return false;
				}

				if (resp.getResultCode() == 11) {
					if (!"".equals(resp.getRawPayload())) {
						JSONArray jArr;
						try {
							// The expected order is latitude, longitude, altitude, speed, title,
							// timestamp. An array with fewer than six entries makes getString
							// throw, and the catch turns that into a failure with errorCode still
							// -1.
							jArr = new JSONArray(resp.getRawPayload());

							this.latitude = jArr.getString(0);
							this.longitude = jArr.getString(1);
							this.altitude = jArr.getString(2);
							this.speed = jArr.getString(3);
							this.title = jArr.getString(4);
							this.timestamp = jArr.getString(5);
						} catch (Exception e) {
							return false;
						}

						return true;
					}
				}
			}
		}

		return false;
	}

	@Override
	public void onCancelled() {
		Button button = (Button) activity.findViewById(R.id.btnGetMbrLocation);
		button.setEnabled(true);
		button.setClickable(true);
	}

	@Override
	public void onPreExecute() {
		Button button = (Button) activity.findViewById(R.id.btnGetMbrLocation);
		button.setEnabled(false);
		button.setClickable(false);
		activity.findViewById(R.id.mbr_loc_map).setVisibility(View.GONE);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		try {
			googleMap.clear();
			googleMap.getUiSettings().setZoomControlsEnabled(true);
			googleMap.getUiSettings().setZoomGesturesEnabled(true);
			LatLng ll = new LatLng(Double.parseDouble(this.latitude),
					Double.parseDouble(this.longitude));
			// Only the target changes; zoom, tilt and bearing are copied from the current camera
			// position.
			googleMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(new CameraPosition(ll, googleMap
							.getCameraPosition().zoom, googleMap
							.getCameraPosition().tilt, googleMap
							.getCameraPosition().bearing)));
			// The timestamp is taken as seconds and multiplied by 1000 for formatDateTime, so 1500
			// becomes 1500000 milliseconds. The snippet reads like "40 km/h 120m " followed by the
			// formatted time.
			googleMap
					.addMarker(
							new MarkerOptions()
									.position(ll)
									.title(this.title)
									.snippet(
											this.speed
													+ " km/h "
													+ this.altitude
													+ "m "
													+ Utils.formatDateTime(Long
															.parseLong(this.timestamp) * 1000))
									.flat(true)).showInfoWindow();

			activity.findViewById(R.id.mbr_loc_map).setVisibility(View.VISIBLE);

		} catch (Exception e) {
			// Any parse or map failure above lands here with the fixed code 300, and the map stays
			// hidden.
			activity.showInfoDialog(activity.getResources().getString(
					R.string.cant_get_mbr_loc), 300, "Google Map problem");
		}

		// The button is enabled again here rather than in onPostExecute, because on success the
		// work ends in this callback.
		Button button = (Button) activity.findViewById(R.id.btnGetMbrLocation);
		button.setEnabled(true);
		button.setClickable(true);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			MapFragment mapFragment = (MapFragment) activity
					.getFragmentManager().findFragmentById(R.id.mbr_loc_map);
			mapFragment.getMapAsync(this);
		} else {
			if (errorCode != -1 && errorText != null) {
				activity.showInfoDialog(
						activity.getResources()
								.getString(R.string.cant_get_mbr_loc),
						errorCode, errorText);
			} else {
				activity.showInfoDialog(activity.getResources().getString(
						R.string.cant_get_mbr_loc), 0, null);
			}
			Button button = (Button) activity
					.findViewById(R.id.btnGetMbrLocation);
			button.setEnabled(true);
			button.setClickable(true);
		}
	}
}
