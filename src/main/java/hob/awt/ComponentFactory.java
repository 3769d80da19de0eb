package hob.awt;

import app.tools.ColorMaskFilter;
import app.tools.RuntimeBootstrap;
import app.tools.WrappedLabel;
import hob.cuc.JSGroupBox;

import java.awt.BorderLayout;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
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
import javax.swing.JPasswordField;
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

  public Object borderLayout (int hgap, int vgap) {
    return createBorderLayout(hgap, vgap);
  }

  public Object gridBagLayout () {
    return createGridBagLayout();
  }

  /**
   * Cells in rows and columns, filled in the order the parts are added. They share the room
   * equally, as the equal weights the callers give ask; the first column's and row's gaps part them.
   */
  public Object gridLayout (CellSize[] columns, CellSize[] rows) {
    return new GridLayout(rows.length, columns.length, columns[0].gap, rows[0].gap);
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

  /** null insets: none. */
  public Object cell (int x, int y, int width, int height, double weightx, double weighty, int anchor, int fill, Insets insets) {
    return createConstraints(x, y, width, height, weightx, weighty, anchor, fill, insets == null ? new Insets(0, 0, 0, 0) : insets);
  }

  public Object cell (int x, int y, int width, int height, double weightx, double weighty, int anchor, int fill) {
    return createWeightedConstraints(x, y, width, height, weightx, weighty, anchor, fill);
  }

  public Object cell (int x, int y, int width, int height, int anchor, int fill) {
    return createWeightedConstraints(x, y, width, height, 0.0, 0.0, anchor, fill);
  }

  public Object cell (int x, int y, int width, int height, int anchor) {
    return createAnchorConstraints(x, y, width, height, anchor);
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

  /** A text that wraps to the width it gets; it asks for one line of its text. */
  public void addTextLabel (FormPanel panel, Object constraint, String text) {
    WrappedLabel label = new WrappedLabel(text, 1);
    FontMetrics metrics = panel.getFontMetrics(panel.getFont());
    label.setPreferredSize(new Dimension(metrics.stringWidth(text), metrics.getHeight()));
    panel.add(label, constraint);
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

  public InputField addInputField (FormPanel panel, Object constraint, int columns, String value, int style) {
    InputField field = addInputField(panel, constraint, columns, style);
    field.setText(value);
    return field;
  }

  /** A field whose text shows as dots. */
  public JPasswordField addSecretField (FormPanel panel, Object constraint, int columns, int style) {
    JPasswordField field = new JPasswordField(columns);
    panel.add(field, constraint);
    return field;
  }

  public CheckButton addCheckBox (FormPanel panel, Object constraint, String text) {
    return addRadioButton(panel, constraint, text, null);
  }

  /** group: the newGroup that the button is one of. */
  public CheckButton addRadioButton (FormPanel panel, Object constraint, String text, Object group) {
    CheckButton button = new CheckButton(text, group);
    panel.add(button, constraint);
    return button;
  }

  public Object newGroup () {
    return new CheckboxGroup();
  }

  public Choice addChoice (FormPanel panel, Object constraint) {
    Choice choice = new Choice();
    panel.add(choice, constraint);
    return choice;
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

  public SelectorList addList (FormPanel panel, String constraint) {
    return addSelector(panel, constraint);
  }

  public TabPane createTabPane (FormPanel panel, Object constraint) {
    TabPane tabs = new TabPane();
    panel.add(tabs, constraint);
    return tabs;
  }

  /** A tab holding a panel with that layout, the insets kept free around it. */
  public FormPanel addTab (TabPane tabs, String title, Object layout, Insets insets) {
    FormPanel panel = new FormPanel(this, (LayoutManager) layout);
    panel.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
    tabs.addTab(title, panel);
    return panel;
  }

  /**
   * A panel with that layout in a box titled in the style's colour, added where the parent's layout
   * puts its next part; horizontal and vertical: the room between the box's frame and the panel.
   */
  public FormPanel addGroup (FormPanel parent, TitleStyle style, Object layout, String title, int horizontal, int vertical) {
    JSGroupBox box = new JSGroupBox(title, new BorderLayout());
    box.setTextColor(style.color);
    box.setHorOffset(horizontal);
    box.setVerOffset(vertical);
    FormPanel panel = new FormPanel(this, (LayoutManager) layout);
    box.add(panel);
    parent.add(box);
    return panel;
  }

  /** parent: the owner window or null; type and buttons as MessageBox takes them. */
  public MessageBox createMessageBox (Object parent, int type, String title, String text, String[] buttons) {
    return new MessageBox((Component) parent, type, title, text, buttons);
  }

  /** The window's message, under the caption, with these buttons. */
  public MessageBox createMessage (AppWindow owner, String text, String caption, String[] buttons) {
    return createMessageBox(owner, 1, caption, text, buttons);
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
