// Stand-in for the installer's base class of console custom actions: the installer sets the shared
// proxy, calls setup, shows the title and then runs executeConsoleAction.
package com.zerog.ia.api.pub;

public abstract class CustomCodeConsoleAction
{
  public static CustomCodeConsoleProxy consoleProxy;

  public abstract boolean setup();

  public abstract String getTitle();

  public abstract void executeConsoleAction() throws PreviousRequestException;
}
