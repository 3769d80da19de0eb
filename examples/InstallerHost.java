// Example host for the installer custom code; it does the installer's part and no more. Given a
// class name and NAME=value pairs, it loads the class and runs the rule (prints its result), the
// action's install or the console action on standard input (prints the variables or the exception).
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.CustomCodeConsoleAction;
import com.zerog.ia.api.pub.CustomCodeConsoleProxy;
import com.zerog.ia.api.pub.CustomCodeRule;

import java.util.Map;

public class InstallerHost
{
  public static void main(String[] args) throws Exception
  {
    Object code = Class.forName(args[0]).getDeclaredConstructor().newInstance();
    if (code instanceof CustomCodeRule)
    {
      System.out.println("evaluateRule: " + ((CustomCodeRule) code).evaluateRule());
      return;
    }
    CustomCodeConsoleProxy proxy = new CustomCodeConsoleProxy(System.in, System.out);
    for (int i = 1; i < args.length; i++)
    {
      int eq = args[i].indexOf('=');
      proxy.setVariable(args[i].substring(0, eq), args[i].substring(eq + 1));
    }
    try
    {
      if (code instanceof CustomCodeAction)
        ((CustomCodeAction) code).install(proxy);
      else
      {
        CustomCodeConsoleAction action = (CustomCodeConsoleAction) code;
        CustomCodeConsoleAction.consoleProxy = proxy;
        if (!action.setup())
          throw new IllegalStateException("setup refused the action");
        System.out.println("title: " + action.getTitle());
        action.executeConsoleAction();
      }
    }
    catch (Exception e)
    {
      System.out.println("exception: " + e);
      return;
    }
    for (Map.Entry<String, Object> variable : proxy.variables.entrySet())
      System.out.println(variable.getKey() + "=" + variable.getValue());
  }
}
