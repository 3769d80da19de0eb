package net.selladex;

/** This data structure defines a node collection.
 */
public class NodeSet
{
   public NodeInfo[] nodes;
   public int flags;
   public int depth;
}
