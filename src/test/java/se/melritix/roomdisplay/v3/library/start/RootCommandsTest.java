/*
 * Checks that the root rows of the settings screen, and the self repair after a stale fetch, send
 * exact commands to the RootTools Shell. Shell's commands() list is counted before an action, and
 * only the entries added after that count are compared. The roottools.root system property turns
 * root on for a test. Self repair is driven by setting the private last-update time by reflection
 * and then notifying the fetcher observers.
 */
package se.melritix.roomdisplay.v3.library.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.stericson.RootTools.execution.Shell;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import se.melritix.roomdisplay.v3.R;
import se.melritix.roomdisplay.v3.library.observable.GenericObservable;
import se.melritix.roomdisplay.v3.start.RDMainV3Activity;

/** The root settings rows and the self repair send their commands to the root shell (roottools.root says whether there is root). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class RootCommandsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// Clearing the property lets later tests start without root.
		System.clearProperty("roottools.root");
	}

	private List<String> commandsSince(int before) {
		// Only entries added after the given count are returned, so earlier entries in the list do
		// not matter.
		return Shell.commands().subList(before, Shell.commands().size());
	}

	private RDMainV3Activity settings() {
		RDMainV3Activity main = Robolectric.buildActivity(RDMainV3Activity.class).setup().get();
		main.showSettingsFragment();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	@Test
	public void rootSettingsShowOnlyWithRootAndSendTheirCommands() {
		RDMainV3Activity main = settings();
		// Without root, the disabled notice shows and the root rows are hidden.
		assertEquals(View.VISIBLE, main.findViewById(R.id.v3_settings_root_disabled).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.v3_settings_root_reboot).getVisibility());

		System.setProperty("roottools.root", "true");
		// The settings are opened again once the property is set, and the rows then reflect root
		// being there.
		main = settings();
		assertEquals(View.GONE, main.findViewById(R.id.v3_settings_root_disabled).getVisibility());
		int before = Shell.commands().size();
		int[] rows = { R.id.v3_settings_root_launcher_disable, R.id.v3_settings_root_launcher_enable, R.id.v3_settings_root_googlenow_disable,
				R.id.v3_settings_root_googlenow_enable, R.id.v3_settings_root_systemui_disable, R.id.v3_settings_root_systemui_enable,
				R.id.v3_settings_root_reboot, R.id.v3_settings_root_poweroff };
		for (int row : rows) {
			assertEquals(View.VISIBLE, main.findViewById(row).getVisibility());
			main.findViewById(row).performClick();
		}
		// Eight rows give twelve commands in click order. Each launcher row acts on three launcher
		// packages; every other row sends one.
		assertEquals(List.of("pm disable com.android.launcher", "pm disable com.android.launcher3", "pm disable com.google.android.launcher",
				"pm enable com.android.launcher", "pm enable com.android.launcher3", "pm enable com.google.android.launcher",
				"pm disable com.google.android.googlequicksearchbox", "pm enable com.google.android.googlequicksearchbox",
				"service call activity 42 s16 com.android.systemui", "am startservice -n com.android.systemui/.SystemUIService",
				"reboot", "reboot -p"), commandsSince(before));
	}

	/** Makes the fetcher report with its last successful reload the given minutes ago; the clock tick then runs selfRepair. */
	private static void fetcherReportsAfter(MainV3Activity main, int minutes) throws Exception {
		// The fields belong to MainV3Activity, which RDMainV3Activity extends, as the parameter
		// type shows.
		Field last = MainV3Activity.class.getDeclaredField("_lastUpdate");
		last.setAccessible(true);
		// The long literal keeps the product in long arithmetic: 15 minutes becomes 900000 ms.
		last.set(main, new Date(System.currentTimeMillis() - minutes * 60 * 1000L));
		Field fetcher = MainV3Activity.class.getDeclaredField("_fetcherObservable");
		fetcher.setAccessible(true);
		((GenericObservable) fetcher.get(main)).triggerChanged();
	}

	@Test
	public void selfRepairRebootsWithRootAndRestartsOrShowsConnectionProblem() throws Exception {
		System.setProperty("roottools.root", "true");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_v3_lock_autostart), true).commit();
		RDMainV3Activity main = Robolectric.buildActivity(RDMainV3Activity.class).setup().get();
		int before = Shell.commands().size();
		// A last reload 14 minutes ago sends nothing. At 15 minutes a reboot is sent, so the limit
		// lies between the two.
		fetcherReportsAfter(main, 14);
		assertEquals(0, commandsSince(before).size());
		assertFalse(main.isFinishing());
		fetcherReportsAfter(main, 15);
		assertEquals(List.of("reboot"), commandsSince(before));
		// The restart broadcast is the first one recorded.
		assertEquals(app.getString(R.string.SettingsRestartReciever), shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(main.isFinishing());

		// no root and no autostart: no command, the connection-problem popup instead
		System.clearProperty("roottools.root");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_v3_lock_autostart), false).commit();
		main = Robolectric.buildActivity(RDMainV3Activity.class).setup().get();
		fetcherReportsAfter(main, 15);
		// Still only the one reboot since the count was taken: no new command without root.
		assertEquals(1, commandsSince(before).size());
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(popup.isShowing());
		// The connection-problem popup is shown instead of a restart.
		assertEquals(app.getString(R.string.popup_no_internet_title), shadowOf(popup).getTitle().toString());
		assertFalse(main.isFinishing());
	}
}
