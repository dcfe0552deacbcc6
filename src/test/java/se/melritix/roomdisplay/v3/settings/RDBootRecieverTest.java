/*
 * Checks that a BOOT_COMPLETED broadcast starts RDMainV3Activity only when pref_v3_startatboot is
 * true, reading what was started from the application's shadow.
 */
package se.melritix.roomdisplay.v3.settings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.melritix.roomdisplay.v3.start.RDMainV3Activity;

/** "Start at boot" starts the display after BOOT_COMPLETED, and only when it is on. */
@RunWith(RobolectricTestRunner.class)
public class RDBootRecieverTest {
	private Intent boot(boolean on) {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_v3_startatboot", on).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(getMainLooper()).idle();
		// getNextStartedActivity removes the intent it returns, so each boot call sees only what
		// its own broadcast started; null means nothing was started.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void startsTheDisplayOnlyWhenStartAtBootIsOn() {
		// The off case runs first, so no queued start can carry over into the on case.
		assertNull(boot(false));
		assertEquals(RDMainV3Activity.class.getName(), boot(true).getComponent().getClassName());
	}
}
