package hob.awt;

import javax.swing.JTabbedPane;

/** Pages of a form behind tabs, each a form panel that the builder's addTab makes. */
public class TabPane extends JTabbedPane {

  /** The index of the tab showing, in the order the tabs were added. */
  public int selectedTab () {
    return getSelectedIndex();
  }
}
