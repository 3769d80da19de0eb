/*
 * Plain holder of a coder's working state as public fields and no methods: a read position and
 * limit, fixed-size byte tables, a short bit buffer with its count, input and output arrays, and
 * links to a tree, block, dictionary and reflective handler.
 */
package net.selladex;

import java.lang.reflect.Method;

public class CodecState {

	public int position;
	public int limit;

	public byte[] lengthCounts = new byte[17];
	public byte[] symbolTable = new byte[66];
	public byte maxBits;
	public byte minBits;

	public short codeCount;
	public byte[] byteBuffer = new byte[16];
	public int outCount;

	public int state;

	public short bitBuffer;
	public short bitCount;

	public int lastByte;
	public int savedBits;
	public int outputStart;
	public int windowSize;

	public byte[] inputBuffer;

	public int lastCode;

	public byte[] outputBuffer;
	public byte[] pendingBytes;

	public ChainSet tree;

	public ChunkSet block;

	public int pendingStart;

	public Dictionary dictionary;
	public Method handler;
	public Object context;
	public int flags;
}
