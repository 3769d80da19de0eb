package net.selladex;

/** This data structure defines a decoded block: the encoded certificates it holds, one chunk each.
 */
public final class Block
{
   public ChunkSet chunkSet;
}
