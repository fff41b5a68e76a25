/*
 * Wires the main menu buttons to the activity: starting or showing GPS tracking, stopping it,
 * composing and reading messages, sending stored offline positions and locating another member.
 * The GpsService is controlled only through intents carrying its start or stop action. The menu
 * shows whether tracking runs by relabelling the start button and showing or hiding the stop
 * button, and stopGps undoes the button changes the start path makes. The session counter and the
 * mobile list live in AppConstants and are shared with other forms.
 */
package ma.gpsweb.track.ui;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import ma.gpsweb.track.GPSWebTrack;
import ma.gpsweb.track.R;
import ma.gpsweb.track.core.AppConstants;
import ma.gpsweb.track.core.JsonMessages;
import ma.gpsweb.track.services.GpsService;
import ma.gpsweb.track.services.GpsUpdateHandler;
import ma.gpsweb.track.tasks.ReadMessageTask;

public class MainMenu {

    private GPSWebTrack activity;
    /**
     * Created once per menu as a GpsUpdateHandler bound to the activity; nothing in this class
     * posts to it.
     */
    public Handler handler;

    public MainMenu(GPSWebTrack activity) {
        this.activity = activity;
        handler = new GpsUpdateHandler(activity);
    }

    // buttons of the main menu
    public void setupButtons() {
        Button btnStartGPS = (Button) activity.findViewById(R.id.btnStartGpsMenu);
        btnStartGPS.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // When tracking already runs, this button only navigates to the GPS form.
                if (!activity.isGpsServiceRunning()) {

                    // The session number advances unless sameSession is set and a session already
                    // exists. From 0 it always becomes 1; from 4 it stays 4 with sameSession true
                    // and becomes 5 with it false.
                    if (!AppConstants.sameSession || AppConstants.session <= 0) {
                        AppConstants.session = AppConstants.session + 1;
                    }
                    activity.getServiceChecker().stop();
                    Intent serviceIntent = new Intent(activity.getApplicationContext(),
                            GpsService.class);
                    serviceIntent.setAction(GpsService.startServiceAction);
                    activity.startService(serviceIntent);
                    activity.showNextForm(activity.gpsForm);
                    activity.findViewById(R.id.btnStopGpsMenu).setVisibility(View.VISIBLE);

                    // An exception while relabelling is only printed, so it cannot undo the
                    // service start and form change above.
                    try {
                        Button startGpsBtn = (Button) activity.findViewById(R.id.btnStartGpsMenu);
                        startGpsBtn
                                .setText(activity.getResources().getString(R.string.show_gps));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    activity.showNextForm(activity.gpsForm);
                }
            }
        });

        // Restores the running-state layout when the menu is set up while the service is already
        // running, matching what a start click sets.
        if (activity.isGpsServiceRunning()) {
            btnStartGPS.setText(activity.getResources().getString(R.string.show_gps));
            activity.findViewById(R.id.btnStopGpsMenu).setVisibility(View.VISIBLE);
        }

        Button btnStopGPS = (Button) activity.findViewById(R.id.btnStopGpsMenu);
        btnStopGPS.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                stopGps();
            }
        });

        Button btnSendMsg = (Button) activity.findViewById(R.id.btnSendMsgMenu);
        btnSendMsg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                activity.showNextForm(activity.sendMessageForm);
            }
        });

        final Button btnReadMsg = (Button) activity.findViewById(R.id.btnReadMsgMenu);
        btnReadMsg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                String json = JsonMessages.readMsgRequest();
                // A null or empty request means none could be built, so the user gets an info
                // dialog and no task is started.
                if (json != null && !"".equals(json)) {
                    btnReadMsg.setText(activity.getResources().getString(R.string.read_msg));
                    ReadMessageTask readMessageTask = new ReadMessageTask(activity, json);
                    readMessageTask.execute();
                } else {
                    activity.showInfoDialog(
                            activity.getResources().getString(R.string.cant_read_msg), 0, null);
                }
            }
        });

        Button btnSendPositions = (Button) activity.findViewById(R.id.btnSendOfflineMenu);
        btnSendPositions.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                activity.sendOfflinePositions(true);
            }
        });

        Button btnFindMbr = (Button) activity.findViewById(R.id.btnFindMbr);
        btnFindMbr.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The find-member form needs more than one entry in the mobile list; with a null
                // list or one with zero or one entries, a toast is shown instead.
                if (AppConstants.mobList != null && AppConstants.mobList.size() > 1) {
                    activity.showNextForm(activity.memberLocationForm);
                } else {
                    Toast.makeText(activity.getApplicationContext(),
                            activity.getResources().getString(R.string.no_other_mobile),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Sends the stop action to GpsService and reverts the menu to its stopped look, or only shows
     * a toast when the service is not running.
     */
    public void stopGps() {
        // stop gps service
        if (activity.isGpsServiceRunning()) {
            Intent serviceIntent = new Intent(activity.getApplicationContext(),
                    GpsService.class);
            serviceIntent.setAction(GpsService.stopServiceAction);
            // The stop request goes through startService carrying the stop action, the same
            // channel used for starting.
            activity.startService(serviceIntent);

            try {
                Button stopGpsBtn = (Button) activity.findViewById(R.id.btnStopGpsMenu);
                stopGpsBtn.setVisibility(View.GONE);

                Button startGpsBtn = (Button) activity.findViewById(R.id.btnStartGpsMenu);
                startGpsBtn.setText(activity.getResources().getString(R.string.start_gps));
            } catch (Exception e) {
                e.printStackTrace();
            }

            Toast.makeText(activity.getApplicationContext(),
                    activity.getResources().getString(R.string.gps_stopped), Toast.LENGTH_LONG)
                    .show();

            // Allow device to sleep
            activity.getWindow().clearFlags(
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            Toast.makeText(activity.getApplicationContext(),
                    activity.getResources().getString(R.string.gps_already_stopped),
                    Toast.LENGTH_LONG).show();
        }
    }

}
