/*
 * The start: Robolectric, the host, launches GPSWebTrack against the tracking web service
 * stand-in, then takes a user's actions from standard input, one a line (see README.md), printing
 * after each the form that shows, its texts, dialogs and toasts. At the end, the screen is saved
 * as target/screen.png.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;

import ma.gpsweb.track.GPSWebTrack;
import ma.gpsweb.track.core.NetworkClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private Host host;
    private GPSWebTrack app;
    private int toasts = 0;

    @Test
    public void run() throws Exception {
        host = new Host();
        System.out.println("tracking web service stand-in at " + host.serverUrl);
        app = host.start();
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                command(line.split(" +", 3));
                host.settle();
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            show();
        }
        shot("target/screen.png");
        host.stop();
    }

    private void command(String[] w) throws Exception {
        switch (w[0]) {
            case "type":
                ((TextView) find(w[1])).setText(w.length > 2 ? w[2] : "");
                break;
            case "click":
                find(w[1]).performClick();
                break;
            case "pick": {
                Spinner spinner = (Spinner) find(w[1]);
                for (int i = 0; i < spinner.getCount(); i++) {
                    if (spinner.getItemAtPosition(i).toString().equals(w[2])) {
                        spinner.setSelection(i);
                    }
                }
                break;
            }
            case "back":
                app.onBackPressed();
                break;
            case "menu": {
                // A fresh menu is built and both callbacks run for every command. On a device, the
                // framework creates the menu once and calls onPrepareOptionsMenu each time it
                // opens.
                RoboMenu menu = new RoboMenu(app);
                app.onCreateOptionsMenu(menu);
                app.onPrepareOptionsMenu(menu);
                String title = line(w, 1);
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (title.isEmpty()) {
                        System.out.println("  " + (item.isChecked() ? "[x] " : item.isCheckable() ? "[ ] " : "") + item.getTitle());
                    } else if (title.contentEquals(item.getTitle())) {
                        app.onOptionsItemSelected(item);
                    }
                }
                break;
            }
            case "dialog": {
                // dialog ok|no [text typed in the dialog's field first]
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (w.length > 2) {
                    textViews(dialog.getWindow().getDecorView(), w[2]);
                }
                ((AlertDialog) dialog).getButton("no".equals(w[1]) ? DialogInterface.BUTTON_NEGATIVE
                        : DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            }
            case "fix": {
                // fix LAT LON [ALTITUDE_M [SPEED_M_PER_S]]
                Location location = new Location(LocationManager.GPS_PROVIDER);
                String[] v = line(w, 1).split(" +");
                location.setLatitude(Double.parseDouble(v[0]));
                location.setLongitude(Double.parseDouble(v[1]));
                location.setAltitude(v.length > 2 ? Double.parseDouble(v[2]) : 0);
                location.setSpeed(v.length > 3 ? Float.parseFloat(v[3]) : 0);
                // The fix is stamped with System.nanoTime, whose origin is arbitrary. On a device,
                // elapsedRealtimeNanos counts from boot.
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(System.nanoTime());
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
                break;
            }
            case "wait":
                host.run((long) (Double.parseDouble(w[1]) * 1000));
                break;
            case "server":
                if ("stop".equals(w[1])) {
                    host.server.stop();
                } else {
                    host.server.start(new URL(host.serverUrl).getPort());
                }
                break;
            case "post":
                // a request of another mobile, over the same protocol
                System.out.println("  " + NetworkClient.postRequest(line(w, 1)));
                break;
            case "restart":
                app = host.start();
                break;
            case "shot":
                shot(w[1]);
                break;
            default:
                System.out.println("! commands: type ID TEXT, click ID, pick ID ITEM, back, menu [TITLE],"
                        + " dialog ok|no [TEXT], fix LAT LON [ALT [SPEED]], wait SECONDS,"
                        + " server stop|start, post JSON, restart, shot FILE.png");
        }
    }

    private static String line(String[] w, int from) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < w.length; i++) {
            s.append(i > from ? " " : "").append(w[i]);
        }
        return s.toString();
    }

    private View find(String idName) {
        View view = app.findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName);
        }
        return view;
    }

    /** With text, types it in the first text field found; else prints the texts shown. */
    private boolean textViews(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (text != null && tv.isEnabled() && tv.onCheckIsTextEditor()) {
                tv.setText(text);
                return true;
            }
            if (text == null && (tv.length() > 0 || tv.getHint() != null)) {
                String id = view.getId() > 0 ? app.getResources().getResourceEntryName(view.getId()) + "=" : "";
                System.out.println("  " + id + (tv.length() > 0 ? tv.getText() : "(" + tv.getHint() + ")")
                        + (tv.getError() != null ? "  ! " + tv.getError() : ""));
            }
        } else if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
            System.out.println("  " + app.getResources().getResourceEntryName(view.getId()) + "="
                    + ((Spinner) view).getSelectedItem() + " of " + ((Spinner) view).getCount());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (textViews(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void show() {
        View[] forms = {app.loginForm, app.registerForm, app.menuForm, app.gpsForm,
                app.sendMessageForm, app.readMessageForm, app.memberLocationForm};
        for (View form : forms) {
            if (form.getVisibility() == View.VISIBLE) {
                System.out.println("form: " + app.getResources().getResourceEntryName(form.getId()));
                textViews(form, null);
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + ": "
                    + shadowOf((AlertDialog) dialog).getMessage());
            textViews(dialog.getWindow().getDecorView(), null);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Draws the activity's window, with the dialog that shows over it, into a PNG file. */
    private void shot(String file) throws Exception {
        View root = app.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            canvas.drawColor(0x80000000);
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + file);
    }
}
