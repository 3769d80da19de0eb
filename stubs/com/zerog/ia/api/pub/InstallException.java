// Stand-in for the installer's exception that a custom action throws when its step fails.
package com.zerog.ia.api.pub;

public class InstallException extends Exception
{
}
