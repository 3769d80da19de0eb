package hob.cuc;

import java.util.Arrays;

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
}
