/*
 * Restart receiver whose intent explicitly targets RDMainV3Activity, so a restart opens this app's
 * main screen.
 */
package se.melritix.roomdisplay.v3.settings;

import android.content.Context;
import android.content.Intent;

import se.melritix.roomdisplay.v3.library.settings.SettingsRestartReciever;
import se.melritix.roomdisplay.v3.start.RDMainV3Activity;

public class RDSettingsRestartReciever extends SettingsRestartReciever
{
	@Override
	protected Intent getIntent(Context context){
		return new Intent(context, RDMainV3Activity.class);
	}
}
