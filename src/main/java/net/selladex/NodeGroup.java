package net.selladex;

/** This data structure defines a group of node members.
 *  This contains a primary, secondary, tertiary, and quaternary
 *  vector.
 */
public class NodeGroup
{
   public NodeInfo primary;
   public NodeInfo secondary;
   public NodeInfo tertiary;
   public NodeInfo quaternary;
   public int rows;
   public int cols;
}
