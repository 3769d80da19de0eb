package net.selladex;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

/**
 * DSA signatures with SHA-1 (FIPS 186) by the JDK's provider. A key is a NodeSet of p, q, g, y and,
 * to sign, x; a signature is the DER SEQUENCE of r and s.
 */
public final class BandCodec
{
   /** Returns 0 where sig is the signature of the data by key, else -1 (-2: the key or signature does not parse). */
   public static int verify(byte[] data, int offset, int length, byte[] sig, int sigOffset, int sigLength, NodeSet key, int flags) {
      try {
         Signature dsa = Signature.getInstance("SHA1withDSA");
         dsa.initVerify(KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(number(key, 3), number(key, 0), number(key, 1), number(key, 2))));
         dsa.update(data, offset, length);
         return dsa.verify(sig, sigOffset, sigLength) ? 0 : -1;
      } catch (GeneralSecurityException e) {
         return -2;
      }
   }

   /** out[0] gets the signature of the data by key. */
   public static int sign(byte[] data, int offset, int length, NodeSet key, byte[][] out, int[] outLength) {
      try {
         Signature dsa = Signature.getInstance("SHA1withDSA");
         dsa.initSign(KeyFactory.getInstance("DSA").generatePrivate(new DSAPrivateKeySpec(number(key, 4), number(key, 0), number(key, 1), number(key, 2))));
         dsa.update(data, offset, length);
         out[0] = dsa.sign();
         outLength[0] = out[0].length;
         return 0;
      } catch (GeneralSecurityException e) {
         return -2;
      }
   }

   /** Nothing to do: the garbage collector frees the key. */
   public static void releaseKey(NodeSet key) {
   }

   private static BigInteger number(NodeSet key, int i) {
      return BigMath.get(key.nodes[i]);
   }
}
