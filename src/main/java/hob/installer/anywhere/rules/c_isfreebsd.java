/*
 * Rule is true when os.name contains "FreeBSD", matched case-sensitively; an unset name defaults
 * to "" and gives false.
 */
package hob.installer.anywhere.rules;

import com.zerog.ia.api.pub.CustomCodeRule;

public class c_isfreebsd extends CustomCodeRule
{
  public boolean evaluateRule()
  {
    boolean b_isfreebsd = false;
    String str_val = System.getProperty("os.name", "");
    System.out.println("### c_isfreebsd, os.name: " + str_val);
    if (str_val.indexOf("FreeBSD") >= 0)
      b_isfreebsd = true;
    return b_isfreebsd;
  }
}
