package se.melritix.roomdisplay.v3.library.calendar;

import java.util.Date;

/**
 * One meeting as a row shows it. A recurring meeting's id contains "REC-".
 */
public class CalendarEvent {
	private String _eventID = "";
	private Date _begin;
	private Date _end;
	private String _title = "";
	private String _organizer = "";
	private boolean _allDay;

	public String getEventID() { return _eventID; }
	public void setEventID(String id) { _eventID = id; }
	public Date getBegin() { return _begin; }
	public void setBegin(Date begin) { _begin = begin; }
	public Date getEnd() { return _end; }
	public void setEnd(Date end) { _end = end; }
	public String getTitle() { return _title; }
	public void setTitle(String title) { _title = title; }
	public String getOrganizer() { return _organizer; }
	/** A null organizer is kept as "", so rows can compare it. */
	public void setOrganizer(String organizer) { _organizer = organizer == null ? "" : organizer; }
	public boolean getAllDay() { return _allDay; }
	public void setAllDay(boolean allDay) { _allDay = allDay; }

	/**
	 * Equal when everything a row shows is the same: id, begin, end, title, organizer and all-day.
	 */
	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(!(o instanceof CalendarEvent)) return false;
		CalendarEvent e = (CalendarEvent) o;
		return same(_eventID, e._eventID) && same(_begin, e._begin) && same(_end, e._end)
				&& same(_title, e._title) && same(_organizer, e._organizer) && _allDay == e._allDay;
	}

	@Override
	public int hashCode() {
		int h = _eventID == null ? 0 : _eventID.hashCode();
		h = 31 * h + (_begin == null ? 0 : _begin.hashCode());
		return 31 * h + (_end == null ? 0 : _end.hashCode());
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
