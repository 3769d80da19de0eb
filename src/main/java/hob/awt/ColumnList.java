package hob.awt;

import java.awt.AWTEventMulticaster;
import java.awt.Component;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

/**
 * Rows of texts under column headers, each row with a data object and an icon in its first column.
 * A click on a header sorts by that column: numbers by value, other texts alphabetically. Rows are
 * counted in the order they were added, whatever the sorting shows. Item listeners hear of each
 * change of the selection.
 */
public class ColumnList implements ItemSelectable {

  private static final Comparator ORDER = (a, b) -> {
    try {
      return Long.compare(Long.parseLong((String) a), Long.parseLong((String) b));
    } catch (NumberFormatException ex) {
      return ((String) a).compareToIgnoreCase((String) b);
    }
  };

  private final ComponentFactory builder;
  private final Vector data = new Vector();
  private final Vector icons = new Vector();
  private final DefaultTableModel model;
  private final TableRowSorter sorter;
  private final JTable table;
  final JScrollPane view;
  private ItemListener itemListener;

  ColumnList (ComponentFactory builder, String[] headers) {
    this.builder = builder;
    model = new DefaultTableModel(headers, 0) {
      public boolean isCellEditable (int row, int column) {
        return false;
      }
    };
    table = new JTable(model) {
      public Component prepareRenderer (TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);
        if (c instanceof JLabel)
          ((JLabel) c).setIcon(column == 0 ? (Icon) icons.elementAt(convertRowIndexToModel(row)) : null);
        return c;
      }
    };
    sorter = new TableRowSorter(model) {
      public Comparator getComparator (int column) {
        return ORDER;
      }
    };
    table.setRowSorter(sorter);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.getTableHeader().setReorderingAllowed(false);
    table.getSelectionModel().addListSelectionListener(e -> {
      ItemListener listener = itemListener;
      int row = getSelectedIndex();
      if (!e.getValueIsAdjusting() && listener != null)
        listener.itemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, Integer.valueOf(row),
          row < 0 ? ItemEvent.DESELECTED : ItemEvent.SELECTED));
    });
    view = new JScrollPane(table);
  }

  public ComponentFactory getBuilder () {
    return builder;
  }

  /** Headers and widths of the first names.length columns. */
  public void setColumns (String[] names, int[] widths) {
    for (int i = 0; i < names.length; i++) {
      TableColumn column = table.getColumnModel().getColumn(i);
      column.setHeaderValue(names[i]);
      column.setPreferredWidth(widths[i]);
      column.setWidth(widths[i]);
    }
    table.getTableHeader().repaint();
  }

  /** Fills in the headers and widths of the first names.length columns; answers the column count. */
  public int getColumns (String[] names, int[] widths) {
    for (int i = 0; i < names.length; i++) {
      TableColumn column = table.getColumnModel().getColumn(i);
      names[i] = String.valueOf(column.getHeaderValue());
      widths[i] = column.getWidth();
    }
    return getColumnCount();
  }

  public int getColumnCount () {
    return table.getColumnCount();
  }

  public void addRow (String[] texts, Object item) {
    data.addElement(item);
    icons.addElement(null);
    model.addRow(texts);
  }

  public int getItemCount () {
    return data.size();
  }

  /** The data of the row; null for -1, no row. */
  public Object getItemData (int row) {
    return row < 0 ? null : data.elementAt(row);
  }

  /** The selected row, -1 when none is. */
  public int getSelectedIndex () {
    int row = table.getSelectedRow();
    return row < 0 ? -1 : table.convertRowIndexToModel(row);
  }

  public void removeAll () {
    data.clear();
    icons.clear();
    model.setRowCount(0);
  }

  public void refresh () {
    table.repaint();
  }

  public void setIcon (Image image, int row) {
    icons.setElementAt(new ImageIcon(image), row);
  }

  /** The sort column in the low 31 bits, the top bit set for ascending order. */
  public int getSorting () {
    List keys = sorter.getSortKeys();
    if (keys.isEmpty())
      return 0;
    RowSorter.SortKey key = (RowSorter.SortKey) keys.get(0);
    return key.getColumn() | (key.getSortOrder() == SortOrder.ASCENDING ? 0x80000000 : 0);
  }

  /** As getSorting answers it; -1 sorts the rows again by the column and order in force. */
  public void setSorting (int sorting) {
    if (sorting == -1)
      sorter.sort();
    else
      sorter.setSortKeys(Collections.singletonList(new RowSorter.SortKey(sorting & 0x7FFFFFFF,
        (sorting & 0x80000000) != 0 ? SortOrder.ASCENDING : SortOrder.DESCENDING)));
  }

  public Object[] getSelectedObjects () {
    Object item = getItemData(getSelectedIndex());
    return item == null ? null : new Object[] { item };
  }

  public synchronized void addItemListener (ItemListener listener) {
    itemListener = AWTEventMulticaster.add(itemListener, listener);
  }

  public synchronized void removeItemListener (ItemListener listener) {
    itemListener = AWTEventMulticaster.remove(itemListener, listener);
  }
}
