package net.selladex;

/** This data structure defines the identity of one certificate in an OCSP request or response
 *  (CertID, RFC 6960): hash algorithm (OID and parameters), issuer name and key hashes, serial.
 */
public final class KeySet
{
   public ChunkSet hashAlgorithm;
   public ChunkSet nameHash;
   public ChunkSet keyHash;
   public ChunkSet serial;
   public int state;
   public int matchIndex;
}
