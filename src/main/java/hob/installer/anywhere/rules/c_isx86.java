/*
 * Rule is true only for an os.arch exactly equal to one of eight 32-bit names; "amd64" or an unset
 * value gives false.
 */
package hob.installer.anywhere.rules;

import com.zerog.ia.api.pub.CustomCodeRule;

public class c_isx86 extends CustomCodeRule
{
  public boolean evaluateRule()
  {
    boolean b_res = false;
    String str_os_arch = System.getProperty("os.arch", "");
    System.out.println("### c_isx86, os.arch: " + str_os_arch);
    if ((str_os_arch.equals("x86")) || (str_os_arch.equals("i86pc")) || (str_os_arch.equals("i386")) || (str_os_arch.equals("i486")) || (str_os_arch.equals("i586")) || (str_os_arch.equals("i686")) || (str_os_arch.equals("pentium")) || (str_os_arch.equals("ia32")))
      b_res = true;
    return b_res;
  }
}
