/*
 * Works the settings screen as a user would. It edits text fields, ticks boxes, picks list items,
 * enters sizes and colours, reads the shared preferences back, then closes and checks the values
 * on the restarted display. The second test covers rows that leave the app: Android's settings
 * screens and clearing the preferred home activity. Every click, edit and choice goes through a
 * Screen helper that idles the main looper, so each assertion sees the settled state.
 */
package se.melritix.roomdisplay.v3.library.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.melritix.roomdisplay.v3.library.settings.Screen.*;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import se.melritix.roomdisplay.v3.library.R;
import se.melritix.roomdisplay.v3.start.RDMainV3Activity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SettingsStartFragmentTest {

	@Test
	public void editsAreStoredAndTakeEffectWhenCloseRestartsTheDisplay() {
		// The logo URL is stored under both a literal key and the resource key, so the logo reset
		// further down can be shown to remove the one and blank the other.
		prefs().edit().putString("v3_logo_url", "http://127.0.0.1:9/logo.png")
				.putString(key(R.string.pref_v3_display_logo_url), "http://127.0.0.1:9/logo.png").commit();
		RDMainV3Activity main = start(null);
		View s = openSettings(main);

		// Each row holds a view id, the preference key resource and the typed value. The same
		// table is compared against the stored preferences at the end.
		Object[][] texts = {
				{ R.id.v3_settings_main_roomname, R.string.pref_v3_roomname, "Board Room" },
				{ R.id.v3_settings_alerts_cafe, R.string.pref_v3_alert_cafe_email, "cafe@example.org" },
				{ R.id.v3_settings_alerts_it, R.string.pref_v3_alert_it_email, "it@example.org" },
				{ R.id.v3_settings_smtp_from, R.string.pref_v3_smtp_from, "room@example.org" },
				{ R.id.v3_settings_smtp_host, R.string.pref_v3_smtp_host, "127.0.0.1" },
				{ R.id.v3_settings_smtp_username, R.string.pref_v3_smtp_username, "smtpuser" },
				{ R.id.v3_settings_smtp_password, R.string.pref_v3_smtp_password, "smtppass" },
				{ R.id.v3_settings_calendar_exch_url, R.string.pref_v3_webservice_url, "http://127.0.0.1:8080/EWS/Exchange.asmx" },
				{ R.id.v3_settings_calendar_exch_domain, R.string.pref_v3_webservice_domain, "CORP" },
				{ R.id.v3_settings_calendar_exch_name, R.string.pref_v3_webservice_name, "ewsuser" },
				{ R.id.v3_settings_calendar_exch_password, R.string.pref_v3_webservice_password, "ewspass" },
				{ R.id.v3_settings_calendar_exch_roommail, R.string.pref_v3_webservice_email, "room1@example.org" },
				{ R.id.v3_settings_password, R.string.pref_v3_password, "1234" } };
		// Every value is typed with a space on each side, but the final check expects it without
		// them. For example, " Board Room " must be stored as "Board Room".
		for (Object[] t : texts) edit(s, (Integer) t[0], " " + t[2] + " ");

		// Each tick flips the stored default: true ones become false, false ones true.
		Object[][] boxes = {
				{ R.id.v3_settings_main_organizer, R.string.pref_v3_showorg, false },
				{ R.id.v3_settings_main_title, R.string.pref_v3_showtitle, true },
				{ R.id.v3_settings_main_duration, R.string.pref_v3_show_duration, false },
				{ R.id.v3_settings_main_delete, R.string.pref_v3_showdelete, true },
				{ R.id.v3_settings_hide_icon, R.string.pref_v3_hide_settings_icon, true },
				{ R.id.v3_settings_display_hidemenu, R.string.pref_v3_display_hidemenu, true },
				{ R.id.v3_settings_pending_enable, R.string.pref_v3_pending_enabled, true },
				{ R.id.v3_settings_quickbook_enable, R.string.pref_v3_showquickbook, false },
				{ R.id.v3_settings_quickbook_closest, R.string.pref_v3_quickbook_closest, false },
				{ R.id.v3_settings_quickbook_custom, R.string.pref_v3_quickbook_custom, true },
				{ R.id.v3_settings_quickbook_showinput, R.string.pref_v3_showinput, true },
				{ R.id.v3_settings_quickbook_requireinput, R.string.pref_v3_requireinput, true },
				{ R.id.v3_settings_smtp_auth, R.string.pref_v3_smtp_auth, true },
				{ R.id.v3_settings_calendar_exch_allternative, R.string.pref_v3_webservice_http, true },
				{ R.id.v3_settings_calendar_exch_2007, R.string.pref_v3_webservice_2007, true },
				{ R.id.v3_settings_no_internet_check, R.string.pref_v3_no_internet_check, true } };
		// One click per row. The third column is the expected value after the flip, checked only
		// at the end after all the other edits.
		for (Object[] b : boxes) click(s, (Integer) b[0]);
		// "Automatic updates" ticked, then unticked in the same visit: no update check was set up.
		click(s, R.id.v3_settings_update_enable);
		click(s, R.id.v3_settings_update_enable);
		// Ticking and then unticking in one visit leaves false stored, not the true used here as
		// fallback.
		assertFalse(prefs().getBoolean(key(R.string.pref_v3_update_enabled), true));

		click(s, R.id.v3_settings_smtp_ssl);
		// Ticking SSL fills the SMTP port with 465. The edit right after replaces it, and the end
		// checks expect "2525" with SSL still true.
		assertEquals("465", prefs().getString(key(R.string.pref_v3_smtp_port), null));
		edit(s, R.id.v3_settings_smtp_port, "2525");

		// List positions map to stored values checked at the end. Days item 2 gives 7, text-scale
		// item 10 gives 1.5, pending-before item 0 gives 5 and pending-after item 2 gives 15.
		choose(s, R.id.v3_settings_main_days, 2);
		choose(s, R.id.v3_settings_general_textscale, 10);
		choose(s, R.id.v3_settings_pending_before, 0);
		choose(s, R.id.v3_settings_pending_after, 2);

		int[][] sizes = {
				{ R.id.v3_settings_size_clock, R.string.pref_v3_size_clock },
				{ R.id.v3_settings_size_date, R.string.pref_v3_size_date },
				{ R.id.v3_settings_size_roomname, R.string.pref_v3_size_roomname },
				{ R.id.v3_settings_size_event_status, R.string.pref_v3_size_event_status },
				{ R.id.v3_settings_size_event_time, R.string.pref_v3_size_event_time },
				{ R.id.v3_settings_size_event_title, R.string.pref_v3_size_event_title },
				{ R.id.v3_settings_size_event_organizer, R.string.pref_v3_size_event_organizer },
				{ R.id.v3_settings_size_event_duration, R.string.pref_v3_size_event_duration },
				{ R.id.v3_settings_size_nomeeting, R.string.pref_v3_size_nomeeting } };
		// Each size row gets 40 plus its index: clock 40, date 41, room name 42, up to 48. They
		// are expected back as integers.
		for (int i = 0; i < sizes.length; i++) edit(s, sizes[i][0], "" + (40 + i));
		// A non-numeric size is refused: the clock is still expected to hold 40 at the end.
		edit(s, R.id.v3_settings_size_clock, "big");

		int[][] colours = {
				{ R.id.v3_settings_color_menu_free, R.string.pref_v3_color_menu_free },
				{ R.id.v3_settings_color_menu_ocup, R.string.pref_v3_color_menu_busy },
				{ R.id.v3_settings_color_menu_pend, R.string.pref_v3_color_menu_pending },
				{ R.id.v3_settings_color_free, R.string.pref_v3_color_free },
				{ R.id.v3_settings_color_pending, R.string.pref_v3_color_pending },
				{ R.id.v3_settings_color_busy, R.string.pref_v3_color_busy },
				{ R.id.v3_settings_color_background, R.string.pref_v3_color_background },
				{ R.id.v3_settings_color_text, R.string.pref_v3_color_text } };
		// The default-colours box is clicked before the custom fields are edited. Each field gets
		// "#10203" plus its index, "#102030" to "#102037".
		click(s, R.id.v3_settings_color_default);
		for (int i = 0; i < colours.length; i++) edit(s, colours[i][0], "#10203" + i);
		for (int i = 0; i < colours.length; i++)
			assertEquals("#10203" + i, prefs().getString(key(colours[i][1]), null));
		// An unparseable colour raises the wrong-colour toast and keeps the earlier "#102030".
		edit(s, R.id.v3_settings_color_menu_free, "grass");
		assertEquals(key(R.string.toast_preferences_color_wrong), ShadowToast.getTextOfLatestToast());
		assertEquals("#102030", prefs().getString(key(R.string.pref_v3_color_menu_free), null));
		// Clicking the default box again puts back the default colour strings, green text for the
		// free menu and white for the text.
		click(s, R.id.v3_settings_color_default);
		assertEquals(key(R.string.v3_green_text), prefs().getString(key(R.string.pref_v3_color_menu_free), null));
		assertEquals(key(R.string.v3_white_text), prefs().getString(key(R.string.pref_v3_color_text), null));
		// A further click precedes the custom menu colour "#123456", which the restarted display
		// later shows as the menu status background.
		click(s, R.id.v3_settings_color_default);
		edit(s, R.id.v3_settings_color_menu_free, "#123456");

		// Setting a background URL also stores false for the default-background flag.
		edit(s, R.id.v3_settings_display_background, "http://127.0.0.1:9/bg.png");
		assertEquals("http://127.0.0.1:9/bg.png", prefs().getString(key(R.string.pref_v3_display_background_url), null));
		assertFalse(prefs().getBoolean(key(R.string.pref_v3_background_default), true));
		// Clicking the default-background box removes the stored URL key entirely.
		click(s, R.id.v3_settings_background_default);
		assertFalse(prefs().contains(key(R.string.pref_v3_display_background_url)));
		edit(s, R.id.v3_settings_display_background, "http://127.0.0.1:9/bg.png");
		// Reset shows its toast, leaves an empty URL and sets the default-background flag back to
		// true.
		click(s, R.id.v3_settings_display_background_reset);
		assertEquals(key(R.string.toast_preferences_display_background_reset), ShadowToast.getTextOfLatestToast());
		assertEquals("", prefs().getString(key(R.string.pref_v3_display_background_url), ""));
		assertTrue(prefs().getBoolean(key(R.string.pref_v3_background_default), false));
		// Logo reset removes the literal key and leaves the resource key holding an empty string.
		click(s, R.id.v3_settings_display_logo_reset);
		assertFalse(prefs().contains("v3_logo_url"));
		assertEquals("", prefs().getString(key(R.string.pref_v3_display_logo_url), null));

		Map<String, ?> stored = prefs().getAll();
		for (Object[] t : texts) assertEquals(t[2], stored.get(key((Integer) t[1])));
		// The preference name is the failure message, so a mismatch says which box went wrong.
		for (Object[] b : boxes) assertEquals(key((Integer) b[1]), b[2], stored.get(key((Integer) b[1])));
		for (int i = 0; i < sizes.length; i++) assertEquals(40 + i, stored.get(key(sizes[i][1])));
		assertEquals("2525", stored.get(key(R.string.pref_v3_smtp_port)));
		assertEquals(true, stored.get(key(R.string.pref_v3_smtp_ssl)));
		assertEquals(7, stored.get(key(R.string.pref_v3_days_ahead)));
		assertEquals(1.5f, stored.get(key(R.string.pref_v3_textscale)));
		assertEquals(5, stored.get(key(R.string.pref_v3_pending_before)));
		assertEquals(15, stored.get(key(R.string.pref_v3_pending_after)));

		// Close toasts that a restart follows and finishes the activity. The next display is built
		// from the restart intent.
		click(s, R.id.v3_settings_close);
		assertEquals(key(R.string.toast_preferences_close_restart), ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
		RDMainV3Activity again = start(restarted());
		TextView room = (TextView) again.findViewById(R.id.v3_meeting_room_name);
		assertEquals("Board Room", room.getText().toString());
		// Room name is the third size row, 42, scaled by the chosen 1.5: 63 pixels at mdpi.
		assertEquals(42 * 1.5f, room.getTextSize(), 0.01f);
		assertEquals(Color.parseColor("#123456"),
				((ColorDrawable) again.findViewById(R.id.v3_menu_status).getBackground()).getColor());
		// The ticked hide-settings-icon box removes the icon from the restarted screen.
		assertEquals(View.GONE, again.findViewById(R.id.v3_menu_settings_icon).getVisibility());
	}

	@Test
	public void androidButtonsOpenTheirScreensAndClearHomeForgetsThePreferredHome() {
		RDMainV3Activity main = start(null);
		View s = openSettings(main);
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

		click(s, R.id.v3_settings_go_android_wifi);
		// The wifi row opens Android's general settings screen.
		assertEquals(Settings.ACTION_SETTINGS, app.getNextStartedActivity().getAction());
		click(s, R.id.v3_settings_go_android);
		Intent details = app.getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		// The app row opens the application-details screen for this package through a "package:"
		// data URI.
		assertEquals("package:" + main.getPackageName(), details.getDataString());

		PackageManager pm = main.getPackageManager();
		IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		ComponentName display = new ComponentName(main, RDMainV3Activity.class);
		// The display is registered as preferred home for MAIN/HOME, so clear-home has a
		// preference to remove.
		pm.addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, new ComponentName[] { display }, display);
		click(s, R.id.v3_settings_clearhome);
		// No preferred activities are left for the package once clear-home has run.
		assertEquals(0, pm.getPreferredActivities(new ArrayList<IntentFilter>(), new ArrayList<ComponentName>(), main.getPackageName()));
		assertEquals(key(R.string.toast_preferences_cleardhome), ShadowToast.getTextOfLatestToast());
	}
}
