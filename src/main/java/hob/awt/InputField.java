package hob.awt;

import javax.swing.JTextField;

/** A one-line text field of a form. */
public class InputField extends JTextField {

  private final ComponentFactory builder;

  InputField (ComponentFactory builder, int columns) {
    super(columns);
    this.builder = builder;
  }

  public ComponentFactory getBuilder () {
    return builder;
  }
}
