package se.melritix.roomdisplay.v3.library.calendar;

import java.util.ArrayList;
import java.util.Date;

/**
 * Time rules for meetings. An event holds [begin, end): one ending at 10:00 and one beginning at
 * 10:00 do not overlap.
 */
public class CalendarUtils {

	private static final long MINUTE = 60 * 1000;
	private static final long QUARTER = 15 * MINUTE;

	/** True when begin <= time < end. */
	public static boolean isCurrent(CalendarEvent ev, Date time) {
		return !ev.getBegin().after(time) && time.before(ev.getEnd());
	}

	/**
	 * With before, true from the given minutes ahead of begin up to begin; else from begin up to the
	 * given minutes after it. Both ends count.
	 */
	public static boolean isWithinSpan(Date time, Date begin, int minutes, boolean before) {
		long t = time.getTime();
		long b = begin.getTime();
		if(before) {
			return t >= b - minutes * MINUTE && t <= b;
		}
		return t >= b && t <= b + minutes * MINUTE;
	}

	/** Milliseconds from now to then, negative when then has passed. */
	public static long getTimeLeft(Date now, Date then) {
		return then.getTime() - now.getTime();
	}

	/** The first of the events that overlaps ev, or null. */
	public static CalendarEvent isConflicting(CalendarEvent ev, ArrayList<CalendarEvent> events) {
		for(CalendarEvent e : events) {
			if(e.getBegin().before(ev.getEnd()) && ev.getBegin().before(e.getEnd())) return e;
		}
		return null;
	}

	/** True when the given minutes from "from" overlap none of the events. */
	public static boolean getIsAvilableSlot(Date from, int minutes, ArrayList<CalendarEvent> events) {
		return isConflicting(slot(from.getTime(), minutes), events) == null;
	}

	/**
	 * A slot of the given minutes from the first moment at or after now that overlaps none of the
	 * events: each overlap moves the start to that event's end.
	 */
	public static CalendarEvent getFirstAvilableSlot(Date now, int minutes, ArrayList<CalendarEvent> events) {
		CalendarEvent slot = slot(now.getTime(), minutes);
		CalendarEvent conflict;
		while((conflict = isConflicting(slot, events)) != null) {
			slot = slot(conflict.getEnd().getTime(), minutes);
		}
		return slot;
	}

	/** The quarter hour nearest to date (local time), seconds dropped; halfway rounds up. */
	public static Date findCloses15(Date date) {
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.setTime(date);
		long intoHour = cal.get(java.util.Calendar.MINUTE) * MINUTE + cal.get(java.util.Calendar.SECOND) * 1000L
				+ cal.get(java.util.Calendar.MILLISECOND);
		long rounded = (intoHour + QUARTER / 2) / QUARTER * QUARTER;
		return new Date(date.getTime() - intoHour + rounded);
	}

	private static CalendarEvent slot(long begin, int minutes) {
		CalendarEvent slot = new CalendarEvent();
		slot.setBegin(new Date(begin));
		slot.setEnd(new Date(begin + minutes * MINUTE));
		return slot;
	}

	/** Midnight at the end of the given days, from's day counting as the first. */
	public static Date getEndOfDays(Date from, int days) {
		java.util.Calendar end = java.util.Calendar.getInstance();
		end.setTime(from);
		end.set(java.util.Calendar.HOUR_OF_DAY, 0);
		end.set(java.util.Calendar.MINUTE, 0);
		end.set(java.util.Calendar.SECOND, 0);
		end.set(java.util.Calendar.MILLISECOND, 0);
		end.add(java.util.Calendar.DAY_OF_MONTH, days);
		return end.getTime();
	}
}
