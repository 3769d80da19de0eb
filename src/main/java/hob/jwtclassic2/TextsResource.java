/*
 * Supplies the English texts of the browser dialogs as key and text pairs that ListResourceBundle
 * serves through getString; Texts.load reads all sixteen keys listed here.
 */
package hob.jwtclassic2;

import java.util.ListResourceBundle;

/** Texts of the browser dialogs; {0}, {1} and {2} stand for the field name and the range. */
public class TextsResource extends ListResourceBundle
{
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * Each row pairs a key with its text; the braces stay as written, since getString returns the
   * text unformatted.
   */
  static final Object[][] contents =
  {
    { "serverPortPrompt", "Load balancing port:" },
    { "appPortPrompt", "Load balancing port:" },
    { "serverColumn", "Server" },
    { "addressColumn", "Address" },
    { "loadColumn", "Load" },
    { "applicationColumn", "Application" },
    { "refreshText", "Refresh" },
    { "addText", "Add" },
    { "okText", "OK" },
    { "addAllText", "Add all" },
    { "cancelText", "Cancel" },
    { "closeText", "Close" },
    { "errorTitle", "Error" },
    { "emptyFieldMessage", "Please fill in the field {0}." },
    { "rangeMessage", "{0} must be a number from {1} to {2}." },
    { "portName", "Port" },
  };
}
