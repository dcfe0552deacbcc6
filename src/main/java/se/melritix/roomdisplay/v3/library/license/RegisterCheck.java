package se.melritix.roomdisplay.v3.library.license;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Observable;

/**
 * Checks a stored licence key with the licence server off the main thread. Only the server's
 * refusal notifies the observers (on the main thread), who then revoke the registration; no
 * answer or a malformed one leaves the registration as it is.
 */
public class RegisterCheck extends Observable {

	public void doRegisterCheck(final String key, Context context) {
		final Context appContext = context.getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				if(OnlineLicenseManager.isRefusal(OnlineLicenseManager.ask(appContext, "check", key))) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							setChanged();
							notifyObservers();
						}
					});
				}
			}
		}, "RegisterCheck").start();
	}
}
