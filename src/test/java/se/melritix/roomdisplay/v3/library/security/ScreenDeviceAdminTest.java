/*
 * Drives the display's lock settings through the device-admin path. Each test starts the main
 * activity, waits for its settings through the Screen helpers, clicks rows and then checks
 * intents, the shadowed DevicePolicyManager and KeyguardManager, toasts and the restart. Device
 * admin comes first, as a request and then its result. Lock and unlock then set or clear the
 * password. With autostart on, a screen-off broadcast finishes the display and starts it again.
 */
package se.melritix.roomdisplay.v3.library.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.melritix.roomdisplay.v3.library.settings.Screen.*;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import se.melritix.roomdisplay.v3.library.R;
import se.melritix.roomdisplay.v3.security.RDScreenDeviceAdminReceiver;
import se.melritix.roomdisplay.v3.start.RDMainV3Activity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ScreenDeviceAdminTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The request intent's extra and the shadow's active admin are both compared against this
	 * receiver component.
	 */
	private final ComponentName admin = new ComponentName(app, RDScreenDeviceAdminReceiver.class);

	@Test
	public void activateSendsTheDeviceAdminRequestAndItsResultRestarts() {
		RDMainV3Activity main = start(null);
		View s = openSettings(main);
		// With no active admin the enable-lock row is hidden, so activation has to come first.
		assertEquals(View.GONE, s.findViewById(R.id.v3_settings_lock_enable).getVisibility());

		click(s, R.id.v3_settings_lock_deviceadmin);
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
		assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

		// A RESULT_OK answer to the request makes the activity toast, finish and start again.
		// restarted() fails unless a new main activity was started.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals(key(R.string.toast_preferences_lock_deviceadmin), ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
		restarted();
	}

	@Test
	public void onceActiveLockSetsThePasswordAndLocksAndUnlockRemovesIt() {
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		// Marking the receiver active before the display starts hides the device-admin row and
		// lets the lock rows act.
		shadowOf(dpm).setActiveAdmin(admin);
		View s = openSettings(start(null));
		assertEquals(View.GONE, s.findViewById(R.id.v3_settings_lock_deviceadmin).getVisibility());

		click(s, R.id.v3_settings_lock_enable);
		// With no lock code stored, enabling sets "0000" as the device password and locks the
		// keyguard.
		assertEquals("0000", shadowOf(dpm).getLastSetPassword());
		assertTrue(keyguard.isKeyguardLocked());
		assertEquals(key(R.string.toast_preferences_lock_enabled), ShadowToast.getTextOfLatestToast());

		click(s, R.id.v3_settings_lock_disable);
		// Disabling sets an empty password, so the device no longer counts as secure.
		assertEquals("", shadowOf(dpm).getLastSetPassword());
		assertFalse(keyguard.isDeviceSecure());
		assertEquals(key(R.string.toast_preferences_lock_disabled), ShadowToast.getTextOfLatestToast());

		// A code stored under this key is the one the next enable sets, here "4711" instead of
		// "0000".
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_v3_lock_code", "4711").commit();
		click(s, R.id.v3_settings_lock_enable);
		assertEquals("4711", shadowOf(dpm).getLastSetPassword());
	}

	@Test
	public void withAutostartOnTheScreenGoingOffRestartsTheDisplay() {
		RDMainV3Activity main = start(null);
		View s = openSettings(main);
		click(s, R.id.v3_settings_lock_autostart);
		click(s, R.id.v3_settings_close);
		// The restart intent from closing is handed to the new activity, which then reacts to
		// screen-off.
		RDMainV3Activity again = start(restarted());

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertTrue(again.isFinishing());
		restarted();
	}
}
