/*
 * Compares DesCipher's CBC routines with the JDK's DES and DESede ciphers over twenty rounds of
 * random 24-byte keys, 8-byte IVs and 80-byte messages, and checks that decryption restores the
 * input. The fixed seed 5 makes every run use the same data.
 */
package crypto.ssl;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** DES-CBC and 3DES-CBC against the JDK, both directions. */
public class DesCipherTest
{
   @Test public void desAndTripleDesMatchTheJdk() throws Exception
   {
      Random rnd = new Random(5);
      for (int round = 0; round < 20; round++)
      {
         byte[] key = new byte[24], iv = new byte[8], data = new byte[80];
         rnd.nextBytes(key);
         rnd.nextBytes(iv);
         rnd.nextBytes(data);
         // Each 8-byte third of the key gets its own 32-int subkey schedule; single DES uses only
         // the first.
         int[][] ks = new int[3][32];
         for (int k = 0; k < 3; k++)
            DesCipher.generateSubkeys(key, 8 * k, ks[k], 0);

         Cipher jdk = Cipher.getInstance("DES/CBC/NoPadding");
         jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"), new IvParameterSpec(iv));
         byte[] enc = new byte[80], dec = new byte[80], chain = iv.clone();
         // 80 bytes are 10 blocks of 8; a last argument of 0 encrypts, and 1 decrypts, as below.
         DesCipher.cbcProcess(data, 0, enc, 0, ks[0], 10, chain, 0, 0);
         assertArrayEquals(jdk.doFinal(data), enc);
         // After encrypting, the chain buffer holds the last ciphertext block, bytes 72 to 79, so
         // CBC could continue from it.
         assertArrayEquals(Arrays.copyOfRange(enc, 72, 80), chain);
         // A fresh copy of the IV is needed because the call above overwrote chain.
         DesCipher.cbcProcess(enc, 0, dec, 0, ks[0], 10, iv.clone(), 0, 1);
         assertArrayEquals(data, dec);

         jdk = Cipher.getInstance("DESede/CBC/NoPadding");
         jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
         DesCipher.cbcProcess3(data, 0, enc, 0, ks[0], ks[1], ks[2], 10, iv.clone(), 0);
         assertArrayEquals(jdk.doFinal(data), enc);
         DesCipher.cbcProcess3(enc, 0, dec, 0, ks[0], ks[1], ks[2], 10, iv.clone(), 1);
         assertArrayEquals(data, dec);
      }
   }
}
