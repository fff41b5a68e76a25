/*
 * Posts stored offline data to the server on a background thread and reports the outcome with a
 * toast. The send button is disabled in onPreExecute and enabled again in onPostExecute or
 * onCancelled. The stored offlinePos entry is removed only when the server answers with result
 * code 4.
 */
package ma.gpsweb.track.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.Toast;

import ma.gpsweb.track.GPSWebTrack;
import ma.gpsweb.track.R;
import ma.gpsweb.track.core.JsonMessages;
import ma.gpsweb.track.core.NetworkClient;
import ma.gpsweb.track.core.ServerResponse;

/**
 * Task for sending offline data
 */

public class OfflineSendTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Request body passed to NetworkClient.postRequest without change.
     */
    String offlineData;
    boolean showErrors;
    SharedPreferences prefs;
    GPSWebTrack activity;
    /**
     * Set during doInBackground and read in onPostExecute after the background work ends.
     */
    String errorMessage;

    /**
     * showErrors only controls the failure toast: when it is false, the "sent" toast is shown
     * whatever the outcome.
     */
    public OfflineSendTask (GPSWebTrack ctxt, SharedPreferences offPrefs, String offData, boolean showErrors) {
        activity = ctxt;
        offlineData = offData;
        this.showErrors = showErrors;
        prefs = offPrefs;
        errorMessage = null;
    }

    @Override
    protected Boolean doInBackground(Void... nothing) {
        String serverAnswer;
        ServerResponse serverJson;
        Boolean result = false;

        // A null or empty answer means the request failed or nothing came back, giving error
        // marker -1-.
        serverAnswer = NetworkClient.postRequest(offlineData);
        if (serverAnswer != null && !"".equals(serverAnswer)) {
            serverJson = JsonMessages.parseResponse(serverAnswer);
            if (serverJson != null) {
                // Code 1 builds a message from the server's code and description. Any code other
                // than 1 or 4 leaves errorMessage null and result false.
                if (serverJson.getResultCode() == 1) {
                    errorMessage = activity.getResources().getString(R.string.cant_send_off)+" -"+serverJson.getErrorCode()+"-"+serverJson.getErrorDescription();
                } else if (serverJson.getResultCode() == 4) {
                    // Only a confirmed send removes offlinePos, so the data stays stored for a
                    // later retry after any failure.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("offlinePos");
                    editor.apply();
                    if (serverJson.getNbrMsg()>0) {
                        activity.showNewMessageAlert(serverJson.getNbrMsg());
                    }
                    result = true;
                }
            } else
                errorMessage = activity.getResources().getString(R.string.cant_send_off)+" -2-";
        } else
            errorMessage = activity.getResources().getString(R.string.cant_send_off)+" -1-";

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {

        Runnable code;
        // With showErrors false, the "sent" toast appears even after a failure.
        if (result || !showErrors) {
            code = new Runnable() {
                public void run() {
                    Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.offline_sent), Toast.LENGTH_LONG).show();
                }
            };
        } else {
            if (errorMessage != null) {
                code = new Runnable() {
                    public void run() {
                        Toast.makeText(activity.getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                };
            } else {
                // Reached when the server code was neither 1 nor 4, so no error text was built;
                // marker -9- shows this case.
                code = new Runnable() {
                    public void run() {
                        Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.cant_send_off)+"-9-", Toast.LENGTH_LONG).show();
                    }
                };
            }
        }
        activity.runOnUiThread(code);
        Button btnSend;
        // Re-enabled here so the user can retry or send again.
        btnSend = activity.findViewById(R.id.btnSendOfflineMenu);
        btnSend.setEnabled(true);
        btnSend.setClickable(true);

    }

    @Override
    public void onCancelled() {
        Button btnSend;
        btnSend = activity.findViewById(R.id.btnSendOfflineMenu);
        btnSend.setEnabled(true);
        btnSend.setClickable(true);
    }

    @Override
    public void onPreExecute() {
        Button btnSend;
        btnSend = activity.findViewById(R.id.btnSendOfflineMenu);
        // Disabled while the task runs, so the button cannot start a second send.
        btnSend.setEnabled(false);
        btnSend.setClickable(false);
    }
}
