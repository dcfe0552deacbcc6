/*
 * Typed SharedPreferences reads that do not throw. If the stored value cannot be read as the asked
 * type, for example a string stored where getInt is called, the fallback is written over it with a
 * synchronous commit. The fallback is returned, so later reads of that key succeed.
 */
package se.melritix.roomdisplay.v3.library.settings;

import android.content.SharedPreferences;

public class PreferenceWrapper
{
	public static String getString(SharedPreferences pref, String name, String fallback)
	{
		String result = fallback;
		try
		{
			result = pref.getString(name, fallback);
		}
		catch (Exception e)
		{
			// Overwrites the stored value of the wrong type; result still holds the fallback.
			pref.edit().putString(name, fallback).commit();
		}
		return result;
	}

	public static boolean getBoolean(SharedPreferences pref, String name, boolean fallback)
	{
		boolean result = fallback;
		try
		{
			result = pref.getBoolean(name, fallback);
		}
		catch (Exception e)
		{
			pref.edit().putBoolean(name, fallback).commit();
		}
		return result;
	}

	public static int getInt(SharedPreferences pref, String name, int fallback)
	{
		int result = fallback;
		try
		{
			result = pref.getInt(name, fallback);
		}
		catch (Exception e)
		{
			pref.edit().putInt(name, fallback).commit();
		}
		return result;
	}

	public static float getFloat(SharedPreferences pref, String name, float fallback)
	{
		float result = fallback;
		try
		{
			result = pref.getFloat(name, fallback);
		}
		catch (Exception e)
		{
			pref.edit().putFloat(name, fallback).commit();
		}
		return result;
	}
}
