package hob.hltc;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

/** A server that answered a load-balancing query, with its load and published applications. */
public class ServerEntry {

  public final InetAddress address;
  public String hostAddress;
  public int port;
  public int protocol;
  public int queryPort = -1;
  public int load = -1;
  public int sessions;
  public int maxSessions;
  public int freeSessions;
  public int flags;
  public int status;
  public int priority;
  public int priorityMin;
  public int priorityMax;
  public String comment;
  public String description;
  public String netbiosName;
  public String version;
  public String domain;
  public boolean ambiguous;
  Vector applications;
  private final Vector iconQueue = new Vector();
  Socket querySocket;

  ServerEntry (InetAddress address) {
    this.address = address;
  }

  public String getAddressText () {
    return port > 0 ? hostAddress + ":" + port : hostAddress;
  }

  /** The NETBIOS name, with the address when another server has the same name. */
  public String getLabel () {
    if (netbiosName == null)
      return getAddressText();
    return ambiguous ? netbiosName + " (" + getAddressText() + ")" : netbiosName;
  }

  public String getName () {
    return getLabel();
  }

  /** The load in percent. */
  public int getLoad () {
    return load / 100;
  }

  /** The load, 0 to 10000, as the choice compares it. */
  public int getRating () {
    return load;
  }

  /** What the server history keeps the server under: its NETBIOS name, else its address. */
  public String getKey () {
    return netbiosName == null ? hostAddress : netbiosName;
  }

  public boolean hasUuid () {
    return netbiosName != null;
  }

  public String getUuid () {
    return netbiosName;
  }

  /** The sessions that are neither active nor free. */
  public int getDisconnectedSessions () {
    return Math.max(0, maxSessions - sessions - freeSessions);
  }

  boolean isSameServer (ServerEntry other) {
    return hostAddress.equals(other.hostAddress) && port == other.port;
  }

  /** Adds the application unless one of that name is there; it then belongs to this server. */
  synchronized boolean addApplication (AppEntry app) {
    if (applications == null)
      applications = new Vector();
    else if (findApplication(app.name) != null)
      return false;
    app.server = this;
    applications.addElement(app);
    return true;
  }

  /** The application of that name; with an empty name the first one. */
  public synchronized AppEntry findApplication (String name) {
    for (int i = 0; applications != null && i < applications.size(); i++) {
      AppEntry app = (AppEntry) applications.elementAt(i);
      if (name.equals("") || name.equals(app.name))
        return app;
    }
    return null;
  }

  /** null when the server reported none. */
  public synchronized AppEntry[] getApplications () {
    if (applications == null)
      return null;
    AppEntry[] apps = new AppEntry[applications.size()];
    applications.copyInto(apps);
    return apps;
  }

  //
  // Icon queries: one connection at a time works off the queue.
  //

  /** Queues the application; true when the queue was empty, so a query must be started. */
  synchronized boolean queueIconQuery (AppEntry app) {
    iconQueue.addElement(app);
    return iconQueue.size() == 1;
  }

  /** The application whose icons are to be queried next over socket, or null when none is left. */
  synchronized AppEntry nextIconQuery (Socket socket) {
    querySocket = socket;
    return iconQueue.isEmpty() ? null : (AppEntry) iconQueue.firstElement();
  }

  synchronized void iconQueryDone () {
    iconQueue.removeElementAt(0);
  }

  synchronized void releaseQuerySocket (Socket socket) {
    if (querySocket == socket)
      querySocket = null;
  }
}
