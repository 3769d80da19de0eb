package hob.awt;

import app.tools.ColorMaskFilter;
import app.tools.RuntimeBootstrap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Builds forms: panels with their layouts, the constraints that place things on them (the ints are
 * those of GridBagConstraints), fields, buttons, labels, images, lists and message boxes.
 */
public class ComponentFactory {

  /** The window that holds the panel, null when it is in none. */
  public static AppWindow findRootPane (FormPanel panel) {
    return (AppWindow) SwingUtilities.getAncestorOfClass(AppWindow.class, panel);
  }

  /** The window that holds the field: the owner of its message boxes. */
  public static Object findParent (InputField field) {
    return SwingUtilities.getWindowAncestor(field);
  }

  public Object createBorderLayout (int hgap, int vgap) {
    return new BorderLayout(hgap, vgap);
  }

  public Object createGridBagLayout () {
    return new GridBagLayout();
  }

  public Object createConstraints (int x, int y, int width, int height, double weightx, double weighty, int anchor, int fill, Insets insets) {
    return new GridBagConstraints(x, y, width, height, weightx, weighty, anchor, fill, insets, 0, 0);
  }

  public Object createAnchorConstraints (int x, int y, int width, int height, int anchor) {
    return createWeightedConstraints(x, y, width, height, 0.0, 0.0, anchor, GridBagConstraints.NONE);
  }

  public Object createWeightedConstraints (int x, int y, int width, int height, double weightx, double weighty, int anchor, int fill) {
    return createConstraints(x, y, width, height, weightx, weighty, anchor, fill, new Insets(0, 0, 0, 0));
  }

  public Object createBorder () {
    return BorderFactory.createEtchedBorder();
  }

  public FormPanel addPanel (FormPanel parent, Object constraint, Object layout) {
    FormPanel panel = new FormPanel(this, (LayoutManager) layout);
    parent.add(panel, constraint);
    return panel;
  }

  public FormPanel addBorderedPanel (FormPanel parent, String constraint, Object layout, Object border) {
    FormPanel panel = addPanel(parent, constraint, layout);
    panel.setBorder((Border) border);
    return panel;
  }

  /** A panel that keeps the insets free around its content; style 0, the only one, leaves them empty. */
  public FormPanel addInsetPanel (FormPanel parent, String constraint, Object layout, Insets insets, int style) {
    return addBorderedPanel(parent, constraint, layout, BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
  }

  /** Buttons of one size gap pixels apart: a column at the top of the place, or a row at its right. */
  public FormPanel addButtonPanel (FormPanel parent, String constraint, int gap, boolean vertical) {
    FormPanel place = addPanel(parent, constraint, new BorderLayout());
    return addPanel(place, vertical ? BorderLayout.NORTH : BorderLayout.EAST, new GridLayout(vertical ? 0 : 1, vertical ? 1 : 0, gap, gap));
  }

  public PushButton addButton (FormPanel panel, Object constraint, String text) {
    PushButton button = new PushButton(text);
    panel.add(button, constraint);
    return button;
  }

  public TextLabel addLabel (FormPanel panel, Object constraint, String text) {
    TextLabel label = new TextLabel(text);
    panel.add(label, constraint);
    return label;
  }

  /** The image of the resource at path; an empty place when there is none. */
  public void addImage (FormPanel panel, Object constraint, String path) {
    Image image = RuntimeBootstrap.loadImage(ComponentFactory.class, path);
    panel.add(image == null ? new JLabel() : new JLabel(new ImageIcon(image)), constraint);
  }

  /** style: 1, the only one, a plain field. */
  public InputField addInputField (FormPanel panel, Object constraint, int columns, int style) {
    InputField field = new InputField(this, columns);
    panel.add(field, constraint);
    return field;
  }

  /** The list takes size; rows (-1: as the size gives) and style (0: plain) add nothing to it. */
  public ColumnList addColumnList (FormPanel panel, Object constraint, String[] headers, int rows, int style, Dimension size) {
    ColumnList list = new ColumnList(this, headers);
    list.view.setPreferredSize(size);
    panel.add(list.view, constraint);
    return list;
  }

  public SelectorList addSelector (FormPanel panel, Object constraint) {
    SelectorList list = new SelectorList();
    panel.add(list, constraint);
    return list;
  }

  /** parent: the owner window or null; type and buttons as MessageBox takes them. */
  public MessageBox createMessageBox (Object parent, int type, String title, String text, String[] buttons) {
    return new MessageBox((Component) parent, type, title, text, buttons);
  }

  /**
   * The icon with its mask applied: where the mask is black the icon shows; elsewhere the icon's
   * black is transparent and its other colours are inverted on the list's white. Both are images
   * that ImageIO reads (PNG, GIF, BMP).
   */
  public Image createImage (InputStream icon, InputStream mask) throws IOException {
    Image image = readImage(icon);
    return Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(image.getSource(), new ColorMaskFilter(readImage(mask), Color.white)));
  }

  private static Image readImage (InputStream in) throws IOException {
    Image image = ImageIO.read(in);
    if (image == null)
      throw new IOException("no image");
    return image;
  }
}
