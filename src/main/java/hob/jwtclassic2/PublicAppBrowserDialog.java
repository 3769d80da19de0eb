/*
 * Dialog that lists published applications found by a LoadBalancer query, either broadcast on the
 * port typed in the field or sent to the server names and ports given through setServers. The
 * constructor builds the panel and restores column layout, sorting and port from Settings. Callers
 * may then call setServers, and must call start to run the first query. Each result arrives
 * through the listener callbacks as a row whose item data is the AppEntry, and icons follow later
 * for the same rows. OK and Cancel store layout, sorting and port back into Settings and report
 * result 0 or 1, with the context, to the owner.
 */
package hob.jwtclassic2;

import hob.awt.ColumnList;
import hob.awt.ComponentFactory;
import hob.awt.DialogListener;
import hob.awt.FormPanel;
import hob.awt.InputField;
import hob.awt.PushButton;
import hob.awt.TextLabel;
import hob.cuc.ByteUtils;
import hob.cuc.Pair;
import hob.hltc.AppEntry;
import hob.hltc.LoadBalancer;
import hob.hltc.LoadBalancerListener;
import hob.hltc.ServerEntry;
import hob.hltc.Settings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class PublicAppBrowserDialog implements LoadBalancerListener, ActionListener, ItemListener
{
  private DialogListener owner;
  private Object context;
  private Settings config;
  private TextLabel portLabel;
  private InputField portField;
  private ColumnList appList;
  private PushButton okButton;
  private LoadBalancer query;
  private String[] selectedNames;
  private int[] selectedPorts;

  public PublicAppBrowserDialog(Settings config, FormPanel parentPanel, Object location, DialogListener owner, Object context)
  {
    ComponentFactory builder;
    FormPanel outerPanel;
    FormPanel gridPanel;
    Object border;
    Dimension pixelSize;
    Pair savedColumns;
    String savedHeadings;
    int sorting;
    FormPanel buttonPanel;
    PushButton refreshButton;
    PushButton cancelButton;

    this.owner = owner;
    this.context = context;
    this.config = config;

    // Null until setServers names servers: startQuery then broadcasts on the field's port.
    selectedNames = null;
    selectedPorts = null;
    // Texts are loaded before any label, column or button text is read from them.
    Texts.load();
    builder = parentPanel.getBuilder();
    outerPanel = builder.addPanel(parentPanel, location, builder.createBorderLayout(10, 10));
    border = builder.createBorder();
    gridPanel = builder.addBorderedPanel(outerPanel, "Center", builder.createBorderLayout(10, 10), border);
    gridPanel = builder.addInsetPanel(gridPanel, "Center", builder.createGridBagLayout(), new Insets(10, 10, 10, 10), 0);

    builder.addImage(gridPanel, builder.createConstraints(0, 0, 1, GridBagConstraints.REMAINDER, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, BrowserDialogBase.rightGapInsets), "/hob/jwtclassic2/find.png");
    // This label is kept as portLabel and is enabled and disabled together with the port
    // field in setServers.
    portLabel = builder.addLabel(gridPanel, builder.createAnchorConstraints(1, 0, 1, 1, GridBagConstraints.NORTHWEST), Texts.appPortPrompt);
    portField = builder.addInputField(gridPanel, builder.createConstraints(2, 0, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0)), 4, 1);
    portField.setText(String.valueOf(config.getInt("STR_DLGBROWSPUBAPP_PORT_KEY", 4095)));

    String[] headerNames =
    {
      Texts.applicationColumn, Texts.serverColumn
    };

    pixelSize = new Dimension(260, 200);
    appList = builder.addColumnList(gridPanel, builder.createWeightedConstraints(1, 1, GridBagConstraints.REMAINDER, GridBagConstraints.REMAINDER, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH), headerNames, -1, 0, pixelSize);

    // Default headings and widths, replaced below by the layout saved under the headings key when
    // one exists.
    appList.setColumns(headerNames, new int[]
    {
      130, 130
    });

    savedHeadings = config.getString("STR_DLGBROWSPUBAPP_HEADINGS_KEY");
    if (savedHeadings != null)
    {
      savedColumns = ByteUtils.parseColumns(savedHeadings, Texts.appColumnLayout);
      appList.setColumns((String[])savedColumns.getFirst(), (int[])savedColumns.getSecond());
    }

    // Sorting keeps the column in the low 31 bits and the SORTASC flag in the top bit. Column 1
    // with the flag set gives 0x80000001, which saveSettings splits back into 1 and true.
    sorting = config.getInt("STR_DLGBROWSPUBAPP_SORTCOL_KEY", 0);
    if (config.getBoolean("STR_DLGBROWSPUBAPP_SORTASC_KEY"))
    {
      sorting |= 0x80000000;
    }
    appList.setSorting(sorting);

    buttonPanel = builder.addButtonPanel(outerPanel, "East", 8, true);
    // The refresh button carries STR_ACTION_DEF, which resets the per-server ports that come from
    // the field before querying again.
    refreshButton = builder.addButton(buttonPanel, null, Texts.refreshText);
    refreshButton.setActionCommand("STR_ACTION_DEF");

    okButton = builder.addButton(buttonPanel, null, Texts.okText);
    okButton.setActionCommand("STR_ACTION_OK");

    cancelButton = builder.addButton(buttonPanel, null, Texts.cancelText);
    cancelButton.setActionCommand("STR_ACTION_CANCEL");

    appList.addItemListener(this);

    refreshButton.addActionListener(this);
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);

    // OK is enabled only while a row is selected; this call sets its initial state.
    updateButtons();
  }

  private void updateButtons()
  {
    int sel = appList.getSelectedIndex();
    boolean enabled = sel != -1;

    okButton.setEnabled(enabled);
  }

  /**
   * Writes back what the constructor reads. The list fills headers and widths sized by its column
   * count, formatColumns turns them into the headings string, and the port is stored as the
   * field's raw text.
   */
  private void saveSettings()
  {
    int itemCount = appList.getColumnCount();
    String[] headers = new String[itemCount];
    int[] widths = new int[itemCount];
    String headerData = ByteUtils.formatColumns(appList.getColumns(headers, widths), headers, widths, Texts.appColumnLayout);

    config.putString("STR_DLGBROWSPUBAPP_HEADINGS_KEY", headerData);

    int sortCol = appList.getSorting();
    config.putInt("STR_DLGBROWSPUBAPP_SORTCOL_KEY", sortCol & 0x7FFFFFFF);
    config.putBoolean("STR_DLGBROWSPUBAPP_SORTASC_KEY", (sortCol & 0x80000000) != 0);
    config.putText("STR_DLGBROWSPUBAPP_PORT_KEY", portField.getText());
  }

  /**
   * Reads the AppEntry stored as data of the selected row; OK is enabled only while a row is
   * selected.
   */
  public final AppEntry getSelectedApplication()
  {
    int selIndex = appList.getSelectedIndex();

    return (AppEntry)appList.getItemData(selIndex);
  }

  public final void itemStateChanged(ItemEvent event)
  {
    updateButtons();
  }

  public final void actionPerformed(ActionEvent actionevent)
  {
    String actionCommand = actionevent.getActionCommand();

    // When server names are set without ports, every port is reset to the field's value, so an
    // edited port applies to all named servers on refresh; ports the caller gave stay.
    if (actionCommand.equals("STR_ACTION_DEF"))
    {
      String[] names = selectedNames;

      if (names != null && portField.isEnabled())
      {
        selectedPorts = defaultPorts(names);
      }
      startQuery();
      return;
    }

    // OK saves the settings and reports 0; the running query is left as it is.
    if (actionCommand.equals("STR_ACTION_OK"))
    {
      saveSettings();
      owner.onResult(0, context);
      return;
    }

    // Cancel stops the query first so no further rows arrive, then saves and reports 1. Any other
    // command is ignored.
    if (actionCommand.equals("STR_ACTION_CANCEL"))
    {
      stopQuery();
      saveSettings();
      owner.onResult(1, context);
      return;
    }
  }

  /**
   * Chooses between a directed query and a broadcast for the next start or refresh. With names and
   * no ports, each name gets the field's port: {"a","b"} with the field at "4095" gives {4095,
   * 4095}. An unchanged set of names and ports returns early. With ports but no names, the field
   * shows the first port: {3000} makes the field read 3000, and later broadcasts use it.
   */
  public final void setServers(String[] names, int[] ports)
  {
    String[] oldNames = selectedNames;
    int[] oldPorts = selectedPorts;
    int[] newPorts = ports;

    if (names != null)
    {
      if (newPorts == null)
      {
        newPorts = defaultPorts(names);
      }

      if (ByteUtils.intArraysEqual(newPorts, oldPorts) && ByteUtils.stringArraysEqual(names, oldNames))
      {
        return;
      }
    }
    else if (oldNames == null && newPorts == null)
    {
      return;
    }
    else if (newPorts != null && newPorts.length > 0)
    {
      portField.setText(String.valueOf(newPorts[0]));
    }

    selectedNames = names;
    selectedPorts = newPorts;
    // The port label and field are editable only when the caller gave no ports; an early return
    // above leaves their state as it was.
    boolean isEnabled = ports == null;

    portLabel.setEnabled(isEnabled);
    portField.setEnabled(isEnabled);
  }

  public final void start()
  {
    startQuery();
  }

  /**
   * One entry per name, all equal to the field's port. Text that does not parse gives 4095, so
   * three names with "abc" in the field give {4095, 4095, 4095}.
   */
  private int[] defaultPorts(String[] names)
  {
    int[] ports = new int[names.length];
    int port = ByteUtils.parseInt(portField.getText(), 4095);
    ByteUtils.fill(ports, 0, ports.length, port);

    return ports;
  }

  private void startQuery()
  {
    // The old query is stopped and disposed before the list is cleared. Together with the balancer !=
    // query checks, this keeps its late results out of the new list.
    stopQuery();

    appList.removeAll();
    query = new LoadBalancer(20000, 4000, 2000, 1, 500, null);
    query.setAppName("");

    // A directed query needs both arrays; otherwise the query broadcasts on the field's port, or
    // on 4095 when the text does not parse.
    if (selectedNames != null && selectedPorts != null)
    {
      query.startHosts(this, selectedNames, selectedPorts);
      return;
    }

    query.startBroadcast(this, ByteUtils.parseInt(portField.getText(), 4095));
  }

  /**
   * Does nothing when no query exists, so the refresh and cancel paths can call it without
   * checking first.
   */
  private void stopQuery()
  {
    if (query != null)
    {
      query.cancel();
      query.dispose();
      query = null;
    }
  }

  public final void onStatus(String status, String detail)
  {
    // intentionally empty
  }

  /**
   * Printed for any balancer, including ones already replaced, because there is no query check
   * here.
   */
  public final void onError(LoadBalancer balancer, String message, Throwable th)
  {
    System.out.println(new StringBuffer().append("#loadbalui_error: msg=").append(message).append(" lb=").append(balancer).toString());
  }

  public final void onState(LoadBalancer balancer, int state)
  {
    // intentionally empty
  }

  public final void onApplication(LoadBalancer balancer, AppEntry application)
  {
    // Results from a cancelled or replaced query are dropped so they never reach the cleared list.
    if (balancer != query)
    {
      return;
    }

    ServerEntry server = application.getServer();
    String appName = application.name;
    String serverName = server.getLabel();

    String[] columns =
    {
      appName, serverName
    };

    // The AppEntry is kept as row data; getSelectedApplication and the icon lookup rely on it.
    appList.addRow(columns, application);
    appList.refresh();
    // An icon is requested only when the server names a port for icon queries.
    boolean hasIconPort = server.queryPort != -1;

    if (hasIconPort)
    {
      balancer.requestIcon(application);
    }
  }

  public final void onServer(LoadBalancer balancer, ServerEntry server)
  {
    // intentionally empty
  }

  /**
   * Icons arrive after their rows. The row is found by identity with the AppEntry stored as
   * row data. Both icon and mask are needed, and on IOException the row keeps no icon.
   */
  public final void onApplicationIcon(LoadBalancer balancer, AppEntry application)
  {
    if (balancer != query)
    {
      return;
    }

    byte[] iconData = application.iconData;
    byte[] maskData = application.maskData;

    if (iconData != null && maskData != null)
    {
      Image icon;

      try
      {
        // The list's builder combines the icon and mask streams into one image.
        icon = appList.getBuilder().createImage(new ByteArrayInputStream(iconData), new ByteArrayInputStream(maskData));

        int itemCount = appList.getItemCount();
        int i = 0;

        // The scan stops at the first row holding this exact AppEntry; if no row matches, the icon
        // is dropped and the list is still refreshed.
        while (i < itemCount)
        {
          if (application == appList.getItemData(i))
          {
            appList.setIcon(icon, i);
            break;
          }
          i++;
        }
        appList.refresh();
      }
      catch (IOException ioex)
      {
        return;
      }
    }
  }
}
