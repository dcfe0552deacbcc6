/*
 * Night screen that uses a light font from the assets and a restart intent whose action is the
 * SettingsRestartReciever string resource.
 */
package se.melritix.roomdisplay.v3.nightscreen;

import android.content.Intent;
import android.graphics.Typeface;

import se.melritix.roomdisplay.v3.R;
import se.melritix.roomdisplay.v3.library.nightscreen.NightScreenFragmentActivity;

public class RDNightScreenFragmentActivity extends NightScreenFragmentActivity {
	
	@Override   
	protected void setFont(){
		_font = Typeface.createFromAsset(getAssets(), "fonts/SignikaNegative-Light.ttf");
	}
	
	@Override
	protected Intent getRestartIntent(){
		// Same action string that RDRegisterFragmentActivity and RDMainV3Activity use for their
		// restart intents.
		return new Intent(getApplicationContext().getString(R.string.SettingsRestartReciever));
	}
}
