/*
 * Drives the settings screen of RDMainV3Activity in a 1280x800 dp landscape configuration. It
 * picks the first calendar source, then checks the toast shown when there are no device calendars.
 * Finally it adds two calendars through CalendarProviderStandIn and checks the pick list and the
 * stored id.
 */
package se.melritix.roomdisplay.v3.library.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.melritix.roomdisplay.v3.R;
import se.melritix.roomdisplay.v3.run.calendar.CalendarProviderStandIn;
import se.melritix.roomdisplay.v3.start.RDMainV3Activity;

/**
 * On a first start the settings choose the "android" source and then one of the device's
 * calendars.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class CalendarSettingsTest {

	@Test
	public void androidSourceListsTheDeviceCalendarsToPickFrom() {
		// The provider is registered before the activity is built and holds no calendars yet,
		// which the no-calendars toast below relies on.
		CalendarProviderStandIn calendar = CalendarProviderStandIn.register();
		RDMainV3Activity main = Robolectric.buildActivity(RDMainV3Activity.class).setup().get();
		// Lets start-up work posted to the main looper run for one second of looper time before
		// any click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		main.findViewById(R.id.v3_settings_calendar_select).performClick();
		// Item 0 of the source dialog is the "android" source, as the stored preference confirms.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertEquals("android", PreferenceManager.getDefaultSharedPreferences(main).getString("pref_v3_calendar_source", ""));

		main.findViewById(R.id.v3_settings_calendar_android_select).performClick();
		assertEquals(main.getString(R.string.toast_preferences_no_android_calendars), ShadowToast.getTextOfLatestToast());

		calendar.addCalendar("Board room");
		long lab = calendar.addCalendar("Lab");
		main.findViewById(R.id.v3_settings_calendar_android_select).performClick();
		AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("Board room", "Lab"), Arrays.asList(shadowOf(pick).getItems()));
		shadowOf(pick).clickOnItem(1);
		// The id is stored as a string, and clicking item 1 stores the id returned when "Lab" was
		// added.
		assertEquals("" + lab, PreferenceManager.getDefaultSharedPreferences(main).getString("pref_v3_calendar_id", ""));
	}
}
