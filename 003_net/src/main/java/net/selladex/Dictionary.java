package net.selladex;

/** This data structure holds the handle of the system certificate store library that a CodecState uses.
 */
public final class Dictionary
{
}
