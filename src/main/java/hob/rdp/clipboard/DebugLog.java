package hob.rdp.clipboard;

import java.util.ArrayDeque;

/** Keeps the latest lines of a trace for a problem report. */
class DebugLog {

  private static final int MAX_LINES = 1000;
  private final ArrayDeque lines = new ArrayDeque();

  synchronized void log (String line) {
    if (lines.size() == MAX_LINES)
      lines.removeFirst();
    lines.addLast(line);
  }

  synchronized String[] getLines () {
    return (String[]) lines.toArray(new String[0]);
  }
}
