package com.stericson.RootTools.goget;

import com.stericson.RootTools.execution.Command;

/**
 * Stand-in: builds the Android shell commands that reboot or power off the device.
 */
public class PowerTools {
	public static Command reboot() {
		return new Command(0, "reboot");
	}

	public static Command powerOff() {
		return new Command(0, "reboot -p");
	}
}
