/*
 * Checks PropertyNode's deep copy and path lookup: getChildByPath creates missing children, splits
 * a path only at backslashes so characters such as <, | and = stay in a name, and resolves a path
 * with a leading backslash from the root.
 */
package app.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Copies and paths keep node names as they are, whatever characters they hold. */
public class PropertyNodeTest
{
   @Test public void cloneKeepsNameAndCopiesInDepth()
   {
      PropertyNode root = new PropertyNode("r");
      PropertyNode a = root.getChildByPath("a<b");
      a.getChildByPath("c").setIntAttribute("n", 1, 0);
      // The copy must be independent: changing c's attribute in the copy leaves the original at 1,
      // and the copy has no parent.
      PropertyNode copy = (PropertyNode) a.clone();
      assertEquals("a<b", copy.getName());
      assertNull(copy.getChild("b"));
      copy.getChild("c").setIntAttribute("n", 2, 0);
      assertEquals(1, a.getChild("c").getInt("n", 0));
      assertNull(copy.getParent());
   }

   @Test public void pathsFromRootAndBelow()
   {
      PropertyNode root = new PropertyNode("r");
      PropertyNode x = root.getChildByPath("x\\y");
      assertSame(root.getChild("x").getChild("y"), x);
      // The leading backslash resolves from the root, not from x, so a second call returns this
      // same node instead of creating another.
      PropertyNode ab = x.getChildByPath("\\a|b");
      assertSame(root.getChild("a|b"), ab);
      assertSame(ab, x.getChildByPath("\\a|b"));
      PropertyNode deep = x.getChildByPath("\\p=q\\s");
      assertSame(root.getChild("p=q").getChild("s"), deep);
      // Without the leading backslash, s is looked up under x, which gives a different node from
      // root's p=q then s.
      assertNotSame(deep, x.getChildByPath("s"));
   }
}
