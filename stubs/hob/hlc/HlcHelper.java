/*
 * Stand-in for the data verification helper of package hob.hlc, which is not part of this program
 * and cannot be had. It verifies nothing, so it reports every block as not verified: nothing that
 * needs the real helper's check passes through it.
 */
package hob.hlc;

public class HlcHelper {

	/** Always false, see the note at the top of this file. */
	public static boolean verify(byte[] aData, int aLength, byte[][] someArrays, int[] someLengths, int anOption) {

		return(false);
	}
}
