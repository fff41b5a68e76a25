/*
 * Validates the registration form and, when every field passes, stops the service checker and asks
 * the activity to register with the account name, city and country. Fields are checked in screen
 * order. The first failure sets an error on that field, focuses it and ends the click, and later
 * fields go unchecked. Name, email and password are written into AppConstants as soon as each
 * passes, so a failed attempt can still leave those updated. prefillFields pushes stored
 * AppConstants values back into the form.
 */
package ma.gpsweb.track.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ma.gpsweb.track.GPSWebTrack;
import ma.gpsweb.track.R;
import ma.gpsweb.track.core.AppConstants;
import ma.gpsweb.track.core.Utils;

public class Register {

    private GPSWebTrack activity;
    /**
     * Reused for each field in turn; after a full pass it holds the country field, which is then
     * handed to hideKeyboard.
     */
    private EditText editText;
    /**
     * Filled during a click and passed to startRegistration at its end; they keep the last values
     * read.
     */
    private String accountName;
    private String city;
    private String country;

    public Register(GPSWebTrack activity) {
        this.activity = activity;
    }

    // register listeners
    public void setupViews() {
        Button btnRegister = (Button) activity.findViewById(R.id.btnRegister);

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                editText = (EditText) activity.findViewById(R.id.reg_account_name);
                accountName = editText.getText().toString();
                if (!Utils.isAlphanumeric(accountName)) {
                    editText.setError(activity.getString(R.string.error_alphanum));
                    editText.requestFocus();
                    return;
                } else {
                    editText.setError(null);
                }

                editText = (EditText) activity.findViewById(R.id.reg_name);
                String mName = editText.getText().toString();
                if (!Utils.isAlphanumeric(mName)) {
                    editText.setError(activity.getString(R.string.error_alphanum));
                    editText.requestFocus();
                    return;
                } else {
                    AppConstants.mobName = mName;
                    editText.setError(null);
                }

                editText = (EditText) activity.findViewById(R.id.reg_email);
                String email = editText.getText().toString();
                if (!Utils.isValidEmail(email)) {
                    editText.setError(activity.getString(R.string.error_invalid_email));
                    editText.requestFocus();
                    return;
                } else {
                    AppConstants.email = email;
                    editText.setError(null);
                }

                editText = (EditText) activity.findViewById(R.id.reg_email2);
                String email2 = editText.getText().toString();
                // Compared against the value just stored in AppConstants.email, which is only
                // reached after the first email passed validation.
                if (!AppConstants.email.equals(email2)) {
                    editText.setError(activity.getString(R.string.error_not_match));
                    editText.requestFocus();
                    return;
                } else {
                    editText.setError(null);
                }

                editText = (EditText) activity.findViewById(R.id.reg_password);
                String pass = editText.getText().toString();
                // The same isValidLength rule the login form applies to passwords.
                if (!Utils.isValidLength(pass)) {
                    editText.setError(activity.getString(R.string.error_invalid_password));
                    editText.requestFocus();
                    return;
                } else {
                    AppConstants.password = pass;
                    editText.setError(null);
                }

                editText = (EditText) activity.findViewById(R.id.reg_password2);
                String pass2 = editText.getText().toString();
                // Compared against the password stored in AppConstants one step earlier.
                if (!AppConstants.password.equals(pass2)) {
                    editText.setError(activity.getString(R.string.error_not_match));
                    editText.requestFocus();
                    return;
                } else {
                    editText.setError(null);
                }

                editText = (EditText) activity.findViewById(R.id.reg_city);
                city = editText.getText().toString();
                if (!Utils.isAlphanumeric(city)) {
                    editText.setError(activity.getString(R.string.error_alphanum));
                    editText.requestFocus();
                    return;
                } else {
                    editText.setError(null);
                }

                editText = (EditText) activity.findViewById(R.id.reg_country);
                country = editText.getText().toString();
                if (!Utils.isAlphanumeric(country)) {
                    editText.setError(activity.getString(R.string.error_alphanum));
                    editText.requestFocus();
                    return;
                } else {
                    editText.setError(null);
                }
                // The keyboard is hidden through the last field examined, the country field.
                activity.hideKeyboard(editText);
                activity.getServiceChecker().stop(); // stop check service
                activity.startRegistration(accountName, city, country);
            }
        });

        Button back = (Button) activity.findViewById(R.id.btnRegisterBack);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                activity.goBackForm();
            }
        });
    }

    /**
     * Copies email (into both email fields), member name and account name from AppConstants,
     * skipping any value that is null or empty so that field keeps its current text.
     */
    public void prefillFields() {
        if (AppConstants.email != null && !"".equals(AppConstants.email)) {
            TextView eml1 = (TextView) activity.findViewById(R.id.reg_email);
            eml1.setText(AppConstants.email);

            TextView eml2 = (TextView) activity.findViewById(R.id.reg_email2);
            eml2.setText(AppConstants.email);
        }

        if (AppConstants.mobName != null && !"".equals(AppConstants.mobName)) {
            TextView mbrName = (TextView) activity.findViewById(R.id.reg_name);
            mbrName.setText(AppConstants.mobName);
        }

        // The account-name field is prefilled from serverKey.
        if (AppConstants.serverKey != null && !"".equals(AppConstants.serverKey)) {
            TextView regAccount = (TextView) activity.findViewById(R.id.reg_account_name);
            regAccount.setText(AppConstants.serverKey);
        }
    }

}
