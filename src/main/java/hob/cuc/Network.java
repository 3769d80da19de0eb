package hob.cuc;

import net.selladex.RandomFill;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Vector;

/** The machine's networks (the interfaces that are up) and their addresses. */
public final class Network {

  private static final Network instance = new Network();

  public static Network getInstance () {
    return instance;
  }

  /** The network interfaces that are up; null when they cannot be listed. */
  public Object[] getSubnets () {
    try {
      Vector up = new Vector();
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
        if (ni.isUp())
          up.addElement(ni);
      return up.toArray();
    } catch (SocketException ex) {
      return null;
    }
  }

  public InetAddress[] getAddresses (Object subnet) {
    return Collections.list(((NetworkInterface) subnet).getInetAddresses()).toArray(new InetAddress[0]);
  }

  public boolean isIPv6 (InetAddress address) {
    return address instanceof Inet6Address;
  }

  public static void fillRandom (byte[] data, int off, int len) {
    RandomFill.fill(data, off, len);
  }
}
