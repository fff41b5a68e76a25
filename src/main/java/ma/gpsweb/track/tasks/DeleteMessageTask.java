/*
 * Posts a delete-messages request in the background while the delete button is disabled. Result
 * code 7 counts as success: the deleted count is kept, and a positive new-message count is passed
 * to the activity. onPostExecute then goes back one form and shows the count with the success
 * text. Result code 1 keeps the server error for the failure dialog. Every other outcome shows the
 * failure text alone.
 */
package ma.gpsweb.track.tasks;

import android.os.AsyncTask;
import android.widget.Button;

import ma.gpsweb.track.GPSWebTrack;
import ma.gpsweb.track.R;
import ma.gpsweb.track.core.JsonMessages;
import ma.gpsweb.track.core.NetworkClient;
import ma.gpsweb.track.core.ServerResponse;

public class DeleteMessageTask extends AsyncTask<Void, Void, Boolean> {

	int errorCode;
	String errorMessage;
	/**
	 * Stays 0 unless a result-code-7 response sets it.
	 */
	int deletedCount;

	String request;

	GPSWebTrack activity;

	public DeleteMessageTask(GPSWebTrack activity, String request) {
		super();
		this.activity = activity;
		this.request = request;

		errorCode = -1;
		errorMessage = null;
		deletedCount = 0;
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
					errorMessage = resp.getErrorDescription();
				} else if (resp.getResultCode() == 7) {
					// For result code 7 nbrAffected carries the number of deleted messages,
					// e.g. 3 gives "3 " followed by the success text.
					deletedCount = resp.getNbrAffected();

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
		Button button = (Button) activity.findViewById(R.id.btnDeleteReadMsg);
		button.setEnabled(true);
		button.setClickable(true);
	}

	@Override
	public void onPreExecute() {
		// Disabled before the request, so a second delete cannot be started while one is running.
		// onPostExecute and onCancelled both enable it again.
		Button button = (Button) activity.findViewById(R.id.btnDeleteReadMsg);
		button.setEnabled(false);
		button.setClickable(false);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			activity.goBackForm();
			activity.showInfoDialog(
					deletedCount
							+ " "
							+ activity.getResources().getString(
									R.string.del_msg_success), 0, null);
		} else {
			if (errorCode != -1 && errorMessage != null) {
				activity.showInfoDialog(activity.getResources().getString(
						R.string.cant_del_msg), errorCode, errorMessage);
			} else {
				activity.showInfoDialog(activity.getResources().getString(
						R.string.cant_del_msg), 0, null);
			}
		}

		Button button = (Button) activity.findViewById(R.id.btnDeleteReadMsg);
		button.setEnabled(true);
		button.setClickable(true);

	}
}
