/*
 * Sends a prepared acknowledge request to the server off the UI thread and reports only failures.
 * Result code 8 counts as success, and a positive pending-message count is passed to the activity.
 * Result code 1 keeps the server's error code and text, which onPostExecute puts into a long
 * toast. Every other outcome gives the generic warning toast.
 */
package ma.gpsweb.track.tasks;

import android.os.AsyncTask;
import android.widget.Toast;

import ma.gpsweb.track.GPSWebTrack;
import ma.gpsweb.track.core.JsonMessages;
import ma.gpsweb.track.core.NetworkClient;
import ma.gpsweb.track.core.ServerResponse;

public class AcknowledgeMessageTask extends AsyncTask<Void, Void, Boolean> {

	int errorCode;
	String errorMessage;

	String request;

	GPSWebTrack activity;

	public AcknowledgeMessageTask(GPSWebTrack activity, String request) {
		super();
		this.activity = activity;
		this.request = request;

		this.errorCode = -1;
		this.errorMessage = null;

	}

	@Override
	protected Boolean doInBackground(Void... params) {
		String response = NetworkClient.postRequest(request);
		ServerResponse resp;

		// A null or empty body skips parsing and ends as a plain failure, with errorCode still -1.
		if (response != null && !"".equals(response)) {
			resp = JsonMessages.parseResponse(response);
			if (resp != null) {
				// result code 1: server reported an error
				if (resp.getResultCode() == 1) {
					errorCode = resp.getErrorCode();
					errorMessage = resp.getErrorDescription();

					return false;
				}

				if (resp.getResultCode() == 8) {
					if (resp.getNbrMsg() > 0) {
						activity.showNewMessageAlert(resp.getNbrMsg());
					}
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public void onCancelled() {
	}

	@Override
	public void onPreExecute() {
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (!result) {
			// Both fields are set together only by the result-code-1 branch. For example, code 5
			// with text "x" shows "Acknowledge messages warning 5:x".
			if (errorCode != -1 && errorMessage != null) {
				Toast toast = Toast.makeText(activity.getApplicationContext(),
						"Acknowledge messages warning " + errorCode + ":"
								+ errorMessage, Toast.LENGTH_LONG);
				toast.show();
			} else {
				Toast toast = Toast.makeText(activity.getApplicationContext(),
						"Acknowledge messages warning !", Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}
}
