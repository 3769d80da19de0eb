package hob.cuc;

import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

/** The layout of pixels, on a ColorModel: direct (masks) or indexed (a palette). */
public class PixelFormat {

  public final ColorModel model;
  /** Bits of a pixel. */
  public final int bits;
  /** The palette's colours (ARGB); none unless indexed. */
  public final int[] entries;
  /** The layout of the palette's colours, null unless indexed. */
  public final PixelFormat paletteFormat;

  public PixelFormat (ColorModel model) {
    this.model = model;
    bits = model.getPixelSize();
    if (isIndexed()) {
      entries = new int[((IndexColorModel) model).getMapSize()];
      ((IndexColorModel) model).getRGBs(entries);
      paletteFormat = new PixelFormat(ColorModel.getRGBdefault());
    } else {
      entries = new int[0];
      paletteFormat = null;
    }
  }

  public boolean isIndexed () {
    return model instanceof IndexColorModel;
  }

  public boolean hasAlpha () {
    return model.hasAlpha();
  }

  /** A copy of the palette's colours. */
  public int[] palette () {
    return entries.clone();
  }

  /** Converts pixels of the source's layout to this one. */
  public PixelConverter converterFrom (PixelFormat source) {
    return new PixelConverter(source.model, model);
  }
}
