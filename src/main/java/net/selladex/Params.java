package net.selladex;

/** This data structure holds the input of an OCSP check (SslHandshake.runProcess) and its result:
 *  the certificate chain, the trust table, the responder URLs ("url\0...\0\0") and flags.
 *  signatureAlgorithm -1 signs a request with the signer's default algorithm.
 */
public final class Params
{
   public Block[] chain;
   public int chainLength;
   public ChainSet trustStore;
   public byte[] urls;
   public int urlOffset;
   public int flags;
   public int mode;
   public Block signer;
   public int signatureAlgorithm = -1;
   public int tolerance;
   public int result;
}
