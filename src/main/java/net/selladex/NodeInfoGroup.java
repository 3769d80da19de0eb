/*
 * Holds eight NodeInfo references in public fields and has no behaviour of its own.
 */
package net.selladex;

public final class NodeInfoGroup {
   public NodeInfo first;
   public NodeInfo second;
   public NodeInfo third;
   public NodeInfo fourth;
   public NodeInfo fifth;
   public NodeInfo sixth;
   public NodeInfo seventh;
   public NodeInfo eighth;
}
