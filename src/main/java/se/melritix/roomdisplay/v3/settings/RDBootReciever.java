/*
 * Reuses the parent receiver's start logic, but calls it only when the stored start-at-boot
 * preference is true; otherwise the broadcast is ignored.
 */
package se.melritix.roomdisplay.v3.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import se.melritix.roomdisplay.v3.R;
import se.melritix.roomdisplay.v3.library.settings.PreferenceWrapper;

/**
 * Starts the display after BOOT_COMPLETED when "start at boot" is on.
 */
public class RDBootReciever extends RDSettingsRestartReciever
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// A preference that was never set counts as false, so nothing starts until it is turned
		// on.
		if (PreferenceWrapper.getBoolean(prefs, context.getString(R.string.pref_v3_startatboot), false))
			super.onReceive(context, intent);
	}
}
