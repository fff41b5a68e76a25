/*
 * Stand-in for the tracking web service, which can't be had here: a small working replacement on
 * 127.0.0.1 that answers the JSON POSTs of the app (core/JsonMessages) from its own in-memory store
 * of accounts, mobiles, positions and messages.
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TrackingServer {

    static class Account {
        long webId;
        String email, password, name, webPassword;
        List<Mobile> mobiles = new ArrayList<>();
    }

    static class Mobile {
        long id;
        String imei, name;
        Account account;
        List<JSONObject> positions = new ArrayList<>();
        List<Msg> inbox = new ArrayList<>();

        int unread() {
            int n = 0;
            for (Msg m : inbox) {
                n += m.read ? 0 : 1;
            }
            return n;
        }
    }

    static class Msg {
        long id;
        String from, date, text;
        boolean read;
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<Long, Mobile> mobiles = new HashMap<>();
    private long lastId = 0;
    private HttpServer http;

    /** Starts on a free port of 127.0.0.1 (port 0) or the given one; returns the URL to post to. */
    public synchronized String start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/gpsRequest";
    }

    public synchronized void stop() {
        http.stop(0);
    }

    /** The positions that a mobile posted, in order (what the web site would show). */
    public synchronized List<JSONObject> positions(long mobId) {
        Mobile mobile = mobiles.get(mobId);
        return mobile == null ? new ArrayList<JSONObject>() : new ArrayList<>(mobile.positions);
    }

    private void exchange(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        byte[] body = new byte[0];
        int status = 401;
        if (auth != null && auth.startsWith("Basic ")) {
            String reply;
            try {
                reply = answer(new JSONObject(read(exchange.getRequestBody())));
            } catch (Exception e) {
                reply = "{\"type\":1,\"code\":98,\"desc\":" + JSONObject.quote("bad request: " + e) + "}";
            }
            body = reply.getBytes(StandardCharsets.UTF_8);
            status = 200;
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    static String error(int code, String desc) throws Exception {
        return new JSONObject().put("type", 1).put("code", code).put("desc", desc).toString();
    }

    synchronized String answer(JSONObject req) throws Exception {
        String request = req.getString("request");
        switch (request) {
            case "Subscribe": {
                String email = req.getString("email");
                if (accounts.containsKey(email)) {
                    return error(61, "account already exists");
                }
                Account account = new Account();
                account.webId = ++lastId;
                account.email = email;
                account.password = req.getString("password");
                account.name = req.optString("account");
                accounts.put(email, account);
                addMobile(account, req.getString("imei"), req.optString("mobName"));
                return new JSONObject().put("type", 3).toString();
            }
            case "InitEmailPass":
            case "InitEmailSec": {
                Account account = accounts.get(req.getString("email"));
                if (account == null) {
                    return error(60, "unknown e-mail");
                }
                Mobile mobile = null;
                for (Mobile m : account.mobiles) {
                    if (m.imei.equals(req.getString("imei"))) {
                        mobile = m;
                    }
                }
                if ("InitEmailPass".equals(request)) {
                    if (!account.password.equals(req.optString("passwd"))) {
                        return error(62, "wrong password");
                    }
                    if (mobile == null) {
                        mobile = addMobile(account, req.getString("imei"), req.optString("mobName"));
                    }
                } else if (mobile == null) {
                    return error(63, "mobile not known to this account");
                }
                JSONObject names = new JSONObject();
                for (Mobile m : account.mobiles) {
                    names.put("" + m.id, m.name);
                }
                long session = 0;
                for (JSONObject p : mobile.positions) {
                    session = Math.max(session, p.optLong("session"));
                }
                return new JSONObject().put("type", 2).put("webId", account.webId)
                        .put("mobId", mobile.id).put("mobName", mobile.name).put("session", session)
                        .put("mobiles", names).put("nbrMsg", mobile.unread()).toString();
            }
            default:
                break;
        }

        Mobile mobile = mobiles.get(req.optLong("mobId"));
        if (mobile == null || mobile.account.webId != req.optLong("webId")) {
            return error(64, "unknown mobile");
        }
        JSONObject reply = new JSONObject();
        switch (request) {
            case "GpsData": {
                JSONArray list = req.getJSONArray("list");
                for (int i = 0; i < list.length(); i++) {
                    mobile.positions.add(list.getJSONObject(i));
                }
                reply.put("type", 4);
                break;
            }
            case "SendMsg": {
                Mobile to = member(mobile, req.getLong("toId"));
                if (to == null && req.getLong("toId") != 0) {
                    return error(65, "unknown member");
                }
                if (to != null) {
                    Msg msg = new Msg();
                    msg.id = ++lastId;
                    msg.from = req.getString("from");
                    msg.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                    msg.text = req.getString("msg");
                    to.inbox.add(msg);
                }
                reply.put("type", 5);
                break;
            }
            case "ReadMsg": {
                JSONObject list = new JSONObject();
                for (Msg m : mobile.inbox) {
                    if (!m.read) {
                        list.put("" + m.id, new JSONObject().put("id", m.id).put("from", m.from)
                                .put("date", m.date).put("text", m.text));
                    }
                }
                reply.put("type", 6).put("msgList", list);
                break;
            }
            case "AckMsg":
            case "DelMsg": {
                int affected = 0;
                for (String id : req.getString("msgIdList").split(",")) {
                    for (Iterator<Msg> it = mobile.inbox.iterator(); it.hasNext(); ) {
                        Msg m = it.next();
                        if (id.trim().equals("" + m.id)) {
                            affected++;
                            if ("AckMsg".equals(request)) {
                                m.read = true;
                            } else {
                                it.remove();
                            }
                        }
                    }
                }
                reply.put("type", "AckMsg".equals(request) ? 8 : 7).put("nbrAffected", affected);
                break;
            }
            case "MbrLoc": {
                Mobile member = member(mobile, req.getLong("mbrId"));
                if (member == null) {
                    return error(65, "unknown member");
                }
                if (member.positions.isEmpty()) {
                    return error(66, "no position for " + member.name);
                }
                JSONObject p = member.positions.get(member.positions.size() - 1);
                reply.put("type", 11).put("mbrLoc", new JSONArray().put(p.getString("lan"))
                        .put(p.getString("lon")).put(p.getString("alt")).put(p.getString("sp"))
                        .put(member.name).put(p.getString("ts")).toString());
                return reply.toString();
            }
            case "Check":
                reply.put("type", 9);
                break;
            case "SaveMobName":
                mobile.name = req.getString("mobName");
                reply.put("type", 9);
                break;
            case "SaveWebPass":
                mobile.account.webPassword = req.getString("webPass");
                reply.put("type", 9);
                break;
            default:
                return error(99, "unknown request " + request);
        }
        return reply.put("nbrMsg", mobile.unread()).toString();
    }

    private Mobile addMobile(Account account, String imei, String name) {
        Mobile mobile = new Mobile();
        mobile.id = ++lastId;
        mobile.imei = imei;
        mobile.name = name == null || name.isEmpty() ? imei : name;
        mobile.account = account;
        account.mobiles.add(mobile);
        mobiles.put(mobile.id, mobile);
        return mobile;
    }

    private static Mobile member(Mobile self, long id) {
        for (Mobile m : self.account.mobiles) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }
}
