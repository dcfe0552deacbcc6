/*
 * Builds the meeting start screen: it inflates a layout, places room-name, events and clock child
 * fragments into frames, and once the activity exists registers them with the hosting
 * MainV3Activity. Settings from the default shared preferences set the text color, whether the
 * powered-by label shows, and whether a custom background is used. A custom background is loaded
 * off the UI thread by a loader: loadBackground fills _backgroundBitmap in the background, then
 * onLoadFinished applies it on the UI thread. The decoded image is cached in preferences as Base64
 * PNG together with its source path, so an unchanged source skips the download.
 */
package se.melritix.roomdisplay.v3.library.meeting;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Observable;
import java.util.Observer;

import se.melritix.roomdisplay.v3.library.R;
import se.melritix.roomdisplay.v3.library.settings.PreferenceWrapper;
import se.melritix.roomdisplay.v3.library.start.MainV3Activity;

public class MeetingStartFragment extends Fragment implements Observer, LoaderManager.LoaderCallbacks<Void> {

	protected ClockBookFragment _clock;
	protected EventsFragment _events;
	protected RoomNameFragment _roomName;

	private MainV3Activity _main;
	private SharedPreferences _prefs;
	private Boolean _showPowered;
	private View _view;

	/**
	 * Written on the loader thread by loadBackground and read on the UI thread by setBackground;
	 * null means there is nothing to show.
	 */
	private Bitmap _backgroundBitmap;
	private int _textColor;
	private int _backgroundColor;
	/**
	 * When true, no custom background is loaded and the layout's own background stays.
	 */
	private Boolean _defaultBackground;
	private TextView _poweredBy;

	/**
	 * If both sources are set, the URL is used and the gallery value is ignored.
	 */
	private String _backgroundUrl;
	private String _backgroundGallery;

	public MeetingStartFragment() {

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		_view = inflater.inflate(R.layout.v3_meeting_fragment, container, false);
		_poweredBy = (TextView) _view.findViewById(R.id.v3_meeting_powered_text);
		// Each loader creates a new child and replaces whatever occupied its frame inside _view;
		// the commits are scheduled, not run at once.
		loadRoomNameFragment();
		loadEventsFragment();
		loadClockBookFragment();
		return _view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(false);
		_main = (MainV3Activity) getActivity();

		// The children are registered here rather than in onCreateView because _main is only
		// assigned on the line above.
		_main.addFragment(_roomName);
		_main.addFragment(_clock);
		_main.addFragment(_events);

		// Every settings read goes through _prefs, so it must be set before loadSettings.
		_prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

		// loadSettings fills _textColor, which setColor then applies; in the reverse order the
		// label would get the int default 0.
		loadSettings();
		setColor();
		setFonts();
		_main.addLog("MeetinStartFragment: onActivityCreated: done");
		_main.loaded("MeetingStartFragment");
	}

	protected void loadRoomNameFragment() {

		_roomName = new RoomNameFragment();
		getActivity().getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.v3_meeting_room_frame, _roomName, "RoomName")
			.commit();
	}

	protected void loadClockBookFragment() {

		_clock = new ClockBookFragment();
		getActivity().getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.v3_meeting_clock_frame, _clock, "Clock")
			.commit();
	}

	protected void loadEventsFragment() {

		_events = new EventsFragment();
		getActivity().getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.v3_meeting_events_frame, _events, "events")
			.commit();
	}

	private void setColor() {

		// The label text is the powered-by string, a space, then whatever getPoweredVersion
		// returns.
		_poweredBy.setText(getString(R.string.label_powered_text) + " " + getPoweredVersion());

		_poweredBy.setTextColor(_textColor);
		_poweredBy.postInvalidate();

	}

	/**
	 * Overridable hook supplying the suffix shown after the powered-by label.
	 */
	protected String getPoweredVersion() {
		return getString(R.string.label_preferences_title_version);
	}

	/**
	 * Any exception, such as Color.parseColor rejecting a stored color string, is logged and the
	 * remaining steps are skipped, so later fields keep their previous values and no background is
	 * loaded.
	 */
	private void loadSettings() {

		try {
			_defaultBackground = PreferenceWrapper
				.getBoolean(_prefs, getString(R.string.pref_v3_background_default), true);
			_backgroundColor =
				Color.parseColor(PreferenceWrapper.getString(_prefs,
					getText(R.string.pref_v3_color_background).toString(), getString(R.string.v3_black_text)));
			_textColor = 
				Color.parseColor(PreferenceWrapper.getString(_prefs,
					getText(R.string.pref_v3_color_text).toString(), getString(R.string.v3_white_text)));
			_showPowered = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v3_showpowered), true);
			final Boolean _isRegistered = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v3_isregistered), false);

			loadBackgroundStart();

			// Registered and hidden gives GONE, and shown gives VISIBLE; unregistered and hidden
			// leaves the layout's own visibility.
			if (_isRegistered && !_showPowered)
				_poweredBy.setVisibility(View.GONE);
			else if (_showPowered) _poweredBy.setVisibility(View.VISIBLE);

		} catch (final Exception err) {
			_main.addLog(err);
		}

	}

	protected void loadBackgroundStart() {
		if (!_defaultBackground) {
			_backgroundUrl =
				PreferenceWrapper.getString(_prefs, getText(R.string.pref_v3_display_background_url).toString(), "");
			_backgroundGallery =
				PreferenceWrapper.getString(_prefs, getText(R.string.pref_v3_display_background_gallery).toString(), "");

			// Drop any previous background loader
			getLoaderManager().destroyLoader(0);

			// With no source configured, the cached image and path keys used by loadBackground are
			// removed, and the plain configured color is used instead.
			if (_backgroundUrl.equals("") && _backgroundGallery.equals("")) {
				_main.addLog("MeetingStartFragment: loadSettings: Background: not found");
				try {
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_main);
					final SharedPreferences.Editor edit = prefs.edit();
					edit.remove("v3_background_image");
					edit.remove("v3_background_url");
					edit.commit();
				} catch (final Exception err) {
					_main.addLog(err);
				}

				_view.setBackgroundColor(_backgroundColor);
				_view.postInvalidate();
			} else {
				// Load new background loader
				getLoaderManager().initLoader(0, null, this);
			}
		}
	}

	@Override
	public Loader<Void> onCreateLoader(final int id, final Bundle args) {
		final AsyncTaskLoader<Void> loader = new AsyncTaskLoader<Void>(getActivity()) {

			@Override
			public Void loadInBackground() {
				loadBackground();
				return null;
			}
		};

		loader.forceLoad();
		return loader;
	}

	@Override
	public void onLoadFinished(final Loader<Void> loader, final Void data) {
		// Runs on the UI thread after loadInBackground has returned, so _backgroundBitmap is
		// already set or null.
		setBackground();
	}

	@Override
	public void onLoaderReset(final Loader<Void> loader) {

	}

	/**
	 * The cache is used only if the stored path equals the current one and a stored image exists;
	 * for example, if URL "a" was cached and now the URL is empty with a gallery set, the path
	 * mismatches and the gallery image is loaded.
	 */
	private void loadBackground() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_main);
		final String previouslyEncodedImage = prefs.getString("v3_background_image", "");
		final String storedBackgroundPath = prefs.getString("v3_background_url", "");

		_backgroundBitmap = null;
		String backgroundpath = "";

		if (_backgroundUrl != null && !_backgroundUrl.equals("")) {
			backgroundpath = _backgroundUrl;
		} else {
			backgroundpath = _backgroundGallery;
		}

		_main.addLog("MeetingStartFragment: loadBackground: found");

		if (!storedBackgroundPath.equals(backgroundpath) || previouslyEncodedImage.equalsIgnoreCase("")) {
			_main.addLog("MeetingStartFragment: loadBackground: Stored in memory: false");
			try {
				if (_backgroundUrl != null && !_backgroundUrl.equals("")) {
					_main.addLog("MeetingStartFragment: loadBackground: Downloding from url: " + _backgroundUrl);
					final URLConnection con = new URL(_backgroundUrl).openConnection();
					// 60000 ms is a 60 second connect timeout; the read timeout is left unchanged.
					con.setConnectTimeout(60000);
					final BufferedInputStream buf = new BufferedInputStream(con.getInputStream());
					_backgroundBitmap = BitmapFactory.decodeStream(buf);
					buf.close();
				} else {

					_main.addLog("MeetingStartFragment: loadBackground: Downloding from gallery: " + _backgroundGallery);
					final InputStream imageStream =
						getActivity().getContentResolver().openInputStream(Uri.parse(_backgroundGallery));
					_backgroundBitmap = BitmapFactory.decodeStream(imageStream);
					imageStream.close();
				}

				// A null result from decodeStream makes compress throw, which ends in the general
				// catch with an error toast.
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument has no effect; the bytes are stored as
				// Base64 text in preferences.
				_backgroundBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				final String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

				final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(_main).edit();
				edit.putString("v3_background_url", backgroundpath);
				edit.putString("v3_background_image", encodedImage);
				edit.commit();

				_main.addLog("MeetingStartFragment: loadBackground: Stored in memory: true");
			} catch (final OutOfMemoryError e) {
				_main.addLog("MeetingStartFragment: loadBackground: Error: Picture to big!");
				_backgroundBitmap = null;
				System.gc();

				_main.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(_main, R.string.toast_background_error_size, Toast.LENGTH_LONG).show();
					}
				});

			} catch (final Exception err) {
				_main.addLog(err);
				_backgroundBitmap = null;
				_main.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(_main, R.string.toast_background_error, Toast.LENGTH_LONG).show();
					}
				});
			}
		} else {
			// Cache hit: the stored Base64 is decoded back to a bitmap without touching the
			// network or content resolver.
			final byte[] b = Base64.decode(previouslyEncodedImage, Base64.DEFAULT);
			_backgroundBitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
			_main.addLog("MeetingStartFragment: loadBackground: Stored in memory: true");
		}
	}

	private void setBackground() {
		_main.addLog("MeetingStartFragment: setBackground: Load to screen");
		// A null bitmap leaves the current background unchanged.
		if (_backgroundBitmap != null) {
			final BitmapDrawable bitmapDrawable = new BitmapDrawable(_main.getResources(), _backgroundBitmap);
			_view.setBackgroundDrawable(bitmapDrawable);
			_main.addLog("MeetingStartFragment: setBackground: " + " Bitmap loaded");
		} else {
			_main.addLog("MeetingStartFragment: setBackground: " + " No Bitmap loaded");
		}
		_view.postInvalidate();
	}

	@Override
	public void update(final Observable observable, final Object data) {

	}

	private void setFonts() {
		// The activity's font is applied only if it has one; otherwise the layout's typeface
		// stays.
		if(_main.getFont() != null){
			_poweredBy.setTypeface(_main.getFont());
		}
	}
}
