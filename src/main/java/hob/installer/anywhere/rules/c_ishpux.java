package hob.installer.anywhere.rules;

import com.zerog.ia.api.pub.CustomCodeRule;

/**
 * Case-sensitive: only an os.name containing "HP-UX", as the JVM reports it, matches; unset yields false.
 */
public class c_ishpux extends CustomCodeRule
{
  public boolean evaluateRule()
  {
    boolean b_ishpux = false;
    String str_val = System.getProperty("os.name", "");
    System.out.println("### c_ishpux, os.name: " + str_val);
    if (str_val.indexOf("HP-UX") >= 0)
      b_ishpux = true;
    return b_ishpux;
  }
}
