package hob.hltc;

/** A published application that a server reported, with its icons once they were queried. */
public class AppEntry {

  public String name;
  public String path;
  public String parameters;
  public int priority;
  public int priorityMin;
  public int priorityMax;
  public byte[] iconData;
  public byte[] maskData;
  public String[] aliases;
  ServerEntry server;

  public String getName () {
    return name;
  }

  public ServerEntry getServer () {
    return server;
  }

  public int getDisconnectedSessions () {
    return server.getDisconnectedSessions();
  }
}
