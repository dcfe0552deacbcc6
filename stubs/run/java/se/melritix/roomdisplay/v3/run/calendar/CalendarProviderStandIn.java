// Stand-in for the device's calendar provider (authority com.android.calendar) under Robolectric.
package se.melritix.roomdisplay.v3.run.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.Calendar;

import org.robolectric.Robolectric;

/**
 * Holds calendars and events in SQLite and answers the CalendarContract URIs the app's
 * AndroidCalendarWorker uses: calendars (query; insert to seed), events (insert), events/# (delete)
 * and instances/when/begin/end (query). An event with an RRULE of FREQ=DAILY or FREQ=WEEKLY repeats
 * for ever; no other recurrence is read.
 */
public class CalendarProviderStandIn extends ContentProvider {

	private static final int CALENDARS = 1;
	private static final int EVENTS = 2;
	private static final int EVENT = 3;
	private static final int INSTANCES = 4;
	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URIS.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
		URIS.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
		URIS.addURI(CalendarContract.AUTHORITY, "events/#", EVENT);
		URIS.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES);
	}

	private SQLiteOpenHelper _helper;

	/** Registers the provider for the running Robolectric application and returns it. */
	public static CalendarProviderStandIn register() {
		return Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
	}

	/** Seeds a calendar and returns its id. */
	public long addCalendar(String displayName) {
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName);
		return ContentUris.parseId(insert(CalendarContract.Calendars.CONTENT_URI, values));
	}

	@Override
	public boolean onCreate() {
		_helper = new SQLiteOpenHelper(getContext(), "calendar-standin.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_displayName TEXT)");
				db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
						+ " title TEXT, organizer TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER,"
						+ " allDay INTEGER DEFAULT 0, rrule TEXT, rdate TEXT, original_id INTEGER, eventTimezone TEXT)");
				db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
						+ " calendar_id INTEGER, begin INTEGER, end INTEGER, title TEXT, organizer TEXT,"
						+ " eventLocation TEXT, allDay INTEGER, rrule TEXT, rdate TEXT, original_id INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/**
	 * Instances are written afresh for each query's range into their table, which the caller's
	 * projection, selection and order then read.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = _helper.getWritableDatabase();
		try {
			switch(URIS.match(uri)) {
			case CALENDARS:
				return filled(db.query("calendars", projection, selection, selectionArgs, null, null, sortOrder));
			case INSTANCES:
				long begin = Long.parseLong(uri.getPathSegments().get(2));
				long end = Long.parseLong(uri.getPathSegments().get(3));
				db.beginTransaction();
				try {
					db.delete("instances", null, null);
					Cursor events = db.query("events", null, null, null, null, null, null);
					while(events.moveToNext()) {
						expand(db, events, begin, end);
					}
					events.close();
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				return filled(db.query("instances", projection, selection, selectionArgs, null, null, sortOrder));
			default:
				throw new IllegalArgumentException("Stand-in calendar: unknown URI " + uri);
			}
		} finally {
			_helper.close();
		}
	}

	/** Adds the event's occurrences that overlap [begin, end] (both ends count, as on a device). */
	private void expand(SQLiteDatabase db, Cursor event, long begin, long end) {
		long start = event.getLong(event.getColumnIndexOrThrow("dtstart"));
		long length = event.getLong(event.getColumnIndexOrThrow("dtend")) - start;
		String rrule = event.getString(event.getColumnIndexOrThrow("rrule"));
		int step = rrule == null ? 0 : rrule.contains("FREQ=DAILY") ? 1 : rrule.contains("FREQ=WEEKLY") ? 7 : 0;
		Calendar occurrence = Calendar.getInstance();
		occurrence.setTimeInMillis(start);
		while(occurrence.getTimeInMillis() <= end) {
			if(occurrence.getTimeInMillis() + length >= begin) {
				ContentValues values = new ContentValues();
				values.put("event_id", event.getLong(event.getColumnIndexOrThrow("_id")));
				values.put("begin", occurrence.getTimeInMillis());
				values.put("end", occurrence.getTimeInMillis() + length);
				for(String column : new String[] { "calendar_id", "title", "organizer", "eventLocation", "allDay", "rrule", "rdate", "original_id" }) {
					values.put(column, event.getString(event.getColumnIndexOrThrow(column)));
				}
				db.insert("instances", null, values);
			}
			if(step == 0) break;
			occurrence.add(Calendar.DAY_OF_MONTH, step);
		}
	}

	/**
	 * Fills the cursor now, so a later query's rewrite of the instances can't change it. The
	 * database is closed after each call (an open cursor keeps its own reference).
	 */
	private static Cursor filled(Cursor cursor) {
		cursor.getCount();
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		String table;
		switch(URIS.match(uri)) {
		case CALENDARS: table = "calendars"; break;
		case EVENTS: table = "events"; break;
		default: throw new IllegalArgumentException("Stand-in calendar: unknown URI " + uri);
		}
		long id = _helper.getWritableDatabase().insert(table, null, values);
		_helper.close();
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		if(URIS.match(uri) != EVENT) throw new IllegalArgumentException("Stand-in calendar: unknown URI " + uri);
		int deleted = _helper.getWritableDatabase().delete("events", "_id = ?", new String[] { uri.getLastPathSegment() });
		_helper.close();
		return deleted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Stand-in calendar: update is not used");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
