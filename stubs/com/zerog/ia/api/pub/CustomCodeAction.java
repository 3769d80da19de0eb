// Stand-in for the installer's base class of custom actions: install runs while installing,
// uninstall while uninstalling, and the status messages are shown meanwhile.
package com.zerog.ia.api.pub;

public abstract class CustomCodeAction
{
  public abstract void install(InstallerProxy ip) throws InstallException;

  public abstract void uninstall(UninstallerProxy up) throws InstallException;

  public abstract String getInstallStatusMessage();

  public abstract String getUninstallStatusMessage();
}
