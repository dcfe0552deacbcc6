package se.melritix.roomdisplay.v3.library.update;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Observable;

import se.melritix.roomdisplay.v3.library.R;
import se.melritix.roomdisplay.v3.library.start.MainV3Activity;
import se.melritix.roomdisplay.v3.library.utils.HTTPUtil;

/**
 * Updates the app from the update server, whose base URL is the system property
 * roomdisplay.update.url (there is no built-in address). The server offers base/app.apk and
 * base/app.apk.md5, whose first word is the APK's MD5 in hex (what md5sum writes). An APK whose
 * MD5 differs from the one installed last (pref "md5", else the running APK's) is downloaded and
 * installed through the root shell. Each check ends by notifying the observers on the main thread.
 */
public class SilentAutoUpdate extends Observable {
	public static final String URL_PROPERTY = "roomdisplay.update.url";

	private MainV3Activity _main;
	private SharedPreferences _prefs;
	private Handler _handler = new Handler(Looper.getMainLooper());

	public SilentAutoUpdate(MainV3Activity main) {
		_main = main;
		_prefs = PreferenceManager.getDefaultSharedPreferences(main);
	}

	/**
	 * Checks, and updates when needed, off the main thread.
	 */
	public void checkUpdatesManually() {
		new Thread(new Runnable() {
			public void run() {
				try {
					check();
				} catch (Exception err) {
					_main.addLog(err);
				}
				_handler.post(new Runnable() {
					public void run() {
						setChanged();
						notifyObservers();
					}
				});
			}
		}, "SilentAutoUpdate").start();
	}

	private void check() throws Exception {
		String base = System.getProperty(URL_PROPERTY, "");
		// With no server set the URL has no host, so HTTPUtil answers with its error text.
		String answer = HTTPUtil.doHTTP(base + "/app.apk.md5").trim();
		String md5 = answer.split("\\s+")[0].toLowerCase();
		if(!md5.matches("[0-9a-f]{32}")) {
			_main.addLog("SilentAutoUpdate: no MD5 from the update server: " + answer);
			return;
		}
		String known = _prefs.getString("md5", null);
		if(known == null) known = md5Of(new File(_main.getPackageCodePath()));
		if(md5.equals(known)) {
			toast(R.string.toast_update_update_not_found);
			return;
		}
		toast(R.string.toast_update_update_found);
		File apk = new File(_main.getCacheDir(), "update.apk");
		download(base + "/app.apk", apk);
		_prefs.edit().putString("update_file", apk.getPath()).commit();
		if(!md5.equals(md5Of(apk))) {
			// A broken or changed download is never installed; the next check tries again.
			apk.delete();
			_prefs.edit().remove("update_file").commit();
			_main.addLog("SilentAutoUpdate: downloaded APK does not match MD5 " + md5);
			return;
		}
		long now = System.currentTimeMillis();
		_prefs.edit().putString("md5", md5).putLong("md5_time", now).putLong("last_update", now).commit();
		if(RootTools.isRootAvailable()) {
			Command command = RootTools.getShell(true).add(new Command(0, "pm install -r " + apk.getPath()));
			while(!command.isFinished()) Thread.sleep(100);
			_main.addLog("SilentAutoUpdate: installed " + apk.getPath());
		} else {
			_prefs.edit().putBoolean("silent_failed", true).commit();
			toast(R.string.toast_update_update_not_root);
		}
	}

	private void download(String url, File to) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("SilentAutoUpdate: download: HTTP " + connection.getResponseCode());
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				for(int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * @return the file's MD5 in lower-case hex, or null when it can't be read
	 */
	private static String md5Of(File file) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for(int read; (read = in.read(buffer)) != -1;) digest.update(buffer, 0, read);
			} finally {
				in.close();
			}
			StringBuilder hex = new StringBuilder();
			for(byte b : digest.digest()) hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}

	private void toast(final int message) {
		_handler.post(new Runnable() {
			public void run() {
				Toast.makeText(_main, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
