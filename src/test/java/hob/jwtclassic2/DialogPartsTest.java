/*
 * Checks that cloning an ItemList copies its vector and each Item in it, so that adding to the
 * copy leaves the original's size at 1, and that DisplaySettings turns a resolution index into a
 * width and height and back again.
 */
package hob.jwtclassic2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import hob.tools.Item;

import org.junit.Test;

/** ItemList and DisplaySettings. */
public class DialogPartsTest
{
   @Test public void itemListCloneIsDeep()
   {
      ItemList list = new ItemList();
      list.resetDefaults();
      Item item = new Item();
      list.items.addElement(item);
      ItemList copy = (ItemList) list.clone();
      assertNotSame(list.items, copy.items);
      assertNotSame(item, copy.items.elementAt(0));
      copy.items.addElement(new Item());
      assertEquals(1, list.items.size());
   }

   @Test public void resolutionIndexRoundTrip()
   {
      // The loop takes the valid indices as running from 3 through resolutionNames.length + 2, so
      // each named resolution must come back to its own index.
      for (int i = 3; i < DisplaySettings.resolutionNames.length + 3; i++)
      {
         int[] size = DisplaySettings.decodeResolution(i);
         assertEquals(i, DisplaySettings.indexOfResolution(size[0], size[1]));
      }
      assertArrayEquals(new int[] { 800, 600 }, DisplaySettings.decodeResolution(DisplaySettings.indexOfResolution(800, 600)));
      // 801 by 600 matches no listed size, and the lookup answers -1 for that.
      assertEquals(-1, DisplaySettings.indexOfResolution(801, 600));
   }
}
