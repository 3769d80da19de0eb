package hob.cuc;

import java.io.File;

/**
 * Paths and folders of the program.
 */
public final class base {

	/** The paths are worked out when asked for: nothing to set up. */
	public static void init() {
	}

	/** path itself when it is absolute, else path under the folder context. */
	public static String resolvePath(String path, String context) {
		return (new File(path).isAbsolute() || context == null) ? path : new File(context, path).getPath();
	}

	/** The user's own configuration folder, the home folder. */
	public static String getLocalConfigDir() {
		return System.getProperty("user.home");
	}
}
