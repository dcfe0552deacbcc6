/*
 * Empty subclass of ScreenDeviceAdminReceiver that RDSettingsStartFragment names as its device
 * admin component.
 */
package se.melritix.roomdisplay.v3.security;

import se.melritix.roomdisplay.v3.library.security.ScreenDeviceAdminReceiver;

public class RDScreenDeviceAdminReceiver extends ScreenDeviceAdminReceiver{

}
