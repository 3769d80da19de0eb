// Stand-in for the installer's proxy handed to custom actions while uninstalling: the same variables.
package com.zerog.ia.api.pub;

public class UninstallerProxy extends InstallerProxy
{
}
