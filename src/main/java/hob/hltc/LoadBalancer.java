/*
 * Finds load-balanced servers in one of three ways: a UDP broadcast to every IPv4 subnet, UDP to a
 * shuffled host list, or a query over a gateway TCP socket. It parses the tagged replies into
 * ServerEntry and AppEntry objects and reports them to a LoadBalancerListener. A start method
 * fixes the mode and the deadline and starts a receiver thread that runs run(), while sending and
 * icon queries go through TaskRunner into dispatchTask. Results reach the listener only through
 * the post methods, which queue events that handleEvent delivers. After cancel, handleEvent drops
 * every event except the finished one. The state field goes from -2 (idle) to -1 (running) to a
 * result, and handleEvent puts it back to -2, so a new run can only start after the finished event
 * is delivered.
 */
package hob.hltc;

import hob.awt.EventDispatcher;
import hob.awt.QueuedEvent;
import hob.cuc.BufferedInput;
import hob.cuc.ByteReader;
import hob.cuc.ByteWriter;
import hob.cuc.EventTarget;
import hob.cuc.Network;
import hob.cuc.TraceInputStream;
import hob.cuc.TraceLog;
import hob.cuc.TraceOutputStream;
import hob.cuc.Utils;
import hob.tasks.TaskHandler;
import hob.tasks.TaskRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * TaskHandler serves the send and icon tasks, EventTarget delivers queued listener events, and
 * Runnable is the receiver thread.
 */
public class LoadBalancer implements TaskHandler, EventTarget, Runnable {

  //
  // Timeouts
  //

  private final int overallTimeout;
  /**
   * Milliseconds the UDP loop keeps waiting after the latest accepted reply; -1 disables this, and
   * then only the overall deadline ends the run.
   */
  private final int responseTimeout;
  /**
   * Milliseconds between a request round and its resend; -1 means no resend.
   */
  private final int resendTimeout;
  /**
   * Request rounds sent in this run. With maxResends 1 the request goes out at most twice: once at
   * once and once after resendTimeout.
   */
  private int resendCount;
  private final int maxResends;
  /**
   * Grace period after every listed host has answered, used only when an application name is set;
   * without a name runUdp uses 0 and ends right after the last answer.
   */
  private final int quickTimeout;

  //
  // Internal state
  //

  private TraceLog log;
  private String appName;
  private String userName;
  private String password;

  //
  // Hosts mode fields
  //

  private int state;
  private int result = -2;
  /**
   * Kept from create so that connect can reuse its gateway connection and trace log.
   */
  private Settings settings;
  private LoadBalancerListener listener;
  private int broadcastPort;
  private String[] hosts;
  private int[] hostPorts;
  /**
   * Indexed like hosts and filled by sendRequests as names resolve; markResponded compares reply
   * sources against it.
   */
  private Object[] resolvedAddresses;
  /**
   * Guards hostOrder, hostCursor and resolvedCount, which the sending task thread and the receiver
   * thread both use.
   */
  private final Object lock;
  /**
   * A permutation of host indices. Positions below resolvedCount hold hosts that answered or could
   * not be resolved; positions from resolvedCount up to hostCursor were sent to in the current
   * round and still wait for a reply.
   */
  private int[] hostOrder;
  private int hostCursor;
  private int resolvedCount;
  private int hostCount;
  private long deadline;
  private DatagramSocket udpSocket;
  private int requestCount;
  /**
   * Counts socket re-creations that fell back to a new ephemeral port; the limit is the host
   * count, and 0 in broadcast mode.
   */
  private int socketRetries;
  private int maxSocketRetries;
  /**
   * Every accepted ServerEntry of the current run, in arrival order; getServers copies it and
   * parseResponse checks it for duplicates.
   */
  private Vector servers;

  //
  // Connection mode fields
  //

  private int errorCode;
  /**
   * Gateway connection; when it is set, run reads replies from it instead of using UDP.
   */
  private Socket wspSocket;
  private int sessionId;
  /**
   * Set once a connect request has gone out. It makes runUdp hand over to runWsp, and it keeps a
   * reply that names a target from being listed as a server.
   */
  private boolean connectSent;
  private Hashtable activeConnections;
  /**
   * True while a receiver thread exists; connectTo starts a new thread only when this is false.
   */
  private volatile boolean running;
  /**
   * Set by closeUdp; the UDP loop checks it at the top of each pass and again before opening a
   * socket.
   */
  private volatile boolean stopRequested;

  //
  // State change events
  //

  private static final Integer EVENT_MESSAGE = new Integer(0);
  /**
   * handleEvent compares event kinds by identity, which works because every post method passes
   * these same instances.
   */
  private static final Integer EVENT_ERROR = new Integer(1);
  private static final Integer EVENT_SERVER = new Integer(2);
  private static final Integer EVENT_APPLICATION = new Integer(3);
  private static final Integer EVENT_FINISHED = new Integer(4);
  private static final Integer EVENT_ICON = new Integer(5);

  //
  // Initialization
  //

  static LoadBalancer create (Settings settings) {
    // Returns null unless CONNTYPE is wsplb, loadbalancing, or wspsocks with _wsp_lb defined. A
    // negative timeout setting falls back to its default, and 0 turns the activity or resend
    // timeout off (-1). Manual selection (LBSELECTION show) gets no activity timeout, so that run
    // lasts until the overall deadline. Example: LBRESENDTIMEOUT 0 gives resendInterval -1, so
    // runUdp sends only one round.
    String connType = settings.getString("CONNTYPE", "").toLowerCase();
    if (!connType.equals("wsplb")) {
      if (connType.equals("wspsocks")) {
        if (!settings.isDefined("_wsp_lb"))
          return null;
      } else if (!connType.equals("loadbalancing"))
        return null;
    }
    // read timeout settings
    int selectionMode = getSelectionMode(settings);
    int overallTime = settings.getInt("LBOVERALLTIMEOUT", 20000);
    if (overallTime < 0)
      overallTime = 20000;
    int responseTime = -1;
    if (selectionMode != 2) {
      responseTime = settings.getInt("LBACTIVITYTIMEOUT", 4000);
      if (responseTime < 0)
        responseTime = 4000;
      else if (responseTime == 0)
        responseTime = -1;
    }
    int resendInterval = settings.getInt("LBRESENDTIMEOUT", 2000);
    if (resendInterval < 0)
      resendInterval = 2000;
    else if (resendInterval == 0)
      resendInterval = -1;
    // A balancer built here allows one resend and a 500 ms grace period once all hosts have
    // answered.
    LoadBalancer balancer = new LoadBalancer(overallTime, responseTime, resendInterval, 1, 500, settings.getTrace());
    String startupMode = settings.getString("STARTUPMODE", "").toLowerCase();
    // Only these startup modes ask for an application; in any other mode appName stays null and
    // replies are reported as servers.
    if (startupMode.equals("pubapp") || startupMode.equals("seamless")) {
      String pubAppName = settings.getString("PUBAPPNAME", "");
      balancer.setAppName(pubAppName);
    }
    balancer.settings = settings;
    return balancer;
  }

  /**
   * True only when no user name goes into the query. It is false for wspsocks without _wsp_lb,
   * false with LBQUERYUSER enabled, and false when USERID has a value.
   */
  static boolean usesAnonymousQuery (Settings settings) {
    if (settings.matches("CONNTYPE", "wspsocks") && !settings.isDefined("_wsp_lb"))
      return false;
    if (settings.isEnabled("LBQUERYUSER"))
      return false;
    if (settings.hasValue("USERID"))
      return false;
    return true;
  }

  // 2 when LBSELECTION is "show", 3 otherwise
  private static int getSelectionMode (Settings settings) {
    if (settings.matches("LBSELECTION", "show"))
      return 2;
    else
      return 3;
  }

  static boolean isManualSelection (Settings settings) {
    return getSelectionMode(settings) == 2;
  }

  static boolean isBroadcastOff (Settings settings) {
    return !settings.isEnabled("BROADCAST");
  }

  /**
   * True for manual selection when ADJUSTMENT is anything other than minimal.
   */
  static boolean usesSelectionAdjustment (Settings settings) {
    return !settings.matches("ADJUSTMENT", "minimal") && getSelectionMode(settings) == 2;
  }

  /**
   * Leaves state at -2, so one of the start methods may be called next.
   */
  public LoadBalancer (int overallTimeout, int responseTimeout, int resendTimeout, int maxResends, int quickTimeout, TraceLog log) {
    this.overallTimeout = overallTimeout;
    this.responseTimeout = responseTimeout;
    this.resendTimeout = resendTimeout;
    this.maxResends = maxResends;
    this.quickTimeout = quickTimeout;
    this.log = log;
    this.state = -2;
    this.lock = new Object();
    this.activeConnections = new Hashtable();
  }

  public void setAppName (String appName) {
    this.appName = appName;
  }

  public String getAppName () {
    return this.appName;
  }

  public void setCredentials (String userName, String password) {
    this.userName = userName;
    this.password = password;
  }

  public boolean hasHosts () {
    return hosts != null;
  }

  public boolean hasAppName () {
    return appName != null;
  }

  public boolean isApplicationMode () {
    return hasAppName();
  }

  public String getApplication () {
    return getAppName();
  }

  /** -1 while a run goes on, else the result of the last finished run as onState got it (-2 before the first). */
  public int getState () {
    return result;
  }

  /**
   * An empty name, as opposed to null, makes parseResponse accept application replies of any name.
   */
  public boolean isAppNameEmpty () {
    return appName != null && appName.equals("");
  }

  //
  // Diagnostics and error handling
  //

  private boolean isLogging () {
    return log != null;
  }

  private void logInfo (String msg, Throwable ex) {
    if (log != null) {
      if (ex != null)
        msg = msg + " (" + ex + ")";
      log.write("info.lb", msg);
    }
  }

  /**
   * Also posts an error event, so the listener's onError sees every message logged here, even when
   * there is no trace log.
   */
  private void logError (String msg, Throwable ex) {
    if (log != null) {
      if (ex != null)
        msg = msg + " (" + ex + ")";
      log.write("error.lb", msg);
    }
    postError(msg, ex);
  }

  /**
   * Setting stopRequested ends the receiver loop at its next check, even before a socket exists.
   * Closing the socket makes a blocked receive fail, and sendRequests then skips rounds for that
   * socket.
   */
  private void closeUdp () {
    stopRequested = true;
    DatagramSocket socket = udpSocket;
    if (socket != null) {
      socket.close();
      udpSocket = null;
    }
  }

  //
  // Load request building helpers
  //

  public int getSessionId () {
    return sessionId;
  }

  /**
   * Builds one query record: the header strings, then tag-length fields in this order. First comes
   * a field whose form depends on whether a gateway session id is given. Then come the optional
   * user name and password, each followed by a zero byte, then the optional application name, then
   * the session id or the reply port, then the optional vendor data. Example: user name bytes "ab"
   * and password bytes "xyz" give a field length of 1 + 2 + 1 + 1 + 3 = 8.
   */
  private ByteWriter buildRequest (int sessionId, int port, byte[] vendorData) {
    ByteWriter request = new ByteWriter(512);
    request.beginRecord(0x05);
    request.writeString("XYZ LB");
    request.writeString("Q");
    if (sessionId < 0) {
      request.writeTagLength(2);
      request.writeByte(0x00);
      request.writeByte(0x20);
    } else {
      request.writeTagLength(1);
      request.writeByte(0x00);
    }
    String userName = this.userName;
    if (userName != null && userName.length() > 0) {
      byte data[] = Utils.toBytes(userName);
      int length = 1 + data.length + 1;
      String password = this.password;
      byte pwd[] = null;
      if (password != null && password.length() > 0) {
        pwd = Utils.toBytes(password);
        length += 1 + pwd.length;
      }
      request.writeTagLength(length);
      request.writeByte(0x01);
      request.writeBytes(data);
      request.writeByte(0x00);
      if (pwd != null) {
        request.writeBytes(pwd);
        request.writeByte(0x00);
      }
    }
    String application = this.appName;
    if (application != null) {
      byte data[] = Utils.toBytes(application);
      request.writeTagLength(1 + data.length);
      request.writeByte(0x02);
      request.writeBytes(data);
    }
    // A session id takes precedence over the port, and port 0 leaves the port field out.
    if (sessionId >= 0) {
      request.writeTagLength(2);
      request.writeByte(0x40);
      request.writeByte(sessionId);
    } else if (port != 0) {
      request.writeTagLength(3);
      request.writeByte(0x07);
      request.writeShort(port);
    }
    if (vendorData != null) {
      request.writeTagLength(1 + vendorData.length);
      request.writeByte(0x08);
      request.writeBytes(vendorData);
    }
    request.endRecord();
    return request;
  }

  /**
   * The packet refers to the writer's array without copying it, so the request must not change
   * until the send is done.
   */
  private static DatagramPacket toPacket (ByteWriter request, InetAddress address, int port) {
    byte[] data = request.getData();
    int offset = request.getOffset();
    int length = request.getLength();
    return new DatagramPacket(data, offset, length, address, port);
  }

  //
  // UDP transfer routines
  //

  private synchronized void sendRequests (DatagramSocket[] sockets, ByteWriter[] requests) {
    // Runs as task 0 on a TaskRunner thread, so host lookups and sends do not block the receiver.
    // It is synchronized with start and cancel. A round for a socket that is no longer udpSocket
    // is dropped, so a closed or replaced socket gets no further sends.
    if (sockets[0] != udpSocket)
      return;
    String[] hosts = this.hosts;
    int sent = 0;
    if (hosts != null) {
      DatagramSocket socket = sockets[0];
      ByteWriter request = requests[0];
      int[] hostPorts = this.hostPorts;
      Object[] resolvedAddresses = this.resolvedAddresses;
      InetAddress address = null;
      int index = -1;
      TraceLog log = this.log;
      if (isLogging())
        logInfo("sending request started with socket " + socket, null);
      for (;;) {
        int current, pos;
        // Each round restarts at resolvedCount, so a resend skips hosts that answered or failed to
        // resolve. index turns non-negative after the first host, so the cursor is reset only once
        // per round.
        synchronized (lock) {
          if (index < 0)
            hostCursor = resolvedCount;
          current = hostCursor;
          if (current >= hostCount)
            break;
          pos = hostOrder[current];
        }
        String host = hosts[pos];
        try {
          // The lookup runs outside lock, so a slow name lookup does not hold up markResponded on
          // the receiver thread.
          address = InetAddress.getByName(host);
        } catch (UnknownHostException ex) {
          if (isLogging())
            logInfo("failed to resolve hostname " + host, ex);
          // An unresolvable host moves into the done prefix, so later rounds skip it and runUdp's
          // resend check counts it as finished.
          synchronized (lock) {
            hostCursor++;
            markHostDone(current);
          }
          index = current;
          continue;
        }
        synchronized (lock) {
          resolvedAddresses[pos] = address;
          hostCursor++;
        }
        index = current;
        int port = hostPorts[pos];
        try {
          if (isLogging()) {
            logInfo("sending request to " + address + ":" + port, null);
            if (log != null)
              log.dump(8, request.getData(), request.getOffset(), request.getLength());
          }
          socket.send(toPacket(request, address, port));
        } catch (IOException ex) {
          if (isLogging())
            logInfo("failed to send request to " + address + ":" + port, ex);
          // A failed send ends the round; the remaining hosts get the request only if a resend
          // comes.
          return;
        }
      }
    } else {
      // Broadcast mode: slot 0 is the receiving socket, the other slots are sockets bound to
      // subnet addresses, and each slot sends its own request.
      for (int i = 0; i < sockets.length; i++) {
        DatagramSocket socket = sockets[i];
        if (socket == null)
          continue;
        if (isLogging())
          logInfo("sending request started with socket " + socket.getLocalAddress(), null);
        InetAddress broadcast;
        try {
          // The system property lb.broadcast replaces the limited broadcast address.
          broadcast = InetAddress.getByName(System.getProperty("lb.broadcast", "255.255.255.255"));
        } catch (UnknownHostException ex) {
          logError("failed to get broadcast address", ex);
          return;
        }
        int port = this.broadcastPort;
        ByteWriter request = requests[i];
        if (isLogging()) {
          logInfo("sending broadcast to " + broadcast + ":" + port, null);
          TraceLog log = this.log;
          if (log != null)
            log.dump(8, request.getData(), request.getOffset(), request.getLength());
        }
        try {
          socket.send(toPacket(request, broadcast, port));
          sent++;
        } catch (IOException ex) {
          // A socket that failed once stays null and is skipped on resends.
          sockets[i] = null;
          logError("failed to send load balancing request on socket " + socket.getLocalAddress(), ex);
        }
      }
      // With no socket able to send there is nothing to wait for, so the receiver is stopped.
      if (sent == 0)
        closeUdp();
    }
  }

  //
  // Actions
  //

  private void start (LoadBalancerListener listener, int broadcastPort, String[] hosts, int[] hostPorts, Socket socket, int sessionId) {
    // Must be called in state -2; the public callers hold this object's monitor. It sets the
    // deadline (none when the overall timeout is negative) and shuffles the host order. In gateway
    // mode it sends the query on the caller's thread before the receiver starts.
    if (this.state != -2)
      throw new IllegalStateException("load balancing is already running");
    this.listener = listener;
    this.broadcastPort = broadcastPort;
    this.hosts = hosts;
    this.hostPorts = hostPorts;
    this.deadline = this.overallTimeout >= 0 ? System.currentTimeMillis() + this.overallTimeout : Long.MAX_VALUE;
    this.resendCount = 0;
    this.socketRetries = 0;
    if (hosts == null) {
      this.maxSocketRetries = 0;
    } else {
      int count = hosts.length;
      // Each host allows one socket re-creation on a new port.
      this.maxSocketRetries = count;
      this.resolvedAddresses = new InetAddress[count];
      int[] order = new int[count];
      this.hostOrder = order;
      for (int i = 0; i < count; i++)
        order[i] = i;
      // shuffle the host order
      for (int i = count; i > 0; ) {
        int j = Utils.randomInt(i--);
        int picked = order[j];
        int last = order[i];
        order[i] = picked;
        order[j] = last;
      }
      this.hostCursor = 0;
      this.resolvedCount = 0;
      this.hostCount = count;
    }
    this.servers = new Vector();
    // Both become -1: state for the running thread, and result so that getState reports a run in
    // progress.
    this.state = -1;
    this.result = -1;
    this.wspSocket = socket;
    this.sessionId = sessionId;
    this.connectSent = false;
    this.errorCode = 0;
    if (socket != null) {
      try {
        OutputStream out = socket.getOutputStream();
        TraceLog log = this.log;
        if (log != null) {
          logInfo("WSP connected and authenticated, start loadbalancing now.", null);
          out = new TraceOutputStream(out, log, 8);
        }
        ByteWriter request = buildRequest(sessionId, 0, null);
        // The record is prefixed with its length before it is written to the gateway stream, the
        // same framing as in sendConnectRequest.
        request.setStart(request.getOffset());
        request.prependLength(request.getLength());
        request.finishFrame();
        request.writeTo(out);
        out.flush();
      } catch (IOException ex) {
        logError("failed to send LB request to WSP", ex);
        postFinished(2);
        return;
      }
    }
    // The thread runs run(), which chooses UDP or gateway mode by whether wspSocket is set.
    Thread thread = new Thread(this, "JWT - Load balancing (" + (socket == null ? "UDP" : "WSP") + ")");
    this.stopRequested = false;
    this.running = true;
    thread.start();
  }

  public synchronized void startBroadcast (LoadBalancerListener listener, int broadcastPort) {
    start(listener, broadcastPort, null, null, null, -1);
  }

  public synchronized void startHosts (LoadBalancerListener listener, String[] hosts, int[] hostPorts) {
    this.start(listener, -1, hosts, hostPorts, null, -1);
  }

  public synchronized void startWsp (LoadBalancerListener listener, Socket socket, int sessionId) {
    start(listener, -1, null, null, socket, sessionId);
  }

  /**
   * Returns a copy, so later replies do not change the array.
   */
  public synchronized ServerEntry[] getServers () {
    Vector list = servers;
    ServerEntry[] result = new ServerEntry[list.size()];
    list.copyInto(result);
    return result;
  }

  public synchronized boolean hasServers () {
    return !servers.isEmpty();
  }

  public boolean hasResults () {
    return hasServers();
  }

  /**
   * Picks the least loaded server among those with positive priority, or among all when none has
   * one. On equal load the earlier entry wins, and an empty array yields null. Example: loads 30
   * (priority 0), 50 (priority 1) and 40 (priority 1) select the server with load 40.
   */
  public static ServerEntry selectServer (ServerEntry[] servers) {
    ServerEntry selected = null;
    int preferredCount = 0;
    ServerEntry[] preferred = new ServerEntry[servers.length];
    for (int i = 0; i < servers.length; i++) {
      ServerEntry server = servers[i];
      if (server.priority > 0)
        preferred[preferredCount++] = server;
    }
    if (preferredCount == 0) {
      selected = leastLoadedServer(servers, servers.length);
    } else {
      selected = leastLoadedServer(preferred, preferredCount);
    }
    return selected;
  }

  private static ServerEntry leastLoadedServer (ServerEntry[] servers, int count) {
    ServerEntry server = null;
    int min = Integer.MAX_VALUE;
    for (int i = 0; i < count; i++) {
      ServerEntry entry = servers[i];
      int load = entry.load;
      if (load < min) {
        min = load;
        server = entry;
      }
    }
    return server;
  }

  /**
   * apps needs room for one entry per server; servers without the application are skipped, and the
   * number of filled slots is returned.
   */
  public static int collectApps (ServerEntry[] servers, String appName, AppEntry[] apps) {
    int count = 0;
    for (int i = 0; i < servers.length; i++) {
      AppEntry app = servers[i].findApplication(appName);
      if (app != null)
        apps[count++] = app;
    }
    return count;
  }

  /**
   * Same rule as selectServer, but each application is ranked by its server's load, and only the
   * first count entries of apps are read.
   */
  public static AppEntry selectApp (AppEntry[] apps, int count) {
    AppEntry selected = null;
    AppEntry[] preferred = new AppEntry[count];
    int preferredCount = 0;
    for (int i = 0; i < count; i++) {
      AppEntry app = apps[i];
      if (app.priority > 0)
        preferred[preferredCount++] = app;
    }
    if (preferredCount == 0) {
      selected = leastLoadedApp(apps, count);
    } else {
      selected = leastLoadedApp(preferred, preferredCount);
    }
    return selected;
  }

  private static AppEntry leastLoadedApp (AppEntry[] apps, int count) {
    AppEntry selected = null;
    int min = Integer.MAX_VALUE;
    for (int i = 0; i < count; i++) {
      AppEntry app = apps[i];
      ServerEntry server = app.getServer();
      int load = server.load;
      if (load < min) {
        min = load;
        selected = app;
      }
    }
    return selected;
  }

  /**
   * State 3 makes handleEvent drop queued events except the finished one, which then reports 3.
   * Closing the UDP socket wakes the UDP receiver; a gateway receiver keeps reading until it gets
   * a final reply or an error.
   */
  public synchronized void cancel () {
    state = 3;
    closeUdp();
  }

  public int getPort () {
    return broadcastPort;
  }

  /** Queries the application's icons from its server; the listener gets onApplicationIcon. */
  public synchronized void requestIcon (AppEntry app) {
    ServerEntry server = app.getServer();
    // A task starts only when queueIconQuery returns true. The server is recorded so that dispose
    // can close its query socket.
    if (server.queueIconQuery(app)) {
      activeConnections.put(server, app);
      TaskRunner.execute(this, 1, server);
    }
  }

  /** Closes the icon query connections. */
  public synchronized void dispose () {
    // Close errors are ignored; closing makes the running query fail, and its finally block
    // removes the entry.
    for (Enumeration e = activeConnections.keys(); e.hasMoreElements(); ) {
      Socket socket = ((ServerEntry) e.nextElement()).querySocket;
      try {
        if (socket != null)
          socket.close();
      } catch (IOException ex) {
      }
    }
  }

  //
  // WSP connect requests
  //

  boolean sendConnectRequest (String host, int port) {
    // Accepts only numeric addresses. The request asks the gateway to connect to host:port and
    // holds one field of tag, address and port, so a 4-byte address gives a length of 1 + 4 + 2 =
    // 7.
    byte[] address = Utils.parseAddress(host);
    if (address == null) {
      System.err.println("ulb_connect error: IPv4 or IPv6 address expected '" + host + "'");
      return false;
    }
    // create and send request to WSP server
    ByteWriter request = new ByteWriter(37);
    request.beginRecord(0x05);
    request.writeString("XYZ LB");
    request.writeString("Q");
    request.writeTagLength(1 + address.length + 2);
    request.writeByte(0x41);
    request.writeBytes(address);
    request.writeShort(port);
    request.endRecord();
    request.setStart(request.getOffset());
    request.prependLength(request.getLength());
    request.finishFrame();
    // send
    try {
      OutputStream out = wspSocket.getOutputStream();
      TraceLog log = this.log;
      if (log != null) {
        logInfo("sending connect request to WSP (destination " +
          host + ":" + port + ")", null);
        out = new TraceOutputStream(out, log, 8);
      }
      // Set before writing, so the receiver treats the next reply that names a target as the
      // answer to this request.
      connectSent = true;
      request.writeTo(out);
      out.flush();
      return true;
    } catch (IOException ex) {
      logError("failed to send connect request to WSP", ex);
      return false;
    }
  }

  /**
   * Takes the listener, trace log and gateway socket from the given settings. With no receiver
   * running, a new thread reads the answer through runWsp. While a UDP run is still going, runUdp
   * hands over to runWsp when it ends; both paths check connectSent under this monitor.
   */
  synchronized boolean connectTo (String host, int port, Settings settings, LoadBalancerListener listener) {
    this.listener = listener;
    log = settings.getTrace();
    Socket socket = settings.getConnection().getSocket();
    wspSocket = socket;
    if (!running) {
      Thread thread = new Thread(this, "JWT - Load balancing (" + (socket == null ? "UDP" : "WSP") + ")");
      stopRequested = false;
      running = true;
      state = -1;
      thread.start();
    }
    return sendConnectRequest(host, port);
  }

  /** The last connect request was answered with its target: the gateway's connection leads there. */
  boolean isConnected () {
    return connectSent && result == 1;
  }

  /** A connect request through the gateway of the settings this balancer was created with, told to the last run's listener. */
  public boolean connect (String host, int port) {
    return connectTo(host, port, settings, listener);
  }

  //
  // Dispatching
  //

  public void dispatchTask (int taskId, Object param) {
    // Task 0 sends one request round, and task 1 runs the icon queries of one server. If the query
    // throws anything, each of the server's applications is still posted as an icon event with
    // whatever data it holds. A null array, returned when all queries are done and already posted,
    // posts nothing.
    switch (taskId) {
      case 0:
        Object[] pair = (Object[]) param;
        sendRequests((DatagramSocket[]) pair[0], (ByteWriter[]) pair[1]);
        break;
      case 1:
        AppEntry[] apps;
        try {
          apps = queryServer((ServerEntry) param);
        } catch (Throwable ex) {
          apps = ((ServerEntry) param).getApplications();
        }
        if (apps == null)
          break;
        for (int i = 0; i < apps.length; i++)
          postIcon(apps[i]);
    }
  }

  /**
   * Without a query port or address, it returns the application list for dispatchTask to post.
   * Otherwise it opens one TCP connection and serves the queued queries until nextIconQuery
   * returns null, posting each application after its reply. The finally block releases the socket
   * and removes the activeConnections entry under this object's lock, the same lock requestIcon
   * uses.
   */
  private AppEntry[] queryServer (ServerEntry server) throws IOException {
    int port = server.queryPort;
    InetAddress address = server.address;
    if (port == -1 || address == null)
      return server.getApplications(); // address of query server not set
    Socket socket = new Socket(address, port);
    try {
      for (;;) {
        AppEntry app = server.nextIconQuery(socket);
        if (app == null)
          return null;
        // Each reply must arrive within 3 seconds; otherwise the read throws and the query ends in
        // dispatchTask's catch.
        socket.setSoTimeout(3000);
        ByteWriter request = new ByteWriter(512);
        request.beginRecord(0);
        request.writeWord(2);
        request.writeByte(3);
        request.writeText(app.getName());
        request.endRecord();
        // The size field at the front is written after the record is complete.
        request.setStart(0);
        request.writeShort(request.getSize());
        OutputStream out = socket.getOutputStream();
        request.writeTo(out);
        out.flush();
        InputStream in = socket.getInputStream();
        BufferedInput input = new BufferedInput(in, 8192);
        ByteReader buffer = new ByteReader(input);
        // The reply starts with a 4-byte length that counts itself; a value whose upper bits equal
        // this constant is treated as an empty reply. Example: a length of 20 leaves 16 bytes of
        // tags.
        int len = buffer.readInt();
        if ((len & ~0xff) == 327424) {
          len = 4;
        }
        len -= 4;
        if (len > 0) {
          buffer = new ByteReader(buffer, len);
          while (buffer.hasMore()) {
            // Each tag's 2-byte length includes those 2 bytes.
            len = buffer.readShort();
            len -= 2;
            ByteReader tag = new ByteReader(buffer, len);
            switch (tag.readByte()) {
              case 3:
                byte[] icon = new byte[tag.remaining()];
                tag.readBytes(icon, 0, icon.length);
                app.iconData = icon;
                break;
              case 4:
                icon = new byte[tag.remaining()];
                tag.readBytes(icon, 0, icon.length);
                app.maskData = icon;
                break;
              case 5:
                Vector aliasList = new Vector();
                while (tag.hasMore()) {
                  // Aliases are read until the tag is used up or an empty string appears.
                  String alias = tag.readString(tag.remaining());
                  if (alias.length() == 0)
                    break;
                  aliasList.addElement(alias);
                }
                app.aliases = Utils.toStringArray(aliasList);
                break;
              case 255:
                if (isLogging()) {
                  logInfo("failed to load icon from " + socket.getInetAddress() + ":" + socket.getPort()
                          + " (errcode=" + tag.readByte() + ")", null);
                }
            }
          }
        }
        server.iconQueryDone();
        postIcon(app);
      }
    } finally {
      synchronized (this) {
        server.releaseQuerySocket(socket);
        activeConnections.remove(server);
      }
      socket.close();
    }
  }

  /**
   * The caller holds lock. It moves the host at position cursor into the done prefix by swapping
   * it with the first pending position and growing resolvedCount; a position already inside the
   * prefix is left as it is. Example: resolvedCount 1 and cursor 3 swap order[3] with order[1] and
   * make resolvedCount 2.
   */
  private void markHostDone (int cursor) {
    int resolved = resolvedCount;
    if (cursor < resolved)
      return;
    resolvedCount++;
    int[] order = hostOrder;
    int tmp = order[cursor];
    order[cursor] = order[resolved];
    order[resolved] = tmp;
  }

  /**
   * Searches the positions below hostCursor, newest first, for a host whose resolved address and
   * port match the reply source. A match already in the done prefix still returns true, so a
   * repeated reply reaches parseResponse, which drops it as a duplicate. A reply from an unlisted
   * source returns false and is ignored.
   */
  private boolean markResponded (InetAddress address, int port) {
    int position;
    int[] order = hostOrder;
    Object[] addresses = resolvedAddresses;
    int[] ports = hostPorts;
    synchronized (lock) {
      position = hostCursor;
      while (--position >= 0) {
        int index = order[position];
        if (!((InetAddress) addresses[index]).equals(address))
          continue;
        if (ports[index] != port)
          continue;
        markHostDone(position);
        return true;
      }
    }
    return false;
  }

  //
  // Receiving
  //

  public void run () {
    // Without a gateway socket the UDP discovery runs first; runUdp may then go on with runWsp.
    Socket socket = wspSocket;
    if (socket == null) {
      runUdp();
    } else {
      runWsp(socket);
    }
  }

  /**
   * Loops over socket setup, sending and receiving until a stop request, a final reply or a
   * timeout. Three times interact: the overall deadline, lastResponse (the activity limit or the
   * grace period after the latest accepted reply) and nextSend for the resend. The socket timeout
   * is set to the nearest of them. A reply with a result of 0 or more ends the loop at once, while
   * -1 keeps it running.
   */
  private void runUdp () {
    byte[] receiveBuffer = new byte[1536];
    DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
    DatagramSocket socket = null;
    DatagramSocket[] sockets = null;
    long deadline = this.deadline;
    int timeout = responseTimeout;
    int resendInterval = resendTimeout;
    long lastResponse = Long.MAX_VALUE;
    long nextSend = Long.MAX_VALUE;
    // The grace period once every listed host has answered: 500 ms with an application name, 0
    // without; -1 in broadcast mode, which has no host list.
    int period = hasHosts() ? (hasAppName() ? quickTimeout : 0) : -1;
    // 0 asks for an ephemeral port. After that the same port is reused when the socket is
    // re-created, since the requests name it.
    int port = 0;
    boolean sendRequired = true;
    int finalAction = 0;
    while (!stopRequested) {
      try {
        if (socket == null) {
          try {
            synchronized (this) {
              if (stopRequested)
                break;
              socket = new DatagramSocket(port);
              port = socket.getLocalPort();
              udpSocket = socket;
              if (isLogging()) {
                logInfo("UDP socket created " + socket.getLocalAddress() + ":" + port, null);
              }
            }
          } catch (SocketException ex) {
            logError("unable to open datagram socket", ex);
            // If the old port cannot be bound again, a new ephemeral port is tried and the request
            // is sent again, because earlier requests named the old port. At most one retry per
            // host is allowed, and none in broadcast mode.
            if (port != 0 && ++socketRetries <= maxSocketRetries) {
              port = 0;
              sendRequired = true;
              continue;
            }
            break;
          }
        }
        // Built once per run. In broadcast mode each IPv4 subnet adds one socket, bound to the
        // first of its addresses that can be bound; only slot 0 is ever read.
        if (sockets == null) {
          if (!hasHosts()) {
            Object[] subnets = Network.getInstance().getSubnets();
            Vector list = new Vector(subnets == null ? 0 : subnets.length);
            if (subnets != null) {
              for (int i = 0; i < subnets.length; i++) {
                Object net = subnets[i];
                InetAddress[] bindings = Network.getInstance().getAddresses(net);
                for (int j = 0; j < bindings.length; j++) {
                  InetAddress binding = bindings[j];
                  if (Network.getInstance().isIPv6(binding)) {
                    if (isLogging())
                      logInfo("skipping IPv6 address for subnet [" + binding + "]/" + net, null);
                    continue;
                  }
                  if (isLogging())
                    logInfo("try to open datagram socket for subnet [" + binding + "]/" + net, null);
                  try {
                    DatagramSocket s = new DatagramSocket(0, binding);
                    list.addElement(s);
                    break;
                  } catch (SocketException ex) {
                    if (isLogging())
                      logInfo("unable to open datagram socket for subnet [" + binding + "]/" + net, ex);
                  }
                }
              }
            }
            sockets = new DatagramSocket[1 + list.size()];
            Utils.copyInto(list, 0, sockets, 1, list.size());
          } else {
            sockets = new DatagramSocket[1];
          }
        }
        sockets[0] = socket;
        long now = System.currentTimeMillis();
        // In host mode a due resend is skipped once every host is done.
        if (nextSend != Long.MAX_VALUE && now >= nextSend) {
          // resend unless every configured host has already answered
          synchronized (lock) {
            if (!hasHosts() || resolvedCount < hostCount)
              sendRequired = true;
          }
          nextSend = Long.MAX_VALUE;
        }
        if (sendRequired) {
          // Each round gets fresh random vendor data.
          byte[] vendor = new byte[8];
          Network.fillRandom(vendor, 0, vendor.length);
          ByteWriter request;
          ByteWriter broadcast;
          // Broadcasts from the subnet sockets name the receiving socket's port, because replies
          // are read only on slot 0; slot 0's own request names no port.
          if (!hasHosts()) {
            request = buildRequest(-1, 0, vendor);
            broadcast = buildRequest(-1, port, vendor);
          } else {
            request = buildRequest(-1, port, vendor);
            broadcast = request;
          }
          int count = sockets.length;
          ByteWriter[] requests = new ByteWriter[count];
          requests[0] = request;
          for (int i = 1; i < count; ++i) {
            requests[i] = broadcast;
          }
          // Sending runs on a TaskRunner thread, and the receive below starts at once.
          TaskRunner.execute(this, 0, new Object[] { sockets, requests });
          nextSend = Long.MAX_VALUE;
          // Example with resendInterval 2000 and maxResends 1: the first round sets nextSend to
          // now + 2000; the second round raises resendCount to 2 and schedules nothing more.
          if (resendInterval >= 0 && ++resendCount <= maxResends) {
            nextSend = System.currentTimeMillis() + resendInterval;
          }
          sendRequired = false;
        }
        // lastResponse stays Long.MAX_VALUE until the first accepted reply, so before that only
        // the overall deadline counts.
        long nextWaitDeadline = Math.min(lastResponse, deadline);
        if (nextWaitDeadline != 0) {
          long remain = nextWaitDeadline - now;
          if (remain <= 0) {
            if (isLogging())
              logInfo("UDP timeout occurred.", null);
            break;
          }
          // Waking at nextSend lets the resend happen. The 1 ms floor avoids 0, which setSoTimeout
          // treats as no timeout.
          if (nextSend < nextWaitDeadline)
            remain = Math.max(nextSend - now, 1);
          socket.setSoTimeout((int) remain);
        }
        packet.setLength(receiveBuffer.length);
        socket.receive(packet);
        InetAddress address = packet.getAddress();
        byte[] packetData = packet.getData();
        int offset = packet.getOffset();
        int packetLength = packet.getLength();
        if (isLogging()) {
          logInfo("received response from " + address + ":" + packet.getPort(), null);
          TraceLog log = this.log;
          if (log != null)
            log.dump(7, packetData, offset, packetLength);
        }
        try {
          // In host mode only replies from a host that was sent to get parsed.
          if (hasHosts() && !markResponded(address, packet.getPort()))
            continue;
          int status = parseResponse(new ByteReader(packetData, offset, offset + packetLength), address);
          if (status < 0) {
            // Once every listed host has answered, the run ends after the grace period; with
            // period 0 the next pass finds no time left and stops.
            if (period >= 0 && resolvedCount == hostCount) {
              lastResponse = System.currentTimeMillis() + period;
              continue;
            }
            // Otherwise each reply pushes the end out by the activity timeout; with the default, a
            // reply at time t means a stop at t + 4000. A timeout of -1 leaves the end unchanged.
            if (timeout >= 0)
              lastResponse = System.currentTimeMillis() + timeout;
            continue;
          }
          // A non-negative status is final, and the break after this block ends the loop.
          state = status;
        } catch (Throwable ex) {
          Utils.traceException(ex);
          if (isLogging())
            logInfo("failed to parse response packet from " + address.getHostAddress(), ex);
          continue;
        }
      } catch (InterruptedIOException ex) {
        // A socket timeout continues the loop only when it was the wake-up for a resend; reaching
        // the deadline or the activity limit ends the loop.
        if (isLogging())
          logInfo("timeout occurred", ex);
        long now = System.currentTimeMillis();
        if (now < deadline && now < lastResponse && now >= nextSend)
          continue;
      } catch (IOException ex) {
        // Other I/O errors, including the one caused by closeUdp, re-create the socket on the next
        // pass, and that pass first checks stopRequested.
        if (socket != null) {
          socket.close();
          socket = null;
        }
        continue;
      }
      break;
    }
    if (socket != null)
      socket.close();
    if (sockets != null) {
      for (int i = 1; i < sockets.length; ++i) {
        DatagramSocket aux = sockets[i];
        if (aux != null)
          aux.close();
      }
    }
    // Without a final reply the result is finalAction, 0.
    if (state < 0)
      state = finalAction;
    boolean answer;
    // connectTo sets connectSent under the same monitor, so a connect request is either seen here
    // or connectTo finds running false and starts its own thread.
    synchronized (this) {
      // a connect request went to the gateway while the broadcast ran: this thread reads the answer
      answer = running = connectSent;
    }
    if (answer) {
      // Resets state, so the gateway result is not masked by the UDP one.
      state = -1;
      runWsp(wspSocket);
    } else {
      postFinished(state);
    }
  }

  /**
   * Reads length-prefixed records from the gateway until parseResponse returns 0 or more; any
   * exception gives 2. A state that is already set, such as 3 from cancel, wins over the result.
   */
  private void runWsp (Socket socket) {
    InputStream in;
    TraceLog log = this.log;
    int result;
    try {
      in = socket.getInputStream();
      if (log != null) {
        logInfo("LB receiver for WSP started", null);
        in = new TraceInputStream(in, log, 7);
      }
      ByteReader buffer = new ByteReader(new BufferedInput(in, 2048));
      for (;;) {
        int len = buffer.readLength();
        ByteReader node = new ByteReader(buffer, len);
        result = parseResponse(node, null);
        if (result < 0) {
          continue;
        }
        break;
      }
    } catch (Throwable ex) {
      Utils.traceException(ex);
      logError("WSP connection failed", ex);
      result = 2;
    }
    if (state < 0)
      state = result;
    postFinished(state);
  }

  /**
   * Returns -1 to keep collecting; that covers a bad header or type, a missing address or load, a
   * duplicate, or a newly added entry. It returns 1 when a target field (tag 72) confirms a
   * gateway connection, and 2 for an error field or an unusable target address. Fields are
   * tag-length nodes read one by one, and unknown tags are logged and skipped.
   */
  private int parseResponse (ByteReader buffer, InetAddress address) {
    String header = buffer.readFixedString(7);
    if (!header.equals("XYZ LB")) {
      if (isLogging())
        logInfo("invalid header in response", null);
      return -1;
    }
    String type = buffer.readFixedString(2);
    if (!type.equals("R")) {
      if (isLogging())
        logInfo("invalid type in response", null);
      return -1;
    }
    int action = -1;
    // address is null for gateway replies, so those replies need an address field.
    ServerEntry server = new ServerEntry(address);
    while (buffer.hasMore()) {
      int len = buffer.readLength();
      ByteReader node = new ByteReader(buffer, len);
      int tag = node.readByte();
      switch (tag) {
        case 0:
          // Load is capped at 10000.
          server.load = Math.min(node.readShort(), 10000);
          break;
        case 1:
          server.sessions = node.readShort();
          server.maxSessions = node.readShort();
          server.freeSessions = node.readShort();
          break;
        case 15:
        case 32:
        case 33:
          break;
        case 10:
          server.flags = node.readByte();
          break;
        case 11:
          server.status = node.readShort();
          break;
        case 12:
          server.comment = node.readText(node.remaining());
          break;
        case 13:
          server.description = node.readText(node.remaining());
          break;
        case 14:
          server.netbiosName = node.readText(node.remaining());
          break;
        case 8:
          server.priority = node.readShort();
          server.priorityMin = node.readShort();
          server.priorityMax = node.readShort();
          break;
        case 26:
          server.version = node.readText(node.remaining());
          break;
        case 56:
          server.domain = node.readText(node.remaining());
          break;
        case 16:
          server.port = node.readShort();
          break;
        case 17:
          server.protocol = node.readShort();
          break;
        case 57:
          server.queryPort = node.readShort();
          break;
        case 18:
          // The node ends with a 2-byte port, and the rest is the address, so 6 remaining bytes
          // give a 4-byte address. Unlike tag 72, an address that cannot be formatted is only
          // logged.
          byte[] ip = new byte[node.remaining() - 2];
          node.readBytes(ip, 0, ip.length);
          String addr = Utils.formatAddress(ip, 0, ip.length);
          if (addr == null) {
            if (isLogging())
              logInfo("invalid IP address", null);
          } else {
            server.hostAddress = addr;
            server.port = node.readShort();
          }
          break;
        case 72:
          ip = new byte[node.remaining() - 2];
          node.readBytes(ip, 0, ip.length);
          addr = Utils.formatAddress(ip, 0, ip.length);
          if (addr == null) {
            logError("invalid IP address", null);
            return 2;
          }
          int port = node.readShort();
          server.hostAddress = addr;
          server.port = port;
          action = 1;
          break;
        case 73:
        case 74:
          // errorCode keeps the last error type. Type 1 has its own message; any other type is
          // shown as the prefix plus its number.
          int errorType = node.readShort();
          errorCode = errorType;
          String msg;
          switch (errorType) {
            case 1:
              msg = Messages.get(Messages.LB_ERROR_ONE);
              break;
            default:
              msg = Messages.LB_ERROR_PREFIX + errorType;
              break;
          }
          logError(msg, null);
          return 2;
        case 48:
          // Application blocks count only when this run asks for an application.
          if (!hasAppName()) {
            if (isLogging())
              logInfo("invalid application tag", null);
            break;
          }
          AppEntry appEntry = new AppEntry();
          // The block carries the requested name unless it has a name field of its own.
          appEntry.name = appName;
          while (node.hasMore()) {
            len = node.readLength();
            ByteReader appNode = new ByteReader(node, len);
            int appTag = appNode.readByte();
            switch (appTag) {
              case 0:
                appEntry.name = appNode.readText(appNode.remaining());
                break;
              case 1:
                appEntry.path = appNode.readText(appNode.remaining());
                break;
              case 2:
                appEntry.parameters = appNode.readText(appNode.remaining());
                break;
              case 8:
                appEntry.priority = appNode.readShort();
                appEntry.priorityMin = appNode.readShort();
                appEntry.priorityMax = appNode.readShort();
            }
          }
          // An empty requested name accepts any application; otherwise the names must match
          // exactly.
          if (isAppNameEmpty() || appName.equals(appEntry.name)) {
            server.addApplication(appEntry);
          } else if (isLogging()) {
            logInfo("invalid application name", null);
          }
          break;
        default:
          if (isLogging()) {
            logInfo("unknown tag 0x" + Integer.toHexString(tag), null);
          }
          break;
      }
    }
    if (action == 1) {
      // After a connect request, the reply only answers that request and is not listed. Otherwise
      // the target is listed and reported like a discovered server or application.
      if (!connectSent) {
        servers.addElement(server);
        if (!hasAppName()) {
          postServer(server);
        } else {
          postApp(server.findApplication(getAppName()));
        }
      }
      return 1;
    }
    // Without an address field the packet's source address is used; gateway replies have no source
    // address and are dropped.
    if (server.hostAddress == null) {
      if (address == null) {
        if (isLogging())
          logInfo("no address in response", null);
        return -1;
      }
      server.hostAddress = address.getHostAddress();
    }
    // A load still at -1 after parsing is taken as a missing load field.
    if (server.load == -1) {
      if (isLogging())
        logInfo("no load tag in response", null);
      return -1;
    }
    Vector list = servers;
    int count = list.size();
    String serverName = server.netbiosName;
    // A known server (isSameServer) is not added again. In application mode its new applications
    // are merged into the existing entry and reported one by one.
    for (int i = 0; i < count; i++) {
      ServerEntry entry = (ServerEntry) list.elementAt(i);
      if (entry.isSameServer(server)) {
        Vector appList = server.applications;
        if (appList != null && hasAppName()) {
          int appCount = appList.size();
          for (int j = 0; j < appCount; j++) {
            AppEntry appEntry = (AppEntry) appList.elementAt(j);
            if (entry.addApplication(appEntry)) {
              if (isLogging())
                logInfo("new application entry '" + appEntry.getName() +
                  "' from " + server.getLabel() + "/" + server.getAddressText(), null);
              postApp(appEntry);
            } else {
              if (isLogging())
                logInfo("duplicate application response '" + appEntry.getName() +
                  "' from " + server.getLabel(), null);
            }
          }
          return -1;
        }
        if (isLogging())
          logInfo("duplicate server response from " + server.getLabel(), null);
        return -1;
      }
    }
    // Servers that share a NetBIOS name with an earlier entry get ambiguous set on both entries.
    if (serverName != null) {
      for (int i = 0; i < count; i++) {
        ServerEntry entry = (ServerEntry) list.elementAt(i);
        if (serverName.equals(entry.netbiosName)) {
          entry.ambiguous = true;
          server.ambiguous = true;
          if (isLogging())
            logInfo("ambiguous NETBIOS name '" + serverName + "' found "
              + "between " + entry.getAddressText() + " and " + server.getAddressText(), null);
        }
      }
    }
    list.addElement(server);
    if (!hasAppName()) {
      if (isLogging())
        logInfo("new server entry " + server.getLabel() + "/" + server.getAddressText(), null);
      postServer(server);
    } else {
      // In application mode, a server whose reply named no application stays in servers but is not
      // reported.
      Vector appList = server.applications;
      if (appList == null)
        return -1;
      int appCount = appList.size();
      for (int j = 0; j < appCount; j++) {
        AppEntry appEntry = (AppEntry) appList.elementAt(j);
        if (isLogging())
          logInfo("new application entry '" + appEntry.getName() +
            "' from " + server.getLabel() + "/" + server.getAddressText(), null);
        postApp(appEntry);
      }
    }
    return -1;
  }

  //
  // Events
  //

  void postError (String message, Throwable ex) {
    // The listener is read when the event is queued, so each event goes to the listener that was
    // current at that moment.
    EventDispatcher.getInstance().post(new QueuedEvent(this, this, new Object[] { listener, EVENT_ERROR, message, ex }));
  }

  void postServer (ServerEntry server) {
    EventDispatcher.getInstance().post(new QueuedEvent(this, this, new Object[] { listener, EVENT_SERVER, server }));
  }

  void postApp (AppEntry entry) {
    EventDispatcher.getInstance().post(new QueuedEvent(this, this, new Object[] { listener, EVENT_APPLICATION, entry }));
  }

  /**
   * The action becomes the onState result unless the run was cancelled.
   */
  void postFinished (int action) {
    if (isLogging())
      logInfo("load balancing finished with action " + action, null);
    EventDispatcher.getInstance().post(new QueuedEvent(this, this, new Object[] { listener, EVENT_FINISHED, new Integer(action) }));
  }

  void postIcon (AppEntry app) {
    EventDispatcher.getInstance().post(new QueuedEvent(this, this, new Object[] { listener, EVENT_ICON, app }));
  }

  /**
   * While state is 3 after cancel, only the finished event is delivered, and it reports 3. The
   * finished event puts state back to -2 and clears running before onState is called, so the
   * listener may start a new run from that callback.
   */
  public void handleEvent (Object source, Object parameter) {
    Object[] args = (Object[]) parameter;
    LoadBalancerListener listener = (LoadBalancerListener) args[0];
    Integer event = (Integer) args[1];
    int state = this.state;
    if (event != EVENT_FINISHED && state == 3)
      return;
    if (event == EVENT_MESSAGE) {
      listener.onStatus((String) args[2], (String) args[3]);
    } else if (event == EVENT_ERROR) {
      listener.onError(this, (String) args[2], (Throwable) args[3]);
    } else if (event == EVENT_SERVER) {
      listener.onServer(this, (ServerEntry) args[2]);
    } else if (event == EVENT_APPLICATION) {
      listener.onApplication(this, (AppEntry) args[2]);
    } else if (event == EVENT_FINISHED) {
      result = state == 3 ? state : ((Integer) args[2]).intValue();
      this.state = -2;
      this.running = false;
      listener.onState(this, result);
    } else if (event == EVENT_ICON) {
      listener.onApplicationIcon(this, (AppEntry) args[2]);
    }
  }

}
