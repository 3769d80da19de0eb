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
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Lists servers found by a LoadBalancer broadcast on the port typed in. The owner gets onResult 0
 * for add/OK, 1 for add all and 2 for cancel.
 */
public final class ServerBrowserDialog implements LoadBalancerListener, ActionListener, ItemListener
{
  private DialogListener owner;
  private Object context;
  private Settings config;
  private InputField portField;
  private ColumnList serverList;
  private PushButton addButton;
  private LoadBalancer query;

  /**
   * addOnly labels the second button Add and adds an "add all" button; otherwise the second button
   * reads OK and onResult 1 is never sent.
   */
  public ServerBrowserDialog(Settings config, boolean addOnly, FormPanel parentPanel, Object location, DialogListener owner, Object context)
  {
    ComponentFactory windowContext;
    FormPanel seperatorPosition;
    FormPanel gridPanel;
    Object icoinsetPos;
    Dimension pixelSize;
    Pair headers;
    String headerName;
    String leftColumnWidth;
    int centerColumnWidth;
    ColumnList serverListL;
    FormPanel buttonsLayout;
    PushButton findButton;
    PushButton addButtonL;
    PushButton descColumn;
    PushButton cancelButton;

    this.owner = owner;
    this.context = context;
    this.config = config;

    Texts.load();
    windowContext = parentPanel.getBuilder();
    seperatorPosition = windowContext.addPanel(parentPanel, location, windowContext.createBorderLayout(10, 10));
    icoinsetPos = windowContext.createBorder();
    gridPanel = windowContext.addBorderedPanel(seperatorPosition, "Center", windowContext.createBorderLayout(10, 10), icoinsetPos);
    gridPanel = windowContext.addInsetPanel(gridPanel, "Center", windowContext.createGridBagLayout(), new Insets(10, 10, 10, 10), 0);

    windowContext.addImage(gridPanel, windowContext.createConstraints(0, 0, 1, 0, 0.0, 0.0, 18, 0, BrowserDialogBase.rightGapInsets), "/hob/jwtclassic2/find.png");
    windowContext.addLabel(gridPanel, windowContext.createAnchorConstraints(1, 0, 1, 1, 18), Texts.serverPortPrompt);
    portField = windowContext.addInputField(gridPanel, windowContext.createConstraints(2, 0, 0, 1, 1.0, 0.0, 18, 2, new Insets(0, 0, 10, 0)), 4, 1);
    portField.setText(String.valueOf(config.getInt("STR_DLGBROWSLBSERVER_PORT_KEY", 4095)));//default port

    String[] headerNames =
    {
      Texts.serverColumn, Texts.addressColumn, Texts.loadColumn
    };

    pixelSize = new Dimension(300, 200);
    serverListL = windowContext.addColumnList(gridPanel, windowContext.createWeightedConstraints(1, 1, 0, 0, 1.0, 1.0, 18, 1), headerNames, 15, 0, pixelSize);

    serverListL.setColumns(headerNames, new int[]
    {
      130, 100, 70
    });

    // Saved headings replace the default names and widths set just above, so the defaults must be
    // set first.
    headerName = config.getString("STR_DLGBROWSLBSERVER_HEADINGS_KEY");//saved headings
    if (headerName != null)
    {
      headers = ByteUtils.parseColumns(headerName, Texts.serverColumnLayout);
      serverListL.setColumns((String[])headers.getFirst(), (int[])headers.getSecond());
    }

    // The sort value keeps the column number in the low 31 bits and sets the top bit when the
    // stored ascending flag is true.
    centerColumnWidth = config.getInt("STR_DLGBROWSLBSERVER_SORTCOL_KEY", 0);//column nr.
    if (config.getBoolean("STR_DLGBROWSLBSERVER_SORTASC_KEY"))
    {
      centerColumnWidth |= 0x80000000;
    }
    serverListL.setSorting(centerColumnWidth);

    buttonsLayout = windowContext.addButtonPanel(seperatorPosition, "East", 8, true);
    leftColumnWidth = null;

    findButton = windowContext.addButton(buttonsLayout, leftColumnWidth, Texts.refreshText);
    findButton.setActionCommand("STR_ACTION_REF");

    addButtonL = windowContext.addButton(buttonsLayout, leftColumnWidth, addOnly ? Texts.addText : Texts.okText);
    addButtonL.setActionCommand("STR_ACTION_ADD");

    descColumn = null;
    if (addOnly)
    {
      leftColumnWidth = Texts.addAllText;
      descColumn = windowContext.addButton(buttonsLayout, null, leftColumnWidth);
      descColumn.setActionCommand("STR_ACTION_ADDALL");
    }
    cancelButton = windowContext.addButton(buttonsLayout, null, Texts.cancelText);
    cancelButton.setActionCommand("STR_ACTION_CANCEL");

    serverList = serverListL;
    addButton = addButtonL;

    serverList.addItemListener((ItemListener)this);

    findButton.addActionListener(this);
    addButtonL.addActionListener(this);
    if (descColumn != null)
    {
      descColumn.addActionListener(this);
    }
    cancelButton.addActionListener(this);

    // Nothing is selected yet, so this leaves the add button disabled.
    updateButtons();
  }

  public final void start()
  {
    startQuery();
  }

  /**
   * The add/OK button is enabled only while a row is selected.
   */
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
    ColumnList serverListL = serverList;
    int selIndex = serverListL.getSelectedIndex();

    return (ServerEntry)serverListL.getItemData(selIndex);
  }

  public final ServerEntry[] getAllServers()
  {
    ColumnList serverListL = serverList;
    int itemCount = serverListL.getItemCount();
    ServerEntry[] servers = new ServerEntry[itemCount];

    for (int i = 0; i < servers.length; i++)
    {
      servers[i] = (ServerEntry)serverListL.getItemData(i);
    }
    return servers;
  }

  /**
   * Port of the current query, or 4095 before the first query has started.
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
   * fail the query != z check, and the cleared list receives only new results.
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
      // Cancel stops the query first, then stores column layout, sort column and port before
      // notifying the owner with 2.
      ServerBrowserDialog self = this;

      if (self.query != null)
      {
        self.query.cancel();
        self.query = null;
      }

      Settings config = self.config;
      // The arrays are sized to the current column count so getColumns can fill in names and
      // widths.
      int itemCount = self.serverList.getColumnCount();
      String[] headers = new String[itemCount];
      int[] widths = new int[itemCount];
      String headerData = ByteUtils.formatColumns(self.serverList.getColumns(headers, widths), headers, widths, Texts.serverColumnLayout);

      config.putString("STR_DLGBROWSLBSERVER_HEADINGS_KEY", headerData);

      int sortCol = self.serverList.getSorting();
      // The top bit is masked off so only the column number is stored.
      config.putInt("STR_DLGBROWSLBSERVER_SORTCOL_KEY", sortCol & 0x7FFFFFFF);
      config.putBoolean("STR_DLGBROWSLBSERVER_SORTASC_KEY", (sortCol & 0x80000000) != 0);

      // The port is stored as the raw field text, without a range check.
      config.putText("STR_DLGBROWSLBSERVER_PORT_KEY", self.portField.getText());
      owner.onResult(2, context);
      return;
    }
  }

  public final void onStatus(String s, String ss)
  {
    // intentionally empty
  }

  public final void onError(LoadBalancer z, String s, Throwable th)
  {
    if (query != z)
    {
      return;
    }
  }

  public final void onState(LoadBalancer z, int i)
  {
    // intentionally empty
  }

  public final void onApplication(LoadBalancer z, AppEntry loadBalancerInfo)
  {
    // intentionally empty
  }

  /**
   * Rows are added only for the current query. A server without a name is listed under its address
   * in both of the first two columns.
   */
  public final void onServer(LoadBalancer z, ServerEntry server)
  {
    if (query != z)
    {
      return;
    }

    String serverAddress = server.getAddressText();
    String name = server.netbiosName;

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

    serverList.addRow(columns, server);
    serverList.setSorting(-1);
    serverList.refresh();
  }

  public final void onApplicationIcon(LoadBalancer z, AppEntry loadBalancerInfo)
  {
    // intentionally empty
  }

  static
  {
    new Insets(5, 5, 5, 5);
    new Insets(0, 0, 0, 15);
    new Insets(15, 0, 0, 0);
  }
}
