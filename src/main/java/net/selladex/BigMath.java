package net.selladex;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Unsigned big numbers held in a {@link NodeInfo}: indices holds 32-bit words, least significant
 * first, and end the number of words in use. The arithmetic is done by java.math.BigInteger;
 * a result grows indices when it does not fit. The work space parameters that the callers pass
 * as null are not needed here.
 * Functions return 0 on success, -602 for a negative result or a bad size, -603 for a zero
 * modulus, -604 when no inverse exists and -605 when the output buffer is too small.
 */
public final class BigMath
{
	static BigInteger get(NodeInfo n)
	{
		byte[] b = new byte[n.end * 4];
		for (int i = 0; i < b.length; i++)
			b[b.length - 1 - i] = (byte) (n.indices[i >> 2] >> (i & 3) * 8);
		return new BigInteger(1, b);
	}

	private static int set(NodeInfo n, BigInteger v)
	{
		if (v.signum() < 0)
			return -602;
		byte[] b = v.toByteArray();
		int words = (v.bitLength() + 31) / 32;
		if (n.indices.length < words)
			n.indices = new int[words];
		Arrays.fill(n.indices, 0);
		for (int i = 0; i < b.length && i < words * 4; i++)
			n.indices[i >> 2] |= (b[b.length - 1 - i] & 0xFF) << (i & 3) * 8;
		n.end = words;
		return 0;
	}

	public static NodeInfo alloc(int size)
	{
		NodeInfo n = new NodeInfo();
		n.indices = new int[size];
		return n;
	}

	/** Clears the number's words. */
	public static void free(NodeInfo n)
	{
		if (n != null)
		{
			Arrays.fill(n.indices, 0);
			n.end = 0;
		}
	}

	public static int byteLength(NodeInfo n)
	{
		return (get(n).bitLength() + 7) / 8;
	}

	/** @return the number of significant bits of one word */
	public static int bitLength(int word)
	{
		return 32 - Integer.numberOfLeadingZeros(word);
	}

	/** @return -1, 0 or 1 as a is smaller than, equal to or larger than b */
	public static int compare(NodeInfo a, NodeInfo b)
	{
		return get(a).compareTo(get(b));
	}

	public static int signum(NodeInfo n)
	{
		return get(n).signum();
	}

	public static int copy(NodeInfo r, NodeInfo a)
	{
		return set(r, get(a));
	}

	/** Reads len bytes, most significant first. */
	public static int fromBytes(NodeInfo r, byte[] in, int off, int len)
	{
		return set(r, new BigInteger(1, in, off, len));
	}

	/**
	 * Writes n most significant byte first in the fewest bytes, without a sign byte.
	 * len[0] gives the room and receives the number of bytes written. flags is not used.
	 */
	public static int toBytes(byte[] out, int off, int[] len, NodeInfo n, int flags)
	{
		byte[] b = get(n).toByteArray();
		int skip = b.length > 1 && b[0] == 0 ? 1 : 0;
		if (b.length - skip > len[0])
			return -605;
		System.arraycopy(b, skip, out, off, b.length - skip);
		len[0] = b.length - skip;
		return 0;
	}

	/** Writes n most significant byte first in exactly size bytes. */
	public static int toFixedBytes(byte[] out, int off, int[] len, NodeInfo n, int size)
	{
		BigInteger v = get(n);
		if (len[0] < size || (v.bitLength() + 7) / 8 > size)
			return -605;
		for (int i = 0; i < size; i++)
			out[off + size - 1 - i] = (byte) v.shiftRight(i * 8).intValue();
		len[0] = size;
		return 0;
	}

	public static int add(NodeInfo r, NodeInfo a, NodeInfo b)
	{
		return set(r, get(a).add(get(b)));
	}

	public static int subtract(NodeInfo r, NodeInfo a, NodeInfo b)
	{
		return set(r, get(a).subtract(get(b)));
	}

	public static int subtractWord(NodeInfo r, int word)
	{
		return set(r, get(r).subtract(BigInteger.valueOf(word & 0xFFFFFFFFL)));
	}

	public static int multiply(NodeInfo r, NodeInfo a, NodeInfo b)
	{
		return set(r, get(a).multiply(get(b)));
	}

	/** q = a / m (unless q is null), r = a mod m. */
	public static int divide(NodeInfo q, NodeInfo r, NodeInfo a, NodeInfo m, NodeInfo work)
	{
		if (signum(m) == 0)
			return -603;
		BigInteger[] qr = get(a).divideAndRemainder(get(m));
		int st = (q == null) ? 0 : set(q, qr[0]);
		return (st != 0) ? st : set(r, qr[1]);
	}

	public static int remainder(NodeInfo r, NodeInfo a, NodeInfo m)
	{
		return divide(null, r, a, m, null);
	}

	public static int mod(NodeInfo r, NodeInfo a, NodeInfo m, NodeInfo work)
	{
		return divide(null, r, a, m, null);
	}

	public static int modMultiply(NodeInfo r, NodeInfo a, NodeInfo b, NodeInfo m, NodeInfo work)
	{
		if (signum(m) == 0)
			return -603;
		return set(r, get(a).multiply(get(b)).mod(get(m)));
	}

	/** r = b^e mod m. */
	public static int modPow(NodeInfo r, NodeInfo b, NodeInfo e, NodeInfo m, NodeInfo work1, NodeInfo work2,
			NodeInfo work3)
	{
		if (signum(m) == 0)
			return -603;
		return set(r, get(b).modPow(get(e), get(m)));
	}

	/** r = a^-1 mod m; -604 if a and m have a common factor. */
	public static int modInverse(NodeInfo r, NodeInfo a, NodeInfo m, NodeInfo work)
	{
		BigInteger mv = get(m), av = get(a);
		if (mv.signum() == 0)
			return -603;
		if (!av.gcd(mv).equals(BigInteger.ONE))
			return -604;
		return set(r, av.modInverse(mv));
	}

	/** Sets r to a random number of up to bits bits. flagA and flagB are not used. */
	public static int random(NodeInfo r, int bits, int flagA, int flagB)
	{
		if (bits < 0)
			return -602;
		return set(r, new BigInteger(bits, RandomFill.random));
	}

	/**
	 * Sets r to a random prime of exactly bits bits whose top two bits are set, so that the
	 * product of two such primes has the sum of their lengths. krand.methodName(int) is called
	 * with 1 for each candidate that is not prime. The parameters between bits and krand are not
	 * used (the callers pass null and 1).
	 */
	public static int generatePrime(NodeInfo r, int bits, NodeInfo work1, NodeInfo work2, int flags,
			NodeInfo work3, Object krand, String methodName)
	{
		BigInteger p;
		if (bits < 2)
			return -602;
		while (!(p = new BigInteger(bits, RandomFill.random).setBit(bits - 1).setBit(bits - 2).setBit(0))
				.isProbablePrime(100))
		{
			if (krand != null && methodName != null)
			{
				try
				{
					krand.getClass().getMethod(methodName, Integer.TYPE).invoke(krand, 1);
				} catch (ReflectiveOperationException e)
				{
				}
			}
		}
		return set(r, p);
	}
}
