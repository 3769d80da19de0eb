package hob.awt;

import java.awt.List;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * A list to choose one entry from; an empty entry separates groups and cannot be chosen. The
 * load balancer's selection page calls its members by their entry names.
 */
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

  public void addEntry (String entry) {
    add(entry);
  }

  public int entryCount () {
    return getItemCount();
  }

  public void selectFirstEntry () {
    select(0);
  }

  public void removeEntries () {
    removeAll();
  }

  public void replaceEntry (String entry, int index) {
    replaceItem(entry, index);
  }

  /** -1 when none is selected. */
  public int selectedEntry () {
    return getSelectedIndex();
  }

  public void enableList (boolean enabled) {
    setEnabled(enabled);
  }

  public boolean isListEnabled () {
    return isEnabled();
  }

  public void addItemHandler (ItemListener listener) {
    addItemListener(listener);
  }

  /** Told when an entry is activated (double click or Enter). */
  public void addActionHandler (ActionListener listener) {
    addActionListener(listener);
  }
}
