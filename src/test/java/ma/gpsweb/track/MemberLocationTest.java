/*
 * Tests finding a member's location. Mobile A registers, mobile B joins the account and can post a
 * fix, then A asks for B's position from the member-location form. One test expects a map with a
 * marker, the other the server's error.
 */
package ma.gpsweb.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

public class MemberLocationTest extends JobTestBase {

    /** A signs in after B joined; with a position, B posted one. */
    private void signInWithB(boolean bHasPosition) throws Exception {
        register("a@x.com");
        JSONObject b = new JSONObject(joinB());
        if (bHasPosition) {
            // B's fix uses the webId and mobId from its join reply, with one point carrying a
            // latitude, a longitude, an altitude of 50, a speed of 40, a timestamp and session 1.
            post("{\"request\":\"GpsData\",\"webId\":" + b.getLong("webId") + ",\"mobId\":" + b.getLong("mobId")
                    + ",\"list\":[{\"lan\":\"33.5731\",\"lon\":\"-7.5898\",\"alt\":\"50\",\"sp\":\"40\","
                    + "\"ts\":1797400000,\"session\":1}]}");
        }
        // Dismisses the dialog that registration left showing, then signs in from the filled login
        // form.
        answer(DialogInterface.BUTTON_POSITIVE);
        click(R.id.email_sign_in_button);
        click(R.id.btnFindMbr);
        assertEquals(View.VISIBLE, app.memberLocationForm.getVisibility());
        ((Spinner) app.findViewById(R.id.mobilesListMbrLoc)).setSelection(1);
        click(R.id.btnGetMbrLocation);
    }

    @Test
    public void memberLocationShowsMarkerOnMap() throws Exception {
        signInWithB(true);
        View map = app.findViewById(R.id.mbr_loc_map);
        assertEquals(View.VISIBLE, map.getVisibility());
        String shown = ((TextView) map).getText().toString();
        // The fix posted above is shown both as the map centre and as B's marker, with the speed
        // in km/h and the altitude in metres.
        assertTrue(shown, shown.startsWith("Map at 33.5731,-7.5898\nMarker phoneB at 33.5731,-7.5898: 40 km/h 50m "));
        assertTrue(app.findViewById(R.id.btnGetMbrLocation).isEnabled());
    }

    @Test
    public void memberWithoutPositionShowsServerError() throws Exception {
        signInWithB(false);
        assertTrue(dialogMessage(), dialogMessage().startsWith(app.getString(R.string.cant_get_mbr_loc)));
        // With no fix posted, the server's code 66 appears in the cant_get_mbr_loc dialog and the
        // map stays hidden.
        assertTrue(dialogMessage(), dialogMessage().contains("66"));
        assertEquals(View.GONE, app.findViewById(R.id.mbr_loc_map).getVisibility());
    }
}
