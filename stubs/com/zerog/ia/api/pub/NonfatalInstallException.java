// Stand-in for the installer's exception for a failed step after which the installation goes on.
package com.zerog.ia.api.pub;

public class NonfatalInstallException extends InstallException
{
}
