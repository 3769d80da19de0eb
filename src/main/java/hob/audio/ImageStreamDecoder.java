package hob.audio;

import hob.cuc.ByteReader;
import hob.cuc.ByteWriter;
import hob.cuc.IoUtil;

import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** Decodes a device-independent bitmap (header, palette or masks, pixels: a clipboard's CF_DIB). */
public final class ImageStreamDecoder {

  private ImageStreamDecoder () {
  }

  /** Reads the bitmap to the end of the stream, which is closed. */
  public static ImageProducer decode (InputStream in) throws IOException {
    byte[] dib = IoUtil.readFully(in);
    ByteReader header = new ByteReader(dib, 0, dib.length);
    int size = header.readInt();
    header.skip(10);
    int bits = header.readShort();
    int compression = header.readInt();
    header.skip(12);
    int colors = header.readInt();
    if (colors == 0 && bits <= 8)
      colors = 1 << bits;
    // the file header in front: "BM", file size, reserved, where the pixels start
    ByteWriter file = new ByteWriter(14 + dib.length);
    file.writeShort(0x4d42);
    file.writeInt(14 + dib.length);
    file.writeInt(0);
    file.writeInt(14 + size + colors * 4 + (compression == 3 && size == 40 ? 12 : 0));
    file.writeBytes(dib);
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(file.buffer));
    if (image == null)
      throw new IOException("not a bitmap");
    return image.getSource();
  }
}
