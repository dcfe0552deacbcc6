/*
 * An Observable that fetches settings from a URL on a background thread and reports back on the
 * Handler's thread. When the fetched document is new, it is written to SD storage and imported,
 * then observers are told and hasErrors gives false. Any exception makes hasErrors give true
 * before observers are told. When the settings are not new, nothing is sent and observers hear
 * nothing.
 */
package se.melritix.roomdisplay.v3.library.settings.store;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import java.util.Observable;

import org.w3c.dom.Document;

import se.melritix.roomdisplay.v3.library.R;
import se.melritix.roomdisplay.v3.library.settings.PreferenceWrapper;
import se.melritix.roomdisplay.v3.library.start.MainV3Activity;

public class SettingsLoader extends Observable
{
	private SharedPreferences _prefs;
	private MainV3Activity _main;
	private boolean _hasError;
	private Thread _thread;

	/**
	 * A Handler built with no Looper binds to the constructing thread, so a SettingsLoader must be
	 * created on a thread that has a Looper.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:
					_hasError = false;
					break;
				case 1:
					_hasError = true;
					break;
				default:
					break;
			}
			// Without setChanged, notifyObservers does nothing.
			setChanged();
			notifyObservers();
		}
	};

	public SettingsLoader(SharedPreferences prefs, MainV3Activity main)
	{
		_main = main;
		_prefs = prefs;
	}

	@SuppressLint("NewApi")
	public void checkForSettings()
	{
		// Reset before the thread starts, so hasErrors gives false until an error message arrives.
		_hasError = false;
		_thread = new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					String url = PreferenceWrapper
							.getString(_prefs, _main.getString(R.string.pref_v3_settings_url), "");
					Document doc = SettingsStorer.getSettingsFromUrl(url);
					if (SettingsStorer.isNewSettings(_prefs, _main, doc))
					{
						SettingsStorer.writeSettingToSD(doc);
						SettingsStorer.readImportSettingsFromSD(_prefs, _main,
								_main.getIgnoreList());
						handler.sendMessage(Message.obtain(handler, 0));
					}
				}
				catch (Exception e)
				{
					// Any failure lands here, from the fetch and the comparison through to the
					// import.
					handler.sendMessage(Message.obtain(handler, 1));
				}
			}
		});
		_thread.start();
	}

	public boolean hasErrors()
	{
		return _hasError;
	}

}
