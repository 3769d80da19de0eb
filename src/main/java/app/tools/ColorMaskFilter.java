/*
 * Recolors pixels: those black in the grabbed snapshot stay, made opaque; other black pixels turn
 * transparent; the rest are XORed with the mask color.
 */
package app.tools;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.awt.image.RGBImageFilter;

public class ColorMaskFilter extends RGBImageFilter {
    private int[] pixels;
    private int color;
    private int width;

    public ColorMaskFilter(Image img, Color co) {
        this.color = co.getRGB();
        // The result depends on pixel position, so the filter must not be applied to the entries
        // of an indexed palette.
        canFilterIndexColorModel = false;

        int iw = img.getWidth(null);
        int ih = img.getHeight(null);

        int[] pix = new int[iw * ih];
        PixelGrabber pg = new PixelGrabber(img, 0, 0, iw, ih, pix, 0, iw);
        try {
            pg.grabPixels();
        }
        catch (InterruptedException e) {}
        this.pixels = pix;
        this.width = iw;
    }


    public int filterRGB(int x, int y, int argb) {
        // Row-major lookup into the snapshot: with width 10, x 3 and y 2 give index 23.
        int index = y * width + x;
        if ((pixels[index] & 0xFFFFFF) == 0x000000)
            return argb | 0xFF000000;
        if ((argb & 0xFFFFFF) == 0x000000)
            return 0x00000000;
        int maskRgb = color & 0x00FFFFFF;
        return maskRgb ^ (argb & 0x00FFFFFF) | 0xFF000000;
    }
}
