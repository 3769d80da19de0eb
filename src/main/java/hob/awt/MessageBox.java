package hob.awt;

import java.awt.Component;
import javax.swing.JOptionPane;

/** A modal message with a row of buttons. */
public class MessageBox {

  private final Component parent;
  private final int type;
  private final String title;
  private final String text;
  private final String[] buttons;

  /** type: a JOptionPane message type (0 error, 1 information, 2 warning, 3 question). */
  MessageBox (Component parent, int type, String title, String text, String[] buttons) {
    this.parent = parent;
    this.type = type;
    this.title = title;
    this.text = text;
    this.buttons = buttons;
  }

  /** Shows the message until a button is pressed; answers its index, -1 when the box was closed. */
  public int show () {
    return JOptionPane.showOptionDialog(parent, text, title, JOptionPane.DEFAULT_OPTION, type, null, buttons, buttons[0]);
  }

  public int showModal () {
    return show();
  }
}
