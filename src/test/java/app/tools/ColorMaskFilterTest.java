/*
 * Checks ColorMaskFilter on an indexed-colour source: the pixel under a black mask point passes
 * unchanged, and the one under a white point is mixed with red.
 */
package app.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

import org.junit.Test;

/** The mask image decides pixel by pixel: kept where it is black, else mixed with the colour. */
public class ColorMaskFilterTest
{
   @Test public void indexedImageFilteredPixelByPixel() throws Exception
   {
      // A new TYPE_INT_RGB image is all black, so only pixel 1 turns white.
      BufferedImage mask = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
      mask.setRGB(1, 0, 0xFFFFFF);
      // Palette index 0 is 0x102030 and index 1 is pure blue 0x0000FF.
      IndexColorModel palette = new IndexColorModel(8, 2, new byte[] { 0x10, 0 }, new byte[] { 0x20, 0 }, new byte[] { 0x30, (byte) 0xFF });
      MemoryImageSource source = new MemoryImageSource(2, 1, palette, new byte[] { 0, 1 }, 0, 2);
      int[] pixels = new int[2];
      assertTrue(new PixelGrabber(new FilteredImageSource(source, new ColorMaskFilter(mask, Color.RED)), 0, 0, 2, 1, pixels, 0, 2).grabPixels());
      // Pixel 0 keeps 0x102030 with full alpha, while pixel 1's blue mixed with red 0xFF0000 is
      // expected to give 0xFF00FF.
      assertArrayEquals(new int[] { 0xFF102030, 0xFFFF00FF }, pixels);
   }
}
