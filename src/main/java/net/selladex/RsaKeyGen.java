package net.selladex;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Generates an RSA {@link NodeInfoGroup}.
 */
public final class RsaKeyGen
{
	private static int invokeIntMethod(Object krand, Method progress, int code)
	{
		if (progress != null)
		{
			try
			{
				progress.invoke(krand, new Integer(code));
			} catch (NullPointerException e)
			{
				return -1;
			} catch (IllegalAccessException e)
			{
				return -1;
			} catch (IllegalArgumentException e)
			{
				return -1;
			} catch (InvocationTargetException e)
			{
				return -1;
			}
		}
		return 0;
	}

	private static Method findIntMethod(Object krand, String methodName)
	{
		if (krand != null && methodName != null)
		{
			try
			{
				Method progress = krand.getClass().getMethod(methodName, new Class[] { Integer.TYPE });
				return (invokeIntMethod(krand, progress, -1) != 0) ? null : progress;
			} catch (NoSuchMethodException e)
			{
			}
		}
		return null;
	}

	/**
	 * Generates a new key pair with a specific modulus bit length.
	 * krand and methodName are passed to {@link BigMath#generatePrime BigMath.generatePrime()};
	 * krand.methodName(int) is also called with progress codes during the generation.
	 * @param nBitSize the key bit size
	 * @param nExp the public exponent
	 * @param krand an object with a public method methodName(int). May be null
	 * @param methodName the name of the method to call on krand. May be null
	 * @return a reference to a new {@link NodeInfoGroup} or <code>null</code> if an error occurred
	 */
	public static NodeInfoGroup generateKey(int nBitSize, int nExp, Object krand, String methodName)
	{
		NodeInfoGroup keys;
		NodeInfo nProd, n1, n2, tmp;
		int nBitP, nNodeSize, nBitQ, st;
		Method progress;

		st = 0;
		nProd = null;
		n1 = null;
		n2 = null;
		keys = null;

		progress = findIntMethod(krand, methodName);

		nBitP = nBitSize;
		nNodeSize = ((((nBitP + 1) / 2) + 32 - 1) / 32) + 1;

		nProd = BigMath.alloc(nNodeSize);
		n1 = BigMath.alloc(nNodeSize);
		n2 = BigMath.alloc(nNodeSize);

		do // not a loop
		{
			if (nProd == null || n1 == null || n2 == null)
			{
				st = -601;
				break;
			}

			nBitP = (nBitSize + 1) / 2;
			nBitQ = nBitSize - nBitP;
			keys = RsaCipher.newKey(nNodeSize, 4, nNodeSize, ((((nBitP + 1) / 2) + 32 - 1) / 32) + 1,
					(((nBitQ + 1) / 2 + 32 - 1) / 32) + 1);
			if (keys == null)
			{
				st = -601;
				break;
			}

			nBitP = (nBitSize + 1) / 2;

			// this is used as an exponent constant
			keys.second.indices[0] = nExp;
			keys.second.end = 1;

			do // retry until a suitable p is found
			{
				// generate p
				st = BigMath.generatePrime(keys.fourth, nBitP, null, null, 1, null, krand, methodName);
				if (st != 0)
					break;
				// n2 = p
				st = BigMath.copy(n2, keys.fourth);
				if (st != 0)
					break;
				// n2 = n2 - 1
				st = BigMath.subtractWord(n2, 1);
				if (st != 0)
					break;
				// n1 = n2 mod e
				st = BigMath.remainder(n1, n2, keys.second);
				if (st != 0)
					break;
				// accept p if (p - 1) mod e != 0
				if (BigMath.signum(n1) != 0)
					break;
				if (progress != null)
					invokeIntMethod(krand, progress, 3);
			} while (true);
			if (st != 0)
				break;
			if (progress != null)
				invokeIntMethod(krand, progress, 4);

			do // retry until a suitable q is found
			{
				// generate q
				st = BigMath.generatePrime(keys.fifth, nBitQ, null, null, 1, null, krand, methodName);
				if (st != 0)
					break;
				// n2 = q
				st = BigMath.copy(n2, keys.fifth);
				if (st != 0)
					break;
				// n2 = n2 - 1
				st = BigMath.subtractWord(n2, 1);
				if (st != 0)
					break;
				// n1 = n2 mod e
				st = BigMath.remainder(n1, n2, keys.second);
				if (st != 0)
					break;
				// accept q if (q - 1) mod e != 0 and q differs from p
				if (BigMath.signum(n1) != 0 && BigMath.compare(keys.fourth, keys.fifth) != 0)
					break;
				if (progress != null)
					invokeIntMethod(krand, progress, 3);
			} while (true);
			if (st != 0)
				break;
			if (progress != null)
				invokeIntMethod(krand, progress, 5);

			if (BigMath.compare(keys.fourth, keys.fifth) == -1) // swap p with q
			{
				tmp = keys.fourth;
				keys.fourth = keys.fifth;
				keys.fifth = tmp;
			}

			// n = p * q
			st = BigMath.multiply(keys.first, keys.fourth, keys.fifth);
			if (st != 0)
				break;

			// n1 = p - 1
			st = BigMath.copy(n1, keys.fourth);
			if (st != 0)
				break;
			st = BigMath.subtractWord(n1, 1);
			if (st != 0)
				break;
			// n2 = q - 1
			st = BigMath.copy(n2, keys.fifth);
			if (st != 0)
				break;
			st = BigMath.subtractWord(n2, 1);
			if (st != 0)
				break;
			// nProd = (p - 1) * (q - 1)
			st = BigMath.multiply(nProd, n1, n2);
			if (st != 0)
				break;

			// private exponent = e^-1 mod (p - 1)*(q - 1)
			st = BigMath.modInverse(keys.third, keys.second, nProd, null);
			if (st != 0)
				break;

			// calculate factors for a modular crt calculation
			// dP = d mod (p - 1)
			st = BigMath.divide(null, keys.sixth, keys.third, n1, null);
			if (st != 0)
				break;
			// dQ = d mod (q - 1)
			st = BigMath.divide(null, keys.seventh, keys.third, n2, null);
			if (st != 0)
				break;
			// qInv = q^-1 mod p
			st = BigMath.modInverse(keys.eighth, keys.fifth, keys.fourth, null);
			if (st != 0)
				break;
		} while (false);

		if (st != 0)
		{
			RsaCipher.release(keys);
			keys = null;
		}

		return keys;
	}
}
