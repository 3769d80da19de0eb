/*
 * Holds only public fields and no methods, grouped as dictionary, match state, escape bytes, and a
 * bit buffer with saved copies. Every field starts at zero or null except firstCode, which gets
 * 256 entries here; table is left null.
 */
package net.selladex;

/** This data structure holds the dictionary and coder state of LzwInflater's compressor.
 */
public final class EncodeTables {
	public short[] firstCode = new short[256];
	public short[] table;
	public short nextCode;
	public int codeWidth;
	public int emitWidth;
	public int codeLimit;
	public int tableFull;
	public int addEntry;

	public short prevCode;
	public int matchLen;
	public int matchMode;
	public int matchStart;
	public int matchOut;
	public int literalFlag;
	public int pendingType;
	public int repeatFlag;

	public byte escapeChar;
	public byte curEscape;
	public byte prevEscape;
	public byte escapeMarker;

	public int bitBuffer;
	public int bitCount;
	public int savedBits;
	public int savedBitCount;
	public int savedEmitWidth;
}
