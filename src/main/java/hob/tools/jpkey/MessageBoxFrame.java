/*
 * Opens a MessageBox owned by this frame with the given title and text lines, moves it to screen
 * point 200,200 and shows it.
 */
package hob.tools.jpkey;

import java.awt.Frame;
import java.awt.Point;

class MessageBoxFrame extends Frame
{
   public MessageBoxFrame(String title, String[] text, boolean modal)
   {
      MessageBox message = new MessageBox(this, title, text, false);
      Point point = message.getLocation();
      point.x = 200;
      point.y = 200;
      message.setLocation(point);
      message.show();
   }
}
