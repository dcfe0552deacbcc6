package se.melritix.roomdisplay.v3.library.license;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import se.melritix.roomdisplay.v3.library.R;
import se.melritix.roomdisplay.v3.library.utils.HTTPUtil;

/**
 * Asks the licence server, whose base URL is the system property roomdisplay.license.url (there
 * is no built-in address), about a key: GET base/register, base/unregister or base/check with the
 * parameters key and device. The server answers "success", or refuses with
 * "error:&lt;message&gt;:&lt;code&gt;", the form HTTPUtil also gives when there is no answer (code 1),
 * so a refusal uses any other code. Callers store the registration themselves on "success".
 */
public class OnlineLicenseManager {
	public static final String URL_PROPERTY = "roomdisplay.license.url";
	private static final String TAG = "OnlineLicenseManager";

	/**
	 * @return "success", or the message to show
	 */
	public static String doRegistration(Context context, String key, boolean silent) {
		return result(context, ask(context, "register", key), silent);
	}

	/**
	 * @return "success", or the message to show
	 */
	public static String doRemoveRegistration(Context context, String key, boolean silent) {
		return result(context, ask(context, "unregister", key), silent);
	}

	/**
	 * The server's raw answer. With no server set the URL has no host, so HTTPUtil answers as for
	 * an unreachable server.
	 */
	static String ask(Context context, String action, String key) {
		String base = System.getProperty(URL_PROPERTY, "");
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return HTTPUtil.doHTTP(base + "/" + action + "?key=" + encode(key) + "&device=" + encode(device));
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value.trim(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// every Java has UTF-8
			return "";
		}
	}

	/**
	 * True only for the server's own refusal: "error:&lt;message&gt;:&lt;code&gt;" with a code other
	 * than HTTPUtil's 1 (no answer). Anything else that is not "success" is a malformed answer.
	 */
	static boolean isRefusal(String answer) {
		answer = answer.trim();
		int last = answer.lastIndexOf(':');
		return answer.startsWith("error:") && last > 5 && last < answer.length() - 1 && !answer.substring(last + 1).trim().equals("1");
	}

	private static String result(Context context, String answer, boolean silent) {
		answer = answer.trim();
		if(answer.equals("success")) return answer;
		if(!silent) Log.i(TAG, "licence server: " + answer);
		int last = answer.lastIndexOf(':');
		if(answer.startsWith("error:") && last > 6) return answer.substring(6, last);
		return context.getString(R.string.toast_preferences_registeredfail);
	}
}
