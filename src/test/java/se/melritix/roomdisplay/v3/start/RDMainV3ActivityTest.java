/*
 * Checks two startup behaviours of RDMainV3Activity. With no settings stored, a progress dialog
 * shows first, and after one second of virtual time it is gone and the settings fragment has taken
 * its place. restartFirstActivity finishes the current activity and starts a new one of the same
 * class.
 */
package se.melritix.roomdisplay.v3.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.melritix.roomdisplay.v3.R;
import se.melritix.roomdisplay.v3.settings.RDSettingsStartFragment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class RDMainV3ActivityTest {

	@Test
	public void firstStartWithoutSettingsOpensSettingsAfterTheProgressDialog() {
		RDMainV3Activity main = Robolectric.buildActivity(RDMainV3Activity.class).setup().get();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// Right after setup the settings fragment is not there yet, so it can only come from the
		// delayed step.
		assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("Settings"));

		// Advances the main looper clock by exactly one second, running work delayed up to that
		// point.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertTrue(main.getSupportFragmentManager().findFragmentByTag("Settings") instanceof RDSettingsStartFragment);
		assertTrue(!progress.isShowing());
		// The latest toast is the prompt to set up a calendar.
		assertEquals(main.getString(R.string.toast_preferences_setupcalendar), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void restartBroadcastStartsTheDisplayAgain() {
		RDMainV3Activity main = Robolectric.buildActivity(RDMainV3Activity.class).setup().get();
		main.restartFirstActivity();
		// Drains the main looper so any work the restart posted has run before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(main.isFinishing());
		// The new start is looked up on the application's shadow.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(RDMainV3Activity.class.getName(), started.getComponent().getClassName());
	}
}
