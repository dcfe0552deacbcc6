package com.stericson.RootTools.execution;

/**
 * Stand-in for RootTools' Command: the shell command lines to run, in order. It is finished
 * once a Shell has taken it.
 */
public class Command {
	private final String[] _command;
	private boolean _finished;

	public Command(int id, String... command) {
		_command = command;
	}

	public String[] getCommand() {
		return _command;
	}

	public boolean isFinished() {
		return _finished;
	}

	void finish() {
		_finished = true;
	}
}
