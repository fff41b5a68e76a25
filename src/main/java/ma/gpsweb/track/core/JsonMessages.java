/*
 * Builds the JSON request strings the app sends to its server, and parses the server's replies.
 * Each builder starts a fresh JSONObject and adds a "request" name. It fills in identity fields
 * read from the static AppConstants, then adds its own arguments and returns the serialized text.
 * On an exception it prints the stack trace and returns null. parseResponse goes the other way and
 * picks a ServerResponse layout from the reply's numeric "type". The state shared with callers
 * lives in AppConstants, which initRequest may also write.
 */
package ma.gpsweb.track.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonMessages {

	/**
	 * Returns null without building anything when the list is null or empty, so callers get null
	 * both for "nothing to send" and for a failure. The list is nested as a JSON array under
	 * "list", next to the current send interval under "delay".
	 */
	public static String gpsDataRequest(JSONArray list) {
		String jsonText = null;
		if (list != null && list.length() > 0) {
			try {
				JSONObject json = new JSONObject();
				json.put("request", "GpsData");
				json.put("email", AppConstants.email);
				json.put("ads", AppConstants.defaultLetter);
				json.put("imei", AppConstants.imei);
				json.put("release", AppConstants.appVersionName);
				json.put("webId", AppConstants.webId);
				json.put("mobId", AppConstants.mobId);
				json.put("ln", AppConstants.language);
				json.put("delay", AppConstants.sendInterval);
				json.put("list", list);
				jsonText = json.toString();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
		return jsonText;
	}

	/**
	 * The device's own zone ID goes under "tz".
	 */
	public static String subscribeRequest(String account, String city,
			String country) {
		String jsonText = null;
		try {
			JSONObject json = new JSONObject();
			json.put("request", "Subscribe");
			json.put("email", AppConstants.email);
			json.put("password", AppConstants.password);
			json.put("imei", AppConstants.imei);
			json.put("release", AppConstants.appVersionName);
			json.put("ln", AppConstants.language);
			json.put("os", "Android");
			json.put("ads", AppConstants.defaultLetter);
			json.put("model", AppConstants.model);
			json.put("android", AppConstants.androidRelease);
			json.put("account", account);
			json.put("city", city);
			json.put("country", country);
			json.put("mobName", AppConstants.mobName);
			// The time zone lookup has its own catch, so a failure there only drops "tz" and the
			// rest of the subscription is still sent.
			try {
				json.put("tz", TimeZone.getDefault().getID());
			} catch (Exception exc) {
			}
			jsonText = json.toString();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return jsonText;
	}

	public static String saveRequest(String key, String value) {
		String jsonText = null;
		try {
			JSONObject json = new JSONObject();
			String request = null;
			// Only the keys "mobName" and "webPass" are accepted, and each maps to its own request
			// name. The value is then sent under that same key. Any other key returns null before
			// anything is filled in, e.g. saveRequest("city", "x") gives null.
			if ("mobName".equals(key)) {
				request = "SaveMobName";
			} else if ("webPass".equals(key)) {
				request = "SaveWebPass";
			} else {
				return null;
			}
			json.put("request", request);
			json.put("webId", AppConstants.webId);
			json.put("mobId", AppConstants.mobId);
			json.put("release", AppConstants.appVersionName);
			json.put("email", AppConstants.email);
			json.put("imei", AppConstants.imei);
			json.put("ln", AppConstants.language);
			json.put(key, value);
			jsonText = json.toString();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return jsonText;
	}

	/**
	 * The id list is sent as one plain string rather than as a JSON array. The type 6 branch of
	 * parseResponse builds exactly such a comma-separated string, e.g. "3,7".
	 */
	public static String ackMsgRequest(String msgIdList) {
		String jsonText = null;
		try {
			JSONObject json = new JSONObject();
			json.put("request", "AckMsg");
			json.put("ads", AppConstants.defaultLetter);
			json.put("email", AppConstants.email);
			json.put("imei", AppConstants.imei);
			json.put("webId", AppConstants.webId);
			json.put("release", AppConstants.appVersionName);
			json.put("mobId", AppConstants.mobId);
			json.put("ln", AppConstants.language);
			json.put("msgIdList", msgIdList);
			jsonText = json.toString();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return jsonText;
	}

	public static String sendMsgRequest(int toId, String msg) {
		String jsonText = null;
		try {
			JSONObject json = new JSONObject();
			json.put("request", "SendMsg");
			json.put("email", AppConstants.email);
			json.put("ads", AppConstants.defaultLetter);
			json.put("imei", AppConstants.imei);
			json.put("webId", AppConstants.webId);
			json.put("mobId", AppConstants.mobId);
			// The sender label falls back to the imei when no mobile name is set, e.g. a mobName
			// of "" gives from = imei. Unlike initRequest, this does not write the fallback back
			// into AppConstants.
			String from = (AppConstants.mobName != null
					&& !"".equals(AppConstants.mobName)) ? AppConstants.mobName
					: AppConstants.imei;
			json.put("from", from);
			json.put("release", AppConstants.appVersionName);
			json.put("ln", AppConstants.language);
			json.put("toId", toId);
			json.put("msg", msg);
			jsonText = json.toString();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return jsonText;
	}

	/**
	 * Uses the same envelope as ackMsgRequest with the request name "DelMsg", and the id list is
	 * again sent as one string.
	 */
	public static String delMsgRequest(String msgIdList) {
		String jsonText = null;
		try {
			JSONObject json = new JSONObject();
			json.put("request", "DelMsg");
			json.put("ads", AppConstants.defaultLetter);
			json.put("email", AppConstants.email);
			json.put("imei", AppConstants.imei);
			json.put("release", AppConstants.appVersionName);
			json.put("webId", AppConstants.webId);
			json.put("mobId", AppConstants.mobId);
			json.put("ln", AppConstants.language);
			json.put("msgIdList", msgIdList);
			jsonText = json.toString();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return jsonText;
	}

	/**
	 * Unlike the other builders, this one puts no webId or mobId and adds releaseCode. The
	 * "request" key is only set inside the switch below, so a type other than 1 or 2 yields a
	 * message without it.
	 */
	public static String initRequest(int type) {
		String jsonText = null;
		try {
			JSONObject json = new JSONObject();
			json.put("email", AppConstants.email);
			json.put("imei", AppConstants.imei);
			json.put("release", AppConstants.appVersionName);
			json.put("releaseCode", AppConstants.appVersionCode);
			json.put("ln", AppConstants.language);
			json.put("os", "Android");
			json.put("ads", AppConstants.defaultLetter);
			json.put("model", AppConstants.model);
			// Side effect: a null or empty mobName is replaced in AppConstants by the imei. Later
			// calls that read it, such as subscribeRequest and sendMsgRequest, then see the imei
			// as the name.
			if (AppConstants.mobName == null || "".equals(AppConstants.mobName)) {
				AppConstants.mobName = AppConstants.imei;
			}
			json.put("mobName", AppConstants.mobName);
			json.put("android", AppConstants.androidRelease);

			// 1: secure e-mail init, 2: e-mail and password init
			switch (type) {
			case 1:
				json.put("request", "InitEmailSec");
				break;
			case 2:
				json.put("request", "InitEmailPass");
				// Only the password-based init sends the stored password, and it goes under
				// "passwd", not the "password" key used by subscribeRequest.
				json.put("passwd", AppConstants.password);
				break;
			default:
				break;
			}
			jsonText = json.toString();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return jsonText;
	}

	public static String readMsgRequest() {
		String jsonText = null;
		try {
			JSONObject json = new JSONObject();
			json.put("request", "ReadMsg");
			json.put("ads", AppConstants.defaultLetter);
			json.put("email", AppConstants.email);
			json.put("imei", AppConstants.imei);
			json.put("webId", AppConstants.webId);
			json.put("release", AppConstants.appVersionName);
			json.put("ln", AppConstants.language);
			json.put("mobId", AppConstants.mobId);
			jsonText = json.toString();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return jsonText;
	}

	/**
	 * mbrId is the only argument; everything else is the shared identity envelope.
	 */
	public static String mbrLocRequest(int mbrId) {
		String jsonText = null;
		try {
			JSONObject json = new JSONObject();
			json.put("request", "MbrLoc");
			json.put("ads", AppConstants.defaultLetter);
			json.put("email", AppConstants.email);
			json.put("imei", AppConstants.imei);
			json.put("webId", AppConstants.webId);
			json.put("mobId", AppConstants.mobId);
			json.put("release", AppConstants.appVersionName);
			json.put("ln", AppConstants.language);
			json.put("mbrId", mbrId);
			jsonText = json.toString();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return jsonText;
	}

	/**
	 * Carries only the identity envelope with the request name "Check" and no payload.
	 */
	public static String checkRequest() {
		String jsonText = null;
		try {
			JSONObject json = new JSONObject();
			json.put("request", "Check");
			json.put("ads", AppConstants.defaultLetter);
			json.put("email", AppConstants.email);
			json.put("imei", AppConstants.imei);
			json.put("release", AppConstants.appVersionName);
			json.put("webId", AppConstants.webId);
			json.put("mobId", AppConstants.mobId);
			json.put("ln", AppConstants.language);
			jsonText = json.toString();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return jsonText;
	}

	/**
	 * Returns null when the text is not valid JSON, lacks an integer "type", names a type outside
	 * 1 to 11, or misses any field read with a get method. Fields read with opt methods default
	 * instead: optString to "" and optInt to 0. Each case fills the ServerResponse constructor by
	 * position, with unused slots set to 0, null or "".
	 */
	public static ServerResponse parseResponse(String jsonArg) {
		ServerResponse sReponse = null;
		try {
			JSONObject json = new JSONObject(jsonArg);
			switch (json.getInt("type")) {
			// Type 1 reads only "code" and "desc", and both are required.
			case 1:
				sReponse = new ServerResponse(1, json.getInt("code"),
						json.getString("desc"), 0L, 0L, null, 0L, null, 0, 0,
						null, null, "");
				break;
			case 2:
				Map<String, String> mobiles = new HashMap<String, String>();
				String text = "fr".equals(AppConstants.language) ? "Opérateur Web"
						: "Web Operator";
				// The "0" entry is added first so that it is always present. A "0" key sent by the
				// server overwrites this localized label.
				mobiles.put("0", text);
				JSONObject jsonM = json.optJSONObject("mobiles");
				if (jsonM != null) {
					Iterator<String> it = jsonM.keys();
					while (it.hasNext()) {
						String key = it.next();
						String val = jsonM.getString(key);
						mobiles.put(key, val);
					}
				}
				// webId, mobId, mobName and session are read with get methods. A type 2 reply
				// missing any of them makes the whole parse return null.
				sReponse = new ServerResponse(2, 0, null,
						json.getLong("webId"), json.getLong("mobId"),
						json.getString("mobName"),
						json.getLong("session"), json.optString("cmd"),
						json.optInt("nbrMsg"), 0, mobiles, null, "");
				break;
			// Types 3, 4, 5 and 9 share one layout and read only "cmd" and "nbrMsg".
			case 3:
				sReponse = new ServerResponse(3, 0, null, 0L, 0L, null, 0L,
						json.optString("cmd"), json.optInt("nbrMsg"), 0, null,
						null, "");
				break;
			case 4:
				sReponse = new ServerResponse(4, 0, null, 0L, 0L, null, 0L,
						json.optString("cmd"), json.optInt("nbrMsg"), 0, null,
						null, "");
				break;
			case 5:
				sReponse = new ServerResponse(5, 0, null, 0L, 0L, null, 0L,
						json.optString("cmd"), json.optInt("nbrMsg"), 0, null,
						null, "");
				break;
			case 6:
				ArrayList<Message2> msgList = new ArrayList<Message2>();
				// comma-separated ids of the received messages
				String msgIdList = "";
				long id;
				String from;
				String date;
				String msgText;
				// If "msgList" is absent or is not an object, sReponse stays null for this type.
				JSONObject msgJson = json.optJSONObject("msgList");
				if (msgJson != null) {
					Iterator<String> it = msgJson.keys();
					int i = 0;
					while (it.hasNext()) {
						String key = it.next();
						JSONObject elemJson = msgJson.getJSONObject(key);
						id = elemJson.getLong("id");
						from = elemJson.getString("from");
						date = elemJson.getString("date");
						msgText = elemJson.getString("text");
						Message2 msg = new Message2(id, from, date, msgText);
						msgList.add(msg);
						i++;
						// Ids are appended in the JSON object's key order, each followed by a
						// comma, e.g. ids 7 then 3 give "7,3,". The trailing comma is trimmed
						// below.
						msgIdList += (elemJson.getLong("id") + ",");
					}

					if (msgIdList.endsWith(",")) {
						msgIdList = msgIdList.substring(0,
								msgIdList.length() - 1);
					}

					// Sorts by ascending id through Message2.compareTo, so the example list
					// becomes [3, 7] while msgIdList stays "7,3". The loop count i is passed as
					// the message count, not a server "nbrMsg".
					Collections.sort(msgList);
					sReponse = new ServerResponse(6, 0, null, 0L, 0L, null,
							0L, json.optString("cmd"), i, 0, null, msgList,
							msgIdList);
				}
				break;
			// Types 7 and 8 also read "nbrAffected", which fills the slot that the other types
			// leave at 0.
			case 7:
				sReponse = new ServerResponse(7, 0, null, 0L, 0L, null, 0L,
						json.optString("cmd"), json.optInt("nbrMsg"),
						json.optInt("nbrAffected"), null, null, "");
				break;
			case 8:
				sReponse = new ServerResponse(8, 0, null, 0L, 0L, null, 0L,
						json.optString("cmd"), json.optInt("nbrMsg"),
						json.optInt("nbrAffected"), null, null, "");
				break;
			case 9:
				sReponse = new ServerResponse(9, 0, null, 0L, 0L, null, 0L,
						json.optString("cmd"), json.optInt("nbrMsg"), 0, null,
						null, "");
				break;
			// Types 10 and 11 put a required string, "shareKey" or "mbrLoc", into the last slot,
			// where type 6 puts its id list.
			case 10:
				sReponse = new ServerResponse(10, 0, null, 0L, 0L, null, 0L,
						json.optString("cmd"), 0, 0, null, null,
						json.getString("shareKey"));
				break;
			case 11:
				sReponse = new ServerResponse(11, 0, null, 0L, 0L, null, 0L,
						json.optString("cmd"), 0, 0, null, null,
						json.getString("mbrLoc"));
				break;
			default:
				break;
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return sReponse;
	}

	/**
	 * Null input gives null, and an empty object gives an empty map. If any getString call throws,
	 * the partly filled map is dropped and null is returned.
	 */
	public static Map<String, String> jsonToMap(JSONObject jsonObject) {
		Map<String, String> map = null;
		if (jsonObject != null) {
			try {
				map = new HashMap<String, String>();
				Iterator<String> keys = jsonObject.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					String value = jsonObject.getString(key);
					map.put(key, value);
				}
			} catch (Exception exc) {
				exc.printStackTrace();
				map = null;
			}
		}
		return map;
	}
}
