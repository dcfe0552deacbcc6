package se.melritix.roomdisplay.v3.library.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import se.melritix.roomdisplay.v3.start.RDMainV3Activity;

/** Test helper: starts the display, opens its settings and answers dialogs as a user would. */
public final class Screen {
	private Screen() {}

	public static RDMainV3Activity start(Intent intent) {
		return Robolectric.buildActivity(RDMainV3Activity.class, intent).setup().get();
	}

	/** Without a calendar source the display opens its settings a second after it starts. */
	public static View openSettings(RDMainV3Activity main) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return main.getSupportFragmentManager().findFragmentByTag("Settings").getView();
	}

	public static void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	/** Types text into the open dialog's field and presses its positive button. */
	public static void answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	public static void edit(View root, int id, String text) {
		click(root, id);
		answer(text);
	}

	public static void choose(View root, int id, int item) {
		click(root, id);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	public static String key(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The display started again by the restart broadcast; fails when there is none. */
	public static Intent restarted() {
		idle();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RDMainV3Activity.class.getName(), next == null ? null : next.getComponent().getClassName());
		return next;
	}
}
