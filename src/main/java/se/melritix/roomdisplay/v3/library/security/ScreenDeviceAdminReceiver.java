/*
 * A device admin receiver whose onEnabled does nothing when admin rights are granted.
 */
package se.melritix.roomdisplay.v3.library.security;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenDeviceAdminReceiver extends DeviceAdminReceiver
{
	@Override
	public void onEnabled(Context context, Intent intent)
	{
	}
}
