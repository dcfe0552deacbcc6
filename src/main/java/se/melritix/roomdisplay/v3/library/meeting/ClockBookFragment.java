package se.melritix.roomdisplay.v3.library.meeting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import se.melritix.roomdisplay.v3.library.R;
import se.melritix.roomdisplay.v3.library.calendar.ClockUtil;
import se.melritix.roomdisplay.v3.library.observable.GenericObservable;
import se.melritix.roomdisplay.v3.library.quickbook.QuickBookDialogFragment;
import se.melritix.roomdisplay.v3.library.settings.PreferenceWrapper;
import se.melritix.roomdisplay.v3.library.start.MainV3Activity;

/**
 * The clock, date, logo and book button. It is the screen's minute tick: at every whole minute it
 * sets the activity clock and fires the clock observable, which reloads the list and updates the
 * rows, the night screen and the settings check.
 */
public class ClockBookFragment extends Fragment implements Observer, LoaderManager.LoaderCallbacks<Void> {

	protected SharedPreferences _prefs;

	protected TextView _time;
	protected TextView _date;
	protected ImageView _logo;
	protected View _book;
	protected int _sizeClock;
	protected int _sizeDate;
	protected float _textScale;

	private int _textColor;
	private Boolean _showQuickBook = true;
	private MainV3Activity _main;
	private GenericObservable _clockObservable;
	private GenericObservable _stateObservable;
	private View _view;

	private String _logoUrl;
	private String _logoGallery;
	private Bitmap _logoBitmap;

	/**
	 * The wall time when the clock started (_baseElapsed). From there it runs on the elapsed time,
	 * which the tick's handler waits on too (and a Robolectric looper moves); a time set on the
	 * device restarts it from the wall clock.
	 */
	private long _baseTime;
	private long _baseElapsed;
	private BroadcastReceiver _timeSetReceiver;

	private Handler mClockHandler = new Handler();
	private Runnable mTick = new Runnable() {
		public void run() {
			tick();
		}
	};

	public ClockBookFragment() {

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		_view = inflater.inflate(R.layout.v3_meeting_clock_fragment, container, false);
		_logo = (ImageView) _view.findViewById(R.id.v3_clock_logo);
		_time = (TextView) _view.findViewById(R.id.v3_clock_time);
		_date = (TextView) _view.findViewById(R.id.v3_clock_date);
		_book = _view.findViewById(R.id.v3_clock_book);
		return _view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(false);
		_main = (MainV3Activity) getActivity();

		_prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		_clockObservable = (GenericObservable) _main.getClockObservable();
		_stateObservable = (GenericObservable) _main.getStateObservable();
		_stateObservable.addObserver(this);

		loadSettings();
		setFonts();
		setSize();
		setColor();
		setBook();
		loadLogoStart();

		setBase();
		_timeSetReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				setBase();
				mClockHandler.removeCallbacks(mTick);
				tick();
			}
		};
		_main.registerReceiver(_timeSetReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));

		// Shows the time now and schedules the first tick at the coming whole minute; the fetcher
		// starts the first load itself.
		showClock();
		_main.addLog("ClockBookFragment: onActivityCreated: done");
		_main.loaded("ClockBookFragment");
	}

	private void loadSettings() {
		try {
			_sizeClock = PreferenceWrapper.getInt(_prefs, getText(R.string.pref_v3_size_clock).toString(), 90);
			_sizeDate = PreferenceWrapper.getInt(_prefs, getText(R.string.pref_v3_size_date).toString(), 36);
			_textScale = PreferenceWrapper.getFloat(_prefs, getText(R.string.pref_v3_textscale).toString(), 1.0f);
			_showQuickBook = PreferenceWrapper.getBoolean(_prefs, getText(R.string.pref_v3_showquickbook).toString(), true);
			_logoUrl = PreferenceWrapper.getString(_prefs, getText(R.string.pref_v3_display_logo_url).toString(), "");
			_logoGallery = PreferenceWrapper.getString(_prefs, getText(R.string.pref_v3_display_logo_gallery).toString(), "");
			_textColor = Color.parseColor(PreferenceWrapper.getString(_prefs,
				getText(R.string.pref_v3_color_text).toString(), getString(R.string.v3_white_text)));
		} catch (final Exception err) {
			_main.addLog(err);
		}
	}

	private void setBase() {
		_baseTime = new Date().getTime();
		_baseElapsed = SystemClock.elapsedRealtime();
	}

	/**
	 * The minute tick: shows the new minute, then tells the clock's observers.
	 */
	private void tick() {
		showClock();
		try {
			_clockObservable.triggerChanged();
		} catch (final Exception err) {
			_main.addLog(err);
		}
	}

	/**
	 * Sets the activity clock to the whole minute, shows it and schedules the next tick.
	 */
	private void showClock() {
		final long now = _baseTime + SystemClock.elapsedRealtime() - _baseElapsed;
		final Date minute = new Date(now - now % 60000);
		_main.setClock(minute);
		_time.setText(ClockUtil.getPrettyTime(_main, minute));
		_date.setText(new SimpleDateFormat("EEEE d MMMM").format(minute));
		mClockHandler.removeCallbacks(mTick);
		mClockHandler.postDelayed(mTick, 60000 - now % 60000);
	}

	/**
	 * The book button opens the quick book dialog, or is hidden when quick book is off.
	 */
	private void setBook() {
		if (_showQuickBook) {
			_book.setVisibility(View.VISIBLE);
			_book.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final QuickBookDialogFragment quickBook = new QuickBookDialogFragment();
					quickBook.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
					quickBook.show(getFragmentManager(), "QuickBook");
				}
			});
		} else {
			_book.setVisibility(View.GONE);
		}
	}

	protected void setFonts() {
		if (_main.getFont() != null) {
			_time.setTypeface(_main.getFont());
			_date.setTypeface(_main.getFont());
		}
	}

	protected void setSize() {
		// Sizes in dp scaled by the text scale, e.g. the clock's 90 × 1.5 = 135 dp.
		_time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _sizeClock * _textScale);
		_date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _sizeDate * _textScale);
	}

	private void setColor() {
		_time.setTextColor(_textColor);
		_date.setTextColor(_textColor);
		_time.postInvalidate();
		_date.postInvalidate();
	}

	/**
	 * With neither a logo URL nor a gallery image the cache is cleared and the layout's logo stays;
	 * otherwise the loader brings the image, from the cache when it belongs to the same source.
	 */
	protected void loadLogoStart() {
		getLoaderManager().destroyLoader(0);
		if (_logoUrl.equals("") && _logoGallery.equals("")) {
			_main.addLog("ClockBookFragment: loadLogoStart: Logo: not found");
			_prefs.edit().remove("v3_logo_image").remove("v3_logo_url").commit();
		} else {
			getLoaderManager().initLoader(0, null, this);
		}
	}

	@Override
	public Loader<Void> onCreateLoader(final int id, final Bundle args) {
		final AsyncTaskLoader<Void> loader = new AsyncTaskLoader<Void>(getActivity()) {

			@Override
			public Void loadInBackground() {
				loadLogo();
				return null;
			}
		};
		loader.forceLoad();
		return loader;
	}

	@Override
	public void onLoadFinished(final Loader<Void> loader, final Void data) {
		if (_logoBitmap != null) {
			_logo.setImageBitmap(_logoBitmap);
			_logo.postInvalidate();
		}
	}

	@Override
	public void onLoaderReset(final Loader<Void> loader) {

	}

	private void loadLogo() {
		final String previouslyEncodedImage = _prefs.getString("v3_logo_image", "");
		final String storedLogo = _prefs.getString("v3_logo_url", "");
		final String logoPath = !_logoUrl.equals("") ? _logoUrl : _logoGallery;
		_logoBitmap = null;

		if (!storedLogo.equals(logoPath) || previouslyEncodedImage.equals("")) {
			try {
				if (!_logoUrl.equals("")) {
					_main.addLog("ClockBookFragment: loadLogo: Downloding from url: " + _logoUrl);
					final URLConnection con = new URL(_logoUrl).openConnection();
					con.setConnectTimeout(60000);
					_logoBitmap = BitmapFactory.decodeStream(new BufferedInputStream(con.getInputStream()));
				} else {
					_main.addLog("ClockBookFragment: loadLogo: Downloding from gallery: " + _logoGallery);
					final InputStream imageStream = _main.getContentResolver().openInputStream(Uri.parse(_logoGallery));
					_logoBitmap = BitmapFactory.decodeStream(imageStream);
				}

				// A source that gives no bitmap throws here and shows the error toast.
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				_logoBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				_prefs.edit()
					.putString("v3_logo_url", logoPath)
					.putString("v3_logo_image", Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT))
					.commit();
				_main.addLog("ClockBookFragment: loadLogo: Stored in memory: true");
			} catch (final OutOfMemoryError e) {
				_main.addLog("ClockBookFragment: loadLogo: Error: Picture to big!");
				_logoBitmap = null;
				System.gc();
				showToast(R.string.toast_logo_error_size);
			} catch (final Exception err) {
				_main.addLog(err);
				_logoBitmap = null;
				showToast(R.string.toast_logo_error);
			}
		} else {
			final byte[] b = Base64.decode(previouslyEncodedImage, Base64.DEFAULT);
			_logoBitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
		}
	}

	private void showToast(final int text) {
		_main.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(_main, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * When the activity asks its fragments to let go, the tick stops and the observers and the
	 * receiver are removed.
	 */
	@Override
	public void update(final Observable observable, final Object data) {
		if (observable.equals(_stateObservable) && _main.getState()) {
			mClockHandler.removeCallbacks(mTick);
			_stateObservable.deleteObserver(this);
			try {
				_main.unregisterReceiver(_timeSetReceiver);
			} catch (final Exception err) {
				_main.addLog(err);
			}
		}
	}
}
