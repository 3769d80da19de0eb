/*
 * Compares the library's RC4 and RC2-CBC routines with the JDK's Cipher on random data from a
 * fixed seed, so every run uses the same keys and inputs. RC4 runs in two calls that share one
 * state array, which shows that the keystream carries on across calls. RC2 is checked for several
 * key lengths and effective key bits, in both directions, and for the chaining block left after
 * encryption.
 */
package net.selladex;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** RC4 and RC2-CBC against the JDK. */
public class CiphersTest
{
   private final Random rnd = new Random(11);

   private byte[] bytes(int n)
   {
      byte[] b = new byte[n];
      rnd.nextBytes(b);
      return b;
   }

   @Test public void rc4MatchesTheJdkAcrossCalls() throws Exception
   {
      byte[] key = bytes(16), data = bytes(1000);
      Cipher jdk = Cipher.getInstance("ARCFOUR");
      jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
      byte[] state = new byte[258], out = new byte[data.length];
      Rc4Cipher.scheduleKey(state, key, 0, key.length);
      // Splitting at 333 bytes means the second call must continue the keystream from where the
      // first one stopped.
      Rc4Cipher.crypt(data, 0, 333, out, 0, state);
      Rc4Cipher.crypt(data, 333, data.length - 333, out, 333, state);
      assertArrayEquals(jdk.doFinal(data), out);
   }

   @Test public void rc2CbcMatchesTheJdk() throws Exception
   {
      // Each pair gives the key length in bytes and the effective key bits, with 1017 as a value
      // that is not a whole number of bytes.
      for (int[] keyAndBits : new int[][] { { 16, 1024 }, { 128, 1024 }, { 16, 1017 }, { 8, 64 }, { 5, 40 } })
      {
         byte[] key = bytes(keyAndBits[0]), iv = bytes(8), data = bytes(64);
         Cipher jdk = Cipher.getInstance("RC2/CBC/NoPadding");
         jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "RC2"), new RC2ParameterSpec(keyAndBits[1], iv));
         short[] subkeys = new short[64];
         Rc2Cipher.expandKey(subkeys, key, key.length, keyAndBits[1]);
         byte[] enc = new byte[64], dec = new byte[64], chain = iv.clone();
         // The last argument 1 encrypts here, and the 0 below decrypts.
         Rc2Cipher.processCbc(data, 0, enc, 0, 64, subkeys, chain, 1);
         assertArrayEquals(Arrays.toString(keyAndBits), jdk.doFinal(data), enc);
         // After the call, chain holds the last ciphertext block, ready to go on with the next
         // data.
         assertArrayEquals(Arrays.copyOfRange(enc, 56, 64), chain);
         // Decryption starts from a fresh copy of the IV, because chain was changed by the
         // encryption.
         Rc2Cipher.processCbc(enc, 0, dec, 0, 64, subkeys, iv.clone(), 0);
         assertArrayEquals(data, dec);
      }
   }
}
