package net.selladex;

/** This data structure defines a parsed name: one entry for each of its parts (RDN), the OID and
 *  value of each attribute in it.
 */
public final class CodeBook {
	public int count;
	public ChunkSet[] entries;
}
