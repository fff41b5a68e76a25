/*
 * Sends a Check request to the server on each poll while it is started and no GPS service runs,
 * and raises the new-message alert when the reply reports messages.
 */
package ma.gpsweb.track.services;

import ma.gpsweb.track.GPSWebTrack;
import ma.gpsweb.track.core.JsonMessages;
import ma.gpsweb.track.core.NetworkClient;
import ma.gpsweb.track.core.ServerResponse;

/**
 * Asks the server for new messages (Check) on each run of the activity's pollTask, while it is
 * started and no GPS service is running (the service's replies carry the count then).
 */
public class ServiceChecker {
    private GPSWebTrack activity;
    /**
     * Volatile because the UI thread sets it and the poll timer's thread reads it.
     */
    private volatile boolean started = false;

    public ServiceChecker(GPSWebTrack activity) {
        this.activity = activity;
    }

    public void restart() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /** Runs on the poll timer's thread. */
    public void check() {
        if (!started || activity.isGpsServiceRunning()) {
            return;
        }
        String response = NetworkClient.postRequest(JsonMessages.checkRequest());
        ServerResponse resp = response == null ? null : JsonMessages.parseResponse(response);
        // The alert is raised only for a reply with result code 9 and a positive message count. A
        // null response or a null parse result is ignored.
        if (resp != null && resp.getResultCode() == 9 && resp.getNbrMsg() > 0) {
            activity.showNewMessageAlert(resp.getNbrMsg());
        }
    }
}
