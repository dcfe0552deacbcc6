package com.stericson.RootTools.goget;

import java.util.ArrayList;

import com.stericson.RootTools.execution.Command;

/**
 * Stand-in: builds one Android shell command per stock launcher package, to turn the launchers
 * on or off (with them off, this app is the only home screen).
 */
public class LauncherTools {
	private static final String[] LAUNCHERS = { "com.android.launcher", "com.android.launcher3", "com.google.android.launcher" };

	public static ArrayList<Command> enableList() {
		return list("pm enable ");
	}

	public static ArrayList<Command> disableList() {
		return list("pm disable ");
	}

	private static ArrayList<Command> list(String action) {
		ArrayList<Command> commands = new ArrayList<Command>();
		for(String launcher : LAUNCHERS) commands.add(new Command(0, action + launcher));
		return commands;
	}
}
