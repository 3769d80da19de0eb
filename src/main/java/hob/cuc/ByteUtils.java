package hob.cuc;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

/** Helpers for texts, numbers and arrays. */
public final class ByteUtils {

  private ByteUtils () {
  }

  /** text without any c. */
  public static String stripChar (String text, char c) {
    return text.replace(String.valueOf(c), "");
  }

  /** Puts arg in place of {0}. */
  public static String fillPlaceholder (String text, String arg) {
    return CommonUtil.replaceArg(text, arg);
  }

  /** Puts arg0, arg1 and arg2 in place of {0}, {1} and {2}. */
  public static String fillPlaceholders (String text, String arg0, String arg1, String arg2) {
    return CommonUtil.replaceArgs(text, arg0, arg1).replace("{2}", arg2);
  }

  /** The number in text, def when there is none. */
  public static int parseInt (String text, int def) {
    try {
      return Integer.parseInt(text.trim());
    } catch (RuntimeException ex) {
      return def;
    }
  }

  /**
   * Saved column headings, "index:width,..." with the index of each column's name in layout (the
   * names in their order), back to the names (String[], first) and widths (int[], second).
   */
  public static Pair parseColumns (String saved, Object layout) {
    String[] columns = CommonUtil.split(saved, ',');
    String[] names = new String[columns.length];
    int[] widths = new int[columns.length];
    for (int i = 0; i < columns.length; i++) {
      String[] column = CommonUtil.split(columns[i], ':');
      names[i] = ((String[]) layout)[Integer.parseInt(column[0])];
      widths[i] = Integer.parseInt(column[1]);
    }
    return new Pair(names, widths);
  }

  /** The first count columns' names and widths as parseColumns reads them. */
  public static String formatColumns (int count, String[] names, int[] widths, Object layout) {
    String[] columns = new String[count];
    for (int i = 0; i < count; i++)
      columns[i] = indexOf((Object[]) layout, names[i]) + ":" + widths[i];
    return CommonUtil.join(columns, ',');
  }

  public static boolean intArraysEqual (int[] a, int[] b) {
    return Arrays.equals(a, b);
  }

  public static boolean stringArraysEqual (String[] a, String[] b) {
    return Arrays.equals(a, b);
  }

  /** Sets the elements from from to to - 1. */
  public static void fill (int[] a, int from, int to, int value) {
    Arrays.fill(a, from, to, value);
  }

  public static int indexOf (Object[] items, Object item) {
    return CommonUtil.indexOf(items, item);
  }

  public static String[] toArray (Vector v) {
    return Utils.toStringArray(v);
  }

  public static String hexDump (byte[] data, int off, int len) {
    return CommonUtil.toHex(CommonUtil.copyOfRange(data, off, len));
  }

  /** Throws t on when the virtual machine cannot go on after it, such as running out of memory. */
  public static void checkThrowable (Throwable t) {
    if (t instanceof VirtualMachineError)
      throw (VirtualMachineError) t;
  }

  public static byte[] concat (byte[] a, byte[] b) {
    return concatAll(a, b, new byte[0]);
  }

  public static byte[] concatAll (byte[] a, byte[] b, byte[] c) {
    byte[] all = Arrays.copyOf(a, a.length + b.length + c.length);
    System.arraycopy(b, 0, all, a.length, b.length);
    System.arraycopy(c, 0, all, a.length + b.length, c.length);
    return all;
  }

  /** The first length bytes. */
  public static byte[] copyOf (byte[] data, int length) {
    return CommonUtil.copyOfRange(data, 0, length);
  }

  /** A byte for each character, its low eight bits. */
  public static byte[] decodeBytes (String text) {
    return text.getBytes(StandardCharsets.ISO_8859_1);
  }

  public static String emptyIfNull (String text) {
    return text == null ? "" : text;
  }

  /** Where the file list (format 15) stands among the clipboard format ids, -1 when it is not there. */
  public static int indexOfFileList (int[] formatIds) {
    for (int i = 0; i < formatIds.length; i++)
      if (formatIds[i] == 15)
        return i;
    return -1;
  }

  /** The numbers of a version such as "1.0". */
  public static int[] parseVersion (String version) {
    String[] parts = CommonUtil.split(version, '.');
    int[] numbers = new int[parts.length];
    for (int i = 0; i < parts.length; i++)
      numbers[i] = Integer.parseInt(parts[i]);
    return numbers;
  }

  public static String replaceAll (String text, String target, String replacement) {
    return text.replace(target, replacement);
  }

  public static byte[] toBytes (String text) {
    return Utils.toBytes(text);
  }

  /** text up to the first c. */
  public static String truncateAt (String text, char c) {
    int at = text.indexOf(c);
    return at < 0 ? text : text.substring(0, at);
  }

  /** False when either is null. */
  public static boolean arraysEqual (byte[] a, byte[] b) {
    return CommonUtil.bytesEqual(a, b);
  }
}
