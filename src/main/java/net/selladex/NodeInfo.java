package net.selladex;

/** This data structure defines an instance of a node set.
 */
public class NodeInfo
{
   public int[] indices;
   public int start;
   public int end;
}
