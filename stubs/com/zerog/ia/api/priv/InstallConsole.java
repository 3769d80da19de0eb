// Stand-in for the installer's console class whose static cccp field console custom actions set to
// their proxy before use.
package com.zerog.ia.api.priv;

import com.zerog.ia.api.pub.CustomCodeConsoleProxy;

public class InstallConsole
{
  public static CustomCodeConsoleProxy cccp;
}
