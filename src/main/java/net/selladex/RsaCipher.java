package net.selladex;

/**
 * Provides RSA encryption and signing functionality.
 * Uses functions defined in {@link BigMath}.
 */
public final class RsaCipher
{
	// DigestInfo prefixes (RFC 8017): MD2 (byte 13 is 2 for MD2, 5 for MD5), SHA-1, RIPEMD-160
	private static String md2DigestInfo = "\060\040\060\014\006\010\052\206\110\206\367\015\002\002\005\000\004\020";
	private static String sha1DigestInfo = "\060\041\060\011\006\005\053\016\003\002\032\005\000\004\024";
	private static String ripeMd160DigestInfo = "\060\041\060\011\006\005\053\044\003\002\001\005\000\004\024";

	private static void clear(NodeInfoGroup ks)
	{
		ks.first = null;
		ks.second = null;
		ks.third = null;
		ks.fourth = null;
		ks.fifth = null;
		ks.sixth = null;
		ks.seventh = null;
		ks.eighth = null;
	}

	/**
	 * Frees all internal components of a {@link NodeInfoGroup}.
	 * This function does not free the NodeInfoGroup itself.
	 * This function invokes
	 * {@link BigMath#free BigMath.free} on all internal NodeInfo components to free them.
	 * It then sets the components to null.
	 * @param ks a reference to a NodeInfoGroup
	 */
	public static void release(NodeInfoGroup ks)
	{
		if (ks == null)
			return;

		BigMath.free(ks.first);
		BigMath.free(ks.second);
		BigMath.free(ks.third);
		BigMath.free(ks.fourth);
		BigMath.free(ks.fifth);
		BigMath.free(ks.sixth);
		BigMath.free(ks.seventh);
		BigMath.free(ks.eighth);

		clear(ks);

		return;
	}

	/**
	 * Creates a new {@link NodeInfoGroup} and allocates all its internal components with the specified size (in nodes).
	 * This function invokes
	 * {@link #release release} to clean up if it fails to allocate any NodeInfos.
	 * @param sizeA - node size for first.
	 * @param sizeB - node size for second.
	 * @param sizeC - node size for third.
	 * @param sizeD - node size for fourth, sixth.
	 * @param sizeE - node size for fifth, seventh, eighth.
	 * @return a reference to a NodeInfoGroup, or null if an error occurred
	 */
	public static NodeInfoGroup newKey(int sizeA, int sizeB, int sizeC, int sizeD, int sizeE)
	{
		NodeInfoGroup ks;

		ks = new NodeInfoGroup();
		if (ks == null)
			return null;

		if ((ks.first = BigMath.alloc(sizeA)) == null ||
				(ks.second = BigMath.alloc(sizeB)) == null ||
				(ks.third = BigMath.alloc(sizeC)) == null ||
				(ks.fourth = BigMath.alloc(sizeD)) == null ||
				(ks.fifth = BigMath.alloc(sizeE)) == null ||
				(ks.sixth = BigMath.alloc(sizeD)) == null ||
				(ks.seventh = BigMath.alloc(sizeE)) == null ||
				(ks.eighth = BigMath.alloc(sizeE)) == null)
		{
			release(ks);
			return null;
		}

		return ks;
	}

	/**
	 * Determines the byte size of a specified {@link NodeInfoGroup}.
	 * This function uses
	 * {@link BigMath#byteLength BigMath.byteLength()} on NodeInfoGroup.first.
	 * @param ks a reference to a NodeInfoGroup
	 * @return the byte size
	 */
	public static int keySize(NodeInfoGroup ks)
	{
		if (ks != null && ks.first != null)
		{
			return BigMath.byteLength(ks.first);
		}
		return 0;
	}

	/**
	 * Determines the bit length of a specified {@link NodeInfoGroup}.
	 * @param ks a reference to a NodeInfoGroup
	 * @return the bit length
	 */
	public static int bitLength(NodeInfoGroup ks)
	{
		int len;

		if (ks != null && ks.first != null)
		{
			len = ks.first.end;
			if (len == 0)
			{
				return 0;
			}
			return ((len - 1) * 4 * 8) +
					BigMath.bitLength(ks.first.indices[len - 1]);
		}
		return 0;
	}

	private static int hasCrtParams(NodeInfoGroup ks)
	{
		if (ks.fourth != null && ks.fourth.end != 0 &&
				ks.fifth != null && ks.fifth.end != 0 &&
				ks.sixth != null && ks.sixth.end != 0 &&
				ks.seventh != null && ks.seventh.end != 0 &&
				ks.eighth != null && ks.eighth.end != 0)
			return 1;
		return 0;
	}

	private static int crtCombine(NodeInfo sig, NodeInfo x, NodeInfoGroup keys)
	{
		NodeInfo m1 = null, m2 = null;
		int st, nodeSize;

		nodeSize = keys.fourth.end;

		m1 = BigMath.alloc(nodeSize);
		m2 = BigMath.alloc(nodeSize);
		st = -700;
		if (m2 != null && m1 != null &&
				BigMath.mod(m1, x, keys.fifth, null) == 0 && // m1 = x mod q
				BigMath.modPow(m2, m1, keys.seventh, keys.fifth, null, null, null) == 0 && // m2 = m1^dQ mod q
				BigMath.mod(m1, x, keys.fourth, null) == 0 && // m1 = x mod p
				BigMath.modPow(sig, m1, keys.sixth, keys.fourth, null, null, null) == 0 && // sig = m1^dP mod p
				BigMath.add(m1, sig, keys.fourth) == 0 && // m1 = sig + p
				BigMath.subtract(sig, m1, m2) == 0 && // sig = m1 - m2
				BigMath.multiply(m1, sig, keys.eighth) == 0 && // m1 = sig * qInv
				BigMath.mod(sig, m1, keys.fourth, null) == 0 && // sig = m1 mod p
				BigMath.multiply(m1, sig, keys.fifth) == 0 && // m1 = sig * q
				BigMath.add(sig, m1, m2) == 0 // sig = m1 + m2
		)
			st = 0;

		return st;
	}

	/**
	 * Encrypts data for a specified key (pKeySet) using a random padding scheme.
	 * This function uses
	 * {@link RandomFill#fill RandomFill.fill()},
	 * {@link BigMath#fromBytes BigMath.fromBytes()},
	 * {@link BigMath#modPow BigMath.modPow()},
	 * {@link BigMath#toBytes BigMath.toBytes()},
	 * {@link BigMath#toFixedBytes BigMath.toFixedBytes()}.
	 * @param pdata the input / plaintext buffer
	 * @param dataPos the start position of the input / plaintext buffer
	 * @param dataLen the length of the input / plaintext buffer
	 * @param pOut the output / ciphertext buffer
	 * @param nOutPos the start position of the ouput / ciphertext buffer
	 * @param pOutLen a 1-item buffer containing the maximum length of the ouput / ciphertext buffer
	 * @param pkeys a NodeInfoGroup containing the keys used to encrypt
	 * @param fPKCS1 non-zero to write a fixed-size result of the key length
	 * @return non-zero on error
	 */
	public static int encryptPadded(byte []pdata, int dataPos, int dataLen, byte []pOut, int nOutPos, int []pOutLen,
			NodeInfoGroup pkeys, int fPKCS1)
	{
		byte []pByte = null;
		NodeInfo n1 = null, n2 = null;
		int st, nResPos, nLen, nRetries;

		nResPos = 0;
		nLen = keySize(pkeys);

		if (dataLen > nLen - 11)
			return -711;
		if ((fPKCS1 == 0 && pOutLen[0] <= nLen) ||
				(fPKCS1 != 0 && pOutLen[0] < nLen))
			return -712;

		pByte = new byte[nLen];
		if (pByte == null)
			return -710;

		pByte[nResPos++] = 0x00;
		pByte[nResPos++] = 0x02;

		// fill pByte with random bytes
		nLen -= (dataLen + 3);
		st = RandomFill.fill(pByte, nResPos, nLen); // get nLen random bytes
		if (st != 0)
			st = -713;
		if (st == 0)
		{
			// fix the random bytes, such that there are no 0x00 bytes
			while (nLen != 0) {
				if (pByte[nResPos] != 0)
				{ // byte is OK, next byte position
					nResPos++;
					nLen--;
				} else
				{ // fix this byte to a non-zero value, with a limited number of attempts
					nRetries = 1000;
					do {
						st = RandomFill.fill(pByte, nResPos, 1); // get 1 random byte
						if (st != 0)
							break;
						nRetries--;
					} while (pByte[nResPos] == 0 && nRetries != 0);
					if (st != 0) // a random source error
						st = -713;
					else if (pByte[nResPos] == 0)
						st = -713; // random source error
					else
					{ // fixed random byte successfully, next byte position
						nResPos++;
						nLen--;
					}
				}
				if (st != 0)
					break; // exit the fix loop on error
			}
		}

		if (st == 0)
		{
			pByte[nResPos++] = 0x00;
			System.arraycopy(pdata, dataPos, pByte, nResPos, dataLen);
			nResPos += dataLen;

			nLen = (pByte.length + 4 - 1) / 4;

			do // not a loop
			{
				n1 = BigMath.alloc(nLen);
				n2 = BigMath.alloc(nLen);
				if (n1 == null || n2 == null)
				{
					st = -714;
					break;
				}
				if ((st = BigMath.fromBytes(n1, pByte, 0, nResPos)) != 0)
				{
					st = -715;
					break;
				}
				if ((st = BigMath.modPow(n2, n1, pkeys.second, pkeys.first, null, null, null)) != 0) // public operation
				{
					st = -716;
					break;
				}
				if (fPKCS1 != 0)
				{
					// the result is written with the fixed size of the key
					st = BigMath.toFixedBytes(pOut, nOutPos, pOutLen, n2, pByte.length);
				} else
				{
					st = BigMath.toBytes(pOut, nOutPos, pOutLen, n2, 0);
				}
				if (st != 0)
				{
					st = -717;
					break;
				}
			} while (false);
		}

		nLen = pByte.length; do pByte[--nLen] = 0; while (nLen != 0);

		return st;
	}

	/**
	 * Signs a hash using a specified key (pKeySet) and a fixed 0xFF padding scheme.
	 * This function uses
	 * {@link BigMath#fromBytes BigMath.fromBytes()},
	 * {@link BigMath#modPow BigMath.modPow()},
	 * {@link BigMath#toBytes BigMath.toBytes()},
	 * {@link BigMath#toFixedBytes BigMath.toFixedBytes()}.
	 * @param pdata the input buffer to sign
	 * @param dataLen the length of the input buffer
	 * @param pOut the ouput buffer
	 * @param nOutPos the start position of the ouput buffer
	 * @param pOutLen a 1-item buffer containing the maximum length of the ouput buffer
	 * @param pkeys a NodeInfoGroup containing the keys used to sign
	 * @param nBigEndian passed to {@link BigMath#toBytes BigMath.toBytes()} if not negative;
	 *   a negative value writes a fixed-size result of the key length
	 * @return non-zero on error
	 */
	public static int signPadded(byte[] pdata, int dataLen, byte[] pOut, int nOutPos, int[] pOutLen,
			NodeInfoGroup pkeys, int nBigEndian)
	{
		byte[] pByte = null;
		NodeInfo n1, n2;
		int st, nPos, nLen;

		nPos = 0;
		nLen = keySize(pkeys);

		if (dataLen > nLen - 11)
			return -721;
		if (pOutLen[0] < nLen + 1)
			return -722;

		pByte = new byte[nLen];
		if (pByte == null)
			return -720;

		pByte[nPos++] = 0x00;
		pByte[nPos++] = 0x01;

		nLen -= (dataLen + 3);
		while (nLen != 0)
		{
			pByte[nPos++] = (byte) 0xFF;
			nLen--;
		}
		pByte[nPos++] = 0x00;
		System.arraycopy(pdata, 0, pByte, nPos, dataLen);
		nPos += dataLen;

		st = 0;
		n1 = BigMath.alloc(pByte.length);
		n2 = BigMath.alloc(pByte.length);
		if (n1 != null && n2 != null)
		{
			if (BigMath.fromBytes(n1, pByte, 1, pByte.length - 1) != 0)
				st = -724;
		} else
		{
			st = -723;
		}
		if (st == 0)
		{
			if (hasCrtParams(pkeys) != 0)
			{
				if (crtCombine(n2, n1, pkeys) != 0)
					st = -725;
			} else
			{
				if (BigMath.modPow(n2, n1, pkeys.third, pkeys.first, null, null, null) != 0)
					st = -726;
			}
		}
		if (st == 0)
		{
			if (nBigEndian >= 0)
				st = BigMath.toBytes(pOut, nOutPos, pOutLen, n2, nBigEndian);
			else
				st = BigMath.toFixedBytes(pOut, nOutPos, pOutLen, n2, pByte.length);
			if (st != 0)
				st = -727;
		}

		nLen = pByte.length; do pByte[--nLen] = 0; while (nLen != 0);

		return st;
	}

	public static int signPaddedWithFlag(byte[] pdata, int dataLen, byte []pOut, int nOutPos, int []pOutLen,
			NodeInfoGroup pkeys, int fBigEndian)
	{
		return signPadded(pdata, dataLen, pOut, nOutPos, pOutLen, pkeys, (fBigEndian != 0) ? 1 : 0);
	}

	/**
	 * Recovers padded data using the public key of a specified key (pKeySet).
	 * This function uses
	 * {@link BigMath#fromBytes BigMath.fromBytes()},
	 * {@link BigMath#compare BigMath.compare()},
	 * {@link BigMath#modPow BigMath.modPow()},
	 * {@link BigMath#toBytes BigMath.toBytes()}.
	 * @param nLen the length of the input / ciphertext buffer
	 * @param pIn the input / ciphertext buffer
	 * @param nInPos the start position of the input / ciphertext buffer
	 * @param pData the output / plaintext buffer
	 * @param pnOutLen a 1-item buffer containing the maximum length of the ouput / plaintext buffer
	 * @param keyset a NodeInfoGroup containing the keys used to encrypt
	 * @param fPKCS1 if bit 0 is set, a block starting with 0x00 is rejected
	 * @return non-zero on error
	 */
	public static int decryptPadded(int nLen, byte[] pIn, int nInPos, byte[] pData, int[] pnOutLen,
			NodeInfoGroup keyset, int fPKCS1)
	{
		byte[] pChar = null;
		int st, i, zeros, nKeyLen;
		int[] pl = new int[1];
		NodeInfo n1 = null, n2 = null;

		st = 0;
		i = 0;
		pl[0] = 0;
		n1 = null;
		n2 = null;

		nKeyLen = keySize(keyset);
		pChar = new byte[nKeyLen];
		if (pChar == null)
			return -730;

		do // not a loop
		{
			n1 = BigMath.alloc(nKeyLen);
			n2 = BigMath.alloc(nKeyLen);
			if (n1 == null || n2 == null)
			{
				st = -731;
				break;
			}
			if ((st = BigMath.fromBytes(n1, pIn, nInPos, nLen)) != 0)
			{
				st = -732;
				break;
			}
			if (BigMath.compare(n1, keyset.first) != -1)
			{
				st = -733; // input data too large
				break;
			}
			if ((st = BigMath.modPow(n2, n1, keyset.second, keyset.first, null, null, null)) != 0) // public operation
			{
				st = -734;
				break;
			}
			pl[0] = nKeyLen;
			if ((st = BigMath.toBytes(pChar, 0, pl, n2, 0)) != 0)
			{
				st = -735;
				break;
			}

			nInPos = 0; // nInPos now indexes the decoded block
			if (pChar[nInPos] != 0x00 && pChar[nInPos] != 0x01)
			{
				st = -736; // invalid padding
				break;
			}
			if (pChar[nInPos] == 0x00 && (fPKCS1 & 1) != 0) // must it start with 0x01?
			{
				st = -741;
				break;
			}
			zeros = 0;
			if (pChar[nInPos++] == 0x01) // take the padding into account
				zeros = (byte)0xFF;
			nLen = nKeyLen - 2;
			i = 0;
			while (pChar[nInPos] == zeros) {
				nInPos++;
				i++;
				if (i >= nLen) // the padding ran to the end with no data
					break;
			}
			if (zeros == (byte)0xFF)
			{
				if (i == nLen) // no data after the padding
				{
					st = -737;
					break;
				}
				if (pChar[nInPos++] != 0) // must be a 0 after padding
				{
					st = -738;
					break;
				}
				i++; // skip the final 0
			}
			// the padding must be at least 9 bytes
			if (i < 9)
			{
				st = -739;
				break;
			}
			zeros = nLen - i;
			if (pnOutLen[0] < zeros)
			{
				st = -740;
				break;
			}
			pnOutLen[0] = zeros;
			if (zeros > 0)
				System.arraycopy(pChar, nInPos, pData, 0, zeros);
		} while (false);

		nLen = pChar.length; do pChar[--nLen] = 0; while (nLen != 0);

		return st;
	}

	/**
	 * Decrypts data using a specified key (pKeySet) that was encrypted using a random padding scheme.
	 * The private operation is blinded with a random value.
	 * This function uses
	 * {@link BigMath#fromBytes BigMath.fromBytes()},
	 * {@link BigMath#compare BigMath.compare()},
	 * {@link BigMath#random BigMath.random()},
	 * {@link BigMath#mod BigMath.mod()},
	 * {@link BigMath#modInverse BigMath.modInverse()},
	 * {@link BigMath#modPow BigMath.modPow()},
	 * {@link BigMath#modMultiply BigMath.modMultiply()},
	 * {@link BigMath#toBytes BigMath.toBytes()}.
	 * @param pIn the input / ciphertext buffer
	 * @param nInPos the start position of the input / ciphertext buffer
	 * @param nInLen the length of the input / ciphertext buffer
	 * @param pData the output / plaintext buffer
	 * @param pnOutLen a 1-item buffer containing the maximum length of the ouput / plaintext buffer
	 * @param keyset a NodeInfoGroup containing the keys used to encrypt
	 * @return non-zero on error
	 */
	public static int decryptRandomPad(byte []pIn, int nInPos, int nInLen, byte []pData, int []pnOutLen,
			NodeInfoGroup keyset)
	{
		int st, i, nLen;
		int[] pl = new int[1];
		int nBitLen;
		NodeInfo pRandom = null, pUnblind = null, pBlind = null, pResult = null, pY = null, tmp;
		byte []pChar = null;

		st = 0;
		i = 0;
		pl[0] = 0;
		nLen = keySize(keyset);

		pChar = new byte[nLen];
		if (pChar == null)
		{
			return -750;
		}

		nBitLen = bitLength(keyset);

		do // not a loop
		{
			pY = BigMath.alloc(nLen);
			pRandom = BigMath.alloc(nLen);
			pUnblind = BigMath.alloc(nLen);
			pBlind = BigMath.alloc(nLen);
			pResult = BigMath.alloc(nLen);
			if (pRandom == null || pUnblind == null || pBlind == null || pResult == null || pY == null)
			{
				st = -751;
				break;
			}

			if ((st = BigMath.fromBytes(pY, pIn, nInPos, nInLen)) != 0)
			{
				st = -752;
				break;
			}
			// the message must be smaller than n
			if (BigMath.compare(pY, keyset.first) != -1)
			{
				st = -753; // input data too large
				break;
			}

			// generate a random invertible value for blinding
			for (i = 32; i > 0; i--)
			{

				if ((st = BigMath.random(pRandom, nBitLen, 1, 1)) != 0)
				{
					st = -761;
					break;
				}

				if (BigMath.compare(pRandom, keyset.first) == 1) // it is larger than n
				{
					if ((st = BigMath.mod(pUnblind, pRandom, keyset.first, null)) != 0) // reduce it mod n
					{
						st = -761;
						break;
					}

					tmp = pUnblind;
					pUnblind = pRandom;
					pRandom = tmp; // swap the buffers
				}

				if ((st = BigMath.modInverse(pUnblind, pRandom, keyset.first, null)) != 0)
				{
					if (st != -604) // inverse not found
						st = -761;
					else
						st = 0;
					if (st != 0)
						break;
				} else
					break; // found inverse
			}

			if (st == 0)
			{
				if (i == 0) // no inverse found in 32 rounds!
					st = -761;
				else if ((st = BigMath.modPow(pBlind, pRandom, keyset.second, keyset.first, null, null, null)) != 0) // public operation
					st = -755;
				else if ((st = BigMath.modMultiply(pY, pY, pBlind, keyset.first, null)) != 0) // blind the message
					st = -755;
				else
				{
					if (hasCrtParams(keyset) != 0)
					{
						if (crtCombine(pResult, pY, keyset) != 0)
						{
							st = -754;
							break;
						}
					} else
					{
						if ((st = BigMath.modPow(pResult, pY, keyset.third, keyset.first, null, null, null)) != 0)
						{
							st = -755; // private operation
							break;
						}
					}
					if ((st = BigMath.modMultiply(pResult, pResult, pUnblind, keyset.first, null)) != 0) // unblind the decrypted message
					{
						st = -755;
					} else
					{
						pl[0] = nLen;
						if ((st = BigMath.toBytes(pChar, 0, pl, pResult, 0)) != 0)
						{
							st = -756;
							break;
						}

						nInPos = 0; // nInPos now indexes the decoded block
						if (pChar[nInPos++] != 0x02)
						{
							st = -757; // invalid padding
							break;
						}
						i = 0;
						nLen -= 2;
						while (pChar[nInPos++] != 0x00) {
							i++;
							if (i >= nLen) // the padding ran to the end with no data
								break;
						}
						if (i == nLen)
						{
							st = -758; // no data after the padding
							break;
						}
						// the padding must be at least 8 bytes
						if (i < 8)
						{
							st = -759;
							break;
						}
						i++;
						nLen -= i;
						if (pnOutLen[0] < nLen)
						{
							st = -760;
							break;
						}
						pnOutLen[0] = nLen;
						if (i > 0)
							System.arraycopy(pChar, nInPos, pData, 0, nLen);
					}
				}
			}
		} while (false);

		nLen = pChar.length; do pChar[--nLen] = 0; while (nLen != 0);

		return st;
	}

	/**
	 * Creates or verifies the PKCS#1 signature for the digest of the specified data using a specified key (pKeySet).
	 * This function uses
	 * {@link BlockCipher#reset BlockCipher.reset()},
	 * {@link BlockCipher#update BlockCipher.update()},
	 * {@link BlockCipher#finish BlockCipher.finish()},
	 * {@link Md5Core#initState Md5Core.initState()},
	 * {@link Md5Core#update Md5Core.update()},
	 * {@link Md5Core#finish Md5Core.finish()},
	 * {@link Digest#init Digest.init()},
	 * {@link Digest#update Digest.update()},
	 * {@link Digest#finish Digest.finish()},
	 * {@link RipeMd160#init RipeMd160.init()},
	 * {@link RipeMd160#update RipeMd160.update()},
	 * {@link RipeMd160#finish RipeMd160.finish()},
	 * {@link RsaCipher#signPaddedWithFlag(byte[], int, byte[], int, int[], NodeInfoGroup, int) RsaCipher.signPaddedWithFlag()},
	 * {@link RsaCipher#decryptPadded(int, byte[], int, byte[], int[], NodeInfoGroup, int) RsaCipher.decryptPadded()}.
	 * @param digestAlg the digest algorithm: 0 ({@link BlockCipher}), 1 ({@link Md5Core}),
	 *   2 ({@link Digest}) or 3 ({@link RipeMd160})
	 * @param pdata the input buffer that contains the raw data to sign
	 * @param nDataPos the start position of the input buffer
	 * @param nDataLen the length of the input buffer
	 * @param pSig the signature buffer; receives the signature when signing, holds it when verifying
	 * @param nSigPos the start position of the signature buffer
	 * @param pnSigLen a 1-item buffer containing the length of the signature buffer
	 * @param pkeys the key data
	 * @param fVerify 0 to create a signature, non-zero to verify the signature in pSig
	 * @param fPKCS1 flags passed to {@link #decryptPadded decryptPadded} when verifying
	 * @return non-zero on error
	 */
	public static int signDigest(int digestAlg, byte[] pdata, int nDataPos, int nDataLen, byte[] pSig, int nSigPos,
			int[] pnSigLen, NodeInfoGroup pkeys, int fVerify, int fPKCS1)
	{
		byte[] pDigestInfo = null;
		byte[] pRecovered = null;
		int[] digestState = new int[100];
		int[] recoveredLen = new int[1];
		int st = 0;
		int l = 0, nDigestPos = 0;

		if (pkeys.first == null)
		{
			return -770;
		}
		l = keySize(pkeys);
		if (l == 0)
		{
			return -770;
		}

		if (fVerify == 0)
		{
			if (pkeys.third == null || pkeys.third.end == 0)
			{
				return -770;
			}
			else if (pnSigLen[0] < l)
			{
				return -771;
			}
		}
		else
		{
			if (pkeys.second == null || pkeys.second.end == 0)
			{
				return -770;
			}
			else if ((pnSigLen[0] - ((pSig[nSigPos] == 0) ? 1 : 0)) > l)
			{
				return -772;
			}
		}

		// buffer used internally to receive the prefix and the digest result
		pDigestInfo = new byte[15 + 20 + 3];
		if (pDigestInfo == null)
		{
			return -773;
		}
		if (fVerify != 0) // buffer for the recovered block
		{
			pRecovered = new byte[l];
			if (pRecovered == null)
			{
				return -773;
			}
		}

		switch (digestAlg)
		{
		case 0:
			for (l = 18; l-- != 0;)
			{
				pDigestInfo[l] = (byte) md2DigestInfo.charAt(l);
			}
			pDigestInfo[13] = 2;
			l = 15 + 18 + 1;
			BlockCipher.reset(digestState); // initializing the digest state and counters
			// hash the data and write the digest after the prefix
			BlockCipher.update(digestState, pdata, nDataPos, nDataLen);
			BlockCipher.finish(digestState, pDigestInfo, 18);
			break;
		case 1:
			for (l = 18; l-- != 0;)
			{
				pDigestInfo[l] = (byte) md2DigestInfo.charAt(l);
			}
			pDigestInfo[13] = 5;
			l = 15 + 18 + 1;
			Md5Core.initState(digestState); // initializing the digest state and counters
			// hash the data and write the digest after the prefix
			Md5Core.update(digestState, pdata, nDataPos, nDataLen);
			Md5Core.finish(digestState, pDigestInfo, 18);
			break;
		case 2:
			for (l = 15; l-- != 0;)
			{
				pDigestInfo[l] = (byte) sha1DigestInfo.charAt(l);
			}
			l = 15 + 20;
			Digest.init(digestState); // initializing the digest state and counters
			Digest.update(digestState, pdata, nDataPos, nDataLen);
			Digest.finish(digestState, pDigestInfo, 15);
			break;
		case 3:
			for (l = 15; l-- != 0;)
			{
				pDigestInfo[l] = (byte) ripeMd160DigestInfo.charAt(l);
			}
			l = 15 + 20;
			RipeMd160.init(digestState);
			RipeMd160.update(digestState, pdata, nDataPos, nDataLen);
			RipeMd160.finish(digestState, pDigestInfo, 15);
			break;
		default:
			return -774;
		}

		if (fVerify == 0)
		{
			st = signPaddedWithFlag(pDigestInfo, l, pSig, nSigPos, pnSigLen, pkeys, 0);
			if (st != 0)
			{
				st = -775;
			}
		}
		else
		{
			// recover the padded block from the signature and compare it with the prefix and digest
			recoveredLen[0] = pRecovered.length;
			st = decryptPadded(pnSigLen[0], pSig, nSigPos, pRecovered, recoveredLen, pkeys, fPKCS1);
			if (st != 0)
			{
				st = -776;
			}
			else
			{
				st = -777;
				if (recoveredLen[0] == l)
				{
					for (nDigestPos = 0; nDigestPos < recoveredLen[0] && pRecovered[nDigestPos] == pDigestInfo[nDigestPos]; nDigestPos++)
						;
					if (nDigestPos >= recoveredLen[0])
						st = 0;
				}
			}
		}

		return st;
	}

	/**
	 * Calls the first form of {@link #signDigest} with the 0 for the last parameter.
	 * @param digestAlg the digest algorithm: 0 ({@link BlockCipher}), 1 ({@link Md5Core}),
	 *   2 ({@link Digest}) or 3 ({@link RipeMd160})
	 * @param pdata the input buffer that contains the raw data to sign
	 * @param nDataPos the start position of the input buffer
	 * @param nDataLen the length of the input buffer
	 * @param pSig the signature buffer; receives the signature when signing, holds it when verifying
	 * @param nSigPos the start position of the signature buffer
	 * @param pnSigLen a 1-item buffer containing the length of the signature buffer
	 * @param pkeys the key data
	 * @param fVerify 0 to create a signature, non-zero to verify the signature in pSig
	 * @return non-zero on error
	 */
	public static int signDigest(int digestAlg, byte[] pdata, int nDataPos, int nDataLen, byte[] pSig, int nSigPos,
			int[] pnSigLen, NodeInfoGroup pkeys, int fVerify)
	{
		return signDigest(digestAlg, pdata, nDataPos, nDataLen, pSig, nSigPos, pnSigLen, pkeys, fVerify, 0);
	}
}
