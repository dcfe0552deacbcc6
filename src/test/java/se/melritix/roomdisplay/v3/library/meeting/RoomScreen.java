package se.melritix.roomdisplay.v3.library.meeting;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.melritix.roomdisplay.v3.R;
import se.melritix.roomdisplay.v3.run.calendar.CalendarProviderStandIn;
import se.melritix.roomdisplay.v3.start.RDMainV3Activity;

/**
 * The display started as the README starts it, on the stand-in device calendar with one chosen
 * calendar. The local zone is set so that it is about 11:00, which keeps the tests' meetings on
 * today whenever they run.
 */
public class RoomScreen {

	private static final TimeZone ZONE = TimeZone.getDefault();
	public static final long MINUTE = 60000;

	public final CalendarProviderStandIn calendar = CalendarProviderStandIn.register();
	public final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	public final long calendarId = calendar.addCalendar("Board room");
	public RDMainV3Activity main;
	ActivityController<RDMainV3Activity> controller;

	public RoomScreen() {
		int hour = (int) (System.currentTimeMillis() / 3600000 % 24);
		TimeZone.setDefault(new SimpleTimeZone((11 - hour) * 3600000, "Test"));
		prefs.edit().putString("pref_v3_calendar_source", "android").putString("pref_v3_calendar_id", "" + calendarId)
			.putBoolean("pref_v3_showtitle", true).commit();
	}

	/** Puts the zone back; call from @After. */
	public static void reset() {
		TimeZone.setDefault(ZONE);
	}

	public RoomScreen start() {
		if(controller != null) controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(RDMainV3Activity.class).setup();
		main = controller.get();
		settle();
		return this;
	}

	/** The start of the current wall-clock minute, before the screen has a clock of its own. */
	public static Date thisMinute() {
		long now = System.currentTimeMillis();
		return new Date(now - now % MINUTE);
	}

	/** The given minutes after (or before) a time. */
	public static Date plus(Date time, int minutes) {
		return new Date(time.getTime() + minutes * MINUTE);
	}

	/** Adds a meeting of the given minutes from begin; returns its event id. */
	public long addMeeting(String title, String organizer, Date begin, int minutes, String rrule) {
		ContentValues values = new ContentValues();
		values.put(Events.CALENDAR_ID, calendarId);
		values.put(Events.TITLE, title);
		values.put(Events.ORGANIZER, organizer);
		values.put(Events.DTSTART, begin.getTime());
		values.put(Events.DTEND, begin.getTime() + minutes * MINUTE);
		values.put(Events.RRULE, rrule);
		return ContentUris.parseId(context().getContentResolver().insert(Events.CONTENT_URI, values));
	}

	public void removeMeeting(long id) {
		context().getContentResolver().delete(ContentUris.withAppendedId(Events.CONTENT_URI, id), null, null);
	}

	private android.content.Context context() {
		return main != null ? main : RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper and the loaders' threads until both are done. */
	public void settle() {
		try {
			Field field = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
			field.setAccessible(true);
			ThreadPoolExecutor loaders = (ThreadPoolExecutor) field.get(null);
			for(int i = 0; i < 500; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				if(i > 2 && loaders.getActiveCount() == 0 && loaders.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()) return;
				Thread.sleep(10);
			}
		} catch(Exception err) {
			throw new AssertionError(err);
		}
	}

	/** Lets the given minutes pass one by one, each tick's work done. */
	public void minutes(int count) {
		for(int i = 0; i < count; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
			settle();
		}
	}

	/** Each row's visible texts joined by "|". */
	public List<String> rows() {
		ListView list = (ListView) main.findViewById(R.id.v3_events_list);
		List<String> rows = new ArrayList<String>();
		if(list.getVisibility() != View.VISIBLE) return rows;
		for(int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = ((EventFragment) list.getAdapter().getItem(i)).getView();
			StringBuilder text = new StringBuilder();
			for(int id : new int[] { R.id.v3_event_status, R.id.v3_event_time, R.id.v3_event_title, R.id.v3_event_organizer, R.id.v3_event_timestatus }) {
				TextView view = (TextView) row.findViewById(id);
				if(view.getVisibility() == View.VISIBLE) text.append(text.length() > 0 ? "|" : "").append(view.getText());
			}
			rows.add(text.toString());
		}
		return rows;
	}

	public String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** A touch on a view, for the listeners that wait for one. */
	public static void touch(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	/** The status bar's colour. */
	public int statusColor() {
		return ((ColorDrawable) main.findViewById(R.id.v3_menu_status).getBackground()).getColor();
	}

	public int color(int colorText) {
		return android.graphics.Color.parseColor(main.getString(colorText));
	}
}
