/*
 * Checks what the app shows at launch: the policy dialog over the register form on a first start,
 * and what declining it or lacking a device id does. It also checks that settings saved at sign-in
 * bring the next start back signed in, on the menu form. The tests use the sign-in, reset and
 * dialog helpers that JobTestBase provides; a resetProcess followed by host.start stands for the
 * app being ended and launched again.
 */
package ma.gpsweb.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import java.util.Locale;

import org.junit.Test;

import host.Host;
import ma.gpsweb.track.core.AppConstants;

public class StartTest extends JobTestBase {

    @Test
    public void firstStartShowsPolicyOverRegisterFormAndBackGoesToLogin() {
        app = host.start();
        assertEquals(app.getString(R.string.firstUse), dialogMessage());
        assertEquals(View.VISIBLE, app.registerForm.getVisibility());
        // The device id is read during the first start, before any sign-in.
        assertFalse("device id taken", AppConstants.imei.isEmpty());

        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog().isShowing());
        assertFalse(app.isFinishing());
        // Once the policy is accepted, back on the register form switches to the login form
        // instead of ending the activity.
        app.onBackPressed();
        assertEquals(View.VISIBLE, app.loginForm.getVisibility());
        assertEquals(View.GONE, app.registerForm.getVisibility());
    }

    @Test
    public void deviceWithOnlyThePlaceholderMacGetsNoIdAndCannotSignIn() {
        // With no id from the telephony service, AppConstants.imei stays empty and signing in ends
        // on the cant_get_imei dialog.
        Host.setDeviceId(null);
        signIn();
        assertEquals("", AppConstants.imei);
        assertEquals(app.getString(R.string.cant_get_imei), dialogMessage());
    }

    @Test
    public void decliningThePolicyFinishes() {
        app = host.start();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(app.isFinishing());
    }

    @Test
    public void settingsSavedAtSignInAreLoadedAndSignInAgainAtTheNextStart() {
        signIn();
        long mobId = AppConstants.mobId;
        // Language and logged-in state are set after sign-in, so the next start must read them
        // back from storage. fr has to reach both the default locale and the resources'
        // configuration.
        AppConstants.language = "fr";
        app.setLoggedIn(true);
        resetProcess();

        app = host.start();
        assertEquals("a@x.com", AppConstants.email);
        assertEquals("secret1", AppConstants.password);
        assertEquals("phoneA", AppConstants.mobName);
        assertEquals(mobId, AppConstants.mobId);
        assertEquals("fr fr", Locale.getDefault().getLanguage() + " "
                + app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(View.VISIBLE, app.menuForm.getVisibility());
    }

    @Test
    public void settingsOfAnotherReleaseStartRegistration() {
        signIn();
        // commit writes synchronously, so the value is stored before the reset. Writing 2 as
        // confFileRelease is enough to make the next start show the register form and the policy
        // again, as on a first use.
        app.getSharedPreferences(AppConstants.settingsPrefsName, 0).edit()
                .putString("confFileRelease", "2").commit();
        resetProcess();

        app = host.start();
        assertEquals(View.VISIBLE, app.registerForm.getVisibility());
        assertEquals(app.getString(R.string.firstUse), dialogMessage());
    }
}
