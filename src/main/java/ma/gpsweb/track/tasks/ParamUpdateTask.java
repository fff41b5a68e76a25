/*
 * Sends one named parameter to the server in the background and applies the result on the UI
 * thread. doInBackground builds the request with JsonMessages.saveRequest, posts it and keeps any
 * server error. onPostExecute then shows a toast; for mobName it also updates and saves the local
 * name. Values of webPass are masked as *** in every log line.
 */
package ma.gpsweb.track.tasks;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import ma.gpsweb.track.GPSWebTrack;
import ma.gpsweb.track.R;
import ma.gpsweb.track.core.AppConstants;
import ma.gpsweb.track.core.ConfigManager;
import ma.gpsweb.track.core.JsonMessages;
import ma.gpsweb.track.core.NetworkClient;
import ma.gpsweb.track.core.ServerResponse;

/**
 * Async task for saving some parameters over network.
 */
public class ParamUpdateTask extends AsyncTask<Void, Void, Boolean> {
    GPSWebTrack activity;
    ConfigManager config;
    String paramName;
    String paramValue;
    /**
     * Stays -1 unless the server answered with result code 1, so -1 in the log means no server
     * error code was received.
     */
    int errorCode;
    String errorDescription;

    public ParamUpdateTask(GPSWebTrack ctxt,  ConfigManager confManager, String param, String value) {
        activity = ctxt;
        config = confManager;
        paramName = param;
        paramValue = value;
    }

    @Override
    protected Boolean doInBackground(Void... nothing) {
        String req;
        String serverAnswer;
        ServerResponse serverJson;
        Boolean result = false;

        // Reset on each run, so a reused instance cannot log an older error.
        errorCode = -1;
        Log.i("paramsTask_Act", "doInBgrd... name=" + paramName + " value="+ ("webPass".equals(paramName) ? "***" : paramValue) + " email="+AppConstants.email);
        req = JsonMessages.saveRequest(paramName, paramValue);
        serverAnswer = NetworkClient.postRequest(req);
        // Only null is treated as no answer here; an empty answer goes on to parseResponse.
        if (serverAnswer != null) {
            serverJson = JsonMessages.parseResponse(serverAnswer);
            if (serverJson != null) {
                // Any result code other than 1 counts as success.
                if (serverJson.getResultCode() == 1) {
                    errorCode = serverJson.getErrorCode();
                    errorDescription = serverJson.getErrorDescription();
                } else
                    result = true;
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            switch(paramName) {
                // The local name changes only after the server accepts it. The pending name in
                // mobNameTmp is cleared, and both are saved through ConfigManager.
                case "mobName":
                    Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.mobname_updated), Toast.LENGTH_LONG).show();
                    AppConstants.mobName = paramValue;
                    AppConstants.mobNameTmp = "";
                    config.saveSettings();
                    break;
                // Only a toast; this task leaves AppConstants.password unchanged.
                case "webPass":
                    Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.pass_updated), Toast.LENGTH_LONG).show();
                    break;
            }
        } else {
            Log.i("paramsTask_Act", paramName + "/" + ("webPass".equals(paramName) ? "***" : paramValue) + " is not updated!\ncode=" + errorCode + " desc=" + errorDescription);
            // Only mobName failures reach the user; failures for other names are logged only.
            switch(paramName) {
                case "mobName":
                    Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.mobname_not_updated), Toast.LENGTH_LONG).show();
                    break;
            }
        }

    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onPreExecute() {

    }
}
