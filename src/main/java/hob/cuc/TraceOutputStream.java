package hob.cuc;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Passes the bytes written on and dumps them to a trace log. */
public class TraceOutputStream extends FilterOutputStream {

  private final TraceLog log;
  private final int type;

  public TraceOutputStream (OutputStream out, TraceLog log, int type) {
    super(out);
    this.log = log;
    this.type = type;
  }

  public void write (int b) throws IOException {
    write(new byte[] { (byte) b }, 0, 1);
  }

  public void write (byte[] b, int off, int len) throws IOException {
    log.dump(type, b, off, len);
    out.write(b, off, len);
  }
}
