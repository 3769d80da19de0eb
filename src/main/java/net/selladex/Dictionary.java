package net.selladex;

/** This data structure holds the handle of the system certificate store library that a CodecState uses:
 *  state (0: not loaded), the library (jni) and the largest chain buffer the store gave (bufferSize).
 */
public final class Dictionary
{
   public int state;
   public Object jni;
   public int bufferSize;
}
