/*
 * Calls SettingsStorer directly against the default shared preferences and the roomdisplay.xml
 * file on external storage. Export writes typed settings. Import reads them back with their types,
 * leaves out licence state, cached images and the groups the caller names, and stores the file's
 * id. A malformed setting, or a file without an id, makes import refuse the whole file and store
 * nothing.
 */
package se.melritix.roomdisplay.v3.library.settings.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings file's rules: types kept, ignored groups and licence state left out, bad files refused. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStorerTest {
	private Context ctx;
	private SharedPreferences prefs;
	private File file;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The same file SettingsFileTest writes and reads.
		file = new File(Environment.getExternalStorageDirectory(), "roomdisplay.xml");
	}

	/**
	 * A mutable list of ignored group names built from the arguments.
	 */
	private static ArrayList<String> list(String... groups) {
		return new ArrayList<String>(Arrays.asList(groups));
	}

	/**
	 * Wraps the given settings in the roomdisplay root behind an XML declaration.
	 */
	private void write(String settings) throws Exception {
		Files.write(file.toPath(), ("<?xml version=\"1.0\"?><roomdisplay>" + settings + "</roomdisplay>")
				.getBytes(StandardCharsets.UTF_8));
	}

	private static String setting(String name, String type, String value) {
		return "<setting name=\"" + name + "\" type=\"" + type + "\">" + value + "</setting>";
	}

	@Test
	public void exportCarriesTypedSettingsOnlyAndImportRestoresThem() throws Exception {
		prefs.edit().putString("pref_v3_roomname", "Board").putBoolean("pref_v3_showorg", true)
				.putInt("pref_v3_days_ahead", 3).putFloat("pref_v3_textscale", 1.2f)
				.putString("pref_v3_smtp_host", "smtp.example").putString("pref_v3_alert_it_email", "it@example")
				.putBoolean("pref_v3_isregistered", true).putString("pref_v3_licensekey", "KEY")
				.putString("pref_v3_debug_log", "a line").putString("v3_logo_image", "cached").commit();
		// SMTP, Alerts and GCALAPI are ignored. The export must leave out their settings, along
		// with the licence values, debug log and cached logo.
		assertTrue(SettingsStorer.exportStoreSettingsToSD(prefs, ctx, list("SMTP", "Alerts", "GCALAPI")));
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		for (String left : new String[] { "smtp", "alert", "isregistered", "licensekey", "debug_log", "v3_logo_image" })
			assertFalse(left, text.contains(left));

		prefs.edit().clear().commit();
		Map<String, String> imported = SettingsStorer.readImportSettingsFromSD(prefs, ctx, list("SMTP", "Alerts", "GCALAPI"));
		assertEquals("Board", imported.get("pref_v3_roomname"));
		// Ten values were stored and six left out: SMTP host, IT alert e-mail, two licence values,
		// debug log and cached logo. Four come back, each with its own type.
		assertEquals(4, imported.size());
		assertEquals("Board", prefs.getString("pref_v3_roomname", ""));
		assertTrue(prefs.getBoolean("pref_v3_showorg", false));
		assertEquals(3, prefs.getInt("pref_v3_days_ahead", 0));
		assertEquals(1.2f, prefs.getFloat("pref_v3_textscale", 0f), 0f);
		// the file's id is remembered, so the same file is not new again
		assertFalse(SettingsStorer.isNewSettings(prefs, ctx, SettingsStorer.readSettingFromSD()));
	}

	@Test
	public void importLeavesOutLicenceStateAndTheCallersIgnoredGroups() throws Exception {
		write("<id>f1</id>" + setting("pref_v3_isregistered", "boolean", "true") + setting("pref_v3_licensekey", "string", "KEY")
				+ setting("pref_v3_alert_cafe_email", "string", "cafe@example") + setting("pref_v3_alert_it_email", "string", "it@example")
				+ setting("pref_v3_smtp_port", "string", "25") + setting("v3_background_image", "string", "x")
				+ setting("pref_v3_roomname", "string", "Lab"));
		Map<String, String> imported = SettingsStorer.readImportSettingsFromSD(prefs, ctx,
				list("CafeEmail", "SMTP", "GCALAPI"));
		assertEquals("[pref_v3_alert_it_email, pref_v3_roomname]", imported.keySet().toString());
		assertFalse(prefs.contains("pref_v3_isregistered") || prefs.contains("pref_v3_licensekey")
				|| prefs.contains("pref_v3_alert_cafe_email") || prefs.contains("v3_background_image"));
		assertEquals("f1", prefs.getString("pref_v3_settings_id", ""));
	}

	@Test
	public void aMalformedFileIsRefusedWhole() throws Exception {
		String good = setting("pref_v3_roomname", "string", "Lab");
		String[] bad = { "<id>b</id>" + good + setting("pref_v3_days_ahead", "int", "two"),
				"<id>b</id>" + good + setting("pref_v3_showorg", "boolean", "yes"),
				"<id>b</id>" + good + setting("pref_v3_days_ahead", "list", "2"), good, };
		for (String settings : bad) {
			write(settings);
			assertTrue(settings, SettingsStorer.readImportSettingsFromSD(prefs, ctx, list()).isEmpty());
		}
		// A file that is not a roomdisplay document also imports nothing, and readSettingFromSD
		// returns null for it.
		Files.write(file.toPath(), "<map><string name=\"pref_v3_roomname\">Lab</string>".getBytes(StandardCharsets.UTF_8));
		assertTrue(SettingsStorer.readImportSettingsFromSD(prefs, ctx, list()).isEmpty());
		assertNull(SettingsStorer.readSettingFromSD());
		// None of the refused files stored a setting or an id.
		assertFalse(prefs.contains("pref_v3_roomname") || prefs.contains("pref_v3_settings_id"));
	}
}
