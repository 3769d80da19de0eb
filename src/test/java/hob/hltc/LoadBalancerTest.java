package hob.hltc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import hob.cuc.ByteWriter;

import java.awt.EventQueue;
import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.LoadBalancingServer;

/** Load-balancer queries against the stand-in load-balancing server on loopback. */
public class LoadBalancerTest
{
   /**
    * Set by each test that needs a server; tearDown closes it when present.
    */
   private LoadBalancingServer lb;

   @BeforeClass public static void loopbackBroadcast()
   {
      // Broadcast queries go to the loopback broadcast address, so they stay on this machine.
      System.setProperty("lb.broadcast", "127.255.255.255");
   }

   @After public void tearDown() throws Exception
   {
      if (lb != null)
         lb.close();
   }

   /** What the listener gets, all of it on the event thread. */
   static class Results implements LoadBalancerListener
   {
      /**
       * The listener is called from other threads, so the collections must be thread-safe for the
       * test thread to read them.
       */
      final List<ServerEntry> servers = new Vector<>();
      final List<AppEntry> apps = new Vector<>();
      final List<String> errors = new Vector<>();
      final BlockingQueue<AppEntry> icons = new LinkedBlockingQueue<>();
      final BlockingQueue<Integer> states = new LinkedBlockingQueue<>();

      public void onStatus(String message, String caption) {}
      public void onError(LoadBalancer b, String message, Throwable ex) { errors.add(message); }
      /**
       * Fails if a server report arrives off the event-dispatch thread.
       */
      public void onServer(LoadBalancer b, ServerEntry server) { assertTrue(EventQueue.isDispatchThread()); servers.add(server); }
      public void onApplication(LoadBalancer b, AppEntry app) { apps.add(app); }
      public void onApplicationIcon(LoadBalancer b, AppEntry app) { icons.add(app); }
      public void onState(LoadBalancer b, int state) { states.add(state); }

      /** The finished code, once the balancer has handled the event to the end. */
      int state() throws Exception
      {
         // Waits up to 20 s for the next code; null means none arrived, which fails the test.
         Integer state = states.poll(20, TimeUnit.SECONDS);
         assertNotNull(state);
         // Waiting for an empty task on the event thread lets every listener call queued before it
         // finish, so the lists are complete when the test reads them.
         EventQueue.invokeAndWait(() -> {});
         return state;
      }
   }

   /**
    * Builds Settings from name and value pairs over a load-balancing connection type with activity
    * timeout 300; a pair with the same name replaces a default.
    */
   private static Settings settings(String... pairs)
   {
      Hashtable values = new Hashtable();
      values.put("CONNTYPE", "loadbalancing");
      values.put("LBACTIVITYTIMEOUT", "300");
      for (int i = 0; i < pairs.length; i += 2)
         values.put(pairs[i], pairs[i + 1]);
      return new Settings(values);
   }

   private LoadBalancer hostsQuery(Results r, LoadBalancer b)
   {
      // Queries both of the local server's ports, one by host name and one by address.
      b.startHosts(r, new String[] { "localhost", "127.0.0.1" }, new int[] { lb.getPort(0), lb.getPort(1) });
      return b;
   }

   @Test public void namedHostsLowerLoadChosen() throws Exception
   {
      lb = new LoadBalancingServer(new String[] { "alpha,0,6,10", "beta,0,2,10" }, -1, -1);
      Results r = new Results();
      LoadBalancer b = hostsQuery(r, LoadBalancer.create(settings()));
      assertEquals(0, r.state());
      assertEquals(2, r.servers.size());
      ServerEntry chosen = LoadBalancer.selectServer(b.getServers());
      assertEquals("beta", chosen.netbiosName);
      // beta, with 2 of 10 sessions in use, reports load 2000, the lower of the two, and its port
      // is the server's second port.
      assertEquals(2000, chosen.load);
      assertEquals(lb.getPort(1), chosen.port);
   }

   @Test public void secondQueryOnSameObject() throws Exception
   {
      lb = new LoadBalancingServer(new String[] { "alpha,0,6,10", "beta,0,2,10" }, -1, -1);
      Results r = new Results();
      LoadBalancer b = hostsQuery(r, LoadBalancer.create(settings()));
      assertEquals(0, r.state());
      // The second run on the same object must again end with 0 and yield two servers, not an
      // accumulated list.
      hostsQuery(r, b);
      assertEquals(0, r.state());
      assertEquals(2, b.getServers().length);
   }

   @Test public void broadcastReachesEveryServer() throws Exception
   {
      lb = new LoadBalancingServer(new String[] { "alpha,0,6,10", "beta,0,2,10" }, 0, -1);
      Results r = new Results();
      LoadBalancer b = LoadBalancer.create(settings());
      // One broadcast must reach both servers, and the lower-loaded beta is selected as in the
      // named query.
      b.startBroadcast(r, lb.getBroadcastPort());
      assertEquals(0, r.state());
      assertEquals(2, b.getServers().length);
      assertEquals("beta", LoadBalancer.selectServer(b.getServers()).netbiosName);
   }

   @Test public void applicationsAndIcons() throws Exception
   {
      lb = new LoadBalancingServer(new String[] { "alpha,0,6,10,Editor,Calc", "beta,0,2,10,Editor" }, -1, -1);
      Results r = new Results();
      // pubapp mode with PUBAPPNAME Editor makes the query report published applications; both
      // servers offer Editor, so two app entries arrive.
      LoadBalancer b = hostsQuery(r, LoadBalancer.create(settings("STARTUPMODE", "pubapp", "PUBAPPNAME", "Editor")));
      assertEquals(0, r.state());
      assertEquals(2, r.apps.size());
      AppEntry[] apps = new AppEntry[2];
      // collectApps fills the array with each server's Editor entry and returns the count;
      // selectApp chooses among the first 2 and picks beta's.
      assertEquals(2, LoadBalancer.collectApps(b.getServers(), "Editor", apps));
      AppEntry chosen = LoadBalancer.selectApp(apps, 2);
      assertEquals("beta", chosen.getServer().netbiosName);
      // Icon data arrives later through onApplicationIcon; both the image and the mask must decode
      // to 16 pixels wide.
      b.requestIcon(chosen);
      assertEquals(chosen, r.icons.poll(20, TimeUnit.SECONDS));
      assertEquals(16, ImageIO.read(new ByteArrayInputStream(chosen.iconData)).getWidth());
      assertEquals(16, ImageIO.read(new ByteArrayInputStream(chosen.maskData)).getWidth());
   }

   @Test public void wspQueryAndConnectRequest() throws Exception
   {
      lb = new LoadBalancingServer(new String[] { "alpha,0,6,10", "beta,0,2,10", "gamma,0,1,1" }, -1, 0);
      Settings settings = settings();
      Socket socket = new Socket(InetAddress.getLoopbackAddress(), lb.getGatewayPort());
      // The gateway socket is stored in the settings so that connect requests can be sent over it.
      settings.setConnection(socket);
      Results r = new Results();
      LoadBalancer b = LoadBalancer.create(settings);
      // A gateway query ends with code 1, not 0, and lists beta first.
      b.startWsp(r, socket, 1);
      assertEquals(1, r.state());
      ServerEntry target = b.getServers()[0];
      assertEquals("beta", target.netbiosName);
      // Connecting to beta through the gateway succeeds and again ends with code 1.
      assertTrue(b.connectTo(target.hostAddress, target.port, settings, r));
      assertEquals(1, r.state());
      // gamma has no free session
      assertTrue(b.connectTo("127.0.0.1", lb.getPort(2), settings, r));
      // connectTo still returns true for gamma, but the run ends with 2 and the listener's first
      // error is LB_ERROR_ONE.
      assertEquals(2, r.state());
      assertEquals(Messages.get(Messages.LB_ERROR_ONE), r.errors.get(0));
      socket.close();
   }

   /** The deferred connect request: the finished run's result stays readable, and connect goes through the gateway. */
   @Test public void connectRequestAfterFinishedQuery() throws Exception
   {
      lb = new LoadBalancingServer(new String[] { "alpha,0,6,10", "beta,0,2,10" }, -1, 0);
      Settings settings = settings();
      Socket socket = new Socket(InetAddress.getLoopbackAddress(), lb.getGatewayPort());
      settings.setConnection(socket);
      Results r = new Results();
      LoadBalancer b = hostsQuery(r, LoadBalancer.create(settings));
      assertEquals(0, r.state());
      // getState returns the same code the listener got, both before and after the deferred
      // connect.
      assertEquals(0, b.getState());
      ServerEntry chosen = LoadBalancer.selectServer(b.getServers());
      // After a finished named-host run, connect goes through the gateway socket stored in the
      // settings, and the state becomes 1.
      assertTrue(b.connect(chosen.hostAddress, chosen.port));
      assertEquals(1, r.state());
      assertEquals(1, b.getState());
      socket.close();
   }

   @Test public void silentHostTimesOut() throws Exception
   {
      // Bound but never read from, so the query gets no answer.
      DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
      Results r = new Results();
      // LBOVERALLTIMEOUT 500 ends the query after at least 500 ms; the run still ends with 0 and
      // an empty server list.
      LoadBalancer b = LoadBalancer.create(settings("LBOVERALLTIMEOUT", "500"));
      long start = System.currentTimeMillis();
      b.startHosts(r, new String[] { "127.0.0.1" }, new int[] { silent.getLocalPort() });
      assertEquals(0, r.state());
      assertTrue(System.currentTimeMillis() - start >= 500);
      assertEquals(0, b.getServers().length);
      silent.close();
   }

   /** A named host that answers with an error: the run ends with code 2, as through the gateway. */
   @Test public void hostAnsweringErrorEndsWithItsCode() throws Exception
   {
      DatagramSocket host = new DatagramSocket(0, InetAddress.getLoopbackAddress());
      Results r = new Results();
      LoadBalancer.create(settings()).startHosts(r, new String[] { "127.0.0.1" }, new int[] { host.getLocalPort() });
      // Receives the balancer's query into a 1536-byte buffer; its sender address is where the
      // reply goes.
      DatagramPacket query = new DatagramPacket(new byte[1536], 1536);
      host.receive(query);
      // Builds a reply carrying error 73 with the server class's helper; only the bytes from
      // offset for length() are sent.
      ByteWriter w = LoadBalancingServer.error(73);
      host.send(new DatagramPacket(w.buffer, w.offset, w.length(), query.getSocketAddress()));
      assertEquals(2, r.state());
      host.close();
   }
}
