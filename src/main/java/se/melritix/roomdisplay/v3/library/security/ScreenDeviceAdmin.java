/*
 * Static helpers around DevicePolicyManager for MainV3Activity. They ask the user to make this app
 * a device admin, lock the screen behind a PIN, clear that PIN and check whether admin is active.
 * Every failure is passed to main.addLog and swallowed, so none of them throws.
 */
package se.melritix.roomdisplay.v3.library.security;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import se.melritix.roomdisplay.v3.library.R;
import se.melritix.roomdisplay.v3.library.settings.PreferenceWrapper;
import se.melritix.roomdisplay.v3.library.start.MainV3Activity;

public class ScreenDeviceAdmin
{
	public static void startDeviceAdminRequest(MainV3Activity main, ComponentName reciever)
	{
		Intent activateDeviceAdminIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		activateDeviceAdminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, reciever);
		activateDeviceAdminIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
				main.getString(R.string.label_preferences_summary_lock_deviceadmin_description));
		// The outcome comes back to main's onActivityResult with request code 102.
		main.startActivityForResult(activateDeviceAdminIntent, 102);
	}

	public static void doScreenLock(MainV3Activity main)
	{
		try
		{
			DevicePolicyManager mDPM = (DevicePolicyManager) main
					.getSystemService(Context.DEVICE_POLICY_SERVICE);
			// The device is locked only when the password reset reports success. The unlock code is
			// the setting pref_v3_lock_code (a settings file can carry it), by default 0000.
			String code = PreferenceWrapper.getString(PreferenceManager.getDefaultSharedPreferences(main), "pref_v3_lock_code", "0000");
			if (mDPM.resetPassword(code, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY))
			{
				mDPM.lockNow();
			}
		}
		catch (Exception err)
		{
			main.addLog(err);
		}
	}

	public static void removeScreenLock(MainV3Activity main)
	{
		try
		{
			DevicePolicyManager mDPM = (DevicePolicyManager) main
					.getSystemService(Context.DEVICE_POLICY_SERVICE);
			// An empty password removes the entry requirement set by doScreenLock; any failure is
			// only logged.
			mDPM.resetPassword("", DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
		}
		catch (Exception err)
		{
			main.addLog(err);
		}
	}

	public static boolean isAdmin(MainV3Activity main
			, ComponentName reciever)
	{
		// Stays false when the service lookup or the check throws.
		boolean result = false;
		try
		{
			DevicePolicyManager mDPM = (DevicePolicyManager) main
					.getSystemService(Context.DEVICE_POLICY_SERVICE);
			result = mDPM.isAdminActive(reciever);
		}
		catch (Exception err)
		{
			main.addLog(err);
		}
		return result;
	}
}
