/*
 * Exercises RuntimeBootstrap's ways of opening a socket and loading a resource, and checks each
 * connection by exchanging data with an echo peer. Two proxy tests run an HTTP proxy that requires
 * a login. One test starts an openssl s_server process and reads its output to learn the port.
 * Another redirects System.err and turns on the tcptrace feature to capture the dump. System
 * properties, System.err and the feature are set inside try and restored in finally, so later
 * tests see none of them.
 */
package app.tools;

import static hob.tools.TestPeers.answer;
import static hob.tools.TestPeers.brokenResources;
import static hob.tools.TestPeers.echoServer;
import static hob.tools.TestPeers.exchange;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hob.comm.dyn.DlgUserPwd;
import hob.tools.HobContext;
import hob.tools.tracer.trace_tcp_socket;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.HttpProxyServer;

/** RuntimeBootstrap's connections: through the stand-in proxy, SSL to openssl s_server, traced. */
public class RuntimeBootstrapTest
{
   /**
    * Each test gets a fresh folder, which the SSL test uses as HOMEDIR.
    */
   @Rule public TemporaryFolder tmp = new TemporaryFolder();

   @Test(timeout = 20000) public void connectsThroughProxyWithLogin() throws Throwable
   {
      HttpProxyServer proxy = new HttpProxyServer(0, "user:secret");
      try
      {
         // The correct credentials are passed in, so no owner frame for a login dialog is given.
         exchange(RuntimeBootstrap.connectThroughProxy("127.0.0.1", proxy.getPort(), "127.0.0.1", echoServer(), "user:secret", null), false);
      }
      finally
      {
         proxy.close();
      }
   }

   @Test(timeout = 20000) public void proxyAskingForLoginIsAnsweredAndTriedAgain() throws Throwable
   {
      HttpProxyServer proxy = new HttpProxyServer(0, "user:secret");
      // The helper answers the login dialog with these values; its result, checked below, must be
      // the two field captions.
      FutureTask<String> dialog = answer(DlgUserPwd.class, "OK", "user", "secret");
      try
      {
         // The wrong password makes the proxy ask for a login; the Frame gives the login dialog an
         // owner, and the dialog's answer is used for the retry.
         exchange(RuntimeBootstrap.connectThroughProxy("127.0.0.1", proxy.getPort(), "127.0.0.1", echoServer(), "user:wrong", new Frame()), false);
         assertEquals("User\nPassword\n", dialog.get(20, TimeUnit.SECONDS));
      }
      finally
      {
         proxy.close();
      }
   }

   @Test(timeout = 20000) public void connectsSslThroughHelperToOpensslServer() throws Throwable
   {
      // Port 0 lets the server pick a free port; -rev makes it send text back reversed, and
      // merging stderr lets the loop below read its start-up lines.
      Process server = new ProcessBuilder("openssl", "s_server", "-accept", "127.0.0.1:0", "-cert", "examples/ssl/server.pem", "-rev").redirectErrorStream(true).start();
      try
      {
         BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
         String line = out.readLine();
         while (!line.startsWith("ACCEPT")) line = out.readLine();
         // SSLDIR points at the folder with the example certificate files and HOMEDIR at the
         // temporary folder; both are cleared in finally.
         System.setProperty("SSLDIR", new File("examples/ssl").getAbsolutePath());
         System.setProperty("HOMEDIR", tmp.getRoot().getPath());
         Socket s = RuntimeBootstrap.connectSsl("127.0.0.1", Integer.parseInt(line.substring(line.lastIndexOf(':') + 1)), null);
         assertEquals("net.selladex.SecureSocket", s.getClass().getName());
         exchange(s, true);
      }
      finally
      {
         System.clearProperty("SSLDIR");
         System.clearProperty("HOMEDIR");
         // destroy ends the server process even when the test fails.
         server.destroy();
      }
   }

   @Test public void tracedConnectionDumpsWhatPasses() throws Exception
   {
      int port = echoServer();
      PrintStream err = System.err;
      ByteArrayOutputStream trace = new ByteArrayOutputStream();
      // Autoflush keeps every trace line in the buffer by the time it is searched after the
      // exchange.
      System.setErr(new PrintStream(trace, true));
      // With the feature naming this host and port, connectTraced returns a tracing socket;
      // removing it in finally keeps other connections untraced.
      HobContext.setFeature("tcptrace", "host=127.0.0.1 port=" + port);
      try
      {
         Socket s = RuntimeBootstrap.connectTraced(null, "127.0.0.1", port);
         assertTrue(s instanceof trace_tcp_socket);
         exchange(s, false);
      }
      finally
      {
         HobContext.removeFeature("tcptrace");
         System.setErr(err);
      }
      // The trace must show the five bytes sent as a hex dump and a line for received data.
      assertTrue(trace.toString().contains("sent 5 bytes\n  70 69 6e 67 0a"));
      assertTrue(trace.toString().contains("received "));
   }

   /** A resource whose stream fails after its first part gives null, not the part after the failure. */
   @Test(timeout = 20000) public void resourceFailingMidwayGivesNull() throws Exception
   {
      assertNull(RuntimeBootstrap.loadResourceBytes(brokenResources(), "/data.txt"));
   }
}
