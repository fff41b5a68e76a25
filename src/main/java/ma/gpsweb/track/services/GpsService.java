/*
 * Runs as a started foreground service that collects location fixes and uploads them to a server
 * once a minute, reporting progress to an optional client Messenger. onStartCommand dispatches on
 * the intent action: the start action posts the ongoing notification, saves the session ids and
 * calls startLocationUpdates, which registers this service as the LocationListener and schedules a
 * Timer task; the stop action undoes both and clears the session. onLocationChanged only stores
 * the newest fix in lastLocation, and the timer thread reads it, queues changed fixes in
 * offlinePositions (or in backupPositions while the static sendInProgress flag is set), posts the
 * batch and on success swaps in the backup queue. The pending queue is persisted to
 * SharedPreferences on destroy and at the end of timer ticks that fall through without a
 * successful upload, and it is reloaded in onCreate, so unsent fixes survive restarts.
 */
package ma.gpsweb.track.services;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

import ma.gpsweb.track.GPSWebTrack;
import ma.gpsweb.track.R;
import ma.gpsweb.track.core.AppConstants;
import ma.gpsweb.track.core.JsonMessages;
import ma.gpsweb.track.core.NetworkClient;
import ma.gpsweb.track.core.ServerResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Gps Service*/
public class GpsService extends Service implements LocationListener {
    /**
     * Intent actions dispatched by onStartCommand; startTrackAction is not dispatched here but set
     * on the notification's tap intent that reopens the GPSWebTrack activity.
     */
    public static String startTrackAction = "StartGpsWebTrack";
    public static String startServiceAction = "StartGpsWebTrackService";
    public static String stopServiceAction = "StopGpsWebTrackService";
    public static String registerMessengerAction = "RegGpsWebTrackService";
    public static String unregisterMessengerAction = "UnregGpsWebTrackService";
    /**
     * Id of the foreground notification; the new-message ticker is posted under the same id, so it
     * replaces that notification rather than adding a second one.
     */
    public static int notificationId = 101;
    /**
     * Location request intervals in milliseconds: fastIntervalMs is used for GPS when
     * AppConstants.showMap is set, slowIntervalMs for GPS otherwise and for every network-provider
     * request.
     */
    public static int fastIntervalMs = 5000;
    public static int slowIntervalMs = 15000;
    /**
     * Static, so it is shared by every instance of the service in the process; while true, the
     * timer task routes new fixes to backupPositions and attempts no send.
     */
    private static boolean sendInProgress = false;
    private Messenger messenger; // Messenger of the registered client, receives status messages.
    /**
     * Created by startLocationUpdates and cancelled by stopLocationUpdates; runs the upload task
     * on the Timer's own background thread.
     */
    private Timer sendTimer;
    /**
     * Set by startLocationUpdates and reset to null by stopLocationUpdates; a non-null value makes
     * startLocationUpdates return early, so a repeated start action does not register listeners or
     * timers twice.
     */
    private LocationManager locationManager;
    /**
     * Ticks counted by the timer task, one per minute: odd values (or every value when
     * sendInterval is 1) record a fix, and a send is attempted once it reaches
     * AppConstants.sendInterval.
     */
    private int tickCount;
    /**
     * Fixes recorded while sendInProgress is set; they are appended to offlinePositions after a
     * failed send and become the whole queue after a successful one, and this array is not
     * persisted on its own.
     */
    private JSONArray backupPositions;
    /**
     * Queue of JSON fixes awaiting upload, loaded from and saved to the offlinePos preference.
     */
    private JSONArray offlinePositions;
    /**
     * Newest fix, written by onLocationChanged on the main thread and read by the timer thread.
     */
    private LocationPoint lastLocation;
    /**
     * Last fix queued for upload; the timer skips a fix that isSameAs this one, so a stationary
     * device does not queue duplicates.
     */
    private LocationPoint lastSentLocation;
    /**
     * Created in onCreate on the main thread so the timer thread can post toasts through it.
     */
    private Handler handler;
    /**
     * GPS request interval; chosen in startLocationUpdates and reused when onProviderEnabled
     * registers GPS again.
     */
    int intervalMs = slowIntervalMs;
    /**
     * Assigned only on the pre-Oreo start path; on Android O and later it stays null, so the
     * new-message ticker update in the timer task is skipped there.
     */
    NotificationCompat.Builder notificationBuilder;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        loadOfflinePositions();
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        if (messenger != null) {
            // tell sender messages that service stopped
            try {
                // what 2 marks a status message; here arg1 is 0 and there is no text, whereas the
                // status texts elsewhere are sent with arg1 1.
                messenger.send(Message.obtain(null, 2, 0, -1));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        stopLocationUpdates();
        saveOfflinePositions();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            return;
        }
        // The reference is replaced with a new point rather than an existing point being changed,
        // so the timer thread gets a consistent snapshot with a single read.
        lastLocation = new LocationPoint(location.getProvider(), location.getLatitude(), location.getLongitude(), location.getAltitude(),
                location.getAccuracy(), location.getSpeed(), location.getBearing(), location.getTime());

        try {
            // what 1 carries the LocationPoint itself as the message object.
            if (messenger != null) {
                // send a location update message to the sender
                messenger.send(Message.obtain(null, 1, lastLocation));
            }
        } catch (RemoteException e) {
            // The activity is not in a state where it can receive the messages.
            Toast.makeText(this, "GPSWebTrack: " + e, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        String statusString = String.format(getResources().getString(R.string.provider_disabled), provider);
        if (messenger != null) {
            try {
                // tell sender messages
                messenger.send(Message.obtain(null, 2, 1, -1, statusString));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        Toast.makeText(this, statusString, Toast.LENGTH_SHORT).show();

        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, slowIntervalMs, 10f, this);
                }
            } else {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, slowIntervalMs, 10f, this);
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        String statusString = String.format(getResources().getString(R.string.provider_enabled), provider);
        if (messenger != null) {
            try {
                // tell sender messages
                messenger.send(Message.obtain(null, 2, 1, -1, statusString));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        Toast.makeText(this, statusString, Toast.LENGTH_SHORT).show();
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationManager.removeUpdates(this);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMs, 1f, this);
                }
            } else {
                locationManager.removeUpdates(this);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMs, 1f, this);
            }
        }
    }

    /**
     * Left empty; provider status changes are not reported.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // A sticky restart after a kill brings no intent, so there is no command to run.
        } else if (startServiceAction.equals(intent.getAction())) { // start location updates
            // Tapping the notification reopens the GPSWebTrack activity with startTrackAction;
            // REORDER_TO_FRONT with SINGLE_TOP brings an existing instance forward instead of
            // stacking a new one.
            Intent notificationIntent = new Intent(this, GPSWebTrack.class);
            notificationIntent.setAction(startTrackAction);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Used only by the pre-Oreo builder below, scaled to 128 by 128 for the large icon.
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            // Notification Text Elements
            final String NOTIFICATION_CHANNEL_ID = "ma.gpsweb.track";
            // Android O and later need a notification channel before a notification can be shown,
            // so that path creates one first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundWithChannel(pendingIntent, NOTIFICATION_CHANNEL_ID);
            } else {
                notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
                notificationBuilder.setContentTitle(getString(R.string.app_name));
                notificationBuilder.setTicker(getString(R.string.gps_service));
                notificationBuilder.setContentText(getString(R.string.gps_started));
                notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
                notificationBuilder.setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false));
                notificationBuilder.setContentIntent(pendingIntent);
                notificationBuilder.setOngoing(true);
                startForeground(notificationId, notificationBuilder.build());
            }
            // Session ids are stored before updates start; the stop action and a missing location
            // permission remove them again through clearSession.
            saveSession();
            startLocationUpdates();
        } else if (stopServiceAction.equals(intent.getAction())) { // stop location updates
            stopLocationUpdates();
            clearSession();
            // Updates and timer stop first, then the notification is removed and the service ends,
            // which leads to onDestroy saving the queue.
            stopForeground(true);
            stopSelf();
        } else if (registerMessengerAction.equals(intent.getAction())) { // register sender messages
            // The client passes its Messenger under the MESSENGER extra; without extras the
            // previous messenger is kept and only a toast is shown.
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                Toast.makeText(getApplicationContext(),
                        "extras null!", Toast.LENGTH_LONG).show();
            } else
                messenger = (Messenger) bundle.get("MESSENGER");
        } else if (unregisterMessengerAction.equals(intent.getAction())) { // unregister sender messages
            // Later status messages are dropped; with no messenger, a successful upload that
            // reports new messages plays a sound and shows a toast instead.
            messenger = null;
        }
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void startForegroundWithChannel(PendingIntent pendingIntent, String NOTIFICATION_CHANNEL_ID){
        CharSequence name = "GPS WEB TRACK";
        int importance = NotificationManager.IMPORTANCE_NONE;
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        builder.setOngoing(true);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(getString(R.string.gps_started));
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        Notification notification = builder.build();
        startForeground(notificationId, notification);
    }
    private void startLocationUpdates() {
        // Sets up listeners and the upload timer once per start; the guard makes a second start
        // action a no-op while a LocationManager is held.
        if (locationManager != null)
            return;

        // Clearing both points makes the first fix after a start always count as new, because
        // isSameAs(null) is false.
        lastLocation = null;
        lastSentLocation = null;
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager == null) {
            // Location Manager Error.
            Toast.makeText(this, getResources().getString(R.string.gps_no_manager), Toast.LENGTH_LONG).show();

            // arg1 0 with arg2 0 distinguishes this startup failure from the stop notice in
            // onDestroy, which sends arg2 -1.
            if (messenger != null) {
                try {
                    // there is a message sender defined
                    messenger.send(Message.obtain(null, 2, 0, 0));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            stopForeground(true);
            stopSelf();
            return;
        }
        // Example: with showMap set GPS fixes are requested every 5000 ms, otherwise every 15000
        // ms.
        intervalMs = AppConstants.showMap ? fastIntervalMs : slowIntervalMs;
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // With GPS off, network fixes start at once and the location settings screen is
                // opened; FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                // service context.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMs, 1f, this);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.gps_disabled), Toast.LENGTH_LONG).show();
                    // Fall back to network provider updates while GPS is disabled
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, slowIntervalMs, 10f, this);
                    intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.gps_permission), Toast.LENGTH_LONG).show();
                // Without either location permission the session is cleared and the service stops
                // itself.
                clearSession(); // for next run
                stopForeground(true);
                stopSelf();
            }
        } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMs, 1f, this);
        } else {
            Toast.makeText(this, getResources().getString(R.string.gps_disabled), Toast.LENGTH_LONG).show();
            // Fall back to network provider updates while GPS is disabled
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, slowIntervalMs, 10f, this);
            intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        // Starting at sendInterval makes the first tick exceed it, so a send is attempted on the
        // first tick that has something queued; the task first runs 20 s after scheduling and then
        // every 60 s.
        tickCount = AppConstants.sendInterval;
        sendTimer = new Timer();
        TimerTask sendTask = new TimerTask() {
            // Runs on the Timer thread once per minute; each run counts one tick even when no fix
            // has arrived yet.
            @Override
            public void run() {
                // run every 60s
                String response;
                String sendString;
                int sent = 0;
                tickCount++;
                if (lastLocation == null)
                    return;
                LocationPoint lastPoint = lastLocation; // multi thread can change the value
                // While the flag is set, the fix goes to backupPositions and no send is attempted
                // in this tick.
                if (sendInProgress) {
                    if ((AppConstants.sendInterval == 1) || (tickCount % 2 != 0)) {  // send all or each 2 minutes
                        // isSameAs compares the 4-decimal latitude and longitude strings and the
                        // km/h speed, so moves below that resolution are not queued again.
                        if (!lastPoint.isSameAs(lastSentLocation)) {
                            backupPositions.put(lastPoint.toJson());
                            lastSentLocation = lastPoint;
                        }
                    }
                } else { // not in progress
                    // Set before the send so that fixes recorded meanwhile land in
                    // backupPositions; the success path clears it before returning and the other
                    // paths clear it at the end of this branch.
                    sendInProgress = true;
                    // Example with sendInterval 3: ticks 4 and 6 record nothing while 5 and 7
                    // record a fix; with sendInterval 1 every tick records.
                    if ((AppConstants.sendInterval == 1) || (tickCount % 2 != 0)) {  // send all or each 2 minutes
                        if (!lastPoint.isSameAs(lastSentLocation)) {
                            offlinePositions.put(lastPoint.toJson());
                            lastSentLocation = lastPoint;
                        }
                    }
                    // A send happens once tickCount reaches sendInterval and the queue is
                    // non-empty; pinning tickCount to sendInterval retries a failed send on the
                    // next tick, while success resets it to 0, so with sendInterval 3 the next
                    // send comes at tick 3.
                    if ((tickCount >= AppConstants.sendInterval) && (offlinePositions.length() > 0)) {
                        tickCount = AppConstants.sendInterval;
                        // gpsDataRequest wraps the whole queue in one request; a null result skips
                        // the send and leaves the queue for the next tick.
                        sendString = JsonMessages.gpsDataRequest(offlinePositions);
                        if (sendString != null) {
                            if (messenger != null) {
                                try {
                                    // Inform user about the positions being sent.
                                    messenger.send(Message.obtain(null, 2, 1, -1,
                                            String.format(getResources().getString(R.string.send_location_success),
                                                    offlinePositions.length())));
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Blocking network call on the timer thread; the queue stays intact
                            // until a response proves success.
                            response = NetworkClient.postRequest(sendString);

                            // A null or empty response counts as a network failure, handled in the
                            // final else branch.
                            if ((response != null) && (!"".equals(response))) {
                                ServerResponse serverResponse = JsonMessages.parseResponse(response);
                                // An unparsable response keeps the queue and merges the backup
                                // fixes into it for the next attempt.
                                if (serverResponse == null) {
                                    // Copy backup data to offlinePositions
                                    if ( backupPositions.length() >= 0) {
                                        for(int index = 0; index < backupPositions.length(); index++) {
                                            try {
                                                offlinePositions.put(backupPositions.getJSONObject(index));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    if (messenger != null) {
                                        try {
                                            messenger.send(Message.obtain(null, 2, 1, -1,
                                                    getResources().getString(R.string.send_location_error)));
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    // resultCode 1 is handled as a server-side error: the queue is
                                    // kept, backup fixes are merged, and the code and description
                                    // are shown to the client.
                                    if (serverResponse.getResultCode() == 1) {
                                        // Copy backup data to offlinePositions
                                        if ( backupPositions.length() >= 0) {
                                            for(int index = 0; index < backupPositions.length(); index++) {
                                                try {
                                                    offlinePositions.put(backupPositions.getJSONObject(index));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        if (messenger != null) {
                                            try {
                                                messenger.send(Message.obtain(null, 2, 1, -1,
                                                        getResources().getString(R.string.send_location_error) +
                                                                serverResponse.getErrorCode() + " : " + serverResponse.getErrorDescription()));
                                            } catch (RemoteException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else {
                                        // Any other resultCode is success; the count is taken
                                        // before the queue is replaced.
                                        sent = offlinePositions.length();
                                        // Copy backup data to offlinePositions
                                        if ( backupPositions.length() >= 0) {
                                            // copy all backup positions
                                            offlinePositions = new JSONArray();
                                            // The uploaded fixes are dropped, and the fixes
                                            // recorded during the send become the new queue;
                                            // backupPositions then starts empty.
                                            for(int index = 0; index < backupPositions.length(); index++) {
                                                try {
                                                    offlinePositions.put(backupPositions.getJSONObject(index));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            backupPositions = new JSONArray();
                                        } else { // clear offlinePositions
                                            offlinePositions = new JSONArray();
                                        }
                                        tickCount = 0;
                                        sendInProgress = false;
                                        clearOfflinePositions();  // clear not more needed saved locations
                                        // The new-message count travels to the client as arg2; with no
                                        // client registered, a positive value triggers the ticker,
                                        // sound and toast below.
                                        int newMsgCount = serverResponse.getNbrMsg();
                                        if (messenger != null) {
                                            try {
                                                messenger.send(Message.obtain(null, 2, 1, newMsgCount,
                                                        String.format(getResources().getString(R.string.send_location_success),
                                                                sent)));
                                            } catch (RemoteException e) {
                                                e.printStackTrace();
                                            }
                                        } else if(newMsgCount > 0) { // timed msg
                                            // Posting again under notificationId replaces the
                                            // foreground notification with one whose ticker
                                            // announces new messages.
                                            if (notificationBuilder != null) {
                                                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                                notificationBuilder.setTicker(getString(R.string.new_msg));
                                                if (notificationManager != null) {
                                                    notificationManager.notify(notificationId, notificationBuilder.build());
                                                } else {
                                                    Toast.makeText(getApplicationContext(),
                                                            "notificationManager null!", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                            // Sound and toast message
                                            MediaPlayer player;
                                            try {
                                                // Looks up a raw sound named tweeters at run time;
                                                // any exception while creating or starting the
                                                // player falls through to the default notification
                                                // sound.
                                                int sound_id = getResources().getIdentifier("tweeters", "raw", getPackageName());
                                                player = MediaPlayer.create(getApplicationContext(), sound_id);
                                                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                    // Releases the player when playback ends, since
                                                    // nothing else holds a reference to it.
                                                    public void onCompletion(MediaPlayer mp) { mp.release(); }
                                                });
                                                player.start();
                                            } catch (Exception e) {  // use default notification sound
                                                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                                                r.play();
                                            }
                                            // Toasts need a thread with a Looper, so the toast is
                                            // posted to the main-thread handler rather than shown
                                            // from the timer thread.
                                            handler.post(new Runnable() { // toast run on main thread
                                                @Override
                                                public void run() { // Do something with UI
                                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.new_msg), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                        // Returning here skips saveOfflinePositions;
                                        // clearOfflinePositions has already removed the stored
                                        // queue, so any backup fixes now queued live only in
                                        // memory until a later tick or onDestroy saves them.
                                        return;
                                    }
                                }
                            } else { // No response from server
                                // A network failure keeps the queue, merges in the backup fixes,
                                // and shows the client the error tagged Network.
                                if (backupPositions.length() >= 0) {
                                    for(int index = 0; index < backupPositions.length(); index++) {
                                        try {
                                            offlinePositions.put(backupPositions.getJSONObject(index));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                if (messenger != null) {
                                    try {
                                        messenger.send(Message.obtain(null, 2, 1, -1,
                                                getResources().getString(R.string.send_location_error) + " Network"));
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // Reached after a failed or skipped send and when no send was due; the queue
                    // is persisted so unsent fixes survive a kill.
                    sendInProgress = false;
                    saveOfflinePositions();
                }
            }
        };

        // interval value
        sendTimer.schedule(sendTask, 20000, 60000);
    }

    /**
     * Removes the listener only while a location permission is still granted, then nulls the
     * manager so a later start action can register again; cancelling the timer stops future ticks,
     * but a run already in progress finishes.
     */
    private void stopLocationUpdates() {
        if (locationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationManager.removeUpdates(this);
                }
            } else {
                locationManager.removeUpdates(this);
            }
            locationManager = null;
        }

        if (sendTimer != null) {
            sendTimer.cancel();
        }
    }

    /**
     * backupPositions always starts empty; offlinePositions is parsed from the offlinePos
     * preference and falls back to an empty array when the value is absent or cannot be parsed.
     */
    private void loadOfflinePositions() {
        backupPositions = new JSONArray();
        try {
            SharedPreferences settings = getSharedPreferences(AppConstants.offlinePrefsName, MODE_PRIVATE);
            offlinePositions = new JSONArray(settings.getString("offlinePos", "[]"));
        } catch (JSONException | ClassCastException j) {
            offlinePositions = new JSONArray();
            j.printStackTrace();
        } catch (Exception e) {
            offlinePositions = new JSONArray();
            e.printStackTrace();
        }
    }

    private void saveOfflinePositions() {
        // An empty queue writes nothing, so a previously stored queue stays in place; the success
        // path therefore calls clearOfflinePositions explicitly.
        if (offlinePositions.length() <= 0)
            return;

        SharedPreferences.Editor editor;
        try {
            SharedPreferences settings = getSharedPreferences(AppConstants.offlinePrefsName, MODE_PRIVATE);
            editor = settings.edit();
            editor.putString("offlinePos", offlinePositions.toString());
            editor.apply();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the stored queue after a successful upload so it is not reloaded and sent again.
     */
    private void clearOfflinePositions() {
        SharedPreferences.Editor editor;
        try {
            SharedPreferences settings = getSharedPreferences(AppConstants.offlinePrefsName, MODE_PRIVATE);
            editor = settings.edit();
            editor.remove("offlinePos");
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores webId, mobId and mobList in the settings preferences; the ids are applied first, so
     * if building the mobList JSON throws, the ids are still saved.
     */
    private void saveSession() {
        SharedPreferences.Editor editor;
        try {
            SharedPreferences settings = getSharedPreferences(AppConstants.settingsPrefsName, MODE_PRIVATE);
            editor = settings.edit();
            editor.putLong("webId", AppConstants.webId);
            editor.putLong("mobId", AppConstants.mobId);
            editor.apply();
            JSONObject property = new JSONObject(AppConstants.mobList);
            // The second apply commits mobList separately from the ids.
            editor.putString("mobList", property.toString());
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the three session keys written by saveSession; called on stop and when location
     * permission is missing.
     */
    private void clearSession() {
        SharedPreferences.Editor editor;
        try {
            SharedPreferences settings = getSharedPreferences(AppConstants.settingsPrefsName, MODE_PRIVATE);
            editor = settings.edit();
            editor.remove("webId");
            editor.remove("mobId");
            editor.remove("mobList");
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
