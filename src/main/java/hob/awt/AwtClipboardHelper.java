package hob.awt;

import java.awt.Image;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.lang.reflect.Field;
import java.util.List;

/** Clipboard and image helpers on the AWT. */
public class AwtClipboardHelper implements AwtClipboardAccess {

  private static final AwtClipboardHelper instance = new AwtClipboardHelper();

  public static AwtClipboardHelper getInstance () {
    return instance;
  }

  public List getNatives (SystemFlavorMap map, DataFlavor flavor) {
    return map.getNativesForFlavor(flavor);
  }

  public void setNatives (SystemFlavorMap map, DataFlavor flavor, String[] natives) {
    map.setNativesForFlavor(flavor, natives);
  }

  /**
   * Makes owner the clipboard's owner without changing its contents and answers the one before.
   * Answers null and changes nothing where the runtime does not open the field to this code.
   */
  public Object swapOwner (Clipboard clipboard, Object owner) {
    try {
      Field field = Clipboard.class.getDeclaredField("owner");
      field.setAccessible(true);
      Object before = field.get(clipboard);
      field.set(clipboard, owner);
      return before;
    } catch (RuntimeException | ReflectiveOperationException ex) {
      return null;
    }
  }

  /** The image's pixels (int[] or byte[]), their ColorModel in model[0]; null when they cannot be had. */
  public static Object grabPixels (Image image, ColorModel[] model) {
    PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, false);
    try {
      if (!grabber.grabPixels())
        return null;
    } catch (InterruptedException ex) {
      return null;
    }
    model[0] = grabber.getColorModel();
    return grabber.getPixels();
  }
}
