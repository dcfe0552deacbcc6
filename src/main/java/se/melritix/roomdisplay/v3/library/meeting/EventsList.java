/*
 * Keeps one EventFragment per calendar event, in the order the fetcher returns them. getEvents
 * fetches events for a time and a number of days, updates or creates fragments to match, adds new
 * ones to the FragmentManager under the tag event- plus the ID, and drops from its list those no
 * longer returned. The returned list is the same instance on every call. EventsFragment puts that
 * list into the activity's _eventItems, and its handler removes the dropped fragments from the
 * FragmentManager. When the fetcher reports errors or throws, the list is left as it was and
 * hasErrors returns true.
 */
package se.melritix.roomdisplay.v3.library.meeting;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Date;

import se.melritix.roomdisplay.v3.library.calendar.CalendarEvent;
import se.melritix.roomdisplay.v3.library.calendar.ICalendarWorker;
import se.melritix.roomdisplay.v3.library.start.MainV3Activity;

public class EventsList {

    /**
     * Outcome of the last getEvents; null until the first call.
     */
    private Boolean _hasErrors;

    private FragmentManager _fragmentManager;
    private ArrayList<EventFragment> _items;
    private ICalendarWorker _calendarFetcher;
    /**
     * True only while getEvents runs; the background loader checks it to skip a fetch.
     */
    private Boolean _isWorking;

    private MainV3Activity _main;

    public EventsList(MainV3Activity main, FragmentManager fragmentManager,
                      ICalendarWorker calendarFetcher, Bundle savedInstanceState) {
        _fragmentManager = fragmentManager;
        _items = new ArrayList<EventFragment>();
        _calendarFetcher = calendarFetcher;
        _isWorking = false;
        _main = main;
    }

    public void updateFetcher(ICalendarWorker calendarFetcher) {
        _calendarFetcher = calendarFetcher;
    }

    public Boolean isWorking() {
        return _isWorking;
    }

    public ArrayList<EventFragment> getEvents(Date time, int days) {
        _main.addLog("EventList: getEvents: start");
        _isWorking = true;
        try {
            ArrayList<CalendarEvent> current = _calendarFetcher.getEvents(time,
                    days);
            if (!_calendarFetcher.hasErrors()) {
                _main.addLog("EventList: getEvents: no errors: "
                        + current.size());
                _hasErrors = false;
                FragmentTransaction transaction = _fragmentManager
                        .beginTransaction();
                ArrayList<String> ids = new ArrayList<String>();
                ArrayList<EventFragment> removeFrags = new ArrayList<EventFragment>();
                int pos = 0;
                // Puts each fetched event at pos, so that after each step the first pos entries
                // follow the fetch. Example: with _items [A, B] fetched as [B, A], B is found at 1
                // and moved to 0 with row 0; A is then already at 1 and keeps its row.
                for (CalendarEvent ce : current) {
                    ids.add(ce.getEventID());
                    int itemPos = getPosition(_items, ce.getEventID());
                    if (itemPos > -1) {
                        EventFragment ef = _items.get(itemPos);
                        try {
                            ef.updateEvent(ce);
                        } catch (Exception err) {
                            _main.addLog(err);
                        }
                        if (itemPos != pos) {
                            _items.remove(itemPos);
                            _items.add(pos, ef);

                            ef.setRow(pos);
                        }
                    } else {
                        // A new fragment gets its row through the constructor.
                        EventFragment ef = createEventFragment(ce, pos);
                        transaction.add(ef, "event-" + ce.getEventID());
                        _main.addFragment(ef);
                        _items.add(pos, ef);
                    }

                    pos++;
                }
                // Stale fragments are collected first and removed afterwards, because removing
                // from _items while iterating it would throw a ConcurrentModificationException.
                for (EventFragment ef : _items) {
                    if (!ids.contains(ef.getEventID()))
                        removeFrags.add(ef);
                }
                for (EventFragment ef : removeFrags) {
                    _items.remove(ef);
                }
                try {
                    // A fetch can end after the state has been saved. commit would then throw with
                    // the transaction already marked committed, so no fallback could commit it;
                    // this commits anyway and accepts that the change may be lost on restore.
                    transaction.commitAllowingStateLoss();
                } catch (Exception err) {
                    _main.addLog(err);
                    try {
                        transaction.commitAllowingStateLoss();
                    } catch (Exception er) {
                        _main.addLog(er);
                    }
                }
            } else {
                _main.addLog("EventList: getEvents: errors true");
                _hasErrors = true;
            }
        } catch (Exception err) {
            _main.addLog(err);
            _hasErrors = true;
        }
        _main.addLog("EventList: getEvents: end");
        _isWorking = false;
        return _items;
    }

    public Boolean hasErrors() {
        return _hasErrors;
    }

    protected EventFragment createEventFragment(CalendarEvent ce, int pos) {
        return new EventFragment(ce, pos);
    }

    /**
     * Linear search that returns the index of the first fragment with the given event ID, or -1
     * when there is none; EventsFragment also uses it to test membership.
     */
    public static int getPosition(ArrayList<EventFragment> items,
                                  String eventId) {
        int pos = -1;
        int currentPos = 0;
        for (EventFragment e : items) {
            if (e.getEventID().equals(eventId)) {
                pos = currentPos;
                break;
            }
            currentPos++;
        }
        return pos;
    }
}
