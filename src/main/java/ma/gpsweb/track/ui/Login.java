/*
 * Validates the login form and, when both fields pass, stores the credentials in shared
 * AppConstants state and hands off to the activity's login task. setupViews must run before
 * attemptLogin, because it looks up the two EditText fields that attemptLogin reads. setupViews
 * also routes both the sign-in button and the keyboard's submit action to attemptLogin, and the
 * sign-up button to the register form. Errors are shown on the fields themselves rather than in
 * dialogs.
 */
package ma.gpsweb.track.ui;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ma.gpsweb.track.GPSWebTrack;
import ma.gpsweb.track.R;
import ma.gpsweb.track.core.AppConstants;
import ma.gpsweb.track.core.Utils;

public class Login {

    private GPSWebTrack activity;
    public EditText emailField;
    public EditText passwordField;

    public Login(GPSWebTrack activity) {
        this.activity = activity;
    }

    // validates the login fields and starts the login
    public void attemptLogin() {
        // Clearing earlier errors first means only the problems found in this attempt stay
        // visible.
        emailField.setError(null);
        passwordField.setError(null);

        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        boolean cancel = false;
        // Ends up holding the last failing field. The password checks run after the email check,
        // so a bad email plus an empty password puts focus on the password field.
        View focusView = null;

        if (TextUtils.isEmpty(email)) {
            emailField.setError(activity.getString(R.string.error_field_required));
            focusView = emailField;
            cancel = true;
        } else if (!Utils.isValidEmail(email)) {
            emailField.setError(activity.getString(R.string.error_invalid_email));
            focusView = emailField;
            cancel = true;
        }

        if (TextUtils.isEmpty(password)) {
            passwordField.setError(activity.getString(R.string.error_field_required));
            focusView = passwordField;
            cancel = true;
        }

        // This check runs whether or not the empty check above fired, so when both apply this
        // later setError call replaces the required-field text.
        if (!Utils.isValidLength(password)) {
            passwordField.setError(activity.getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            AppConstants.email = email;
            // Only a changed password stops the service checker; submitting the same stored
            // password again leaves it running.
            if (!AppConstants.password.equals(password)) {
                AppConstants.password = password;
                activity.getServiceChecker().stop();
            }

            activity.hideKeyboard(passwordField);

            activity.startLoginTask(3);
        }
    }

    public void setupViews() {
        emailField = (EditText) activity.findViewById(R.id.email);
        passwordField = (EditText) activity.findViewById(R.id.password);
        passwordField
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int id,
                            KeyEvent keyEvent) {
                        // The keyboard's done key, or IME_NULL for the Enter key, submits the form.
                        if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                            attemptLogin();
                            return true;
                        }
                        return false;
                    }
                });

        Button btnSignIn = (Button) activity.findViewById(R.id.email_sign_in_button);
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        Button btnSignUp = (Button) activity.findViewById(R.id.email_sign_up_button);
        btnSignUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                activity.switchForm(activity.registerForm, activity.loginForm, null);
            }
        });
    }

}
