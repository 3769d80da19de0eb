package hob.rdp.ui.color;

import hob.cuc.PixelFormat;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;

/** Pixel layouts of the session's bitmaps. */
public final class ColorConverters {

  /** 32 bits: alpha, red, green, blue. */
  public static final PixelFormat INT_ARGB = new PixelFormat(ColorModel.getRGBdefault());
  /** 24 bits in an int: red, green, blue. */
  public static final PixelFormat INT_RGB = new PixelFormat(new DirectColorModel(24, 0xff0000, 0xff00, 0xff));
  /** 16 bits: five each of red, green and blue. */
  public static final PixelFormat SHORT_RGB = new PixelFormat(new DirectColorModel(16, 0x7c00, 0x3e0, 0x1f));

  private ColorConverters () {
  }

  public static PixelFormat formatOf (ColorModel model) {
    return new PixelFormat(model);
  }
}
