/*
 * Event list whose only change is createEventFragment, which builds an RDEventFragment for each
 * event and its position, so the list holds fragments with this app's fonts. Construction is
 * passed unchanged to EventsList.
 */
package se.melritix.roomdisplay.v3.meeting;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import se.melritix.roomdisplay.v3.library.calendar.CalendarEvent;
import se.melritix.roomdisplay.v3.library.calendar.ICalendarWorker;
import se.melritix.roomdisplay.v3.library.meeting.EventFragment;
import se.melritix.roomdisplay.v3.library.meeting.EventsList;
import se.melritix.roomdisplay.v3.library.start.MainV3Activity;

public class RDEventList extends EventsList {

	public RDEventList(MainV3Activity main, FragmentManager fragmentManager,
			ICalendarWorker calendarFetcher, Bundle savedInstanceState) {
		super(main, fragmentManager, calendarFetcher, savedInstanceState);	 
	}

	@Override
	protected EventFragment createEventFragment(CalendarEvent ce, int pos) {
		return new RDEventFragment(ce, pos);
	}

}
