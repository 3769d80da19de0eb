package net.selladex;

/** This data structure defines an OCSP request: the certificates asked for, its parts and the
 *  encoded request, request.chunks[0].
 */
public final class Session
{
   public int state;
   public int signatureAlgorithm;
   public KeySet[] keySets;
   public int keySetCount;
   public ChunkSet requestorName;
   public ChunkSet requestList;
   public ChunkSet nonceExtension;
   public ChunkSet signature;
   public ChunkSet request;
   public byte[] nonce;
   public int nonceLength;
}
