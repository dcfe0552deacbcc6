/*
 * Runs the app's automatic update against a local HTTP server that serves an APK and its MD5
 * listing from a temporary folder. It then checks what lands in the default preferences, in the
 * root shell's command record and in the latest toast. setUp starts the server and points the
 * update URL property at it. tearDown stops the server and clears both system properties, so root
 * and the URL do not carry into the next test. Update work runs on threads named SilentAutoUpdate,
 * so finishChecks follows every check before anything is asserted.
 */
package se.melritix.roomdisplay.v3.library.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.stericson.RootTools.execution.Shell;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import se.melritix.roomdisplay.v3.R;
import se.melritix.roomdisplay.v3.run.UpdateServer;
import se.melritix.roomdisplay.v3.start.RDMainV3Activity;

/** Auto update from the static update server: install through the root shell, the no-root path and the error paths. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SilentAutoUpdateTest {
	/**
	 * The served payload: the downloaded file is compared with these bytes, and the listing
	 * advertises their MD5.
	 */
	private static final byte[] APK = "a newer apk".getBytes();
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private Application app;
	private SharedPreferences prefs;
	private HttpServer server;
	private String md5;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		StringBuilder hex = new StringBuilder();
		// Builds the lowercase hex MD5 of APK with two digits per byte, so a byte 0x0a becomes 0a
		// rather than a, giving the 32-character form the md5 preference is compared with.
		for (byte b : MessageDigest.getInstance("MD5").digest(APK)) hex.append(String.format("%02x", b));
		md5 = hex.toString();
		Files.write(new File(folder.getRoot(), "app.apk").toPath(), APK);
		// The listing uses the md5sum layout: digest, two spaces, file name. The malformed-answer
		// test overwrites this same file.
		serveMd5(md5 + "  app.apk\n");
		// Port 0 lets the system pick any free port, which is read back from getAddress to build
		// the URL.
		server = UpdateServer.start(0, folder.getRoot());
		System.setProperty(SilentAutoUpdate.URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void tearDown() {
		server.stop(0);
		System.clearProperty(SilentAutoUpdate.URL_PROPERTY);
		// Only the tests that want root set roottools.root, and clearing it here keeps the no-root
		// test from seeing an earlier value.
		System.clearProperty("roottools.root");
	}

	private void serveMd5(String text) throws Exception {
		Files.write(new File(folder.getRoot(), "app.apk.md5").toPath(), text.getBytes());
	}

	/** Waits for the update threads, then runs what they posted (toasts, observers). */
	private static void finishChecks() throws Exception {
		// Joins every live thread named SilentAutoUpdate, waiting at most 5 s each. It then drains
		// the main looper so toasts and observer calls posted from those threads have run.
		for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("SilentAutoUpdate")) t.join(5000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private RDMainV3Activity start(boolean updateEnabled) {
		// commit writes synchronously, so the flag is stored before the activity reads it during
		// setup.
		prefs.edit().putBoolean(app.getString(R.string.pref_v3_update_enabled), updateEnabled).commit();
		return Robolectric.buildActivity(RDMainV3Activity.class).setup().get();
	}

	@Test
	public void newerApkIsInstalledThroughRootShellThenSameMd5IsNoUpdate() throws Exception {
		System.setProperty("roottools.root", "true");
		// Shell.commands() copies one static list shared by every shell and every test, so only
		// lines added after this count are examined.
		int before = Shell.commands().size();
		RDMainV3Activity main = start(true);
		finishChecks();
		String file = prefs.getString("update_file", null);
		assertArrayEquals(APK, Files.readAllBytes(new File(file).toPath()));
		assertEquals(md5, prefs.getString("md5", null));
		assertTrue(prefs.getLong("md5_time", 0) > 0 && prefs.getLong("last_update", 0) > 0);
		// Exactly one root command is expected from this check: pm install -r with the path saved
		// in update_file.
		assertEquals(List.of("pm install -r " + file), Shell.commands().subList(before, Shell.commands().size()));
		assertEquals(app.getString(R.string.toast_update_update_found), ShadowToast.getTextOfLatestToast());

		// The second check finds the same MD5 already stored, so it toasts not found and the
		// command count stays at before + 1.
		main.forceUpdateCheck();
		finishChecks();
		assertEquals(app.getString(R.string.toast_update_update_not_found), ShadowToast.getTextOfLatestToast());
		assertEquals(before + 1, Shell.commands().size());
	}

	@Test
	public void withoutRootTheUpdateIsMarkedFailed() throws Exception {
		// roottools.root is unset here, so RootTools refuses a root shell and no command may be
		// added.
		int before = Shell.commands().size();
		start(true);
		finishChecks();
		assertTrue(prefs.getBoolean("silent_failed", false));
		assertEquals(app.getString(R.string.toast_update_update_not_root), ShadowToast.getTextOfLatestToast());
		assertEquals(before, Shell.commands().size());
	}

	/** A download that doesn't match its MD5, a malformed MD5 answer and no server: nothing is installed or recorded. */
	@Test
	public void badDownloadMalformedAnswerOrNoServerInstallsNothing() throws Exception {
		System.setProperty("roottools.root", "true");
		int before = Shell.commands().size();
		// start(false) stores the update preference as off, so the observer below counts only the
		// manual checks.
		SilentAutoUpdate update = new SilentAutoUpdate(start(false));
		// A one-element array lets the lambda increment a counter, since a captured local must be
		// effectively final.
		final int[] checks = { 0 };
		update.addObserver((o, arg) -> checks[0]++);
		// In order: a well-formed digest the download is not expected to match, a page body that
		// is no MD5 listing, and null, which clears the URL property so there is no server to
		// reach.
		String[] answers = { "0123456789abcdef0123456789abcdef  app.apk", "<html>404 Not Found</html>", null };
		for (String answer : answers) {
			if (answer == null) System.clearProperty(SilentAutoUpdate.URL_PROPERTY);
			else serveMd5(answer);
			update.checkUpdatesManually();
			finishChecks();
			// The answer is the assertion message, so a failure names the case that left an md5 or
			// update_file entry behind.
			assertNull(answer, prefs.getString("md5", null));
			assertNull(answer, prefs.getString("update_file", null));
		}
		// None of the three cases may leave update.apk in the cache directory.
		assertFalse(new File(app.getCacheDir(), "update.apk").exists());
		assertEquals(before, Shell.commands().size());
		// The observer is notified once per check even when the check fails, three times in all.
		assertEquals(answers.length, checks[0]);
	}
}
