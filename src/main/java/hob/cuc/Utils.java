package hob.cuc;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Vector;

/** Small helpers for texts, addresses and lists. */
public final class Utils {

  private static final SecureRandom random = new SecureRandom();

  private Utils () {
  }

  public static byte[] toBytes (String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  /** A random number from 0 to bound - 1. */
  public static int randomInt (int bound) {
    return random.nextInt(bound);
  }

  /** The bytes of an IPv4 or IPv6 address literal; null for anything else (no name lookup). */
  public static byte[] parseAddress (String host) {
    if (host.indexOf(':') < 0 && !host.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
      return null;
    try {
      return InetAddress.getByName(host).getAddress();
    } catch (UnknownHostException ex) {
      return null;
    }
  }

  /** The text form of a 4- or 16-byte address; null for other lengths. */
  public static String formatAddress (byte[] data, int off, int len) {
    if (len != 4 && len != 16)
      return null;
    byte[] ip = new byte[len];
    System.arraycopy(data, off, ip, 0, len);
    try {
      return InetAddress.getByAddress(ip).getHostAddress();
    } catch (UnknownHostException ex) {
      return null;
    }
  }

  public static String[] toStringArray (Vector v) {
    String[] a = new String[v.size()];
    v.copyInto(a);
    return a;
  }

  /** Copies count elements of v from index from into a at index to. */
  public static void copyInto (Vector v, int from, Object[] a, int to, int count) {
    for (int i = 0; i < count; i++)
      a[to + i] = v.elementAt(from + i);
  }

  public static void traceException (Throwable ex) {
    ex.printStackTrace();
  }
}
