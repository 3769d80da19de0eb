package net.selladex;

/** This data structure defines a decoded block: the encoded certificates it holds, one chunk each,
 *  and the parts of the first one that Asn1Codec.parseCertificate fills in: flags (bit 1: self-signed),
 *  the issuer name (seedChunk) and subject name (nextBlock) as encoded, the subject name parsed
 *  (codeBook), the serial number (dataChunk), the public key bits (digestChunk), the key type (kind:
 *  0 RSA, 2 DSA, 1 other) and the key numbers (keyChunks: RSA n, e, d, p, q, dP, dQ, qInv; DSA p, q,
 *  g, y; the private ones only where the caller sets them). Asn1Codec.createTableFlagged adds the
 *  record type of a table entry (typeFlags, bit 2: a client certificate whose key the store holds) and
 *  the issuer name parsed (nameBook). variant, the sort of an other key, is filled by no parser (0).
 */
public final class Block
{
   public ChunkSet chunkSet;
   public int flags;
   public ChunkSet seedChunk;
   public ChunkSet nextBlock;
   public CodeBook codeBook;
   public ChunkSet dataChunk;
   public ChunkSet digestChunk;
   public int kind;
   public ChunkSet keyChunks;
   public CodeBook nameBook;
   public int typeFlags;
   public int variant;
}
