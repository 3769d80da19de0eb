package hob.hltc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hob.rdp.ca_virtualchannel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import example.PluginHost;
import standin.LoadBalancingServer;
import standin.RdpPeer;

/**
 * Sessions started through c_plugin with an applet whose parameters the test gives, against the
 * stand-in RDP peers and load-balancing server on loopback. Every plugin shares the first one's core,
 * so all of them read the same profile: IPADDRESS and HOMEDIR.
 */
public class PluginTest
{
   static File home;
   static URL profile;
   final BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
   RdpPeer peer, other;
   LoadBalancingServer lb;
   c_plugin plugin;

   /** The profile of every plugin in this JVM, whichever test class starts the first one; its folder stays. */
   public static synchronized URL profile() throws Exception
   {
      if (profile == null) {
         home = Files.createTempDirectory("plugin").toFile();
         File file = new File(home, "profile.txt");
         Files.write(file.toPath(), ("IPADDRESS=127.0.0.1\nHOMEDIR=" + home + "\n").getBytes());
         profile = file.toURI().toURL();
      }
      return profile;
   }

   @BeforeClass public static void writeProfile() throws Exception
   {
      System.setProperty("lb.broadcast", "127.255.255.255");
      profile();
   }

   @After public void tearDown() throws Exception
   {
      plugin.stop();
      peer.close();
      if (other != null)
         other.close();
      if (lb != null)
         lb.close();
   }

   /** A plugin on an applet with these NAME, value parameters. */
   c_plugin plugin(String... pairs) throws Exception
   {
      Properties parameters = new Properties();
      for (int i = 0; i < pairs.length; i += 2)
         parameters.setProperty(pairs[i], pairs[i + 1]);
      return plugin = new c_plugin(PluginHost.applet(parameters), profile, states::add);
   }

   void expectStates(int... expected) throws Exception
   {
      for (int state : expected)
         assertEquals(Integer.valueOf(state), states.poll(20, TimeUnit.SECONDS));
   }

   @Test public void startConnectsToPeerAndStopEnds() throws Exception
   {
      peer = new RdpPeer(0);
      ca_virtualchannel channel = new ca_virtualchannel("sample", 0x40000000) {
         protected int data_received(byte[] buffer, int offset, int length, int total, int flags) { return 0; }
      };
      plugin("IPPORT", "" + peer.getPort()).start(null, null, null, null, new ca_virtualchannel[] { channel });
      expectStates(0, 1);
      assertTrue(peer.sessions.poll(5, TimeUnit.SECONDS).contains("sample (options 0x40000000)"));
      assertTrue(channel.can_send());
      plugin.stop();
      expectStates(2);
      assertFalse(channel.can_send());
   }

   @Test public void parameterOverridesProfileValue() throws Exception
   {
      peer = new RdpPeer(0);
      Hashtable extra = new Hashtable();
      extra.put("IPPORT", "" + peer.getPort());
      plugin().start(new ByteArrayInputStream("IPADDRESS=127.0.0.1\nIPPORT=1\n".getBytes()), extra, null, null, new ca_virtualchannel[0]);
      expectStates(0, 1);
   }

   /** alpha (6 of 10 sessions) on peer, beta (2 of 10) on other: the load balancer picks beta. */
   void twoServers(int broadcastPort, int gatewayPort) throws Exception
   {
      new File(home, "user.properties").delete();
      peer = new RdpPeer(0);
      other = new RdpPeer(0);
      lb = new LoadBalancingServer(new String[] { "alpha,0:" + peer.getPort() + ",6,10", "beta,0:" + other.getPort() + ",2,10" },
         broadcastPort, gatewayPort);
   }

   void pickedServerReached() throws Exception
   {
      expectStates(0, 1);
      assertTrue(other.sessions.poll(5, TimeUnit.SECONDS) != null);
      assertNull(peer.sessions.poll());
      Properties values = new Properties();
      values.setProperty("HOMEDIR", home.getPath());
      assertTrue(new ServerHistory(new Settings(values)).contains("beta", "127.0.0.1"));
   }

   @Test public void sessionThroughGatewayReachesPickedServer() throws Exception
   {
      twoServers(-1, 0);
      plugin("CONNTYPE", "wsplb", "WSPADDRESS", "127.0.0.1", "WSPPORT", "" + lb.getGatewayPort())
         .start(null, null, null, null, new ca_virtualchannel[0]);
      pickedServerReached();
   }

   @Test public void sessionByBroadcastReachesPickedServer() throws Exception
   {
      twoServers(0, -1);
      plugin("CONNTYPE", "loadbalancing", "BROADCAST", "yes", "LBPORT", "" + lb.getBroadcastPort(), "LBACTIVITYTIMEOUT", "300")
         .start(null, null, null, null, new ca_virtualchannel[0]);
      pickedServerReached();
   }
}
