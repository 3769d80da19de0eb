package hob.cuc;

/** What the platform the program runs on offers. */
public final class Features {

  private static final String os = System.getProperty("os.name", "").toLowerCase();

  private Features () {
  }

  public static boolean isWindows () {
    return os.startsWith("windows");
  }

  public static boolean isMac () {
    return os.startsWith("mac");
  }

  /** An X11 desktop such as KDE or GNOME: neither Windows nor macOS. */
  public static boolean isUnixDesktop () {
    return !isWindows() && !isMac();
  }

  public static String lineSeparator () {
    return System.lineSeparator();
  }
}
