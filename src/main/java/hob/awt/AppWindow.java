package hob.awt;

import java.awt.BorderLayout;
import javax.swing.JFrame;

/** A top-level window whose content is a form panel (border layout) made by the window's builder. */
public class AppWindow extends JFrame {

  private final ComponentFactory builder = new ComponentFactory();
  private final FormPanel panel = new FormPanel(builder, new BorderLayout());

  public AppWindow (String title) {
    super(title);
    setContentPane(panel);
  }

  public ComponentFactory getBuilder () {
    return builder;
  }

  /** The builder, which also makes the window's message boxes (createMessage). */
  public ComponentFactory getDialogs () {
    return builder;
  }

  public FormPanel getPanel () {
    return panel;
  }
}
