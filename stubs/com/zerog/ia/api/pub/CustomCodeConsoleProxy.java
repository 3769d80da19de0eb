// Stand-in for the installer's proxy handed to console custom actions: the installer variables and
// the console service on the given streams.
package com.zerog.ia.api.pub;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class CustomCodeConsoleProxy extends InstallerProxy
{
  private final ConsoleUtils console;

  public CustomCodeConsoleProxy(InputStream in, PrintStream out)
  {
    console = new ConsoleUtils(new BufferedReader(new InputStreamReader(in)), out);
  }

  /** The console service for ConsoleUtils.class; no other service is offered. */
  public Object getService(Class<?> type)
  {
    return type.isInstance(console) ? console : null;
  }
}
