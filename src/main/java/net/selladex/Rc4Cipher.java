/*
 * Implements the RC4 stream cipher over one byte array that carries both the 256-byte permutation
 * and the two running indices. scheduleKey resets and keys that state. Each crypt call then XORs
 * input with the next keystream bytes and stores the indices back, so successive calls continue
 * one stream and the same call both encrypts and decrypts.
 */
package net.selladex;

// The state array holds the i and j indices in state[0] and state[1]; the permutation starts at state[2].
public final class Rc4Cipher {
   /**
    * state needs at least 258 bytes. The key is read cyclically from keyOffset, and keyLength must
    * be positive because the wrap test fires only when keyPos lands exactly on keyEnd. A 5-byte
    * key feeds bytes 0,1,2,3,4,0,1,… across the 256 steps.
    */
   public static void scheduleKey(byte[] state, byte[] key, int keyOffset, int keyLength) {
      int keyPos = keyOffset;
      int keyEnd = keyLength + keyOffset;
      int j = 0;

      // Start from the identity permutation, so entry k holds k.
      for(int i = 0; i < 256; i++) {
         state[i + 2] = (byte)(i & 255);
      }

      // Zero indices make crypt begin at the first keystream byte.
      state[0] = 0;
      state[1] = 0;

      // Each pass does four swap steps; 256 is a multiple of four, so no tail loop is needed.
      for(int i = 0; i < 256; i += 4) {
         byte value = state[i + 0 + 2];
         // j = (j + S[i] + key byte) mod 256. Masking each signed byte first keeps both terms in
         // 0..255.
         j = (key[keyPos] & 255) + (value & 255) + j & 255;
         if (++keyPos == keyEnd) {
            keyPos = keyOffset;
         }

         state[i + 0 + 2] = state[j + 2];
         state[j + 2] = value;
         value = state[i + 1 + 2];
         j = (key[keyPos] & 255) + (value & 255) + j & 255;
         if (++keyPos == keyEnd) {
            keyPos = keyOffset;
         }

         state[i + 1 + 2] = state[j + 2];
         state[j + 2] = value;
         value = state[i + 2 + 2];
         j = (key[keyPos] & 255) + (value & 255) + j & 255;
         if (++keyPos == keyEnd) {
            keyPos = keyOffset;
         }

         state[i + 2 + 2] = state[j + 2];
         state[j + 2] = value;
         value = state[i + 3 + 2];
         j = (key[keyPos] & 255) + (value & 255) + j & 255;
         if (++keyPos == keyEnd) {
            keyPos = keyOffset;
         }

         state[i + 3 + 2] = state[j + 2];
         state[j + 2] = value;
      }

   }

   public static void crypt(byte[] input, int inputOffset, int length, byte[] output, int outputOffset, byte[] state) {
      // state must come from scheduleKey or an earlier crypt call. In-place use at equal offsets
      // works because each input byte is read before its output byte is stored.
      int remaining = length;
      int inPos = inputOffset;
      int outPos = outputOffset;
      // The do-while decrements before testing, so a zero length would pass the exit check and run
      // past the arrays; this return prevents that and leaves state untouched.
      if (remaining == 0) {
         return;
      }

      int i = state[0] & 255;
      int j = state[1] & 255;

      // Unrolled by eight.
      do {
         i = i + 1 & 255;
         // swap holds S[i]. After the exchange below it sits at position j, and state[i + 2] holds
         // the old S[j].
         int swap = state[i + 2] & 255;
         j = swap + j & 255;
         state[i + 2] = state[j + 2];
         state[j + 2] = (byte)(swap & 255);
         // The sum of old S[i] and old S[j], taken mod 256, selects the keystream byte, which is
         // XORed with the input.
         output[outPos++] = (byte)(state[(swap + state[i + 2] & 255) + 2] ^ input[inPos++]);
         if (--remaining == 0) {
            break;
         }

         i = i + 1 & 255;
         swap = state[i + 2] & 255;
         j = swap + j & 255;
         state[i + 2] = state[j + 2];
         state[j + 2] = (byte)(swap & 255);
         output[outPos++] = (byte)(state[(swap + state[i + 2] & 255) + 2] ^ input[inPos++]);
         if (--remaining == 0) {
            break;
         }

         i = i + 1 & 255;
         swap = state[i + 2] & 255;
         j = swap + j & 255;
         state[i + 2] = state[j + 2];
         state[j + 2] = (byte)(swap & 255);
         output[outPos++] = (byte)(state[(swap + state[i + 2] & 255) + 2] ^ input[inPos++]);
         if (--remaining == 0) {
            break;
         }

         i = i + 1 & 255;
         swap = state[i + 2] & 255;
         j = swap + j & 255;
         state[i + 2] = state[j + 2];
         state[j + 2] = (byte)(swap & 255);
         output[outPos++] = (byte)(state[(swap + state[i + 2] & 255) + 2] ^ input[inPos++]);
         if (--remaining == 0) {
            break;
         }

         i = i + 1 & 255;
         swap = state[i + 2] & 255;
         j = swap + j & 255;
         state[i + 2] = state[j + 2];
         state[j + 2] = (byte)(swap & 255);
         output[outPos++] = (byte)(state[(swap + state[i + 2] & 255) + 2] ^ input[inPos++]);
         if (--remaining == 0) {
            break;
         }

         i = i + 1 & 255;
         swap = state[i + 2] & 255;
         j = swap + j & 255;
         state[i + 2] = state[j + 2];
         state[j + 2] = (byte)(swap & 255);
         output[outPos++] = (byte)(state[(swap + state[i + 2] & 255) + 2] ^ input[inPos++]);
         if (--remaining == 0) {
            break;
         }

         i = i + 1 & 255;
         swap = state[i + 2] & 255;
         j = swap + j & 255;
         state[i + 2] = state[j + 2];
         state[j + 2] = (byte)(swap & 255);
         output[outPos++] = (byte)(state[(swap + state[i + 2] & 255) + 2] ^ input[inPos++]);
         if (--remaining == 0) {
            break;
         }

         i = i + 1 & 255;
         swap = state[i + 2] & 255;
         j = swap + j & 255;
         state[i + 2] = state[j + 2];
         state[j + 2] = (byte)(swap & 255);
         // The eighth copy has no break because the loop test does its decrement. For length 10
         // the first pass emits 8 bytes and the second stops after byte 10.
         output[outPos++] = (byte)(state[(swap + state[i + 2] & 255) + 2] ^ input[inPos++]);
      } while(--remaining != 0);

      // The indices are saved so the next call resumes the keystream where this one stopped.
      state[0] = (byte)(i & 255);
      state[1] = (byte)(j & 255);
   }
}
