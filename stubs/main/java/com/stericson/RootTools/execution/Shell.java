package com.stericson.RootTools.execution;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for RootTools' root shell. Nothing is run on this machine: every command line it is
 * given is kept in memory (commands()) and appended to the file named by the system property
 * roottools.log (default: roottools-commands.log in java.io.tmpdir), one line each.
 */
public class Shell {
	private static final List<String> COMMANDS = Collections.synchronizedList(new ArrayList<String>());

	public Command add(Command command) throws IOException {
		String name = System.getProperty("roottools.log", new File(System.getProperty("java.io.tmpdir"), "roottools-commands.log").getPath());
		FileWriter out = new FileWriter(name, true);
		try {
			for(String line : command.getCommand()) {
				COMMANDS.add(line);
				out.write(line + "\n");
			}
		} finally {
			out.close();
		}
		command.finish();
		return command;
	}

	/**
	 * The command lines given to any shell so far, oldest first.
	 */
	public static List<String> commands() {
		return new ArrayList<String>(COMMANDS);
	}
}
