package net.selladex;

/** This class keeps the folder that the native security library is loaded from.
 */
public final class LibLoader
{
   static String libraryPath = null;

   public static void setLibraryPath(String path) {
      libraryPath = path;
   }
}
