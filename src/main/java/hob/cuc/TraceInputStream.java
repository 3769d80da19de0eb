/*
 * Wraps an input stream so that each chunk actually read is hex-dumped to a TraceLog under the
 * type code, then returned unchanged.
 */
package hob.cuc;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Passes the bytes read on and dumps them to a trace log. */
public class TraceInputStream extends FilterInputStream {

  private final TraceLog log;
  private final int type;

  public TraceInputStream (InputStream in, TraceLog log, int type) {
    super(in);
    this.log = log;
    this.type = type;
  }

  public int read () throws IOException {
    byte[] b = new byte[1];
    // Masking keeps byte 0xff as 255, distinct from -1 at end of stream.
    return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
  }

  public int read (byte[] b, int off, int len) throws IOException {
    int n = in.read(b, off, len);
    if (n > 0)
      log.dump(type, b, off, n);
    return n;
  }
}
