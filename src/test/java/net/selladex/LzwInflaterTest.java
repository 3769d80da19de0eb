/*
 * Tests a record compressor whose encoder and decoder each keep one StreamBuffers state across
 * many records. stream() sets up a state once, and pass() and piecewise() then reuse it for each
 * record. pass() points the state at a whole record and a fresh output array, makes one call, and
 * returns only the bytes written. piecewise() gives the decoder a growing slice of input and
 * drains small outputs in a loop until eof is set. The tests check round trips, the ratio on
 * repetitive text, and the status codes for bad input and too little output room.
 */
package net.selladex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/** Record compression: LzwInflater.encodeLzw compresses, decodeLzw restores. */
public class LzwInflaterTest
{
   /**
    * Fixes 12-bit codes and matches of at most 64 bytes, then runs the state once before any
    * buffers are set. The test fails unless that first call leaves status 0.
    */
   private static StreamBuffers stream(boolean compress)
   {
      StreamBuffers s = new StreamBuffers();
      s.codeBits = 12;
      s.maxMatch = 64;
      run(s, compress);
      assertEquals(0, s.status);
      return s;
   }

   private static void run(StreamBuffers s, boolean compress)
   {
      if (compress)
         LzwInflater.encodeLzw(s);
      else
         LzwInflater.decodeLzw(s);
   }

   /**
    * Only the buffer fields are reset. Everything else in the state carries over from the previous
    * record, which is what lets one state serve a whole run of records.
    */
   private static byte[] pass(StreamBuffers s, boolean compress, byte[] in, int inLen, int room)
   {
      s.input = in;
      s.inPos = 0;
      s.inEnd = inLen;
      s.output = new byte[room];
      s.outPos = 0;
      s.outEnd = room;
      run(s, compress);
      return Arrays.copyOf(s.output, s.outPos);
   }

   @Test public void recordsRoundTripThroughOneDictionary()
   {
      // One encoder and one decoder serve all 300 records, so a decoder that falls out of step
      // with the encoder on one record fails on a later one.
      StreamBuffers enc = stream(true), dec = stream(false);
      Random rnd = new Random(3);
      for (int record = 0; record < 300; record++)
      {
         byte[] in;
         /**
          * Every third record is a sentence repeated 1 to 40 times. The others are up to 1499
          * random bytes, either over all 256 values (record % 3 == 1) or over only four values.
          */
         if (record % 3 == 0)
            in = ("record " + record + ": the quick brown fox jumps over the lazy dog. ").repeat(1 + record % 40).getBytes(StandardCharsets.US_ASCII);
         else
         {
            in = new byte[rnd.nextInt(1500)];
            for (int i = 0; i < in.length; i++)
               in[i] = (byte) (record % 3 == 1 ? rnd.nextInt(256) : rnd.nextInt(4));
         }
         /**
          * Twice the input plus 16 bytes of room leaves space even when random bytes do not
          * compress.
          */
         byte[] packed = pass(enc, true, in, in.length, in.length * 2 + 16);
         assertEquals(0, enc.status);
         /**
          * For example, record 39 is its 56-byte sentence 40 times, 2240 bytes, so it must pack to
          * under 1120. Short repeated records are exempt.
          */
         if (record % 3 == 0 && in.length > 500)
            assertTrue(packed.length < in.length / 2);
         assertArrayEquals("record " + record, in, pass(dec, false, packed, packed.length, in.length + 16));
         assertEquals(0, dec.status);
      }
      // Once the records are done, running the encoder again with mode 3 must report status 1.
      enc.mode = 3;
      run(enc, true);
      assertEquals(1, enc.status);
   }

   /** Restores a record fed inStep bytes at a time into outputs of room bytes. */
   private static byte[] piecewise(StreamBuffers s, byte[] packed, int inStep, int room)
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      s.input = packed;
      s.inPos = 0;
      s.output = new byte[room];
      s.outEnd = room;
      // inEnd grows by inStep each round while inPos keeps its place, so the packed record arrives
      // in slices. Before each call the inner loop resets outPos and status, and it keeps draining
      // output until eof is nonzero. Status 4 is accepted between calls as well as 0.
      for (s.inEnd = 0; s.inEnd < packed.length;)
      {
         s.inEnd = Math.min(s.inEnd + inStep, packed.length);
         do
         {
            s.status = 0;
            s.outPos = 0;
            LzwInflater.decodeLzw(s);
            out.write(s.output, 0, s.outPos);
            assertTrue("status " + s.status, s.status == 0 || s.status == 4);
         } while (s.eof == 0);
      }
      return out.toByteArray();
   }

   @Test public void recordsInPiecesAndSmallOutputsRestoreTheSame()
   {
      StreamBuffers enc = stream(true);
      // Each feeding pattern has its own decoder, because each must follow the same run of 40
      // records that the single encoder produced.
      StreamBuffers[] dec = { stream(false), stream(false), stream(false) };
      // The three patterns are: one input byte at a time into 4096 bytes of output, all input at
      // once into a one-byte output, and 7 input bytes at a time into five-byte outputs.
      int[][] steps = { { 1, 4096 }, { 1 << 20, 1 }, { 7, 5 } };
      Random rnd = new Random(5);
      for (int record = 0; record < 40; record++)
      {
         byte[] in = new byte[200 + rnd.nextInt(800)];
         for (int i = 0; i < in.length; i++)
            in[i] = (byte) (record % 2 == 0 ? "the lazy dog ".charAt(i % 13) : rnd.nextInt(4));
         byte[] packed = pass(enc, true, in, in.length, in.length * 2 + 16);
         for (int d = 0; d < dec.length; d++)
            assertArrayEquals("record " + record + ", steps " + d, in, piecewise(dec[d], packed, steps[d][0], steps[d][1]));
      }
   }

   @Test public void errorPaths()
   {
      // an escape byte (0 at the start) followed by an unknown control byte
      StreamBuffers dec = stream(false);
      pass(dec, false, new byte[] { 'a', 0, 7 }, 3, 16);
      assertEquals(3, dec.status);

      // no room for the compressed record
      StreamBuffers enc = stream(true);
      byte[] in = "abcabcabcabcabcabc".getBytes(StandardCharsets.US_ASCII);
      // The 18 input bytes cannot be packed into 4 bytes, so the encoder stops with status 4.
      pass(enc, true, in, in.length, 4);
      assertEquals(4, enc.status);
   }
}
