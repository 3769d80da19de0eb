/*
 * Holds Item entries together with a sort order, a sort column and a selected index; resetDefaults
 * gives an empty list with no selection.
 */
package hob.jwtclassic2;

import hob.tools.Item;

import java.util.Vector;

public final class ItemList implements Cloneable
{
  public int sortOrder;
  public int sortColumn;
  public Vector items;
  public int selectedIndex;

  public final void resetDefaults()
  {
    sortOrder = 2;
    sortColumn = 2;
    items = new Vector();
    selectedIndex = -1;
  }

  /**
   * Each element is cloned, so the copy shares no Item with the original. items must be non-null,
   * as it is after resetDefaults.
   */
  public Object clone()
  {
    ItemList copy;

    try
    {
      copy = (ItemList)super.clone();
      copy.items = new Vector();
      for (int i = 0; i < items.size(); i++)
      {
        copy.items.addElement(((Item)items.elementAt(i)).clone());
      }
      return copy;
    }
    catch (CloneNotSupportedException cnsex)
    {
    }
    copy = new ItemList();
    copy.resetDefaults();
    return copy;
  }
}
