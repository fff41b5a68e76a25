/*
 * Posts a prepared send-message request in the background while the send button is disabled.
 * Result code 5 counts as success: a positive new-message count goes to the activity, and
 * onPostExecute goes back one form and shows a success toast. Result code 1 keeps the server's
 * code and text for the failure dialog. Other outcomes show the failure text alone.
 */
package ma.gpsweb.track.tasks;

import android.os.AsyncTask;
import android.widget.Button;
import android.widget.Toast;

import ma.gpsweb.track.GPSWebTrack;
import ma.gpsweb.track.R;
import ma.gpsweb.track.core.JsonMessages;
import ma.gpsweb.track.core.NetworkClient;
import ma.gpsweb.track.core.ServerResponse;

public class SendMessageTask extends AsyncTask<Void, Void, Boolean> {

	int errorCode;
	String errorMessage;

	String request;

	GPSWebTrack activity;

	public SendMessageTask(GPSWebTrack activity, String request) {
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

		// A null or empty body skips parsing and fails with errorCode still -1.
		if (response != null && !"".equals(response)) {
			resp = JsonMessages.parseResponse(response);
			if (resp != null) {
				// result code 1: server reported an error
				if (resp.getResultCode() == 1) {
					errorCode = resp.getErrorCode();
					errorMessage = resp.getErrorDescription();

					return false;
				}

				if (resp.getResultCode() == 5) {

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
		Button button = (Button) activity.findViewById(R.id.btnSendMsgMenu);
		button.setEnabled(true);
		button.setClickable(true);
	}

	@Override
	public void onPreExecute() {
		// onPostExecute enables the button again on any result, and onCancelled does the same, so
		// every end of the task restores it.
		Button button = (Button) activity.findViewById(R.id.btnSendMsgMenu);
		button.setEnabled(false);
		button.setClickable(false);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			// Going back first means the toast appears over the previous form.
			activity.goBackForm();
			Toast toast = Toast.makeText(activity.getApplicationContext(),
					activity.getResources().getString(R.string.send_msg_success), Toast.LENGTH_LONG);
			toast.show();
		} else {
			if (errorCode != -1 && errorMessage != null) {
				activity.showInfoDialog(activity.getResources().getString(R.string.cant_send_msg),
						errorCode, errorMessage);
			} else {
				activity.showInfoDialog(activity.getResources().getString(R.string.cant_send_msg), 
						0, null);
			}
		}

		Button button = (Button) activity.findViewById(R.id.btnSendMsgMenu);
		button.setEnabled(true);
		button.setClickable(true);
	}
}
