/*
 * Rule is true only when lax.nl.current.vm contains "resource"; an unset property defaults to ""
 * and yields false.
 */
package hob.installer.anywhere.rules;

import com.zerog.ia.api.pub.CustomCodeRule;

public class c_instwithvm extends CustomCodeRule
{
  public boolean evaluateRule()
  {
    boolean b_res = false;
    String str_val = System.getProperty("lax.nl.current.vm", "");
    System.out.println("### c_instwithvm: " + str_val);
    if (str_val.indexOf("resource") != -1)
      b_res = true;
    return b_res;
  }
}
