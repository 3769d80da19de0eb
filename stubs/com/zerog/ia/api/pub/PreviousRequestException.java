// Stand-in for the installer's exception by which a console step asks to go back to the previous one.
package com.zerog.ia.api.pub;

public class PreviousRequestException extends Exception
{
}
