/*
 * Keeps the fixed English texts of the connection wizard, grouped by the page that shows them, and
 * opens help pages found beside this class. The texts are compile-time constants, so nothing is
 * loaded or translated at run time, and a changed text needs the classes that use it rebuilt.
 */
package hob.hltc;

import hob.tools.jpkey.DefaultBrowser;

import java.net.URL;

/** Texts of the connection wizard and its pages, and their help. */
final class App {

  /**
   * Private so the class is never instantiated; all its members are static.
   */
  private App () {
  }

  // The wizard
  static final String wizardTitle = "Connection";
  static final String nextText = "Next";
  static final String connectText = "Connect";
  static final String cancelText = "Cancel";
  static final String helpText = "Help";

  // The load balancer's pages
  static final String serverSelectTitle = "Select a server";
  static final String serverWaitTitle = "Load balancing";
  static final String serverListText = "Servers found:";
  static final String waitMessageText = "Waiting for the load balancer to choose a server...";
  /**
   * This text and the next name the button by the caption in connectText, so changing that caption
   * means changing both of them too.
   */
  static final String serversFoundText = "Servers found. Select one and press Connect.";
  static final String appsFoundText = "Applications found. Select one and press Connect.";
  static final String noServerText = "No server was found.";
  static final String noApplicationText = "No server offers the application.";
  static final String connectFailedText = "The connect request could not be sent.";
  static final String dialogButtonText = "OK";

  // The start options
  static final String logonText = "Logon";
  static final String logonPromptText = "Ask for the logon on the server";
  static final String storedLogonText = "Use the stored logon";
  static final String userIdText = "User ID:";
  static final String passwordText = "Password:";
  static final String domainText = "Domain:";
  static final String keyboardText = "Keyboard";
  static final String keyboardLabelText = "Layout:";
  static final String inputOptionText = "Key combinations:";
  static final String displayText = "Display";
  static final String presetSizeText = "Size:";
  static final String customSizeText = "Size of its own";
  static final String ratioText = "Share of the screen (percent)";
  static final String widthText = "Width:";
  static final String heightText = "Height:";
  static final String displayOptionText = "Show in:";
  static final String displayCheckText = "Show the connection bar";
  static final String colorText = "Colours";
  static final String colorLabelText = "Colour depth:";
  static final String systemResourcesText = "System resources";
  static final String clipboardText = "Clipboard";
  static final String clipboardLabelText = "Share the clipboard";
  static final String driveText = "Drives";
  static final String driveLabelText = "Local drives:";
  static final String audioText = "Sound";
  static final String soundOutputText = "Playback:";
  static final String soundInputText = "Recording:";
  static final String soundQualityText = "Quality:";
  static final String soundModeText = "Mode:";
  static final String localResourcesText = "Local resources";
  static final String printerText = "Printer";
  static final String printerLabelText = "Printer on the server:";
  static final String printerDefaultText = "The default printer";
  static final String printerSelectText = "Choose a printer";
  static final String scannerText = "Scanner";
  static final String scannerCheckText = "Use local scanners";
  static final String smartCardText = "Smart card";
  static final String smartCardCheckText = "Use local smart card readers";

  /** Opens the help page at path, beside this class, in the browser. */
  static void showHelp (String path) {
    // getResource resolves a path without a leading slash against this class's package and one
    // with a slash from the classpath root, and gives null when nothing is found there.
    URL url = App.class.getResource(path);
    // A path that is not a resource is handed to the browser unchanged.
    new DefaultBrowser(url == null ? path : url.toString());
  }
}
