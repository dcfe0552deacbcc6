/*
 * Runs the settings-file round trips on the real display activity. A local HttpServer on a free
 * loopback port serves XML settings files from a path map and counts requests, while the file
 * itself sits on external storage. The tests cover export and import from the settings screen,
 * sharing by e-mail, and downloading from the stored settings URL. They also cover the first
 * start, which fetches a stored file's own URL again, and the clock-driven check, which imports
 * only when the served id differs from the stored one. Imports end with the activity finishing and
 * a new display starting.
 */
package se.melritix.roomdisplay.v3.library.settings.store;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import se.melritix.roomdisplay.v3.R;
import se.melritix.roomdisplay.v3.library.observable.GenericObservable;
import se.melritix.roomdisplay.v3.start.RDMainV3Activity;

/** The settings file: export/import, download, first start and the automatic check, run on the RD screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SettingsFileTest {
	/**
	 * Maps request path to response body. The test thread fills it while the server handles
	 * requests on its own thread, hence the concurrent map.
	 */
	private final Map<String, String> served = new ConcurrentHashMap<String, String>();
	/**
	 * Count of handled requests, used to wait until the automatic check has actually fetched.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	private HttpServer server;
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Port 0 lets the system pick a free port; url() reads it back from the bound address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			hits.incrementAndGet();
			String body = served.get(ex.getRequestURI().getPath());
			byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			// Unknown paths get a 404. A length of -1 tells HttpServer there is no body, which
			// also applies to an empty served string.
			ex.sendResponseHeaders(body == null ? 404 : 200, b.length == 0 ? -1 : b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Minimal settings file: an id, the URL it can be fetched from again, calendar source
	 * "android" and the room name.
	 */
	private static String file(String id, String url, String room) {
		return "<roomdisplay><id>" + id + "</id><url>" + url + "</url>"
				+ "<setting name=\"pref_v3_calendar_source\" type=\"string\">android</setting>"
				+ "<setting name=\"pref_v3_roomname\" type=\"string\">" + room + "</setting></roomdisplay>";
	}

	private static File sd() {
		return new File(Environment.getExternalStorageDirectory(), "roomdisplay.xml");
	}

	private static RDMainV3Activity start() {
		RDMainV3Activity a = Robolectric.buildActivity(RDMainV3Activity.class).setup().get();
		shadowOf(getMainLooper()).idle();
		return a;
	}

	/** Lets the first start's one-second settings load, or a clicked button's delayed run, happen. */
	private static void second() {
		// 1100 ms passes the one-second delay with a small margin.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		second();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 200 times, 25 ms apart (about five seconds), idling the main looper each
		// round so posted results run. On timeout it returns quietly and leaves the failure to the
		// asserts that follow.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(getMainLooper()).idle();
		}
	}

	/** The clock's minute tick at the set check time. */
	private static void tick(RDMainV3Activity a) {
		// Sets the clock to 03:00, the check time the automatic test stores, before notifying the
		// clock observers.
		a.setClock(new Date(124, 0, 1, 3, 0));
		((GenericObservable) a.getClockObservable()).triggerChanged();
	}

	private void assertRestarted(Activity a) {
		assertTrue(a.isFinishing());
		shadowOf(getMainLooper()).idle();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(RDMainV3Activity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void exportWritesTheFileAndImportSetsItAndRestarts() {
		prefs.edit().putString("pref_v3_roomname", "Board").commit();
		RDMainV3Activity a = start();
		second();
		// first start, nothing configured and no file: the settings screen opens
		assertNotNull(a.getSupportFragmentManager().findFragmentByTag("Settings"));
		// Nothing configured and no file on storage, so the toast asks for a calendar setup.
		assertEquals(a.getString(R.string.toast_preferences_setupcalendar), ShadowToast.getTextOfLatestToast());

		click(a, R.id.v3_settings_importexport_doimport);
		// An import before any export finds no file.
		assertEquals(a.getString(R.string.alert_preferences_title_importexport_import_nothing), ShadowToast.getTextOfLatestToast());
		click(a, R.id.v3_settings_importexport_doexport);
		assertEquals(a.getString(R.string.alert_preferences_title_importexport_export_success), ShadowToast.getTextOfLatestToast());
		assertTrue(sd().exists());
		// With storage reported mounted, the e-mail button offers the file in a chooser as a
		// stream attachment.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(a, R.id.v3_settings_importexport_doemail);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Uri.fromFile(sd()), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

		prefs.edit().putString("pref_v3_roomname", "Changed").commit();
		click(a, R.id.v3_settings_importexport_doimport);
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith(a.getString(R.string.alert_preferences_title_importexport_import_success)));
		// The success toast lists each imported setting as a "name=value" line, and the exported
		// "Board" replaces "Changed".
		assertTrue(toast, toast.contains("\npref_v3_roomname=Board"));
		assertEquals("Board", prefs.getString("pref_v3_roomname", ""));
		assertRestarted(a);
	}

	@Test
	public void downloadStoresTheFileAtTheSettingsUrl() throws Exception {
		served.put("/rd.xml", file("s1", "", "Served"));
		prefs.edit().putString("pref_v3_settings_url", url("/rd.xml")).commit();
		RDMainV3Activity a = start();
		second();
		click(a, R.id.v3_settings_importexport_dourl);
		assertEquals(a.getString(R.string.alert_preferences_title_importeurl_import_success), ShadowToast.getTextOfLatestToast());
		assertTrue(new String(Files.readAllBytes(sd().toPath()), StandardCharsets.UTF_8).contains("<id>s1</id>"));

		prefs.edit().putString("pref_v3_settings_url", url("/missing.xml")).commit();
		click(a, R.id.v3_settings_importexport_dourl);
		// The missing path answers 404, which gives the nothing-imported toast.
		assertEquals(a.getString(R.string.alert_preferences_title_importeurl_import_nothing), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void firstStartFetchesTheStoredFileAgainImportsItAndRestarts() throws Exception {
		// The stored file names its own URL. The first start fetches it there and imports the
		// served version, whose id is "new".
		Files.write(sd().toPath(), file("old", url("/rd.xml"), "Old").getBytes(StandardCharsets.UTF_8));
		served.put("/rd.xml", file("new", url("/rd.xml"), "Served"));
		RDMainV3Activity a = start();
		second();
		assertEquals("Served", prefs.getString("pref_v3_roomname", ""));
		assertEquals("android", prefs.getString("pref_v3_calendar_source", ""));
		assertEquals("new", prefs.getString("pref_v3_settings_id", ""));
		assertRestarted(a);
	}

	@Test
	public void automaticCheckImportsOnlyANewerFile() throws Exception {
		served.put("/auto.xml", file("v2", url("/auto.xml"), "Auto"));
		prefs.edit().putBoolean("pref_v3_settings_automatic_active", true)
				.putString("pref_v3_settings_automatic_time", "03:00").putString("pref_v3_settings_url", url("/auto.xml"))
				.putString("pref_v3_settings_id", "v2").putString("pref_v3_roomname", "Local").commit();
		RDMainV3Activity a = start();
		tick(a);
		waitFor(() -> hits.get() == 1);
		// A short extra wait lets a late import show before asserting that none happened.
		Thread.sleep(300);
		shadowOf(getMainLooper()).idle();
		assertFalse(a.isFinishing());
		assertEquals("Local", prefs.getString("pref_v3_roomname", ""));

		// The served id changes to "v3", so the next tick imports and restarts.
		served.put("/auto.xml", file("v3", url("/auto.xml"), "Auto"));
		tick(a);
		waitFor(a::isFinishing);
		assertEquals("Auto", prefs.getString("pref_v3_roomname", ""));
		assertEquals("v3", prefs.getString("pref_v3_settings_id", ""));
		assertRestarted(a);
	}
}
