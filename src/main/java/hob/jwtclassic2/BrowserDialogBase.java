/*
 * Base for selection dialogs built around one SelectorList. The constructor adds the list to the
 * given panel and keeps the root window found from that panel, and subclasses fill, apply and
 * reset the list through the abstract methods. Static helpers read input fields; on bad input they
 * show an error message box near the field and return a sentinel instead of throwing. Selection
 * helpers move only among selectable entries, and item events from the list are passed on to
 * listeners registered through addItemListener.
 */
package hob.jwtclassic2;

import hob.awt.AppWindow;
import hob.awt.CellSize;
import hob.awt.ComponentFactory;
import hob.awt.FormPanel;
import hob.awt.InputField;
import hob.awt.SelectorList;
import hob.cuc.ByteUtils;
import hob.cuc.ChannelListener;
import hob.hltc.Settings;

import java.awt.AWTEventMulticaster;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public abstract class BrowserDialogBase implements ItemListener
{
  static final Insets marginInsets = new Insets(5, 5, 5, 5);
  static final Insets rightGapInsets = new Insets(0, 0, 0, 10);
  static final Insets topGapInsets = new Insets(15, 0, 0, 0);
  static final CellSize weightedFill = new CellSize(1.0f, 2, 2);
  static final CellSize fixedFill = new CellSize(0.0f, 2, 2);
  private Settings config;
  AppWindow rootPanel;
  protected SelectorList list;
  private ItemListener itemListener;

  /**
   * Prepares a field description for an error message: it is passed through ByteUtils.stripChar
   * with ':' and each carriage return becomes a space.
   */
  static String sanitizeField(String value)
  {
    return ByteUtils.stripChar(value, ':').replace('\r', ' ');
  }

  /**
   * Returns the field's text, or null when it is empty. Before returning null, the callback, if
   * there is one, is told about the field, and then a message box with the cleaned description is
   * shown, so callers only need to test for null.
   */
  static String requireText(InputField field, String description, ChannelListener callback)
  {
    String text = field.getText();

    if (text.length() == 0)
    {
      if (callback != null)
      {
        callback.onInvalidField(field, null);
      }

      ComponentFactory builder = field.getBuilder();
      String label = sanitizeField(description);
      String error = ByteUtils.fillPlaceholder(Texts.emptyFieldMessage, label);

      builder.createMessageBox(ComponentFactory.findParent(field), 2, Texts.errorTitle, error, new String[]
      {
        Texts.closeText
      }).show();
      return null;
    }
    return text;
  }

  static String requireTextNoCallback(InputField field, String description)
  {
    return requireText(field, description, null);
  }

  /**
   * Returns the parsed value when it lies in minValue..maxValue inclusive; otherwise it notifies
   * the callback, shows the range message and returns minValue - 1. Text that does not parse
   * becomes -1, so for the port range 0..65535 both "abc" and "70000" give -1, while "80" gives
   * 80.
   */
  static int requireIntRange(InputField field, int minValue, int maxValue, String description, ChannelListener callback)
  {
    String text = field.getText();
    int value = ByteUtils.parseInt(text, -1);

    if (value >= minValue && value <= maxValue)
    {
      return value;
    }
    else
    {
      if (callback != null)
      {
        callback.onInvalidField(field, null);
      }

      ComponentFactory builder = field.getBuilder();
      String label = sanitizeField(description);
      String message = ByteUtils.fillPlaceholders(Texts.rangeMessage, label, String.valueOf(minValue), String.valueOf(maxValue));

      builder.createMessageBox(ComponentFactory.findParent(field), 2, Texts.errorTitle, message, new String[]
      {
        Texts.closeText
      }).show();
      return minValue - 1;
    }
  }

  static int requirePort(InputField field, ChannelListener callback)
  {
    return requireIntRange(field, 0, 65535, Texts.portName, callback);
  }

  static int requirePortNoCallback(InputField field)
  {
    return requirePort(field, null);
  }

  BrowserDialogBase(Settings settings, FormPanel parentPanel, Object layout)
  {
    config = settings;

    ComponentFactory builder = parentPanel.getBuilder();
    rootPanel = ComponentFactory.findRootPane(parentPanel);
    list = builder.addSelector(parentPanel, layout);
  }

  public final AppWindow getFrame()
  {
    return rootPanel;
  }

  public final ComponentFactory getBuilder()
  {
    return rootPanel.getBuilder();
  }

  public final Settings getConfig()
  {
    return config;
  }

  /**
   * Non-final hook; the base accepts every change and ignores both arguments.
   */
  public boolean acceptChange(Settings profile, boolean apply)
  {
    return true;
  }

  /**
   * Moves to the nearest selectable entry above the current one. Example: with selectable entries
   * at 0, 2 and 3 and entry 3 selected, entry 2 is selected. Returns false when the first
   * selectable entry is already selected or no selectable entry is found above.
   */
  public final boolean selectPrevious()
  {
    if (isFirstSelected())
    {
      return false;
    }
    else
    {
      for (int i = list.getSelectedIndex() - 1; i >= 0; --i)
      {
        if (list.isSelectable(i))
        {
          list.select(i);
          return true;
        }
      }

      return false;
    }
  }

  /**
   * Mirror of selectPrevious, scanning downward up to getCount() - 1.
   */
  public final boolean selectNext()
  {
    if (isLastSelected())
    {
      return false;
    }
    else
    {
      for (int i = list.getSelectedIndex() + 1; i < list.getCount(); ++i)
      {
        if (list.isSelectable(i))
        {
          list.select(i);
          return true;
        }
      }

      return false;
    }
  }

  /**
   * Selects the lowest selectable index; returns false when the list has no selectable entry.
   */
  public final boolean selectFirst()
  {
    for (int i = 0; i < list.getCount(); ++i)
    {
      if (list.isSelectable(i))
      {
        list.select(i);
        return true;
      }
    }

    return false;
  }

  /**
   * Selects the highest selectable index, with the same false result for a list without selectable
   * entries.
   */
  public final boolean selectLast()
  {
    for (int i = list.getCount() - 1; i >= 0; --i)
    {
      if (list.isSelectable(i))
      {
        list.select(i);
        return true;
      }
    }

    return false;
  }

  /**
   * True only if the selection is the lowest selectable index; entries before it that cannot be
   * selected are skipped, and a list with no selectable entry gives false.
   */
  public final boolean isFirstSelected()
  {
    for (int i = 0; i < list.getCount(); ++i)
    {
      if (list.isSelectable(i))
      {
        return list.getSelectedIndex() == i;
      }
    }

    return false;
  }

  public final boolean isLastSelected()
  {
    for (int i = list.getCount() - 1; i >= 0; --i)
    {
      if (list.isSelectable(i))
      {
        return list.getSelectedIndex() == i;
      }
    }

    return false;
  }

  public abstract void populate();

  public abstract void applyChanges();

  public abstract void reset();

  public abstract String getTitle();

  /**
   * Null is ignored. The first listener is stored as it is; later ones are chained with
   * AWTEventMulticaster so each registered listener receives every forwarded event.
   */
  public final synchronized void addItemListener(ItemListener listener)
  {
    if (listener == null)
    {
      return;
    }
    if (itemListener == null)
    {
      itemListener = listener;
    }
    else
    {
      itemListener = AWTEventMulticaster.add(itemListener, listener);
    }
  }

  /**
   * Passes on only events that the list reports as its own, and only once a listener has been
   * added.
   */
  public void itemStateChanged(ItemEvent event)
  {
    if (itemListener != null && list.isOwnEvent(event))
    {
      itemListener.itemStateChanged(event);
    }
  }

  /**
   * Lets callers check whether an event came from this dialog's list, using the same test that
   * itemStateChanged uses.
   */
  public final boolean filterEvent(ItemEvent event)
  {
    return list.isOwnEvent(event);
  }
}
