package ma.gpsweb.track.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ma.gpsweb.track.services.LocationPoint;

/** The rules that the jobs rest on: replies, requests, positions, credentials and checks. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void parseResponseReadsEachReplyKindAndRefusesBadOnes() {
        ServerResponse error = JsonMessages.parseResponse("{\"type\":1,\"code\":62,\"desc\":\"wrong\"}");
        assertEquals(1, error.getResultCode());
        assertEquals(62, error.getErrorCode());
        assertEquals("wrong", error.getErrorDescription());

        ServerResponse init = JsonMessages.parseResponse("{\"type\":2,\"webId\":1,\"mobId\":2,\"mobName\":\"A\","
                + "\"session\":7,\"mobiles\":{\"2\":\"A\",\"3\":\"B\"},\"nbrMsg\":4}");
        assertEquals(1, init.getWebId());
        assertEquals(2, init.getMobId());
        assertEquals("A", init.getMobName());
        assertEquals(7, init.getSession());
        assertEquals(4, init.getNbrMsg());
        // Two mobiles come back as a map of three, because an entry under key 0 is added beside
        // keys 2 and 3.
        assertEquals(3, init.getMobiles().size());
        assertTrue(init.getMobiles().containsKey("0"));

        ServerResponse read = JsonMessages.parseResponse("{\"type\":6,\"msgList\":{"
                + "\"a\":{\"id\":15,\"from\":\"B\",\"date\":\"d\",\"text\":\"later\"},"
                + "\"b\":{\"id\":12,\"from\":\"B\",\"date\":\"d\",\"text\":\"sooner\"}}}");
        // nbrMsg counts the list that was read. Messages are ordered by id, not by key, so id 12
        // under key b comes before id 15 under key a.
        assertEquals(2, read.getNbrMsg());
        assertEquals("sooner", read.getMsgList().get(0).getText());
        assertEquals(2, read.getRawPayload().split(",").length);

        // Bad input gives null instead of an exception in all three cases: a missing required
        // field, an unknown type, and text that is not JSON.
        assertNull("required field missing", JsonMessages.parseResponse("{\"type\":2,\"webId\":1}"));
        assertNull("unknown type", JsonMessages.parseResponse("{\"type\":42}"));
        assertNull("not JSON", JsonMessages.parseResponse("oops"));
    }

    @Test
    public void initRequestNamesUnnamedMobileByImeiAndPicksItsKind() throws Exception {
        AppConstants.imei = "356938035643809";
        AppConstants.mobName = "";
        // Building the request with mobName empty fills mobName from imei as a side effect. Kind 1
        // gives InitEmailSec with no passwd field, and kind 2 gives InitEmailPass.
        JSONObject secure = new JSONObject(JsonMessages.initRequest(1));
        assertEquals("InitEmailSec", secure.getString("request"));
        assertFalse(secure.has("passwd"));
        assertEquals("356938035643809", AppConstants.mobName);
        assertEquals("InitEmailPass", new JSONObject(JsonMessages.initRequest(2)).getString("request"));
        // saveRequest accepts only the mobName and webPass keys and gives null for any other key.
        // gpsDataRequest gives null for an empty array.
        assertNull("only mobName and webPass are saved", JsonMessages.saveRequest("email", "x"));
        assertNull("no points, no request", JsonMessages.gpsDataRequest(new org.json.JSONArray()));
    }

    @Test
    public void locationPointTruncatesConvertsAndComparesFixes() {
        // Worked values, all truncated: -33.86785 becomes -33.8678. The latitude's 0.86785° is
        // 52.071', giving 52' and 4.26", shown as 4". The longitude's 0.20732° is 12.44', giving
        // 12' and 26.35", shown as 26". 100.9 m is 100 m, and 331.04 ft is shown as 331. The ts
        // field is the time in seconds: 1500000000000 ms becomes 1500000000.
        LocationPoint p = new LocationPoint("gps", -33.86785, -151.20732, 100.9, 5.678f, 10f, 90f, 1500000000000L);
        assertEquals("-33.8678", p.getLatitude());
        assertEquals("33\u00B0 52' 4\" S", p.getLatitudeDms());
        assertEquals("151\u00B0 12' 26\" W", p.getLongitudeDms());
        assertEquals("100", p.getAltitude());
        assertEquals("331", p.getAltitudeFeet());
        assertEquals("36", p.getSpeedKmh());
        assertEquals("22", p.getSpeedMph());
        assertEquals(1500000000L, p.toJson().optLong("ts"));
        // A fix that differs only in the fifth decimal, in its provider and in its other values
        // still counts as the same fix. Null does not.
        assertTrue(p.isSameAs(new LocationPoint("network", -33.86781, -151.20739, 0, 0, 10.1f, 0, 0)));
        assertFalse(p.isSameAs(null));
    }

    @Test
    public void credentialsAreStandardBase64ForEachTailLength() {
        for (String password : new String[] {"p", "pw", "pwd"}) {
            // "gpsWeb:" has 7 characters, so these passwords make inputs of 8, 9 and 10 bytes.
            // Those are remainders 2, 0 and 1 modulo 3, which gives one, no and two padding
            // characters.
            String expected = Base64.getEncoder().encodeToString(("gpsWeb:" + password).getBytes());
            assertEquals(expected, Base64Encoder.encodeCredentials("gpsWeb", password));
        }
    }

    @Test
    public void fieldChecksAndStreamReading() throws Exception {
        // 4 and 20 characters fail and 5 passes. An underscore counts as alphanumeric, but a space
        // does not.
        assertFalse(Utils.isValidLength("1234"));
        assertTrue(Utils.isValidLength("12345"));
        assertFalse(Utils.isValidLength("12345678901234567890"));
        assertTrue(Utils.isAlphanumeric("phone_A1"));
        assertFalse(Utils.isAlphanumeric("phone A"));
        // A bare account name without @ passes the email check, while "a@" does not.
        assertTrue(Utils.isValidEmail("demoaccount"));
        assertFalse(Utils.isValidEmail("a@"));
        // CRLF and LF both end a line. Lines are joined with \n and no trailing newline is left.
        assertEquals("a\nb", NetworkClient.readStream(new ByteArrayInputStream("a\r\nb\n".getBytes())));
    }
}
