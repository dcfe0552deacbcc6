/*
 * Shows one calendar event as a row of text views and keeps it current as the host activity's
 * clock observable ticks. onActivityCreated reads settings from shared preferences, then sizes,
 * colors and fills the views and subscribes to the clock; each tick reruns updateStatusAndTime and
 * updateValues. The row position sets the role: row 0 also drives the activity's busy, free or
 * pending state, row 1 only shows a status line, and other rows hide it. With pending mode on, an
 * unapproved event in row 0 or 1 raises a confirm popup near its start and goes to deleteEvent
 * once the span after its start has passed; approvals are kept on the activity by event ID.
 */
package se.melritix.roomdisplay.v3.library.meeting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import se.melritix.roomdisplay.v3.library.R;
import se.melritix.roomdisplay.v3.library.calendar.CalendarEvent;
import se.melritix.roomdisplay.v3.library.calendar.CalendarUtils;
import se.melritix.roomdisplay.v3.library.calendar.ClockUtil;
import se.melritix.roomdisplay.v3.library.calendar.ICalendarWorker;
import se.melritix.roomdisplay.v3.library.observable.GenericObservable;
import se.melritix.roomdisplay.v3.library.settings.PreferenceWrapper;
import se.melritix.roomdisplay.v3.library.start.MainV3Activity;

/**
 * The lint check is suppressed so the constructor taking an event and row can be used; a fragment
 * built through the empty constructor has no event, and most methods here read _event.
 */
@SuppressLint("ValidFragment")
public class EventFragment extends Fragment implements Observer {

	private CalendarEvent _event;

	protected TextView _statusView;
	protected TextView _timeView;
	protected TextView _timeStatusView;
	protected TextView _titleView;
	protected TextView _organizerView;
	private View _actionView;
	
	/**
	 * 0 is the top slot that sets the activity's busy, free or pending state, 1 is the slot below
	 * it, and any other value hides the status line.
	 */
	private int _row;
	private EventFragment _this;

	private String _time = "";
	private String _title = "";
	private String _organizer = "";

	/**
	 * Forced to false for all-day events in loadSettings, so pending handling only ever applies to
	 * timed events.
	 */
	private Boolean _pendingEnabled;
	/**
	 * Minutes before the begin time in which an unapproved event shows as pending.
	 */
	private int _pendingBefore;
	/**
	 * Minutes after the begin time an unapproved event may stay; past that, updateStatusAndTime
	 * deletes it. updatePendingPopupText converts it to milliseconds as minutes times 60 times
	 * 1000.
	 */
	private int _pendingAfter;
	/**
	 * False only while pending mode is on and the activity has no approval for this event ID;
	 * doConfirm flips it to true once.
	 */
	private Boolean _isConfirmed;

	protected MainV3Activity _main;

	private Boolean _showOrganizer;
    private Boolean _showEventDelete; 
    private Boolean _showTitle;
    private Boolean _showDuration;


	private SharedPreferences _prefs; 
	
	protected int _textColor;
	private int _busyColor;
	private int _freeColor;
	private int _pendingColor;

	private ProgressDialog _progress;

    private ICalendarWorker _calendarFetcher;
    
	/**
	 * Base sizes in dip, multiplied by _textScale and by the row factor in setSize.
	 */
	private int _statusViewSize;
	private int _timeViewSize;
	private int _titleViewSize;
	private int _organizerViewSize;
	private int _timeStatusViewSize;
	private float _textScale;

	/**
	 * Only built when pending mode is on; every use in the status code sits behind a
	 * _pendingEnabled check, and removeEvent null-checks it.
	 */
	private android.app.AlertDialog _pendingConfirmPopup;
    
	private GenericObservable _clockObservable;
	private GenericObservable _eventObservable;

	private View _view;
	
	public EventFragment() {}

	public EventFragment(CalendarEvent event, int row) {
		this._event = event;
		this._row = row;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_view = inflater.inflate(R.layout.v3_event_item_fragment, container, false);

		_statusView = (TextView) _view.findViewById(R.id.v3_event_status);
		_timeView = (TextView) _view.findViewById(R.id.v3_event_time);
		_timeStatusView = (TextView) _view.findViewById(R.id.v3_event_timestatus);
		_titleView = (TextView) _view.findViewById(R.id.v3_event_title);
		_organizerView = (TextView) _view.findViewById(R.id.v3_event_organizer);
		_actionView = _view.findViewById(R.id.v3_event_action);

		return _view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The fragment is not retained across configuration changes, so it is rebuilt through the
		// empty constructor.
		setRetainInstance(false);

		_main = (MainV3Activity)getActivity();
		_this = this;
		
		_prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

		// Any constructor row is replaced by 100, which matches neither 0 nor 1, so the status
		// line stays hidden and the base text scale applies until setRow gives a real position.
		_row = 100;
		
		_clockObservable = (GenericObservable)_main.getClockObservable();
		_eventObservable = (GenericObservable)_main.getEventObservable();

		// Must run before the confirmed check and the pending popup below, since both read
		// _pendingEnabled, and before setSize and setColor, which use the loaded sizes and colors.
		// An unparsable color string makes Color.parseColor throw here, outside any try.
		loadSettings();
		
		// Reading the stored approval lets a rebuilt fragment for an already approved event start
		// confirmed.
		if((_pendingEnabled)&&(_main.isApproved(getEventID()) == false)) {
			_isConfirmed = false;
		} else {
			_isConfirmed = true;
		}
		
		if(_showEventDelete) {
			_actionView.setVisibility(View.VISIBLE);
		} else {
			_actionView.setVisibility(View.GONE);
		}
		
		setFonts();
		setSize();
		setColor();
		
		if(_pendingEnabled) {
			createPendingConfirm();
		}
		
        try{
			updateStatusAndTime();
			updateValues();
		}catch(Exception err) {
			_main.addLog(err);
		}

        // Subscribing only after the first render means ticks never reach a half-initialised
        // fragment.
        _clockObservable.addObserver(this);
	}

	
	protected void setFonts() {
		if(_main.getFont() != null) {
			_statusView.setTypeface(_main.getFont());
			_timeView.setTypeface(_main.getFont());
			_titleView.setTypeface(_main.getFont());
			_organizerView.setTypeface(_main.getFont());
			_timeStatusView.setTypeface(_main.getFont());
		}
	}
	

	public void setSize() {
		// Example: the default status size 36 with scale 1.0 gives 50.4 dip in row 0 and 36 dip
		// elsewhere.
		float scaleValue = 1.0f * _textScale;
		if(_row == 0) {
			scaleValue = 1.4f * _textScale;
		}
		
		_statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (_statusViewSize*scaleValue));
		
		_timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (_timeViewSize * scaleValue));
		
		_titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (_titleViewSize * scaleValue));
		
		_organizerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (_organizerViewSize * scaleValue));
		
		_timeStatusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (_timeStatusViewSize * scaleValue));	
	}
	

	protected void setColor() {
		// Every view, the status view included, is reset to the plain text color;
		// updateStatusAndTime then recolors the status for busy, free or pending.
		_statusView.setTextColor(_textColor);
		_statusView.postInvalidate();
		_timeView.setTextColor(_textColor);
		_timeView.postInvalidate();
		_titleView.setTextColor(_textColor);
		_titleView.postInvalidate();
		_organizerView.setTextColor(_textColor);
		_organizerView.postInvalidate();
		_timeStatusView.setTextColor(_textColor);
		_timeStatusView.postInvalidate();
	}


	/**
	 * Update the status text depending on whether this event is the first or next meeting on the main view,
	 * and the time left text.
	 */
	public void updateStatusAndTime() {
		try{
			Date time = _main.getClock();

			// Row 0 updates the activity's state and fires the event observable; row 1 further
			// down changes only its own views and the popup.
			if(_row == 0) {

				if(CalendarUtils.isCurrent(_event, time)) {

					if((_pendingEnabled)&&(!_isConfirmed)) {

						// Still inside the allowed span after the begin time, so the event stays
						// pending; past it, the unapproved event is closed and deleted.
						if(CalendarUtils.isWithinSpan(time, _event.getBegin(), _pendingAfter,false)) {
							setPending();
						} else {
							if(_pendingConfirmPopup.isShowing()) _pendingConfirmPopup.dismiss();
							deleteEvent();
							Toast.makeText(_main, R.string.toast_pending_delete, Toast.LENGTH_LONG).show();
						}


					} else {
						_statusView.setText(getString(R.string.label_meeting_current_meeting));
						_statusView.setTextColor(_busyColor);
						_main.setBusy(_event);
						_eventObservable.triggerChanged();
					}

				} else {

					// Before the start, pending is shown only inside the _pendingBefore span;
					// earlier than that the event is simply next and the room is free.
					if((_pendingEnabled)&&(!_isConfirmed)&&(CalendarUtils.isWithinSpan(time, _event.getBegin(), _pendingBefore, true))) {
						setPending();
					} else {
						_statusView.setText(getString(R.string.label_meeting_next_meeting));
						_statusView.setTextColor(_freeColor);	
						_main.setFree();
						_eventObservable.triggerChanged();
					}
				}

				_statusView.setVisibility(View.VISIBLE);

			} else if(_row == 1) {

				if(CalendarUtils.isCurrent(_event, time)) {
					if((_pendingEnabled)&&(!_isConfirmed)) {

						if(CalendarUtils.isWithinSpan(time, _event.getBegin(), _pendingAfter,false)) {
							_statusView.setText(getString(R.string.label_meeting_pending_meeting));
							_statusView.setTextColor(_pendingColor);
							updatePendingPopupText();

							if(!_pendingConfirmPopup.isShowing()) {
								_pendingConfirmPopup.show();
							}	
						} else {
							if(_pendingConfirmPopup.isShowing()) _pendingConfirmPopup.dismiss();
							deleteEvent();
							Toast.makeText(_main, R.string.toast_pending_delete, Toast.LENGTH_LONG).show();
						}

					} else {
						_statusView.setText(getString(R.string.label_meeting_current_meeting));
						_statusView.setTextColor(_busyColor);
					}
				} else {
					if((_pendingEnabled)&&(!_isConfirmed)&&(CalendarUtils.isWithinSpan(time, _event.getBegin(), _pendingBefore, true))) {
						_statusView.setText(getString(R.string.label_meeting_pending_meeting));
						_statusView.setTextColor(_pendingColor);
						updatePendingPopupText();
						if(!_pendingConfirmPopup.isShowing()) {
							_pendingConfirmPopup.show();
						}
					} else {
						_statusView.setText(getString(R.string.label_meeting_uppcomming_meeting));
						_statusView.setTextColor(_freeColor);
					}
				}
				_statusView.setVisibility(View.VISIBLE);
			} else {
				_statusView.setVisibility(View.GONE);
			}

			_statusView.postInvalidate();

			// A local copy, so turning off the duration for other days or all-day events never
			// changes the stored setting.
			Boolean showDuration = _showDuration;
			
			if(!ClockUtil.isToday(_event.getBegin())) {
				showDuration = false;
				
				if(_row == 0) {
					// Events not on today's date get a larger time text in row 0, 1.2 times the
					// scale instead of the 1.4 from setSize, and no duration line.
					_timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (_timeViewSize * (_textScale*1.2f)));
					_timeView.postInvalidate();
				}
			}
			
			if(_event.getAllDay()) {
				showDuration = false;
			}
			
			if(showDuration) {
				_timeStatusView.setVisibility(View.VISIBLE);
				
				Boolean isCurrent = CalendarUtils.isCurrent(_event, _main.getClock());
				Date eventTime;
				// A running event counts down to its end, a future one to its begin;
				// getTimeLeftText picks the matching wording from the same flag.
				if(CalendarUtils.isCurrent(_event, _main.getClock())) {
				   eventTime = _event.getEnd();	
				} else {
				   eventTime = _event.getBegin();
				}
				
				String text = getTimeLeftText(_main.getClock(), eventTime, isCurrent);
				String currentText = _timeStatusView.getText().toString();
			    // Setting the text only when it differs avoids a needless text change on every
			    // clock tick.
			    if(!text.equals(currentText)) {
			    	_timeStatusView.setText(text);
			    }
				    				
				_timeStatusView.postInvalidate();
			} else {
				_timeStatusView.setVisibility(View.GONE);
			}

		} catch(Exception err) {
			_main.addLog(err);
		}
	}
	
	
	/**
	 * Set status to pending.
	 */
	private void setPending() {
		_statusView.setText(getString(R.string.label_meeting_pending_meeting));
		_statusView.setTextColor(_pendingColor);
		_main.setPending(_event);
		updatePendingPopupText();
		if(!_pendingConfirmPopup.isShowing()) {
			_pendingConfirmPopup.show();
		}
		_eventObservable.triggerChanged();
	}


	/**
	 * Set values of text.
	 */
	public void updateValues() {
		
		try {
			
			// The time span is only written to the view when it differs from the last value cached
			// in _time.
			String newTime = ClockUtil.getPrettyTimeSpan(this.getActivity().getApplicationContext(), _event.getBegin(),_event.getEnd(),_event.getAllDay(),getString(R.string.label_event_allday));
			if(!_time.equals(newTime)) {
				_time = newTime;
				_timeView.setText(_time);
			}

			// The title goes to the title view only when titles are enabled and the event has a
			// non-empty title.
			if((this._showTitle)&&(!_event.getTitle().equals(""))&&(!_title.equals(_event.getTitle()))) {
				_titleView.setText(_event.getTitle());
				_titleView.setVisibility(View.VISIBLE);
			} else {
				_titleView.setVisibility(View.GONE);
			}

			// With a title shown, the organizer goes in parentheses in its own view; without one,
			// the organizer takes the title view's place and the organizer view is hidden.
			if((this._showOrganizer)&&(!_event.getOrganizer().equals(""))&&(!_organizer.equals(_event.getOrganizer()))) {
				if((this._showTitle)&&(!_event.getTitle().equals(""))) {
					_organizerView.setText("("+_event.getOrganizer()+")");
					_organizerView.setVisibility(View.VISIBLE);
				} else {
					_titleView.setText(_event.getOrganizer());
					_titleView.setVisibility(View.VISIBLE);
					_organizerView.setVisibility(View.GONE);
				}
			} else if((this._showOrganizer)&&(!_organizer.equals(""))&&(_organizer.equals(_event.getOrganizer()))) {
				if(this._showTitle) {
					_organizerView.setVisibility(View.VISIBLE);
				} else {
					_titleView.setVisibility(View.VISIBLE);
				}
			} else {
				// Neither branch applied, so the organizer is hidden; the title view is hidden
				// only if titles are off, keeping any title set above.
				_organizerView.setVisibility(View.GONE);
			
				if(!_showTitle) {
					_titleView.setVisibility(View.GONE);
				}
			}	
		} catch(Exception err) {
			_main.addLog(err);
		}
	}

	
	/**
	 * Replace the event and update text values.
	 * @param event
	 */
	public void updateEvent(final CalendarEvent event) {

		try {

			// A null on either side leaves the fragment unchanged.
			if(event == null) return;
			if(_event == null) return;

			// Only a different event triggers a redraw; views must be changed on the UI thread, so
			// the refresh is posted through runOnUiThread and callers on other threads can use
			// this method.
			if(!event.equals(_event)) {
				
				_event = event;	
				_main.runOnUiThread(new Runnable()  {           
					public void run() {
						updateStatusAndTime();
						updateValues();
					}
				});
			}
		} catch(Exception err) {
			_main.addLog(err);
		}
	}


	public String getEventID() {
		return _event.getEventID();
	}


	public CalendarEvent getEvent() {
		return _event;
	}


	public void setRow(int row) {
		
		// Setting the same row again does nothing; a new row redoes size, color, status and text
		// on the UI thread, since setSize and setStatus depend on the row.
		if(row != _row) {
			_main.addLog("EventFragment: setRow: new Row: " + row);
			_row = row;
			_main.runOnUiThread(new Runnable()  {           
				public void run() {
					setSize();
					setColor();
					updateStatusAndTime();
					updateValues();
				}
			});
		}
	}



	/**
	 * Get the text with time left for update of the duration text field.
	 * @param timeCurrent
	 * @param timeEvent
     * @param isCurrent
	 * @return
	 */
	private String getTimeLeftText(Date timeCurrent, Date timeEvent, Boolean isCurrent) {
		long millisLeft = CalendarUtils.getTimeLeft(timeCurrent, timeEvent);

		// Whole minutes, then split into hours and a zero-padded remainder. Example: 5,400,000 ms
		// gives 90 minutes, so "1:30"; 3,900,000 ms gives 65 minutes, so "1:05".
		int m = ((int)millisLeft)/1000/60;
		int h = m/60;
		m = m-h*60;

		String time = h+":";
		if(m < 10) {
			time += "0"+m;
		} else {
			time += m;
		}

		// Both resource strings carry a "$time" placeholder that receives the h:mm text.
		String resEnd = getString(R.string.label_meeting_meeting_ends).replace("$time", time);
		String resStart = getString(R.string.label_meeting_meeting_starts).replace("$time", time);
		String res;
		
		if(isCurrent){
			res = resEnd;
		} else {
			res = resStart;
		}

		return res;
	}


	private void doDelete() {
		// Does nothing unless event deletion is enabled in the settings, the same flag that shows
		// the action view.
		if(_showEventDelete) {
			final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(getActivity()).create();
			alertDialog.setTitle(getText(R.string.alert_event_delete));
			alertDialog.setMessage(getText(R.string.alert_event_delete_confirm)+" "+ClockUtil.getPrettyTimeSpan(getActivity(), _event.getBegin(),_event.getEnd(),_event.getAllDay(),getString(R.string.label_event_allday)) +"?");	
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.button_value_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						_progress = ProgressDialog.show(getActivity(), getText(R.string.alert_event_deleting),
								getText(R.string.alert_event_deleting_confirmed));
						
						mRemoveHandler = new Handler();
						mRemoveHandler.removeCallbacks(mRemoveEvent);
						// The delete runs one second later on the UI thread's handler, after the
						// progress dialog has been shown; deleteEvent dismisses that dialog.
						mRemoveHandler.postDelayed(mRemoveEvent, 1000);
						
					} catch(Exception err) {
						_main.addLog(err);
					}
				} 
			}); 

			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.button_value_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.dismiss();
				} 
			}); 
			alertDialog.show();
		}
	}

	
	private void createPendingConfirm() {
		_pendingConfirmPopup = new android.app.AlertDialog.Builder(getActivity()).create();
		_pendingConfirmPopup.setIcon(R.drawable.v3_icon_pending);
		
		_pendingConfirmPopup.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.button_value_approve), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				doConfirm();	
			}	
		});

		// Hiding only closes the popup; the event stays unconfirmed, so the next tick in the
		// pending span shows it again.
		_pendingConfirmPopup.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.button_value_hide), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				_pendingConfirmPopup.dismiss();
			}	
		});	
	}


	// Runnable for deleting event via Handler.
	private Handler mRemoveHandler;
	private Runnable mRemoveEvent = new Runnable() {
		public void run() {
			deleteEvent();
		}
	};


	/**
	 * Update the pending/cancelled meeting warning message.
	 */
	private void updatePendingPopupText() {
		String message = getString(R.string.alert_event_approve_message);		
		message = message.replace("{starttime}", ClockUtil.getPrettyTime(getActivity(), _event.getBegin()));

		// The deadline is the begin time plus _pendingAfter minutes; the remaining milliseconds
		// are turned into minutes, wrapped by % 60, and raised by one to count a started minute.
		// Example: begin 10:00, _pendingAfter 10, clock 10:03:30 leaves 390,000 ms, that is 6
		// whole minutes, shown as 7.
		Date newTime = new Date(_event.getBegin().getTime()+((long)_pendingAfter*60*1000));
		long pendEndTime = CalendarUtils.getTimeLeft(_main.getClock(), newTime);
		int minutes = (int)(pendEndTime/1000/60%60)+1; 	   
		message = message.replace("{minutes}", minutes+"");

		String title = getString(R.string.alert_event_approve_pending);		
		title = title.replace("{minutes}", minutes+"");

		_pendingConfirmPopup.setTitle(title);
		_pendingConfirmPopup.setMessage(message);
	}

	public void doAction() {
		doDelete();
	}
	
	/**
	 * Confirm pending meeting button was clicked.
	 */
	private void doConfirm() {
		// Only the first click counts; later clicks after confirmation change nothing.
		if(!_isConfirmed) {
			_isConfirmed = true;
			// Storing the approval on the activity keeps it for any fragment later built for the
			// same event ID.
			_main.addApproved(getEventID());
			// Rerunning the status at once replaces the pending label without waiting for the next
			// tick.
			updateStatusAndTime();
			Toast.makeText(_main, R.string.toast_pending_confirm, Toast.LENGTH_LONG).show();
			_eventObservable.triggerChanged();
		}
	}


	/**
	 * Load display settings from preferences
	 */
	private void loadSettings() {
	
		_calendarFetcher = _main.getCalendarFetcher();
		
		// Whether to show the event organizer.
		_showOrganizer = PreferenceWrapper.getBoolean(_prefs, getText(R.string.pref_v3_showorg).toString(), true);
		
		// Whether to show the event title.
		_showTitle = PreferenceWrapper.getBoolean(_prefs, getText(R.string.pref_v3_showtitle).toString(), false);

		_showEventDelete = PreferenceWrapper.getBoolean(_prefs, getText(R.string.pref_v3_showdelete).toString(), false);
		
		_showDuration = PreferenceWrapper.getBoolean(_prefs, getText(R.string.pref_v3_show_duration).toString(), true);
        
		// All-day events never go pending, whatever the preference says.
		if(!(_event.getAllDay())) {
			_pendingEnabled = PreferenceWrapper.getBoolean(_prefs, getText(R.string.pref_v3_pending_enabled).toString(), false);
		} else {
			_pendingEnabled = false;
		}

		_statusViewSize = PreferenceWrapper.getInt(_prefs, getText(R.string.pref_v3_size_event_status).toString(), 36);
		_timeViewSize = PreferenceWrapper.getInt(_prefs, getText(R.string.pref_v3_size_event_time).toString(), 36);
		_titleViewSize = PreferenceWrapper.getInt(_prefs, getText(R.string.pref_v3_size_event_title).toString(), 28);
		_organizerViewSize = PreferenceWrapper.getInt(_prefs, getText(R.string.pref_v3_size_event_organizer).toString(), 22);
		_timeStatusViewSize = PreferenceWrapper.getInt(_prefs, getText(R.string.pref_v3_size_event_duration).toString(), 22);
		_textScale = PreferenceWrapper.getFloat(_prefs, getText(R.string.pref_v3_textscale).toString(), 1.0f);
		
		_pendingBefore = PreferenceWrapper.getInt(_prefs, getText(R.string.pref_v3_pending_before).toString(), 10);
		_pendingAfter = PreferenceWrapper.getInt(_prefs, getText(R.string.pref_v3_pending_after).toString(), 10);

		_textColor = Color.parseColor(PreferenceWrapper.getString(_prefs, getText(R.string.pref_v3_color_text).toString(), getString(R.string.v3_white_text)));
		_freeColor = Color.parseColor(PreferenceWrapper.getString(_prefs, getText(R.string.pref_v3_color_free).toString(), getString(R.string.v3_green_text)));
		_busyColor = Color.parseColor(PreferenceWrapper.getString(_prefs, getText(R.string.pref_v3_color_busy).toString(), getString(R.string.v3_red_text)));
		_pendingColor = Color.parseColor(PreferenceWrapper.getString(_prefs, getText(R.string.pref_v3_color_pending).toString(), getString(R.string.v3_yellow_text)));
	}


	/**
	 * Update callback for clock observable, refreshes status and text values.
	 * @param observable
	 * @param data
	 */
	@Override
	public void update(Observable observable, Object data) {
		// Only clock ticks refresh the row; notifications from any other observable are ignored.
		if(observable.equals(_clockObservable)) {
			updateStatusAndTime();
			updateValues();
		}
	}

	public Observer getObserver() {
		return this;
	}
	
	
	public void removeEvent() {
		try {
			// Detaches from both observables and forgets the approval, so a deleted event gets no
			// more ticks and leaves no stored approval behind.
			_clockObservable.deleteObserver(_this);
			_eventObservable.deleteObserver(_this);
			_main.removeApproved(getEventID());
			if(_pendingConfirmPopup != null) {
				if(_pendingConfirmPopup.isShowing()) _pendingConfirmPopup.dismiss();
			}
		} catch(Exception err) {
			_main.addLog(err);
		}
	}


	/**
	 * Deletes event via the calendar worker and closes the progress dialog.
	 */
	private void deleteEvent() {
		// Becomes true only after both the calendar worker call and removeEvent finish without
		// throwing; a recurring ID or any error leaves it false.
		boolean deleted = false;
		try{
			// Event IDs that contain "REC-" are only logged and never sent to the calendar worker.
			if(_event.getEventID().indexOf("REC-") > -1) {
				_main.addLog("EventFragment: deleteEvent: can not delete recuring event: " + _event.getEventID());
			} else {
				_calendarFetcher.deleteEvent(_event);
				removeEvent();
				deleted = true;
			}
		} catch(Exception err) {
			_main.addLog(err);
		}
		
		// No progress dialog exists when an unconfirmed pending event is removed automatically.
		if(_progress != null) {
			_progress.dismiss();
		}
		
		// Firing the clock observable makes all observers refresh at once instead of waiting for
		// the next tick. An event still here sits that refresh out, or an expired pending one would
		// come straight back to this delete, without end; it tries again on the next tick.
		_clockObservable.deleteObserver(_this);
		_clockObservable.triggerChanged();
		if(!deleted) _clockObservable.addObserver(_this);
	}
}
