/*
 * Waits 10 seconds after each broadcast and then checks connectivity. If the device is on Wi-Fi or
 * not connected and NetworkUtil.getConnectivityStatusBool reports false, it takes one recovery
 * step on Wi-Fi. The step reached is kept in the "wifi_status" shared preference, so each failing
 * run moves one step further: disable, enable, reconnect, reassociate, and then back to the start.
 * onReceive schedules a WifiTimerTask, which calls doFix on the timer thread and then cancels that
 * timer.
 */
package se.melritix.roomdisplay.v3.library.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import java.util.Timer;
import java.util.TimerTask;

import se.melritix.roomdisplay.v3.library.R;
import se.melritix.roomdisplay.v3.library.settings.PreferenceWrapper;

public class WifiFixerReciever extends BroadcastReceiver{
	private Timer _timer;
	private WifiTimerTask _wifiTimerTask;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// When this preference is true the broadcast is ignored and no timer is created.
		Boolean noInternetCheck = PreferenceWrapper.getBoolean(_prefs, context.getString(R.string.pref_v3_no_internet_check), false);
		if (!noInternetCheck){
			_timer = new Timer();
			_wifiTimerTask = new WifiTimerTask(context);
			_timer.schedule(_wifiTimerTask, 10000); //10s before doing internet connectivity fixes
		}
	}

	private void doFix(Context context){
		
		SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// Read again here so that a change made during the 10-second delay still applies.
		Boolean noInternetCheck = PreferenceWrapper.getBoolean(_prefs, context.getString(R.string.pref_v3_no_internet_check), false);
		String wifi_status = PreferenceWrapper.getString(_prefs, "wifi_status", "");
		
		int conn = NetworkUtil.getConnectivityStatus(context);
		if (!noInternetCheck){
			try {
				// Other connection types, such as mobile data, are left alone and the stored step
				// is unchanged.
				if ((conn == NetworkUtil.TYPE_NOT_CONNECTED) || (conn == NetworkUtil.TYPE_WIFI)){
					try {
						if (NetworkUtil.getConnectivityStatusBool(context)){
							// A good connection clears the stored step, so the next failure starts
							// again from disabling Wi-Fi.
							_prefs.edit().putString("wifi_status", "").commit();
						}else{
							WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
							// Each run takes exactly one step and saves the next state before
							// acting. For example, a stored "" writes "disable" and turns Wi-Fi
							// off. The next failing run sees "disable", writes "enabled" and turns
							// Wi-Fi back on.
							if (wifi_status.equals("")){
								try {
									_prefs.edit().putString("wifi_status", "disable").commit();
									wifi.setWifiEnabled(false);
								}catch (Exception e){}
							}else if (wifi_status.equals("disable")){
								try {
									_prefs.edit().putString("wifi_status", "enabled").commit();
									wifi.setWifiEnabled(true);
								}catch (Exception e){}
							}else if (wifi_status.equals("enabled")){
								try {
									_prefs.edit().putString("wifi_status", "reconnect").commit();
									wifi.reconnect();
								}catch (Exception e){}
							}else if (wifi_status.equals("reconnect")){
								try {
									_prefs.edit().putString("wifi_status", "reassociate").commit();
									wifi.reassociate();
								}catch (Exception e){}
							}else{
								// Any other value, including "reassociate" left by the fourth
								// step, resets the state to "" and enables Wi-Fi, which restarts
								// the cycle.
								try {
									_prefs.edit().putString("wifi_status", "").commit();
									wifi.setWifiEnabled(true);
								}catch (Exception e){}
							}
						}
					}catch (Exception e){
						
					}				
					
				}
			}catch (Exception e){
				
			}
		}
				
	}
	
	/**
	 * Inner class, so it can reach the receiver's doFix and _timer. It keeps the context received
	 * by onReceive for the delayed run.
	 */
	class WifiTimerTask extends TimerTask
	{
	   private Context _context;
	   public WifiTimerTask(Context context)
	   {
		   _context = context;
	   }
	   
	   @Override
	   public void run()
	   {
		   doFix(_context);
		   // The timer that fired this once ends its thread with it.
		   if (_timer != null) _timer.cancel();
	   }
	}
		
}
