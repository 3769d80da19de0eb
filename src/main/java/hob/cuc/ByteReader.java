package hob.cuc;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads numbers (little-endian), texts and lengths from a byte array or a stream. Reading past
 * the end or a failing stream throws UncheckedIOException.
 */
public class ByteReader {

  private final InputStream in;
  private final byte[] data;
  private int pos;
  private final int end;

  public ByteReader (byte[] data, int start, int end) {
    this.in = null;
    this.data = data;
    this.pos = start;
    this.end = end;
  }

  /** The bytes of a channel message. */
  public ByteReader (RdpMessage message) {
    this(message.data, message.offset, message.offset + message.length);
  }

  public ByteReader (InputStream in) {
    this.in = in;
    this.data = null;
    this.end = 0;
  }

  /** The next length bytes of the parent, which moves past them. */
  public ByteReader (ByteReader parent, int length) {
    this(new byte[length], 0, length);
    parent.readBytes(data, 0, length);
  }

  public int position () {
    return pos;
  }

  public void seek (int position) {
    pos = position;
  }

  public void skip (int count) {
    pos += count;
  }

  public int remaining () {
    return end - pos;
  }

  public boolean hasMore () {
    return pos < end;
  }

  public void readBytes (byte[] buf, int off, int len) {
    if (in == null) {
      if (len > end - pos)
        throw new UncheckedIOException(new EOFException());
      System.arraycopy(data, pos, buf, off, len);
      pos += len;
      return;
    }
    try {
      for (int n; len > 0; off += n, len -= n)
        if ((n = in.read(buf, off, len)) < 0)
          throw new EOFException();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  public int readByte () {
    byte[] b = new byte[1];
    readBytes(b, 0, 1);
    return b[0] & 0xff;
  }

  public int readShort () {
    return readByte() | readByte() << 8;
  }

  public int readInt () {
    return readShort() | readShort() << 16;
  }

  /** A length as ByteWriter.writeTagLength writes it. */
  public int readLength () {
    int length = 0;
    for (int shift = 0; ; shift += 7) {
      int b = readByte();
      length |= (b & 0x7f) << shift;
      if (b < 0x80)
        return length;
    }
  }

  /** A field of length bytes holding a text, cut at the first zero byte. */
  public String readFixedString (int length) {
    byte[] b = new byte[length];
    readBytes(b, 0, length);
    int n = 0;
    while (n < length && b[n] != 0)
      n++;
    return new String(b, 0, n, StandardCharsets.UTF_8);
  }

  public String readStringField (int length) {
    return readFixedString(length);
  }

  public String readText (int length) {
    return readFixedString(length);
  }

  /** UTF-16LE characters up to a zero character (read too), max characters or the end. */
  public String readString (int max) {
    StringBuilder s = new StringBuilder();
    while (s.length() < max && remaining() >= 2) {
      char c = (char) readShort();
      if (c == 0)
        break;
      s.append(c);
    }
    return s.toString();
  }

  /** chars UTF-16LE characters from off, as far as the len bytes there hold. */
  public static String decodeUnicode (byte[] data, int off, int len, int chars) {
    return new String(data, off, Math.min(len, chars * 2), StandardCharsets.UTF_16LE);
  }

  /** The UTF-16LE characters from off up to a zero character, at most chars of them. */
  public static String decodeUnicodeAll (byte[] data, int off, int len, int chars) {
    return new ByteReader(data, off, off + len).readString(chars);
  }
}
