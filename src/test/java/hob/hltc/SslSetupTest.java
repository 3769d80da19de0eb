/*
 * Checks c_initssl_v2 and the secure socket classes beneath it against a TLS echo server that is
 * started once per class with a key made by keytool. Each test writes the SSL files into a
 * temporary HOMEDIR through settings, then connects and exchanges four bytes. When the certificate
 * is not in the database, or the host name differs, a daemon thread from answer waits for the
 * CertificateDialog and presses one of its buttons, and the test checks the dialog's texts.
 * Accepting for ever persists, so a new session over the same folder connects without a dialog;
 * accepting once holds only for the Settings it was given. SslInitException codes tell which
 * set-up step failed.
 */
package hob.hltc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import net.selladex.Asn1Codec;
import net.selladex.Block;
import net.selladex.KeyBlockSet;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SSL set-up through c_initssl_v2 against a JDK SSL echo server on loopback whose self-signed
 * certificate (CN=localhost) keytool makes; the certificate dialog is answered by its buttons.
 */
public class SslSetupTest
{
   /**
    * A fresh home folder per test keeps trust decisions saved by one test from reaching another.
    */
   @Rule public TemporaryFolder home = new TemporaryFolder();

   /**
    * Shared by all tests: the server's certificate, used for the database and for comparisons.
    */
   static Certificate serverCert;
   static int port;

   @BeforeClass public static void startServer() throws Exception
   {
      // createTempFile only reserves a unique name; the file is deleted so that keytool can create
      // the keystore there.
      File store = File.createTempFile("server", ".p12");
      store.delete();
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA",
         "-dname", "CN=localhost", "-validity", "2", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret")
         .redirectErrorStream(true).start();
      // Reading all of the output before waitFor keeps keytool from blocking on a full pipe; exit
      // code 0 means the key pair was made.
      p.getInputStream().readAllBytes();
      assertEquals(0, p.waitFor());
      KeyStore ks = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(store)) { ks.load(in, "secret".toCharArray()); }
      serverCert = ks.getCertificate("server");
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(ks, "secret".toCharArray());
      SSLContext ctx = SSLContext.getInstance("TLS");
      // Only key managers are set, so the server presents its self-signed certificate and uses
      // defaults for the rest.
      ctx.init(kmf.getKeyManagers(), null, null);
      SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
      port = server.getLocalPort();
      // Accepts forever on a daemon thread and echoes each connection on its own daemon thread, so
      // neither keeps the JVM running.
      daemon(() -> { for (;;) { Socket s = server.accept(); daemon(() -> s.getInputStream().transferTo(s.getOutputStream())); } });
   }

   interface Job { void run() throws Exception; }

   static void daemon(Job job)
   {
      // Exceptions end the job silently; this is how an echo thread ends when its connection
      // closes.
      Thread t = new Thread(() -> { try { job.run(); } catch (Exception e) { } });
      t.setDaemon(true);
      t.start();
   }

   /** The SSL files in the home folder: configuration, database (with the server certificate or empty), password. */
   Settings settings(boolean trusted, boolean withPassword) throws Exception
   {
      File dir = home.getRoot();
      // Limits the client to TLS 1.3 and 1.2. The database is a PKCS12 store saved with password
      // pw, and the password file holds that password when withPassword is set.
      Files.write(new File(dir, "hclient.cfg").toPath(), "protocols=TLSv1.3,TLSv1.2\n".getBytes());
      KeyStore cdb = KeyStore.getInstance("PKCS12");
      cdb.load(null, null);
      if (trusted) cdb.setCertificateEntry("server", serverCert);
      try (OutputStream out = new FileOutputStream(new File(dir, "hclient.cdb"))) { cdb.store(out, "pw".toCharArray()); }
      if (withPassword) Files.write(new File(dir, "hclient.pwd").toPath(), "pw\n".getBytes());
      return newSession();
   }

   /**
    * A new Settings over the same home folder, as a later session would see it; SSLFILE names the
    * hclient files.
    */
   Settings newSession()
   {
      Properties p = new Properties();
      p.setProperty("HOMEDIR", home.getRoot().getPath());
      p.setProperty("SSLFILE", "hclient");
      return new Settings(p);
   }

   static Socket connect(Settings settings, String host) throws Exception
   {
      c_initssl_v2 ssl = new c_initssl_v2();
      ssl.loadSettings(null, settings, false);
      // The host name array is what the certificate is checked against; the connection itself
      // always goes to 127.0.0.1.
      return ssl.createSocket("127.0.0.1", port, null, new String[] { host }, settings, null, null, false);
   }

   static void exchange(Socket s) throws Exception
   {
      s.getOutputStream().write("ping".getBytes());
      byte[] back = new byte[4];
      // read may return fewer bytes than asked for, so it loops until all four echoed bytes have
      // arrived.
      for (int n = 0; n < 4;) n += s.getInputStream().read(back, n, 4 - n);
      assertEquals("ping", new String(back));
      s.close();
   }

   /**
    * The connection must fail with this SslInitException code; if it succeeds, it is closed and
    * the test fails.
    */
   static void assertFails(int code, Settings settings, String host) throws Exception
   {
      try
      {
         connect(settings, host).close();
         fail("connected");
      }
      catch (SslInitException e)
      {
         assertEquals(code, e.code);
      }
   }

   /** Answers the next certificate dialog with button (0 once, 1 always, 2 reject); gives its texts. */
   static FutureTask<String> answer(int button)
   {
      // Tries every 50 ms on the event thread until a press has recorded the dialog's texts.
      FutureTask<String> task = new FutureTask<>(() -> {
         StringBuilder texts = new StringBuilder();
         while (texts.length() == 0)
         {
            Thread.sleep(50);
            EventQueue.invokeAndWait(() -> press(Globals.certDialogButtons[button], texts));
         }
         return texts.toString();
      });
      // The task runs on a daemon thread so that an unanswered dialog does not keep the JVM alive;
      // tests read its result or cancel it.
      daemon(task::run);
      return task;
   }

   /** Dialogs seen showing at an earlier look: one is pressed only then, once its modal loop runs. */
   static final Set<Window> seen = Collections.newSetFromMap(new WeakHashMap<>());

   /** On the event thread: presses the button of a showing certificate dialog, whose texts go to texts. */
   static void press(String label, StringBuilder texts)
   {
      for (Window w : Window.getWindows())
      {
         StringBuilder shown = new StringBuilder();
         // The first look only records the window, because add returns true; a later look, when
         // add returns false, scans it for the button.
         Button b = (w instanceof CertificateDialog && w.isShowing() && !seen.add(w)) ? scan(w, label, shown) : null;
         if (b != null)
         {
            // Dispatching an ActionEvent to the button runs its listeners as a click would.
            b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand()));
            texts.append(shown);
            return;
         }
      }
   }

   /** The button labelled label in c, or null; texts gets the texts of c's labels. */
   static Button scan(Container c, String label, StringBuilder texts)
   {
      // The last matching button in component order wins, and labels are collected from the whole
      // tree, even after a match.
      Button found = null;
      for (Component child : c.getComponents())
      {
         if (child instanceof Label) texts.append(((Label) child).getText()).append('\n');
         if (child instanceof Button && ((Button) child).getLabel().equals(label)) found = (Button) child;
         Button inner = (child instanceof Container) ? scan((Container) child, label, texts) : null;
         if (inner != null) found = inner;
      }
      return found;
   }

   /**
    * Waits at most 20 s for the answerer; a dialog that never appeared ends in a timeout here.
    */
   static String shown(FutureTask<String> dialog) throws Exception
   {
      return dialog.get(20, TimeUnit.SECONDS);
   }

   @Test public void connectsExchangesAndReportsPeer() throws Exception
   {
      Settings settings = settings(true, true);
      c_initssl_v2 ssl = new c_initssl_v2();
      ssl.loadSettings(null, settings, false);
      Socket s = ssl.createSocket("127.0.0.1", port, null, new String[] { "localhost" }, settings, null, null, false);
      // The reported peer certificate must equal the server certificate's DER bytes.
      assertArrayEquals(serverCert.getEncoded(), ssl.getPeerCertificate(s));
      assertTrue(Arrays.asList(ssl.getProviderNames()).contains("SunJSSE"));
      exchange(s);
   }

   @Test public void untrustedCertificateRejected() throws Exception
   {
      // Button 2 rejects the certificate, so the connection fails with code 8, and the texts must
      // include the untrusted-certificate message.
      FutureTask<String> dialog = answer(2);
      assertFails(8, settings(false, true), "localhost");
      assertTrue(shown(dialog).contains(Globals.certDialogTexts[6]));
   }

   @Test public void untrustedCertificateAcceptedOnce() throws Exception
   {
      Settings settings = settings(false, true);
      FutureTask<String> dialog = answer(0);
      // After one acceptance, the same Settings reconnects without a dialog; a new session is
      // asked again and refuses.
      exchange(connect(settings, "localhost"));
      shown(dialog);
      exchange(connect(settings, "localhost"));
      dialog = answer(2);
      assertFails(8, newSession(), "localhost");
      shown(dialog);
   }

   @Test public void untrustedCertificateAcceptedForEver() throws Exception
   {
      // After accepting for ever, a new session connects without asking; the rejecting answerer is
      // never used, so cancel succeeds.
      FutureTask<String> dialog = answer(1);
      exchange(connect(settings(false, true), "localhost"));
      shown(dialog);
      dialog = answer(2);
      exchange(connect(newSession(), "localhost"));
      assertTrue(dialog.cancel(true));
   }

   @Test public void hostNameMismatchAskedThenTrustedForEver() throws Exception
   {
      FutureTask<String> dialog = answer(2);
      // The database trusts the certificate, but Other.Example does not match CN=localhost, so the
      // dialog opens with a mismatch text.
      assertFails(8, settings(true, true), "Other.Example");
      assertTrue(shown(dialog).contains("issued for localhost, not for Other.Example"));
      dialog = answer(1);
      exchange(connect(newSession(), "Other.Example"));
      shown(dialog);
      dialog = answer(2);
      exchange(connect(newSession(), "Other.Example"));
      assertTrue(dialog.cancel(true));
   }

   @Test public void problemWithoutCertificateDescribesServerCertificate() throws Exception
   {
      byte[] der = serverCert.getEncoded();
      Block[] block = new Block[1];
      KeyBlockSet[][] certs = new KeyBlockSet[1][];
      // Decodes the DER certificate into one ASN.1 block and then into its key block sets; both
      // calls must return 0 before askUserShowDialog gets the result.
      assertEquals(0, Asn1Codec.decode(der, 0, der.length, 0, 1, null, 0, block));
      assertEquals(0, Asn1Codec.extractCertificates(block, 1, certs, new byte[20]));
      assertEquals(1, new c_initssl_v2().askUserShowDialog(1, certs[0], 1, new byte[20]));
   }

   @Test public void missingConfigurationOrPassword() throws Exception
   {
      try
      {
         // The fresh folder has no configuration file, so loadSettings fails with code 2.
         new c_initssl_v2().loadSettings(null, newSession(), false);
         fail();
      }
      catch (SslInitException e)
      {
         assertEquals(2, e.code);
      }
      try
      {
         // The configuration and database are present but there is no password file, so the code
         // is 5.
         new c_initssl_v2().loadSettings(null, settings(true, false), false);
         fail();
      }
      catch (SslInitException e)
      {
         assertEquals(5, e.code);
      }
   }

   /** Relays one connection to the echo server; client[0] gets the relay's side towards the client, closed counts down when the client closes. */
   static int relay(Socket[] client, java.util.concurrent.CountDownLatch closed) throws Exception
   {
      // Backlog 1 and closing after the first accept make the relay serve exactly one connection.
      java.net.ServerSocket relay = new java.net.ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
      daemon(() -> {
         Socket c = client[0] = relay.accept(), up = new Socket("127.0.0.1", port);
         relay.close();
         // Server-to-client copying runs on its own thread; the client-to-server copy ends when
         // the client closes, and then closed counts down.
         daemon(() -> up.getInputStream().transferTo(c.getOutputStream()));
         c.getInputStream().transferTo(up.getOutputStream());
         closed.countDown();
      });
      return relay.getLocalPort();
   }

   /** A context without a callback takes no certificate that its roots (the JDK's) do not vouch for. */
   @Test public void refusedCertificateClosesTheConnection() throws Exception
   {
      net.selladex.SslParams params = new net.selladex.SslParams();
      // The parameters carry only the protocol configuration.
      params.config = "protocols=TLSv1.3,TLSv1.2\n".getBytes();
      params.configLength = params.config.length;
      net.selladex.SslContext context = new net.selladex.SslContext(params);
      java.util.concurrent.CountDownLatch closed = new java.util.concurrent.CountDownLatch(1);
      Socket parent = new Socket("127.0.0.1", port);
      // Tries two ways in: a secure socket that opens its own connection through the relay, and
      // one layered over an existing plain socket.
      for (Socket over : new Socket[] { null, parent })
      {
         try
         {
            if (over == null) new net.selladex.SecureSocket(context, "127.0.0.1", relay(new Socket[1], closed));
            else new net.selladex.SecureSocket(context, over);
            fail("connected");
         }
         catch (java.io.IOException e)
         {
            // Both refusals must carry the same return code in their message.
            assertEquals("HSSL-RETCODE:-224", e.getMessage());
         }
      }
      // The refusal must close the underlying connection in both cases: the relay sees the client
      // leave, and the parent socket is closed.
      assertTrue(closed.await(5, TimeUnit.SECONDS));
      assertTrue(parent.isClosed());
   }

   /** Through the relay: -1 once the server's side ends, an error when it resets the connection. */
   @Test public void readsAtTheEndAndAfterAReset() throws Exception
   {
      Settings settings = settings(true, true);
      c_initssl_v2 ssl = new c_initssl_v2();
      ssl.loadSettings(null, settings, false);
      Socket[] client = new Socket[1];
      Socket s = ssl.createSocket("127.0.0.1", relay(client, new java.util.concurrent.CountDownLatch(1)), null, null, settings, null, null, false);
      // Half-closing the relay's side towards the client ends the client's stream, so the first
      // read returns -1.
      client[0].shutdownOutput();
      assertEquals(-1, s.getInputStream().read());
      s.close();
      s = ssl.createSocket("127.0.0.1", relay(client, new java.util.concurrent.CountDownLatch(1)), null, null, settings, null, null, false);
      // Linger 0 makes close send a reset instead of a normal end, so the read must throw.
      client[0].setSoLinger(true, 0);
      client[0].close();
      try
      {
         s.getInputStream().read(new byte[4], 0, 4);
         fail("no error");
      }
      catch (java.io.IOException e)
      {
      }
   }
}
