/*
 * Runs the whole app in one activity whose layout holds seven form views, of which switchForm
 * keeps exactly one visible. onCreate loads the settings into the static AppConstants fields,
 * inflates the layout and hands the activity to the helper objects that wire each form's views. It
 * then shows either the register form or the login form and starts a LoginTask. The tasks, the
 * ServiceChecker and the helpers call back into the public methods here, some of them from worker
 * threads, which is why those methods post to the UI thread. While the GPS form is in use and the
 * activity is in the foreground, the GPS service holds a Messenger that targets the main menu's
 * handler.
 */
package ma.gpsweb.track;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Messenger;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import ma.gpsweb.track.core.AppConstants;
import ma.gpsweb.track.core.ConfigManager;
import ma.gpsweb.track.core.JsonMessages;
import ma.gpsweb.track.core.PermissionHelper;
import ma.gpsweb.track.core.Utils;
import ma.gpsweb.track.services.GpsService;
import ma.gpsweb.track.services.ServiceChecker;
import ma.gpsweb.track.tasks.LoginTask;
import ma.gpsweb.track.tasks.OfflineSendTask;
import ma.gpsweb.track.tasks.ParamUpdateTask;
import ma.gpsweb.track.tasks.RegisterTask;
import ma.gpsweb.track.ui.Login;
import ma.gpsweb.track.ui.MainMenu;
import ma.gpsweb.track.ui.MemberLocation;
import ma.gpsweb.track.ui.ReadMessages;
import ma.gpsweb.track.ui.Register;
import ma.gpsweb.track.ui.SendMessage;

/**
 * Main activity: holds the forms (one shows at a time) and joins them to the tasks and the GPS
 * service.
 */
public class GPSWebTrack extends Activity {

    /** Milliseconds between two Check requests of the service checker. */
    public static long pollPeriod = 60000;

    public boolean servicesAvailable = false;
    /** state is runningState while the activity is in the foreground. */
    public int state = 0;
    /**
     * onResume copies this value into state and onPause sets state to 0, so comparing state with
     * runningState tells whether the activity is in the foreground.
     */
    public int runningState = 1;
    /**
     * Stays null until other code assigns it; onDestroy cancels it only when it is set.
     */
    public Timer pollTimer;
    /**
     * Created once in onCreate; a TimerTask can be scheduled on only one Timer, so the same object
     * cannot be handed to a second timer.
     */
    public TimerTask pollTask;

    /**
     * switchForm hides every form in its own list, so a new form must be added both here and to
     * that list, or it stays visible alongside the others.
     */
    public View loginForm, registerForm, menuForm, gpsForm, sendMessageForm, readMessageForm,
            memberLocationForm;
    public ReadMessages readMessages;
    public PermissionHelper permissionHelper;

    private ConfigManager config;
    private MainMenu mainMenu;
    private ServiceChecker serviceChecker;
    /**
     * Volatile because setLoggedIn may run on a task's thread while the menu code reads the flag
     * on the UI thread.
     */
    private volatile boolean loggedIn = false;
    /**
     * Only one level of back history is kept: showNextForm records the form being left, and
     * goBackForm clears it, so a second Back press leaves the activity.
     */
    private View currentForm, backForm;

    // options menu items
    private static final int MENU_SIGN_IN = 1, MENU_MOB_NAME = 2, MENU_WEB_PASS = 3,
            MENU_SHOW_MAP = 4, MENU_SCREEN_ON = 5, MENU_MPH = 6, MENU_FEET = 7,
            MENU_SAME_SESSION = 8, MENU_SEND_INTERVAL = 9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = new ConfigManager(this);
        // A true result sends the user to the register form instead of the login form.
        boolean registration = config.initialize();
        // Runs before setContentView, so the views are inflated only after the language has been
        // applied.
        Utils.applyLanguage(AppConstants.language, this);
        setContentView(R.layout.main);
        loginForm = findViewById(R.id.loginForm);
        registerForm = findViewById(R.id.registerForm);
        menuForm = findViewById(R.id.menuForm);
        gpsForm = findViewById(R.id.gpsForm);
        sendMessageForm = findViewById(R.id.sendMessageForm);
        readMessageForm = findViewById(R.id.readMessageForm);
        memberLocationForm = findViewById(R.id.memberLocationForm);

        serviceChecker = new ServiceChecker(this);
        // Calls check on the timer's thread, never on the UI thread; ServiceChecker decides for
        // itself whether the call sends anything.
        pollTask = new TimerTask() {
            @Override
            public void run() {
                serviceChecker.check();
            }
        };
        // The constructor asks for any missing permissions at once.
        permissionHelper = new PermissionHelper(this);
        new Login(this).setupViews();
        Register register = new Register(this);
        register.setupViews();
        // Kept in a field because registerMessenger wraps this object's handler.
        mainMenu = new MainMenu(this);
        new SendMessage(this).setupViews();
        new MemberLocation(this).setupViews();
        readMessages = new ReadMessages(this);

        mainMenu.setupButtons();
        if (registration) {
            register.prefillFields();
            // loginForm becomes the back form, so Back on the register form leads to login rather
            // than closing the app.
            switchForm(registerForm, loginForm, null);
        } else {
            switchForm(loginForm, null, null);
            startLoginTask(loggedIn ? 1 : 2);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the messenger is sent, so state already reads as running when the service
        // starts replying.
        state = runningState;
        // Checked first because startService would otherwise start the GPS service just to
        // register a messenger with it.
        if (isGpsServiceRunning()) {
            registerMessenger(GpsService.registerMessengerAction);
        }
    }

    @Override
    protected void onPause() {
        // Cleared before the messenger is taken back, so nothing treats the paused activity as
        // being in the foreground.
        state = 0;
        if (isGpsServiceRunning()) {
            registerMessenger(GpsService.unregisterMessengerAction);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // the task stays with the first timer that took it (LoginTask)
        pollTask.cancel();
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (!goBackForm()) {
            super.onBackPressed();
        }
    }

    /** Sends the service the messenger of the GPS form's handler, or takes it back. */
    private void registerMessenger(String action) {
        Intent intent = new Intent(getApplicationContext(), GpsService.class);
        intent.setAction(action);
        // A new Messenger is made on each call, but it always targets the same mainMenu handler.
        intent.putExtra("MESSENGER", new Messenger(mainMenu.handler));
        startService(intent);
    }

    public boolean isGpsServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches on the class name among the running services; the answer is recomputed on every
        // call and never cached.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (GpsService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** Safe from any thread. Signing in saves the settings, so the next start signs in again. */
    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        if (loggedIn) {
            // Signing out never saves, so the saved settings keep whatever was current at the last
            // sign-in or settings change.
            config.saveSettings();
        }
    }

    public void refreshSignInMenu() {
        invalidateOptionsMenu();
    }

    public ServiceChecker getServiceChecker() {
        return serviceChecker;
    }

    /**
     * Shows form alone; backForm is where goBackForm returns, none for a first-level form.
     * focusView, if any, takes the focus.
     */
    public void switchForm(View form, View backForm, View focusView) {
        View[] forms = {loginForm, registerForm, menuForm, gpsForm, sendMessageForm,
                readMessageForm, memberLocationForm};
        // Hides every form except the target. A form that is not in the list is left as it was.
        for (View f : forms) {
            f.setVisibility(f == form ? View.VISIBLE : View.GONE);
        }
        currentForm = form;
        this.backForm = backForm;
        if (focusView != null) {
            focusView.requestFocus();
        }
        // Entering the GPS form always re-registers the messenger. The keep-screen-on flag is
        // added only when that setting is enabled, and handleSendFailure removes it.
        if (form == gpsForm) {
            // the service sends its fixes and send results to the GPS form
            registerMessenger(GpsService.registerMessengerAction);
            if (AppConstants.screenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    public void showNextForm(View form) {
        // Example: from menuForm, showNextForm(gpsForm) sets backForm to menuForm; Back then shows
        // menuForm with no back form left.
        switchForm(form, currentForm, null);
    }

    /** @return false when the current form has none to go back to */
    public boolean goBackForm() {
        if (backForm == null) {
            return false;
        }
        // The form returned to becomes a first-level form with no back target of its own.
        switchForm(backForm, null, null);
        return true;
    }

    /** code 0 shows the text alone, else the text with the code and its description. */
    public void showInfoDialog(String text, int code, String desc) {
        // Example: code 62 with a null desc gives the text, a newline, the code label, a space and
        // 62; a non-null desc appends a colon and the desc.
        String message = code == 0 ? text
                : text + "\n" + getString(R.string.code) + " " + code + (desc == null ? "" : ": " + desc);
        new AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /** Safe from any thread. */
    public void showNewMessageAlert(final int count) {
        // Posted to the UI thread because ServiceChecker calls this from the poll timer's thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), getString(R.string.new_msgs, count),
                        Toast.LENGTH_LONG).show();
                setMessageCount(count);
            }
        });
    }

    public void setMessageCount(int count) {
        ((Button) findViewById(R.id.btnReadMsgMenu)).setText(getString(R.string.read_msg) + " (" + count + ")");
    }

    /** The service stopped by itself: the menu goes back to its stopped state. */
    public void handleSendFailure() {
        // Restores the menu to its stopped look: the Stop button is hidden and the Start button
        // gets the start_gps label back.
        findViewById(R.id.btnStopGpsMenu).setVisibility(View.GONE);
        ((Button) findViewById(R.id.btnStartGpsMenu)).setText(R.string.start_gps);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Polling resumes only for a signed-in user, because ServiceChecker skips its Check while
        // the GPS service runs.
        if (loggedIn) {
            serviceChecker.restart();
        }
    }

    /** Safe from any thread. The web operator (key "0") has no location to find. */
    public void fillMobileSpinners(Map<String, String> mobiles) {
        // The TreeMap orders entries by their key strings, so key "10" sorts before "2". Only the
        // names go into the lists, in that order.
        final ArrayList<String> all = new ArrayList<>(new TreeMap<>(mobiles).values());
        final ArrayList<String> members = new ArrayList<>(all);
        // Removes the first name equal to the value under key "0". If there is no such key, get
        // returns null and no element is removed. An empty map leaves both spinners empty.
        members.remove(mobiles.get("0"));
        // The lists are built on the caller's thread, and only the adapter change is posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((Spinner) findViewById(R.id.mobilesList)).setAdapter(spinnerAdapter(all));
                ((Spinner) findViewById(R.id.mobilesListMbrLoc)).setAdapter(spinnerAdapter(members));
            }
        });
    }

    private ArrayAdapter<String> spinnerAdapter(ArrayList<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /** Saves a parameter (mobName or webPass) on the server. */
    public void saveParam(String key, String value) {
        new ParamUpdateTask(this, config, key, value).execute();
    }

    public void showMobileNameDialog() {
        showInputDialog(R.string.mob_name, AppConstants.mobName, InputType.TYPE_CLASS_TEXT, new Input() {
            public void entered(String name) {
                if (!Utils.isAlphanumeric(name)) {
                    Toast.makeText(getApplicationContext(), R.string.error_alphanum, Toast.LENGTH_LONG).show();
                    return;
                }
                // kept until the server takes it; LoginTask sends it again otherwise
                AppConstants.mobNameTmp = name;
                config.saveSettings();
                saveParam("mobName", name);
            }
        });
    }

    public void sendOfflinePositions(boolean showErrors) {
        SharedPreferences prefs = getSharedPreferences(AppConstants.offlinePrefsName, MODE_PRIVATE);
        String request = null;
        try {
            // Stored positions are one JSON array string under "offlinePos", with "[]" as the
            // default. A parse failure leaves request null.
            request = JsonMessages.gpsDataRequest(new org.json.JSONArray(prefs.getString("offlinePos", "[]")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null request sends nothing, and no_offline is shown only when the caller asked for
        // errors.
        if (request != null) {
            new OfflineSendTask(this, prefs, request, showErrors).execute();
        } else if (showErrors) {
            Toast.makeText(getApplicationContext(), R.string.no_offline, Toast.LENGTH_LONG).show();
        }
    }

    public void startLoginTask(int mode) {
        // Each task gets a new progress dialog that has not been shown yet.
        new LoginTask(this, progressDialog(), mode).execute();
    }

    public void startRegistration(String accountName, String city, String country) {
        new RegisterTask(this, progressDialog(), accountName, city, country).execute();
    }

    private ProgressDialog progressDialog() {
        ProgressDialog dialog = new ProgressDialog(this, R.style.MyDialogTheme);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage(getString(R.string.wait));
        return dialog;
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The sign-in item is added first, so it is item 0 of the menu.
        menu.add(0, MENU_SIGN_IN, 0, R.string.sign_in);
        menu.add(0, MENU_MOB_NAME, 0, R.string.mob_name);
        menu.add(0, MENU_WEB_PASS, 0, R.string.web_pass);
        menu.add(0, MENU_SHOW_MAP, 0, R.string.show_map).setCheckable(true);
        menu.add(0, MENU_SCREEN_ON, 0, R.string.screen_on).setCheckable(true);
        menu.add(0, MENU_MPH, 0, R.string.speed_mph).setCheckable(true);
        menu.add(0, MENU_FEET, 0, R.string.alt_feet).setCheckable(true);
        menu.add(0, MENU_SAME_SESSION, 0, R.string.same_session).setCheckable(true);
        menu.add(0, MENU_SEND_INTERVAL, 0, R.string.send_interval);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs again after each invalidateOptionsMenu call, so the title and the check marks
        // follow the current login state and settings.
        menu.findItem(MENU_SIGN_IN).setTitle(loggedIn ? R.string.sign_out : R.string.sign_in);
        menu.findItem(MENU_SHOW_MAP).setChecked(AppConstants.showMap);
        menu.findItem(MENU_SCREEN_ON).setChecked(AppConstants.screenOn);
        menu.findItem(MENU_MPH).setChecked("mph".equals(AppConstants.speedUnit));
        menu.findItem(MENU_FEET).setChecked("ft".equals(AppConstants.altUnit));
        menu.findItem(MENU_SAME_SESSION).setChecked(AppConstants.sameSession);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SIGN_IN:
                // Signing out stops the GPS service, clears the flag without saving, halts polling
                // and returns to the login form as a first-level form.
                if (loggedIn) {
                    if (isGpsServiceRunning()) {
                        mainMenu.stopGps();
                    }
                    setLoggedIn(false);
                    serviceChecker.stop();
                    switchForm(loginForm, null, null);
                    refreshSignInMenu();
                } else {
                    startLoginTask(4);
                }
                return true;
            case MENU_MOB_NAME:
                showMobileNameDialog();
                return true;
            case MENU_WEB_PASS:
                showInputDialog(R.string.web_pass, "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, new Input() {
                    public void entered(String pass) {
                        if (Utils.isValidLength(pass)) {
                            saveParam("webPass", pass);
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.error_invalid_password, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                return true;
            // Each toggle case breaks out of the switch to reach the shared saveSettings call
            // below it. The dialog cases return early and save from their own callbacks.
            case MENU_SHOW_MAP:
                AppConstants.showMap = !AppConstants.showMap;
                break;
            case MENU_SCREEN_ON:
                AppConstants.screenOn = !AppConstants.screenOn;
                break;
            case MENU_MPH:
                // Anything other than "mph", including an unexpected value, toggles to "mph".
                AppConstants.speedUnit = "mph".equals(AppConstants.speedUnit) ? "kph" : "mph";
                break;
            case MENU_FEET:
                AppConstants.altUnit = "ft".equals(AppConstants.altUnit) ? "m" : "ft";
                break;
            case MENU_SAME_SESSION:
                AppConstants.sameSession = !AppConstants.sameSession;
                break;
            case MENU_SEND_INTERVAL:
                showInputDialog(R.string.send_interval, "" + AppConstants.sendInterval, InputType.TYPE_CLASS_NUMBER, new Input() {
                    public void entered(String minutes) {
                        // Accepts whole numbers from 1 to 9999 with no leading zero. Input such as
                        // "0", "010" or "10000" is ignored without any message.
                        if (minutes.matches("[1-9][0-9]{0,3}")) {
                            AppConstants.sendInterval = Integer.parseInt(minutes);
                            config.saveSettings();
                        }
                    }
                });
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        config.saveSettings();
        return true;
    }

    /**
     * Callback that receives the text from showInputDialog when OK is pressed.
     */
    private interface Input {
        void entered(String text);
    }

    private void showInputDialog(int title, String value, int inputType, final Input input) {
        final EditText field = new EditText(this);
        field.setInputType(inputType);
        field.setText(value);
        new AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setTitle(title)
                .setView(field)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Whitespace is trimmed before the callback sees the text. The No button
                        // does nothing.
                        input.entered(field.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }
}
