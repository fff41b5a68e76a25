/*
 * Logs the device in to the web service in the background and sets up the logged-in state.
 * doInBackground maps the task mode to a login mode and calls login. login checks the stored IMEI
 * and posts the init request. On success it copies the web id, mobile id, mobile list, name and
 * session into AppConstants and restarts the service checker. onPostExecute then either starts the
 * poll timer and shows the menu, or picks a dialog from errorCode and returns to the login form.
 */
package ma.gpsweb.track.tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.TextView;

import java.util.Timer;

import ma.gpsweb.track.GPSWebTrack;
import ma.gpsweb.track.R;
import ma.gpsweb.track.core.AppConstants;
import ma.gpsweb.track.core.JsonMessages;
import ma.gpsweb.track.core.NetworkClient;
import ma.gpsweb.track.core.ServerResponse;

public class LoginTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Local codes for failures found before any server error exists; onPostExecute matches them to
	 * fixed dialog texts.
	 */
	private static int errorNoImei = 199;
	private static int errorNetwork = 198;
	private static int errorBadResponse = 197;

	int errorCode;
	String errorText;
	int mode;

	ProgressDialog progressDialog;

	GPSWebTrack activity;

	public LoginTask(GPSWebTrack activity, ProgressDialog progressDialog,
			int mode) {
		super();
		this.activity = activity;
		this.progressDialog = progressDialog;
		this.mode = mode;
	}

	private boolean login(int mode) {

		if ("".equals(AppConstants.imei)) {
			errorCode = errorNoImei;
			return false;
		}

		if (!"".equals(AppConstants.email)) {
			// Views cannot be touched from the background thread, so filling the email and
			// password fields is posted to the UI thread.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					((TextView) activity.findViewById(R.id.email))
							.setText(AppConstants.email);
					((TextView) activity.findViewById(R.id.password))
							.setText(AppConstants.password);
				}
			});
		}

		String request = JsonMessages.initRequest(mode);
		String response = NetworkClient.postRequest(request);
		ServerResponse resp = null;

		if (response == null) {
			errorCode = errorNetwork;
			return false;
		}

		resp = JsonMessages.parseResponse(response);
		if (resp == null) {
			errorCode = errorBadResponse;
			return false;
		}

		// result code 1: server reported an error
		if (resp.getResultCode() == 1) {
			this.errorCode = resp.getErrorCode();
			this.errorText = resp.getErrorDescription();
			return false;
		}

		// webId is stored before mobId is checked. A reply with a valid web id but no mobile id
		// therefore still updates it, then fails with errorCode -1.
		if (resp.getWebId() <= 0) {
			return false;
		} else {
			AppConstants.webId = resp.getWebId();
		}

		if (resp.getMobId() <= 0) {
			return false;
		}

		AppConstants.mobId = resp.getMobId();

		AppConstants.mobList = resp.getMobiles();
		activity.fillMobileSpinners(AppConstants.mobList);

		if (resp.getMobName() != null
				&& !"".equals(resp.getMobName())
				&& !resp.getMobName().equals(AppConstants.mobName))
			AppConstants.mobName = resp.getMobName();

		long lastSessionFromServer = resp.getSession();
		// initial state, set the session Id
		if (mode == 1) {
			// Login mode 1 takes the server session as is, with a negative value mapped to 0.
			// Other modes only raise it: with local 5, server 3 keeps 5 and server 7 gives 7.
			if (lastSessionFromServer < 0) {
				AppConstants.session = 0;
			} else {
				AppConstants.session = resp.getSession();
			}
		}
		// set session only if newer
		else {
			if (lastSessionFromServer > AppConstants.session)
				AppConstants.session = resp.getSession();
		}

		if ("".equals(AppConstants.password)) {
			AppConstants.password = "123456";
		}

		// re-start service checker
		activity.getServiceChecker().restart();

		if (resp.getNbrMsg() > 0) {
			activity.showNewMessageAlert(resp.getNbrMsg());
		}
		return true;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		errorCode = -1;

		if (AppConstants.email == null || "".equals(AppConstants.email))
			return false;

		// Task modes 1, 3 and 4 run login mode 2, and task mode 2 runs login mode 1. Mode 4 first
		// clears the logged-in flag. Any other value fails with errorCode -1.
		switch (this.mode) {
		case 1:
			return login(2);
		case 2:
			return login(1);
		case 3:
			return login(2);
		case 4:
			activity.setLoggedIn(false);
			return login(2);
		default:
			return false;
		}
	}

	@Override
	public void onCancelled() {
		if (progressDialog != null)
			progressDialog.dismiss();
		activity.switchForm(activity.loginForm, null, null);
	}

	@Override
	public void onPreExecute() {
		if (progressDialog != null)
			progressDialog.show();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			activity.setLoggedIn(true);

			try {
				activity.pollTimer = new Timer();
				// pollPeriod is both the first delay and the repeat interval. Any exception from
				// scheduling is swallowed, so the rest of the login steps still run.
				activity.pollTimer.schedule(activity.pollTask,
						GPSWebTrack.pollPeriod, GPSWebTrack.pollPeriod);
			} catch (Exception e) {
			}

			activity.switchForm(activity.menuForm, null, null);

			if (!"".equals(AppConstants.mobNameTmp)) {
				activity.saveParam("mobName", AppConstants.mobNameTmp);
			} else {
				if ("".equals(AppConstants.mobName) || AppConstants.imei.equals(AppConstants.mobName))
					activity.showMobileNameDialog();
			}

			activity.refreshSignInMenu();

			activity.sendOfflinePositions(false);
		} else {
			// errorCode -1 covers the failures that set no code: an empty email, non-positive ids
			// and an unrecognised mode.
			if (errorCode == -1) {
				activity.showInfoDialog(activity.getResources().getString(
						R.string.cant_connect_to_web), 0, null);
				activity.switchForm(activity.loginForm, null, null);
			} else if (errorCode == errorNoImei) {
				activity.showInfoDialog(activity.getResources().getString(
						R.string.cant_get_imei), 0, null);
				activity.switchForm(activity.loginForm, null, null);
			} else if (errorCode == errorNetwork) {
				activity.showInfoDialog(activity.getResources().getString(
						R.string.network_problem), 0, null);
				activity.switchForm(activity.loginForm, null, null);
			} else if (errorCode == errorBadResponse) {
				activity.showInfoDialog(activity.getResources().getString(
						R.string.wrong_web_response), 0, null);
				activity.switchForm(activity.loginForm, null, null);
			} else {
				activity.showInfoDialog(activity.getResources().getString(
						R.string.init_error), errorCode, errorText);
				// Server error 60 resets the permission helper and opens the register form instead
				// of the login form.
				if (errorCode == 60) {
					activity.permissionHelper.reset();
					activity.switchForm(activity.registerForm,
							activity.loginForm, null);
				} else {
					activity.switchForm(activity.loginForm, null, null);
				}
			}
		}

		if (progressDialog != null)
			progressDialog.dismiss();
	}

}
