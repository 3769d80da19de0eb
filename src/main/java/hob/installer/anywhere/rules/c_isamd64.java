/*
 * Rule is true only for an os.arch exactly equal to "x64", "x86_64" or "amd64", matched
 * case-sensitively; unset gives false.
 */
package hob.installer.anywhere.rules;

import com.zerog.ia.api.pub.CustomCodeRule;

public class c_isamd64 extends CustomCodeRule
{
  public boolean evaluateRule()
  {
    boolean b_res = false;
    String str_os_arch = System.getProperty("os.arch", "");
    System.out.println("### c_isamd64, os.arch: " + str_os_arch);
    if ((str_os_arch.equals("x64")) || (str_os_arch.equals("x86_64")) || (str_os_arch.equals("amd64")))
      b_res = true;
    return b_res;
  }
}
