/*
 * Shows the room's list of upcoming events and keeps it in step with the calendar. On each tick of
 * the clock observable, when there is internet, loader 0 is restarted. Its background load asks
 * the EventsList for events and stores them in the activity's shared _eventItems list; after an
 * error or with no internet it keeps the previous list minus ended events. When the load finishes,
 * a handler message applies _eventItems to the adapter's _items and the parallel ID list
 * _itemOrder, then switches between the list and the no-meetings view. _isWorking is set during a
 * load and cleared when the handler finishes or the loader is destroyed.
 */
package se.melritix.roomdisplay.v3.library.meeting;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import se.melritix.roomdisplay.v3.library.R;
import se.melritix.roomdisplay.v3.library.adapter.FragmentArrayAdapter;
import se.melritix.roomdisplay.v3.library.calendar.CalendarEvent;
import se.melritix.roomdisplay.v3.library.calendar.ClockUtil;
import se.melritix.roomdisplay.v3.library.calendar.ICalendarWorker;
import se.melritix.roomdisplay.v3.library.observable.GenericObservable;
import se.melritix.roomdisplay.v3.library.settings.PreferenceWrapper;
import se.melritix.roomdisplay.v3.library.start.MainV3Activity;

@SuppressLint("HandlerLeak")
public class EventsFragment extends Fragment implements Observer,
        LoaderManager.LoaderCallbacks<Void> {

    /**
     * Text size of the no-meetings label before scaling, read from preferences with a default of
     * 80.
     */
    private int _sizeNoMeeting;
    protected float _textScale;
    private ListView _eventsListView;

    private FragmentArrayAdapter<Fragment> _adapter;
    protected MainV3Activity _main;
    private SharedPreferences _prefs;

    private GenericObservable _stateObservable;
    private GenericObservable _eventObservable;

    private int _freeColor;

    private Date _now;

    private GenericObservable _clockObservable;

    private View _view;

    /**
     * Event IDs in the same order as _items; both lists are changed together, so an index in one
     * names the same event in the other.
     */
    private ArrayList<String> _itemOrder;
    /**
     * True from the start of a background load until the handler has applied it; loadSync reads it
     * to destroy a load still in progress before restarting.
     */
    private Boolean _isWorking;

    private View _noMeetingView;
    /**
     * Number of days of events each fetch asks for, read from preferences with a default of 1.
     */
    private int _numberOfDaysAhead;
    private EventsList _eventsList;
    protected ICalendarWorker _calendarFetcher;
    protected TextView _noMeeting;
    private ArrayList<Fragment> _items;

    private boolean _showEventDelete;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            _main.addLog("EventsFragment: handleMessage: start");
            try {
                // With no events, the no-meetings view replaces the list, the room is set free and
                // event observers are told; the steps below still run so that old rows are
                // removed.
                if (_main._eventItems.size() == 0) {
                    _eventsListView.setVisibility(View.GONE);
                    _noMeeting.setText(R.string.label_meeting_no_meetings);
                    _noMeetingView.setVisibility(View.VISIBLE);
                    _main.setFree();
                    _eventObservable.triggerChanged();
                    _main.addLog("EventsFragment: handleMessage: list is empty");
                }
                // removed from backend
                FragmentTransaction transaction = getFragmentManager()
                        .beginTransaction();
                // Indices into _itemOrder of fragments whose event ID is no longer in _eventItems;
                // the same index is used on _items because the two lists stay parallel.
                ArrayList<Integer> removes = new ArrayList<Integer>();
                for (Fragment frag : _items) {
                    EventFragment eventFrag = (EventFragment) frag;
                    if (EventsList.getPosition(_main._eventItems,
                            eventFrag.getEventID()) == -1) {
                        eventFrag.removeEvent();
                        int itemPos = _itemOrder.indexOf(eventFrag
                                .getEventID());
                        removes.add(itemPos);
                        transaction.remove(frag);
                        _main.removeFragment(frag);
                    }
                }
                _main.addLog("EventsFragment: handleMessage: removed: "
                        + removes.size());
                // remove from the highest index down so earlier removals don't shift later ones
                Collections.sort(removes, Collections.<Integer>reverseOrder());
                for (Integer i : removes) {
                    try {
                        _itemOrder.remove(i.intValue());
                        _items.remove(i.intValue());
                    } catch (Exception err) {
                        _main.addLog(err);
                    }
                }
                _adapter.notifyDataSetChanged();
                // A load can end after the state has been saved, when commit would throw.
                transaction.commitAllowingStateLoss();

                // Add and change order
                int pos = 0;
                // Walks _eventItems in order so that after each step the first pos entries match
                // it; an entry found elsewhere is moved to pos and a new one is inserted there.
                // Example: after removal _itemOrder is [A, C] and _eventItems is [C, A]; at pos 0
                // C is found at 1 and moved, giving [C, A], and A at pos 1 is already in place.
                for (EventFragment eventFrag : _main._eventItems) {
                    String eventId = eventFrag.getEventID();
                    if (_itemOrder.contains(eventId)) {
                        int currentPos = _itemOrder.indexOf(eventId);
                        if (currentPos != pos) {
                            _items.remove(currentPos);
                            _itemOrder.remove(currentPos);
                            _items.add(pos, eventFrag);
                            _itemOrder.add(pos, eventId);
                        }
                    } else {
                        _items.add(pos, eventFrag);
                        _itemOrder.add(pos, eventId);
                    }
                    // Every row index is set again, since a removal or insert shifts the rows
                    // after it.
                    eventFrag.setRow(pos);
                    pos++;
                }
                if (_items.size() == 0) {
                    _main.addLog("EventsFragment: handleMessage: size is empty, setting free");
                    _main.setFree();
                }
                if (_main._eventItems.size() > 0) {
                    _main.addLog("EventsFragment: handleMessage: more than 0 events set list visbile");
                    _eventsListView.setVisibility(View.VISIBLE);
                    _noMeetingView.setVisibility(View.GONE);
                }

            } catch (Exception err) {
                _main.addLog(err);
            }
            // Runs even when the update above threw, and _isWorking is cleared after it, so a
            // failed pass does not block the next load.
            refreshList();
            _main.addLog("EventsFragment: handleMessage: list refreshed");
            _main.addLog("EventsFragment: handleMessage: end");
            _isWorking = false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.v3_meeting_events_fragment,
                container, false);
        return _view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(false);
        _isWorking = false;
        _main = (MainV3Activity) getActivity();

        _eventsListView = (ListView) _view.findViewById(R.id.v3_events_list);
        _noMeetingView = _view.findViewById(R.id.v3_events_noevents);
        _noMeeting = (TextView) _view.findViewById(R.id.v3_event_noevents_text);

        // Starts the shared event list empty; a successful load later replaces it with the
        // EventsList's own list.
        _main._eventItems = new ArrayList<EventFragment>();

        _items = new ArrayList<Fragment>();
        _itemOrder = new ArrayList<String>();
        // The adapter shows _items itself, so changes to that list appear after
        // notifyDataSetChanged.
        _adapter = new FragmentArrayAdapter<Fragment>(getActivity()
                .getBaseContext(), _eventsListView.getId(), _items);

        _eventsListView.setAdapter(_adapter);

        _prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()
                .getApplicationContext());
        _stateObservable = (GenericObservable) _main.getStateObservable();
        _stateObservable.addObserver(this);

        _clockObservable = (GenericObservable) _main.getClockObservable();
        _clockObservable.addObserver(this);

        _eventObservable = (GenericObservable) _main.getEventObservable();

        loadSettings();

        setFonts();
        setSize();
        setColor();

        // Settings are read once here, so rows react to taps only if the delete preference was on
        // at creation; a tap calls the row's EventFragment doAction.
        if (_showEventDelete) {
            _eventsListView.setClickable(true);
            _eventsListView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {
                            EventFragment ef = (EventFragment) _eventsListView
                                    .getItemAtPosition(position);
                            ef.doAction();
                        }
                    });
        }
        // Built after loadSettings, so the updateFetcher call there is skipped on this first pass
        // and the fetcher reaches the list through createEventList.
        _eventsList = createEventList(_main, getFragmentManager(),
                _calendarFetcher, savedInstanceState);
        _main.addLog("EventsFragment: onActivityCreated: done");
        _main.loaded("EventsFragment");
    }

    /**
     * A list that is replaced or made again leaves the clock and the state it joined in
     * onActivityCreated, since it can no longer load once detached.
     */
    @Override
    public void onDestroyView() {
        _clockObservable.deleteObserver(this);
        _stateObservable.deleteObserver(this);
        super.onDestroyView();
    }

    /**
     * Subclasses can override this to supply another EventsList; this version builds it from the
     * fragment's fields.
     */
    protected EventsList createEventList(MainV3Activity main,
                                         FragmentManager fragmentManager, ICalendarWorker calendarFetcher,
                                         Bundle savedInstanceState) {
        return new EventsList(_main, getFragmentManager(), _calendarFetcher,
                savedInstanceState);
    }

    private void setColor() {
        _noMeeting.setTextColor(_freeColor);
        _noMeeting.postInvalidate();
    }

    private void loadSettings() {
        try {
            _calendarFetcher = _main.getCalendarFetcher();
            if (_eventsList != null)
                _eventsList.updateFetcher(_calendarFetcher);
            _sizeNoMeeting = PreferenceWrapper.getInt(_prefs,
                    getText(R.string.pref_v3_size_nomeeting).toString(), 80);
            _textScale = PreferenceWrapper.getFloat(_prefs, getText(
                    R.string.pref_v3_textscale).toString(), 1);
            _numberOfDaysAhead = PreferenceWrapper.getInt(_prefs, getText(
                    R.string.pref_v3_days_ahead).toString(), 1);
            _showEventDelete = PreferenceWrapper.getBoolean(_prefs, getText(
                    R.string.pref_v3_showdelete).toString(), false);
            // parseColor throws on an unparseable string. The catch then logs it, and the colour
            // keeps its previous value; it is read last, so the other settings are still read.
            _freeColor = Color.parseColor(PreferenceWrapper.getString(_prefs,
                    getText(R.string.pref_v3_color_free).toString(),
                    getString(R.string.v3_green_text)));
        } catch (Exception err) {
            _main.addLog(err);
        }
    }

    /**
     * Does nothing until the activity reports the fetcher ready. A load still marked working is
     * destroyed first, then restartLoader starts a fresh one; if that throws, initLoader is tried,
     * and restarting the first activity is the last resort.
     */
    private void loadSync() {
        _main.addLog("EventsFragment: loadSync: start");
        if (_main.isFetcherReady()) {
            if (_isWorking) {
                try {
                    getLoaderManager().destroyLoader(0);
                    _isWorking = false;
                } catch (Exception err) {
                    _main.addLog(err);
                }
                _main.addLog("EventsFragment: onCreateLoader: isWorking true ");

            } else {
                _main.addLog("EventsFragment: onCreateLoader: isWorking false ");
            }
            try {
                getLoaderManager().restartLoader(0, null, this);
                _main.addLog("EventsFragment: loadSync: restartLoader: done");
            } catch (Exception err) {
                _main.addLog(err);
                try {
                    getLoaderManager().initLoader(0, null, this);
                    _main.addLog("EventsFragment: loadSync: initLoader: done");
                } catch (Exception erro) {
                    _main.addLog(erro);
                    _main.restartFirstActivity();
                }
            }
        }
    }

    @Override
    public Loader<Void> onCreateLoader(int id, Bundle args) {
        // The loader returns no data; its result travels through _main._eventItems, which the
        // handler reads after onLoadFinished.
        AsyncTaskLoader<Void> loader = new AsyncTaskLoader<Void>(getActivity()) {
            @Override
            public Void loadInBackground() {
                _main.addLog("EventsFragment: onCreateLoader: loadInBackground: start");
                // Skips the whole load while the EventsList is still inside an earlier getEvents,
                // leaving _eventItems unchanged.
                if (_eventsList != null && !_eventsList.isWorking()) {
                    _main.addLog("EventsFragment: onCreateLoader: loadInBackground: eventlist: isWorking: false");
                    _isWorking = true;
                    // _now is also the cutoff that cleanEventItems uses.
                    _now = _main.getClock();
                    if (_main.checkInternet()) {
                        _main.addLog("EventsFragment: onCreateLoader: loadInBackground: has internet");
                        _main.addLog("EventsFragment: onCreateLoader: loadInBackground: Push: Sync");
                        ArrayList<EventFragment> newItems = _eventsList
                                .getEvents(_now, _numberOfDaysAhead);
                        // Only an error-free fetch replaces the list; the new list is the
                        // EventsList's own _items, so later fetches change it in place.
                        if (!_eventsList.hasErrors()) {
                            _main.addLog("EventsFragment: onCreateLoader: loadInBackground: no errors");
                            _main._eventItems = newItems;
                            _main.setLastUpdate();
                            _main.hideConnectionProblem();
                        } else {
                            _main.addLog("EventsFragment: onCreateLoader: loadInBackground: has errors");
                            // After an error the old list is kept but ended events are dropped and
                            // the connection problem is shown; with no internet the same cleanup
                            // runs without that message.
                            _main._eventItems = cleanEventItems(_main._eventItems);
                            _main.showConnectionProblem();
                        }
                    } else {
                        _main.addLog("EventsFragment: onCreateLoader: loadInBackground: no internet");
                        _main._eventItems = cleanEventItems(_main._eventItems);
                    }
                }
                _main.addLog("EventsFragment: onCreateLoader: loadInBackground: end");
                return null;
            }

        };
        // forceLoad starts the background load as soon as the loader is created.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Void> loader, Void data) {
        _main.addLog("EventsFragment: onLoadFinished: done");
        // Hands the finished load to the handler rather than changing views here.
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onLoaderReset(Loader<Void> loader) {
    }

    private void setFonts() {
        if (_main.getFont() != null) {
            _noMeeting.setTypeface(_main.getFont());
        }
    }

    protected void setSize() {
        float noMeetingViewSize = _sizeNoMeeting;
        // Example: the default size 80 with a scale of 1.5 gives 120 dip.
        _noMeeting.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _textScale
                * (noMeetingViewSize));
    }

    /**
     * Posted to the UI thread; hiding and showing the list after invalidating it forces every row
     * to be drawn again.
     */
    private void refreshList() {
        _main.runOnUiThread(new Runnable() {
            public void run() {
                _adapter.notifyDataSetChanged();
                _eventsListView.invalidateViews();
                _eventsListView.postInvalidate();
                _eventsListView.destroyDrawingCache();
                _eventsListView.setVisibility(View.INVISIBLE);
                _eventsListView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Removes, in place, each event whose end is at or before _now and returns the same list.
     * Example: with _now at 10:00, an event ending at 10:00 is removed and one ending at 10:01 is
     * kept.
     */
    private ArrayList<EventFragment> cleanEventItems(ArrayList<EventFragment> efs) {
        _main.addLog("EventsFragment: cleanEventItems: start: " + efs.size());
        ArrayList<Integer> removes = new ArrayList<Integer>();
        int i = 0;
        for (EventFragment ef : efs) {
            CalendarEvent ce = ef.getEvent();
            if (ce.getEnd().before(_now) || ClockUtil.isEqual(ce.getEnd(), _now))
                try {
                    removes.add(i);
                } catch (Exception err) {
                    _main.addLog(err);
                }
            i++;
        }
        // remove from the highest index down so earlier removals don't shift later ones
        Collections.sort(removes, Collections.<Integer>reverseOrder());
        for (Integer index : removes) {
            try {
                efs.remove(index.intValue());
            } catch (Exception err) {
                _main.addLog(err);
            }
        }
        _main.addLog("EventsFragment: cleanEventItems: end: " + efs.size());
        return efs;
    }

    /**
     * A state change only stops loading: when getState is true, loader 0 is destroyed and
     * _isWorking cleared. Each clock tick starts a load when there is internet.
     */
    public void update(Observable observable, Object data) {
        if (observable.equals(_stateObservable)) {
            if (_main.getState()) {
                getLoaderManager().destroyLoader(0);
                _isWorking = false;
            }
        } else if (observable.equals(_clockObservable)) {
            if (_main.checkInternet()) {
                loadSync();
            }
        }
    }

}
