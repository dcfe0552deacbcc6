package se.melritix.roomdisplay.v3.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import se.melritix.roomdisplay.v3.run.calendar.CalendarProviderStandIn;
import se.melritix.roomdisplay.v3.start.RDMainV3Activity;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The start: runs the display with Robolectric as its host, as a launcher would start it on a
 * landscape tablet. Optional system properties: start.prefs (a shared preferences XML file, as
 * Android stores them, seeded before the start), start.minutes (virtual minutes to let pass,
 * default 1), start.meetings (meetings for the stand-in calendar, see seedMeetings),
 * start.screenshot (default target/screen.png). It registers the stand-in calendar
 * provider, follows the restarts the app asks for, then saves a screenshot and prints the texts
 * that are visible.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomDisplayStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CalendarProviderStandIn calendar = CalendarProviderStandIn.register();
		seedPreferences(app, System.getProperty("start.prefs", ""));
		seedMeetings(app, calendar, System.getProperty("start.meetings", ""));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as a tablet has it
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(RDMainV3Activity.class, launch).setup();
		int minutes = Integer.parseInt(System.getProperty("start.minutes", "1"));
		for (int i = 0; i <= minutes; i++) {
			screen = follow(app, screen);
			if (i < minutes) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		}
		screen = follow(app, screen);
		Activity activity = screen.get();
		File out = new File(System.getProperty("start.screenshot", "target/screen.png"));
		out.getParentFile().mkdirs();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("== screen: " + activity.getClass().getSimpleName() + " -> " + out.getPath());
		printTexts(root, "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			printTexts(dialog.getWindow().getDecorView(), "");
		}
		if (ShadowToast.getLatestToast() != null) System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
	}

	/** Lets posted work and background loads finish, and starts the activity the app asked for. */
	private ActivityController<? extends Activity> follow(Application app, ActivityController<? extends Activity> screen) throws Exception {
		for (int round = 0; round < 40; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next == null || next.getComponent() == null) continue;
			Class<?> type = Class.forName(next.getComponent().getClassName());
			System.out.println("== started: " + type.getSimpleName());
			screen.pause().stop().destroy();
			screen = Robolectric.buildActivity(type.asSubclass(Activity.class), next).setup();
		}
		return screen;
	}

	/** Puts each entry of a shared preferences XML file (string, int, long, float, boolean) into the default preferences. */
	private void seedPreferences(Application app, String path) throws Exception {
		if (path.isEmpty()) return;
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(app).edit();
		NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement().getChildNodes();
		for (int i = 0; i < entries.getLength(); i++) {
			if (!(entries.item(i) instanceof Element)) continue;
			Element e = (Element) entries.item(i);
			String name = e.getAttribute("name");
			String value = e.getAttribute("value");
			switch (e.getTagName()) {
				case "string": edit.putString(name, e.getTextContent()); break;
				case "int": edit.putInt(name, Integer.parseInt(value)); break;
				case "long": edit.putLong(name, Long.parseLong(value)); break;
				case "float": edit.putFloat(name, Float.parseFloat(value)); break;
				case "boolean": edit.putBoolean(name, Boolean.parseBoolean(value)); break;
				default: break;
			}
		}
		edit.commit();
	}

	/**
	 * Adds a calendar "Room" to the stand-in provider, chooses it in the preferences, and puts in
	 * one meeting per line of the file: minutes from now, length in minutes, title, organizer and
	 * an optional RRULE (FREQ=DAILY or FREQ=WEEKLY), separated by commas.
	 */
	private void seedMeetings(Application app, CalendarProviderStandIn calendar, String path) throws Exception {
		if (path.isEmpty()) return;
		long id = calendar.addCalendar("Room");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_v3_calendar_id", "" + id).commit();
		long now = System.currentTimeMillis() / 60000 * 60000;
		for (String line : Files.readAllLines(new File(path).toPath())) {
			String[] part = line.split(",");
			if (part.length < 4) continue;
			ContentValues values = new ContentValues();
			values.put(Events.CALENDAR_ID, id);
			values.put(Events.DTSTART, now + Long.parseLong(part[0].trim()) * 60000);
			values.put(Events.DTEND, now + (Long.parseLong(part[0].trim()) + Long.parseLong(part[1].trim())) * 60000);
			values.put(Events.TITLE, part[2].trim());
			values.put(Events.ORGANIZER, part[3].trim());
			if (part.length > 4) values.put(Events.RRULE, part[4].trim());
			app.getContentResolver().insert(Events.CONTENT_URI, values);
		}
	}

	private void printTexts(View view, String indent) {
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent);
		}
	}
}
