/*
 * Computes MD5 digests with all running state kept in a caller's int array, so one array can be
 * reused and no objects are allocated per digest. initState loads the four chaining words and
 * clears the counters. update packs input bytes little-endian into words 0..15 and runs transform
 * each time 64 bytes have gathered. finish appends the 0x80 marker, zero padding and the 64-bit
 * bit count, runs a last transform and writes the 16-byte digest. Calls must go initState, any
 * number of update calls, then finish; finish leaves the counters as they are, so the array needs
 * initState again before the next digest.
 */
package net.selladex;

/**
 * MD5 working on a caller supplied state array of 24 ints:
 * 0..15 hold the current block, 16..19 the digest words, 20..21 the bit count
 * (low, high), 22 the word index and 23 the byte count within the current block.
 */
public final class Md5Core {
    /**
     * Round-one step: (c ^ d) & b ^ d parses as ((c ^ d) & b) ^ d, which takes c where b has a 1
     * bit and d where it has a 0. The sum is then rotated left by s: sum >> 32 - s sign-extends,
     * so it is masked with Integer.MAX_VALUE >> 31 - s, which is 2^s - 1; for s = 7 the mask is
     * 0x7F and keeps only the seven bits carried round from the top.
     */
    private static int ff(int a, int b, int c, int d, int x, int s, int t) {
        int sum = a + (x + t + ((c ^ d) & b ^ d));
        return (sum << s | sum >> 32 - s & Integer.MAX_VALUE >> 31 - s) + b;
    }

    /**
     * Same add and rotate as ff, but d is the selector: ((b ^ c) & d) ^ c gives b where d is 1 and
     * c where d is 0.
     */
    private static int gg(int a, int b, int c, int d, int x, int s, int t) {
        int sum = a + (x + t + ((b ^ c) & d ^ c));
        return (sum << s | sum >> 32 - s & Integer.MAX_VALUE >> 31 - s) + b;
    }

    /**
     * Third-round step: a plain three-way XOR of b, c and d before the shared add and rotate.
     */
    private static int hh(int a, int b, int c, int d, int x, int s, int t) {
        int sum = a + (x + t + (b ^ c ^ d));
        return (sum << s | sum >> 32 - s & Integer.MAX_VALUE >> 31 - s) + b;
    }

    /**
     * Fourth-round step: (b | ~d) ^ c, then the shared add, rotate and final add of b.
     */
    private static int ii(int a, int b, int c, int d, int x, int s, int t) {
        int sum = a + (x + t + ((b | ~d) ^ c));
        return (sum << s | sum >> 32 - s & Integer.MAX_VALUE >> 31 - s) + b;
    }

    /**
     * Runs 64 steps over the block words state[0..15] and adds the results into the chaining words
     * state[16..19]. The four arguments rotate one place per step (a, d, c, b), so each word is
     * replaced once per group of four; the word order, shifts and constants follow MD5, and
     * changing any one changes every digest. Block words are only read here, so callers may
     * overwrite them afterwards.
     */
    private static void transform(int[] state) {
        int a = state[16];
        int b = state[17];
        int c = state[18];
        int d = state[19];
        a = ff(a, b, c, d, state[0], 7, -680876936);
        d = ff(d, a, b, c, state[1], 12, -389564586);
        c = ff(c, d, a, b, state[2], 17, 606105819);
        b = ff(b, c, d, a, state[3], 22, -1044525330);
        a = ff(a, b, c, d, state[4], 7, -176418897);
        d = ff(d, a, b, c, state[5], 12, 1200080426);
        c = ff(c, d, a, b, state[6], 17, -1473231341);
        b = ff(b, c, d, a, state[7], 22, -45705983);
        a = ff(a, b, c, d, state[8], 7, 1770035416);
        d = ff(d, a, b, c, state[9], 12, -1958414417);
        c = ff(c, d, a, b, state[10], 17, -42063);
        b = ff(b, c, d, a, state[11], 22, -1990404162);
        a = ff(a, b, c, d, state[12], 7, 1804603682);
        d = ff(d, a, b, c, state[13], 12, -40341101);
        c = ff(c, d, a, b, state[14], 17, -1502002290);
        b = ff(b, c, d, a, state[15], 22, 1236535329);
        a = gg(a, b, c, d, state[1], 5, -165796510);
        d = gg(d, a, b, c, state[6], 9, -1069501632);
        c = gg(c, d, a, b, state[11], 14, 643717713);
        b = gg(b, c, d, a, state[0], 20, -373897302);
        a = gg(a, b, c, d, state[5], 5, -701558691);
        d = gg(d, a, b, c, state[10], 9, 38016083);
        c = gg(c, d, a, b, state[15], 14, -660478335);
        b = gg(b, c, d, a, state[4], 20, -405537848);
        a = gg(a, b, c, d, state[9], 5, 568446438);
        d = gg(d, a, b, c, state[14], 9, -1019803690);
        c = gg(c, d, a, b, state[3], 14, -187363961);
        b = gg(b, c, d, a, state[8], 20, 1163531501);
        a = gg(a, b, c, d, state[13], 5, -1444681467);
        d = gg(d, a, b, c, state[2], 9, -51403784);
        c = gg(c, d, a, b, state[7], 14, 1735328473);
        b = gg(b, c, d, a, state[12], 20, -1926607734);
        a = hh(a, b, c, d, state[5], 4, -378558);
        d = hh(d, a, b, c, state[8], 11, -2022574463);
        c = hh(c, d, a, b, state[11], 16, 1839030562);
        b = hh(b, c, d, a, state[14], 23, -35309556);
        a = hh(a, b, c, d, state[1], 4, -1530992060);
        d = hh(d, a, b, c, state[4], 11, 1272893353);
        c = hh(c, d, a, b, state[7], 16, -155497632);
        b = hh(b, c, d, a, state[10], 23, -1094730640);
        a = hh(a, b, c, d, state[13], 4, 681279174);
        d = hh(d, a, b, c, state[0], 11, -358537222);
        c = hh(c, d, a, b, state[3], 16, -722521979);
        b = hh(b, c, d, a, state[6], 23, 76029189);
        a = hh(a, b, c, d, state[9], 4, -640364487);
        d = hh(d, a, b, c, state[12], 11, -421815835);
        c = hh(c, d, a, b, state[15], 16, 530742520);
        b = hh(b, c, d, a, state[2], 23, -995338651);
        a = ii(a, b, c, d, state[0], 6, -198630844);
        d = ii(d, a, b, c, state[7], 10, 1126891415);
        c = ii(c, d, a, b, state[14], 15, -1416354905);
        b = ii(b, c, d, a, state[5], 21, -57434055);
        a = ii(a, b, c, d, state[12], 6, 1700485571);
        d = ii(d, a, b, c, state[3], 10, -1894986606);
        c = ii(c, d, a, b, state[10], 15, -1051523);
        b = ii(b, c, d, a, state[1], 21, -2054922799);
        a = ii(a, b, c, d, state[8], 6, 1873313359);
        d = ii(d, a, b, c, state[15], 10, -30611744);
        c = ii(c, d, a, b, state[6], 15, -1560198380);
        b = ii(b, c, d, a, state[13], 21, 1309151649);
        a = ii(a, b, c, d, state[4], 6, -145523070);
        d = ii(d, a, b, c, state[11], 10, -1120210379);
        c = ii(c, d, a, b, state[2], 15, 718787259);
        b = ii(b, c, d, a, state[9], 21, -343485551);
        // These additions wrap modulo 2^32 through Java int overflow, which is the addition the
        // digest needs.
        state[16] += a;
        state[17] += b;
        state[18] += c;
        state[19] += d;
    }

    /**
     * Sets the MD5 starting chaining words and clears the bit count, word index and byte count.
     * Block words 0..15 are left alone, because update and finish assign each word whole before
     * anything is ORed into it.
     */
    public static void initState(int[] state) {
        state[16] = 0x67452301;
        state[17] = 0xEFCDAB89;
        state[18] = 0x98BADCFE;
        state[19] = 0x10325476;
        state[20] = 0;
        state[21] = 0;
        state[23] = 0;
        state[22] = 0;
    }

    /**
     * Adds data[dataOffset .. dataOffset + length) to the digest. The bit count grows first: the
     * high word state[21] gets a carry when the new low word, compared unsigned, is smaller than
     * the old one, e.g. a low word of 0xFFFFFFF8 plus 16 bits wraps to 8.
     */
    public static void update(int[] state, byte[] data, int dataOffset, int length) {
        // Without this return, a zero length with a partial word pending would reach the switch
        // below with count 0 and read data[offset + 3].
        if (length == 0) return;
        int bitCount = length << 3;
        if ((state[20] & 0xFFFFFFFFL) > ((long) state[20] + bitCount & 0xFFFFFFFFL))
            state[21]++;
        state[20] += bitCount;
        int offset = dataOffset;

        // Each pass fills the block from byte state[23] towards 64; a pass that reaches 64 runs
        // transform and loops for the rest. E.g. an empty block and 70 bytes: the first pass
        // stores 16 words and transforms, the second stores one word plus 2 bytes in word 1,
        // leaving state[22] = 1 and state[23] = 6.
        do {
            int wordIndex = state[22];
            int bytePos = state[23] & 3;

            // complete a partially filled word first
            if (bytePos != 0) {
                // Bytes still missing from the pending word, 1 to 3 here, capped by the input
                // left; bytePos 1 needs 3.
                int count = 4 - bytePos & 3;
                if (count > length) {
                    count = length;
                }
                state[23] += count;
                length -= count;
                int word = 0;
                // The fall-through builds the new bytes little-endian at the low end of word; the
                // shift by bytePos * 8 below lifts them above the bytes already stored.
                switch (count) {
                    case 0:
                        word = ((data[offset + 3] & 0xFF) << 8) << 16;
                    case 3:
                        word |= (data[offset + 2] & 0xFF) << 16;
                    case 2:
                        word |= ((data[offset + 1] & 0xFF) << 8) & 0xFFFF;
                    case 1:
                        word |= (data[offset] & 0xFF) & 0xFFFF;
                        break;
                    default:
                        break;
                }
                if (count == 0) {
                    offset += 4;
                } else {
                    offset += count;
                }
                state[wordIndex + 0] |= word << bytePos * 8;
                // The word is complete only when the byte count reaches a multiple of 4, and only
                // then do the local and stored word indexes advance.
                if ((state[23] & 3) == 0) {
                    wordIndex++;
                    state[22]++;
                }
                // Input ran out inside the pending word: compress only if that word completed word
                // 15, otherwise keep the partial block.
                if (length == 0) {
                    if (wordIndex < 16) return;
                    state[22] = 0;
                    state[23] = 0;
                    transform(state);
                    return;
                }
            }
            int space = 64 - state[23];
            int take = space;
            if (space > length) {
                take = length;
            }
            int words = take / 4;
            int rest = take & 3;
            for (int n = words; n > 0; n--) {
                // First input byte goes lowest, the little-endian word order MD5 uses.
                state[wordIndex + 0] = ((data[offset + 3] & 0xFF) << 24) |
                        ((data[offset + 2] & 0xFF) << 16) |
                        ((data[offset + 1] & 0xFF) << 8) |
                        (data[offset] & 0xFF);
                offset += 4;
                wordIndex++;
            }
            if (rest != 0) {
                int word = 0;
                switch (rest) {
                    case 0:
                        word = ((data[offset + 3] & 0xFF) << 8) << 16;
                    case 3:
                        word |= (data[offset + 2] & 0xFF) << 16;
                    case 2:
                        word |= ((data[offset + 1] & 0xFF) << 8) & 0xFFFF;
                    case 1:
                        word |= (data[offset] & 0xFF) & 0xFFFF;
                        break;
                    default:
                        break;
                }
                if (rest == 0) {
                    offset += 4;
                } else {
                    offset += rest;
                }
                // The trailing 1 to 3 bytes become a fresh word with zero high bytes, so a later
                // update can OR more bytes into it; wordIndex is not advanced, leaving state[22]
                // pointing at this partial word.
                state[wordIndex + 0] = word;
            }

            // Block still short of 64 bytes: save the position and stop; otherwise reset the
            // counters and compress before looping.
            if (take < space) {
                state[22] = wordIndex & 0xFFFF;
                state[23] += take;
                return;
            }

            state[22] = 0;
            state[23] = 0;
            transform(state);
            length -= space;
        } while (length != 0);
    }

    /**
     * Pads the pending block and writes the digest to out[outOffset .. outOffset + 16). The 0x80
     * byte goes at byte position state[23]; if it lands at byte 56 or later, leaving no room for
     * the bit count, the block is zero-filled and compressed and the count goes into a fresh
     * block.
     */
    public static void finish(int[] state, byte[] out, int outOffset) {
        int wordIndex = state[22];

        int bytePos = state[23] & 3;
        if (bytePos != 0) {
            // A partial word already holds its low bytes, so the marker is ORed above them; on a
            // word boundary the word is assigned whole, clearing bytes left from an earlier block.
            state[wordIndex + 0] |= 0x80 << bytePos * 8;
        } else {
            state[wordIndex + 0] = 0x80;
        }
        wordIndex++;

        int room = 56 - state[23];
        int padLen;

        // E.g. state[23] = 58, bytePos 2: the marker sits in word 14, (64 - 58 - 2) / 4 = 1 zeroes
        // word 15, and after transform padLen 56 zeroes words 0..13.
        if (room <= 0) {
            // no room for the bit count: pad this block and start a new one
            for (int n = (64 - state[23] - (4 - bytePos)) / 4; n != 0; n--) {
                state[wordIndex + 0] = 0;
                wordIndex++;
            }

            transform(state);
            wordIndex = 0;
            padLen = 56;
        } else {
            // Bytes after the marker's word up to byte 56; e.g. state[23] = 5 gives room 51 and
            // padLen 48, zeroing words 2..13.
            padLen = room - (4 - bytePos);
        }

        for (int n = padLen / 4; n != 0; n--) {
            state[wordIndex + 0] = 0;
            wordIndex++;
        }
        // Bit count in words 14 and 15, low word first.
        state[wordIndex + 0] = state[20];
        wordIndex++;
        state[wordIndex + 0] = state[21];

        transform(state);

        // Each chaining word goes out little-endian, state[16] first.
        out[outOffset] = (byte) (state[16] & 0xFF);
        out[outOffset + 1] = (byte) (state[16] >> 8 & 0xFF);
        out[outOffset + 2] = (byte) (state[16] >> 16 & 0xFF);
        out[outOffset + 3] = (byte) (state[16] >> 24 & 0xFF);
        out[outOffset + 4] = (byte) (state[17] & 0xFF);
        out[outOffset + 4 + 1] = (byte) (state[17] >> 8 & 0xFF);
        out[outOffset + 4 + 2] = (byte) (state[17] >> 16 & 0xFF);
        out[outOffset + 4 + 3] = (byte) (state[17] >> 24 & 0xFF);
        out[outOffset + 8] = (byte) (state[18] & 0xFF);
        out[outOffset + 8 + 1] = (byte) (state[18] >> 8 & 0xFF);
        out[outOffset + 8 + 2] = (byte) (state[18] >> 16 & 0xFF);
        out[outOffset + 8 + 3] = (byte) (state[18] >> 24 & 0xFF);
        out[outOffset + 12] = (byte) (state[19] & 0xFF);
        out[outOffset + 12 + 1] = (byte) (state[19] >> 8 & 0xFF);
        out[outOffset + 12 + 2] = (byte) (state[19] >> 16 & 0xFF);
        out[outOffset + 12 + 3] = (byte) (state[19] >> 24 & 0xFF);
    }
}
