package net.selladex;

/** This data structure defines a data chunk.
 */
public final class DataChunk
{
   public byte[] data;
   public int offset;
   public int length;   
}
