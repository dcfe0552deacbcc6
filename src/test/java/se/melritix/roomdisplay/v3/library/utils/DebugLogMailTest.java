/*
 * Exercises the debug log from the settings screen. A GreenMail SMTP server on a free local port
 * receives what the email button sends. The stored log text in the default preferences shows
 * whether the log was cleared, kept or flushed. setUp starts the server, points the mail.smtp.host
 * and mail.smtp.port system properties at it and turns debug on; tearDown stops it and clears both
 * properties. Every test reaches the settings screen through a first start with nothing
 * configured.
 */
package se.melritix.roomdisplay.v3.library.utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import se.melritix.roomdisplay.v3.R;
import se.melritix.roomdisplay.v3.start.RDMainV3Activity;

/** The debug log collects lines, is mailed over SMTP and cleared, flushed, or handed to a mail client. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DebugLogMailTest {
	/**
	 * Preference key holding the collected log text; the tests read and write it directly.
	 */
	private static final String LOG = "pref_v3_debug_log";
	private GreenMail smtp;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// Port 0 with dynamicPort lets GreenMail take any free port, and the real port is read
		// back from getSmtp() for the system property.
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Debug is switched on before any activity starts, so startup lines such as setupActivity
		// done are collected.
		prefs.edit().putBoolean("pref_v3_debug", true).commit();
	}

	@After
	public void tearDown() {
		smtp.stop();
		System.clearProperty("mail.smtp.host");
		System.clearProperty("mail.smtp.port");
	}

	/** A first start with nothing configured opens the settings screen after a second. */
	private static Activity settings() {
		Activity a = Robolectric.buildActivity(RDMainV3Activity.class).setup().get();
		// 1100 ms of virtual time covers the one-second delay with a margin, so the settings
		// buttons exist when clicked.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
		return a;
	}

	private static String click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Draining the main looper runs whatever the click posted, so the latest toast belongs to
		// this click.
		shadowOf(getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void theCollectedLogIsMailedAndCleared() throws Exception {
		Activity a = settings();
		assertTrue(prefs.getString(LOG, "").contains("setupActivity done"));
		assertEquals(a.getString(R.string.toast_preferences_system_email_debug), click(a, R.id.v3_settings_debug_email));
		MimeMessage[] got = smtp.getReceivedMessages();
		assertEquals(1, got.length);
		// Only the first recipient is checked against the fixed address.
		assertEquals("info@vendor.example", got[0].getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(got[0]).contains("setupActivity done"));
		// A successful send sets the log to an empty string rather than removing it, so the null
		// default is not returned.
		assertEquals("", prefs.getString(LOG, null));

		// an empty log is not sent
		assertEquals(a.getString(R.string.toast_preferences_email_error), click(a, R.id.v3_settings_debug_email));
		// Still one message: the second click gave the error toast and sent nothing.
		assertEquals(1, smtp.getReceivedMessages().length);
	}

	@Test
	public void anUnreachableServerKeepsTheLog() {
		Activity a = settings();
		// Stopping the server before the click makes the send fail, and the log must then be kept
		// intact.
		smtp.stop();
		assertEquals(a.getString(R.string.toast_preferences_email_error), click(a, R.id.v3_settings_debug_email));
		assertTrue(prefs.getString(LOG, "").contains("setupActivity done"));
	}

	@Test
	public void resetFlushesAndTheClientButtonHandsTheLogToAChooser() {
		Activity a = settings();
		assertEquals(a.getString(R.string.alert_preferences_debug_reset), click(a, R.id.v3_settings_debug_reset));
		// Reset leaves a line starting with Flushed log: instead of an empty log.
		assertTrue(prefs.getString(LOG, "").startsWith("Flushed log: "));

		// A known line is seeded so the text handed to the chooser can be matched.
		prefs.edit().putString(LOG, "a line\n").commit();
		click(a, R.id.v3_settings_debug_email_client);
		// The email-client button starts a chooser instead of sending over SMTP, and the wrapped
		// send intent is read from EXTRA_INTENT.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("a line"));
		// Handing the log to the chooser also empties it.
		assertEquals("", prefs.getString(LOG, null));
	}
}
