/*
 * Settings start fragment that reports RDScreenDeviceAdminReceiver, built with _main as its
 * context, as the device admin component.
 */
package se.melritix.roomdisplay.v3.settings;

import android.content.ComponentName;

import se.melritix.roomdisplay.v3.library.settings.SettingsStartFragment;
import se.melritix.roomdisplay.v3.security.RDScreenDeviceAdminReceiver;

public class RDSettingsStartFragment extends SettingsStartFragment {

	@Override
	protected ComponentName getDeviceAdminComponent() {
		return new ComponentName(_main, RDScreenDeviceAdminReceiver.class);
	}
}
