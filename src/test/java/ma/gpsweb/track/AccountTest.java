/*
 * Tests the account flows end to end through the app's own views: registration with a field error,
 * sign-in and sign-out, and the four ways sign-in can fail. Each test drives the activity started
 * by the host and reads back the dialogs and forms that result.
 */
package ma.gpsweb.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import host.Host;

public class AccountTest extends JobTestBase {

    @Test
    public void registerShowsFieldErrorThenRegistrationDoneAndLoginFilled() {
        app = host.start();
        // Accepts the first dialog shown at start, before anything is typed into the form.
        answer(DialogInterface.BUTTON_POSITIVE);
        // The space makes the account name fail the alphanumeric check, so the field shows an
        // error and no request is made.
        type(R.id.reg_account_name, "ac me");
        click(R.id.btnRegister);
        assertEquals(app.getString(R.string.error_alphanum),
                ((android.widget.EditText) app.findViewById(R.id.reg_account_name)).getError().toString());

        register("a@x.com");
        assertEquals(app.getString(R.string.registration_done), dialogMessage());
        assertEquals(View.VISIBLE, app.loginForm.getVisibility());
        assertEquals("a@x.com", text(R.id.email));
        assertEquals("secret1", text(R.id.password));
        // Joining the new account over the protocol returns a reply with type 2, which shows that
        // the account exists.
        assertTrue("account created", joinB().contains("\"type\":2"));
    }

    @Test
    public void signInOpensMenuFillsSpinnersAndAsksUnnamedMobileForName() {
        // The account is created over the protocol before the app starts, so the app's own mobile
        // first signs in with no name and is then asked for one.
        post("{\"request\":\"Subscribe\",\"email\":\"a@x.com\",\"password\":\"secret1\",\"imei\":\"B1\","
                + "\"mobName\":\"phoneB\",\"account\":\"acme\"}");
        app = host.start();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Back on the register form returns to the login form, because onCreate set loginForm as
        // its back target.
        app.onBackPressed();
        type(R.id.email, "a@x.com");
        type(R.id.password, "secret1");
        click(R.id.email_sign_in_button);

        assertEquals(View.VISIBLE, app.menuForm.getVisibility());
        // The full list has three names, and the member list has two once the name under key "0"
        // is dropped.
        assertEquals(3, ((Spinner) app.findViewById(R.id.mobilesList)).getCount());
        assertEquals(2, ((Spinner) app.findViewById(R.id.mobilesListMbrLoc)).getCount());
        assertEquals(app.getString(R.string.mob_name), shadowTitle());
        RoboMenu menu = new RoboMenu(app);
        app.onCreateOptionsMenu(menu);
        app.onPrepareOptionsMenu(menu);
        assertEquals(app.getString(R.string.sign_out), menu.getItem(0).getTitle().toString());

        // Item 0 is sign-in, now titled sign-out, so selecting it signs out and shows the login
        // form.
        app.onOptionsItemSelected(menu.getItem(0));
        assertEquals(View.VISIBLE, app.loginForm.getVisibility());
    }

    @Test
    public void signInErrorPathsAreToldApart() throws Exception {
        register("a@x.com");
        answer(DialogInterface.BUTTON_POSITIVE);
        type(R.id.password, "wrongpw");
        click(R.id.email_sign_in_button);
        // A wrong password gives init_error with code 62 and leaves the login form showing.
        assertTrue(dialogMessage(), dialogMessage().startsWith(app.getString(R.string.init_error)));
        assertTrue(dialogMessage(), dialogMessage().contains("62"));
        assertEquals(View.VISIBLE, app.loginForm.getVisibility());

        type(R.id.email, "nobody@x.com");
        type(R.id.password, "secret1");
        click(R.id.email_sign_in_button);
        // An unknown email gives code 60 and opens the register form.
        assertTrue(dialogMessage().contains("60"));
        assertEquals(View.VISIBLE, app.registerForm.getVisibility());
        app.onBackPressed();

        // Port 0 lets the system pick a free port. The server answers every request with a 200 and
        // the body "oops", which is not valid JSON.
        HttpServer garbage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        garbage.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("oops".getBytes());
            exchange.close();
        });
        garbage.start();
        Host.setServerUrl("http://127.0.0.1:" + garbage.getAddress().getPort() + "/");
        click(R.id.email_sign_in_button);
        // An unparsable reply is reported as wrong_web_response.
        assertEquals(app.getString(R.string.wrong_web_response), dialogMessage());

        garbage.stop(0);
        // With the server stopped, the request fails and network_problem is shown instead.
        click(R.id.email_sign_in_button);
        assertEquals(app.getString(R.string.network_problem), dialogMessage());
        // Points the app back at the host's server for the tests that run after this one.
        Host.setServerUrl(host.serverUrl);
    }

    private static String shadowTitle() {
        return org.robolectric.Shadows.shadowOf(dialog()).getTitle().toString();
    }
}
