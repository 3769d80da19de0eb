/*
 * Tests PacketUnwrapper.unwrap on PBES1-encrypted private keys. encrypt() creates one RSA private
 * key and encrypts it once with the JDK's PBEWithMD5AndDES under "secret", a fixed salt and 2048
 * iterations. It keeps both the plain key and the encoded result. The other tests work on copies
 * of that encoding, changing the scheme byte, the ciphertext, the length or the first byte to
 * reach the MD2 case and each error code.
 */
package net.selladex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/** PBES1-encrypted private keys: MD5 and DES as the JDK writes them, MD2 and DES built from the standard. */
public class PacketUnwrapperTest
{
   private static final byte[] SALT = { 1, 2, 3, 4, 5, 6, 7, 8 };
   private static final byte[] PASSWORD = "secret".getBytes();
   private static byte[] plain, encoded;

   @BeforeClass public static void encrypt() throws Exception
   {
      // a seeded generator keeps the wrong-password case below the same on every run
      SecureRandom seeded = SecureRandom.getInstance("SHA1PRNG");
      seeded.setSeed(42);
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(1024, seeded);
      plain = generator.generateKeyPair().getPrivate().getEncoded();
      Cipher c = Cipher.getInstance("PBEWithMD5AndDES");
      c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec("secret".toCharArray())),
         new PBEParameterSpec(SALT, 2048));
      encoded = new EncryptedPrivateKeyInfo(c.getParameters(), c.doFinal(plain)).getEncoded();
   }

   private static int unwrap(byte[] in, byte[] password, byte[][] out, int[] len, int[] mode)
   {
      // Discards the iteration count that unwrap reports.
      return PacketUnwrapper.unwrap(in, 0, in.length, password, password.length, out, len, new int[1], mode);
   }

   /** Position of the byte that names the PBES1 scheme (3 = MD5 and DES, 1 = MD2 and DES). */
   private static int schemeIndex(byte[] in)
   {
      // Looks for tag 6 with length 9 and a 5 at the ninth byte, then returns the index of the
      // OID's last content byte. The loop has no bound, so the pattern must be present, as it is
      // in encoded.
      for (int i = 0;; i++)
         if (in[i] == 6 && in[i + 1] == 9 && in[i + 9] == 5)
            return i + 10;
   }

   @Test public void unwrapsAKeyTheJdkEncrypted()
   {
      byte[][] out = new byte[1][];
      int[] len = new int[1], iter = new int[1], mode = new int[1];
      assertEquals(0, PacketUnwrapper.unwrap(encoded, 0, encoded.length, PASSWORD, PASSWORD.length, out, len, iter, mode));
      assertArrayEquals(plain, Arrays.copyOf(out[0], len[0]));
      // The iteration count and the mode are read from the parameters the JDK wrote.
      assertEquals(2048, iter[0]);
      assertEquals(3, mode[0]);
   }

   @Test public void unwrapsMd2AndDes() throws Exception
   {
      // PBKDF1 with MD2 (RFC 8018): T1 = MD2(password || salt), Ti = MD2(Ti-1); key and IV from T2048
      MessageDigest md2 = MessageDigest.getInstance("MD2");
      md2.update(PASSWORD);
      byte[] t = md2.digest(SALT);
      for (int i = 1; i < 2048; i++)
         t = md2.digest(t);
      Cipher des = Cipher.getInstance("DES/CBC/PKCS5Padding");
      // MD2's 16-byte output splits into the 8-byte DES key and the 8-byte IV.
      des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(t, 0, 8, "DES"), new IvParameterSpec(t, 8, 8));
      byte[] enc = des.doFinal(plain), in = encoded.clone();
      // DES with PKCS5 padding gives the same ciphertext length for the same plaintext.
      // Overwriting the tail after changing the scheme byte to 1 therefore leaves every length in
      // the encoding valid.
      in[schemeIndex(in)] = 1;
      System.arraycopy(enc, 0, in, in.length - enc.length, enc.length);

      byte[][] out = new byte[1][];
      int[] len = new int[1], mode = new int[1];
      assertEquals(0, unwrap(in, PASSWORD, out, len, mode));
      assertArrayEquals(plain, Arrays.copyOf(out[0], len[0]));
      assertEquals(1, mode[0]);
   }

   @Test public void errorPaths()
   {
      byte[][] out = new byte[1][];
      int[] len = new int[1], mode = new int[1];
      // A wrong password may fail at either of two checks, so either code is accepted. Either way
      // no output array is returned.
      int st = unwrap(encoded, "wrong".getBytes(), out, len, mode);
      assertTrue(String.valueOf(st), st == -665 || st == -666);
      assertNull(out[0]);

      byte[] other = encoded.clone();
      other[schemeIndex(other)] = 10; // PBES1 with SHA-1 and DES is not supported
      assertEquals(-662, unwrap(other, PASSWORD, out, len, mode));
      // An encoding cut to 20 bytes gives -660.
      assertEquals(-660, unwrap(Arrays.copyOf(encoded, 20), PASSWORD, out, len, mode));
      other = encoded.clone();
      // Replacing the outer SEQUENCE tag 0x30 with the SET tag 0x31 gives -661.
      other[0] = 0x31;
      assertEquals(-661, unwrap(other, PASSWORD, out, len, mode));
   }
}
