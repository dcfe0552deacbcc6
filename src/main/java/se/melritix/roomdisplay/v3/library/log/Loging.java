package se.melritix.roomdisplay.v3.library.log;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import se.melritix.roomdisplay.v3.library.settings.PreferenceWrapper;

/**
 * The debug log. With debug on, each line is appended with a time stamp to the preference
 * "pref_v3_debug_log" (what the debug e-mail sends); verbose lines only when verbose is on too.
 */
public class Loging {
	private static final String LOG = "pref_v3_debug_log";
	private static final Object LOCK = new Object();

	private boolean _debug;
	private boolean _logcat;
	private SharedPreferences _prefs;
	private String _version;
	private boolean _verbose;

	/**
	 * @param debug store lines in the log preference
	 * @param logcat also write the stored lines to the Android log
	 * @param prefs the preferences that hold the log
	 * @param version the app version each line names
	 * @param verbose store verbose lines too
	 */
	public Loging(boolean debug, boolean logcat, SharedPreferences prefs, String version, boolean verbose) {
		_debug = debug;
		_logcat = logcat;
		_prefs = prefs;
		_version = version;
		_verbose = verbose;
	}

	public void add(String msg) {
		add(msg, false);
	}

	/**
	 * @param verbose true for a line only the verbose log keeps
	 */
	public void add(String msg, boolean verbose) {
		if (!_debug || (verbose && !_verbose)) return;
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " [" + _version + "] " + msg;
		if (_logcat) Log.d("Loging", line);
		synchronized (LOCK) {
			String log = PreferenceWrapper.getString(_prefs, LOG, "");
			_prefs.edit().putString(LOG, log + line + "\n").commit();
		}
	}

	public void add(Exception err) {
		StringWriter trace = new StringWriter();
		err.printStackTrace(new PrintWriter(trace));
		add("Exception: " + trace);
	}
}
