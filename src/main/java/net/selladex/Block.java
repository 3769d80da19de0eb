package net.selladex;

/** This data structure defines a decoded block: the encoded certificates it holds, one chunk each,
 *  and the parts of the first one that Asn1Codec.parseCertificate fills in: flags (bit 1: self-signed),
 *  the issuer name (encodedIssuer) and subject name (encodedSubject) as encoded, the subject name parsed
 *  (subject), the serial number (serial), the public key bits (publicKey), the key type (kind:
 *  0 RSA, 2 DSA, 1 other) and the key numbers (keyChunks: RSA n, e, d, p, q, dP, dQ, qInv; DSA p, q,
 *  g, y; the private ones only where the caller sets them). Asn1Codec.createTableFlagged adds the
 *  record type of a table entry (typeFlags, bit 2: a client certificate whose key the store holds) and
 *  the issuer name parsed (issuer). variant, the sort of an other key, is filled by no parser (0).
 */
public final class Block
{
   public ChunkSet chunkSet;
   public int flags;
   public ChunkSet encodedIssuer;
   public ChunkSet encodedSubject;
   public CodeBook subject;
   public ChunkSet serial;
   public ChunkSet publicKey;
   public int kind;
   public ChunkSet keyChunks;
   public CodeBook issuer;
   public int typeFlags;
   public int variant;
}
