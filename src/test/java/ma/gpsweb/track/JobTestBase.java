/*
 * Base class for the tests. It starts a new host for every test and gives subclasses helpers to
 * type, click and answer dialogs the way a user does, and to read the text of dialogs and toasts.
 * Most helpers call host.settle after acting, so a test can assert on the result straight away.
 */
package ma.gpsweb.track;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import host.Host;
import ma.gpsweb.track.core.AppConstants;
import ma.gpsweb.track.core.NetworkClient;

/** Runs the app in its host against the web service stand-in, as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    protected Host host;
    protected GPSWebTrack app;

    @Before
    public void startHost() throws Exception {
        // Runs before the host is built, because the static fields keep their values from one test
        // to the next within the same JVM.
        resetProcess();
        host = new Host();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** A new process: the statics that the app's code keeps take their first values again. */
    protected static void resetProcess() {
        AppConstants.email = "";
        AppConstants.password = "";
        AppConstants.mobName = "";
        AppConstants.mobNameTmp = "";
        AppConstants.imei = "";
        AppConstants.webId = 0;
        AppConstants.mobId = 0;
        AppConstants.session = 0;
        AppConstants.mobList = null;
        AppConstants.sendInterval = 5;
        AppConstants.sameSession = false;
        AppConstants.screenOn = false;
        AppConstants.showMap = false;
        AppConstants.speedUnit = "kph";
        AppConstants.altUnit = "m";
        AppConstants.language = "en";
    }

    /** First start: accepts the policy and registers account acme with this mobile, phoneA. */
    protected void register(String email) {
        // Every call starts a new app and replaces the current one, so a test that calls register
        // loses the activity it had before.
        app = host.start();
        answer(DialogInterface.BUTTON_POSITIVE);
        type(R.id.reg_account_name, "acme");
        type(R.id.reg_name, "phoneA");
        type(R.id.reg_email, email);
        type(R.id.reg_email2, email);
        type(R.id.reg_password, "secret1");
        type(R.id.reg_password2, "secret1");
        type(R.id.reg_city, "Rabat");
        type(R.id.reg_country, "Morocco");
        click(R.id.btnRegister);
    }

    /** Registers, then signs in from the login form that registration leaves filled. */
    protected void signIn() {
        register("a@x.com");
        answer(DialogInterface.BUTTON_POSITIVE);
        // The login fields are already filled by registration, so a click is enough to sign in.
        click(R.id.email_sign_in_button);
    }

    /** Mobile B joins account a@x.com over the protocol; returns its reply. */
    protected String joinB() {
        // Uses the registered account's credentials with a second device id. The reply carries
        // that mobile's webId and mobId.
        return post("{\"request\":\"InitEmailPass\",\"email\":\"a@x.com\",\"passwd\":\"secret1\","
                + "\"imei\":\"B1\",\"mobName\":\"phoneB\"}");
    }

    protected String post(String json) {
        // Goes through the app's own network client, so it reaches whichever server URL is
        // current.
        return NetworkClient.postRequest(json);
    }

    protected void type(int id, String text) {
        ((TextView) app.findViewById(id)).setText(text);
    }

    protected void click(int id) {
        app.findViewById(id).performClick();
        // Settles the host after each click, before the test's next assertion.
        host.settle();
    }

    protected String text(int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    /** Presses a button of the dialog that shows. */
    protected void answer(int button) {
        // Acts on the most recent alert dialog, which may be one that is already dismissed.
        dialog().getButton(button).performClick();
        host.settle();
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
