package ma.gpsweb.track.core;

import java.util.ArrayList;
import java.util.Map;

/**
 * Holds one parsed server answer; it offers getters only.
 */
public class ServerResponse {
    int resultCode;     // 1=error
    int errorCode;
    String errorDescription;
    long timestamp;
    long serverTime;
    long webUserId;
    String message;
    /**
     * A value above 0 makes OfflineSendTask show a new-message alert with it.
     */
    int retryDelay;
    int statusFlag;
    String sessionToken;
    Map<String, String> extraParams;
    ArrayList<Message2> mobileEntries;
    String rawPayload;

    /**
     * Parameter order differs from field order: sessionToken comes before webUserId, so calls must
     * follow this signature, not the field list.
     */
    public ServerResponse(int resultCode, int errorCode, String errorDescription, long timestamp, long serverTime, String sessionToken, long webUserId, String message, int retryDelay, int statusFlag, Map<String, String> extraParams, ArrayList<Message2> mobileEntries, String rawPayload) {
        this.resultCode = resultCode;
        this.errorCode = errorCode;
        this.timestamp = timestamp;
        this.serverTime = serverTime;
        this.webUserId = webUserId;
        this.message = message;
        this.retryDelay = retryDelay;
        this.statusFlag = statusFlag;
        this.errorDescription = errorDescription;
        this.sessionToken = sessionToken;
        this.extraParams = extraParams;
        this.mobileEntries = mobileEntries;
        this.rawPayload = rawPayload;
    }

    public String getMessage() { return message; }
    public int getErrorCode() { return errorCode; }
    public String getErrorDescription() { return errorDescription; }
    public long getServerTime() { return serverTime; }
    public String getSessionToken() { return sessionToken; }
    public Map<String, String> getExtraParams() { return extraParams; }
    public ArrayList<Message2> getMobileEntries() { return mobileEntries; }
    public int getStatusFlag() { return statusFlag; }
    public int getRetryDelay() { return retryDelay; }
    public long getWebUserId() { return webUserId; }
    public String getRawPayload() { return rawPayload; }
    public int getResultCode() { return resultCode; }
    public long getTimestamp() { return timestamp; }

}
