package net.selladex;

/** This data structure defines a chunk set.
 */
public final class ChunkSet
{
	public DataChunk[] chunks;
	public int used;
	public int total;
}
