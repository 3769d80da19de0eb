package hob.cuc;

import java.io.PrintStream;

/** Trace output: lines of category and text, and hex dumps of data sent (8) or received (7). */
public class TraceLog {

  private final PrintStream out;

  public TraceLog (PrintStream out) {
    this.out = out;
  }

  public synchronized void write (String category, String msg) {
    out.println(category + ": " + msg);
  }

  public synchronized void dump (int type, byte[] data, int off, int len) {
    StringBuilder s = new StringBuilder(type == 7 ? "received" : type == 8 ? "sent" : "data " + type);
    s.append(' ').append(len).append(" bytes");
    for (int i = 0; i < len; i++)
      s.append(i % 16 == 0 ? "\n  " : " ").append(String.format("%02x", data[off + i]));
    out.println(s);
  }
}
