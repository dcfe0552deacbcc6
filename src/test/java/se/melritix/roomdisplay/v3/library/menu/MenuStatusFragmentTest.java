/*
 * Checks the menu bar of the main display, built by Screen.start, through its corner buttons and
 * its status colour. The bar's colour follows the activity's busy, pending and free state only
 * after the event observable is triggered, so every state change here is followed by
 * triggerChanged. The key, prefs, click and answer helpers come from Screen. A stored password
 * puts a password dialog in front of settings.
 */
package se.melritix.roomdisplay.v3.library.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.melritix.roomdisplay.v3.library.settings.Screen.*;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.melritix.roomdisplay.v3.library.R;
import se.melritix.roomdisplay.v3.library.observable.GenericObservable;
import se.melritix.roomdisplay.v3.library.settings.SettingsStartFragment;
import se.melritix.roomdisplay.v3.start.RDMainV3Activity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MenuStatusFragmentTest {

	@Test
	public void cornersOpenSettingsAndGoHomeAndTheBarTakesTheRoomState() {
		RDMainV3Activity main = start(null);
		View menu = main.getSupportFragmentManager().findFragmentByTag("MenuStatus").getView();
		View status = menu.findViewById(R.id.v3_menu_status);
		GenericObservable events = (GenericObservable) main.getEventObservable();

		// A fresh display with no meetings starts green.
		assertEquals(Color.parseColor(key(R.string.v3_green_text)), colour(status));
		// setBusy and setPending are given null; only the state matters to the colour.
		main.setBusy(null);
		events.triggerChanged();
		assertEquals(Color.parseColor(key(R.string.v3_red_text)), colour(status));
		main.setPending(null);
		events.triggerChanged();
		assertEquals(Color.parseColor(key(R.string.v3_yellow_text)), colour(status));
		main.setFree();
		events.triggerChanged();
		assertEquals(Color.parseColor(key(R.string.v3_green_text)), colour(status));

		click(menu, R.id.v3_menu_home);
		// Home starts the system home intent and does not close the display.
		Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

		click(menu, R.id.v3_menu_settings);
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("Settings") instanceof SettingsStartFragment);
	}

	@Test
	public void aStoredPasswordMustBeTypedBeforeSettingsOpen() {
		prefs().edit().putString(key(R.string.pref_v3_password), "1234").commit();
		RDMainV3Activity main = start(null);
		View menu = main.getSupportFragmentManager().findFragmentByTag("MenuStatus").getView();

		click(menu, R.id.v3_menu_settings);
		assertEquals(key(R.string.alert_meeting_password), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// A wrong answer shows a toast and keeps settings closed.
		answer("4321");
		assertEquals(key(R.string.alert_meeting_wrongpassword), ShadowToast.getTextOfLatestToast());
		assertNull(main.getSupportFragmentManager().findFragmentByTag("Settings"));

		click(menu, R.id.v3_menu_settings);
		// Spaces around the right password are accepted, so the answer is trimmed before it is
		// compared.
		answer(" 1234 ");
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("Settings") instanceof SettingsStartFragment);
	}

	private static int colour(View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}
}
