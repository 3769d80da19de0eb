/*
 * Reads the texts of the browser dialogs from the bundle hob.jwtclassic2.TextsResource into static
 * fields, once when the class is first used and again on each later call of load.
 */
package hob.jwtclassic2;

import java.util.ResourceBundle;

/** Texts of the browser dialogs, read by load() from the bundle TextsResource. */
final class Texts
{
  static String serverPortPrompt;
  static String appPortPrompt;
  static String serverColumn;
  static String addressColumn;
  static String loadColumn;
  static String applicationColumn;
  static String refreshText;
  static String addText;
  static String okText;
  static String addAllText;
  static String cancelText;
  static String closeText;
  static String errorTitle;
  static String emptyFieldMessage;
  static String rangeMessage;
  static String portName;
  /** The column names of the server list and of the application list, in their order. */
  static String[] serverColumnLayout;
  static String[] appColumnLayout;

  static
  {
    // Runs on first use of the class, so the fields are set before any code reads them; a missing
    // bundle or key makes class initialization fail.
    load();
  }

  static void load()
  {
    // getBundle looks up the bundle for the default locale, and getString throws
    // MissingResourceException for any key the bundle lacks.
    ResourceBundle res = ResourceBundle.getBundle("hob.jwtclassic2.TextsResource");

    serverPortPrompt = res.getString("serverPortPrompt");
    appPortPrompt = res.getString("appPortPrompt");
    serverColumn = res.getString("serverColumn");
    addressColumn = res.getString("addressColumn");
    loadColumn = res.getString("loadColumn");
    applicationColumn = res.getString("applicationColumn");
    refreshText = res.getString("refreshText");
    addText = res.getString("addText");
    okText = res.getString("okText");
    addAllText = res.getString("addAllText");
    cancelText = res.getString("cancelText");
    closeText = res.getString("closeText");
    errorTitle = res.getString("errorTitle");
    emptyFieldMessage = res.getString("emptyFieldMessage");
    rangeMessage = res.getString("rangeMessage");
    portName = res.getString("portName");
    // Built only after the column texts are read, since each array takes the fields' values at
    // this moment.
    serverColumnLayout = new String[] { serverColumn, addressColumn, loadColumn };
    appColumnLayout = new String[] { applicationColumn, serverColumn };
  }
}
