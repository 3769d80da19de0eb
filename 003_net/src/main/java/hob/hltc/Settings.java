package hob.hltc;

import hob.cuc.ConfigStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The settings of a connection: the NAME=value parameters that the caller gives, the values kept
 * for this session, and the user's config store, user.properties in the home folder.
 */
public class Settings {

	private final Properties parameters;
	private final Hashtable session = new Hashtable();

	public Settings(Properties parameters) {
		this.parameters = parameters;
	}

	public String getParameter(String name, String defaultValue) {
		return parameters.getProperty(name, defaultValue);
	}

	/** True for a parameter set to Y, YES, TRUE or 1, in any case. */
	public boolean getFlag(String name) {
		String value = getParameter(name, "");
		return value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("YES") || value.equalsIgnoreCase("TRUE") || value.equals("1");
	}

	/** The configuration comes from the resources (parameter CENTRALLYMANAGED). */
	public boolean isCentrallyManaged() {
		return getFlag("CENTRALLYMANAGED");
	}

	/** HOMEDIR, else the user's home folder. */
	public String getHomeDir() {
		return getParameter("HOMEDIR", System.getProperty("user.home"));
	}

	/** The folder that relative paths start from, the home folder. */
	public String getPathContext() {
		return getHomeDir();
	}

	public InputStream openResource(String name) throws FileNotFoundException {
		InputStream in = Settings.class.getResourceAsStream("/" + name);
		if (in == null) {
			throw new FileNotFoundException(name);
		}
		return in;
	}

	/** A Java system property; the flag is not used here. */
	public String getProperty(String name, boolean flag) {
		return System.getProperty(name);
	}

	public void logError(String message, Exception e) {
		System.err.println(message + ": " + e);
	}

	public String getSessionValue(String name) {
		return (String) session.get(name);
	}

	public void setSessionValue(String name, String value) {
		session.put(name, value);
	}

	public ConfigStore openConfig(boolean readOnly) throws IOException {
		return new ConfigStore(new File(getHomeDir(), "user.properties"), readOnly);
	}
}
