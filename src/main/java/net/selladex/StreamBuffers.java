package net.selladex;

/** This data structure holds the buffers and settings of one LzwInflater stream.
 */
public final class StreamBuffers {
	public int mode;
	public int status;
	public int eof;

	public int codeBits;
	public int maxMatch;

	public byte[] input;
	public int inPos;
	public int inEnd;

	public byte[] output;
	public int outPos;
	public int outEnd;

	public EncodeTables encTables;
	public DecodeTables decTables;
}
