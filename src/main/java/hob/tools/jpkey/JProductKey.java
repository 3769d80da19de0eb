/*
 * Entry point that shows the product-key applet in a 440 by 310 frame.
 */
package hob.tools.jpkey;

public class JProductKey extends JProductKeyApplet 
{
  public static void main(String[] args) 
  {
    new AppletFrame(new JProductKeyApplet(), 440, 310, args);
  }
}
