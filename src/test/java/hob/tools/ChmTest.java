/*
 * Exercises CHM helpers: serial writes an object's fields into a PropertyNode and deserial
 * rebuilds it from the node's encoded text, getResourceBundle picks a bundle class for a locale,
 * showCommError and showException report failures, messageBox returns the pressed button, and
 * getHTTPsock connects through an HTTP proxy with a login. The dialog tests use TestPeers.answer,
 * which presses a button from a background thread, and the proxy test uses echoServer and exchange
 * to prove that the tunnel carries bytes.
 */
package hob.tools;

import static hob.tools.TestPeers.answer;
import static hob.tools.TestPeers.brokenResources;
import static hob.tools.TestPeers.echoServer;
import static hob.tools.TestPeers.exchange;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.tools.PropertyNode;
import hob.headm.K;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Vector;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import standin.HttpProxyServer;

/** CHM: serialization through PropertyNode text, bundles, the proxy login, error messages. */
public class ChmTest
{
   /**
    * Its text starts as "default", so a field left out of the data is told apart from one that was
    * read back.
    */
   public static class Item
   {
      public int n;
      public String text = "default";
   }

   public static class Record
   {
      public String name;
      public int count = 5;
      public boolean on;
      public Integer boxed;
      /**
       * Starts non-null, so reading back null shows that a null was written and not skipped.
       */
      public String gone = "set";
      public Item item;
      public Vector list;
   }

   @Test public void serializesAndReadsBack() throws Exception
   {
      Record r = new Record();
      // The name mixes markup, separators, non-ASCII characters and a newline, all of which must
      // survive the encoded text.
      r.name = "a<b|c=d\u00a1e\u263a\n";
      r.count = 7;
      r.on = true;
      r.boxed = Integer.valueOf(3);
      r.gone = null;
      r.item = new Item();
      r.item.n = 9;
      r.list = new Vector();
      r.list.add("x");
      // A null element and an Integer sit in the Vector between a String and an Item.
      r.list.add(null);
      r.list.add(Integer.valueOf(4));
      Item inList = new Item();
      inList.text = null;
      r.list.add(inList);
      PropertyNode pn = new PropertyNode("root");
      CHM.serial(pn, r);

      // The round trip goes through encode() text and a fresh node, not the node that was written.
      Record back = (Record) CHM.deserial(new PropertyNode(pn.encode()));
      assertEquals(r.name, back.name);
      assertEquals(7, back.count);
      assertTrue(back.on);
      assertEquals(Integer.valueOf(3), back.boxed);
      assertNull(back.gone);
      assertEquals(9, back.item.n);
      // Only n was set on the item, so text comes back as its initial "default".
      assertEquals("default", back.item.text);
      assertEquals(4, back.list.size());
      assertEquals("x", back.list.get(0));
      assertNull(back.list.get(1));
      assertEquals(Integer.valueOf(4), back.list.get(2));
      // The null text of the listed Item must stay null and not fall back to "default".
      assertNull(((Item) back.list.get(3)).text);
   }

   @Test public void bundleFallsBackToEnglish()
   {
      // French has no bundle of its own, so the English class ResTools_en is the one returned.
      assertEquals("hob.tools.res.ResTools_en", CHM.getResourceBundle("hob.tools.res.ResTools", Locale.FRENCH).getClass().getName());
      try
      {
         CHM.getResourceBundle("hob.tools.res.Missing", Locale.FRENCH);
         fail();
      }
      catch (MissingResourceException e)
      {
         // The exception names the base bundle that was asked for.
         assertEquals("hob.tools.res.Missing", e.getClassName());
      }
   }

   @Test(timeout = 20000) public void commErrorPrintsCodeOrShowsText() throws Exception
   {
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setOut(new PrintStream(printed, true));
      try
      {
         // With no frame the error is printed, and the return code -5 shows up as code 5.
         CHM.showCommError(0, "HSSL-RETCODE:-5", null);
      }
      finally
      {
         System.setOut(out);
      }
      assertTrue(printed.toString().endsWith("Communication error, code 5" + System.lineSeparator()));
      // answer is set up before the call, so a background thread presses OK once the dialog shows.
      FutureTask<String> box = answer(MessageDialog.class, "OK");
      CHM.showCommError(0, "Connection lost", new Frame());
      // The future holds the texts of the dialog's labels, each ending in a newline.
      assertEquals("Communication error: Connection lost\n", box.get(20, TimeUnit.SECONDS));
   }

   @Test(timeout = 20000) public void failuresAreReported() throws Exception
   {
      // A resource stream that fails partway through makes getResourceAsByte answer null.
      assertNull(CHM.getResourceAsByte(brokenResources(), "/hob/data.txt"));
      // showException hands back the code it was given, 7 here.
      assertEquals(7, CHM.showException(7, new InvocationTargetException(new NoClassDefFoundError("gone")), 1, null));
   }

   @Test(timeout = 20000) public void boxOffersNoToAll() throws Exception
   {
      answer(MessageDialog.class, "No to all");
      assertEquals(K.BTN_NOTOALL, MessageDialog.messageBox(new Frame(), "Replace the file?", K.BTN_YESALLNOALLCANCEL));
   }

   @Test(timeout = 20000) public void proxyLoginKeepsItsBytes() throws Throwable
   {
      // The proxy login has a non-ASCII user name, which has to reach the proxy byte for byte.
      HttpProxyServer proxy = new HttpProxyServer(0, "m\u00fcller:pw");
      try
      {
         exchange(CHM.getHTTPsock("127.0.0.1", proxy.getPort(), "127.0.0.1", echoServer(), "m\u00fcller:pw", null), false);
      }
      finally
      {
         proxy.close();
         // m_ProxyUser is static, so it is cleared to keep the login from reaching later tests.
         CHM.m_ProxyUser = null;
      }
   }
}
