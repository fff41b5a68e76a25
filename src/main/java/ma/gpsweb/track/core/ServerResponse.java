/*
 * Holds one parsed server reply. The tasks receive it from JsonMessages.parseResponse and read it
 * only through the getters. The fields are package-private and not final, so code in this package
 * can still change them.
 */
package ma.gpsweb.track.core;

import java.util.ArrayList;
import java.util.Map;

public class ServerResponse {
    /**
     * OfflineSendTask treats 1 as failure and 4 as success and ignores other codes.
     * ParamUpdateTask treats any code other than 1 as success.
     */
    int resultCode;     // 1=error
    int errorCode;
    String errorDescription;
    long webId;
    long mobId;
    long session;
    String cmd;
    /**
     * When positive, OfflineSendTask shows a new-message alert with this count.
     */
    int nbrMsg;
    int nbrAffected;
    String mobName;
    Map<String, String> mobiles;
    ArrayList<Message2> msgList;
    String rawPayload;

    /**
     * Parameter order differs from field order: mobName comes before session, so calls must
     * follow this signature, not the field list.
     */
    public ServerResponse(int resultCode, int errorCode, String errorDescription, long webId, long mobId, String mobName, long session, String cmd, int nbrMsg, int nbrAffected, Map<String, String> mobiles, ArrayList<Message2> msgList, String rawPayload) {
        this.resultCode = resultCode;
        this.errorCode = errorCode;
        this.webId = webId;
        this.mobId = mobId;
        this.session = session;
        this.cmd = cmd;
        this.nbrMsg = nbrMsg;
        this.nbrAffected = nbrAffected;
        this.errorDescription = errorDescription;
        this.mobName = mobName;
        this.mobiles = mobiles;
        this.msgList = msgList;
        this.rawPayload = rawPayload;
    }

    /**
     * The getters return the stored references as they are; the map and the list are not copied.
     */
    public String getCmd() { return cmd; }
    public int getErrorCode() { return errorCode; }
    public String getErrorDescription() { return errorDescription; }
    public long getMobId() { return mobId; }
    public String getMobName() { return mobName; }
    public Map<String, String> getMobiles() { return mobiles; }
    public ArrayList<Message2> getMsgList() { return msgList; }
    public int getNbrAffected() { return nbrAffected; }
    public int getNbrMsg() { return nbrMsg; }
    public long getSession() { return session; }
    public String getRawPayload() { return rawPayload; }
    public int getResultCode() { return resultCode; }
    public long getWebId() { return webId; }

}
