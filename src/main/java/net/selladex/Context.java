package net.selladex;

/** This data structure defines a parsed OCSP response and the result of its checks (resultFlags).
 */
public final class Context
{
   public int responseStatus;
   public int version;
   public int responderIdType;
   public ChunkSet responderIdBlock;
   public CodeBook responderName;
   public byte[] responderKeyHash;
   public int[] producedAt;
   public State[] states;
   public int stateCount;
   public ChunkSet extensions;
   public byte[] nonce;
   public int nonceLength;
   public ChunkSet responseData;
   public ChunkSet signatureAlgorithm;
   public int keyType;
   public int hashType;
   public ChunkSet signature;
   public Block[] certificates;
   public int certificateCount;
   public int verifyResult;
   public int chainStatus;
   public int chainDetail;
   public int resultFlags;
}
