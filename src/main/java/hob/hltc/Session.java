package hob.hltc;

import hob.rdp.ca_virtualchannel;
import hob.rdp.clipboard.RdpSession;

import java.awt.Container;
import java.awt.Frame;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

/**
 * A session of the plugin. Its settings are the profile overlaid by the parameters; it connects to
 * IPADDRESS and IPPORT, or to the server that the load balancer picks, straight or through the
 * gateway (WSPADDRESS, WSPPORT), under SSL when the profile names SSL files, and runs the host's
 * virtual channels in the RDP engine over that connection. c_plugin is told of its states.
 */
class Session extends Settings implements Runnable, LoadBalancerListener {

  private final c_plugin plugin;
  private final Frame root;
  private final ca_virtualchannel[] channels;
  private volatile LoadBalancer balancer;
  private ServerEntry server;
  private int balancerState;
  private volatile Socket socket;
  private volatile boolean connected;
  private volatile boolean closed;

  Session (Hashtable values, c_plugin plugin, Frame root, ca_virtualchannel[] channels) {
    super(values);
    this.plugin = plugin;
    this.root = root;
    this.channels = channels;
  }

  /**
   * Reads the profile (NAME=value lines) from in, puts the parameters over it, tells the plugin that
   * the session started and runs it on a thread of its own. root owns the session's dialogs; the
   * RDP engine stand-in shows nothing in container.
   */
  static void launch (InputStream in, String profile, Hashtable params, PluginCore core, c_plugin plugin, Frame root,
                      Container container, Object parent, ca_virtualchannel[] channels) throws Exception {
    Properties values = new Properties();
    if (in != null) {
      try {
        values.load(in);
      } finally {
        in.close();
      }
    }
    if (params != null)
      values.putAll(params);
    Session session = new Session(values, plugin, root, channels);
    plugin.sessionStarted(session);
    new Thread(session, "session " + profile).start();
  }

  public void run () {
    try {
      Socket socket = connect();
      connected = true;
      RdpSession rdp = new RdpSession(this, root);
      for (int i = 0; i < channels.length; i++)
        rdp.addChannel(channels[i]);
      rdp.open(socket, getValue("IPADDRESS"));
      plugin.notifyState(1);
      rdp.run();
    } catch (Exception ex) {
      if (!closed)
        logError("session failed", ex);
    } finally {
      close();
      plugin.sessionStopped(this);
    }
  }

  /** Ends the session without waiting for it: c_plugin.stop holds the lock that sessionStopped needs. */
  public void close () {
    closed = true;
    LoadBalancer balancer = this.balancer;
    if (balancer != null)
      balancer.cancel();
    try {
      Socket socket = this.socket;
      if (socket != null)
        socket.close();
    } catch (IOException ex) {
    }
    synchronized (this) {
      notifyAll();
    }
  }

  private Socket connect () throws Exception {
    int type = getConnectionType();
    if (type == 1 || type == 3)
      setConnection(open(getValue("WSPADDRESS"), getInt("WSPPORT", -1)));
    // The connection wizard comes here: when the session needs it, it shows its pages (start options,
    // the load balancer's) and hands the pick to setServer.
    if (!showWizard() && getLoadBalancer() != null)
      chooseServer();
    String host = getValue("IPADDRESS");
    int port = getInt("IPPORT", 3389);
    Socket socket = getConnection() == null ? open(host, port) : requestServer(host, port);
    if (isDefined("SSLFILERDP") || isDefined("SSLFILE")) {
      c_initssl_v2 ssl = new c_initssl_v2();
      ssl.loadSettings(null, this, true);
      socket = this.socket = ssl.createSocket(host, port, socket, new String[] { host }, this, () -> root, null, false);
    }
    getServerHistory().add(server == null ? host : server.getKey(), host);
    return socket;
  }

  /** Shows the connection wizard when the session needs it and waits until it is done; true when it ran. */
  private boolean showWizard () throws Exception {
    Wizard wizard = Wizard.open(this, root);
    if (wizard == null)
      return false;
    try {
      synchronized (this) {
        while (!wizard.isDone() && !closed)
          wait();
      }
    } finally {
      wizard.dispose();
    }
    if (closed)
      throw new InterruptedIOException("session closed");
    return true;
  }

  private Socket open (String host, int port) throws IOException {
    Socket socket = new Socket();
    this.socket = socket;
    if (closed)
      throw new InterruptedIOException("session closed");
    socket.connect(new InetSocketAddress(host, port));
    return socket;
  }

  /** The load balancer's own choice: the least loaded server, or the one with the application asked for. */
  private void chooseServer () throws Exception {
    LoadBalancer balancer = getLoadBalancer();
    balancerState = -1;
    startQuery(this);
    int state = awaitBalancer();
    ServerEntry[] servers = balancer.getServers();
    ServerEntry chosen;
    if (balancer.isApplicationMode()) {
      AppEntry[] apps = new AppEntry[servers.length];
      AppEntry app = LoadBalancer.selectApp(apps, LoadBalancer.collectApps(servers, balancer.getApplication(), apps));
      chosen = app == null ? null : app.getServer();
    } else {
      chosen = LoadBalancer.selectServer(servers);
    }
    if (state > 1 || chosen == null)
      throw new IOException("load balancing found no server (" + state + ")");
    setServer(chosen);
  }

  /**
   * Starts the balancer's query: through the gateway when the session has one, else, or with
   * BROADCAST on, by broadcast on LBPORT.
   */
  void startQuery (LoadBalancerListener listener) {
    Connection connection = getConnection();
    if (connection != null && LoadBalancer.isBroadcastOff(this))
      getLoadBalancer().startWsp(listener, connection.getSocket(), -1);
    else
      getLoadBalancer().startBroadcast(listener, getInt("LBPORT", -1));
  }

  /**
   * The gateway's connect request for host and port, unless the wizard's selection page had it
   * answered already (deferred mode); the socket then leads there.
   */
  private Socket requestServer (String host, int port) throws Exception {
    LoadBalancer balancer = getLoadBalancer();
    if (balancer == null)
      balancer = new LoadBalancer(-1, -1, -1, 0, 0, getTrace());
    balancerState = -1;
    if (!balancer.isConnected() && (!balancer.connectTo(host, port, this, this) || awaitBalancer() != 1))
      throw new IOException("the gateway did not connect to " + host + ":" + port);
    return getConnection().getSocket();
  }

  private synchronized int awaitBalancer () throws InterruptedException, IOException {
    while (balancerState == -1 && !closed)
      wait();
    if (closed)
      throw new InterruptedIOException("session closed");
    return balancerState;
  }

  /** The server picked: IPADDRESS and IPPORT lead there, and the server history keeps it under its key. */
  void setServer (ServerEntry server) {
    this.server = server;
    putString("IPADDRESS", server.hostAddress);
    if (server.port > 0)
      putInt("IPPORT", server.port);
  }

  //
  // The load balancer's listener
  //

  public synchronized void onState (LoadBalancer balancer, int state) {
    balancerState = state;
    notifyAll();
  }

  public void onError (LoadBalancer balancer, String message, Throwable ex) {
    System.err.println("load balancing: " + message);
  }

  public void onStatus (String message, String caption) {
  }

  public void onServer (LoadBalancer balancer, ServerEntry server) {
  }

  public void onApplication (LoadBalancer balancer, AppEntry app) {
  }

  public void onApplicationIcon (LoadBalancer balancer, AppEntry app) {
  }

  //
  // Settings as the wizard's pages read them
  //

  /** True until the session connects or is closed: until then its pages may change it. */
  public boolean isReady () {
    return !connected && !closed;
  }

  /** From CONNTYPE: 0 direct, 1 through the gateway (wspsocks), 2 load balancing, 3 load balancing through the gateway (wsplb). */
  public int getConnectionType () {
    return Math.max(0, Arrays.asList("", "wspsocks", "loadbalancing", "wsplb").indexOf(getString("CONNTYPE", "").toLowerCase()));
  }

  /** The load balancer that CONNTYPE asks for, or null. */
  public LoadBalancer getLoadBalancer () {
    if (balancer == null)
      balancer = LoadBalancer.create(this);
    return balancer;
  }

  /** After a change of the settings: the balancer's run ends, the next getLoadBalancer makes a new one. */
  public void refresh () {
    LoadBalancer balancer = this.balancer;
    if (balancer != null)
      balancer.cancel();
    this.balancer = null;
  }

  /** null when missing. */
  public String getValue (String name) {
    return getString(name, null);
  }

  public boolean isValue (String name, String value) {
    return matches(name, value);
  }

  /** A flag is a value that is there, such as _skiplb, set when the user cancels the load balancer's pages. */
  public boolean hasFlag (String name) {
    return isDefined(name);
  }

  public void setFlag (String name) {
    putString(name, "Y");
  }

  /** "" when missing. */
  public String getDisplayValue (String name) {
    return getString(name, "");
  }

  public ServerHistory getServerHistory () {
    return new ServerHistory(this);
  }
}
