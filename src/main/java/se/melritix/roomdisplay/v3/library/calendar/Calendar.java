/*
 * One calendar of the device as getCalendars lists it: its id, kept as text, and its display name.
 */
package se.melritix.roomdisplay.v3.library.calendar;

public class Calendar {
	private String _id;
	private String _displayName;

	public Calendar(String id, String displayName) {
		_id = id;
		_displayName = displayName;
	}

	public String getId() { return _id; }
	public String getDisplayName() { return _displayName; }
}
