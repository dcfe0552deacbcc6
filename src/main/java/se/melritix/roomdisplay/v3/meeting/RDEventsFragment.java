/*
 * Events fragment whose only change is to build an RDEventList.
 */
package se.melritix.roomdisplay.v3.meeting;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import se.melritix.roomdisplay.v3.library.calendar.ICalendarWorker;
import se.melritix.roomdisplay.v3.library.meeting.EventsFragment;
import se.melritix.roomdisplay.v3.library.meeting.EventsList;
import se.melritix.roomdisplay.v3.library.start.MainV3Activity;

public class RDEventsFragment extends EventsFragment {
	
	@Override
	protected EventsList createEventList(MainV3Activity main,FragmentManager fragmentManager, ICalendarWorker calendarFetcher, Bundle savedInstanceState) {			
		// Only savedInstanceState is taken from the parameters. The other arguments come from the
		// _main and _calendarFetcher fields and from getFragmentManager().
		return new RDEventList(_main, getFragmentManager(), _calendarFetcher, savedInstanceState);
	}
}
