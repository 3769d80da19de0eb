package hob.awt;

import java.awt.LayoutManager;
import javax.swing.JPanel;

/** A panel of a form; it hands out the builder that made it, for what goes on it. */
public class FormPanel extends JPanel {

  private final ComponentFactory builder;

  FormPanel (ComponentFactory builder, LayoutManager layout) {
    super(layout);
    this.builder = builder;
  }

  public ComponentFactory getBuilder () {
    return builder;
  }

  /** Lays the panel out again and repaints it, after its content changed. */
  public void refresh () {
    revalidate();
    repaint();
  }
}
