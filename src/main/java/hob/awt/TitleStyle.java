package hob.awt;

import java.awt.Color;

/** How the builder's addGroup draws the titles of a page's groups: their colour. */
public class TitleStyle {

  final Color color;

  public TitleStyle (int red, int green, int blue) {
    color = new Color(red, green, blue);
  }

  /** Called after each group; the groups of a page keep the one style. */
  public void nextGroup () {
  }
}
