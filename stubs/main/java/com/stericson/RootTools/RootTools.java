package com.stericson.RootTools;

import com.stericson.RootTools.execution.Shell;

/**
 * Stand-in for the RootTools library (no served registry has it). A device's root shell is not
 * rebuilt here: root is reported only when the system property roottools.root is "true", and the
 * shell records the commands it is given instead of running them (see Shell).
 */
public class RootTools {

	public static boolean isRootAvailable() {
		return Boolean.getBoolean("roottools.root");
	}

	/**
	 * A root shell is refused, as on a device without su, when root is not available.
	 */
	public static Shell getShell(boolean root) throws Exception {
		if(root && !isRootAvailable()) throw new Exception("Root access denied");
		return new Shell();
	}
}
