package se.melritix.roomdisplay.v3.library.start;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.goget.PowerTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.w3c.dom.Document;

import se.melritix.roomdisplay.v3.library.R;
import se.melritix.roomdisplay.v3.library.calendar.AndroidCalendarWorker;
import se.melritix.roomdisplay.v3.library.calendar.CalendarEvent;
import se.melritix.roomdisplay.v3.library.calendar.ClockUtil;
import se.melritix.roomdisplay.v3.library.calendar.ICalendarWorker;
import se.melritix.roomdisplay.v3.library.calendar.WSCalendarWorker;
import se.melritix.roomdisplay.v3.library.license.RegisterCheck;
import se.melritix.roomdisplay.v3.library.log.Loging;
import se.melritix.roomdisplay.v3.library.meeting.EventFragment;
import se.melritix.roomdisplay.v3.library.meeting.MeetingStartFragment;
import se.melritix.roomdisplay.v3.library.menu.MenuStatusFragment;
import se.melritix.roomdisplay.v3.library.nightscreen.NightScreenFragmentActivity;
import se.melritix.roomdisplay.v3.library.observable.GenericObservable;
import se.melritix.roomdisplay.v3.library.register.RegisterFragmentActivity;
import se.melritix.roomdisplay.v3.library.settings.PreferenceWrapper;
import se.melritix.roomdisplay.v3.library.settings.SettingsStartFragment;
import se.melritix.roomdisplay.v3.library.settings.store.SettingsLoader;
import se.melritix.roomdisplay.v3.library.settings.store.SettingsStorer;
import se.melritix.roomdisplay.v3.library.update.SilentAutoUpdate;
import se.melritix.roomdisplay.v3.library.utils.Mail;
import se.melritix.roomdisplay.v3.library.wifi.NetworkUtil;

/**
 * Base room-display screen. It observes its clock, fetcher, license checker, settings loader and
 * updater. To apply changes it broadcasts a restart and finishes, rather than rebuilding in place.
 */
public class MainV3Activity extends FragmentActivity implements Observer {
	
	/** The calendar fetcher. */
	protected ICalendarWorker _calendarFetcher;
	/** The shared preferences. */
	protected  SharedPreferences _prefs;
	/** autostart lockscreen */
	protected Boolean _autostart;

	/** Is the license registered */
	protected Boolean _isRegistered;
	private ProgressDialog _progress;
	/** Flag for if room is free or not */
	private boolean _isFree = true;
	private boolean _isPending = false;
	private CalendarEvent _currentEvent;
	protected Context _context;
	private PowerManager.WakeLock _wakeLock;
	protected MenuStatusFragment _menuStatus;
	protected MeetingStartFragment _meetingFrag;
	private SettingsStartFragment _settingsFrag;
	protected GenericObservable _clockObservable;
	private GenericObservable _eventObservable;
	private GenericObservable _stateObservable;
	private GenericObservable _fetcherObservable;
	protected AlertDialog _connectionProblemPopup;
	private Date _now;
	private boolean _fetcherReady;
	private Loging _log;
	public  Typeface _font;
	public ArrayList<EventFragment> _eventItems;
	private BroadcastReceiver _lockScreenReciever;
	private boolean _removeCallbacks;
	private RegisterCheck _regChecker;
	private String _key;
	private Date _lastUpdate;
	private ArrayList<String> _approvedMeetings;
	private SettingsLoader _settingsLoader;
	private Boolean _nightSettings;
	private String _nightSettingsTime;
	protected Boolean _automaticSettings;
	private String _automaticSettingsTime;
	private SilentAutoUpdate sau;
	private Boolean _updateEnabled;

	//Some tools
	private ArrayList<Fragment> _allFragments;
	protected Handler mHandler = new Handler();
	
	/**
	 * 30*60*1000 = 1800000 ms.
	 */
	protected final long TRYTIME = 30 * 60 * 1000; // 30min
	private Handler mCheckerHandler = new Handler();
	private Boolean _hideMenu;
	private Boolean _doDebug = false;
	private Boolean _doDebugVerbose = false;
	private int _loadedFragments;
	private int _connectionProblems;
	/**
	 * Each run of doRegisterCheck either opens registration or reposts itself.
	 */
	protected Runnable mUpdateEvent = new Runnable() {
		public void run() {
			doRegisterCheck();
		}
	};

	/**
	 * Load calendar on startup.
	 */
	private Runnable mFirstLoad = new Runnable() {
		public void run() {
			//Before do the normal settings apply the pre-settings
			loadPreSettings();
			// Stays true unless a settings document exists and fetching from its URL succeeded.
			Boolean noUrlforSettings = true;
			Document doc = SettingsStorer.readSettingFromSD();
			if(doc != null) {
				String url = SettingsStorer.getURL(doc);
				noUrlforSettings = !SettingsStorer.getAndWriteSettingsFromurl(url);
			}
			// This branch is reached only when no document was found, because a document always
			// leads to the URL attempt. A document whose URL failed still goes on to
			// isNewSettings.
			if(noUrlforSettings && doc == null) {
				showSettingsFragment();
				_progress.dismiss();
				Toast.makeText(_context, R.string.toast_preferences_setupcalendar, Toast.LENGTH_LONG).show();
			} else if(!SettingsStorer.isNewSettings(_prefs, _context, doc)) {
				showSettingsFragment();
				_progress.dismiss();
				Toast.makeText(_context, R.string.toast_preferences_setupcalendar, Toast.LENGTH_LONG).show();
			} else {
				// Keys from getIgnoreList are left out of the import. The restart then applies the
				// imported settings.
				SettingsStorer.readImportSettingsFromSD(_prefs, _context, getIgnoreList());
				_progress.dismiss();
				restartFirstActivity();
			}
		}
	};


	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Lets network and disk work run on the main thread. The Handler-posted runnables here,
		// such as the settings download in mFirstLoad, run on it. Applied only above API 9.
		if(Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		setupActivity();
	}
	@Override
    public void onConfigurationChanged(Configuration newConfig){
	        super.onConfigurationChanged(newConfig);
			// Any configuration change restarts the whole screen through the restart broadcast.
			restartFirstActivity();
	}
	/**
	 * This method will make all needed variables and run the needed methods
	 * (start Activity and FirstSettings is normal in the onCreate method, but
	 * when redoing the settins, we only need this method to be rerun).
	 */
	@SuppressLint("NewApi")
	public void setupActivity() {
		_prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		resetDebug();
		//Make the important lists of data
		_allFragments = new ArrayList<Fragment>();
		// The context variable for later use
		_context = this;
		// Get the Power Service
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Keep the screen on
		_wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
		// Failures are ignored. The screen then is not held on, but setup continues.
		try {
			_wakeLock.acquire();
		} catch (Exception error) {}
		_now = new Date();
		// Truncates to whole minutes in local time, e.g. 14:37:52.481 becomes 14:37:00.000, so it
		// compares against minute-precision time strings.
		_now = new Date(_now.getYear(),_now.getMonth(),_now.getDate(),_now.getHours(),_now.getMinutes(), 0);
		setLastUpdate();
		//turn off fetcher 
		_fetcherReady = false;
		
		//Make the needed "Observables"
		_clockObservable = new GenericObservable();
		_eventObservable = new GenericObservable();
		_stateObservable = new GenericObservable();
		_fetcherObservable = new GenericObservable();
		_fetcherObservable.addObserver(this);
		_regChecker = new RegisterCheck();
		_regChecker.addObserver(this);
		_settingsLoader = new SettingsLoader(_prefs,this);
		_settingsLoader.addObserver(this);
		setApprovedFromMemory();

		//Load the settings for this activity
		loadSettings();

		//If used the autostart
		if(_autostart) {
			//start the autostart receiver 
			IntentFilter screenOff = new IntentFilter();
			// Every screen-off restarts the first activity.
			screenOff.addAction(Intent.ACTION_SCREEN_OFF);
			_lockScreenReciever = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					//just restart the first activity
					restartFirstActivity();
				}
			};	
			// Registered dynamically, so onDestroy must unregister it.
			registerReceiver(_lockScreenReciever, screenOff);
		}
		if(_updateEnabled) {
			// Clears the updater's stored state, so every setup starts a fresh update check.
			_prefs.edit().remove("update_file").remove("silent_failed").remove("md5_time").remove("md5").remove("last_update").commit();
			setupAutoUpdate();
		}
		// Runs before addFragments, so any _meetingFrag or _menuStatus a subclass sets here is
		// reused instead of created.
		extraSettings();
		
		//Add the Fragments to the Activity
		addFragments();
		//Check if we are registered
		registerCheck();
		//Check what fetcher to use, and if to use a fetcher at all
		setUpFetcher();
		
		// showConnectionProblem and selfRepair use this popup without a null check, so it must
		// exist before the fetcher reports.
		createConnectionProblem();
 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// If we are in Android 3.0 up we also need to change what view that holds the maincontroll for the menu
			final View root = getWindow().getDecorView().findViewById(android.R.id.content);
			root.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					//If the user brings up the menu, go back to full screen
					if(visibility == 0) setFullScreen();
				}
			});
		}
		addLog("setupActivity done");
	}

	/**
	 * Setup the auto update if it is wanted
	 */
	public void setupAutoUpdate() {
		sau = new SilentAutoUpdate(this);
		sau.addObserver(this);
		sau.checkUpdatesManually();
	}

	/**
	 * Manually start the update checker (from start and from menu)
	 */
	public void forceUpdateCheck() {
		// sau exists only when updates were enabled during setup or a manual check.
		if(sau != null) sau.checkUpdatesManually();
	}

	/**
	 * This needs to be filled in from the extending activity
	 */
	protected void extraSettings() {
		
	}
	
	public void resetDebug() {
		// Must run before the first addLog in setupActivity, which needs _log.
		_doDebug = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v3_debug),false);
		_doDebugVerbose = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v3_debug_verbose),false);
		_log = new Loging(_doDebug,true,_prefs,getString(R.string.label_preferences_title_version_number),_doDebugVerbose);
	}
	
	/**
	 * This is the common method to call before laugh Night screen
	 */
	protected void preNightScreen() {
		addLog("preNightScreen: start");
		try {
			// Set before triggering, so observers that read getState see true and detach.
			_removeCallbacks = true;
			_stateObservable.triggerChanged();
		} catch (Exception err) {
			addLog(err);
		}
		addLog("preNightScreen: end");
		startNightScreen();
	}
	
	/**
	 * Start the night screen
	 */
	private void startNightScreen() {
		Intent intent = getNightScreen();
		// CLEAR_TASK needs NEW_TASK. Together they clear the current task, so this screen is not
		// left below the night screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS 
		| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	protected Intent getNightScreen() {
		return new Intent().setClass(_context, NightScreenFragmentActivity.class);
	}
	/**
	 * This method will check if we need to start fetching something and if
	 * we need to fetch something, what class to use.
	 */
	protected void setUpFetcher() {

		// Any value other than "android" or "exchange", including an unset one, leads to
		// firstLoad.
		String calendarInput = PreferenceWrapper.getString(_prefs, getString(R.string.pref_v3_calendar_source), "none");
		if (calendarInput.equals("android")) {
			addLog("setUpFetcher: android");
			//If we should use this application built in calendar setup it
			_calendarFetcher = new AndroidCalendarWorker(this,this,_prefs,_fetcherObservable);
		} else if (calendarInput.equals("exchange")) {
			addLog("setUpFetcher: exchange");
			_calendarFetcher = new WSCalendarWorker(this,this,_prefs,_fetcherObservable);
		} else {
			addLog("setUpFetcher: none");
			//No calendar source set, try to load the settings instead
			firstLoad();
		}
	}

	/**
	 * Used when no calendar source is set: shows a progress dialog and
	 * tries to load the settings after a second.
	 */
	protected void firstLoad() {
		_calendarFetcher = null;
		
		_progress = ProgressDialog.show(this, getString(R.string.toast_start_load) , getString(R.string.toast_start_load_text));		
		// Removing first means repeated calls leave only one pending run. The 1000 ms delay lets
		// the progress dialog appear first.
		mCheckerHandler.removeCallbacks(mFirstLoad);
		mCheckerHandler.postDelayed(mFirstLoad, 1000);
	}

	/**
	 * Load the settings fragment for use
	 */
	public void showSettingsFragment() {
		if(_settingsFrag != null) {
			addLog("showSettingsFragment: settings not null");
			// The old fragment leaves the frame, but it stays in _allFragments.
			getSupportFragmentManager().beginTransaction().remove(_settingsFrag).commit();
		}
		_settingsFrag = loadSettingsStartFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.v3_main_right_frame, _settingsFrag, "Settings").commit();
		addFragment(_settingsFrag);
		// Needs _meetingFrag. setupActivity adds the fragments before setUpFetcher can schedule
		// this.
		getSupportFragmentManager().beginTransaction().hide(_meetingFrag).commit();
		getSupportFragmentManager().beginTransaction().show(_settingsFrag).commit();
		addLog("showSettingsFragment: done");
	}
	
	/**
	 * Load the settings fragment for use.
	 *
	 * @return the settings start fragment
	 */
	protected SettingsStartFragment loadSettingsStartFragment() {
		return new SettingsStartFragment();
	}



	/**
	 * Add a Fragment to the system
	 *
	 * @param frag the fragment to add
	 */
	public void addFragment(Fragment frag) {
		_allFragments.add(frag);
	}

	/**
	 * Remove a fragment to the system
	 *
	 * @param frag the fragment to remove
	 */
	public void removeFragment(Fragment frag) {
		_allFragments.remove(frag);
	}

	/**
	 * Get the clock observable for whenever the clock is changing.
	 *
	 * @return the observable
	 */
	public Observable getClockObservable() {
		return _clockObservable;
	}

	/**
	 * Get the Event observer for whenever something is changing
	 *
	 * @return the observable
	 */
	public Observable getEventObservable() {
		return _eventObservable;
	}
	
	/**
	 * Get the state observer for whenever something is changing.
	 *
	 * @return the observable
	 */
	public Observable getStateObservable() {
		return _stateObservable;
	}

	/**
	 * Set the room to free status
	 */
	public void setFree() {
		addLog("setFree: done");
		_isFree = true;
		_isPending = false;
		_currentEvent = null;
	}
	
	public void setPending(CalendarEvent current) {
		addLog("setPending: done");
		_isFree = false;
		_isPending = true;
		_currentEvent = current;
	}

	/**
	 * Set the room to busy status
	 */
	public void setBusy(CalendarEvent current) {
		addLog("setBusy: done");
		_isFree = false;
		_isPending = false;
		_currentEvent = current;
	}
	

	/**
	 * Set the time value in this application
	 *
	 * @param time the new time to set as now
	 */
	public void setClock(Date time) {
		_now = time;
	}
	
	/**
	 * Get the time value in this application
	 *
	 * @return the time that the application thinks is now
	 */
	public Date getClock() {
		// Returns a copy, so callers cannot change the stored time. _now is null until
		// setupActivity runs.
		return new Date(_now.getTime());
	}

	/**
	 * Get the calendar fetcher for use later in this application
	 *
	 * @return the calendar fetcher
	 */
	public ICalendarWorker getCalendarFetcher() {
		return _calendarFetcher;
	}
	
	/**
	 * Get the state of this running pogram
	 *
	 * @return true if there is a thing that we want to remove
	 */
	public Boolean getState() {
		return _removeCallbacks;
	}

	public boolean isFree() {
		return _isFree;
	}

	public boolean isPending() {
		return _isPending;
	}
	
	public CalendarEvent getCurrentEvent() {
		return _currentEvent;
	}

	/**
	 * Gets all the fetched events for this application.
	 *
	 * @return a list containing the events
	 */
	public ArrayList<CalendarEvent> getEventItems() {
		ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();
		// _eventItems must be set before this call. The list is new, but it holds the fragments'
		// own event objects.
		for(EventFragment e : _eventItems) events.add(e.getEvent());
		return events;
	}

	/**
	 * Adds the fragments to the view
	 */
	private void addFragments() {
		if(_meetingFrag == null) {	
			addLog("addFragments: meetinFrag is null");
			addMeetingStartFragment();
		} else {
			addLog("addFragments: not null");
			// An existing fragment is put back with replace, so the frame never holds two copies.
			getSupportFragmentManager().beginTransaction().replace(R.id.v3_main_right_frame, _meetingFrag, "Meeting").commit();
		}
		addFragment(_meetingFrag);
		if(_menuStatus == null) {
			addLog("addFragments: menustatus null");
			addMenuStatusFragment();
		} else {
			addLog("addFragments: menustatus not null");
			getSupportFragmentManager().beginTransaction().replace(R.id.v3_main_menu_status_frame, _menuStatus, "MenuStatus").commit();
		}
		addFragment(_menuStatus);
	}
	/**
	 * Adds the menu status fragment
	 */
	protected void addMenuStatusFragment() {
		_menuStatus = new MenuStatusFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.v3_main_menu_status_frame, _menuStatus, "MenuStatus").commit();
	}
	
	/**
	 * Adds the meeting start fragment
	 */
	protected void addMeetingStartFragment() {
		_meetingFrag = new MeetingStartFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.v3_main_right_frame, _meetingFrag, "Meeting").commit();
	}

	/**Check if this eventId needs to be re-autorized or not
	 * 
	 * @param eventid The eventid of the meeting
	 * @return If its autorized or not
	 */
	public boolean isApproved(String eventid) {
		return _approvedMeetings.contains(eventid);
	}

	/**
	 * Add a event to the autorized meetings
	 * 
	 * @param eventid Eventid of the meeting that also needs to be autorized not
	 */
	public void addApproved(String eventid) {
		// Keeps ids unique and writes preferences only when the list changes.
		if(!_approvedMeetings.contains(eventid)) {
			_approvedMeetings.add(eventid);
			storeApprovedInMemory();
		}
	}

	public void removeApproved(String eventid) {
		if(_approvedMeetings.contains(eventid)) {
			_approvedMeetings.remove(eventid);
			storeApprovedInMemory();
		}
	}

	/**
	 * Store the list of approved meetings 
	 */
	private void storeApprovedInMemory() {
		// Stored as a plain comma list: Arrays.toString gives "[a, b]", which becomes "a,b". Ids
		// must not contain spaces, brackets or commas, since these are stripped or split on when
		// loading.
		String list = Arrays.toString(_approvedMeetings.toArray()).replace("[", "").replace(" ", "").replace("]", "");
		_prefs.edit().putString(getString(R.string.pref_v3_approved_ids), list).commit();
	}

	/**
	 * Load the list of approved meetings
	 */
	private void setApprovedFromMemory() {
		// An empty preference splits into one empty string, so the list then holds "" and
		// isApproved("") returns true.
		String[] listids = PreferenceWrapper.getString(_prefs, getText(R.string.pref_v3_approved_ids).toString(), "").split(",");
		_approvedMeetings = new ArrayList<String>(Arrays.asList(listids));
	}

	/**
	 * Store the date of the last update
	 */
	public void setLastUpdate() {
		_lastUpdate =  new Date();
	}

	/**
	 * Get the date of the last update
	 */
	public Date getLastUpdate() {
		return _lastUpdate;
	}

	/**
	 * Used to send messages to the debug log
	 * 
	 * @param msg String msg
	 */
	public void addMessage(String msg) {

		_log.add(msg,true);
	}
	/**
	 * Used to send messages to the debug log
	 * 
	 * @param msg String msg
	 */
	public void addLog(String msg) {
		_log.add(msg);
	}

	public void addLog(Exception err) {
		_log.add(err);
	}
	
	/**
	 * @return the font
	 */
	public Typeface getFont() {
		return _font;
	}
	
	/**
	 * @param font the font
	 */
	public void setFont(Typeface font) {
		_font = font;
	}
	
	@Override
	protected void onPause() {
		addMessage("onPause: start");
		try {
			// The null check covers a pause before setup. Release failures are ignored.
			if(_wakeLock != null) _wakeLock.release();
		} catch (Exception e) {}
		addMessage("onPause: end");
		super.onPause();
	}

	@Override
	protected void onResume() {
		addMessage("onResume: start");
		// onPause let the screen go; it is held again while the display shows.
		try {
			if(_wakeLock != null && !_wakeLock.isHeld()) _wakeLock.acquire();
		} catch (Exception e) {}
		addMessage("onResume: end");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		addMessage("onDestroy: start");
		//Make sure that we unregister the lock screen receiver
		try {
			// If unregistering throws, extraOnDestroy is skipped.
			if(_lockScreenReciever != null) unregisterReceiver(_lockScreenReciever);
			extraOnDestroy();
		} catch (Exception error) {}

		// A first load still waiting goes with this activity.
		mCheckerHandler.removeCallbacks(mFirstLoad);
		//Alert all the listeners to deatach themselfs
		try {
			// Lets observers detach before the activity is gone.
			_removeCallbacks = true;
			_stateObservable.triggerChanged();
		} catch (Exception err) {
			addLog(err);
		}
		addMessage("onDestroy: end");
		super.onDestroy();
	}
	
	protected void extraOnDestroy() {
		
	}

	/**
	 * @return true if the fetcher is ready, otherwise false
	 */
	public boolean isFetcherReady() {
		return _fetcherReady;
	}
	

	@SuppressLint("NewApi")
	@Override
	public void update(Observable observable, Object data) {
		//check if it is time for the clock
		if(observable.equals(_clockObservable))	{
			String now = ClockUtil.getTime(_now);
			try {
				setFullScreen();
			}catch(Exception error) {}	
			//If you are supposed to check for new Settings do it
			if(_automaticSettings && now.equals(_automaticSettingsTime)) {
				checkForNewSettings();
			}
			//if it is time to set up the night screen do it
			if(_nightSettings && now.equals(_nightSettingsTime)) {
				//Make sure that it does not start more then 1 time
				int day = PreferenceWrapper.getInt(_prefs,getString(R.string.pref_v3_night_last), 0);
				if(day != _now.getDate()) {
					_prefs.edit().putInt(getString(R.string.pref_v3_night_last), _now.getDate()).commit();
					preNightScreen();
				}
			}
			// selfRepair runs only after the fetcher has notified once, so a slow first fetch
			// cannot trigger a reboot or restart.
			if(_fetcherReady) selfRepair();
		} else if(observable.equals(_regChecker)) {
			// Any notification from the license checker is treated as a revoked key.
			revokeRegister();
		}  else if(observable.equals(_settingsLoader)) {
			//Only if no errors occurd when changin settings restart activity
			if(!_settingsLoader.hasErrors())  restartFirstActivity();
		} else if(observable.equals(_fetcherObservable)) {
			// Set ready before triggering the clock, so that clock pass already sees the fetcher
			// as ready and may call selfRepair.
			_fetcherReady = true;
			_clockObservable.triggerChanged();
		}			
	}
	/**
	 * If you are realy desperate, and there is no other fix, restart or
	 * at least go to locked screen (this method should be called
	 * from the update method in this class)
	 */
	protected void selfRepair() {
		Date now = new Date();
		// Fires once the last successful update is 15 minutes old (15*60*1000 = 900000 ms);
		// setLastUpdate resets the timer. Before anything calls setLastUpdate again, every later
		// clock tick repeats the repair.
		if(getLastUpdate() != null && (now.getTime() - getLastUpdate().getTime()) >= 15*60*1000) {
			addLog("MainV3Activity: selfRepair: error: Something is wrong, not updating: Last successfull update " + getLastUpdate());
			//If and only if we run as root, restart
			if(RootTools.isRootAvailable()) {
				try {
				addLog("MainV3Activity: selfRepair: error: reboot root");
					// The empty loop after the add blocks the calling thread until the shell
					// reports the reboot command finished.
					Command command = PowerTools.reboot();
					Command cr = RootTools.getShell(true).add(command);
					while(!cr.isFinished());
				} catch(Exception error) {
					addLog("MainV3Activity: selfRepair: error: reboot root: not working");
					//rooting will not work without root, so ignore that error 
				} 
			}
			// With autostart the screen restarts. Otherwise the popup is shown, and the isShowing
			// check keeps it from stacking.
			if(_autostart) restartFirstActivity();
			else {
				//If we do not use autoboot, show the user that there is a problem
				if(!_connectionProblemPopup.isShowing()) _connectionProblemPopup.show();
			}
		}
	}

	/**
	 * Makes the ui "full screen".
	 */
	@SuppressLint("NewApi")
	private void setFullScreen() {
			// API 19+ uses sticky immersive mode. On 17-18, _hideMenu chooses hidden navigation or
			// dimmed bars. On 15-16 the bars are only dimmed. Below that nothing changes.
			if (Build.VERSION.SDK_INT >= 19) {
				getWindow().getDecorView().setSystemUiVisibility(
				        		     View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				        		    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				        		    | View.SYSTEM_UI_FLAG_FULLSCREEN
				        		    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION        /* hide nav bar */
				        		    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); //for new api versions.
			} else if(Build.VERSION.SDK_INT > 16) {
				if(_hideMenu) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
				else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);
			} else if(Build.VERSION.SDK_INT > 14) {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);
			}
		
	}

	/**
	 * Don't do anything on back button press
	 */

	@Override	
	public void onBackPressed() {	}

	/**
	 * This method will load needed settings for this application and
	 * register the clock observer.
	 */
	private void loadSettings() {
		_updateEnabled = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v3_update_enabled), false);
		_autostart = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v3_lock_autostart), false);
		_hideMenu = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v3_display_hidemenu),false);
		_doDebug = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v3_debug),false);
		_doDebugVerbose = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v3_debug_verbose),false);
		_log = new Loging(_doDebug,true,_prefs,getString(R.string.label_preferences_title_version_number),_doDebugVerbose);
		// Drives registerCheck, which expects a value here.
		_isRegistered = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v3_isregistered), false);
		_automaticSettings = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v3_settings_automatic_active), false);
		_automaticSettingsTime = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_settings_automatic_time), "00:00");
		_nightSettings = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v3_night_enabled), false);
		_nightSettingsTime = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_night_starttime), "00:00");
		_key = PreferenceWrapper.getString(_prefs, getString(R.string.pref_v3_licensekey), "");
		registerClockObservable();
	}
	/**Register a clock observable. How else would a textclock know if a minute has passed 
	 * 
	 */
	protected void registerClockObservable() {		
		_clockObservable.addObserver(this);
	}

	/**
	 * If we are not registered, this will check in 30 minutes (TRYTIME)
	 * if we are registered now.
	 * 
	 * If we are registered, check the license key right away.
	 */
	protected void registerCheck() {
		//If not registered do it in 1800000 ms = 30 min
		if(_isRegistered == false) {
			mHandler.removeCallbacks(mUpdateEvent);
			mHandler.postDelayed(mUpdateEvent, TRYTIME);
		} else {//if registered check the license key
			// Registered: the key is checked now. A revocation comes back through update.
			_regChecker.doRegisterCheck(_key, this);
		}
	}
	/**
	 * The license check reported the key as invalid, so revoke the registration,
	 * send a mail that the license has been revoked and restart the application.
	 */
	private void revokeRegister() {
		Mail mail = new Mail();
		mail.setSubject("Revoked licensekey: "+_key);
		mail.setBody("Licensekey has been revoked!");
		try {
			mail.send();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Same default preferences file as _prefs. The flag and the key are committed separately.
		SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		prefs.edit().putBoolean(getString(R.string.pref_v3_isregistered),false).commit();
		prefs.edit().putString(getString(R.string.pref_v3_licensekey), "").commit();
		Toast.makeText(this, R.string.toast_main_revoked, Toast.LENGTH_LONG).show();
		restartFirstActivity();
	}

	/**
	 * If not registered open the register activity, otherwise check again in 24 hours.
	 */
	private void doRegisterCheck() {
		_isRegistered = PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_isregistered),false);
		//If not registered 
		if(_isRegistered == false) {
			Intent intent = getRegisterIntent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS 
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		} else {//if registered
			//24h check again 24*60*60*1000
			mHandler.removeCallbacks(mUpdateEvent);
			// 24*60*60*1000 = 86400000 ms.
			mHandler.postDelayed(mUpdateEvent, 24*60*60*1000);
		}
	}

	protected Intent getRegisterIntent() {
		return new Intent().setClass(_context, RegisterFragmentActivity.class);
	}

	/**
	 * Ask the settings loader to check for new settings
	 */
	public void checkForNewSettings() {
		_settingsLoader.checkForSettings();
	}
	/**Will check if there is an internet connection or not
	 * 
	 * @return If there is a network connection or not
	 */
	public boolean checkInternet() {
		// When this preference is true the check is skipped, and the method always reports a
		// connection.
		Boolean noInternet = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v3_no_internet_check), false);
		if(!noInternet) {
			if(NetworkUtil.getConnectivityStatusBool(_context)) {
				addMessage("checkInternet: "+NetworkUtil.getConnectivityStatusString(_context));
				return true;
			} else {
				// Turns Wi-Fi on as a recovery attempt. Failures are ignored.
				try {
				((WifiManager)getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
				}catch(Exception error) {}
				addMessage("checkInternet: NO network connection");
				showConnectionProblem();
				return false;
			}
		} else {
			addMessage("checkInternet: check disabled");
			return true;
		}
	}
	
	/**
	 * Calls this activities destroy and start this application broadcast from
	 * the extended passed in on create
	 */
	public void restartFirstActivity() {	
		Intent intent = getRestartIntent();
		// This activity finishes whether or not anything handles the broadcast.
		_context.sendBroadcast(intent);
		finish();
	}
	protected Intent getRestartIntent() {
		return new Intent("se.melritix.roomdisplay.v3.library.settings.SettingsRestartReciever");
	
	}
	public void loaded(String name) {
		addLog("MainV3Activity: loaded: fragment loaded ("+_loadedFragments+"): " + name);
		_loadedFragments++;
		// After five loads the state observers are triggered. The counter resets to 0, so a
		// further five trigger them again.
		if(_loadedFragments == 5) {
			_loadedFragments = 0;
			addLog("MainV3Activity: loaded: all fragments loaded");
			_stateObservable.triggerChanged();
		}
	}
	/**
	 * Creates the popup for when there is no connection
	 */
	private void createConnectionProblem() {
		_connectionProblemPopup = new AlertDialog.Builder(this).create();
		_connectionProblemPopup.setIcon(R.drawable.v3_icon_pending);
		String message = getString(R.string.popup_no_internet_message);
		String title = getString(R.string.popup_no_internet_title);
		_connectionProblemPopup.setTitle(title);
		_connectionProblemPopup.setMessage(message);
		//Create the button bar
		_connectionProblemPopup.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.button_value_restart), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				restartFirstActivity();
			} 
		}); 
		_connectionProblemPopup.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, getText(R.string.button_value_hide), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				hideConnectionProblem();
			} 
		}); 
	}
	/**
	 * Show that we have a connection Problem
	 */
	public void showConnectionProblem() {
		// The popup appears from the third consecutive report on. For example, calls 1 and 2 only
		// raise the count from 0 to 2, and call 3 shows it.
		if(_connectionProblems >= 2) {
			// Reported from the loader thread too: the popup is shown on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					if(!_connectionProblemPopup.isShowing()) _connectionProblemPopup.show();
				}
			});
		} else {
			_connectionProblems++;
		}
	}
	
	/**
	 * Hide the connection problem popup
	 */
	public void hideConnectionProblem() {
		try {
			// Any successful check resets the count. Exceptions are ignored, e.g. when the popup
			// is not created yet.
			_connectionProblems = 0;
			_connectionProblemPopup.dismiss();
		} catch(Exception e) {}
	}
	/**
	 * Override this in the extended if you wish to use the "if error then continue running" 
	 * or other settings that need to be loadded beforee everything else
	 */
	protected void loadPreSettings() {
		
	}
	
	public ArrayList<String> getIgnoreList() {
		ArrayList<String> ignore = new ArrayList<String>();
		ignore.add("CafeEmail");ignore.add("ITEmail");ignore.add("SMTP");ignore.add("GCALAPI");
		return ignore;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		switch(requestCode) {
		// Request codes: 102 device admin, 100 logo image, 101 background image. Only RESULT_OK
		// results act.
		case 102:
			if(resultCode==RESULT_OK){Toast.makeText(_context, R.string.toast_preferences_lock_deviceadmin, Toast.LENGTH_LONG).show(); restartFirstActivity();}
			break;
		case 100:
			//Select a Logo image
			if(resultCode == RESULT_OK){
				Toast.makeText(_context, R.string.toast_preferences_display_logo_loading, Toast.LENGTH_LONG).show();
				Uri selectedImage = imageReturnedIntent.getData();
				// The image URI is stored as a string. The restart makes the display read it
				// again.
				_prefs.edit().putString(getString(R.string.pref_v3_display_logo_gallery), selectedImage.toString()).commit();
				restartFirstActivity();
			}           
			break;
		case 101:
			//Select a background image
			if(resultCode == RESULT_OK){
				Toast.makeText(_context, R.string.toast_preferences_display_background_loading, Toast.LENGTH_LONG).show();
				Uri selectedImage = imageReturnedIntent.getData();
				_prefs.edit().putString(getString(R.string.pref_v3_display_background_gallery), selectedImage.toString()).commit();
				restartFirstActivity();
			}

			break;
		}
	}

}
