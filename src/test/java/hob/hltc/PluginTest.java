package hob.hltc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static hob.jwtclassic2.BrowserDialogsTest.onEdt;

import hob.awt.AppWindow;
import hob.awt.SelectorList;
import hob.rdp.ca_virtualchannel;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import example.PluginHost;
import standin.LoadBalancingServer;
import standin.RdpPeer;

/**
 * Sessions started through c_plugin with an applet whose parameters the test gives, against the
 * stand-in RDP peers and load-balancing server on loopback, the connection wizard's buttons pressed.
 * Every plugin shares the first one's core, so all of them read the same profile: IPADDRESS and
 * HOMEDIR.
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

   /** alpha (6 of 10 sessions) on peer, beta (2 of 10) on other, both with Editor: the load balancer picks beta. */
   void twoServers(int broadcastPort, int gatewayPort) throws Exception
   {
      new File(home, "user.properties").delete();
      peer = new RdpPeer(0);
      other = new RdpPeer(0);
      lb = new LoadBalancingServer(new String[] { "alpha,0:" + peer.getPort() + ",6,10,Editor", "beta,0:" + other.getPort() + ",2,10,Editor" },
         broadcastPort, gatewayPort);
   }

   /** Waits until the wizard shows a part of that type, enabled (and with that text, if given), and answers it. */
   static <T extends Component> T await(Class<T> type, String text) throws Exception
   {
      long end = System.currentTimeMillis() + 20000;
      for (;;)
      {
         for (Window w : Window.getWindows())
         {
            T found = w instanceof AppWindow && w.isShowing() ? onEdt(() -> find(w, type, text)) : null;
            if (found != null)
               return found;
         }
         assertTrue(type.getSimpleName() + " " + text, System.currentTimeMillis() < end);
         Thread.sleep(50);
      }
   }

   static <T extends Component> T find(Container c, Class<T> type, String text)
   {
      for (Component child : c.getComponents())
      {
         if (type.isInstance(child) && child.isShowing() && child.isEnabled() && (text == null || text.equals(text(child))))
            return type.cast(child);
         T inner = child instanceof Container ? find((Container) child, type, text) : null;
         if (inner != null)
            return inner;
      }
      return null;
   }

   static String text(Component c)
   {
      return c instanceof JLabel ? ((JLabel) c).getText() : c instanceof Checkbox ? ((Checkbox) c).getLabel() : ((AbstractButton) c).getText();
   }

   static void press(String button) throws Exception
   {
      AbstractButton b = await(AbstractButton.class, button);
      onEdt(() -> {
         b.doClick();
         return null;
      });
   }

   /** Once the selection page lists both servers, selects the server's row as a click does: the list's item listeners are told. */
   static void pick(String server) throws Exception
   {
      SelectorList list = await(SelectorList.class, null);
      for (long end = System.currentTimeMillis() + 20000; onEdt(list::getItemCount) < 2; Thread.sleep(50))
         assertTrue("servers listed", System.currentTimeMillis() < end);
      onEdt(() -> {
         for (int i = 0; ; i++)
         {
            if (list.getItem(i).startsWith(server + " "))
            {
               list.select(i);
               list.dispatchEvent(new ItemEvent(list, ItemEvent.ITEM_STATE_CHANGED, i, ItemEvent.SELECTED));
               return null;
            }
         }
      });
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

   /** By broadcast, LBSELECTION=show: after the start options, the selection page lists both servers; Connect takes alpha. */
   @Test public void wizardSelectionPageConnectsToPickedServer() throws Exception
   {
      twoServers(0, -1);
      plugin("CONNTYPE", "loadbalancing", "BROADCAST", "yes", "LBPORT", "" + lb.getBroadcastPort(), "LBSELECTION", "show")
         .start(null, null, null, null, new ca_virtualchannel[0]);
      expectStates(0);
      press(App.nextText);
      pick("alpha");
      press(App.connectText);
      expectStates(1);
      assertTrue(peer.sessions.poll(5, TimeUnit.SECONDS) != null);
      assertNull(other.sessions.poll());
   }

   /** In seamless mode the waiting page takes alpha, in the history, over beta: 6000 - 50 * 100 <= 2000. */
   @Test public void waitingPagePrefersServerFromHistoryWithinDeviation() throws Exception
   {
      twoServers(0, -1);
      Properties values = new Properties();
      values.setProperty("HOMEDIR", home.getPath());
      new ServerHistory(new Settings(values)).add("alpha", "127.0.0.1");
      plugin("CONNTYPE", "loadbalancing", "BROADCAST", "yes", "LBPORT", "" + lb.getBroadcastPort(), "LBACTIVITYTIMEOUT", "300",
         "STARTUPMODE", "seamless", "PUBAPPNAME", "Editor", "NOSHAREDEVIATION", "50").start(null, null, null, null, new ca_virtualchannel[0]);
      expectStates(0, 1);
      assertTrue(peer.sessions.poll(5, TimeUnit.SECONDS) != null);
      assertNull(other.sessions.poll());
   }

   /**
    * Servers found by broadcast, the session through the gateway: Connect pressed once the run has
    * finished sends the pick to the gateway and waits for its answer, which leads the session to
    * alpha; pressed while the run goes on, the session sends it and reads the answer after the run.
    */
   @Test public void deferredPickGoesToGatewayDuringAndAfterRun() throws Exception
   {
      for (boolean finished : new boolean[] { true, false })
      {
         twoServers(0, 0);
         plugin("CONNTYPE", "wsplb", "WSPADDRESS", "127.0.0.1", "WSPPORT", "" + lb.getGatewayPort(), "BROADCAST", "yes",
            "LBPORT", "" + lb.getBroadcastPort(), "LBSELECTION", "show", "LBOVERALLTIMEOUT", finished ? "1000" : "6000")
            .start(null, null, null, null, new ca_virtualchannel[0]);
         expectStates(0);
         press(App.nextText);
         if (finished)
            await(JLabel.class, App.serversFoundText);
         pick("alpha");
         AbstractButton connect = await(AbstractButton.class, App.connectText);
         assertTrue(onEdt(() -> {
            connect.doClick();
            return !connect.isEnabled() || !finished;
         }));
         expectStates(1);
         assertTrue(peer.sessions.poll(5, TimeUnit.SECONDS) != null);
         if (finished)
         {
            tearDown();
            expectStates(2);
         }
      }
   }

   /** Cancel on the selection page goes back to the start options, and Connect there skips the load balancer. */
   @Test public void cancelSkipsLoadBalancerPages() throws Exception
   {
      twoServers(0, -1);
      plugin("CONNTYPE", "loadbalancing", "BROADCAST", "yes", "LBPORT", "" + lb.getBroadcastPort(), "LBSELECTION", "show",
         "IPPORT", "" + peer.getPort()).start(null, null, null, null, new ca_virtualchannel[0]);
      expectStates(0);
      press(App.nextText);
      await(SelectorList.class, null);
      press(App.cancelText);
      press(App.connectText);
      expectStates(1);
      assertTrue(peer.sessions.poll(5, TimeUnit.SECONDS) != null);
   }
}
