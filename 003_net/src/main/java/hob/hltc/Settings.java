package hob.hltc;

import hob.cuc.TraceLog;

import java.net.Socket;
import java.util.Hashtable;

/** The settings of a session (profile and parameters), by name. */
public class Settings {

  private final Hashtable values;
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

  /** values: names to texts. */
  public Settings (Hashtable values) {
    this.values = values;
  }

  public String getString (String name, String def) {
    Object value = values.get(name);
    return value == null ? def : value.toString();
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
