/*
 * Sets up the member-location form: the spinner entry the user picks is translated back to a
 * numeric member id, turned into a JSON request and sent by a GetMemberLocationTask. setupViews
 * must run before any click, since the listener reads the spinner field it assigns. The back
 * button returns to the previous form.
 */
package ma.gpsweb.track.ui;

import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import ma.gpsweb.track.GPSWebTrack;
import ma.gpsweb.track.R;
import ma.gpsweb.track.core.AppConstants;
import ma.gpsweb.track.core.JsonMessages;
import ma.gpsweb.track.core.Utils;
import ma.gpsweb.track.tasks.GetMemberLocationTask;

public class MemberLocation {

    private GPSWebTrack activity;
    public Spinner memberSpinner;

    public MemberLocation(GPSWebTrack activity) {
        this.activity = activity;
    }

    // member location listeners
    public void setupViews() {
        memberSpinner = (Spinner) activity.findViewById(R.id.mobilesListMbrLoc);

        Button btnGetMbrLoc = (Button) activity.findViewById(R.id.btnGetMbrLocation);
        btnGetMbrLoc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // The spinner shows display values; findKeyByValue looks up the matching key in
                // AppConstants.mobList, which has to be a string holding an integer.
                String mbrId = String.valueOf(memberSpinner.getSelectedItem());
                mbrId = (String) Utils.findKeyByValue(AppConstants.mobList, mbrId);
                int mbId = -1;
                // A null or non-numeric key makes Integer.valueOf throw, so the toast is shown and
                // no request is built. The "-2-" and "-3-" suffixes tell the two failure points
                // apart under the same message.
                try {
                    mbId = Integer.valueOf(mbrId);
                } catch (Exception e) {
                    Toast.makeText(
                            activity.getApplicationContext(),
                            activity.getResources().getString(R.string.cant_get_mbr_loc)+"-2-",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                String json = JsonMessages.mbrLocRequest(mbId);
                if (json != null && !"".equals(json)) {
                	GetMemberLocationTask getMemberLocTask = new GetMemberLocationTask(activity, json);
                	getMemberLocTask.execute();
                } else {
                    Toast.makeText(
                            activity.getApplicationContext(),
                            activity.getResources().getString(R.string.cant_get_mbr_loc)+"-3-",
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        Button btnBackMbrLoc = (Button) activity.findViewById(R.id.btnBackMbrLoc);
        btnBackMbrLoc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.goBackForm();
            }
        });

    }

}
