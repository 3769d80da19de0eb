package hob.hltc;

import app.tools.RuntimeBootstrap;
import hob.awt.ComponentFactory;
import hob.awt.FormPanel;
import hob.awt.TextLabel;

import java.awt.Font;
import java.awt.Image;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.border.Border;

/** A wizard page's frame: a title, a place for the page's own parts, and a message with its icon under them. */
class InfoPanel {

  private final FormPanel view;
  private final FormPanel content;
  private final TextLabel message;

  private InfoPanel (FormPanel parent, Object constraint, String title, String image, boolean framed) {
    ComponentFactory builder = parent.getBuilder();
    view = builder.addPanel(parent, constraint, builder.borderLayout(5, 5));
    view.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    TextLabel heading = builder.addLabel(view, "North", title);
    heading.setFont(heading.getFont().deriveFont(Font.BOLD));
    setIcon(heading, image);
    content = builder.addPanel(view, "Center", builder.borderLayout(0, 0));
    if (framed)
      content.setBorder((Border) builder.createBorder());
    message = builder.addLabel(view, "South", " ");
  }

  /** image: the title's icon resource, or null; framed: an etched frame around the page's parts. */
  static InfoPanel create (FormPanel parent, Object constraint, String title, String image, boolean framed) {
    return new InfoPanel(parent, constraint, title, image, framed);
  }

  FormPanel getContent () {
    return content;
  }

  FormPanel getView () {
    return view;
  }

  /** imagePath: the icon resource, or null for none. */
  void setMessage (String text, String imagePath) {
    message.setText(text);
    setIcon(message, imagePath);
  }

  private static void setIcon (JLabel label, String path) {
    Image image = path == null ? null : RuntimeBootstrap.loadImage(InfoPanel.class, path);
    label.setIcon(image == null ? null : new ImageIcon(image));
  }
}
