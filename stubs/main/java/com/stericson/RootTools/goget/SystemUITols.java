package com.stericson.RootTools.goget;

import com.stericson.RootTools.execution.Command;

/**
 * Stand-in: builds the Android shell commands that start or stop the system UI (status and
 * navigation bars).
 */
public class SystemUITols {
	public static Command enable() {
		return new Command(0, "am startservice -n com.android.systemui/.SystemUIService");
	}

	public static Command disable() {
		return new Command(0, "service call activity 42 s16 com.android.systemui");
	}
}
