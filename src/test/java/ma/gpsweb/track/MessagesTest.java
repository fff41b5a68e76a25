/*
 * Tests messaging between mobile A, which runs the app, and mobile B, which speaks the protocol
 * directly. It covers sending, reading in id order with acknowledgement, deleting, and the count
 * that the polling Check reports. B's requests reuse A's webId, since both belong to one account.
 */
package ma.gpsweb.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;

import ma.gpsweb.track.core.AppConstants;
import ma.gpsweb.track.core.Message2;

public class MessagesTest extends JobTestBase {
    /**
     * B's mobile id from its join reply; it identifies B in asB.
     */
    private long mobIdB;

    /** A signs in; B has joined the account first. */
    private void signInWithB() throws Exception {
        register("a@x.com");
        mobIdB = new JSONObject(joinB()).getLong("mobId");
        answer(android.content.DialogInterface.BUTTON_POSITIVE);
        click(R.id.email_sign_in_button);
    }

    private String asB(String request, String fields) {
        // Builds a request as B: A's webId from the statics, B's mobId, and any extra fields,
        // which must begin with a comma.
        return post("{\"request\":\"" + request + "\",\"webId\":" + AppConstants.webId + ",\"mobId\":" + mobIdB
                + fields + "}");
    }

    private void bSends(String text) {
        // Addresses the message to A's mobId, which A's sign-in stored in the statics.
        asB("SendMsg", ",\"from\":\"phoneB\",\"toId\":" + AppConstants.mobId + ",\"msg\":\"" + text + "\"");
    }

    @Test
    public void sendMessageToMemberAndRefuseEmptyText() throws Exception {
        signInWithB();
        click(R.id.btnSendMsgMenu);
        click(R.id.btnSendMsg);
        // An empty text is refused with a toast before any request is made.
        assertEquals(app.getString(R.string.emptyMsg), toast());

        Spinner to = app.findViewById(R.id.mobilesList);
        // Index 2 of the full list is phoneB, which the next assertion confirms.
        to.setSelection(2);
        assertEquals("phoneB", to.getSelectedItem());
        type(R.id.msgText, "hi B, ça va");
        click(R.id.btnSendMsg);
        assertEquals(app.getString(R.string.send_msg_success), toast());
        assertEquals(View.VISIBLE, app.menuForm.getVisibility());
        String inbox = asB("ReadMsg", "");
        assertTrue(inbox, inbox.contains("\"text\":\"hi B, ça va\"") && inbox.contains("\"from\":\"phoneA\""));
        // Counting the "text" keys proves that exactly one message reached B.
        assertEquals(1, inbox.split("\"text\"").length - 1);

        // An empty map empties both spinners, so the next send has no recipient.
        app.fillMobileSpinners(new java.util.HashMap<String, String>());
        host.settle();
        click(R.id.btnSendMsgMenu);
        type(R.id.msgText, "hi");
        click(R.id.btnSendMsg);
        assertEquals("no member to send to", app.getString(R.string.cant_send_msg) + "-2-", toast());
    }

    @Test
    public void readListsMessagesInIdOrderAndAcknowledgesThem() throws Exception {
        signInWithB();
        bSends("first");
        bSends("second");
        click(R.id.btnReadMsgMenu);

        assertEquals(View.VISIBLE, app.readMessageForm.getVisibility());
        ListView list = app.findViewById(R.id.msgListView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("first", ((Message2) list.getAdapter().getItem(0)).getText());
        assertEquals("second", ((Message2) list.getAdapter().getItem(1)).getText());
        // After reading, a Check reports 0, which shows that the messages were acknowledged.
        assertEquals("read and acknowledged", 0, new JSONObject(post(
                ma.gpsweb.track.core.JsonMessages.checkRequest())).getInt("nbrMsg"));

        // A second read finds nothing and shows no_msg.
        click(R.id.btnReadMsgMenu);
        assertEquals(app.getString(R.string.no_msg), dialogMessage());
    }

    @Test
    public void deleteReadMessagesGoesBackWithCount() throws Exception {
        signInWithB();
        bSends("first");
        bSends("second");
        click(R.id.btnReadMsgMenu);
        click(R.id.btnDeleteReadMsg);

        assertEquals("2 " + app.getString(R.string.del_msg_success), dialogMessage());
        assertEquals(View.VISIBLE, app.menuForm.getVisibility());
        // Deleting ids 1 to 10 afterwards affects no rows, which shows that both read messages are
        // already gone.
        String again = post(ma.gpsweb.track.core.JsonMessages.delMsgRequest("1,2,3,4,5,6,7,8,9,10"));
        assertEquals("none left on the server", 0, new JSONObject(again).getInt("nbrAffected"));
    }

    @Test
    public void newMessageCountComesFromThePollingCheck() throws Exception {
        // A 100 ms period gives about ten polls within host.run(1000). The finally block restores
        // the default, because resetProcess does not reset this static.
        GPSWebTrack.pollPeriod = 100;
        try {
            signInWithB();
            bSends("first");
            bSends("second");
            host.run(1000);
            assertEquals(app.getString(R.string.read_msg) + " (2)", text(R.id.btnReadMsgMenu));
            assertEquals(app.getString(R.string.new_msgs, 2), toast());
        } finally {
            GPSWebTrack.pollPeriod = 60000;
        }
    }
}
