/*
 * Starts RDMainV3Activity with the exchange source pointed at a local EwsServer, then checks what
 * the screen shows and what it changes on the server. Meetings are placed in minutes relative to
 * _now. Time passes by idling the main looper one minute at a time, with settle letting work from
 * other threads arrive between idles. The shown events are read through _eventItems and visible
 * TextViews, the server side through getMeetings, and toasts and dialogs through Robolectric
 * shadows.
 */
package se.melritix.roomdisplay.v3.library.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.melritix.roomdisplay.v3.library.R;
import se.melritix.roomdisplay.v3.library.meeting.EventFragment;
import se.melritix.roomdisplay.v3.run.exchange.EwsServer;
import se.melritix.roomdisplay.v3.start.RDMainV3Activity;

/** The display with calendar source "exchange" against the stand-in EWS server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class WSExchangeScreenTest {

	private static final String ROOM = "room@example.com";
	private static final long MIN = 60000;
	private EwsServer _server;
	private SharedPreferences _prefs;
	private RDMainV3Activity _main;
	private long _now;

	@Before
	public void setUp() throws Exception {
		_server = new EwsServer(0, "svc", "pw", "CORP", ROOM);
		_server.start();
		_prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// pref_v3_showtitle is on so meeting titles appear among the screen texts checked below.
		_prefs.edit().putString("pref_v3_calendar_source", "exchange").putString("pref_v3_webservice_url", _server.getUrl())
				.putString("pref_v3_webservice_name", "svc").putString("pref_v3_webservice_password", "pw")
				.putString("pref_v3_webservice_domain", "CORP").putString("pref_v3_webservice_email", ROOM)
				.putString("pref_v3_roomname", "Board room").putInt("pref_v3_days_ahead", 2)
				.putBoolean("pref_v3_showtitle", true).commit();
		// Truncates the clock to a whole minute, e.g. 10:07:42.5 becomes 10:07:00.000, so meeting
		// offsets fall on minute boundaries.
		_now = System.currentTimeMillis() / MIN * MIN;
	}

	@After
	public void tearDown() {
		_server.stop();
	}

	private void start() throws Exception {
		_main = Robolectric.buildActivity(RDMainV3Activity.class).setup().get();
		settle();
	}

	/** Runs posted work and gives the loader threads time: 30 rounds of 20 ms. */
	private void settle() throws Exception {
		// Idling alone does not wait for other threads, so each round adds a real sleep; 30 rounds
		// come to about 600 ms.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private void minutes(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			// Each step moves the main looper's clock one minute ahead, so timers due in that
			// minute run, and then settles.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
			settle();
		}
	}

	private EwsServer.Item meeting(String subject, long from, long to, String type) {
		// Offsets are minutes from _now, e.g. -10 to 50 is a meeting that began 10 minutes ago and
		// lasts an hour; each one has Anna Berg as organizer and is not all day.
		return _server.addMeeting(ROOM, subject, new Date(_now + from * MIN), new Date(_now + to * MIN), "Anna Berg", false, type);
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		// Reads the activity's own list field, in display order.
		for (EventFragment ef : _main._eventItems) titles.add(ef.getEvent().getTitle());
		return titles;
	}

	private List<String> subjects() {
		List<String> subjects = new ArrayList<String>();
		for (EwsServer.Item i : _server.getMeetings(ROOM)) subjects.add(i.subject);
		return subjects;
	}

	private static void texts(View view, List<String> out) {
		// Walks the whole view tree depth first and keeps text only from TextViews that are shown.
		if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
		}
	}

	private List<String> screenTexts() {
		List<String> out = new ArrayList<String>();
		texts(_main.getWindow().getDecorView(), out);
		return out;
	}

	@Test
	public void listsTheRoomsMeetingsAndFollowsTheServer() throws Exception {
		// Planning is running and Weekly sync starts in two hours. Fire drill covers today from
		// midnight, so it lists first.
		meeting("Planning", -10, 50, "Single");
		EwsServer.Item weekly = meeting("Weekly sync", 120, 180, "Occurrence");
		java.util.Calendar day = java.util.Calendar.getInstance();
		day.setTimeInMillis(_now);
		// Seconds and milliseconds are already zero because _now is a whole minute.
		day.set(java.util.Calendar.HOUR_OF_DAY, 0);
		day.set(java.util.Calendar.MINUTE, 0);
		Date midnight = day.getTime();
		day.add(java.util.Calendar.DAY_OF_MONTH, 1);
		_server.addMeeting(ROOM, "Fire drill", midnight, day.getTime(), "Facilities", true, "Single");
		start();

		assertEquals(List.of("Fire drill", "Planning", "Weekly sync"), titles());
		List<String> shown = screenTexts();
		assertTrue(shown.toString(), shown.contains("Planning") && shown.contains("(Anna Berg)"));
		assertTrue(shown.contains(_main.getString(R.string.label_event_allday)));
		assertTrue(_main._eventItems.get(2).getEventID().startsWith("REC-"));
		assertFalse(_main._eventItems.get(1).getEventID().contains("REC-"));

		// After the server's data changes and one minute passes, the removed occurrence is gone
		// and Retro appears, so the list follows the server.
		_server.getMeetings(ROOM).remove(weekly);
		meeting("Retro", 240, 300, "Single");
		minutes(1);
		assertEquals(List.of("Fire drill", "Planning", "Retro"), titles());
	}

	@Test
	public void quickBookStoresInTheRoomsCalendarAndRefusesAConflict() throws Exception {
		start();
		// Opens quick book and saves with its default values; the two one-second idles let the
		// delayed steps after saving run.
		_main.findViewById(R.id.v3_clock_book).performClick();
		settle();
		Fragment dialog = _main.getSupportFragmentManager().findFragmentByTag("QuickBook");
		dialog.getView().findViewById(R.id.v3_quicbook_save).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		settle();
		assertEquals(1, _server.getMeetings(ROOM).size());
		EwsServer.Item booked = _server.getMeetings(ROOM).get(0);
		assertEquals("Board room", booked.location);
		// The booking has a positive length and is the only list item, with the same begin.
		assertTrue(booked.end.after(booked.start));
		assertEquals(1, _main._eventItems.size());
		assertEquals(booked.start, _main._eventItems.get(0).getEvent().getBegin());

		// A meeting the list has not seen yet, right where the next free slot is.
		_server.addMeeting(ROOM, "Board meeting", booked.end, new Date(booked.end.getTime() + 120 * MIN), "Olof", false, "Single");
		_main.findViewById(R.id.v3_clock_book).performClick();
		settle();
		dialog = _main.getSupportFragmentManager().findFragmentByTag("QuickBook");
		dialog.getView().findViewById(R.id.v3_quicbook_save).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		settle();
		// The second quick book finds the slot taken, shows a toast that starts with the conflict
		// text and adds nothing.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(_main.getString(R.string.v3_quicbook_conflict)));
		assertEquals(2, _server.getMeetings(ROOM).size());
	}

	@Test
	public void unapprovedAndDeletedRowsAreDeletedOnTheServer() throws Exception {
		_prefs.edit().putBoolean("pref_v3_pending_enabled", true).putBoolean("pref_v3_showdelete", true).commit();
		meeting("Standup", -20, 40, "Single");
		meeting("Review", 60, 120, "Single");
		meeting("Weekly sync", 180, 240, "Occurrence");
		start();
		// After one minute Standup, begun 20 minutes earlier, is gone from both server and list,
		// while the later meetings stay.
		minutes(1);
		assertEquals(List.of("Review", "Weekly sync"), subjects());
		assertEquals(List.of("Review", "Weekly sync"), titles());

		ListView list = (ListView) _main.findViewById(R.id.v3_events_list);
		// Both rows are confirmed for deletion, last first so row 0 is still Review; afterwards
		// only the "Occurrence" item is left on the server.
		for (int row = 1; row >= 0; row--) {
			list.performItemClick(null, row, row);
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The button's listener runs from the dialog's handler, then the delete a second later.
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		settle();
		assertEquals(List.of("Weekly sync"), subjects());
	}

	@Test
	public void testConnectionToastsTheResult() throws Exception {
		start();
		_main.showSettingsFragment();
		settle();
		String errors = _main.getString(R.string.toast_preferences_calendar_webservice_check_errors) + ":";
		// Binding port 0 and closing the socket gives a local port with nothing listening, for the
		// unreachable-server case.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// Each case sets one preference and the changes add up; a null expectation only restores a
		// value, here the password after the 401 case. Expected texts are prefixes, so whatever
		// follows the colon may vary.
		String[][] cases = {
				{"pref_v3_webservice_url", _server.getUrl(), _main.getString(R.string.toast_preferences_calendar_webservice_check_works)},
				{"pref_v3_webservice_password", "wrong", errors + "401"},
				{"pref_v3_webservice_password", "pw", null},
				{"pref_v3_webservice_email", "nobody@example.com", errors + "ErrorNonExistentMailbox"},
				{"pref_v3_webservice_url", "http://127.0.0.1:" + closed.getLocalPort() + "/EWS/Exchange.asmx", errors}};
		for (String[] c : cases) {
			_prefs.edit().putString(c[0], c[1]).commit();
			if (c[2] == null) continue;
			ShadowToast.reset();
			_main.findViewById(R.id.v3_settings_calendar_exch_test).performClick();
			// One second of looper time lets the check's result reach a toast.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertTrue(c[1] + " -> " + ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(c[2]));
		}
	}

	@Test
	public void failingServerShowsTheProblemAfterTheThirdReloadAndKeepsTheMeetings() throws Exception {
		// Short ends two minutes after start, so it drops out while the server fails, and the list
		// keeps Long from the last good load.
		meeting("Short", -10, 2, "Single");
		meeting("Long", 30, 90, "Single");
		start();
		assertEquals(List.of("Short", "Long"), titles());

		_server.setFailing(true);
		// After two failing minutes no popup is showing; after the third one is, titled with the
		// no-internet text.
		minutes(2);
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(popup != null && popup.isShowing());
		minutes(1);
		popup = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(popup.isShowing());
		assertEquals(_main.getString(R.string.popup_no_internet_title), shadowOf(popup).getTitle().toString());
		assertEquals(List.of("Long"), titles());
	}
}
