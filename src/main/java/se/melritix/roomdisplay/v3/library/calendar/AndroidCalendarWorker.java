package se.melritix.roomdisplay.v3.library.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import se.melritix.roomdisplay.v3.library.R;
import se.melritix.roomdisplay.v3.library.observable.GenericObservable;
import se.melritix.roomdisplay.v3.library.settings.PreferenceWrapper;
import se.melritix.roomdisplay.v3.library.start.MainV3Activity;

/**
 * Meetings from the device's calendar (CalendarContract), in the calendar whose id is stored in
 * pref_v3_calendar_id. Occurrences of recurring meetings get an id with "REC-", which is never
 * deleted.
 */
public class AndroidCalendarWorker implements ICalendarWorker {

	private static final String[] INSTANCE_PROJECTION = new String[] {
		Instances.EVENT_ID, Instances.BEGIN, Instances.END, Instances.TITLE, Instances.ORGANIZER,
		Instances.ALL_DAY, Instances.RRULE, Instances.RDATE, Instances.ORIGINAL_ID
	};

	private MainV3Activity _main;
	private Context _context;
	private SharedPreferences _prefs;
	private boolean _hasErrors;

	/**
	 * Tells the fetcher observable, on the main thread once the screen's setup has run, that the
	 * calendar can be read; null when only calendars are listed.
	 */
	public AndroidCalendarWorker(MainV3Activity main, Context context, SharedPreferences prefs, final GenericObservable fetcherObservable) {
		_main = main;
		_context = context;
		_prefs = prefs;
		if(fetcherObservable != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					fetcherObservable.triggerChanged();
				}
			});
		}
	}

	public AndroidCalendarWorker(MainV3Activity main, Context context, SharedPreferences prefs) {
		this(main, context, prefs, null);
	}

	/** The device's calendars, empty when there are none or they can't be read. */
	public ArrayList<Calendar> getCalendars() {
		ArrayList<Calendar> calendars = new ArrayList<Calendar>();
		Cursor cursor = null;
		try {
			cursor = resolver().query(CalendarContract.Calendars.CONTENT_URI,
				new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME },
				null, null, null);
			while(cursor.moveToNext()) {
				calendars.add(new Calendar(cursor.getString(0), cursor.getString(1)));
			}
			_hasErrors = false;
		} catch(Exception err) {
			log(err);
			_hasErrors = true;
		} finally {
			if(cursor != null) cursor.close();
		}
		return calendars;
	}

	/**
	 * The meetings that have not ended at "from" and begin before the end of the day, counting
	 * from's day as the first of the given days (1: until midnight today), ordered by begin.
	 */
	public ArrayList<CalendarEvent> getEvents(Date from, int days) {
		ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();
		long end = CalendarUtils.getEndOfDays(from, days).getTime();

		Uri.Builder uri = Instances.CONTENT_URI.buildUpon();
		ContentUris.appendId(uri, from.getTime());
		ContentUris.appendId(uri, end);
		Cursor cursor = null;
		try {
			cursor = resolver().query(uri.build(), INSTANCE_PROJECTION, Instances.CALENDAR_ID + " = ?",
				new String[] { calendarId() }, Instances.BEGIN + " ASC");
			while(cursor.moveToNext()) {
				CalendarEvent event = new CalendarEvent();
				boolean allDay = cursor.getInt(5) != 0;
				event.setAllDay(allDay);
				event.setBegin(allDay ? localDay(cursor.getLong(1)) : new Date(cursor.getLong(1)));
				event.setEnd(allDay ? localDay(cursor.getLong(2)) : new Date(cursor.getLong(2)));
				if(!event.getEnd().after(from) || event.getBegin().getTime() >= end) continue;
				event.setTitle(cursor.isNull(3) ? "" : cursor.getString(3));
				event.setOrganizer(cursor.getString(4));
				boolean recurring = !cursor.isNull(6) || !cursor.isNull(7) || !cursor.isNull(8);
				event.setEventID(recurring ? "REC-" + cursor.getLong(0) + "-" + cursor.getLong(1) : String.valueOf(cursor.getLong(0)));
				events.add(event);
			}
			_hasErrors = false;
		} catch(Exception err) {
			log(err);
			_hasErrors = true;
		} finally {
			if(cursor != null) cursor.close();
		}
		return events;
	}

	public boolean hasErrors() {
		return _hasErrors;
	}

	/** Inserts the meeting into the chosen calendar with the room as its location. */
	public boolean addEvent(CalendarEvent event, String roomName) {
		try {
			ContentValues values = new ContentValues();
			values.put(Events.CALENDAR_ID, Long.parseLong(calendarId()));
			values.put(Events.DTSTART, event.getBegin().getTime());
			values.put(Events.DTEND, event.getEnd().getTime());
			values.put(Events.TITLE, event.getTitle());
			values.put(Events.EVENT_LOCATION, roomName);
			values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
			_hasErrors = resolver().insert(Events.CONTENT_URI, values) == null;
		} catch(Exception err) {
			log(err);
			_hasErrors = true;
		}
		return !_hasErrors;
	}

	/** Deletes a single meeting; a recurring one ("REC-") is left alone. */
	public void deleteEvent(CalendarEvent event) {
		try {
			if(event.getEventID().indexOf("REC-") > -1) {
				log("AndroidCalendarWorker: deleteEvent: recurring event kept: " + event.getEventID());
				return;
			}
			resolver().delete(ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(event.getEventID())), null, null);
			_hasErrors = false;
		} catch(Exception err) {
			log(err);
			_hasErrors = true;
		}
	}

	/** "" when the chosen calendar can be read, else what is wrong. */
	public String checkConnection() {
		Cursor cursor = null;
		try {
			cursor = resolver().query(CalendarContract.Calendars.CONTENT_URI,
				new String[] { CalendarContract.Calendars._ID }, CalendarContract.Calendars._ID + " = ?",
				new String[] { calendarId() }, null);
			if(cursor == null) return "No calendar provider";
			if(!cursor.moveToFirst()) return "Calendar not found: " + calendarId();
			return "";
		} catch(Exception err) {
			log(err);
			return "" + err.getMessage();
		} finally {
			if(cursor != null) cursor.close();
		}
	}

	private ContentResolver resolver() {
		return _context.getContentResolver();
	}

	private String calendarId() {
		return PreferenceWrapper.getString(_prefs, _context.getString(R.string.pref_v3_calendar_id), "");
	}

	/** All-day instances are stored at UTC midnight; the same date at local midnight. */
	private static Date localDay(long utc) {
		java.util.Calendar day = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		day.setTimeInMillis(utc);
		java.util.Calendar local = java.util.Calendar.getInstance();
		local.clear();
		local.set(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
		return local.getTime();
	}

	private void log(String msg) {
		if(_main != null) _main.addLog(msg);
	}

	private void log(Exception err) {
		if(_main != null) _main.addLog(err);
	}
}
