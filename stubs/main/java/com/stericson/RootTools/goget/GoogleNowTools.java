package com.stericson.RootTools.goget;

import com.stericson.RootTools.execution.Command;

/**
 * Stand-in: builds the Android shell commands that turn the Google app (Google Now) on or off.
 */
public class GoogleNowTools {
	private static final String PACKAGE = "com.google.android.googlequicksearchbox";

	public static Command enable() {
		return new Command(0, "pm enable " + PACKAGE);
	}

	public static Command disable() {
		return new Command(0, "pm disable " + PACKAGE);
	}
}
