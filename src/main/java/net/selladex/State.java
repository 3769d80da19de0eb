package net.selladex;

/** This data structure defines the answer for one certificate in an OCSP response (SingleResponse):
 *  certStatus 0 good, 1 revoked, 2 unknown; times as Asn1Codec keeps them.
 */
public final class State
{
   public KeySet keySet;
   public int certStatus;
   public int[] revocationTime;
   public int revocationReason;
   public int[] thisUpdate;
   public int[] nextUpdate;
   public ChunkSet extensions;
   public int matchIndex;
   public int timeFlags;
}
