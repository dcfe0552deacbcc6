/*
 * Runs WSCalendarWorker against a local EwsServer, started before and stopped after each test. The
 * connection settings sit in the default shared preferences that each worker is built with. The
 * tests cover which meetings a getEvents window returns and in what order, and how recurring items
 * are marked. They also cover how hasErrors follows the last call, the plain-HTTP option, and
 * booking with no room address.
 */
package se.melritix.roomdisplay.v3.library.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.melritix.roomdisplay.v3.run.exchange.EwsServer;

/** WSCalendarWorker against the stand-in EWS server: the range it asks for and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class WSCalendarWorkerTest {

	private static final String ROOM = "room@example.com";
	private EwsServer _server;
	private SharedPreferences _prefs;

	@Before
	public void setUp() throws Exception {
		// Login, domain and room match the preferences written below, so the worker can sign in.
		_server = new EwsServer(0, "svc", "pw", "CORP", ROOM);
		_server.start();
		_prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		_prefs.edit().putString("pref_v3_webservice_url", _server.getUrl()).putString("pref_v3_webservice_name", "svc")
				.putString("pref_v3_webservice_password", "pw").putString("pref_v3_webservice_domain", "CORP")
				.putString("pref_v3_webservice_email", ROOM).commit();
	}

	@After
	public void tearDown() {
		_server.stop();
	}

	/**
	 * Each call builds a new worker over the current preferences; later tests do this after
	 * changing a password, address or option.
	 */
	private WSCalendarWorker worker() {
		return new WSCalendarWorker(null, RuntimeEnvironment.getApplication(), _prefs, null);
	}

	private static Date at(int day, int hour) {
		// GregorianCalendar months are zero-based, so 2 is March; only the day and hour vary
		// between meetings.
		return new GregorianCalendar(2031, 2, day, hour, 0).getTime();
	}

	@Test
	public void listsFromTheGivenTimeToTheEndOfTheLastDayInOrder() {
		_server.addMeeting(ROOM, "Later", at(4, 14), at(4, 15), "Olof", false, "Occurrence");
		_server.addMeeting(ROOM, "Ended", at(4, 8), at(4, 9), "Anna", false, "Single");
		_server.addMeeting(ROOM, "Running", at(4, 10), at(4, 11), "Anna", false, "Single");
		_server.addMeeting(ROOM, "Tomorrow", at(5, 9), at(5, 10), "Anna", false, "Exception");
		_server.addMeeting(ROOM, "Day after", at(6, 9), at(6, 10), "Anna", false, "Single");
		_server.addMeeting(ROOM, "All day", at(4, 0), at(5, 0), "Facilities", true, "Single");

		WSCalendarWorker worker = worker();
		// Asks from 10:30 on the 4th for one day. The ended 08:00 meeting is left out and the
		// running one kept, and the window ends with that day, so the 5th and 6th are missing. The
		// all-day item sorts first by its midnight begin.
		ArrayList<CalendarEvent> today = worker.getEvents(new Date(at(4, 10).getTime() + 30 * 60000), 1);
		assertFalse(worker.hasErrors());
		assertEquals(3, today.size());
		assertEquals("All day", today.get(0).getTitle());
		assertTrue(today.get(0).getAllDay());
		assertEquals(at(4, 0), today.get(0).getBegin());
		assertEquals("Running", today.get(1).getTitle());
		assertEquals("Anna", today.get(1).getOrganizer());
		assertEquals(at(4, 11), today.get(1).getEnd());
		assertFalse(today.get(1).getEventID().contains("REC-"));
		// The "Occurrence" item gets an id starting "REC-", while "Single" items do not.
		assertTrue(today.get(2).getEventID().startsWith("REC-"));

		// From noon over two days the list is All day (still running), Later and Tomorrow. Day
		// after, on the 6th, falls outside, and the "Exception" item is marked as recurring too.
		ArrayList<CalendarEvent> twoDays = worker.getEvents(at(4, 12), 2);
		assertEquals(3, twoDays.size());
		assertEquals("Tomorrow", twoDays.get(2).getTitle());
		assertTrue(twoDays.get(2).getEventID().startsWith("REC-"));
	}

	@Test
	public void hasErrorsAfterAFailedCallAndRecovers() {
		_server.addMeeting(ROOM, "Running", at(4, 10), at(4, 11), "Anna", false, "Single");
		WSCalendarWorker worker = worker();
		CalendarEvent ev = new CalendarEvent();
		ev.setBegin(at(4, 12));
		ev.setEnd(at(4, 13));

		// While the server fails, getEvents gives an empty list instead of throwing and hasErrors
		// turns true. addEvent returns false and the server still holds only the one meeting.
		_server.setFailing(true);
		assertTrue(worker.getEvents(at(4, 9), 1).isEmpty());
		assertTrue(worker.hasErrors());
		assertFalse(worker.addEvent(ev, "Board room"));
		assertEquals(1, _server.getMeetings(ROOM).size());

		_server.setFailing(false);
		// A successful call clears the error flag on the same worker.
		assertEquals(1, worker.getEvents(at(4, 9), 1).size());
		assertFalse(worker.hasErrors());

		// A wrong password also shows up as an empty list with hasErrors true.
		_prefs.edit().putString("pref_v3_webservice_password", "wrong").commit();
		WSCalendarWorker wrong = worker();
		assertTrue(wrong.getEvents(at(4, 9), 1).isEmpty());
		assertTrue(wrong.hasErrors());
	}

	@Test
	public void alternativeSettingTalksPlainHttpToAnHttpsAddress() {
		_prefs.edit().putString("pref_v3_webservice_url", _server.getUrl().replace("http:", "https:")).commit();
		// An https address on the plain-HTTP server makes checkConnection return error text. With
		// pref_v3_webservice_http set, the same address returns "", meaning success.
		assertFalse(worker().checkConnection().equals(""));
		_prefs.edit().putBoolean("pref_v3_webservice_http", true).commit();
		assertEquals("", worker().checkConnection());
	}

	@Test
	public void withoutARoomMailboxUsesTheAccountsOwnCalendar() {
		// With no room address the booking goes to the account's own calendar, which EwsServer
		// files under the empty address.
		_prefs.edit().putString("pref_v3_webservice_email", "").commit();
		CalendarEvent ev = new CalendarEvent();
		ev.setTitle("Own");
		ev.setBegin(at(4, 12));
		ev.setEnd(at(4, 13));
		assertTrue(worker().addEvent(ev, "Board room"));
		assertEquals("Own", _server.getMeetings("").get(0).subject);
		assertTrue(_server.getMeetings(ROOM).isEmpty());
	}
}
