/*
 * Runs a quick-booking dialog for the current room: it looks up the first free slot from the
 * activity clock, shows its start and end, and lets the user pick a 15, 30 or 60 minute length or,
 * if enabled, set both times with time pickers. The chosen range lives in _dateFromValue and
 * _dateToValue, which the touch handlers, the time-picker listeners and the book button all read
 * and rewrite. Booking runs in two delayed steps on a Handler: mCheckEvent looks for a clashing
 * event, then mAddEvent stores the new event through the activity's calendar worker. onCreateView
 * must load settings before building views, and findSlot must run before updateAvilability because
 * it refreshes _now.
 */
package se.melritix.roomdisplay.v3.library.quickbook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import se.melritix.roomdisplay.v3.library.R;
import se.melritix.roomdisplay.v3.library.calendar.CalendarEvent;
import se.melritix.roomdisplay.v3.library.calendar.CalendarUtils;
import se.melritix.roomdisplay.v3.library.calendar.ClockUtil;
import se.melritix.roomdisplay.v3.library.calendar.ICalendarWorker;
import se.melritix.roomdisplay.v3.library.observable.GenericObservable;
import se.melritix.roomdisplay.v3.library.settings.PreferenceWrapper;
import se.melritix.roomdisplay.v3.library.start.MainV3Activity;

/**
 * Must be hosted by a MainV3Activity, since onCreateView casts getActivity() to it and every step
 * logs and reads calendar data through that activity.
 */
public class QuickBookDialogFragment extends DialogFragment {

    // 1000 * 60
    private static final int MINUTE = 60000;
    /**
     * Availability flags for the three fixed durations. _available15 is reset by updateAvilability
     * from whether the slot starts today; _available30 and _available60 are recomputed there from
     * the slot start. Each duration's touch handler reads the other two flags at touch time to
     * paint them available or off.
     */
    private boolean _available15 = true;
    private boolean _available30 = true;
    private boolean _available60 = true;
    /**
     * Root of the inflated layout; setSize and updateAvilability look up views and resources
     * through it, so they are only valid after onCreateView has inflated it.
     */
    protected View view;
    /**
     * Posts mCheckEvent and mAddEvent with a delay; a Handler built with no arguments is bound to
     * the looper of the thread that constructs the fragment.
     */
    private Handler mAddHandler = new Handler();
    /**
     * Taken from the activity in onCreateView and triggered after a successful add so its
     * observers can refresh.
     */
    private GenericObservable _clockObservable;
    /**
     * Multiplier from preferences (default 1) applied to every dip text size in setSize.
     */
    protected float _textScale;
    /**
     * These three are boxed Booleans filled by loadSettings and unboxed in conditions, so
     * loadSettings has to run before any of them is read or a NullPointerException follows.
     */
    private Boolean _showInput;
    private Boolean _showCustomDuration;
    private Boolean _requireName;
    /**
     * When true, end times computed from a slot or a duration button are passed through
     * CalendarUtils.findCloses15; the preference default is true.
     */
    private boolean _roundOf;


    /**
     * The order inside matters: the activity, _this and _prefs are set first, settings are loaded
     * before the name frame's visibility is chosen, all views are bound before setSize and
     * setFonts use them, and the first slot is computed last because updateAvilability needs every
     * button and text view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Throws ClassCastException if the dialog is shown from any other activity type.
        _main = (MainV3Activity) getActivity();
        _clockObservable = (GenericObservable) _main.getClockObservable();
        // Lets the anonymous listeners and runnables dismiss this dialog without qualifying the
        // outer class.
        _this = this;

        // _prefs must be assigned here, before loadSettings, which reads every setting through it.
        _prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        loadSettings();

        //fetches the visible screen size
        Rect displayRectangle = new Rect();
        // Window holds the interface shown by an activity
        // The DecorView is the root view of the "window". (This is also how the size changed/keyboard shown info can be retrieved)
        Window window = getActivity().getWindow();
        // Fills the rectangle with the part of the window that is currently visible, which is the
        // size the minimums below are taken from.
        window.getDecorView()
                .getWindowVisibleDisplayFrame(displayRectangle);


        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.v3_quickbook_fragment, container);

        // Minimum size set relative to the screen size to ensure content is properly visible.
        view.setMinimumWidth((int) ((displayRectangle.width()) * 0.90f));
        // For example, a visible frame of 1080 by 1920 pixels gives a minimum of 972 wide and 768
        // high.
        view.setMinimumHeight((int) ((displayRectangle.height()) * 0.40f));


        _eventNameFrame = view.findViewById(R.id.v3_quickbook_event_frame);

        // hide keyboard if tapping outside the textview in the main layout
        LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.v3_quickbook_main);
        // Returns false so the touch is not consumed; the keyboard is hidden and the event still
        // reaches other handling.
        mainLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                // The view parameter shadows the field; here it is the touched main layout, whose
                // window token is used to close the soft keyboard.
                imm.hideSoftInputFromWindow((view.findViewById(R.id.v3_quickbook_main)).getWindowToken(), 0);
                return false;
            }
        });


        cancel = (Button) view.findViewById(R.id.v3_quicbook_cancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Cancel and close
                _this.dismiss();

            }
        });

        // The name field is shown only when the show-input setting is on; otherwise the title sent
        // with the event is the empty string from the hidden field.
        if (!_showInput) {
            _eventNameFrame.setVisibility(View.GONE);
        } else {
            _eventNameFrame.setVisibility(View.VISIBLE);
        }

        eventName = (EditText) view.findViewById(R.id.v3_quickbook_eventname);

        book = (Button) view.findViewById(R.id.v3_quicbook_save);

        // Validation runs in order: missing name first, then empty or reversed range; only a
        // request that passes both shows progress and schedules the conflict check.
        book.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                _main.addLog("QuickBook: book: start");
                // Trimmed, so a name of only spaces counts as empty.
                String eName = eventName.getText().toString().trim();

                // A name is demanded only when the field is visible and required; with the field
                // hidden, an empty title is accepted.
                if (_showInput && _requireName && eName.equals("")) {

                    _main.addLog("QuickBook: book: error: eventname empty");
                    Toast.makeText(_main, R.string.v3_quicbook_eventname_empty, Toast.LENGTH_LONG)
                                .show();

                } else {

                    // Rejects zero and negative lengths, for example 10:00 to 10:00, which is the
                    // range updateAvilability leaves when nothing is free today and which a time
                    // picker produces after clamping.
                    if (_dateFromValue.equals(_dateToValue) || _dateToValue.before(_dateFromValue)) {
                        _main.addLog("QuickBook: book: error: zero length");
                        Toast.makeText(_main, R.string.v3_quicbook_error_zerolength, Toast.LENGTH_LONG)
                                .show();

                    } else {

                        // This dialog stays up until mCheckEvent dismisses or replaces it.
                        _progress = ProgressDialog.show(getActivity(),
                                getText(R.string.toast_quickbook_save).toString(),
                                getText(R.string.toast_quickbook_save_check).toString());

                        // _newEvent is shared with both runnables; it is rebuilt on each valid
                        // tap, so a later tap changes what a still-pending check will test.
                        _newEvent = new CalendarEvent();

                        _newEvent.setBegin(_dateFromValue);
                        _newEvent.setEnd(_dateToValue);
                        _newEvent.setTitle(eName);

                        _main.addLog("QuickBook: book: callback with new event: " +
                                "\nTitle: " + eName +
                                "\nStart: " + _dateFromValue.toString() +
                                "\nEnd: " + _dateToValue.toString());

                        // Async, timeouts and reenty
                        mAddHandler.removeCallbacks(mCheckEvent);
                        // Removing before posting means several taps within one second restart the
                        // timer and lead to a single check rather than one per tap.
                        mAddHandler.postDelayed(mCheckEvent, 1000);
                    }
                }
            }
        });


        timeTo = (TextView) view.findViewById(R.id.v3_quickbook_time_to);
        timeFrom = (TextView) view.findViewById(R.id.v3_quickbook_time_from);

        // Kept as plain View; setSize and setFonts cast them to TextView inside try blocks.
        duration15 = view.findViewById(R.id.v3_quickbook_duration_15);
        duration30 = view.findViewById(R.id.v3_quickbook_duration_30);
        duration60 = view.findViewById(R.id.v3_quickbook_duration_60);

        durationCustom = (TextView) view.findViewById(R.id.v3_quickbook_duration_custom);

        // setSize must precede setFonts because it is where what, from, duration and to are looked
        // up.
        setSize();

        setFonts();

        // findSlot runs first so _now is fresh when updateAvilability compares the slot against
        // today.
        updateAvilability(findSlot(15));

        return view;

    }


    /**
     * The range being booked. The time pickers change these Date objects in place, while the
     * duration buttons replace _dateToValue with a new Date; _now holds the clock value read by
     * the last findSlot.
     */
    private Date _dateToValue;
    private Date _dateFromValue;
    private Date _now;

    protected TextView duration;
    protected TextView timeFrom;
    protected TextView timeTo;
    protected TextView what;
    protected TextView from;
    protected TextView durationCustom;
    protected EditText eventName;
    protected Button book;
    protected Button cancel;
    protected View duration60;
    protected View duration30;
    protected View duration15;
    private TextView to;

    /**
     * At most one progress dialog is referenced; mCheckEvent dismisses the first and stores a
     * second, which mAddEvent dismisses.
     */
    private ProgressDialog _progress;
    /**
     * New picker fragments are created on each tap of a time field in custom mode.
     */
    private DateTimeDialogFragment _timeFrom;
    private DateTimeDialogFragment _timeTo;

    /**
     * Built by the book button and read by both runnables, so it must be set before either runs.
     */
    private CalendarEvent _newEvent;
    private View _eventNameFrame;

    /**
     * First booking step: asks the calendar worker for events from the new event's begin, and if
     * CalendarUtils.isConflicting reports one, closes the progress dialog and shows the clashing
     * event's time span. With no conflict it swaps in a "storing" progress dialog and schedules
     * mAddEvent one second later.
     */
    private Runnable mCheckEvent = new Runnable() {
        @Override
        public void run() {

            _main.addLog("QuickBook: book: mCheckEvent: start");

            ICalendarWorker fetcher = _main.getCalendarFetcher();

            // Events come from the activity's calendar worker at booking time, starting at the new
            // event's begin.
            ArrayList<CalendarEvent> events = fetcher.getEvents(_newEvent.getBegin(), 1);

            // A null result is read as no conflict; any other value is the event used in the error
            // message.
            CalendarEvent conflictEvent = CalendarUtils.isConflicting(_newEvent, events);

            _main.addLog("QuickBook: book: mCheckEvent: conflicts: " + (conflictEvent != null));

            if (conflictEvent != null) {

                _progress.dismiss();
                // The message is the conflict text followed by the clashing event's span,
                // formatted with the all-day label when that event is all day.
                String msg = getString(R.string.v3_quicbook_conflict) + " " + ClockUtil.getPrettyTimeSpan(getActivity(), conflictEvent.getBegin(), conflictEvent.getEnd(), conflictEvent.getAllDay(), getString(R.string.label_event_allday));

                _main.addLog("QuickBook: book: mCheckEvent: conflicted event: " + msg);
                Toast.makeText(_main, msg, Toast.LENGTH_LONG).show();


            } else {

                _progress.dismiss();
                // The first dialog is dismissed before the second is stored, so only one is open
                // and referenced at a time.
                _progress = ProgressDialog.show(QuickBookDialogFragment.this.getActivity(),
                        getText(R.string.toast_quickbook_save),
                        getText(R.string.toast_quickbook_save_store));

                _main.addLog("QuickBook: book: mCheckEvent: continue to adding");

                // Async, timeouts and reenty, putting on hold, waits for timeout, if new call withinin timeframe, restart timer.
                mAddHandler.removeCallbacks(mAddEvent);
                // Same restart-on-repost pattern as the book button, so only one add runs per
                // burst of checks.
                mAddHandler.postDelayed(mAddEvent, 1000);

            }

            _main.addLog("QuickBook: book: mCheckEvent: end");
        }
    };
    protected MainV3Activity _main;
    private SharedPreferences _prefs;
    private QuickBookDialogFragment _this;

    /**
     * Second booking step: stores _newEvent under the room name from preferences ("Show Room" when
     * unset). On failure only the progress dialog closes, leaving the booking dialog open to
     * retry; on success observers are notified and both dialogs close.
     */
    private Runnable mAddEvent = new Runnable() {

        @Override
        public void run() {

            _main.addLog("QuickBook: book: mAddEvent: start");

            ICalendarWorker fetcher = _main.getCalendarFetcher();
            String roomName = PreferenceWrapper.getString(_prefs, getText(R.string.pref_v3_roomname).toString(), "Show Room");

            boolean ok = fetcher.addEvent(_newEvent, roomName);

            if (!ok) {

                _main.addLog("QuickBook: book: mAddEvent: could not add event!");
                _progress.dismiss();
                Toast.makeText(_main, R.string.v3_quicbook_error, Toast.LENGTH_LONG)
                        .show();
            } else {
                _main.addLog("QuickBook: book: mAddEvent: event added");
                // Notifies clock observers before closing so the display can refresh after the
                // event is stored.
                _clockObservable.triggerChanged();
                _progress.dismiss();
                _this.dismiss();
                Toast.makeText(_main, R.string.v3_quicbook_success, Toast.LENGTH_LONG)
                        .show();
            }

            _main.addLog("QuickBook: book: mAddEvent: end");

        }
    };

    /**
     * Also refreshes _now from the activity clock. isSameDay and the wrong-day checks compare
     * against _now, so call this before updateAvilability or any isSameDay test that should see the
     * current time.
     */
    private CalendarEvent findSlot(int min) {
        _main.addLog("QuickBook: findSlot: finding next slot: " + min);
        _now = _main.getClock();
        // The slot is searched in the activity's cached event items starting at _now;
        // updateAvilability may later change the returned slot's end.
        return CalendarUtils.getFirstAvilableSlot(_now, min, _main.getEventItems());

    }

    // Set size and text of the dialog
    protected void setSize() {

        // These labels are looked up here rather than in onCreateView, which is why setFonts,
        // which also uses them, has to run after this method.
        what = (TextView) view.findViewById(R.id.v3_quickbook_what);
        from = (TextView) view.findViewById(R.id.v3_quickbook_from);
        duration = (TextView) view.findViewById(R.id.v3_quickbook_duration);

        // Sizes are in dip times _textScale: labels and buttons 30, times 45, duration buttons 60;
        // a scale of 1.5 gives 45, 67.5 and 90.
        what.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30 * _textScale);
        from.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30 * _textScale);
        duration.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30 * _textScale);

        eventName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30 * _textScale);

        timeFrom.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 45 * _textScale);
        timeTo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 45 * _textScale);

        book.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30 * _textScale);
        cancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30 * _textScale);

        // If a duration view is not a TextView its cast throws, the remaining sizes in this block
        // are skipped and the exception is ignored so the dialog still builds.
        try {
            ((TextView) duration15).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 60 * _textScale);
            ((TextView) duration30).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 60 * _textScale);
            ((TextView) duration60).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 60 * _textScale);
        } catch (Exception e) {

        }
        durationCustom.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30 * _textScale);

        try {
            // When the layout has no "to" label, findViewById gives null, the call throws, to
            // stays null and setFonts skips it through its null check.
            to = (TextView) view.findViewById(R.id.v3_quickbook_to);
            to.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30 * _textScale);
        } catch (Exception e) {
        }


    }

    // Show the times of the given slot and set up the duration buttons. The end time is rounded to the nearest 15min if enabled.
    private void updateAvilability(CalendarEvent slot) {

        // Expects a slot with non-null begin and end, and _now set by findSlot.
        _main.addLog("QuickBook: updateAvilability: first slot: " +
                "\nStart: " + slot.getBegin().toString() +
                "\nEnd: " + slot.getEnd().toString());


        Date closeEndTime;

        // override endtime with closets 15
        if (_roundOf) {

            // Changes the passed slot's end in place, before the range fields are copied from it.
            closeEndTime = CalendarUtils.findCloses15(slot.getEnd());

            slot.setEnd(closeEndTime);

            _main.addLog("QuickBook: updateAvilability: Round up slot: " +
                    "\nStart: " + slot.getBegin().toString() +
                    "\nEnd: " + slot.getEnd().toString());


        }

        // Drawables are loaded on each call and captured by the listeners below, which swap them
        // in as backgrounds to mark buttons selected, available, off, editable or disabled.
        Drawable editArrow = view.getResources()
                .getDrawable(R.drawable.v3_icon_date_prev);

        Drawable durAvailable = view.getResources()
                .getDrawable(R.drawable.v3_edittext_border_available);

        Drawable durOff = view.getResources()
                .getDrawable(R.drawable.v3_edittext_border_off);

        Drawable durSelected = view.getResources()
                .getDrawable(R.drawable.v3_edittext_border_selected);

        Drawable editOff = view.getResources()
                .getDrawable(R.drawable.v3_edittext_border_disabled);

        Drawable editOn = view.getResources()
                .getDrawable(R.drawable.v3_edittext_border);


        // Clones, so the time pickers' setHours and setMinutes do not change the slot object.
        _dateFromValue = (Date) slot.getBegin().clone();
        _dateToValue = (Date) slot.getEnd().clone();

        // If now is after time of last avilable slot. Set no avilability try to find new slot before showing the features.
        if (!isSameDay(_dateFromValue, _now)) {

            _dateFromValue = (Date) _now.clone();
            _dateToValue = (Date) _now.clone();
            _available15 = false;

            duration15.setBackgroundDrawable(durOff);
            Toast.makeText(_main, R.string.alert_quickbook_nothing_today, Toast.LENGTH_LONG)
                    .show();
            book.setEnabled(false);
            _main.addLog("QuickBook: updateAvilability: Meetings avilable today: " + _available15);

        } else {

            // To far ahead wrong fix
            if (_dateToValue.getMonth() != _now.getMonth() || _dateToValue.getDate() != _now.getDate()) {

                _dateToValue.setMonth(_dateFromValue.getMonth());
                _dateToValue.setDate(_dateFromValue.getDate());
                _dateToValue.setHours(0);
                _dateToValue.setMinutes(0);
                //add 1day
                _dateToValue = new Date(_dateToValue.getTime() + MINUTE * 60 * 24);
                _main.addLog("QuickBook: updateAvilability: Wrong day fix: " +
                        "\nStart: " + _dateFromValue.toString() +
                        "\nEnd: " + _dateToValue.toString());

            }

            // Re-enables booking, which an earlier call may have disabled in the not-today branch.
            _available15 = true;
            book.setEnabled(true);

        }

        timeTo.setText(ClockUtil.getPrettyTime(_main, _dateToValue));

        timeFrom.setText(ClockUtil.getPrettyTime(_main, _dateFromValue));


        // Used only in custom mode. The picked hour and minute replace those of the end while its
        // date stays; an end earlier than the start is clamped to the start with a warning, which
        // the book button then rejects as zero length.
        TimePickerDialog.OnTimeSetListener timeToListener = new TimePickerDialog.OnTimeSetListener() {

            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                _dateToValue.setHours(hourOfDay);
                _dateToValue.setMinutes(minute);

                timeTo.setText(ClockUtil.getPrettyTime(_main, _dateToValue));

                _main.addLog("QuickBook: updateAvilability: timeToListener: " +
                        "\nStart: " + _dateFromValue.toString() +
                        "\nEnd: " + _dateToValue.toString());

                // end before start.
                if (_dateFromValue.after(_dateToValue)) {

                    _dateToValue = (Date) _dateFromValue.clone();

                    timeTo.setText(ClockUtil.getPrettyTime(_main, _dateToValue));

                    Toast.makeText(_main, R.string.v3_quicbook_before, Toast.LENGTH_LONG)
                            .show();

                    _main.addLog("QuickBook: updateAvilability: timeToListener: From after To fix: " +
                            "\nStart: " + _dateFromValue.toString() +
                            "\nEnd: " + _dateToValue.toString());

                }

            }
        };


        // Picking a start later than the end pushes the end up to equal it, without a toast; for
        // example from 10:00 to 10:30, then start 11:00, gives 11:00 to 11:00.
        TimePickerDialog.OnTimeSetListener timeFromListener = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                _dateFromValue.setHours(hourOfDay);
                _dateFromValue.setMinutes(minute);
                timeFrom.setText(ClockUtil.getPrettyTime(_main, _dateFromValue));

                _main.addLog("QuickBook: updateAvilability: timeFromListener: " +
                        "\nStart: " + _dateFromValue.toString() +
                        "\nEnd: " + _dateToValue.toString());

                // end before start.
                if (_dateFromValue.after(_dateToValue)) {

                    _dateToValue = (Date) _dateFromValue.clone();
                    timeTo.setText(ClockUtil.getPrettyTime(_main, _dateToValue));

                    _main.addLog("QuickBook: updateAvilability: timeToListener: From after to fix: " +
                            "\nStart: " + _dateFromValue.toString() +
                            "\nEnd: " + _dateToValue.toString());

                }

            }
        };


        _main.addLog("QuickBook: updateAvilability: Avilable15: " + _available15);

        // An available 15 button selects a 15 minute range; an unavailable one instead searches
        // again for the next 15 minute slot.
        if (_available15) {

            // Runs on every touch event delivered to the button, not just a completed tap, and
            // returns false so the event is not consumed.
            duration15.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View view, MotionEvent event) {

                    duration15.setBackgroundDrawable(durSelected);

                    if (_available30)
                        duration30.setBackgroundDrawable(durAvailable);
                    else
                        duration30.setBackgroundDrawable(durOff);

                    if (_available60)
                        duration60.setBackgroundDrawable(durAvailable);
                    else
                        duration60.setBackgroundDrawable(durOff);


                    // Choosing a fixed duration leaves custom mode: the time fields are greyed,
                    // their arrows removed and their picker listeners detached.
                    timeFrom.setBackgroundDrawable(editOff);
                    timeTo.setBackgroundDrawable(editOff);

                    timeFrom.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    timeTo.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                    timeFrom.setOnClickListener(null);
                    timeTo.setOnClickListener(null);


                    // The end is always start plus 15 minutes here, for example 10:07 gives 10:22,
                    // before any rounding by findCloses15.
                    _dateToValue = new Date(_dateFromValue.getTime() + MINUTE * 15);

                    if (_roundOf) {

                        _dateToValue = (Date) CalendarUtils.findCloses15(_dateToValue).clone();

                    }

                    // Wrong day to
                    if ((_dateToValue.getMonth() != _now.getMonth() || _dateToValue.getDate() != _now.getDate())) {

                        _dateToValue.setMonth(_dateFromValue.getMonth());
                        _dateToValue.setDate(_dateFromValue.getDate());
                        _dateToValue.setHours(0);
                        _dateToValue.setMinutes(0);
                        _dateToValue = new Date(_dateToValue.getTime() + MINUTE * 60 * 24);

                    }

                    timeTo.setText(ClockUtil.getPrettyTime(_main, _dateToValue));

                    _main.addLog("QuickBook: updateAvilability: Duration 15 pushed: " +
                            "\nStart: " + _dateFromValue.toString() +
                            "\nEnd: " + _dateToValue.toString());

                    return false;
                }
            });

        } else {

            duration15.setBackgroundDrawable(durOff);

            duration15.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View view, MotionEvent event) {

                    // Find a new slot
                    _main.addLog("QuickBook: updateAvilability: finding next 15 slot");
                    String msg = QuickBookDialogFragment.this.getString(R.string.toast_quickbook_find_slot).replace("{min}", "15");
                    Toast.makeText(_main, msg, Toast.LENGTH_SHORT).show();
                    // findSlot also refreshes _now. A slot ending today rebuilds the dialog around
                    // it; otherwise a fresh 15 minute slot is used, and if it starts on another
                    // day updateAvilability falls into its nothing-today branch.
                    CalendarEvent event15 = findSlot(15);
                    if (isSameDay(event15.getEnd(), _now)) {

                        duration15.setBackgroundDrawable(durSelected);
                        duration30.setBackgroundDrawable(durAvailable);
                        duration60.setBackgroundDrawable(durAvailable);
                        // The recursive call re-registers every listener; setOnTouchListener keeps
                        // one listener per view, so the earlier ones are replaced.
                        updateAvilability(event15);

                    } else {

                        Toast.makeText(_main, R.string.toast_quickbook_find_sorry, Toast.LENGTH_SHORT).show();
                        duration15.setBackgroundDrawable(durSelected);
                        duration30.setBackgroundDrawable(durAvailable);
                        duration60.setBackgroundDrawable(durAvailable);

                        updateAvilability(findSlot(15));

                    }
                    return false;
                }
            });

        }


        // Checked from the start as set above, which in the not-today branch is now.
        _available30 = CalendarUtils.getIsAvilableSlot(_dateFromValue, 30, _main.getEventItems());
        _main.addLog("QuickBook: updateAvilability: Avilable30: " + _available30);

        if (_available30) {

            duration30.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View view, MotionEvent event) {

                    duration30.setBackgroundDrawable(durSelected);

                    if (_available15)
                        duration15.setBackgroundDrawable(durAvailable);
                    else
                        duration15.setBackgroundDrawable(durOff);

                    if (_available60)
                        duration60.setBackgroundDrawable(durAvailable);
                    else
                        duration60.setBackgroundDrawable(durOff);

                    timeFrom.setBackgroundDrawable(editOff);
                    timeTo.setBackgroundDrawable(editOff);

                    timeFrom.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    timeTo.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                    timeFrom.setOnClickListener(null);
                    timeTo.setOnClickListener(null);

                    _dateToValue = new Date(_dateFromValue.getTime() + MINUTE * 30);


                    if (_roundOf) {

                        _dateToValue = (Date) CalendarUtils.findCloses15(_dateToValue).clone();

                    }

                    // Wrong day to
                    if ((_dateToValue.getMonth() != _now.getMonth() || _dateToValue.getDate() != _now.getDate())) {

                        _dateToValue.setMonth(_dateFromValue.getMonth());
                        _dateToValue.setDate(_dateFromValue.getDate());
                        _dateToValue.setHours(0);
                        _dateToValue.setMinutes(0);
                        //add 1day
                        _dateToValue = new Date(_dateToValue.getTime() + MINUTE * 60 * 24);

                    }

                    timeTo.setText(ClockUtil.getPrettyTime(_main, _dateToValue));
                    _main.addLog("QuickBook: updateAvilability: Duration 30 pushed: " +
                            "\nStart: " + _dateFromValue.toString() +
                            "\nEnd: " + _dateToValue.toString());
                    return false;

                }

            });

        } else {

            duration30.setBackgroundDrawable(durOff);

            duration30.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View view, MotionEvent event) {

                    _main.addLog("QuickBook: updateAvilability: finding next 30 slot");
                    String msg = QuickBookDialogFragment.this.getString(R.string.toast_quickbook_find_slot).replace("{min}", "30");
                    Toast.makeText(_main, msg, Toast.LENGTH_SHORT).show();
                    // A 30 minute slot that ends on another day falls back to the next 15 minute
                    // slot, with the 15 button painted selected.
                    CalendarEvent event30 = findSlot(30);
                    if (isSameDay(event30.getEnd(), _now)) {

                        duration15.setBackgroundDrawable(durAvailable);
                        duration30.setBackgroundDrawable(durSelected);
                        duration60.setBackgroundDrawable(durAvailable);
                        updateAvilability(event30);

                    } else {

                        Toast.makeText(_main, R.string.toast_quickbook_find_sorry, Toast.LENGTH_SHORT).show();
                        duration15.setBackgroundDrawable(durSelected);
                        duration30.setBackgroundDrawable(durAvailable);
                        duration60.setBackgroundDrawable(durAvailable);
                        updateAvilability(findSlot(15));


                    }
                    return false;

                }

            });

        }


        // Computed after the 15 and 30 listeners are attached; those listeners read the flag only
        // when touched, so they see this value.
        _available60 = CalendarUtils.getIsAvilableSlot(_dateFromValue, 60, _main.getEventItems());
        _main.addLog("QuickBook: updateAvilability: Avilable60: " + _available60);

        if (_available60) {

            duration60.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View view, MotionEvent event) {

                    duration60.setBackgroundDrawable(durSelected);

                    if (_available30)
                        duration30.setBackgroundDrawable(durAvailable);
                    else
                        duration30.setBackgroundDrawable(durOff);

                    if (_available15)
                        duration15.setBackgroundDrawable(durAvailable);
                    else
                        duration15.setBackgroundDrawable(durOff);

                    timeFrom.setBackgroundDrawable(editOff);
                    timeTo.setBackgroundDrawable(editOff);

                    timeFrom.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    timeTo.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                    timeFrom.setOnClickListener(null);
                    timeTo.setOnClickListener(null);

                    _dateToValue = new Date(_dateFromValue.getTime() + MINUTE * 60);


                    if (_roundOf) {

                        _dateToValue = (Date) CalendarUtils.findCloses15(_dateToValue).clone();

                    }

                    // Wrong day to
                    if ((_dateToValue.getMonth() != _now.getMonth() || _dateToValue.getDate() != _now.getDate())) {

                        _dateToValue.setMonth(_dateFromValue.getMonth());
                        _dateToValue.setDate(_dateFromValue.getDate());
                        _dateToValue.setHours(0);
                        _dateToValue.setMinutes(0);
                        //add 1day
                        _dateToValue = new Date(_dateToValue.getTime() + MINUTE * 60 * 24);

                    }

                    timeTo.setText(ClockUtil.getPrettyTime(_main, _dateToValue));
                    _main.addLog("QuickBook: updateAvilability: Duration 60 pushed: " +
                            "\nStart: " + _dateFromValue.toString() +
                            "\nEnd: " + _dateToValue.toString());
                    return false;

                }

            });

        } else {

            duration60.setBackgroundDrawable(durOff);

            duration60.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View view, MotionEvent event) {

                    _main.addLog("QuickBook: updateAvilability: finding next 60 slot");
                    String msg = QuickBookDialogFragment.this.getString(R.string.toast_quickbook_find_slot).replace("{min}", "60");
                    Toast.makeText(_main, msg, Toast.LENGTH_SHORT).show();
                    // As with 30, a 60 minute slot that ends on another day falls back to the next
                    // 15 minute slot.
                    CalendarEvent event60 = findSlot(60);
                    if (isSameDay(event60.getEnd(), _now)) {

                        duration15.setBackgroundDrawable(durAvailable);
                        duration30.setBackgroundDrawable(durAvailable);
                        duration60.setBackgroundDrawable(durSelected);
                        updateAvilability(event60);

                    } else {

                        Toast.makeText(_main, R.string.toast_quickbook_find_sorry, Toast.LENGTH_SHORT).show();
                        duration15.setBackgroundDrawable(durSelected);
                        duration30.setBackgroundDrawable(durAvailable);
                        duration60.setBackgroundDrawable(durAvailable);
                        updateAvilability(findSlot(15));

                    }

                    return false;

                }

            });

        }


        _main.addLog("QuickBook: updateAvilability: AvilableCustom: " + _showCustomDuration);


        // Only show if enabled in settings
        if (_showCustomDuration) {

            durationCustom.setVisibility(View.VISIBLE);

            durationCustom.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View view, MotionEvent event) {

                    // The listener removes itself first, so further touch events of the same
                    // gesture do not reset the range to start plus 30 again.
                    durationCustom.setOnTouchListener(null);

                    Toast.makeText(_main, R.string.alert_quickbook_custom, Toast.LENGTH_SHORT).show();
                    // Duration buttons stop responding after custom mode is chosen; they get
                    // listeners again only when updateAvilability runs again.
                    duration15.setOnTouchListener(null);
                    duration30.setOnTouchListener(null);
                    duration60.setOnTouchListener(null);

                    // Enables booking even when the not-today branch had disabled it.
                    book.setEnabled(true);

                    duration60.setBackgroundDrawable(editOff);
                    duration30.setBackgroundDrawable(editOff);
                    duration15.setBackgroundDrawable(editOff);

                    durationCustom.setBackgroundDrawable(durSelected);

                    timeFrom.setBackgroundDrawable(editOn);
                    timeTo.setBackgroundDrawable(editOn);

                    timeFrom.setCompoundDrawablesWithIntrinsicBounds(null, null, editArrow, null);
                    timeTo.setCompoundDrawablesWithIntrinsicBounds(null, null, editArrow, null);


                    // Custom mode starts from start plus 30 minutes, without rounding or the
                    // end-of-day clamp, and the pickers then adjust it.
                    _dateToValue = new Date(_dateFromValue.getTime() + MINUTE * 30);

                    timeTo.setText(ClockUtil.getPrettyTime(_main, _dateToValue));

                    timeTo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Each tap creates a new picker fragment wired to timeToListener and
                            // seeded with the current end hour and minute and the activity's 12/24
                            // hour choice.
                            _timeTo = new DateTimeDialogFragment(timeToListener);

                            Bundle args = new Bundle();
                            args.putInt("dialog_id", DateTimeDialogFragment.TIME_PICKER);
                            args.putInt("hour", _dateToValue.getHours());
                            args.putInt("minute", _dateToValue.getMinutes());
                            args.putBoolean("is12hour", ClockUtil.is12hour(_main));

                            _timeTo.setArguments(args);
                            _timeTo.show(getFragmentManager(), "Time To");

                        }
                    });

                    timeFrom.setText(ClockUtil.getPrettyTime(_main, _dateFromValue));

                    timeFrom.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Same as the end picker but wired to timeFromListener and seeded from
                            // the start time.
                            _timeFrom = new DateTimeDialogFragment(timeFromListener);

                            Bundle args = new Bundle();
                            args.putInt("dialog_id", DateTimeDialogFragment.TIME_PICKER);
                            args.putInt("hour", _dateFromValue.getHours());
                            args.putInt("minute", _dateFromValue.getMinutes());
                            args.putBoolean("is12hour", ClockUtil.is12hour(_main));

                            _timeFrom.setArguments(args);
                            _timeFrom.show(getFragmentManager(), "Time From");

                        }
                    });

                    _main.addLog("QuickBook: updateAvilability: Duration Custom pushed");

                    return false;

                }

            });

        } else {


            durationCustom.setVisibility(View.GONE);


        }

        // Schedules a redraw of the three duration buttons after their backgrounds and listeners
        // changed.
        duration15.postInvalidate();
        duration30.postInvalidate();
        duration60.postInvalidate();


    }

    /**
     * Defaults when unset: text scale 1, name not required, name field hidden, custom duration
     * off, rounding on. _prefs must already be assigned.
     */
    private void loadSettings() {

        // Set Text scale
        _textScale = PreferenceWrapper.getFloat(_prefs, getText(R.string.pref_v3_textscale).toString(), 1f);
        _requireName = PreferenceWrapper.getBoolean(_prefs, getText(R.string.pref_v3_requireinput).toString(), false);
        _showInput = PreferenceWrapper.getBoolean(_prefs, getText(R.string.pref_v3_showinput).toString(), false);
        _showCustomDuration = PreferenceWrapper.getBoolean(_prefs, getText(R.string.pref_v3_quickbook_custom).toString(), false);
        _roundOf = PreferenceWrapper.getBoolean(_prefs, getText(R.string.pref_v3_quickbook_closest).toString(), true);

    }

    // true if the date is on the same day as now
    private Boolean isSameDay(Date date, Date now) {

        if ((date.getMonth() == now.getMonth() && date.getDate() == now.getDate())) {

            return true;

        }

        return false;

    }

    // Set fonts if fonts is awailable outherwise use default fonts.
    protected void setFonts() {

        if (_main.getFont() != null) {

            book.setTypeface(_main.getFont());
            cancel.setTypeface(_main.getFont());
            timeTo.setTypeface(_main.getFont());
            timeFrom.setTypeface(_main.getFont());
            // A duration view that is not a TextView makes its cast throw, skipping the rest of
            // this block; the exception is ignored.
            try {
                ((TextView) duration15).setTypeface(_main.getFont());
                ((TextView) duration30).setTypeface(_main.getFont());
                ((TextView) duration60).setTypeface(_main.getFont());
            } catch (Exception e) {
            }
            durationCustom.setTypeface(_main.getFont());
            eventName.setTypeface(_main.getFont());
            what.setTypeface(_main.getFont());
            from.setTypeface(_main.getFont());
            duration.setTypeface(_main.getFont());
            // to is null when the layout has no such label, so it is checked before use.
            if(to != null)
                to.setTypeface(_main.getFont());
        }
    }

}
