package hob.hltc;

import hob.awt.CheckButton;
import hob.awt.InputField;
import hob.awt.TabPane;
import hob.rdp.clipboard.DisplayModes;

import java.awt.Choice;
import java.util.Arrays;
import javax.swing.JPasswordField;

/**
 * The start options' controls and the session's values behind them: USERID and DOMAIN, and the
 * session's size, a preset (DisplayModes) or one of its own (SESSIONWIDTH, SESSIONHEIGHT), or a
 * share of the screen (SCREENRATIOX, SCREENRATIOY). No setting of the session stands behind the
 * other controls.
 */
abstract class SettingsPage {

  CheckButton logonPromptCheck, storedLogonCheck, displayOptionCheck, scannerCheck, smartCardCheck;
  CheckButton presetSizeRadio, customSizeRadio, ratioRadio, printerDefaultRadio, printerSelectRadio;
  InputField userIdField, domainField, widthField, heightField, ratioXField, ratioYField;
  JPasswordField passwordField;
  Choice keyboardChoice, inputOptionChoice, presetSizeChoice, displayOptionChoice, colorChoice, clipboardChoice,
    driveChoice, soundOutputChoice, soundInputChoice, soundQualityChoice, soundModeChoice, printerChoice;
  TabPane tabs;

  /** The controls show the session's values; the size radio is the one its values fit. */
  void loadSettings (Session session) {
    if (presetSizeChoice.getItemCount() == 0)
      for (String size : DisplayModes.resolutions)
        presetSizeChoice.add(size);
    storedLogonCheck.setState(session.hasValue("USERID"));
    refreshFields(session);
    int preset = Arrays.asList(DisplayModes.resolutions).indexOf(session.getDisplayValue("SESSIONWIDTH") + " x " + session.getDisplayValue("SESSIONHEIGHT"));
    if (preset >= 0)
      presetSizeChoice.select(preset);
    (session.hasValue("SCREENRATIOX") ? ratioRadio : preset >= 0 ? presetSizeRadio : customSizeRadio).setState(true);
    updateStates();
  }

  /** The fields show the session's values again. */
  void refreshFields (Session session) {
    userIdField.setText(session.getDisplayValue("USERID"));
    domainField.setText(session.getDisplayValue("DOMAIN"));
    widthField.setText(session.getDisplayValue("SESSIONWIDTH"));
    heightField.setText(session.getDisplayValue("SESSIONHEIGHT"));
    ratioXField.setText(session.getDisplayValue("SCREENRATIOX"));
    ratioYField.setText(session.getDisplayValue("SCREENRATIOY"));
  }

  /** A size's controls take input while its radio is on. */
  void updateStates () {
    presetSizeChoice.setEnabled(presetSizeRadio.getState());
    widthField.setEnabled(customSizeRadio.getState());
    heightField.setEnabled(customSizeRadio.getState());
    ratioXField.setEnabled(ratioRadio.getState());
    ratioYField.setEnabled(ratioRadio.getState());
  }

  /** Offered to a session that may still change, but not on Connect's way: the options may be passed by. */
  public boolean isSelectable (Session session, boolean advanced, int pos, int dx, int dy) {
    return pos != 4 && session.isReady();
  }

  public void begin (WizardControl controller, WizardHost host) {
    controller.signal(1);
  }

  /** Stores the options into the session; the size not chosen is emptied. */
  public int connectSelected (Session session, int menuIndex) {
    session.putString("USERID", userIdField.getText());
    session.putString("DOMAIN", domainField.getText());
    boolean ratio = ratioRadio.getState();
    String[] size = { widthField.getText(), heightField.getText() };
    if (presetSizeRadio.getState()) {
      int[] preset = DisplayModes.parseResolution(presetSizeChoice.getSelectedItem());
      size = new String[] { String.valueOf(preset[0]), String.valueOf(preset[1]) };
    }
    session.putString("SESSIONWIDTH", ratio ? "" : size[0]);
    session.putString("SESSIONHEIGHT", ratio ? "" : size[1]);
    session.putString("SCREENRATIOX", ratio ? ratioXField.getText() : "");
    session.putString("SCREENRATIOY", ratio ? ratioYField.getText() : "");
    return 0;
  }

  /** The edits are dropped; the wizard goes on. */
  public int cancel (Session session, int menuIndex) {
    loadSettings(session);
    return 0;
  }
}
