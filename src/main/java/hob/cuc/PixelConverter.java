package hob.cuc;

import java.awt.image.ColorModel;
import java.lang.reflect.Array;

/** Converts pixels in place from the layout of one ColorModel to that of another. */
public class PixelConverter {

  private final ColorModel from;
  private final ColorModel to;
  /** The destination's data elements of the last pixel, filled again for the next. */
  private Object elements;

  public PixelConverter (ColorModel from, ColorModel to) {
    this.from = from;
    this.to = to;
  }

  public void convert (int[] pixels, int offset, int length) {
    for (int i = offset; i < offset + length; i++)
      pixels[i] = convert(pixels[i]);
  }

  public void convertShorts (short[] pixels, int offset, int length) {
    for (int i = offset; i < offset + length; i++)
      pixels[i] = (short) convert(pixels[i] & 0xffff);
  }

  private int convert (int pixel) {
    elements = to.getDataElements(from.getRGB(pixel), elements);
    return Array.getInt(elements, 0);
  }
}
