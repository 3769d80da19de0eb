package hob.cuc;

import java.nio.charset.StandardCharsets;

/**
 * Reads numbers and texts from byte arrays: numbers big-endian, texts 2 bytes a character.
 */
public final class BinaryData {

	/** The unsigned 2-byte number at offset, or -1 when it runs past limit. */
	public static int readShort(byte[] data, int offset, int limit) {
		if (offset + 2 > limit) {
			return -1;
		}
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}

	/** count characters from offset; fewer when they run past limit. */
	public static String readChars(byte[] data, int offset, int limit, int count) {
		return new String(data, offset, Math.max(0, Math.min(2 * count, limit - offset)), StandardCharsets.UTF_16BE);
	}
}
