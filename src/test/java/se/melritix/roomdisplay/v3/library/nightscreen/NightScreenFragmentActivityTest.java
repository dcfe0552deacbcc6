/*
 * Tests the night screen. When the main display's clock reaches the stored start time, the display
 * starts the night activity, which dims its window. Touching the night screen, pressing its button
 * or reaching the stored end time restarts the display and finishes the night screen. The first
 * test drives the clock by setting it and triggering the clock observable by hand, so no real time
 * passes. The start, prefs, key and restarted helpers come from Screen.
 */
package se.melritix.roomdisplay.v3.library.nightscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.melritix.roomdisplay.v3.library.settings.Screen.*;

import android.content.Intent;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import se.melritix.roomdisplay.v3.library.R;
import se.melritix.roomdisplay.v3.library.observable.GenericObservable;
import se.melritix.roomdisplay.v3.nightscreen.RDNightScreenFragmentActivity;
import se.melritix.roomdisplay.v3.start.RDMainV3Activity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class NightScreenFragmentActivityTest {
	/**
	 * Shadow of the application, read for the activities the display starts.
	 */
	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	@Test
	public void theClockAtTheStartTimeOpensTheDimmedNightScreenOnceADay() {
		prefs().edit().putBoolean(key(R.string.pref_v3_night_enabled), true)
				.putString(key(R.string.pref_v3_night_starttime), "22:00").commit();
		RDMainV3Activity main = start(null);
		// Today at 21:59 in the default zone, one minute before the 22:00 start; the seconds are
		// left as they are.
		Date tenToTen = new Date();
		tenToTen.setHours(21);
		tenToTen.setMinutes(59);
		main.setClock(tenToTen);
		((GenericObservable) main.getClockObservable()).triggerChanged();
		// Before the start time nothing is launched.
		assertNull(app.getNextStartedActivity());

		main.setClock(new Date(tenToTen.getTime() + 60000));
		((GenericObservable) main.getClockObservable()).triggerChanged();
		Intent night = app.getNextStartedActivity();
		assertEquals(RDNightScreenFragmentActivity.class.getName(), night.getComponent().getClassName());
		((GenericObservable) main.getClockObservable()).triggerChanged();
		// A second trigger in the same minute starts no other night screen.
		assertNull(app.getNextStartedActivity());

		RDNightScreenFragmentActivity screen = Robolectric.buildActivity(RDNightScreenFragmentActivity.class, night).setup().get();
		// The night screen sets the window brightness to 0.1.
		assertEquals(0.1f, screen.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void aTouchItsButtonOrTheEndTimeRestartsTheDisplay() throws InterruptedException {
		RDNightScreenFragmentActivity screen = Robolectric.buildActivity(RDNightScreenFragmentActivity.class).setup().get();
		screen.findViewById(R.id.nightscreenmain).performClick();
		restarted();
		assertTrue(screen.isFinishing());

		screen = Robolectric.buildActivity(RDNightScreenFragmentActivity.class).setup().get();
		screen.findViewById(R.id.buttonGetBack).performClick();
		restarted();
		assertTrue(screen.isFinishing());

		while (new Date().getSeconds() > 55) Thread.sleep(200);
		// The wait above keeps the current minute from ending for the next few seconds, so this
		// HH:mm end time is still the current minute when the screen is built.
		prefs().edit().putString(key(R.string.pref_v3_night_endtime), new SimpleDateFormat("HH:mm").format(new Date())).commit();
		screen = Robolectric.buildActivity(RDNightScreenFragmentActivity.class).setup().get();
		// No restart during the first 59 seconds of looper time; at 60 seconds the end time is
		// seen, brightness goes back to full and the display restarts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertNull(app.getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1f, screen.getWindow().getAttributes().screenBrightness, 0.001f);
		restarted();
		assertTrue(screen.isFinishing());
	}
}
