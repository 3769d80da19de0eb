/*
 * Runs c_plugin sessions against an in-process RdpPeer and checks how the session's clipboard
 * channel carries text, images and named formats between this JVM's system clipboard and the peer.
 * start builds the applet parameters, starts the plugin, waits on the states queue for 0 and then
 * 1, and reads the peer's first format list into formats. event, awaitText and awaitFlavors poll
 * with timeouts, so asynchronous transfers are waited for. emptyClipboard runs before each test,
 * and tearDown stops the plugins, waits for each session's end state, then closes the peers and
 * disposes the frame.
 */
package hob.rdp.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hob.hltc.PluginTest;
import hob.hltc.c_plugin;
import hob.rdp.ca_virtualchannel;

import java.applet.Applet;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import example.PluginHost;
import standin.RdpPeer;

/**
 * The clipboard channel in sessions that c_plugin starts against the stand-in RDP peer, on the system
 * clipboard of this JVM (a display is needed).
 */
public class RdpClipboardChannelTest
{
   /**
    * Flavors that the format tests compare against: html carries a String and rtf a byte array.
    */
   static final DataFlavor html = new DataFlavor("text/html; class=java.lang.String", null);
   static final DataFlavor rtf = new DataFlavor("text/rtf; class=\"[B\"", null);

   /**
    * Filled by the plugin's state callback: start expects 0 and then 1, and tearDown counts each 2
    * as one session's end.
    */
   final BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
   RdpPeer peer, other;
   c_plugin plugin, second;
   Frame frame;
   /**
    * Counts the sessions started, so that tearDown knows how many end states to wait for.
    */
   int sessions;
   String formats;

   /** Empty: the sessions' first format lists are empty unless a test puts something here. */
   @Before public void emptyClipboard()
   {
      clipboard().setContents(contents(new DataFlavor[0]), null);
   }

   @After public void tearDown() throws Exception
   {
      for (c_plugin p : new c_plugin[] { plugin, second })
         if (p != null)
            p.stop();
      // Waits up to 10 seconds for each state and stops once every started session has reported 2,
      // or when a wait times out.
      for (Integer state; sessions > 0 && (state = states.poll(10, TimeUnit.SECONDS)) != null; )
         if (state == 2)
            sessions--;
      // The peers close only after the sessions' end states have been waited for.
      for (RdpPeer p : new RdpPeer[] { peer, other })
         if (p != null)
            p.close();
      if (frame != null)
         frame.dispose();
   }

   static Clipboard clipboard()
   {
      return Toolkit.getDefaultToolkit().getSystemClipboard();
   }

   /** Local contents: data[i] in flavors[i]. */
   static Transferable contents(DataFlavor[] flavors, Object... data)
   {
      return new Transferable() {
         public DataFlavor[] getTransferDataFlavors() { return flavors; }
         public boolean isDataFlavorSupported(DataFlavor flavor) { return Arrays.asList(flavors).contains(flavor); }
         public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
         {
            if (!isDataFlavorSupported(flavor))
               throw new UnsupportedFlavorException(flavor);
            // The flavor's position picks the matching data: with flavors { stringFlavor, html }
            // and data { "text", "<b>text</b>" }, html gives the markup.
            return data[Arrays.asList(flavors).indexOf(flavor)];
         }
      };
   }

   /**
    * A session with CLIPBOARD set to the option, against peer; inside frame when it is not null. It
    * returns once the peer has the session's first format list, which formats holds.
    */
   c_plugin start(RdpPeer peer, String option, Frame frame) throws Exception
   {
      Properties parameters = new Properties();
      parameters.setProperty("IPPORT", "" + peer.getPort());
      // The CLIPBOARD option sets which formats the session carries: "1" keeps text only and "2"
      // also lets images and named formats through.
      parameters.setProperty("CLIPBOARD", option);
      Applet applet = PluginHost.applet(parameters);
      if (frame != null)
         frame.add(applet);
      // states::add makes every state change of the plugin land in the shared queue.
      c_plugin plugin = new c_plugin(applet, PluginTest.profile(), states::add);
      plugin.start(null, null, null, null, new ca_virtualchannel[0]);
      // The session counts as started only after 0 and then 1 arrive within 20 seconds each; any
      // other value fails here.
      assertEquals(Integer.valueOf(0), states.poll(20, TimeUnit.SECONDS));
      assertEquals(Integer.valueOf(1), states.poll(20, TimeUnit.SECONDS));
      sessions++;
      // Reads the first format list here, so each test can check it before the peer's later
      // events.
      formats = event(peer, "formats");
      return plugin;
   }

   /** The peer's next clipboard line that starts with prefix. */
   static String event(RdpPeer peer, String prefix) throws InterruptedException
   {
      // Lines without the prefix are taken off the queue and dropped, so later calls see only
      // newer events.
      for (String line; (line = peer.clipboardEvents.poll(10, TimeUnit.SECONDS)) != null; )
         if (line.startsWith(prefix))
            return line;
      fail("the peer saw no " + prefix);
      return null;
   }

   /** Waits until the local clipboard has the text. */
   static void awaitText(String text) throws Exception
   {
      Object now = null;
      // Polls every 100 ms for about 10 seconds; a failed read keeps its exception as now, so the
      // last assertion shows what went wrong.
      for (int i = 0; i < 100 && !text.equals(now); i++) {
         Thread.sleep(100);
         try {
            now = clipboard().getData(DataFlavor.stringFlavor);
         } catch (IOException | UnsupportedFlavorException | IllegalStateException ex) {
            now = ex;
         }
      }
      assertEquals(text, now);
   }

   /** Waits until the local clipboard offers these flavors. */
   static void awaitFlavors(DataFlavor... flavors) throws Exception
   {
      // The flavors must match in order as well as in content, polled in the same way for about 10
      // seconds.
      for (int i = 0; i < 100 && !Arrays.asList(clipboard().getAvailableDataFlavors()).equals(Arrays.asList(flavors)); i++)
         Thread.sleep(100);
      assertEquals(Arrays.asList(flavors), Arrays.asList(clipboard().getAvailableDataFlavors()));
   }

   static int[] pixels(Image image) throws InterruptedException
   {
      // Width and height of -1 take the whole image, and true asks for pixels in the default RGB
      // model, so they come back as an int array.
      PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
      assertTrue(grabber.grabPixels());
      return (int[]) grabber.getPixels();
   }

   /** Opaque pixels of width x height, each colour from seed on; more than a chunk's worth as a bitmap. */
   static int[] rgb(int width, int height, int seed)
   {
      int[] rgb = new int[width * height];
      for (int i = 0; i < rgb.length; i++)
         rgb[i] = 0xff000000 | (seed + i) * 0x10305;
      return rgb;
   }

   static BufferedImage image(int width, int[] rgb)
   {
      // The height is the pixel count over the width, so 600 pixels at width 30 give 20 rows.
      BufferedImage image = new BufferedImage(width, rgb.length / width, BufferedImage.TYPE_INT_RGB);
      image.setRGB(0, 0, width, rgb.length / width, rgb, 0, width);
      return image;
   }

   @Test public void textGoesBothWays() throws Exception
   {
      clipboard().setContents(new StringSelection("copied here"), null);
      plugin = start(peer = new RdpPeer(0), "2", null);
      // Local text alone makes the session announce these three format numbers in this order.
      assertEquals("formats: 13, 1, 7", formats);
      assertEquals("text: copied here", event(peer, "text"));
      peer.setText("copied in the session");
      awaitText("copied in the session");
   }

   @Test public void imageGoesBothWays() throws Exception
   {
      int[] here = rgb(30, 20, 1);
      clipboard().setContents(contents(new DataFlavor[] { DataFlavor.imageFlavor }, image(30, here)), null);
      plugin = start(peer = new RdpPeer(0), "2", null);
      assertEquals("image: 30x20, 24 bits", event(peer, "image"));
      // The peer's saved bytes are decoded with ImageIO and must give back every pixel that was
      // copied locally.
      assertEquals(Arrays.toString(here), Arrays.toString(pixels(ImageIO.read(new ByteArrayInputStream(peer.save())))));
      int[] there = rgb(20, 30, 7);
      peer.setImage(image(20, there));
      // An image from the peer shows up locally with a string flavor listed ahead of the image
      // flavor.
      awaitFlavors(DataFlavor.stringFlavor, DataFlavor.imageFlavor);
      assertEquals(Arrays.toString(there), Arrays.toString(pixels((Image) clipboard().getData(DataFlavor.imageFlavor))));
   }

   @Test public void clipboardOneKeepsTextFormatsOnly() throws Exception
   {
      DataFlavor[] both = { DataFlavor.stringFlavor, DataFlavor.imageFlavor };
      // Text and an image are both on the local clipboard, yet with option 1 the first list still
      // holds only the text formats.
      clipboard().setContents(contents(both, "text", image(1, new int[1])), null);
      plugin = start(peer = new RdpPeer(0), "1", null);
      assertEquals("formats: 13, 1, 7", formats);
      // The peer offers format 8 and text, but locally only the string flavor appears.
      peer.announce(new int[] { 8, 13 }, new String[2], true);
      awaitFlavors(DataFlavor.stringFlavor);
   }

   @Test public void shortFormatListsInBothNameForms() throws Exception
   {
      (peer = new RdpPeer(0)).longNames = false;
      clipboard().setContents(contents(new DataFlavor[] { DataFlavor.stringFlavor, html }, "text", "<b>text</b>"), null);
      plugin = start(peer, "2", null);
      // With short names the list spells the names in ASCII, and the two HTML names get ids 49153
      // and 49154.
      assertEquals("formats (ASCII names): 13, 1, 7, 49153 HTML (HyperText Markup Language, 49154 HTML Format", formats);
      // 0xc0a0 is not an id that the session announced, so the html flavor has to come from the
      // name the peer sends.
      peer.announce(new int[] { 13, 0xc0a0 }, new String[] { null, "HTML Format" }, true);
      awaitFlavors(DataFlavor.stringFlavor, html);
      peer.announce(new int[] { 13, 0xc0a1 }, new String[] { null, "Rich Text Format" }, false);
      // A second announcement replaces the first: html goes, and rtf comes from the name "Rich
      // Text Format".
      awaitFlavors(DataFlavor.stringFlavor, rtf);
   }

   /**
    * A second session, active in a focused window, offers its peer (short names) the formats that the
    * first session's peer copied; a name with other than ASCII characters makes the list UTF-16.
    */
   @Test public void nonAsciiNamesGoInUnicode() throws Exception
   {
      plugin = start(peer = new RdpPeer(0), "2", null);
      frame = new Frame("session");
      frame.setSize(200, 100);
      frame.setVisible(true);
      // Waits up to 5 seconds for focus; the test goes on without asserting that the frame got it.
      for (int i = 0; i < 50 && !frame.isFocused(); i++)
         Thread.sleep(100);
      (other = new RdpPeer(0)).longNames = false;
      second = start(other, "2", frame);
      peer.announce(new int[] { 13, 0xc0b0 }, new String[] { null, "Grüße" }, true);
      // 0xc0b0 is 49328, so the second session passes the first peer's id through unchanged, and ü
      // and ß make the list Unicode.
      assertEquals("formats (Unicode names): 13, 49328 Grüße", event(other, "formats"));
   }

   /** The peer fails the request for a format that it announced and does not hold: no text stands in for it. */
   @Test public void failedAnswerGivesNoText() throws Exception
   {
      plugin = start(peer = new RdpPeer(0), "2", null);
      peer.announce(new int[] { 13 }, new String[1], true);
      awaitFlavors(DataFlavor.stringFlavor);
      // Reading the announced text has to throw IOException; any text that comes back fails the
      // test.
      try {
         fail("text " + clipboard().getData(DataFlavor.stringFlavor));
      } catch (IOException ex) {
      }
      assertEquals("asked for format 13, not held", event(peer, "asked"));
      // After a failed request, a later copy in the session still reaches the local clipboard.
      peer.setText("later");
      awaitText("later");
   }

   @Test public void sessionEndEmptiesItsClipboard() throws Exception
   {
      plugin = start(peer = new RdpPeer(0), "2", null);
      peer.setText("copied in the session");
      awaitText("copied in the session");
      plugin.stop();
      // Stopping the session has to leave the local clipboard text empty.
      awaitText("");
   }
}
