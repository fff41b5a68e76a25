/*
 * Sets up the send-message form: a non-empty text and a recipient chosen in the spinner are turned
 * into a JSON request and sent by a SendMessageTask. The recipient's display value is mapped back
 * to a numeric member id through AppConstants.mobList, as in the member-location form. Clear
 * empties the text box, and Back hides the soft keyboard before returning to the previous form.
 * setupViews must run before any click, because the listeners read the spinner and text fields it
 * assigns.
 */
package ma.gpsweb.track.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import ma.gpsweb.track.GPSWebTrack;
import ma.gpsweb.track.R;
import ma.gpsweb.track.core.AppConstants;
import ma.gpsweb.track.core.JsonMessages;
import ma.gpsweb.track.core.Utils;
import ma.gpsweb.track.tasks.SendMessageTask;

public class SendMessage {

    private GPSWebTrack activity;
    public Spinner recipientSpinner;
    public EditText messageText;

    public SendMessage(GPSWebTrack activity) {
        this.activity = activity;
    }

    // send messages listeners
    public void setupViews() {
        recipientSpinner = (Spinner) activity.findViewById(R.id.mobilesList);
        messageText = (EditText) activity.findViewById(R.id.msgText);

        Button sendMsgBtn = (Button) activity.findViewById(R.id.btnSendMsg);
        sendMsgBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Only completely empty text is rejected; text made only of spaces passes.
                if ("".equals(messageText.getText().toString())) {
                    Toast.makeText(activity.getApplicationContext(),
                            activity.getResources().getString(R.string.emptyMsg),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                String mbrId = String.valueOf(recipientSpinner.getSelectedItem());
                // findKeyByValue returns the key whose value matches the displayed entry. A null
                // or non-numeric key makes Integer.valueOf throw, and the send is abandoned with
                // the "-2-" message.
                mbrId = (String) Utils.findKeyByValue(AppConstants.mobList, mbrId);
                int mbId = -1;
                try {
                    mbId = Integer.valueOf(mbrId);
                } catch (Exception e) {
                    Toast.makeText(
                            activity.getApplicationContext(),
                            activity.getResources().getString(R.string.cant_send_msg)+"-2-",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                String json = JsonMessages.sendMsgRequest(mbId, messageText.getText().toString());
                if (json != null && !"".equals(json)) {
                    // The keyboard is hidden only when a request was built; when building fails it
                    // stays open.
                    activity.hideKeyboard(messageText);
                	SendMessageTask  sendMsgTask = new SendMessageTask(activity, json);
                	sendMsgTask.execute();
                } else {
                    Toast.makeText(
                            activity.getApplicationContext(),
                            activity.getResources().getString(R.string.cant_send_msg)+"-3-",
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        Button clearMsgBtn = (Button) activity.findViewById(R.id.btnClearSendMsg);
        clearMsgBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                messageText.setText("");
            }
        });

        Button btnBack = (Button) activity.findViewById(R.id.btnBackSendMsg);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard directly through the InputMethodManager instead of
                // activity.hideKeyboard, and skips this when the service lookup returns null.
                InputMethodManager imm = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(messageText.getWindowToken(), 0);
                }
                activity.goBackForm();
            }
        });

        // Focus starts in the message box once the form is set up.
        messageText.requestFocus();
    }

}
