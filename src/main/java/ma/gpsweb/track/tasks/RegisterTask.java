/*
 * Submits an account subscription with the given name, city and country in the background, behind
 * an optional progress dialog. Any parsed response whose result code is not 1 counts as success: a
 * done dialog is shown, the stored login fields are filled and the form goes back one step. On
 * failure the dialog shows resultCode and resultMessage.
 */
package ma.gpsweb.track.tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.TextView;

import ma.gpsweb.track.GPSWebTrack;
import ma.gpsweb.track.R;
import ma.gpsweb.track.core.AppConstants;
import ma.gpsweb.track.core.JsonMessages;
import ma.gpsweb.track.core.NetworkClient;
import ma.gpsweb.track.core.ServerResponse;

public class RegisterTask extends AsyncTask<Void, Void, Boolean> {

	int resultCode;
	String resultMessage;

	String accountName;
	String city;
	String country;

	ProgressDialog progressDialog;

	GPSWebTrack activity;

	public RegisterTask(GPSWebTrack activity, ProgressDialog progressDialog,
			String accountName, String city, String country) {
		super();
		this.activity = activity;
		this.progressDialog = progressDialog;

		this.accountName = accountName;
		this.city = city;
		this.country = country;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Reset on each run. A null response returns with this -1 and a null message, and the
		// failure dialog shows them as they are.
		resultCode = -1;

		String request = JsonMessages.subscribeRequest(accountName, city,
				country);
		String response = NetworkClient.postRequest(request);

		ServerResponse resp;

		if (response == null) {
			return false;
		}

		resp = JsonMessages.parseResponse(response);
		if (resp == null) {
			// A response that cannot be parsed is reported as a network problem with the local
			// code 190.
			resultMessage = activity.getResources().getString(
					R.string.network_problem);
			resultCode = 190;
			return false;
		}

		// result code 1: server reported an error
		if (resp.getResultCode() == 1) {
			this.resultCode = resp.getErrorCode();
			this.resultMessage = resp.getErrorDescription();
			return false;
		}

		// No specific success code is checked here; reaching this point is enough.
		return true;
	}

	@Override
	public void onCancelled() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	@Override
	public void onPreExecute() {
		if (progressDialog != null)
			progressDialog.show();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			activity.showInfoDialog(activity.getResources().getString(
					R.string.registration_done), 0, null);
			// The login fields are filled from AppConstants, where Register stored them.
			if (!"".equals(AppConstants.email)) {
				((TextView) activity.findViewById(R.id.email))
						.setText(AppConstants.email);
				((TextView) activity.findViewById(R.id.password))
						.setText(AppConstants.password);
			}
			activity.goBackForm();
		} else {
			activity.showInfoDialog(activity.getResources().getString(
					R.string.cant_register), resultCode, resultMessage);
		}

		if (progressDialog != null)
			progressDialog.dismiss();
	}
}
