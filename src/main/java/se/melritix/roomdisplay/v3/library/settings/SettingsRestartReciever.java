/*
 * Relaunches the app from any broadcast it receives: it starts the activity from getIntent as the
 * only activity in a new task, kept out of the recents list.
 */
package se.melritix.roomdisplay.v3.library.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import se.melritix.roomdisplay.v3.library.start.MainV3Activity;

public class SettingsRestartReciever extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent restartIntent = getIntent(context);
		// NEW_TASK is needed because a receiver's context is not an Activity; together with it,
		// CLEAR_TASK removes the old task's activities.
		restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(restartIntent);
	}

	protected Intent getIntent(Context context)
	{
		return new Intent(context, MainV3Activity.class);
	}
}
