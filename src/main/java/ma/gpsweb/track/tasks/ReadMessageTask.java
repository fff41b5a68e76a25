/*
 * Fetches the user's messages in the background. When there are any, it shows them on the
 * read-message form and starts an AcknowledgeMessageTask for their ids. A progress dialog and a
 * disabled read button cover the request, and cancelling the dialog cancels the task. Both
 * onPostExecute and onCancelled enable the button again and dismiss the dialog. Result code 6
 * carries the messages, and the raw payload is kept as the id string passed on for
 * acknowledgement.
 */
package ma.gpsweb.track.tasks;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;

import ma.gpsweb.track.GPSWebTrack;
import ma.gpsweb.track.R;
import ma.gpsweb.track.core.JsonMessages;
import ma.gpsweb.track.core.Message2;
import ma.gpsweb.track.core.NetworkClient;
import ma.gpsweb.track.core.ServerResponse;

public class ReadMessageTask extends AsyncTask<Void, Void, Boolean> {

	int errorCode;
	String errorMessage;

	String request;

	ArrayList<Message2> messages;
	String messageIds;

	ProgressDialog progressDialog;

	GPSWebTrack activity;

	public ReadMessageTask(GPSWebTrack activity, String request) {
		super();
		this.activity = activity;
		this.request = request;

		this.errorCode = -1;
		this.errorMessage = null;
		this.messages = null;

		// Built here rather than passed in, so the cancel listener can reach this task; touching
		// outside the dialog cancels it.
		this.progressDialog = new ProgressDialog(activity, R.style.MyDialogTheme);
		progressDialog
				.setMessage(activity.getResources().getString(R.string.wait));
		progressDialog.setTitle(activity.getResources().getString(
				R.string.app_name));
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// cancel(true) may interrupt the background request, and AsyncTask then calls
				// onCancelled instead of onPostExecute.
				ReadMessageTask.this.cancel(true);
			}
		});

		this.messageIds = null;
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

					return false;
				}

				if (resp.getResultCode() == 6) {
					// For result code 6, a positive message count is taken as messages being
					// present. Zero or less sets code 999, which onPostExecute shows as the
					// no-message dialog rather than an error.
					if (resp.getNbrMsg() > 0) {
						messages = resp.getMsgList();
						messageIds = resp.getRawPayload();
						return true;
					} else {
						errorCode = 999;
						errorMessage = "no message!";
					}
				}
			}
		}

		return false;
	}

	@Override
	public void onCancelled() {

		Button button = (Button) activity.findViewById(R.id.btnReadMsgMenu);
		button.setEnabled(true);
		button.setClickable(true);
		
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	@Override
	public void onPreExecute() {

		if (progressDialog != null)
			progressDialog.show();

		Button button = (Button) activity.findViewById(R.id.btnReadMsgMenu);
		button.setEnabled(false);
		button.setClickable(false);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// A true result still carries whatever getMsgList returned. A null list goes to the
		// failure branch with code -1 and the generic dialog.
		if (result && messages != null) {
			// When showMessages returns false, the current form stays and the failure text is
			// shown with a "-2-" suffix.
			if (activity.readMessages.showMessages(messages, messageIds)) {
				activity.showNextForm(activity.readMessageForm);
				// acknowledge reading of messages
				if (messageIds != null && !"".equals(messageIds)) {
					String request2 = JsonMessages.ackMsgRequest(messageIds);
					if (request2 != null && !"".equals(request2)) {
						AcknowledgeMessageTask ackMsgTask = new AcknowledgeMessageTask(
								activity, request2);
						ackMsgTask.execute();
					} else {
						Toast toast = Toast
								.makeText(activity.getApplicationContext(),
										"Acknowledge messages warning !",
										Toast.LENGTH_LONG);
						toast.show();
					}
				}
			} else {
				activity.showInfoDialog(activity.getResources().getString(
						R.string.cant_read_msg) + "-2-", 0, null);
			}
		} else {
			// Code 999, set in the background step when the count is not positive, is shown as the
			// no-message text. Other codes from the server are shown with their description.
			if (errorCode != -1 && errorMessage != null) {
				if (errorCode != 999)
					activity.showInfoDialog(activity.getResources().getString(
							R.string.cant_read_msg), errorCode, errorMessage);
				else
					activity.showInfoDialog(activity.getResources().getString(
							R.string.no_msg), 0, null);
			} else {
				activity.showInfoDialog(activity.getResources().getString(
						R.string.cant_read_msg), 0, null);
			}
		}
		
		Button button = (Button) activity.findViewById(R.id.btnReadMsgMenu);
		button.setEnabled(true);
		button.setClickable(true);
		
		if (progressDialog != null)
			progressDialog.dismiss();

	}
}
