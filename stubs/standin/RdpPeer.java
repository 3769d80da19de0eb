/*
 * Stand-in for an RDP server, which cannot be had here. It binds 127.0.0.1 and reads the framing of
 * the RDP engine stand-in (hob.rdp.clipboard.RdpSession): the channels a connection offers, then the
 * chunks of their messages. It prints the channels offered and the size of each message that comes
 * in; a subclass answers a channel's messages by overriding onMessage.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RdpPeer {

  private final ServerSocket server;

  /** What was printed for each connection: the channels it offered. */
  public final BlockingQueue<String> sessions = new LinkedBlockingQueue<>();

  /** port 0 takes a free one. */
  public RdpPeer (int port) throws IOException {
    server = new ServerSocket(port, 50, InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
    Thread t = new Thread(() -> {
      try {
        for (;;) {
          Socket c = server.accept();
          Thread s = new Thread(() -> serve(c), "stand-in RDP peer");
          s.setDaemon(true);
          s.start();
        }
      } catch (IOException ex) {
        // closed
      }
    }, "stand-in RDP peer");
    t.setDaemon(true);
    t.start();
  }

  public int getPort () {
    return server.getLocalPort();
  }

  public void close () throws IOException {
    server.close();
  }

  private void serve (Socket c) {
    try (Socket socket = c) {
      DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      String[] names = new String[in.readUnsignedShort()];
      ByteArrayOutputStream[] messages = new ByteArrayOutputStream[names.length];
      String line = "session from port " + socket.getPort() + ", channels offered:";
      for (int i = 0; i < names.length; i++) {
        names[i] = in.readUTF();
        line += " " + names[i] + " (options 0x" + Integer.toHexString(in.readInt()) + ")";
        messages[i] = new ByteArrayOutputStream();
      }
      System.out.println(line);
      sessions.add(line);
      for (;;) {
        int index;
        try {
          index = in.readUnsignedShort();
        } catch (EOFException ex) {
          break;
        }
        byte[] chunk = new byte[in.readInt()];
        in.readInt();
        int flags = in.readInt();
        in.readFully(chunk);
        messages[index].write(chunk);
        if ((flags & 2) != 0) {
          onMessage(socket, index, names[index], messages[index].toByteArray());
          messages[index].reset();
        }
      }
      System.out.println("session from port " + socket.getPort() + " ended");
    } catch (IOException ex) {
      System.out.println("session failed: " + ex);
    }
  }

  /** A whole message on channel index (name) of the connection socket. */
  protected void onMessage (Socket socket, int index, String name, byte[] message) throws IOException {
    System.out.println(name + ": message of " + message.length + " bytes");
  }

  /** Arguments: [port] (default 0, a free one). */
  public static void main (String[] args) throws Exception {
    RdpPeer peer = new RdpPeer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println("RDP peer on 127.0.0.1:" + peer.getPort());
    Thread.currentThread().join();
  }
}
