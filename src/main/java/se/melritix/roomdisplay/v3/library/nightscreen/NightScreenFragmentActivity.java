/*
 * Runs a dimmed, full-screen night screen that stays on above the lock screen until a tap or a set
 * end time. onCreate sets up the window, takes a screen wake lock, reads the end time and posts a
 * check that repeats every minute through mHandler. A tap on the layout or the button, or the
 * check reaching the end time, cancels the pending check and calls goBack. goBack sends a restart
 * broadcast and finishes the activity. The wake lock is released in setLight or onDestroy.
 * Subclasses can change the font, the exit action and the broadcast.
 */
package se.melritix.roomdisplay.v3.library.nightscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.util.Date;

import se.melritix.roomdisplay.v3.library.R;
import se.melritix.roomdisplay.v3.library.calendar.ClockUtil;
import se.melritix.roomdisplay.v3.library.settings.PreferenceWrapper;

public class NightScreenFragmentActivity extends FragmentActivity {
	protected SharedPreferences _prefs;
	private String _endtime;
    protected Typeface _font;
	private PowerManager.WakeLock _wakeLock;
	private Context _context;
	
	private Handler mHandler = new Handler();

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		_context = this;
	    super.onCreate(savedInstanceState);
	    // A window feature has to be requested before setContentView, or Android throws.
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// API 19 and above get sticky immersive mode, API 15 to 18 get low-profile full screen,
		// and older versions keep the default bars.
		if(android.os.Build.VERSION.SDK_INT>=19) {
			this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}else{
			if(android.os.Build.VERSION.SDK_INT>14) {
				this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);
			}
	    }		
		PowerManager mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
	    // ON_AFTER_RELEASE keeps the screen on briefly after release, and a failed acquire is
	    // ignored.
	    _wakeLock = mgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE,"DoNotDimScreen");
	  	
        try{
			_wakeLock.acquire();
		}catch(Exception err){}
        
		WindowManager.LayoutParams param = this.getWindow().getAttributes();
		// 0.1 sets this window to about ten percent of full brightness.
		param.screenBrightness = 0.1f;

		this.getWindow().setAttributes(param);
		
	    this.setContentView(R.layout.v3_nightscreen);
    	_prefs  = PreferenceManager.getDefaultSharedPreferences(this);
	    // An unset end time falls back to "00:00".
	    _endtime = PreferenceWrapper.getString(_prefs, getString(R.string.pref_v3_night_endtime), "00:00");
	    setFont();
	    
	    Button goBack = (Button)findViewById(R.id.buttonGetBack);
	    if(_font!=null){
	    	goBack.setTypeface(_font);
	    }
	    View mainLayout = findViewById(R.id.nightscreenmain);
	    mainLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mHandler.removeCallbacks(mUpdateEvent);
				goBack();
			}
		});
	    
	    goBack.setOnClickListener(
	    		new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mHandler.removeCallbacks(mUpdateEvent);
						goBack();
					}
				});
	    
	    mHandler.removeCallbacks(mUpdateEvent);
		// The first end-time check comes one minute after creation.
		mHandler.postDelayed(mUpdateEvent, 60000);
	}
	
	/**
	 * However the screen ends (a tap, back or the system), the check stops and the screen lock is
	 * let go.
	 */
	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(mUpdateEvent);
		if(_wakeLock.isHeld()) _wakeLock.release();
		super.onDestroy();
	}

	protected void setFont(){
		 // The base version leaves _font null, so the button keeps its default typeface.
		 _font = null; 	
	}
	
	protected void setLight(){
		WindowManager.LayoutParams param = this.getWindow().getAttributes();
		// Brightness returns to full before leaving, so the next screen is not dim.
		param.screenBrightness = 1f;
		this.getWindow().setAttributes(param);
		try{
			if(_wakeLock!=null){
				_wakeLock.release();
			}
		}catch(Exception err){}  
	}
	
	// Checks once a minute whether the night period has ended
	private Runnable mUpdateEvent = new Runnable() {
		public void run() {
			String nowTime = ClockUtil.getTime(new Date());
			// A plain string equality, so only a check that falls within the end minute ends the
			// night screen.
			if(nowTime.equals(_endtime)){
				setLight();
				goBack();
			}else{
				mHandler.removeCallbacks(mUpdateEvent);
				mHandler.postDelayed(mUpdateEvent, 60000);
			}
		}
	};

	protected void goBack(){
		restartFirstActivity();
	}

private void restartFirstActivity() {
	Intent intent = getRestartIntent();
	// The broadcast action comes from getRestartIntent, and finish then closes this screen.
	_context.sendBroadcast(intent);
	finish();
}

protected Intent getRestartIntent(){
	return new Intent("se.melritix.roomdisplay.v3.library.SettingsRestartReciever");
}
}
