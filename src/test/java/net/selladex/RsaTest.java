/*
 * Tests RsaKeyGen and RsaCipher against the JDK. generate() makes one 1024-bit key with exponent
 * 65537 per class and records the progress codes sent to Listener. It turns the key's eight
 * NodeInfo numbers into JDK public and private keys through big(). Each test then encrypts,
 * decrypts, signs or verifies on one side and does the reverse with the JDK, so a mismatch in
 * padding, digest encoding or byte order fails a check.
 */
package net.selladex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.Test;

/** RSA key generation, PKCS#1 encryption and signatures, crossed with the JDK. */
public class RsaTest
{
   private static final byte[] DATA = "a message to sign".getBytes(StandardCharsets.US_ASCII);
   private static NodeInfoGroup keys;
   private static PublicKey pub;
   private static PrivateKey priv;
   /**
    * Static, because RsaKeyGen creates the callback by name and the key generation test reads the
    * codes afterwards.
    */
   private static final List<Integer> progress = new ArrayList<>();

   /** Progress callback that RsaKeyGen finds by name. */
   public static class Listener
   {
      public void step(int code)
      {
         progress.add(code);
      }
   }

   static BigInteger big(NodeInfo n)
   {
      BigInteger v = BigInteger.ZERO;
      // The number is stored as 32-bit words with the lowest in indices[0]. Walking from
      // indices[end-1] down, each step shifts by 32 and adds the word masked to unsigned. For
      // example, words {5, 1} with end 2 give 2^32 + 5.
      for (int i = n.end; i-- != 0;)
         v = v.shiftLeft(32).or(BigInteger.valueOf(n.indices[i] & 0xFFFFFFFFL));
      return v;
   }

   /** A number as exactly 128 bytes, as the JDK writes and reads RSA blocks. */
   static byte[] block(BigInteger v)
   {
      byte[] b = v.toByteArray(), out = new byte[128];
      // toByteArray may add a sign byte (129 bytes for a value with its top bit set) or return
      // fewer bytes. This keeps the low 128 bytes and pads on the left with zeros, so a 126-byte
      // value lands at offset 2.
      System.arraycopy(b, Math.max(0, b.length - 128), out, Math.max(0, 128 - b.length), Math.min(128, b.length));
      return out;
   }

   @BeforeClass public static void generate() throws Exception
   {
      keys = RsaKeyGen.generateKey(1024, 65537, new Listener(), "step");
      KeyFactory kf = KeyFactory.getInstance("RSA");
      pub = kf.generatePublic(new RSAPublicKeySpec(big(keys.first), big(keys.second)));
      // first through eighth are used as modulus, public exponent, private exponent, p, q, the two
      // CRT exponents and the CRT coefficient, in the order RSAPrivateCrtKeySpec takes them.
      priv = kf.generatePrivate(new RSAPrivateCrtKeySpec(big(keys.first), big(keys.second), big(keys.third),
         big(keys.fourth), big(keys.fifth), big(keys.sixth), big(keys.seventh), big(keys.eighth)));
   }

   @Test public void keyGenerationGivesAFullLengthConsistentKey()
   {
      assertEquals(1024, RsaCipher.bitLength(keys));
      assertEquals(128, RsaCipher.keySize(keys));
      BigInteger p = big(keys.fourth), q = big(keys.fifth), e = big(keys.second);
      assertEquals(big(keys.first), p.multiply(q));
      // Checks that e·d ≡ 1 modulo (p−1)(q−1).
      assertEquals(BigInteger.ONE, e.multiply(big(keys.third)).mod(p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE))));
      assertEquals(big(keys.eighth), q.modInverse(p));
      // Key generation must have reported at least codes 4 and 5.
      assertTrue(progress.contains(4) && progress.contains(5));
   }

   @Test public void encryptionCrossesWithTheJdk() throws Exception
   {
      byte[] enc = new byte[128];
      int[] len = { 128 };
      // RsaCipher's padded encryption must decrypt under the JDK's PKCS#1 v1.5. The JDK's
      // encryption must then decrypt through decryptRandomPad, which returns the message length in
      // len.
      assertEquals(0, RsaCipher.encryptPadded(DATA, 0, DATA.length, enc, 0, len, keys, 1));
      Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      jdk.init(Cipher.DECRYPT_MODE, priv);
      assertArrayEquals(DATA, jdk.doFinal(enc));

      jdk.init(Cipher.ENCRYPT_MODE, pub);
      enc = jdk.doFinal(DATA);
      byte[] dec = new byte[128];
      len[0] = dec.length;
      assertEquals(0, RsaCipher.decryptRandomPad(enc, 0, enc.length, dec, len, keys));
      assertArrayEquals(DATA, Arrays.copyOf(dec, len[0]));
   }

   @Test public void signaturesCrossWithTheJdk() throws Exception
   {
      String[] jdkNames = { "MD2withRSA", "MD5withRSA", "SHA1withRSA" };
      for (int alg = 0; alg < 3; alg++)
      {
         // The 129-byte buffer leaves room for a leading byte. The signature comes back as len
         // bytes, and passing it through BigInteger and block() gives the fixed 128 bytes the JDK
         // verifies.
         byte[] sig = new byte[129];
         int[] len = { sig.length };
         assertEquals(0, RsaCipher.signDigest(alg, DATA, 0, DATA.length, sig, 0, len, keys, 0));
         Signature jdk = Signature.getInstance(jdkNames[alg]);
         jdk.initVerify(pub);
         jdk.update(DATA);
         assertTrue(jdkNames[alg], jdk.verify(block(new BigInteger(1, Arrays.copyOf(sig, len[0])))));

         jdk.initSign(priv);
         jdk.update(DATA);
         sig = jdk.sign();
         // With a last argument of 1, signDigest checks the signature in sig instead of writing
         // one, so a return of 0 means it accepts the JDK's signature.
         assertEquals(jdkNames[alg], 0, RsaCipher.signDigest(alg, DATA, 0, DATA.length, sig, 0, new int[] { 128 }, keys, 1));
      }
   }

   @Test public void signaturesWithTheTopBitSetAreKeySized() throws Exception
   {
      Signature jdk = Signature.getInstance("SHA1withRSA");
      byte[] sig = new byte[129];
      int[] len = new int[1];
      // Signs new messages, up to 200 of them, until a signature's first byte has its top bit set.
      // Each 128-byte signature along the way is checked by the JDK. The test then requires that
      // this signature is still exactly 128 bytes, not 129 with a sign byte.
      for (int i = 0; i < 200 && (len[0] == 0 || sig[0] >= 0); i++)
      {
         byte[] data = ("message " + i).getBytes(StandardCharsets.US_ASCII);
         len[0] = sig.length;
         assertEquals(0, RsaCipher.signDigest(2, data, 0, data.length, sig, 0, len, keys, 0));
         jdk.initVerify(pub);
         jdk.update(data);
         if (len[0] == 128)
            assertTrue(jdk.verify(Arrays.copyOf(sig, len[0])));
      }
      assertTrue(sig[0] < 0);
      assertEquals(128, len[0]);
   }

   @Test public void ripeMd160SignatureHoldsItsDigestInfo() throws Exception
   {
      // PKCS#1 block 00 01 FF.. 00, DigestInfo for RIPEMD-160 (OID 1.3.36.3.2.1), the digest of "abc"
      byte[] info = new BigInteger("3021300906052b2403020105000414" + "8eb208f7e05d987a9b044a8e98c6b087f15a0bfc", 16).toByteArray();
      byte[] padded = new byte[128];
      // Index 0 and the byte just before the DigestInfo stay zero, with FF filling from index 2 up
      // to that separator.
      Arrays.fill(padded, 2, 128 - info.length - 1, (byte) 0xFF);
      padded[1] = 1;
      System.arraycopy(info, 0, padded, 128 - info.length, info.length);
      Cipher raw = Cipher.getInstance("RSA/ECB/NoPadding");
      raw.init(Cipher.ENCRYPT_MODE, priv);
      // Raw private-key RSA on the hand-built block gives the signature that signDigest with alg 3
      // must produce.
      byte[] expected = raw.doFinal(padded);

      byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII), sig = new byte[129];
      int[] len = { sig.length };
      assertEquals(0, RsaCipher.signDigest(3, abc, 0, 3, sig, 0, len, keys, 0));
      assertArrayEquals(expected, block(new BigInteger(1, Arrays.copyOf(sig, len[0]))));
      assertEquals(0, RsaCipher.signDigest(3, abc, 0, 3, expected, 0, new int[] { 128 }, keys, 1));
   }

   @Test public void keyWithoutCrtPartsSignsTheSame()
   {
      // A key with only the modulus and both exponents must give the same signature as the full
      // CRT key. PKCS#1 v1.5 signing is deterministic, so the bytes can be compared directly.
      NodeInfoGroup plain = new NodeInfoGroup();
      plain.first = keys.first;
      plain.second = keys.second;
      plain.third = keys.third;
      byte[] a = new byte[129], b = new byte[129];
      int[] la = { 129 }, lb = { 129 };
      assertEquals(0, RsaCipher.signDigest(2, DATA, 0, DATA.length, a, 0, la, keys, 0));
      assertEquals(0, RsaCipher.signDigest(2, DATA, 0, DATA.length, b, 0, lb, plain, 0));
      assertArrayEquals(Arrays.copyOf(a, la[0]), Arrays.copyOf(b, lb[0]));
   }

   @Test public void errorPaths() throws Exception
   {
      byte[] out = new byte[129];
      // more data than a 1024-bit block holds, and an output buffer too small
      assertEquals(-711, RsaCipher.encryptPadded(new byte[118], 0, 118, out, 0, new int[] { 129 }, keys, 1));
      assertEquals(-712, RsaCipher.encryptPadded(DATA, 0, DATA.length, out, 0, new int[] { 127 }, keys, 1));
      // ciphertext not below the modulus
      byte[] n = block(big(keys.first));
      // The modulus itself is not below the modulus, so it is rejected as ciphertext.
      assertEquals(-753, RsaCipher.decryptRandomPad(n, 0, 128, out, new int[] { 128 }, keys));
      // a signature over other data, with another digest, or a public key only
      Signature jdk = Signature.getInstance("SHA1withRSA");
      jdk.initSign(priv);
      jdk.update(DATA);
      byte[] sig = jdk.sign();
      assertEquals(-777, RsaCipher.signDigest(2, new byte[3], 0, 3, sig, 0, new int[] { 128 }, keys, 1));
      // In verify mode, changing the data or the digest (MD5 instead of SHA-1) gives -777. Digest
      // index 4 gives -774.
      assertEquals(-777, RsaCipher.signDigest(1, DATA, 0, DATA.length, sig, 0, new int[] { 128 }, keys, 1));
      assertEquals(-774, RsaCipher.signDigest(4, DATA, 0, DATA.length, out, 0, new int[] { 129 }, keys, 0));
      NodeInfoGroup publicOnly = new NodeInfoGroup();
      publicOnly.first = keys.first;
      publicOnly.second = keys.second;
      // Without the private exponent, signing returns -770.
      assertEquals(-770, RsaCipher.signDigest(2, DATA, 0, DATA.length, out, 0, new int[] { 129 }, publicOnly, 0));
   }
}
