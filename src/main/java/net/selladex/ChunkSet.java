package net.selladex;

/** This data structure defines a chunk set. flags bit 1: the set owns its data.
 */
public final class ChunkSet
{
	public DataChunk[] chunks;
	public int used;
	public int total;
	public int flags;
}
