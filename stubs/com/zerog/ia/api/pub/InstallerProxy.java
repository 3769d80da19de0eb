// Stand-in for the installer's proxy handed to custom actions: the installer variables. "$NAME$" and
// "NAME" name the same variable.
package com.zerog.ia.api.pub;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallerProxy
{
  private static final Pattern REFERENCE = Pattern.compile("\\$(\\w+)\\$");

  /** The variables by name without the dollar signs. */
  public final Map<String, Object> variables = new TreeMap<String, Object>();

  private static String name(String variable)
  {
    boolean quoted = variable.length() > 1 && variable.startsWith("$") && variable.endsWith("$");
    return quoted ? variable.substring(1, variable.length() - 1) : variable;
  }

  public Object getVariable(String variable)
  {
    return variables.get(name(variable));
  }

  public void setVariable(String variable, Object value)
  {
    variables.put(name(variable), value);
  }

  /** Puts each known variable's value in place of its $NAME$; an unknown one stays as it is. */
  public String substitute(String text)
  {
    return REFERENCE.matcher(text).replaceAll(r -> {
      Object value = variables.get(r.group(1));
      return Matcher.quoteReplacement(value == null ? r.group() : value.toString());
    });
  }
}
