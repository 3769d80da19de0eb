/*
 * Builds a resource folder holding a descriptor, a Java-written zip and a copy of Anchor. It loads
 * Anchor from that folder, so both RuntimeBootstrap and CHM find the resources through it. The
 * tests then check the installed file, the saved descriptor, the executable bit and the return
 * codes of a first and a repeated load.
 */
package app.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hob.tools.CHM;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Files at an offset, and the native-library install of RuntimeBootstrap and CHM from a zip that
 * Java writes (entries of unknown size, a directory entry) with its descriptor, as resources.
 */
public class NativeFilesTest
{
   @Rule public TemporaryFolder tmp = new TemporaryFolder();

   /** Loaded from the resource folder, so that its resources are looked up there. */
   public static class Anchor {}

   private Class<?> anchor;

   @Before public void resources() throws Exception
   {
      File res = tmp.newFolder("res");
      // One lib entry of type 2 is unpacked from hob/dlls/demo.zip with mode 755.
      String descriptor = "demo|version=1<OS1<lib|type=2|from=hob/dlls/demo.zip|chmod=755>>";
      // The same descriptor goes under the arm folder for the aarch64 test and under hob/props for
      // the plain one.
      write(new File(res, "hob/dlls/arm/demo.hxml"), descriptor.getBytes());
      write(new File(res, "hob/props/demo.hxml"), descriptor.getBytes());
      File zip = new File(res, "hob/dlls/demo.zip");
      try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
      {
         // A directory entry with no data comes first, and the file entry gets no size set, so
         // ZipOutputStream writes its sizes after the data.
         out.putNextEntry(new ZipEntry("lib/"));
         out.putNextEntry(new ZipEntry("lib/libdemo.so"));
         out.write("library".getBytes());
      }
      String name = Anchor.class.getName().replace('.', '/') + ".class";
      try (InputStream in = Anchor.class.getClassLoader().getResourceAsStream(name))
      {
         write(new File(res, name), in.readAllBytes());
      }
      // A null parent means Anchor is defined from res, not found again on the test classpath, so
      // its resources resolve inside res.
      anchor = new URLClassLoader(new URL[] { res.toURI().toURL() }, null).loadClass(Anchor.class.getName());
   }

   static void write(File f, byte[] data) throws Exception
   {
      f.getParentFile().mkdirs();
      Files.write(f.toPath(), data);
   }

   /** The library file and the saved descriptor under home. */
   static void assertInstalled(File home) throws Exception
   {
      File lib = new File(home, "lib/libdemo.so");
      assertEquals("library", new String(Files.readAllBytes(lib.toPath())));
      assertTrue(new String(Files.readAllBytes(new File(home, "demo.hxml").toPath())).contains("loadtype=4"));
      // The executable bit gets up to 100 polls of 20 ms, two seconds in all, to appear.
      for (int i = 0; i < 100 && !lib.canExecute(); i++) Thread.sleep(20);
      assertTrue(lib.canExecute());
   }

   @Test public void readsFilesAtOffset() throws Exception
   {
      File f = tmp.newFile();
      write(f, "abcdefgh".getBytes());
      assertEquals("cde", new String(RuntimeBootstrap.readFileBytes(f.getPath(), 2, 3)));
      assertEquals("cde", new String(CHM.getLFile(f.getPath(), 2, 3)));
      // Offset 6 with length 3 runs past the 8-byte file, and the whole file is expected back.
      assertEquals("abcdefgh", new String(RuntimeBootstrap.readFileBytes(f.getPath(), 6, 3)));
   }

   @Test public void bootstrapInstallsIntoArmFolderOnAarch64() throws Exception
   {
      String arch = System.getProperty("os.arch");
      // Setting os.arch to aarch64 must make initPlatform choose archType 3 and the arm subfolder
      // of home.
      System.setProperty("os.arch", "aarch64");
      try
      {
         File home = tmp.newFolder("home");
         RuntimeBootstrap.initPlatform(new String[] { "-h" + home.getPath() }, null, null);
         assertEquals(3, RuntimeBootstrap.archType);
         // The first load installs and returns 2; the repeat at the end finds the files present
         // and returns 1.
         assertEquals(2, RuntimeBootstrap.loadNativeLibrary(anchor, "demo", 4));
         assertInstalled(new File(home, "arm"));
         assertEquals(1, RuntimeBootstrap.loadNativeLibrary(anchor, "demo", 4));
      }
      finally
      {
         // The architecture and platform state are restored, so other tests see the real machine.
         System.setProperty("os.arch", arch);
         RuntimeBootstrap.initPlatform(null, null, null);
      }
   }

   @Test public void chmInstalls() throws Exception
   {
      File home = tmp.newFolder("home");
      // Without an architecture override, the files are expected directly under home.
      CHM.setSysParam(new String[] { "-h" + home.getPath() }, null, null);
      assertEquals(2, CHM.loadNative(anchor, "demo", 4));
      assertInstalled(home);
      assertEquals(1, CHM.loadNative(anchor, "demo", 4));
   }
}
