package hob.awt;

import javax.swing.JLabel;

/** A text of a form. */
public class TextLabel extends JLabel {

  TextLabel (String text) {
    super(text);
  }
}
