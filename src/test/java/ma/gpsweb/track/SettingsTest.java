package ma.gpsweb.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import ma.gpsweb.track.core.AppConstants;
import ma.gpsweb.track.core.JsonMessages;

public class SettingsTest extends JobTestBase {

    /**
     * Each call builds a new menu and runs both callbacks, so checked states reflect the settings
     * as they are at that moment.
     */
    private RoboMenu menu() {
        RoboMenu menu = new RoboMenu(app);
        app.onCreateOptionsMenu(menu);
        app.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Presses the options menu item with this title; with text, enters it in its dialog. */
    private void menu(int title, String text) {
        RoboMenu menu = menu();
        for (int i = 0; i < menu.size(); i++) {
            // Titles are compared as strings and the loop does not stop at a match, so every item
            // with that title is selected. A title that matches nothing still leads to the settle
            // below.
            if (app.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                app.onOptionsItemSelected(menu.getItem(i));
            }
        }
        host.settle();
        if (text != null) {
            // The dialog's custom view is cast to EditText, so text may only be given for items
            // whose dialog is a single text field.
            EditText field = (EditText) shadowOf(dialog()).getView();
            field.setText(text);
            answer(DialogInterface.BUTTON_POSITIVE);
        }
    }

    private String mobilesOnServer() throws Exception {
        return new JSONObject(joinB()).getJSONObject("mobiles").toString();
    }

    @Test
    public void renameMobileIsSavedOnServerAndKeptAcrossStarts() throws Exception {
        signIn();
        // The space fails the alphanumeric check, so the name is refused with the error_alphanum
        // toast.
        menu(R.string.mob_name, "bad name");
        assertEquals(app.getString(R.string.error_alphanum), toast());
        menu(R.string.mob_name, "phoneA2");
        assertEquals(app.getString(R.string.mobname_updated), toast());
        // The quotes make the match a whole JSON string, so a longer name that only begins with
        // phoneA2 would not pass.
        assertTrue(mobilesOnServer(), mobilesOnServer().contains("\"phoneA2\""));

        // A reset and a new start show that the name is read back from storage, with mobNameTmp
        // left empty.
        resetProcess();
        app = host.start();
        assertEquals("phoneA2", AppConstants.mobName);
        assertEquals("", AppConstants.mobNameTmp);
    }

    @Test
    public void webPasswordIsSaved() {
        signIn();
        menu(R.string.web_pass, "web1234");
        assertEquals(app.getString(R.string.pass_updated), toast());
    }

    @Test
    public void menuSettingsAreSavedReadBackAndActedOn() throws Exception {
        signIn();
        // Items given no text are toggles, and one press each switches these five from unchecked
        // to checked.
        menu(R.string.show_map, null);
        menu(R.string.screen_on, null);
        menu(R.string.speed_mph, null);
        menu(R.string.alt_feet, null);
        menu(R.string.same_session, null);
        menu(R.string.send_interval, "3");
        resetProcess();

        app = host.start();
        RoboMenu menu = menu();
        // The loop starts at 1 and skips the first item. Every later item must be checked exactly
        // when it is checkable, so all toggles are still on after the restart.
        for (int i = 1; i < menu.size(); i++) {
            assertEquals(menu.getItem(i).getTitle().toString(), menu.getItem(i).isCheckable(), menu.getItem(i).isChecked());
        }
        // The saved interval of 3 comes back as the delay field of a position request built from
        // one empty point.
        assertEquals(3, new JSONObject(JsonMessages.gpsDataRequest(new JSONArray("[{}]"))).getInt("delay"));

        click(R.id.btnStartGpsMenu);
        // The screen_on setting shows only once tracking starts, as FLAG_KEEP_SCREEN_ON on the
        // activity's window.
        assertTrue("screen kept on", (app.getWindow().getAttributes().flags
                & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setAltitude(100);
        location.setSpeed(10);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        host.settle();
        // 100 m is 328.08 ft, shown as 328. 10 m/s is 22.37 mph, shown as 22 with the mph unit
        // instead of km/h.
        assertEquals("328 " + app.getString(R.string.unit_feet), text(R.id.gps_altitude));
        assertEquals("22", text(R.id.gps_speed));
        assertEquals(app.getString(R.string.unit_mph), text(R.id.gps_speed_unit));
    }
}
