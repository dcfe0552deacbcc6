/*
 * Main activity for a full-screen display that stays on and shows over the lock screen. onCreate
 * sets up the window first, then sets the font and layout, and calls the base onCreate last. The
 * overrides give the base class this app's subclasses for the meeting, settings, night screen and
 * register screens. They also supply preset text sizes, an ignore list and the restart intent.
 */
package se.melritix.roomdisplay.v3.start;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;

import se.melritix.roomdisplay.v3.R;
import se.melritix.roomdisplay.v3.library.settings.SettingsStartFragment;
import se.melritix.roomdisplay.v3.library.start.MainV3Activity;
import se.melritix.roomdisplay.v3.meeting.RDMeetingStartFragment;
import se.melritix.roomdisplay.v3.nightscreen.RDNightScreenFragmentActivity;
import se.melritix.roomdisplay.v3.register.RDRegisterFragmentActivity;
import se.melritix.roomdisplay.v3.settings.RDSettingsStartFragment;

public class RDMainV3Activity extends MainV3Activity {
		
	@Override
     @SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) { 
		 // On API 10 and later, all thread policy checks are lifted, so blocking work on this
		 // thread, such as HTTPUtil.doHTTP, is not reported or stopped.
		 if (android.os.Build.VERSION.SDK_INT > 9) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		 }
		
    	// Must come before setContentView, because Android throws if a window feature is requested
    	// after content has been added.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);  //no title bar
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  //fullscreen
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  //keep screen on
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);  //show on lock
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);  //turn screen on
	    
        // API 19 and later get sticky immersive mode, which hides the status and navigation bars;
        // a swipe brings them back only for a short time. API 15 to 18 get low-profile full
        // screen. Older versions rely only on the window flags above.
        if(Build.VERSION.SDK_INT >= 19){
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        else if(Build.VERSION.SDK_INT > 14){
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        
        // The font and layout are set before the base onCreate runs, so both are in place when it
        // starts.
        super.setFont(Typeface.createFromAsset(getAssets(), "fonts/SignikaNegative-Light.ttf"));     	     	
    	setContentView(R.layout.v3_main_start);   //load view
    	super.onCreate(savedInstanceState);    	   	   
    }
	
	@Override 
     protected void addMeetingStartFragment() {         
         _meetingFrag = new RDMeetingStartFragment();          
         // Replaces any fragment in the right-hand frame and tags the new one "Meeting".
         getSupportFragmentManager().beginTransaction().replace(R.id.v3_main_right_frame,_meetingFrag,"Meeting").commit(); 
	}
	
	@Override 
     protected SettingsStartFragment loadSettingsStartFragment(){
         return new RDSettingsStartFragment(); 
	}
		
	@Override
	protected Intent getNightScreen(){
		return new Intent().setClass(_context, RDNightScreenFragmentActivity.class);
	}
	
	@Override
	protected Intent getRegisterIntent(){
		return new Intent().setClass(_context, RDRegisterFragmentActivity.class);
	}
	
    /**
     * Writes fixed text sizes on every call and overwrites any stored value. For example, the
     * clock is always reset to 90 and the event title to 28. Each put is committed on its own.
     */
    @Override
    protected void loadPreSettings(){
   	 	//Preset sizes
   	 	_prefs.edit().putInt(getString(R.string.pref_v3_size_clock), 90).commit();
   	 	_prefs.edit().putInt(getString(R.string.pref_v3_size_date), 36).commit();
   	 	_prefs.edit().putInt(getString(R.string.pref_v3_size_roomname), 75).commit();
   	 	_prefs.edit().putInt(getString(R.string.pref_v3_size_event_status), 36).commit();
   	 	_prefs.edit().putInt(getString(R.string.pref_v3_size_event_time), 36).commit();
   	 	_prefs.edit().putInt(getString(R.string.pref_v3_size_event_title), 28).commit();
   	 	_prefs.edit().putInt(getString(R.string.pref_v3_size_event_organizer), 22).commit();   	 	
   	 	_prefs.edit().putInt(getString(R.string.pref_v3_size_event_duration), 22).commit();
   	 	_prefs.edit().putInt(getString(R.string.pref_v3_size_nomeeting), 80).commit();
    }
	
	@Override 
     public ArrayList<String> getIgnoreList(){
   	 	// Builds a new list on every call with three entries, so callers can change it without
   	 	// affecting later calls.
   	 	ArrayList<String> ignore = new ArrayList<String>();
   	 	ignore.add("SMTP");
   	 	ignore.add("Alerts");
   	 	ignore.add("GCALAPI");
   	 	return ignore;
	} 
	
	@Override
	protected Intent getRestartIntent(){
		// Same restart action as the night screen and register screens.
		return new Intent(getApplicationContext().getString(R.string.SettingsRestartReciever));
	}
}
