package se.melritix.roomdisplay.v3.library.calendar;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time texts. The pretty ones follow the device's 12/24-hour setting.
 */
public class ClockUtil {

	/** "HH:mm", as the stored times ("07:30") are written. */
	public static String getTime(Date date) {
		return new SimpleDateFormat("HH:mm").format(date);
	}

	/** Two digits: 7 gives "07". */
	public static String getDoubleTime(int value) {
		return String.format("%02d", value);
	}

	/** "14:05", or "2:05 PM" on a 12-hour device. */
	public static String getPrettyTime(Context context, Date date) {
		return new SimpleDateFormat(is12hour(context) ? "h:mm a" : "HH:mm").format(date);
	}

	public static boolean is12hour(Context context) {
		return !DateFormat.is24HourFormat(context);
	}

	/**
	 * "10:00 - 11:00", or the all-day text; the day goes in front when begin is not today.
	 */
	public static String getPrettyTimeSpan(Context context, Date begin, Date end, boolean allDay, String allDayText) {
		String span = allDay ? allDayText : getPrettyTime(context, begin) + " - " + getPrettyTime(context, end);
		if(!isToday(begin)) {
			span = new SimpleDateFormat("EEE d MMM").format(begin) + " " + span;
		}
		return span;
	}

	/** True when date falls on the current local day. */
	public static boolean isToday(Date date) {
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		return day.format(date).equals(day.format(new Date()));
	}

	/** True when both fall in the same minute. */
	public static boolean isEqual(Date a, Date b) {
		return a.getTime() / 60000 == b.getTime() / 60000;
	}
}
