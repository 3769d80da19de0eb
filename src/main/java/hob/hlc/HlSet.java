package hob.hlc;

import java.util.Arrays;
import java.util.Base64;

public class HlSet {

	/**
	 * Base64 of the first len bytes of in, as an HTTP Basic login sends "user:password": out[0]
	 * gets the encoded bytes, outLen[0] their number.
	 */
	public static void ConHTBa(byte[] in, int len, byte[][] out, int[] outLen) {
		out[0] = Base64.getEncoder().encode(Arrays.copyOf(in, len));
		outLen[0] = out[0].length;
	}
}
