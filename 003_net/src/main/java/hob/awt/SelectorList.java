package hob.awt;

import java.awt.List;
import java.awt.event.ItemEvent;

/** A list to choose one entry from; an empty entry separates groups and cannot be chosen. */
public class SelectorList extends List {

  public int getCount () {
    return getItemCount();
  }

  public boolean isSelectable (int index) {
    return getItem(index).length() > 0;
  }

  /** True for an event of this list. */
  public boolean isOwnEvent (ItemEvent e) {
    return e.getItemSelectable() == this;
  }
}
