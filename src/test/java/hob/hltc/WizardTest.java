/*
 * Builds a Session from a set of properties, opens the wizard on it and finds the start-options
 * page through the listener of its stored-logon check button. It then fills that page's fields on
 * the event thread, presses Next and reads back the values the wizard wrote into the session.
 */
package hob.hltc;

import static org.junit.Assert.assertEquals;

import hob.awt.CheckButton;
import hob.jwtclassic2.BrowserDialogsTest;
import hob.rdp.ca_virtualchannel;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Properties;

import org.junit.Test;

/** The connection wizard over a session of its own, not started, its buttons pressed. */
public class WizardTest
{
   /** Next on the start options stores them: user ID, domain, and the share of the screen in place of the preset size. */
   @Test public void startOptionsAreStoredBackIntoSession() throws Exception
   {
      // Port 0 lets the system pick a free loopback port, which is passed as LBPORT; the socket
      // stays bound for the whole test and is never read or written, so nothing answers on that
      // port.
      try (DatagramSocket quiet = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
      {
         Properties values = new Properties();
         values.setProperty("CONNTYPE", "loadbalancing");
         values.setProperty("LBSELECTION", "show");
         values.setProperty("LBPORT", "" + quiet.getLocalPort());
         values.setProperty("USERID", "ann");
         values.setProperty("SESSIONWIDTH", "1024");
         values.setProperty("SESSIONHEIGHT", "768");
         Session session = new Session(values, null, null, new ca_virtualchannel[0]);
         Wizard wizard = Wizard.open(session, null);
         try
         {
            // PluginTest.await waits for the check button labelled App.storedLogonText; the page
            // is its first item listener, so the cast depends on that registration order.
            StartOptionsPage page = (StartOptionsPage) PluginTest.await(CheckButton.class, App.storedLogonText).getItemListeners()[0];
            // onEdt blocks until the fields are set, so Next sees the new values.
            BrowserDialogsTest.onEdt(() -> {
               page.userIdField.setText("bob");
               page.domainField.setText("lab");
               page.ratioRadio.setState(true);
               page.ratioXField.setText("80");
               page.ratioYField.setText("60");
               return null;
            });
            PluginTest.press(App.nextText);
            assertEquals("bob", session.getValue("USERID"));
            assertEquals("lab", session.getValue("DOMAIN"));
            assertEquals("80", session.getValue("SCREENRATIOX"));
            assertEquals("60", session.getValue("SCREENRATIOY"));
            // Picking the ratio radio empties SESSIONWIDTH, which was 1024 before Next.
            assertEquals("", session.getValue("SESSIONWIDTH"));
         }
         finally
         {
            // Runs even when an assertion fails, so no session or window outlives the test.
            session.close();
            wizard.dispose();
         }
      }
   }
}
