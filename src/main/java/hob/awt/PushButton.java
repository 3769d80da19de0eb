package hob.awt;

import javax.swing.JButton;

/** A button of a form. */
public class PushButton extends JButton {

  PushButton (String text) {
    super(text);
  }
}
