package net.selladex;

/** This data structure defines a table of certificates (Asn1Codec.createTableFlagged). table holds
 *  8 ints an entry: [0] the offset of the issuer's entry or -1, [3] the index into blocks, [4] the
 *  number of issuers above. The entries fall into six groups, each with its count and the table
 *  offsets of its entries: first the self-signed ones, second those that lead to one of them,
 *  third the rest.
 */
public final class ChainSet
{
   public int[] table;
   public Block[] blocks;
   public int count;
   public int firstCount;
   public int secondCount;
   public int thirdCount;
   public int fourthCount;
   public int fifthCount;
   public int sixthCount;
   public int[] firstIndices;
   public int[] secondIndices;
   public int[] thirdIndices;
   public int[] fourthIndices;
   public int[] fifthIndices;
   public int[] sixthIndices;
}
