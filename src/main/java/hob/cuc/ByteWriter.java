package hob.cuc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Builds a message in a byte array, numbers little-endian. Room reserved in front by begin is
 * filled later with a header (prependLength); offset is where the message starts, finish marks
 * its end at the write position.
 */
public class ByteWriter {

  public final byte[] buffer;
  public int offset;
  public int pos;
  private int end;

  public ByteWriter (int size) {
    buffer = new byte[size];
  }

  /** Reserves the given number of bytes in front of the message. */
  public void begin (int reserve) {
    offset = pos = end = reserve;
  }

  public void beginRecord (int reserve) {
    begin(reserve);
  }

  /** Marks the end of the message at the write position. */
  public void finish () {
    end = pos;
  }

  public void endRecord () {
    finish();
  }

  /** Goes back to the end after a header was written in front. */
  public void finishFrame () {
    pos = end;
  }

  /** Starts the message and the write position at the given index, to write a header there. */
  public void setStart (int start) {
    offset = pos = start;
  }

  public byte[] getData () {
    return buffer;
  }

  public int getOffset () {
    return offset;
  }

  public int length () {
    return end - offset;
  }

  public int getLength () {
    return length();
  }

  /** Bytes from the start of the buffer to the end of the message. */
  public int getSize () {
    return end;
  }

  public void writeByte (int value) {
    buffer[pos++] = (byte) value;
  }

  public void writeShort (int value) {
    writeByte(value);
    writeByte(value >> 8);
  }

  public void writeWord (int value) {
    writeShort(value);
  }

  public void writeInt (int value) {
    writeShort(value);
    writeShort(value >> 16);
  }

  public void writeBytes (byte[] data, int off, int len) {
    System.arraycopy(data, off, buffer, pos, len);
    pos += len;
  }

  public void writeBytes (byte[] data) {
    writeBytes(data, 0, data.length);
  }

  public void writeAll (byte[] data) {
    writeBytes(data);
  }

  /** Zero bytes (the buffer starts zeroed). */
  public void pad (int count) {
    pos += count;
  }

  /** A length in 7-bit groups, lowest first, the top bit set on all but the last. */
  public void writeTagLength (int length) {
    for (; length > 0x7f; length >>>= 7)
      writeByte(length & 0x7f | 0x80);
    writeByte(length);
  }

  /** Writes the length in front of the message start, which moves back over it. */
  public void prependLength (int length) {
    int size = 1;
    for (int l = length; l > 0x7f; l >>>= 7)
      size++;
    int at = pos = offset - size;
    writeTagLength(length);
    offset = pos = at;
  }

  /** Bytes of the text followed by a zero byte. */
  public void writeString (String s) {
    writeText(s);
    writeByte(0);
  }

  public void writeText (String s) {
    writeBytes(Utils.toBytes(s));
  }

  /** UTF-16LE characters without terminator. */
  public void writeUnicode (String s) {
    pos = putUnicode(buffer, pos, s);
  }

  public void writeUnicodeZ (String s) {
    writeUnicode(s);
    writeShort(0);
  }

  /** At most max characters of s in UTF-16LE, zero-padded to max + 1 characters. */
  public void writeUnicodeFixed (String s, int max) {
    int end = pos + (max + 1) * 2;
    writeUnicode(s.length() > max ? s.substring(0, max) : s);
    pos = end;
  }

  /** At most max bytes of s in Cp1252, zero-padded to max + 1 bytes. */
  public void writeAnsiFixed (String s, int max) {
    byte[] b = s.getBytes(Charset.forName("Cp1252"));
    int end = pos + max + 1;
    writeBytes(b, 0, Math.min(b.length, max));
    pos = end;
  }

  /** Puts the UTF-16LE characters of s at off and returns the index after them. */
  public static int putUnicode (byte[] data, int off, String s) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      data[off++] = (byte) c;
      data[off++] = (byte) (c >> 8);
    }
    return off;
  }

  public void writeTo (OutputStream out) throws IOException {
    out.write(buffer, offset, end - offset);
  }
}
