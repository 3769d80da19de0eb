package hob.hltc;

import hob.cuc.ConfigStore;
import hob.cuc.TraceLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Hashtable;

/**
 * The settings of a session: the NAME=value parameters that the caller gives (profile and
 * parameters), the values kept for this session, and the user's config store, user.properties in
 * the home folder.
 */
public class Settings {

  private final Hashtable values;
  private final Hashtable session = new Hashtable();
  private TraceLog trace;
  private Connection connection;

  /** The session's connection to the gateway. */
  static final class Connection {
    private final Socket socket;

    Connection (Socket socket) {
      this.socket = socket;
    }

    Socket getSocket () {
      return socket;
    }
  }

  /** values: names to texts (a Properties will do). */
  public Settings (Hashtable values) {
    this.values = values;
  }

  public String getString (String name, String def) {
    Object value = values.get(name);
    return value == null ? def : value.toString();
  }

  /** null when missing. */
  public String getString (String name) {
    return getString(name, null);
  }

  public String getParameter (String name, String def) {
    return getString(name, def);
  }

  /** def when missing or not a number. */
  public int getInt (String name, int def) {
    try {
      return Integer.parseInt(getString(name, "").trim());
    } catch (NumberFormatException ex) {
      return def;
    }
  }

  public boolean isDefined (String name) {
    return values.containsKey(name);
  }

  public boolean hasValue (String name) {
    return getString(name, "").length() > 0;
  }

  public boolean matches (String name, String value) {
    return getString(name, "").equalsIgnoreCase(value);
  }

  /** yes, true, on or 1. */
  public boolean isEnabled (String name) {
    String value = getString(name, "").toLowerCase();
    return value.equals("yes") || value.equals("true") || value.equals("on") || value.equals("1");
  }

  public boolean getBoolean (String name) {
    return isEnabled(name);
  }

  public void putString (String name, String value) {
    values.put(name, value);
  }

  public void putText (String name, String value) {
    putString(name, value);
  }

  public void putInt (String name, int value) {
    putString(name, String.valueOf(value));
  }

  public void putBoolean (String name, boolean value) {
    putString(name, String.valueOf(value));
  }

  /** True for a parameter set to Y, YES, TRUE or 1, in any case. */
  public boolean getFlag (String name) {
    String value = getString(name, "");
    return value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("YES") || value.equalsIgnoreCase("TRUE") || value.equals("1");
  }

  /** The configuration comes from the resources (parameter CENTRALLYMANAGED). */
  public boolean isCentrallyManaged () {
    return getFlag("CENTRALLYMANAGED");
  }

  /** HOMEDIR, else the user's home folder. */
  public String getHomeDir () {
    return getString("HOMEDIR", System.getProperty("user.home"));
  }

  /** The folder that relative paths start from, the home folder. */
  public String getPathContext () {
    return getHomeDir();
  }

  public InputStream openResource (String name) throws FileNotFoundException {
    InputStream in = Settings.class.getResourceAsStream("/" + name);
    if (in == null)
      throw new FileNotFoundException(name);
    return in;
  }

  /** A Java system property; the flag is not used here. */
  public String getProperty (String name, boolean flag) {
    return System.getProperty(name);
  }

  public void logError (String message, Exception e) {
    System.err.println(message + ": " + e);
  }

  public String getSessionValue (String name) {
    return (String) session.get(name);
  }

  public void setSessionValue (String name, String value) {
    session.put(name, value);
  }

  public ConfigStore openConfig (boolean readOnly) throws IOException {
    return new ConfigStore(new File(getHomeDir(), "user.properties"), readOnly);
  }

  /** The trace log (standard error) when TRACE is enabled, else null. */
  public synchronized TraceLog getTrace () {
    if (trace == null && isEnabled("TRACE"))
      trace = new TraceLog(System.err);
    return trace;
  }

  void setConnection (Socket socket) {
    connection = new Connection(socket);
  }

  Connection getConnection () {
    return connection;
  }
}
