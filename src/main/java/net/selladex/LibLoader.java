package net.selladex;

import java.io.File;

import app.tools.RuntimeBootstrap;

/** This class keeps the folder that the native security library is loaded from, names the library
 *  in it and unpacks the library's files: RuntimeBootstrap.loadNativeLibrary reads their description
 *  from the resource secjni.hxml in hob/dlls or its folder for the processor (em64t, arm).
 */
public final class LibLoader
{
   static String libraryPath = null;
   static final String LIBRARY = "secjni";

   public static void setLibraryPath(String path) {
      libraryPath = path;
   }

   /** name[0] gets the path of the library in the folder, length[0] its length. Returns -1 when no folder is set. */
   public int findLibraryName(byte[][] name, int[] length) {
      if (libraryPath == null) {
         return -1;
      }
      name[0] = new File(libraryPath, System.mapLibraryName(LIBRARY)).getPath().getBytes();
      length[0] = name[0].length;
      return 0;
   }

   /** Unpacks the library's files from the resources that the owner class finds; below 0 when that fails. */
   public int loadLibrary(Class owner) {
      return RuntimeBootstrap.loadNativeLibrary(owner, LIBRARY, 4);
   }
}
