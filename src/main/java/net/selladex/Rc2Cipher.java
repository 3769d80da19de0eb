/*
 * Implements the RC2 block cipher on 8-byte blocks. expandKey turns a key into 64 16-bit subkeys,
 * mixRounds encrypts or decrypts one block held as two ints, and processCbc chains whole blocks
 * through mixRounds in CBC mode. Callers run expandKey first and pass the same subkeys array to
 * the other two methods. The permutation table is shared static state, loaded on the first
 * expandKey call; the other methods never read it.
 */
package net.selladex;

public final class Rc2Cipher {
   // Permutation table, filled from tableData on first use.
   private static byte[] piTable = new byte[256];
   // PITABLE (RFC 2268)
   private static String tableData =
      "\331\170\371\304\031\335\265\355\050\351\375\171\112\240\330\235\306\176\067\203\053\166\123\216\142\114\144\210\104\213\373\242" +
      "\027\232\131\365\207\263\117\023\141\105\155\215\011\201\175\062\275\217\100\353\206\267\173\013\360\225\041\042\134\153\116\202" +
      "\124\326\145\223\316\140\262\034\163\126\300\024\247\214\361\334\022\165\312\037\073\276\344\321\102\075\324\060\243\074\266\046" +
      "\157\277\016\332\106\151\007\127\047\362\035\233\274\224\103\003\370\021\307\366\220\357\076\347\006\303\325\057\310\146\036\327" +
      "\010\350\352\336\200\122\356\367\204\252\162\254\065\115\152\052\226\032\322\161\132\025\111\164\113\237\320\136\004\030\244\354" +
      "\302\340\101\156\017\121\313\314\044\221\257\120\241\364\160\071\231\174\072\205\043\270\264\172\374\002\066\133\045\125\227\061" +
      "\055\135\372\230\343\212\222\256\005\337\051\020\147\154\272\311\323\000\346\317\341\236\250\054\143\026\001\077\130\342\211\251" +
      "\015\070\064\033\253\063\377\260\273\110\014\137\271\261\315\056\305\363\333\107\345\245\234\167\012\246\040\150\376\177\301\255";
   /**
    * Zero until the first expandKey call copies the table, then 1, so the copy runs only once.
    */
   private static int initialized;

   /**
    * Copies each of the 256 chars of tableData into piTable; every char is a three-digit octal
    * escape no larger than 255, so the byte cast keeps its bit pattern.
    */
   private static void loadTable() {
      for(int index = 256; index-- != 0; piTable[index] = (byte)tableData.charAt(index)) {
      }

   }

   /**
    * Fills subkeys[0..63] from the first keyLength bytes of key, so subkeys needs 64 entries and
    * key at least keyLength bytes.
    */
   public static void expandKey(short[] subkeys, byte[] key, int keyLength, int effectiveBits) {
      byte[] expanded = new byte[128];
      if (initialized == 0) {
         loadTable();
         initialized = 1;
      }

      // A key longer than 128 bytes is silently cut to its first 128.
      if (keyLength > 128) {
         keyLength = 128;
      }

      // Out-of-range values, including 0, become 1024. With 1024 the reduction below only replaces
      // expanded[0] by its table entry.
      if (effectiveBits <= 0 || effectiveBits > 1024) {
         effectiveBits = 1024;
      }

      byte previous;
      // With no key bytes, stretching starts at position 0 with previous 0, so each byte becomes
      // the table entry of the byte before it.
      if (keyLength == 0) {
         previous = 0;
         expanded[0] = 0;
      } else {
         System.arraycopy(key, 0, expanded, 0, keyLength);
         previous = expanded[keyLength - 1];
      }

      // Stretch the key to 128 bytes through the table.
      int writePos = keyLength;
      int readPos = 0;
      while(writePos < 128) {
         // readPos always trails writePos by keyLength, so with a 5-byte key byte 5 becomes
         // pi[byte 0 + byte 4]. Adding signed bytes and masking with 255 gives the same index as
         // an unsigned sum mod 256.
         previous = piTable[expanded[readPos++] + previous & 255];
         expanded[writePos++] = previous;
      }

      if (effectiveBits != 0) {
         // Reduce the key to the effective number of bits.
         int effectiveBytes = (effectiveBits + 7) / 8;
         // For effectiveBits 63: effectiveBytes is 8, index is 120, and the mask is 255 >> (-63 &
         // 7) = 255 >> 1 = 127, so only the low 7 bits of expanded[120] reach the table.
         int index = 128 - effectiveBytes;
         expanded[index] = piTable[expanded[index] & (byte)(255 >> (-effectiveBits & 7)) & 255];
         previous = expanded[index];

         // Moving down from index - 1 to 0, each byte becomes pi[the byte effectiveBytes above it
         // XOR the byte just written above it]. The old values below index are never read, so the
         // result depends only on expanded[index..127].
         while(index != 0) {
            index--;
            previous = piTable[(expanded[index + effectiveBytes & 255] ^ previous) & 255];
            expanded[index] = previous;
         }
      }

      // Pack the bytes into 64 little-endian 16-bit subkeys.
      int bytePos = 0;
      int word = 0;
      do {
         // Low byte first: bytes 0x34 then 0x12 give the subkey 0x1234.
         subkeys[word] = (short)(expanded[bytePos] & 255 | (expanded[bytePos + 1] & 255) << 8);
         bytePos += 2;
      } while(++word < 64);
   }

   // mode 1 encrypts the block in place, any other value decrypts it.
   public static void mixRounds(int[] block, short[] subkeys, int mode) {
      // block[0] carries r0 in its low 16 bits and r1 in its high 16, and block[1] carries r2 and
      // r3 the same way.
      short r0 = (short)(block[0] & 65535);
      short r1 = (short)(block[0] >> 16 & 65535);
      short r2 = (short)(block[1] & 65535);
      short r3 = (short)(block[1] >> 16 & 65535);
      // Both directions run 5 rounds, a mash, 6 rounds, a mash, then 5 rounds. That is 16 rounds
      // of 4 subkeys, covering all 64. The phasesLeft == 2 check gives the sixth round to the
      // middle phase only.
      short roundsLeft = 5;
      int phasesLeft = 3;
      if (mode == 1) {
         int keyIndex = 0;

         do {
            // Each word adds its subkey and bits of two other words selected by a third, then
            // rotates left by 1, 2, 3 or 5. The small masks after >> drop the sign bits that a
            // negative short copies in.
            short mixed = (short)(r0 + (r1 & ~r3) + (r2 & r3) + subkeys[keyIndex++] & 65535);
            r0 = (short)(mixed << 1 | mixed >> 15 & 1);
            mixed = (short)(r1 + (r2 & ~r0) + (r3 & r0) + subkeys[keyIndex++] & 65535);
            r1 = (short)(mixed << 2 | mixed >> 14 & 3);
            mixed = (short)(r2 + (r3 & ~r1) + (r0 & r1) + subkeys[keyIndex++] & 65535);
            r2 = (short)(mixed << 3 | mixed >> 13 & 7);
            mixed = (short)(r3 + (r0 & ~r2) + (r1 & r2) + subkeys[keyIndex++] & 65535);
            r3 = (short)(mixed << 5 | mixed >> 11 & 31);
            if (--roundsLeft == 0) {
               if (--phasesLeft == 0) {
                  break;
               }

               roundsLeft = 5;
               if (phasesLeft == 2) {
                  ++roundsLeft;
               }

               // The mash adds the subkey indexed by the low 6 bits of the word updated just
               // before, so the index stays within 0..63.
               r0 = (short)(r0 + subkeys[r3 & 63]);
               r1 = (short)(r1 + subkeys[r0 & 63]);
               r2 = (short)(r2 + subkeys[r1 & 63]);
               r3 = (short)(r3 + subkeys[r2 & 63]);
            }
         } while(true);
      } else {
         // Decryption uses the subkeys from 63 down to 0, the reverse of encryption.
         int keyIndex = 63;

         do {
            // Each line undoes one encrypt step, in reverse word order. It rotates right by 5, 3,
            // 2 or 1 (written as left by 11, 13, 14 or 15 within 16 bits) and then subtracts the
            // same terms encryption added.
            r3 = (short)((short)((r3 << 11 | r3 >> 5 & 2047) & 65535) - (r0 & ~r2) - (r1 & r2) - subkeys[keyIndex--] & 65535);
            r2 = (short)((short)((r2 << 13 | r2 >> 3 & 8191) & 65535) - (r3 & ~r1) - (r0 & r1) - subkeys[keyIndex--] & 65535);
            r1 = (short)((short)((r1 << 14 | r1 >> 2 & 16383) & 65535) - (r2 & ~r0) - (r3 & r0) - subkeys[keyIndex--] & 65535);
            r0 = (short)((short)((r0 << 15 | r0 >> 1 & 32767) & 65535) - (r1 & ~r3) - (r2 & r3) - subkeys[keyIndex--] & 65535);
            if (--roundsLeft == 0) {
               if (--phasesLeft == 0) {
                  break;
               }

               roundsLeft = 5;
               if (phasesLeft == 2) {
                  ++roundsLeft;
               }

               // The reverse mash runs r3 first, so each subtrahend is indexed by the same word
               // value that encryption used.
               r3 = (short)(r3 - subkeys[r2 & 63] & 65535);
               r2 = (short)(r2 - subkeys[r1 & 63] & 65535);
               r1 = (short)(r1 - subkeys[r0 & 63] & 65535);
               r0 = (short)(r0 - subkeys[r3 & 63] & 65535);
            }
         } while(true);
      }

      // Masking with 65535 stops a negative low half from sign-extending over the high half.
      block[0] = r0 & 65535 | (r1 & 65535) << 16;
      block[1] = r2 & 65535 | (r3 & 65535) << 16;
   }

   // CBC over whole 8-byte blocks; the chaining value is read from and written back to iv.
   public static void processCbc(byte[] input, int inputOffset, byte[] output, int outputOffset, int length, short[] subkeys, byte[] iv, int mode) {
      // Only floor(length / 8) blocks are handled. For length 20, remaining goes 12, 4, -4, so two
      // blocks run and the last 4 bytes are neither read nor written. input and output may be one
      // array at equal offsets, since each block is read before its output is stored. iv needs 8
      // bytes.
      int remaining = length;
      int inPos = inputOffset;
      int outPos = outputOffset;
      int chainLeft = 0;
      int chainRight = 0;
      int[] block = new int[2];
      if (mode == 1) {
         // Bytes load little-endian: iv[0..3] form the left word and iv[4..7] the right.
         chainLeft = (iv[3] & 255) << 24 | (iv[2] & 255) << 16 | (iv[1] & 255) << 8 | iv[0] & 255;
         chainRight = (iv[7] & 255) << 24 | (iv[6] & 255) << 16 | (iv[5] & 255) << 8 | iv[4] & 255;

         for(remaining -= 8; remaining >= 0; remaining -= 8) {
            int left = (input[inPos + 3] & 255) << 24 | (input[inPos + 2] & 255) << 16 | (input[inPos + 1] & 255) << 8 | input[inPos] & 255;
            inPos += 4;
            int right = (input[inPos + 3] & 255) << 24 | (input[inPos + 2] & 255) << 16 | (input[inPos + 1] & 255) << 8 | input[inPos] & 255;
            inPos += 4;
            // In encryption the plaintext is XORed with the previous ciphertext (or iv) before the
            // cipher runs.
            block[0] = left ^ chainLeft;
            block[1] = right ^ chainRight;
            mixRounds(block, subkeys, 1);
            // The new ciphertext becomes the chaining value for the next block.
            chainLeft = block[0];
            output[outPos] = (byte)(chainLeft & 255);
            output[outPos + 1] = (byte)(chainLeft >> 8 & 255);
            output[outPos + 2] = (byte)(chainLeft >> 16 & 255);
            output[outPos + 3] = (byte)(chainLeft >> 24 & 255);
            outPos += 4;
            chainRight = block[1];
            output[outPos] = (byte)(chainRight & 255);
            output[outPos + 1] = (byte)(chainRight >> 8 & 255);
            output[outPos + 2] = (byte)(chainRight >> 16 & 255);
            output[outPos + 3] = (byte)(chainRight >> 24 & 255);
            outPos += 4;
         }

         // Writing the chain back into iv lets a following call continue the same stream. When
         // length is under 8, iv is rewritten unchanged.
         iv[0] = (byte)(chainLeft & 255);
         iv[1] = (byte)(chainLeft >> 8 & 255);
         iv[2] = (byte)(chainLeft >> 16 & 255);
         iv[3] = (byte)(chainLeft >> 24 & 255);
         iv[4] = (byte)(chainRight & 255);
         iv[5] = (byte)(chainRight >> 8 & 255);
         iv[6] = (byte)(chainRight >> 16 & 255);
         iv[7] = (byte)(chainRight >> 24 & 255);
      } else {
         chainLeft = (iv[3] & 255) << 24 | (iv[2] & 255) << 16 | (iv[1] & 255) << 8 | iv[0] & 255;
         chainRight = (iv[7] & 255) << 24 | (iv[6] & 255) << 16 | (iv[5] & 255) << 8 | iv[4] & 255;

         for(remaining -= 8; remaining >= 0; remaining -= 8) {
            int left = (input[inPos + 3] & 255) << 24 | (input[inPos + 2] & 255) << 16 | (input[inPos + 1] & 255) << 8 | input[inPos] & 255;
            inPos += 4;
            block[0] = left;
            int right = (input[inPos + 3] & 255) << 24 | (input[inPos + 2] & 255) << 16 | (input[inPos + 1] & 255) << 8 | input[inPos] & 255;
            inPos += 4;
            block[1] = right;
            mixRounds(block, subkeys, 0);
            // In decryption the XOR with the previous ciphertext comes after the cipher, undoing
            // the encrypt order.
            int plainLeft = block[0] ^ chainLeft;
            int plainRight = block[1] ^ chainRight;
            output[outPos] = (byte)(plainLeft & 255);
            output[outPos + 1] = (byte)(plainLeft >> 8 & 255);
            output[outPos + 2] = (byte)(plainLeft >> 16 & 255);
            output[outPos + 3] = (byte)(plainLeft >> 24 & 255);
            outPos += 4;
            output[outPos] = (byte)(plainRight & 255);
            output[outPos + 1] = (byte)(plainRight >> 8 & 255);
            output[outPos + 2] = (byte)(plainRight >> 16 & 255);
            output[outPos + 3] = (byte)(plainRight >> 24 & 255);
            outPos += 4;
            // The chain takes this block's ciphertext from left and right, copied before any
            // in-place output could overwrite the input bytes.
            chainLeft = left;
            chainRight = right;
         }

         iv[0] = (byte)(chainLeft & 255);
         iv[1] = (byte)(chainLeft >> 8 & 255);
         iv[2] = (byte)(chainLeft >> 16 & 255);
         iv[3] = (byte)(chainLeft >> 24 & 255);
         iv[4] = (byte)(chainRight & 255);
         iv[5] = (byte)(chainRight >> 8 & 255);
         iv[6] = (byte)(chainRight >> 16 & 255);
         iv[7] = (byte)(chainRight >> 24 & 255);
      }

      // Clear the working values.
      chainLeft = 0;
      chainRight = 0;
      block[1] = 0;
      block[0] = 0;
   }
}
