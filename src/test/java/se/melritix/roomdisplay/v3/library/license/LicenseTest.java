/*
 * Drives the licence flows through Robolectric against a local licence server started fresh for
 * each test on a free port. The app finds that server through the OnlineLicenseManager URL system
 * property. setUp writes the property and tearDown stops the server and clears it again. The tests
 * cover the settings register and unregister dialogs, the 30-minute wait before the register
 * screen, revocation at start, and the cases of no server, a closed port and a non-licence answer.
 * finishChecks joins the background check threads and then drains the main looper, where their
 * results arrive.
 */
package se.melritix.roomdisplay.v3.library.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.melritix.roomdisplay.v3.R;
import se.melritix.roomdisplay.v3.register.RDRegisterFragmentActivity;
import se.melritix.roomdisplay.v3.run.LicenseServer;
import se.melritix.roomdisplay.v3.start.RDMainV3Activity;

/** Registering, the register screen and the start check, against the always-refusing licence server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class LicenseTest {
	/**
	 * Expected return of doRegistration when no answer arrives at all; it is a literal, so a
	 * change to the app's wording must be repeated here.
	 */
	private static final String NO_NETWORK = "There is a problem with your network connection!";
	private Application app;
	private SharedPreferences prefs;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Port 0 lets the system pick a free port, so repeated runs don't collide; the real port
		// is read back from the server's address on the next line.
		server = LicenseServer.start(0);
		// Points the licence code at the local server; the test that needs a missing or different
		// URL overwrites or clears this property itself.
		System.setProperty(OnlineLicenseManager.URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void tearDown() {
		server.stop(0);
		// System properties outlive the test instance, so clearing it keeps one test's URL from
		// leaking into the next.
		System.clearProperty(OnlineLicenseManager.URL_PROPERTY);
	}

	/** Waits for the licence check threads, then runs what they posted. */
	private static void finishChecks() throws Exception {
		// Checks run on threads named RegisterCheck; each is joined for at most 5 seconds, so a
		// hung request fails the assertions instead of blocking the run. A thread that is not yet
		// alive when the list is taken is not waited for.
		for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("RegisterCheck")) t.join(5000);
		// What the threads posted only takes effect once the main looper is idled after the joins.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens the key dialog behind the given settings row, types a fixed key and confirms; the
	 * final idle lets the posted result, such as a toast or a preference change, appear before the
	 * caller asserts.
	 */
	private void clickKeyDialog(RDMainV3Activity main, int row) {
		main.findViewById(row).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("ABCD-1234");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsRegisterAndUnregisterShowTheServersRefusal() {
		RDMainV3Activity main = Robolectric.buildActivity(RDMainV3Activity.class).setup().get();
		main.showSettingsFragment();
		shadowOf(Looper.getMainLooper()).idle();
		// Registering with a refused key shows the invalid-key toast and leaves the registered
		// flag false.
		clickKeyDialog(main, R.id.v3_settings_register);
		assertEquals("This licence key is not valid!", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean(app.getString(R.string.pref_v3_isregistered), false));
		// An unregistered device shows the powered option checked and not changeable.
		CheckBox powered = (CheckBox) main.findViewById(R.id.v3_settings_main_powered);
		assertTrue(powered.isChecked() && !powered.isEnabled());

		// a registered device: "unregister" asks the server as well, and its refusal keeps the registration
		prefs.edit().putBoolean(app.getString(R.string.pref_v3_isregistered), true).putString(app.getString(R.string.pref_v3_licensekey), "ABCD-1234").commit();
		// Reopening settings after writing the preferences lets the screen take up the registered
		// state before the unregister row is used.
		main.showSettingsFragment();
		shadowOf(Looper.getMainLooper()).idle();
		// Without this reset the assertion below could pass on the toast left over from
		// registering, which has the same text.
		ShadowToast.reset();
		clickKeyDialog(main, R.id.v3_settings_unregister);
		assertEquals("This licence key is not valid!", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs.getBoolean(app.getString(R.string.pref_v3_isregistered), false));
	}

	@Test
	public void unregisteredDisplayOpensRegisterScreenWhoseRetryRestarts() {
		// The device is not registered: the main activity should send it to the register screen,
		// but only once 30 minutes of looper time have passed.
		Robolectric.buildActivity(RDMainV3Activity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
		Intent started;
		while ((started = shadowOf(app).getNextStartedActivity()) != null) assertFalse(started.getComponent().getClassName().endsWith("RegisterFragmentActivity"));
		// The extra minute reaches the 30-minute mark; the loop below skips other started
		// activities until the register screen's intent, and it ends with a null pointer if that
		// intent never came.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		while (!(started = shadowOf(app).getNextStartedActivity()).getComponent().getClassName().equals(RDRegisterFragmentActivity.class.getName()));

		// The register screen is built from the very intent the main activity started, so anything
		// it carried is kept.
		RDRegisterFragmentActivity register = Robolectric.buildActivity(RDRegisterFragmentActivity.class, started).setup().get();
		Button retry = (Button) register.findViewById(R.id.buttonTrymore);
		// The retry button stays disabled for 5 minutes: it is still off after 4 and on after the
		// fifth.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		assertFalse(retry.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue(retry.isEnabled());
		retry.performClick();
		// Retry must leave the restart action as the most recent broadcast and finish the register
		// screen.
		assertEquals(app.getString(R.string.SettingsRestartReciever), shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
		assertTrue(register.isFinishing());
	}

	@Test
	public void refusedKeyIsRevokedAtStart() throws Exception {
		// A device that already holds a key, which the server will refuse.
		prefs.edit().putBoolean(app.getString(R.string.pref_v3_isregistered), true).putString(app.getString(R.string.pref_v3_licensekey), "ABCD-1234").commit();
		RDMainV3Activity main = Robolectric.buildActivity(RDMainV3Activity.class).setup().get();
		// The start check runs on its own thread, so it and its posted result must be finished
		// before the preferences are read.
		finishChecks();
		assertFalse(prefs.getBoolean(app.getString(R.string.pref_v3_isregistered), true));
		// Revocation leaves an empty key instead of removing it; a removed key would return the
		// null default and fail here.
		assertEquals("", prefs.getString(app.getString(R.string.pref_v3_licensekey), null));
		assertEquals(app.getString(R.string.toast_main_revoked), ShadowToast.getTextOfLatestToast());
		// Index 0: the restart is the first broadcast sent in this test.
		assertEquals(app.getString(R.string.SettingsRestartReciever), shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(main.isFinishing());
	}

	/** Only the server's own refusal revokes: no server, a closed port or a malformed answer never does. */
	@Test
	public void noAnswerOrMalformedAnswerKeepsTheRegistration() throws Exception {
		// Answers every path with a 502 and an HTML body, like a proxy in the way.
		HttpServer garbage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		garbage.createContext("/", exchange -> {
			byte[] body = "<html>proxy error: try again</html>".getBytes();
			exchange.sendResponseHeaders(502, body.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
		});
		garbage.start();
		int closed;
		// Binding port 0 and closing the socket again gives a port that is very likely unused, so
		// a connection to it is refused.
		try (ServerSocket socket = new ServerSocket(0)) { closed = socket.getLocalPort(); }
		// Three cases in order: no URL property at all, a closed port, and the 502 server.
		String[] urls = { null, "http://127.0.0.1:" + closed, "http://127.0.0.1:" + garbage.getAddress().getPort() };
		// No answer gives the network message, while an answer that is not a licence reply gives
		// the general registration failure.
		String[] shown = { NO_NETWORK, NO_NETWORK, app.getString(R.string.toast_preferences_registeredfail) };
		for (int i = 0; i < urls.length; i++) {
			if (urls[i] == null) System.clearProperty(OnlineLicenseManager.URL_PROPERTY);
			else System.setProperty(OnlineLicenseManager.URL_PROPERTY, urls[i]);
			// An array so the lambda can write to it; any notification from the check counts as a
			// revocation.
			final boolean[] revoked = { false };
			RegisterCheck check = new RegisterCheck();
			check.addObserver((o, arg) -> revoked[0] = true);
			check.doRegisterCheck("ABCD-1234", app);
			finishChecks();
			assertFalse(urls[i], revoked[0]);
			// Each URL labels its assertions so a failure names the case; the null label is
			// allowed.
			assertEquals(urls[i], shown[i], OnlineLicenseManager.doRegistration(app, "ABCD-1234", false));
		}
		garbage.stop(0);
	}
}
