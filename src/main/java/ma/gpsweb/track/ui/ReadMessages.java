/*
 * Shows a list of received messages and lets the user delete them. showMessages can be called
 * repeatedly: the first call binds the ListView, creates the adapter and wires the back button,
 * and later calls refill that same adapter. It returns false if any step throws and true
 * otherwise.
 */
package ma.gpsweb.track.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import ma.gpsweb.track.GPSWebTrack;
import ma.gpsweb.track.R;
import ma.gpsweb.track.core.JsonMessages;
import ma.gpsweb.track.core.Message2;
import ma.gpsweb.track.core.MessageAdapter;
import ma.gpsweb.track.tasks.DeleteMessageTask;

public class ReadMessages {

    private GPSWebTrack activity;
    public ListView messageList;
    MessageAdapter adapter = null;

    public ReadMessages(GPSWebTrack activity) {
        this.activity = activity;
        this.messageList = null;
        adapter = null;
    }

    // read messages listeners
    public boolean showMessages(ArrayList<Message2> messages, final String msgConfId) {
        try {
            // messageList doubles as the first-call marker; the adapter becomes non-null only once
            // this branch has run.
            if (this.messageList == null) {
                this.messageList = (ListView) activity.findViewById(R.id.msgListView);
                adapter = new MessageAdapter(activity, R.layout.msg_list_view, messages);
                Button readmsgBackBtn = (Button) activity.findViewById(R.id.btnBackReadMsg);
                readmsgBackBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        activity.goBackForm();
                    }
                });
            } else {
                // Replaces the contents of the existing adapter by clearing and then adding,
                // rather than creating a new adapter.
                adapter.clear();
                adapter.addAll(messages);
            }

            Button delMsgBtn = (Button) activity.findViewById(R.id.btnDeleteReadMsg);
            // Registered again on every call so the listener captures the current msgConfId,
            // replacing the previous listener.
            delMsgBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String json = JsonMessages.delMsgRequest(msgConfId);
                    if (json != null && !"".equals(json)) {
                        DeleteMessageTask delMessageTask = new DeleteMessageTask(activity, json);
                        delMessageTask.execute();
                    } else {
                        activity.showInfoDialog(
                                activity.getResources()
                                        .getString(R.string.cant_del_msg) + "-3-", 0,
                                null);
                    }
                }
            });

            messageList.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
