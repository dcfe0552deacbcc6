/*
 * Drives the app's connectivity handling by replacing the active network that Robolectric reports
 * with a chosen type and connected state. It then either calls checkInternet on the activity or
 * runs the Wi-Fi fixer's timer task directly. The popup is looked up among the shown dialogs. The
 * fixer's progress is read from the wifi_status preference, which carries the step from one run to
 * the next. pref_v3_no_internet_check is switched mid-test to show that it stops both the failure
 * count and the fixer's steps.
 */
package se.melritix.roomdisplay.v3.library.wifi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import se.melritix.roomdisplay.v3.start.RDMainV3Activity;

/** The network state drives checkInternet's popup and WifiFixerReciever's escalation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class NetworkStateTest {
	private Application app;
	private SharedPreferences prefs;
	private WifiManager wifi;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	}

	private void network(int type, boolean connected) {
		// Builds a NetworkInfo whose detailed state and state agree, both CONNECTED or both
		// DISCONNECTED, with subtype 0 and marked available.
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// From here on, getActiveNetworkInfo returns this info until network is called again.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	/** The connection-problem popup, when it is showing. */
	private static Dialog popup() {
		// A ProgressDialog is also an AlertDialog, so it is excluded to keep the startup progress
		// dialog from being taken for the popup; only a dialog still showing counts.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) return d;
		return null;
	}

	@Test
	public void checkInternetShowsThePopupOnTheThirdFailureUnlessChecksAreOff() {
		RDMainV3Activity a = Robolectric.buildActivity(RDMainV3Activity.class).setup().get();
		network(ConnectivityManager.TYPE_WIFI, false);
		assertFalse(a.checkInternet());
		assertFalse(a.checkInternet());
		// Two failures in a row leave no popup; the third one shows it.
		assertNull(popup());
		assertFalse(a.checkInternet());
		assertTrue(popup() != null);

		// A successful reload closes it (EventsFragment); with checks off, no failure counts.
		a.hideConnectionProblem();
		// With the flag on, checkInternet returns true on all three calls although the network is
		// still down, and no popup appears.
		prefs.edit().putBoolean("pref_v3_no_internet_check", true).commit();
		for (int i = 0; i < 3; i++) assertTrue(a.checkInternet());
		assertNull(popup());
	}

	@Test
	public void theFixerStepsThroughWifiFixesWhileOfflineAndResetsWhenBack() throws Exception {
		network(ConnectivityManager.TYPE_WIFI, false);
		// a connectivity broadcast reaches the manifest receiver, which makes the first fix 10 s later
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(getMainLooper()).idle();
		// The first fix comes from another thread, so this polls up to 130 times every 100 ms,
		// about 13 s, until wifi_status is no longer empty.
		for (int i = 0; i < 130 && prefs.getString("wifi_status", "").isEmpty(); i++) Thread.sleep(100);
		assertEquals("disable", prefs.getString("wifi_status", ""));

		WifiFixerReciever fixer = new WifiFixerReciever();
		// Each run moves one step from the stored one: starting at disable, it goes to enabled,
		// reconnect, reassociate, the empty string, then back to disable, so five runs close the
		// cycle.
		String[] steps = { "enabled", "reconnect", "reassociate", "", "disable" };
		for (String step : steps) {
			// A fresh task is built for every run, so the step passes between runs only through
			// wifi_status.
			fixer.new WifiTimerTask(app).run();
			assertEquals(step, prefs.getString("wifi_status", null));
		}
		// Ending the cycle on disable has turned Wi-Fi off.
		assertFalse(wifi.isWifiEnabled());

		// on mobile data, or with checks off, the step stays; once connected it starts over
		network(ConnectivityManager.TYPE_MOBILE, true);
		// On a connected mobile network the run must leave disable in place; the assert after the
		// next case checks both.
		fixer.new WifiTimerTask(app).run();
		prefs.edit().putBoolean("pref_v3_no_internet_check", true).commit();
		network(ConnectivityManager.TYPE_WIFI, false);
		fixer.new WifiTimerTask(app).run();
		assertEquals("disable", prefs.getString("wifi_status", null));
		prefs.edit().putBoolean("pref_v3_no_internet_check", false).commit();
		network(ConnectivityManager.TYPE_WIFI, true);
		// Connected Wi-Fi with checks back on resets the step to the empty string.
		fixer.new WifiTimerTask(app).run();
		assertEquals("", prefs.getString("wifi_status", null));
	}
}
