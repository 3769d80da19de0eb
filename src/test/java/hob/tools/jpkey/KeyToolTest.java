/*
 * Runs the jpkeyc key tool against release files that JTrelC builds in a temporary folder, and
 * checks its printed messages and the hobpk.dat store it writes under user.home. setUp points
 * user.home at a fresh folder and tearDown puts it back, so each test starts with no stored keys.
 * jpkeyc captures standard output while main runs, and store reads the store file again after each
 * call. Other tests read the options directly, load DefaultBrowser in its own class loader with
 * os.name set to Mac OS X, and run JProductKey unattended in a child JVM.
 */
package hob.tools.jpkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The key tool (jpkeyc) and the key window (JProductKey) on release files made by JTrelC. */
public class KeyToolTest
{
   /**
    * Gives each test fresh folders, removed afterwards, for the home directory and the release
    * files.
    */
   @Rule public TemporaryFolder tmp = new TemporaryFolder();
   /**
    * Holds the user.home of the JVM, which tearDown puts back.
    */
   private String oldHome;
   private File home;

   @Before public void setUp() throws Exception
   {
      oldHome = System.getProperty("user.home");
      home = tmp.newFolder("home");
      // The tools find hobpk.dat through user.home, so this keeps the real home directory
      // untouched.
      System.setProperty("user.home", home.getPath());
   }

   @After public void tearDown()
   {
      System.setProperty("user.home", oldHome);
   }

   /** A folder with a release file of the given product ID. */
   private File release(String name, int productID) throws Exception
   {
      File dir = tmp.newFolder(name);
      // Builds jtrel.dat for the product ID, and the test fails if building reports false.
      assertTrue(new JTrelC(new File(dir, "jtrel.dat").getPath()).BuildJTrel(productID, "Demo", "1.0", "1", "0", 0, 0));
      return dir;
   }

   private String jpkeyc(String... args)
   {
      PrintStream old = System.out;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Autoflush makes every print reach the buffer before it is read.
      System.setOut(new PrintStream(out, true));
      try
      {
         jpkeyc.main(args);
      }
      finally
      {
         System.setOut(old);
      }
      return out.toString();
   }

   private Properties store() throws Exception
   {
      Properties p = new Properties();
      FileInputStream in = new FileInputStream(new File(home, "hobpk.dat"));
      p.load(in);
      in.close();
      return p;
   }

   @Test public void installsTryoutKeyAndReusesStoredOne() throws Exception
   {
      File app = release("app", 42);
      // The path is joined onto -a with no space, as one argument.
      assertTrue(jpkeyc("-a" + app.getPath()).contains("Tryout Version"));
      // Store entries are keyed by product ID, such as 42_Key, 42_Serial and 42_AppPath.
      String key = store().getProperty("42_Key");
      assertEquals("0", store().getProperty("42_Serial"));
      assertEquals(app.getPath(), store().getProperty("42_AppPath"));
      JTrelC rel = new JTrelC(new File(app, "jtrel.dat").getPath());
      // The tryout key is also written into the release file, and it starts with days left.
      assertEquals(key, rel.getCDKey());
      assertTrue(rel.getRemainingDays() > 0);

      // A second run finds the stored key and reuses it instead of making a new one.
      assertTrue(jpkeyc("-a" + app.getPath()).contains("previous Tryout Version"));
      assertEquals(key, store().getProperty("42_Key"));
   }

   @Test public void checksKeysAgainstTheProduct() throws Exception
   {
      File app = release("app", 42);
      File other = release("other", 43);
      jpkeyc("-a" + app.getPath());
      String key = store().getProperty("42_Key");

      // A serial of "0-" followed by the key gives serial and key in one -s value.
      assertTrue(jpkeyc("-a", app.getPath(), "-s", "0-" + key).contains("Tryout Version activated"));
      // A key made for product 42, used on a release of product 43, is reported with PID=42.
      assertTrue(jpkeyc("-a", other.getPath(), "-s", "0", "-k", key).contains("PID=42"));
      assertTrue(jpkeyc("-a", app.getPath(), "-s", "1234", "-k", "AB12345678CD").contains("Product key is invalid"));
      // A folder that does not exist is refused as an invalid directory.
      assertTrue(jpkeyc("-a", tmp.getRoot().getPath() + "/none").contains("directory is invalid"));
   }

   @Test public void readsOptions()
   {
      jpkeyc tool = new jpkeyc();
      PrintStream old = System.out;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      System.setOut(new PrintStream(out, true));
      try
      {
         // -a takes the words that follow it until the next option, -s "123 -" is read as 123, -t7
         // carries its value joined on, and -v makes the tool print what it read.
         tool.ReadParameter(new String[] { "-v", "-a", "/opt/my-app", "dir", "-s", "123 -", "ABCD", "-t7" });
      }
      finally
      {
         System.setOut(old);
      }
      assertEquals("/opt/my-app dir", tool.paraAppPath);
      assertEquals("123", tool.paraSerial);
      assertEquals("ABCD", tool.paraCDKey);
      assertEquals(7, tool.paraTryoutComponents);
      assertTrue(out.toString().contains("paraCDKey : ABCD"));
   }

   @Test public void browserLoadsOnMacWithoutMrjVersion() throws Exception
   {
      String os = System.getProperty("os.name");
      System.setProperty("os.name", "Mac OS X");
      try
      {
         URL classes = DefaultBrowser.class.getProtectionDomain().getCodeSource().getLocation();
         // A loader with no parent defines DefaultBrowser afresh, so its class setup runs while
         // os.name reads Mac OS X.
         Class<?> mac = Class.forName(DefaultBrowser.class.getName(), true, new URLClassLoader(new URL[] { classes }, null));
         int[] ret = new int[1];
         // The constructor reports its result in ret[0], and 0 is what is expected here.
         mac.getConstructor(String.class, int[].class).newInstance("http://127.0.0.1/", ret);
         assertEquals(0, ret[0]);
      }
      finally
      {
         System.setProperty("os.name", os);
      }
   }

   @Test public void windowRegistersUnattended() throws Exception
   {
      File app = release("app", 42);
      jpkeyc("-a" + app.getPath());
      String key = store().getProperty("42_Key");
      // The child JVM gets the test's home folder and class path, and -u makes the registration
      // run without a window.
      Process p = new ProcessBuilder("java", "-Duser.home=" + home.getPath(), "-cp", System.getProperty("java.class.path"),
         "hob.tools.jpkey.JProductKey", "-a" + app.getPath(), "-cjtrel.dat", "-u", "-s0", "-k" + key).redirectErrorStream(true).start();
      // The process has to end within 30 seconds and exit with 0.
      assertTrue("unattended registration ends", p.waitFor(30, TimeUnit.SECONDS));
      assertEquals(0, p.exitValue());
      // Output and errors are merged, so the message shows in full when "expires" is missing.
      String out = new String(p.getInputStream().readAllBytes());
      assertTrue(out, out.contains("expires"));
   }
}
