package hob.awt;

import java.awt.Checkbox;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** A check box of a form, or a radio button when it belongs to a group (the builder's newGroup). */
public class CheckButton extends Checkbox {

  CheckButton (String text, Object group) {
    super(text, (java.awt.CheckboxGroup) group, false);
  }

  public void addItemHandler (ItemListener listener) {
    addItemListener(listener);
  }

  /** True for an event of this button. */
  public boolean isSource (ItemEvent e) {
    return e.getItemSelectable() == this;
  }
}
