package hob.installer.anywhere.rules;

import com.zerog.ia.api.pub.CustomCodeRule;

/**
 * Case-sensitive: only an os.name containing lowercase "hp-ux" matches; unset yields false.
 */
public class c_ishpux extends CustomCodeRule
{
  public boolean evaluateRule()
  {
    boolean b_ishpux = false;
    String str_val = System.getProperty("os.name", "");
    System.out.println("### c_ishpux, os.name: " + str_val);
    if (str_val.indexOf("hp-ux") >= 0)
      b_ishpux = true;
    return b_ishpux;
  }
}
