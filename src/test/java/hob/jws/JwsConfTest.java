/*
 * Runs the configuration tool in batch mode as a separate JVM inside a temporary folder and checks
 * the two JNLP files it writes there. The second test paints a group box into an image and checks
 * one pixel of its frame.
 */
package hob.jws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hob.cuc.JSGroupBox;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Batch mode of the Web Start configuration tool writes both files into the current folder; its group box paints its frame. */
public class JwsConfTest
{
   @Rule public TemporaryFolder tmp = new TemporaryFolder();

   @Test public void batchModeWritesBothFiles() throws Exception
   {
      // A separate process lets the temporary folder be its working directory, which is where
      // batch mode writes; it uses the test's own class path.
      Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "hob.jws.jwsconf", "-whttp://127.0.0.1/a?b&c")
         .directory(tmp.getRoot()).redirectErrorStream(true).start();
      // Fails if the process is still running after 30 seconds.
      assertTrue(p.waitFor(30, TimeUnit.SECONDS));
      assertEquals(0, p.exitValue());
      for (String name : new String[] { "JWTSC.jnlp", "JWT.jnlp" })
      {
         String s = new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()));
         // The & characters of the URL must appear as &amp; in the attribute.
         assertTrue(s.contains("codebase=\"http://127.0.0.1/a?b&amp;c\""));
         assertTrue(s.contains("href=\"" + name + "\""));
      }
   }

   @Test public void groupBoxPaintsIntoTheGivenGraphics()
   {
      JSGroupBox box = new JSGroupBox("Web server URL");
      box.setSize(200, 100);
      box.redraw();
      box.setLineColors(Color.white, Color.red);
      BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
      box.paint(image.getGraphics());
      // The left edge halfway down must take the second line colour, red.
      assertEquals(Color.red.getRGB(), image.getRGB(0, 50));
   }
}
