/*
 * Exercises the static helpers in CalendarUtils and ClockUtil with dates built from today plus an
 * hour and minute string. The tests fix the boundary rules. Touching intervals do not conflict,
 * and the first free slot waits for the running meeting and skips gaps too short. Ends round to
 * the nearest quarter hour, pending spans include their edge minute, and time text follows the
 * device's 12/24-hour setting.
 */
package se.melritix.roomdisplay.v3.library.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The time rules that the list, the pending states and quick book rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {

	/** Today at "HH:mm" or "HH:mm:ss", local time. */
	private static Date at(String time) {
		// Appending ":0" supplies zero seconds for "HH:mm"; for "HH:mm:ss" it becomes a fourth
		// part that is ignored.
		String[] p = (time + ":0").split(":");
		Date today = new Date();
		// The deprecated Date constructor takes the year minus 1900 and a zero-based month, which
		// is what getYear and getMonth return, so the result falls on today.
		return new Date(today.getYear(), today.getMonth(), today.getDate(), Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
	}

	private static CalendarEvent event(String begin, String end) {
		CalendarEvent e = new CalendarEvent();
		e.setBegin(at(begin));
		e.setEnd(at(end));
		return e;
	}

	@Test
	public void meetingsThatOnlyTouchDoNotOverlap() {
		ArrayList<CalendarEvent> day = new ArrayList<CalendarEvent>(Arrays.asList(event("10:00", "11:00")));
		// An event that ends when the existing one begins, or starts when it ends, gives null. A
		// one-minute overlap or a full enclosure returns the existing event itself.
		assertNull(CalendarUtils.isConflicting(event("09:00", "10:00"), day));
		assertNull(CalendarUtils.isConflicting(event("11:00", "11:30"), day));
		assertSame(day.get(0), CalendarUtils.isConflicting(event("10:59", "11:30"), day));
		assertSame(day.get(0), CalendarUtils.isConflicting(event("09:00", "12:00"), day));
		// A 15-minute slot from 09:45 ends at 10:00 and fits; from 09:46 it runs to 10:01 and hits
		// the 10:00 meeting.
		assertTrue(CalendarUtils.getIsAvilableSlot(at("09:45"), 15, day));
		assertFalse(CalendarUtils.getIsAvilableSlot(at("09:46"), 15, day));
		// isCurrent counts the begin minute but not the end minute.
		assertTrue(CalendarUtils.isCurrent(day.get(0), at("10:00")));
		assertFalse(CalendarUtils.isCurrent(day.get(0), at("11:00")));
	}

	@Test
	public void firstFreeSlotWaitsForTheRunningMeetingAndSkipsGapsTooShort() {
		// The list is not in begin order.
		ArrayList<CalendarEvent> day = new ArrayList<CalendarEvent>(Arrays.asList(event("10:30", "11:00"), event("09:30", "10:20")));
		// At 10:00 the 09:30-10:20 meeting is running, so the slot starts at 10:20. The gap from
		// 10:20 to 10:30 fits 10 minutes but not 15, which moves the 15-minute slot to
		// 11:00-11:15. At 11:05 the room is free, so the slot starts then.
		assertEquals(at("10:20"), CalendarUtils.getFirstAvilableSlot(at("10:00"), 10, day).getBegin());
		CalendarEvent slot = CalendarUtils.getFirstAvilableSlot(at("10:00"), 15, day);
		assertEquals(at("11:00"), slot.getBegin());
		assertEquals(at("11:15"), slot.getEnd());
		assertEquals(at("11:05"), CalendarUtils.getFirstAvilableSlot(at("11:05"), 60, day).getBegin());
	}

	@Test
	public void endsRoundToTheNearestQuarterHour() {
		// Rounds to the nearer quarter: 7 min 29 s goes down to 10:00 and 7 min 30 s goes up to
		// 10:15, so the halfway point rounds up; 10:53 crosses into the next hour.
		assertEquals(at("10:00"), CalendarUtils.findCloses15(at("10:07:29")));
		assertEquals(at("10:15"), CalendarUtils.findCloses15(at("10:07:30")));
		assertEquals(at("11:00"), CalendarUtils.findCloses15(at("10:53")));
		assertEquals(at("10:30"), CalendarUtils.findCloses15(at("10:30")));
	}

	@Test
	public void pendingSpansCountTheMinutesBeforeAndAfterTheBegin() {
		Date begin = at("10:00");
		// With true the span is the 10 minutes up to the begin: 09:50 counts, 09:49 and 10:01 do
		// not. With false it runs from the begin to 10 minutes after: 10:10 counts, 10:11 and
		// 09:59 do not.
		assertTrue(CalendarUtils.isWithinSpan(at("09:50"), begin, 10, true));
		assertFalse(CalendarUtils.isWithinSpan(at("09:49"), begin, 10, true));
		assertFalse(CalendarUtils.isWithinSpan(at("10:01"), begin, 10, true));
		assertTrue(CalendarUtils.isWithinSpan(at("10:10"), begin, 10, false));
		assertFalse(CalendarUtils.isWithinSpan(at("10:11"), begin, 10, false));
		assertFalse(CalendarUtils.isWithinSpan(at("09:59"), begin, 10, false));
	}

	@Test
	public void timesFollowTheDevicesTwelveOrTwentyFourHourSetting() {
		Context context = RuntimeEnvironment.getApplication();
		Date begin = at("14:05");
		// Same time tomorrow, to check that a span on another day gets extra leading text before
		// the times.
		Date tomorrow = new Date(begin.getTime() + 24 * 3600 * 1000);
		// The test writes the system 12/24 setting, and ClockUtil reads it through the context.
		Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
		assertFalse(ClockUtil.is12hour(context));
		assertEquals("14:05", ClockUtil.getPrettyTime(context, begin));
		assertEquals("14:05 - 15:00", ClockUtil.getPrettyTimeSpan(context, begin, at("15:00"), false, "All day"));

		Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "12");
		assertTrue(ClockUtil.is12hour(context));
		assertEquals("2:05 PM", ClockUtil.getPrettyTime(context, begin));
		// getTime gives 24-hour text even while the device is set to 12-hour.
		assertEquals("14:05", ClockUtil.getTime(begin));
		// With the all-day flag true, the given label replaces the whole span.
		assertEquals("All day", ClockUtil.getPrettyTimeSpan(context, begin, at("15:00"), true, "All day"));
		String later = ClockUtil.getPrettyTimeSpan(context, tomorrow, tomorrow, false, "All day");
		assertTrue(later, later.endsWith(" 2:05 PM - 2:05 PM") && later.length() > "2:05 PM - 2:05 PM".length() + 4);
		assertFalse(ClockUtil.isToday(tomorrow));
	}
}
