package net.selladex;

/**
 * SHA-1 (FIPS 180-4) working on a caller supplied state array of 24 ints:
 * 0..15 hold the current block as big-endian words, 16..20 the digest words,
 * 21..22 the bit count (low, high) and 23 the byte count within the current block.
 */
public final class Digest {
    private static void transform(int[] state) {
        int a = state[16];
        int b = state[17];
        int c = state[18];
        int d = state[19];
        int e = state[20];
        for (int t = 0; t < 80; t++) {
            int w = state[t & 15];
            if (t >= 16) {
                // the schedule is kept in the 16 block words
                w ^= state[t + 13 & 15] ^ state[t + 8 & 15] ^ state[t + 2 & 15];
                w = w << 1 | w >>> 31;
                state[t & 15] = w;
            }
            int f;
            if (t < 20) {
                f = (b & c | ~b & d) + 0x5A827999;
            } else if (t < 40) {
                f = (b ^ c ^ d) + 0x6ED9EBA1;
            } else if (t < 60) {
                f = (b & c | b & d | c & d) + 0x8F1BBCDC;
            } else {
                f = (b ^ c ^ d) + 0xCA62C1D6;
            }
            f += (a << 5 | a >>> 27) + e + w;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = f;
        }
        state[16] += a;
        state[17] += b;
        state[18] += c;
        state[19] += d;
        state[20] += e;
    }

    public static void init(int[] state) {
        state[16] = 0x67452301;
        state[17] = 0xEFCDAB89;
        state[18] = 0x98BADCFE;
        state[19] = 0x10325476;
        state[20] = 0xC3D2E1F0;
        state[21] = 0;
        state[22] = 0;
        state[23] = 0;
    }

    public static void reset(int[] state) {
        init(state);
    }

    public static void update(int[] state, byte[] data, int dataOffset, int length) {
        long bits = ((long) state[22] << 32 | state[21] & 0xFFFFFFFFL) + ((long) length << 3);
        state[21] = (int) bits;
        state[22] = (int) (bits >>> 32);
        for (int n = 0; n < length; n++) {
            int count = state[23];
            if ((count & 3) == 0) {
                state[count >> 2] = 0;
            }
            state[count >> 2] |= (data[dataOffset + n] & 0xFF) << 24 - (count & 3) * 8;
            if (++count == 64) {
                transform(state);
                count = 0;
            }
            state[23] = count;
        }
    }

    public static void finish(int[] state, byte[] out, int outOffset) {
        int low = state[21];
        int high = state[22];
        byte[] padding = new byte[64];
        padding[0] = (byte) 0x80;
        // pad up to byte 56 of a block, then the bit count fills words 14 and 15
        update(state, padding, 0, (state[23] < 56 ? 56 : 120) - state[23]);
        state[14] = high;
        state[15] = low;
        transform(state);
        for (int n = 0; n < 20; n++) {
            out[outOffset + n] = (byte) (state[16 + n / 4] >> 24 - n % 4 * 8);
        }
    }
}
