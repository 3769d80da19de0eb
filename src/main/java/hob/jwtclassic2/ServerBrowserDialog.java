/*
 * Dialog that lists load-balancing servers found by a broadcast LoadBalancer query on the port
 * typed in the field. The constructor builds the panel and restores column layout, sorting and
 * port from Settings. In add-only mode it adds an add-all button and labels the main button Add
 * instead of OK. Callers must call start to run the first query. Each reply from the current query
 * becomes a row whose item data is the ServerEntry. The buttons report 0 for the selected server,
 * 1 for all servers and 2 for cancel to the owner with the context, and only cancel stores layout,
 * sorting and port.
 */
package hob.jwtclassic2;

import hob.awt.ColumnList;
import hob.awt.ComponentFactory;
import hob.awt.DialogListener;
import hob.awt.FormPanel;
import hob.awt.InputField;
import hob.awt.PushButton;
import hob.cuc.ByteUtils;
import hob.cuc.Pair;
import hob.hltc.AppEntry;
import hob.hltc.LoadBalancer;
import hob.hltc.LoadBalancerListener;
import hob.hltc.ServerEntry;
import hob.hltc.Settings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public final class ServerBrowserDialog implements LoadBalancerListener, ActionListener, ItemListener
{
  private DialogListener owner;
  private Object context;
  private Settings config;
  private InputField portField;
  private ColumnList serverList;
  private PushButton addButton;
  private LoadBalancer query;

  public ServerBrowserDialog(Settings config, boolean addOnly, FormPanel parentPanel, Object location, DialogListener owner, Object context)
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
    PushButton addAllButton;
    PushButton cancelButton;

    this.owner = owner;
    this.context = context;
    this.config = config;

    // Texts are loaded before their strings are used for labels, columns and buttons.
    Texts.load();
    builder = parentPanel.getBuilder();
    outerPanel = builder.addPanel(parentPanel, location, builder.createBorderLayout(10, 10));
    border = builder.createBorder();
    gridPanel = builder.addBorderedPanel(outerPanel, "Center", builder.createBorderLayout(10, 10), border);
    gridPanel = builder.addInsetPanel(gridPanel, "Center", builder.createGridBagLayout(), new Insets(10, 10, 10, 10), 0);

    builder.addImage(gridPanel, builder.createConstraints(0, 0, 1, GridBagConstraints.REMAINDER, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, BrowserDialogBase.rightGapInsets), "/hob/jwtclassic2/find.png");
    builder.addLabel(gridPanel, builder.createAnchorConstraints(1, 0, 1, 1, GridBagConstraints.NORTHWEST), Texts.serverPortPrompt);
    portField = builder.addInputField(gridPanel, builder.createConstraints(2, 0, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0)), 4, 1);
    portField.setText(String.valueOf(config.getInt("STR_DLGBROWSLBSERVER_PORT_KEY", 4095)));//default port

    String[] headerNames =
    {
      Texts.serverColumn, Texts.addressColumn, Texts.loadColumn
    };

    pixelSize = new Dimension(300, 200);
    serverList = builder.addColumnList(gridPanel, builder.createWeightedConstraints(1, 1, GridBagConstraints.REMAINDER, GridBagConstraints.REMAINDER, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH), headerNames, 15, 0, pixelSize);

    serverList.setColumns(headerNames, new int[]
    {
      130, 100, 70
    });

    savedHeadings = config.getString("STR_DLGBROWSLBSERVER_HEADINGS_KEY");//saved headings
    if (savedHeadings != null)
    {
      savedColumns = ByteUtils.parseColumns(savedHeadings, Texts.serverColumnLayout);
      serverList.setColumns((String[])savedColumns.getFirst(), (int[])savedColumns.getSecond());
    }

    // Sorting keeps the column in the low 31 bits and the SORTASC flag in the top bit; column 2
    // with the flag set gives 0x80000002, and cancel splits it back the same way.
    sorting = config.getInt("STR_DLGBROWSLBSERVER_SORTCOL_KEY", 0);//column nr.
    if (config.getBoolean("STR_DLGBROWSLBSERVER_SORTASC_KEY"))
    {
      sorting |= 0x80000000;
    }
    serverList.setSorting(sorting);

    buttonPanel = builder.addButtonPanel(outerPanel, "East", 8, true);

    refreshButton = builder.addButton(buttonPanel, null, Texts.refreshText);
    refreshButton.setActionCommand("STR_ACTION_REF");

    addButton = builder.addButton(buttonPanel, null, addOnly ? Texts.addText : Texts.okText);
    addButton.setActionCommand("STR_ACTION_ADD");

    // The add-all button exists only in add-only mode; otherwise it stays null and gets no
    // listener.
    addAllButton = null;
    if (addOnly)
    {
      addAllButton = builder.addButton(buttonPanel, null, Texts.addAllText);
      addAllButton.setActionCommand("STR_ACTION_ADDALL");
    }
    cancelButton = builder.addButton(buttonPanel, null, Texts.cancelText);
    cancelButton.setActionCommand("STR_ACTION_CANCEL");

    serverList.addItemListener(this);

    refreshButton.addActionListener(this);
    addButton.addActionListener(this);
    if (addAllButton != null)
    {
      addAllButton.addActionListener(this);
    }
    cancelButton.addActionListener(this);

    // The add button is enabled only while a row is selected; this call sets its initial state.
    updateButtons();
  }

  public final void start()
  {
    startQuery();
  }

  private void updateButtons()
  {
    int sel = serverList.getSelectedIndex();
    boolean enabled = sel != -1;

    addButton.setEnabled(enabled);
  }

  public final void itemStateChanged(ItemEvent event)
  {
    updateButtons();
  }

  /**
   * Returns the ServerEntry attached to the selected row; the add button is enabled only while a
   * row is selected.
   */
  public final ServerEntry getSelectedServer()
  {
    int selIndex = serverList.getSelectedIndex();

    return (ServerEntry)serverList.getItemData(selIndex);
  }

  /**
   * One ServerEntry per row, in row index order; an empty list gives an empty array.
   */
  public final ServerEntry[] getAllServers()
  {
    int itemCount = serverList.getItemCount();
    ServerEntry[] servers = new ServerEntry[itemCount];

    for (int i = 0; i < servers.length; i++)
    {
      servers[i] = (ServerEntry)serverList.getItemData(i);
    }
    return servers;
  }

  /**
   * Reports the port of the running query, parsed from the field when that query started, or 4095
   * when no query exists, for example after cancel.
   */
  public final int getPort()
  {
    if (query == null)
    {
      return 4095;//default port
    }
    return query.getPort();
  }

  /**
   * The running query is stopped and dropped before the new one starts. Its late callbacks then
   * fail the query != balancer check, and the cleared list receives only new results.
   */
  private void startQuery()
  {
    if (query != null)
    {
      query.cancel();
      query = null;
    }

    serverList.removeAll();

    query = new LoadBalancer(20000, 4000, 2000, 1, 500, null);
    // Field text that does not parse makes the query broadcast on 4095.
    query.startBroadcast(this, ByteUtils.parseInt(portField.getText(), 4095));
  }

  public final void actionPerformed(ActionEvent actionevent)
  {
    String actionCommand = actionevent.getActionCommand();

    if (actionCommand.equals("STR_ACTION_REF"))
    {
      startQuery();
      return;
    }

    // Add and add-all only report to the owner; the query keeps running and nothing is saved to
    // Settings.
    if (actionCommand.equals("STR_ACTION_ADD"))
    {
      owner.onResult(0, context);
      return;
    }

    if (actionCommand.equals("STR_ACTION_ADDALL"))
    {
      owner.onResult(1, context);
      return;
    }

    if (actionCommand.equals("STR_ACTION_CANCEL"))
    {
      // Cancel stops the query so no more rows arrive, stores column layout, sorting and the raw
      // port text under the keys the constructor reads, and then reports 2.
      if (this.query != null)
      {
        this.query.cancel();
        this.query = null;
      }

      int itemCount = this.serverList.getColumnCount();
      String[] headers = new String[itemCount];
      int[] widths = new int[itemCount];
      String headerData = ByteUtils.formatColumns(this.serverList.getColumns(headers, widths), headers, widths, Texts.serverColumnLayout);

      config.putString("STR_DLGBROWSLBSERVER_HEADINGS_KEY", headerData);

      int sortCol = this.serverList.getSorting();
      config.putInt("STR_DLGBROWSLBSERVER_SORTCOL_KEY", sortCol & 0x7FFFFFFF);
      config.putBoolean("STR_DLGBROWSLBSERVER_SORTASC_KEY", (sortCol & 0x80000000) != 0);

      config.putText("STR_DLGBROWSLBSERVER_PORT_KEY", this.portField.getText());
      owner.onResult(2, context);
      return;
    }
  }

  public final void onStatus(String status, String detail)
  {
    // intentionally empty
  }

  public final void onError(LoadBalancer balancer, String message, Throwable th)
  {
    if (query != balancer)
    {
      return;
    }
  }

  public final void onState(LoadBalancer balancer, int state)
  {
    // intentionally empty
  }

  public final void onApplication(LoadBalancer balancer, AppEntry application)
  {
    // intentionally empty
  }

  public final void onServer(LoadBalancer balancer, ServerEntry server)
  {
    // Replies from a cancelled or replaced query are ignored.
    if (query != balancer)
    {
      return;
    }

    String serverAddress = server.getAddressText();
    String name = server.netbiosName;

    // A server whose netbiosName is null is listed under its address text in both the name and
    // address columns.
    if (name == null)
    {
      name = serverAddress;
    }
    String[] columns = new String[]
    {
      name,
      serverAddress,
      String.valueOf(server.load)
    };

    // The ServerEntry is kept as row data for getSelectedServer and getAllServers.
    serverList.addRow(columns, server);
    serverList.setSorting(-1);
    serverList.refresh();
  }

  public final void onApplicationIcon(LoadBalancer balancer, AppEntry application)
  {
    // intentionally empty
  }
}
