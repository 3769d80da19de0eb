package net.selladex;

/** This data structure holds the dictionary and decoder state of LzwInflater's decompressor.
 */
public final class DecodeTables {
	public short[] firstCode = new short[256];
	public short[] table;
	public byte[] outBuffer;
	public short nextCode;
	public int codeWidth;
	public int emitWidth;
	public int codeLimit;
	public int tableFull;

	public int state;
	public short prevCode;
	public short lastCode;
	public byte curByte;
	public byte escapeChar;
	public short curLen;
	public short prevLen;
	public short bufStart;

	public int bitBuffer;
	public int bitCount;
}
