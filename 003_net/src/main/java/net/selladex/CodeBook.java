package net.selladex;

public final class CodeBook {
	public int count;
	public ChunkSet[] entries;
}
