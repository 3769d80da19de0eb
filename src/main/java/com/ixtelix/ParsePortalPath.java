package com.ixtelix;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.StringTokenizer;

/**
 * Stores in $USER_MAGIC_FOLDER_2$ the PORTAL_DIR path minus its last two backslash-separated
 * components.
 */
public class ParsePortalPath extends CustomCodeAction
{
  public void install(InstallerProxy proxy)
  {
    int tokenCount = 0;
    String parentPath = "";
    String portalDir = (String)proxy.getVariable("PORTAL_DIR");
    StringTokenizer counter = new StringTokenizer(portalDir, "\\");
    while (counter.hasMoreTokens())
    {
      counter.nextToken();
      tokenCount++;
    }
    // rebuild the path without its last two components
    StringTokenizer tokenizer = new StringTokenizer(portalDir, "\\");
    for (int index = 0; index < tokenCount - 2; index++)
    {
      parentPath = parentPath + tokenizer.nextToken();
      parentPath = parentPath + "\\";
    }
    // Kept components each end in a backslash; the last one is then cut. Under three
    // components the path stays empty.
    proxy.setVariable("$USER_MAGIC_FOLDER_2$", parentPath.substring(0, Math.max(parentPath.length() - 1, 0)));
  }

  public void uninstall(UninstallerProxy proxy)
  {
  }

  public String getInstallStatusMessage()
  {
    return "";
  }

  public String getUninstallStatusMessage()
  {
    return "";
  }
}
