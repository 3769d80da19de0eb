/*
 * Accepts only files named jtrel.dat, ignoring case, which is the release file name jpkeyc
 * defaults to.
 */
package hob.tools.jpkey;

import java.io.File;
import java.io.FilenameFilter;

class myFilter implements FilenameFilter
{
   public boolean accept (File dir, String filename)
   {
      if (filename.equalsIgnoreCase ("jtrel.dat"))
         return true;
      else
         return false;
   }
}
