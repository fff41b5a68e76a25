/*
 * Static helpers for looking up a map key by its value, formatting a timestamp, switching the
 * app's language, and validating user input.
 */
package ma.gpsweb.track.core;

import android.app.Activity;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Patterns;

import java.text.DateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class Utils {

	/**
	 * Scans the keys in the map's iteration order and returns the first one whose value equals the
	 * given value, or null when none matches. The cost is linear in the map's size.
	 */
	public static Object findKeyByValue(Map map, Object value) {
		for (Object key : map.keySet()) {
			if (map.get(key).equals(value)) {
				return key;
			}
		}
		return null;
	}

	/**
	 * date is in epoch milliseconds and is formatted in the default locale's date-time style and
	 * the device's zone. Any exception yields null.
	 */
	public static String formatDateTime(long date) {
		String msg = null;
		try {
			java.util.Date udate = new java.util.Date(date);
			DateFormat formatterSrv = DateFormat.getDateTimeInstance();
			formatterSrv.setTimeZone(TimeZone.getDefault());
			msg = formatterSrv.format(udate);
		} catch (Exception exc) {

		}
		return msg;
	}

	/**
	 * An empty language leaves the locale untouched. Otherwise both the JVM default locale and the
	 * activity's base resources switch, so strings loaded afterwards use the new language.
	 */
	public static void applyLanguage(String language, Activity activity) {
		if (language.equalsIgnoreCase("")) {
			return;
		}
		Locale myLocale = new Locale(language);
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
		activity.getBaseContext()
				.getResources()
				.updateConfiguration(config,
						activity.getBaseContext().getResources()
								.getDisplayMetrics());
	}

	/**
	 * Accepts one or more ASCII letters, digits or underscores, e.g. "ab_12" passes and "ab-12"
	 * fails.
	 */
	public static boolean isAlphanumeric(String str) {
		if (str == null || TextUtils.isEmpty(str)) {
			return false;
		}
		return str.matches("[a-zA-Z0-9_]+");
	}

	public static boolean isValidEmail(String email) {
		// this special login is accepted without being an e-mail address
		if ("demoaccount".equals(email)) {
			return true;
		}
		if (TextUtils.isEmpty(email)) {
			return false;
		}
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();

	}

	/**
	 * Accepts lengths from 5 to 19: "abcde" passes, and a 20-character text fails.
	 */
	public static boolean isValidLength(String text) {
		return text.length() >= 5 && text.length() < 20;
	}

}
