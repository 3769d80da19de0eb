/*
 * Decrypts a key-protected block held in BER form and returns its plaintext. unwrap walks an outer
 * SEQUENCE holding an algorithm SEQUENCE (the headerTag bytes, an algorithm byte of 1 or 3, and a
 * parameter SEQUENCE with an 8-byte salt and an iteration count) followed by an OCTET STRING of
 * ciphertext, reading each length with readLength. deriveKey turns key, salt and count into 16
 * bytes by repeated digesting with Md5Core or BlockCipher. Those bytes key DesCipher and supply
 * its initial vector for CBC decryption. Checks that fail return a negative code with out[0] left
 * null.
 */
package net.selladex;

import crypto.ssl.DesCipher;

public final class PacketUnwrapper {
    // start of the PBES1 algorithm identifier: OID 1.2.840.113549.1.5 (RFC 8018), the last byte follows
    private static String headerTag = "\006\011\052\206\110\206\367\015\001\005";

    /**
     * Reads a BER length field.
     *
     * @param in data to read from
     * @param offset position of the length field
     * @param len number of bytes available
     * @param length length[0] receives the decoded length
     * @return number of bytes of the length field, 0 on error
     */
    private static int readLength(byte in[], int offset, int len, int length[]) {
        // Only the short form and the long forms 0x81 and 0x82 are accepted; e.g. 82 01 2C decodes
        // to 300 and returns 3. A two-byte value with its top bit set is rejected, and len, which
        // includes the first byte, must cover the length bytes that follow.
        int j = offset;
        if (len == 0) return 0;
        int b = in[j++] & 0xFF;
        if ((b & 0x80) == 0) {
            length[0] = b;
            return 1;
        }
        len--;
        int i = b & 0x7F;
        if (i == 0 || i > 2 || i > len) return 0;
        length[0] = in[j++] & 0xFF;
        if (--i == 0) return 2;
        if ((length[0] & 0x80) != 0) return 0;
        length[0] <<= 8;
        length[0] |= (in[j] & 0xFF);
        return 3;
    }

    /**
     * Writes 16 bytes to out: a digest of key[0 .. keyLen) and the 8 salt bytes, then iterCount -
     * 1 more digests, each over the previous 16 output bytes. Algorithm 1 uses BlockCipher and
     * every other value Md5Core, in one 81-int state array. iterCount must be at least 1; unwrap
     * calls it only with a positive count.
     */
    public static void deriveKey(byte[] key, int keyLen, byte[] salt, int saltOffset, byte[] out, int iterCount, int algo) {
        int[] state = new int[81];
        switch (algo) {
            case 1: {
                BlockCipher.reset(state);
                BlockCipher.update(state, key, 0, keyLen);
                BlockCipher.update(state, salt, saltOffset, 8);
                BlockCipher.finish(state, out, 0);
                int rounds = iterCount - 1;
                while (rounds != 0) {
                    BlockCipher.reset(state);
                    BlockCipher.update(state, out, 0, 16);
                    BlockCipher.finish(state, out, 0);
                    rounds--;
                }
                break;
            }
            default: {
                Md5Core.initState(state);
                Md5Core.update(state, key, 0, keyLen);
                Md5Core.update(state, salt, saltOffset, 8);
                Md5Core.finish(state, out, 0);
                int rounds = iterCount - 1;
                while (rounds != 0) {
                    Md5Core.initState(state);
                    Md5Core.update(state, out, 0, 16);
                    Md5Core.finish(state, out, 0);
                    rounds--;
                }
            }
        }
    }

    /**
     * On success returns 0 with out[0] holding the whole decrypted array, padding bytes still at
     * its end, and outLen[0] its length without them. iter and mode, when not null, are written as
     * soon as parsed, so they may be set even when a later check fails.
     */
    public static int unwrap(byte in[], int inOffset, int inLen, byte key[], int keyLen, byte [][] out, int outLen[], int iter[], int mode[]) {
        int i, p;
        int l, l0, l1, rest;
        int len[] = new int[1];
        byte keyAndIv[] = new byte[16]; // derived key followed by the initial vector
        int subkeys[] = new int[32]; // key schedule

        out[0] = null;
        if (inLen < 27) return -660;
        p = inOffset;
        if (in[p++] != 0x30) return -661;
        l = inLen - 1;
        if ((i = readLength(in, p, l, len)) == 0) return -661;
        l -= i;
        p += i;
        l0 = len[0];
        if (l < l0) return -660;
        if (in[p++] != 0x30) return -661;
        // l0 is now the outer content less the inner tag; rest, what follows the inner SEQUENCE,
        // must be the ciphertext OCTET STRING.
        l0--;
        if ((i = readLength(in, p, l0, len)) == 0) return -661;
        l0 -= i;
        p += i;
        l1 = len[0];
        if (l1 > l0) return -661;
        rest = l0 - l1;
        if (l1 < 26) return -662;
        i = 10;
        int j = 0;
        do {
            if (in[p++] != (byte) headerTag.charAt(j++)) return -662;
        } while (--i != 0);
        int algo = in[p++] & 0xFF;
        if (algo != 1 && algo != 3) return -662;
        if (mode != null) mode[0] = algo;
        // The 10 header bytes plus the algorithm byte.
        l1 -= 11;
        if (in[p++] != 0x30) return -661;
        l1--;
        if ((i = readLength(in, p, l1, len)) == 0) return -661;
        l1 -= i;
        p += i;
        l0 = len[0];
        // The parameter SEQUENCE must fill the rest of the algorithm SEQUENCE exactly.
        if (l0 != l1) return -661;
        if (in[p++] != 0x04) return -663;
        if (in[p++] != 0x08) return -663;
        int salt = p;
        p += 8;
        // Tag and length bytes plus the 8 salt bytes.
        l0 -= 10;
        if (in[p++] != 0x02) return -663;
        l0--;
        if ((i = readLength(in, p, l0, len)) == 0) return -661;
        p += i;
        l1 = l0 - i;
        l0 = len[0];
        if (l1 != l0) return -661;
        if (l0 > 2 || l0 == 0) return -663;
        // The count is big-endian with its first byte sign-extended, so a high first byte gives a
        // negative count, rejected below; e.g. 02 02 08 00 gives 2048 and 02 01 80 gives -128.
        int count = in[p++];
        if (l0 == 2) {
            count <<= 8;
            count |= in[p++] & 0xFF;
        }
        if (count <= 0) return -663;
        if (iter != null) iter[0] = count;
        if (in[p++] != 0x04) return -661;
        rest--;
        if ((i = readLength(in, p, rest, len)) == 0) return -661;
        p += i;
        rest -= i;
        l0 = len[0];
        // The ciphertext must end exactly where the outer content ends and be whole 8-byte blocks.
        if (l0 != rest) return -661;
        if ((l0 & 7) != 0) return -663;
        byte plain[] = new byte[l0];
        if (plain == null) return -664;
        deriveKey(key, keyLen, in, salt, keyAndIv, count, algo);
        // key from the first 8 bytes, initial vector from the last 8
        DesCipher.generateSubkeys(keyAndIv, 0, subkeys, 0);
        DesCipher.cbcProcess(in, p, plain, 0, subkeys, l0 >> 3, keyAndIv, 8, 1);
        int last = l0 - 1;
        // The last byte gives the padding length, 1 to 8; e.g. a tail of 03 03 03 leaves plainLen
        // = l0 - 3.
        i = plain[last] & 0xFF;
        if (i == 0 || i > 8) return -665;
        int plainLen = l0 - i;
        int k = i;
        // every padding byte must hold the padding length
        do {
            if (plain[last--] != (byte) i) return -666;
        } while (--k != 0);
        outLen[0] = plainLen;
        out[0] = plain;
        return 0;
    }
}
