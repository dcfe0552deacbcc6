/*
 * Runs the main display on a calendar provider filled through RoomScreen, whose constructor shifts
 * the default time zone and is undone by RoomScreen.reset in resetZone. Each test builds a
 * RoomScreen, writes preferences, adds meetings and then calls start, which builds the activity
 * and settles its first load. Time then moves in whole minutes through RoomScreen.minutes, which
 * idles the main looper and waits for the loader threads after each minute. Rows are compared as
 * the visible texts of each list row joined by "|". The expected strings are built with ClockUtil
 * and the app's string resources rather than fixed literals, so the same formatting rules apply to
 * both sides.
 */
package se.melritix.roomdisplay.v3.library.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.melritix.roomdisplay.v3.library.meeting.RoomScreen.plus;
import static se.melritix.roomdisplay.v3.library.meeting.RoomScreen.touch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract.Instances;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.melritix.roomdisplay.v3.R;
import se.melritix.roomdisplay.v3.library.calendar.CalendarUtils;
import se.melritix.roomdisplay.v3.library.calendar.ClockUtil;

/**
 * The meeting screen on the device calendar: list, minute tick, quick book, pending and delete.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MeetingScreenTest {

	/**
	 * Used by the helpers below, so each test must assign it before calling string, span or left.
	 */
	private RoomScreen screen;

	@After
	public void resetZone() {
		// Restores the zone saved when RoomScreen was loaded, so the shifted zone does not leak
		// into other test classes.
		RoomScreen.reset();
	}

	private String string(int id) {
		return screen.main.getString(id);
	}

	/**
	 * Formats the span of the given length starting at begin, with the same trailing arguments in
	 * every expectation.
	 */
	private String span(Date begin, int minutes) {
		return ClockUtil.getPrettyTimeSpan(screen.main, begin, plus(begin, minutes), false, "");
	}

	private String left(int label, Date then) {
		// Whole minutes from the display's own clock to then, truncated; for 80 minutes the hours
		// are 80 / 60 = 1 and the minutes are 80 % 60 = 20 through getDoubleTime, put in place of
		// $time in the label.
		long m = (then.getTime() - screen.main.getClock().getTime()) / RoomScreen.MINUTE;
		return string(label).replace("$time", m / 60 + ":" + ClockUtil.getDoubleTime((int) (m % 60)));
	}

	@Test
	public void listsTheDaysAheadWithStatusTitleOrganizerAndTimeLeft() {
		screen = new RoomScreen();
		// With two days ahead, today's and tomorrow's meetings are listed but the one exactly 48
		// hours out is not.
		screen.prefs.edit().putInt("pref_v3_days_ahead", 2).commit();
		Date now = RoomScreen.thisMinute();
		Date tomorrow = plus(now, 24 * 60);
		// Started ten minutes ago and still running, so it is the current meeting with 20 minutes
		// left.
		screen.addMeeting("Planning", "anna@example.org", plus(now, -10), 30, null);
		// In an hour: the upcoming meeting, with a countdown to its start.
		screen.addMeeting("Review", "bob@example.org", plus(now, 60), 30, null);
		// Tomorrow's row has no status or time-left text, only span, title and organizer.
		screen.addMeeting("Retro", "carl@example.org", tomorrow, 30, null);
		screen.addMeeting("Too far", "dora@example.org", plus(now, 48 * 60), 30, null);
		screen.start();

		// Organizers appear in parentheses, and today's rows end with the time left, counted from
		// the display's clock.
		assertEquals(Arrays.asList(
				string(R.string.label_meeting_current_meeting) + "|" + span(plus(now, -10), 30) + "|Planning|(anna@example.org)|"
						+ left(R.string.label_meeting_meeting_ends, plus(now, 20)),
				string(R.string.label_meeting_uppcomming_meeting) + "|" + span(plus(now, 60), 30) + "|Review|(bob@example.org)|"
						+ left(R.string.label_meeting_meeting_starts, plus(now, 60)),
				span(tomorrow, 30) + "|Retro|(carl@example.org)"), screen.rows());
		// The span of a meeting on another day carries more text than the same span today.
		assertTrue(span(tomorrow, 30).length() > span(now, 30).length());
		// A running meeting makes the room busy and the status bar red.
		assertFalse(screen.main.isFree());
		assertEquals(screen.color(R.string.v3_red_text), screen.statusColor());
	}

	@Test
	public void eachMinuteTheClockTicksAndTheListFollowsTheCalendar() {
		screen = new RoomScreen();
		// The id is kept so the meeting can be removed after start.
		long later = screen.addMeeting("Later", "x", plus(RoomScreen.thisMinute(), 60), 30, null);
		screen.start();
		Date clock = screen.main.getClock();
		// The clock label shows the display's own clock, which is compared here rather than the
		// wall clock.
		assertEquals(ClockUtil.getPrettyTime(screen.main, clock), screen.text(R.id.v3_clock_time));
		assertEquals(1, screen.rows().size());

		// The calendar changes behind the screen; only the next minute tick shows the change.
		screen.removeMeeting(later);
		screen.addMeeting("Standup", "ola", plus(clock, 2), 2, null);
		screen.minutes(1);
		// The display clock moves by exactly one minute per tick.
		assertEquals(plus(clock, 1), screen.main.getClock());
		assertEquals(ClockUtil.getPrettyTime(screen.main, plus(clock, 1)), screen.text(R.id.v3_clock_time));
		// Standup now starts in 1 minute: it is the next meeting and the room stays green.
		assertEquals(Arrays.asList(string(R.string.label_meeting_next_meeting) + "|" + span(plus(clock, 2), 2) + "|Standup|(ola)|"
				+ left(R.string.label_meeting_meeting_starts, plus(clock, 2))), screen.rows());
		assertEquals(screen.color(R.string.v3_green_text), screen.statusColor());

		// At its start minute Standup becomes current and the room turns busy.
		screen.minutes(1);
		assertTrue(screen.rows().get(0).startsWith(string(R.string.label_meeting_current_meeting)));
		assertFalse(screen.main.isFree());
		assertEquals(screen.color(R.string.v3_red_text), screen.statusColor());

		// Two more minutes pass the end of the 2-minute meeting, leaving an empty list and the
		// no-meetings text.
		screen.minutes(2);
		assertEquals(0, screen.rows().size());
		assertEquals(string(R.string.label_meeting_no_meetings), screen.text(R.id.v3_event_noevents_text));
		assertTrue(screen.main.isFree());
		assertEquals(screen.color(R.string.v3_green_text), screen.statusColor());
	}

	@Test
	public void quickBookOffersTheFirstFreeSlotAndRefusesWhatCannotBeBooked() {
		screen = new RoomScreen();
		// Input shown and required, custom durations allowed, and a room name that must end up as
		// the booked event's location.
		screen.prefs.edit().putBoolean("pref_v3_showinput", true).putBoolean("pref_v3_requireinput", true)
				.putBoolean("pref_v3_quickbook_custom", true).putString("pref_v3_roomname", "Board room").commit();
		// The room is busy until 20 minutes from now, so that is the first free slot offered.
		Date free = plus(RoomScreen.thisMinute(), 20);
		// Runs from 10 minutes ago until free, since plus(free, -30) is now minus 10.
		screen.addMeeting("Running", "anna", plus(free, -30), 30, null);
		screen.start();
		screen.main.findViewById(R.id.v3_clock_book).performClick();
		screen.settle();
		// The quick-book dialog is a fragment tagged QuickBook; its view holds the fields used
		// below.
		View dialog = screen.main.getSupportFragmentManager().findFragmentByTag("QuickBook").getView();
		TextView from = (TextView) dialog.findViewById(R.id.v3_quickbook_time_from);
		TextView to = (TextView) dialog.findViewById(R.id.v3_quickbook_time_to);
		View book = dialog.findViewById(R.id.v3_quicbook_save);
		assertEquals(ClockUtil.getPrettyTime(screen.main, free), from.getText().toString());
		// The default end is 15 minutes after the start, rounded by findCloses15.
		assertEquals(ClockUtil.getPrettyTime(screen.main, CalendarUtils.findCloses15(plus(free, 15))), to.getText().toString());
		// The duration buttons react to touch events rather than clicks, hence touch.
		touch(dialog.findViewById(R.id.v3_quickbook_duration_60));
		assertEquals(ClockUtil.getPrettyTime(screen.main, CalendarUtils.findCloses15(plus(free, 60))), to.getText().toString());

		// With input required, an empty name is refused with a toast.
		book.performClick();
		assertEquals(string(R.string.v3_quicbook_eventname_empty), ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.v3_quickbook_eventname)).setText("Standup");

		touch(dialog.findViewById(R.id.v3_quickbook_duration_custom));
		// An end equal to the start is rejected as zero length.
		pickEnd(to, free);
		book.performClick();
		assertEquals(string(R.string.v3_quicbook_error_zerolength), ShadowToast.getTextOfLatestToast());

		// A 30-minute booking from free, with another meeting added 10 minutes in so the two
		// overlap.
		pickEnd(to, plus(free, 30));
		long other = screen.addMeeting("Other", "bob", plus(free, 10), 30, null);
		book.performClick();
		// The conflict toast needs a second of looper time before it shows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The conflict toast names the clashing meeting's time span.
		assertEquals(string(R.string.v3_quicbook_conflict) + " " + span(plus(free, 10), 30), ShadowToast.getTextOfLatestToast());

		// With the overlap gone the same booking goes through; the three seconds and the settle
		// let the dialog close and the list reload.
		screen.removeMeeting(other);
		book.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		screen.settle();
		assertEquals(string(R.string.v3_quicbook_success), ShadowToast.getTextOfLatestToast());
		assertEquals(null, screen.main.getSupportFragmentManager().findFragmentByTag("QuickBook"));
		// Row 1, because the running meeting still takes row 0.
		assertTrue(screen.rows().get(1).contains(span(free, 30) + "|Standup"));
		// An instance query over the single instant free, filtered by title, finds the stored
		// booking.
		Cursor stored = screen.main.getContentResolver().query(Uri.parse(Instances.CONTENT_URI + "/" + free.getTime() + "/" + free.getTime()),
				new String[] { Instances.EVENT_LOCATION }, Instances.TITLE + " = ?", new String[] { "Standup" }, null);
		assertTrue(stored.moveToFirst());
		// The room name preference became the event location.
		assertEquals("Board room", stored.getString(0));
		stored.close();
	}

	/** Opens the end time picker and sets it to the given time. */
	private void pickEnd(TextView to, Date end) {
		// The picker is set from end.getHours and getMinutes, which read the default zone, the one
		// RoomScreen shifted.
		to.performClick();
		screen.settle();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(end.getHours(), end.getMinutes());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		screen.settle();
	}

	@Test
	public void approvedPendingMeetingStaysApprovedAfterARestart() {
		screen = new RoomScreen();
		// With pending on, a meeting about to start waits for approval and shows a popup.
		screen.prefs.edit().putBoolean("pref_v3_pending_enabled", true).commit();
		// Four minutes ahead is already pending when the screen starts, as the next assertions
		// check.
		screen.addMeeting("Board", "anna", plus(RoomScreen.thisMinute(), 4), 30, null);
		screen.start();
		assertTrue(screen.main.isPending());
		assertEquals(screen.color(R.string.v3_yellow_text), screen.statusColor());
		AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());

		// Approving confirms the meeting and frees the room until it begins.
		popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		screen.settle();
		assertEquals(string(R.string.toast_pending_confirm), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.main.isFree());

		// A new activity on the same calendar must keep the approval: no pending state and no new
		// popup.
		screen.start();
		assertTrue(screen.rows().get(0).startsWith(string(R.string.label_meeting_next_meeting)));
		assertFalse(screen.main.isPending());
		// Either no new dialog was made or the newest one is not showing.
		assertFalse(ShadowDialog.getLatestDialog() != popup && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void unapprovedMeetingIsDeletedWhenItsPendingTimeRunsOut() {
		screen = new RoomScreen();
		// The meeting stays pending through 2 minutes past its start and is deleted on the tick
		// after that.
		screen.prefs.edit().putBoolean("pref_v3_pending_enabled", true).putInt("pref_v3_pending_after", 2).commit();
		Date begin = plus(RoomScreen.thisMinute(), 3);
		screen.addMeeting("Board", "anna", begin, 30, null);
		screen.start();
		assertTrue(screen.main.isPending());
		Dialog popup = ShadowDialog.getLatestDialog();

		// Moves to 2 minutes past the start: with begin 3 minutes ahead that is 5 ticks, counted
		// from the display clock rather than the wall clock.
		screen.minutes((int) ((begin.getTime() - screen.main.getClock().getTime()) / RoomScreen.MINUTE) + 2);
		assertTrue(screen.main.isPending());
		screen.minutes(1);
		assertEquals(string(R.string.toast_pending_delete), ShadowToast.getTextOfLatestToast());
		// Deleting also closes the approval popup.
		assertFalse(popup.isShowing());
		// A reload that starts while the tick's own reload still fetches keeps the old list, so
		// the row may stay until the next tick.
		screen.minutes(1);
		assertEquals(0, screen.rows().size());
		assertTrue(screen.main.isFree());
	}

	@Test
	public void unapprovedRecurringMeetingThatCannotBeDeletedStaysListed() {
		screen = new RoomScreen();
		screen.prefs.edit().putBoolean("pref_v3_pending_enabled", true).putInt("pref_v3_pending_after", 2).commit();
		Date begin = plus(RoomScreen.thisMinute(), 2);
		// A weekly rule: its deletion fails, so it stays after the pending time.
		screen.addMeeting("Weekly", "anna", begin, 30, "FREQ=WEEKLY");
		screen.start();

		// Runs 4 minutes past the start, beyond the 2-minute pending limit.
		screen.minutes((int) ((begin.getTime() - screen.main.getClock().getTime()) / RoomScreen.MINUTE) + 4);
		assertEquals(1, screen.rows().size());
		assertTrue(screen.rows().get(0).contains("Weekly"));
	}

	@Test
	public void aLoadThatEndsAfterTheStateIsSavedIsShownOnResume() {
		screen = new RoomScreen();
		screen.start();
		// Added after start, so only a later reload can show it.
		screen.addMeeting("Later", "anna", plus(RoomScreen.thisMinute(), 60), 30, null);
		// The state is saved before the tick, so the tick's load ends after the activity has saved
		// its state.
		screen.controller.pause().saveInstanceState(new Bundle());
		screen.minutes(1);
		// Resuming must show the result that arrived while the state was saved.
		screen.controller.resume();
		screen.settle();
		assertEquals(1, screen.rows().size());
		assertTrue(screen.rows().get(0).contains("Later"));
	}

	@Test
	public void aDisplayMadeAgainWithAnOpenTimePickerKeepsRunning() {
		screen = new RoomScreen();
		// Custom durations enable the end-time field whose picker is left open.
		screen.prefs.edit().putBoolean("pref_v3_quickbook_custom", true).commit();
		screen.start();
		screen.main.findViewById(R.id.v3_clock_book).performClick();
		screen.settle();
		View dialog = screen.main.getSupportFragmentManager().findFragmentByTag("QuickBook").getView();
		touch(dialog.findViewById(R.id.v3_quickbook_duration_custom));
		dialog.findViewById(R.id.v3_quickbook_time_to).performClick();
		screen.settle();

		// Recreated with the picker open, the new activity must get through a minute tick without
		// finishing.
		screen.main = screen.controller.recreate().get();
		screen.minutes(1);
		assertFalse(screen.main.isFinishing());
	}

	@Test
	public void tappingARowAsksAndDeletesTheMeetingButNotARecurringOne() {
		screen = new RoomScreen();
		// Tapping a row offers deletion.
		screen.prefs.edit().putBoolean("pref_v3_showdelete", true).commit();
		Date now = RoomScreen.thisMinute();
		screen.addMeeting("Single", "anna", plus(now, 30), 15, null);
		screen.addMeeting("Weekly", "bob", plus(now, 60), 15, "FREQ=WEEKLY");
		screen.start();
		assertEquals(2, screen.rows().size());

		// Row 0 is the single meeting at 30 minutes; confirming deletes it.
		tapAndConfirm(0);
		List<String> rows = screen.rows();
		assertEquals(1, rows.size());
		assertTrue(rows.get(0).contains("Weekly"));

		// The weekly meeting is confirmed too but stays, so the rows are unchanged.
		tapAndConfirm(0);
		assertEquals(rows, screen.rows());
	}

	private void tapAndConfirm(int row) {
		ListView list = (ListView) screen.main.findViewById(R.id.v3_events_list);
		// performItemClick needs a row view, made here from the adapter without a recycled view.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// The question starts with the delete-confirm text.
		assertTrue(shadowOf(ask).getMessage().toString().startsWith(string(R.string.alert_event_delete_confirm)));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		screen.settle();
		// Settled, given a second, then settled again so the reload that follows the delete has
		// finished.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		screen.settle();
	}
}
