/*
 * Checks four digests from the library: MD2, MD5 and SHA-1 against MessageDigest, and RIPEMD-160
 * against published vectors. hash drives each one through init, update and finish on a shared int
 * state, fed in one update or in pieces of random size, and cuts the output down to 16 bytes for
 * MD2 and MD5.
 */
package net.selladex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/** MD2, MD5 and SHA-1 against the JDK, RIPEMD-160 against its published vectors; whole and in pieces. */
public class DigestsTest
{
   /** Hashes data with one of the library's digests, in pieces of random size when pieces is set. */
   static byte[] hash(String alg, byte[] data, Random pieces)
   {
      // 81 ints and 20 bytes are sized to serve all four digests; the 16-byte ones are cut down
      // after finish.
      int[] st = new int[81];
      byte[] out = new byte[20];
      switch (alg)
      {
         case "MD2": BlockCipher.reset(st); break;
         case "MD5": Md5Core.initState(st); break;
         case "SHA-1": Digest.init(st); break;
         default: RipeMd160.init(st);
      }
      int off = 0;
      do
      {
         // Pieces run from 0 to 70 bytes and are capped at what is left, so zero-length updates
         // happen too.
         int n = pieces == null ? data.length : Math.min(pieces.nextInt(71), data.length - off);
         switch (alg)
         {
            case "MD2": BlockCipher.update(st, data, off, n); break;
            case "MD5": Md5Core.update(st, data, off, n); break;
            case "SHA-1": Digest.update(st, data, off, n); break;
            default: RipeMd160.update(st, data, off, n);
         }
         off += n;
      } while (off < data.length);
      switch (alg)
      {
         case "MD2": BlockCipher.finish(st, out, 0); return Arrays.copyOf(out, 16);
         case "MD5": Md5Core.finish(st, out, 0); return Arrays.copyOf(out, 16);
         case "SHA-1": Digest.finish(st, out, 0); return out;
         default: RipeMd160.finish(st, out, 0); return out;
      }
   }

   static String hex(byte[] b)
   {
      // The width of two digits per byte keeps leading zero bytes, which BigInteger alone would
      // drop.
      return String.format("%0" + b.length * 2 + "x", new BigInteger(1, b));
   }

   @Test public void digestsMatchTheJdk() throws Exception
   {
      Random rnd = new Random(7);
      for (String alg : new String[] { "MD2", "MD5", "SHA-1" })
         for (int len : new int[] { 0, 1, 3, 15, 16, 17, 55, 56, 63, 64, 65, 119, 120, 1000 })
         {
            byte[] data = new byte[len];
            rnd.nextBytes(data);
            byte[] expected = MessageDigest.getInstance(alg).digest(data);
            assertArrayEquals(alg + " " + len, expected, hash(alg, data, null));
            // Seeding the pieces with len makes the split the same on every run.
            assertArrayEquals(alg + " " + len + " in pieces", expected, hash(alg, data, new Random(len)));
         }
   }

   @Test public void ripeMd160MatchesPublishedVectors()
   {
      String[][] vectors = {
         { "", "9c1185a5c5e9fc54612808977ee8f548b2258d31" },
         { "abc", "8eb208f7e05d987a9b044a8e98c6b087f15a0bfc" },
         { "message digest", "5d0689ef49d2fae572b881b123a85ffa21595f36" },
         { "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq", "12a053384a9c0c88e405a06c27dcf49ada62eb2b" },
         { "1234567890".repeat(8), "9b752e45573d4b39f4dbd3323cab82bf63326bfb" },
         { "a".repeat(1000000), "52783243c1697bdbe16d37f97f68f08325dc1528" } };
      for (String[] v : vectors)
      {
         byte[] data = v[0].getBytes(StandardCharsets.US_ASCII);
         assertEquals(v[1], hex(hash("RIPEMD-160", data, null)));
         // Twenty seeds give twenty different splits of each vector, including the million-byte
         // one.
         for (int seed = 0; seed < 20; seed++)
            assertEquals("in pieces, seed " + seed, v[1], hex(hash("RIPEMD-160", data, new Random(seed))));
      }
   }
}
