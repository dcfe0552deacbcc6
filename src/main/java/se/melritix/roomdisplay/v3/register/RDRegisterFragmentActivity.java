/*
 * Register screen whose only change is a restart intent with the action named by the
 * SettingsRestartReciever string resource.
 */
package se.melritix.roomdisplay.v3.register;

import android.content.Intent;

import se.melritix.roomdisplay.v3.R;
import se.melritix.roomdisplay.v3.library.register.RegisterFragmentActivity;

public class RDRegisterFragmentActivity extends RegisterFragmentActivity {

	@Override
	protected Intent getRestartIntent(){
		return new Intent(getApplicationContext().getString(R.string.SettingsRestartReciever));
	}
	
}
