package se.melritix.roomdisplay.v3.library.calendar;

import java.util.ArrayList;
import java.util.Date;

/**
 * A source of meetings for the display: the device calendar or Exchange.
 */
public interface ICalendarWorker {

	/**
	 * The events not yet ended at "from" that begin before the end of the given number of days,
	 * from's day counted as the first (1: the rest of today), ordered by begin.
	 */
	ArrayList<CalendarEvent> getEvents(Date from, int days);

	/** True when the last call failed. */
	boolean hasErrors();

	boolean addEvent(CalendarEvent event, String roomName);

	void deleteEvent(CalendarEvent event);

	/** "" when the source answers, else the error. */
	String checkConnection();
}
