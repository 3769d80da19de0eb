/*
 * Stand-in for the load-balancing server that hob.hltc.LoadBalancer queries; the real one cannot be
 * had here. It binds loopback only and answers from its configured servers and their session counts:
 * each server answers UDP queries and icon queries (TCP) on its own port of 127.0.0.1, a broadcast
 * listener on 127.255.255.255 (a socket on 127.0.0.1 gets no broadcasts) lets every server answer,
 * and a gateway port takes WSP frames over TCP: a query gets the least loaded fitting server as the
 * connect target, a connect request takes a session on the server named and, when that server has an
 * RDP port, joins the connection to it. Replies go to loopback only.
 */
package standin;

import hob.cuc.BufferedInput;
import hob.cuc.ByteReader;
import hob.cuc.ByteWriter;
import hob.cuc.Utils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class LoadBalancingServer {

  private static final byte[] LOOPBACK = { 127, 0, 0, 1 };

  /** A configured server: name, port, RDP port (-1: none), sessions, maximum and its applications. */
  private static final class Server {
    String name;
    int rdpPort;
    int sessions;
    int max;
    String[] apps;
    ServerSocket icons;
    DatagramSocket udp;
  }

  private interface Loop {
    void run () throws IOException;
  }

  private final Server[] servers;
  private final DatagramSocket broadcast;
  private final ServerSocket gateway;
  private volatile boolean closed;

  /**
   * specs: name,port[:rdpport],sessions,maximum[,application...]; a port of 0 takes a free one, as
   * does broadcastPort or gatewayPort 0 (-1: none). The answers name the RDP port (the server's own
   * port without one) as the server's address.
   */
  public LoadBalancingServer (String[] specs, int broadcastPort, int gatewayPort) throws IOException {
    InetAddress local = InetAddress.getByAddress(LOOPBACK);
    servers = new Server[specs.length];
    for (int i = 0; i < specs.length; i++) {
      String[] f = specs[i].split(",");
      Server s = servers[i] = new Server();
      s.name = f[0];
      s.sessions = Integer.parseInt(f[2]);
      s.max = Integer.parseInt(f[3]);
      s.apps = Arrays.copyOfRange(f, 4, f.length);
      String[] ports = f[1].split(":");
      s.rdpPort = ports.length > 1 ? Integer.parseInt(ports[1]) : -1;
      s.icons = new ServerSocket(Integer.parseInt(ports[0]), 50, local);
      s.udp = new DatagramSocket(s.icons.getLocalPort(), local);
      spawn(() -> {
        for (;;) {
          DatagramPacket p = receive(s.udp);
          answer(s, p);
        }
      });
      spawn(() -> {
        for (;;) {
          Socket c = s.icons.accept();
          spawn(() -> serveIcons(s, c));
        }
      });
    }
    broadcast = broadcastPort < 0 ? null : new DatagramSocket(new InetSocketAddress("127.255.255.255", broadcastPort));
    if (broadcast != null)
      spawn(() -> {
        for (;;) {
          DatagramPacket p = receive(broadcast);
          for (Server s : servers)
            answer(s, p);
        }
      });
    gateway = gatewayPort < 0 ? null : new ServerSocket(gatewayPort, 50, local);
    if (gateway != null)
      spawn(() -> {
        for (;;) {
          Socket c = gateway.accept();
          spawn(() -> serveGateway(c));
        }
      });
  }

  public int getPort (int server) {
    return servers[server].udp.getLocalPort();
  }

  public int getBroadcastPort () {
    return broadcast.getLocalPort();
  }

  public int getGatewayPort () {
    return gateway.getLocalPort();
  }

  public void close () throws IOException {
    closed = true;
    for (Server s : servers) {
      s.udp.close();
      s.icons.close();
    }
    if (broadcast != null)
      broadcast.close();
    if (gateway != null)
      gateway.close();
  }

  private void spawn (Loop loop) {
    Thread t = new Thread(() -> {
      try {
        loop.run();
      } catch (IOException | UncheckedIOException ex) {
        if (!closed && !(ex.getCause() instanceof java.io.EOFException))
          ex.printStackTrace();
      }
    }, "stand-in load balancer");
    t.setDaemon(true);
    t.start();
  }

  private static DatagramPacket receive (DatagramSocket socket) throws IOException {
    DatagramPacket p = new DatagramPacket(new byte[1536], 1536);
    socket.receive(p);
    return p;
  }

  //
  // Requests: "XYZ LB", "Q", then tags (length, number, data)
  //

  private static Map<Integer, byte[]> parse (ByteReader r) {
    if (!r.readFixedString(7).equals("XYZ LB") || !r.readFixedString(2).equals("Q"))
      return null;
    Map<Integer, byte[]> tags = new HashMap<>();
    while (r.hasMore()) {
      ByteReader t = new ByteReader(r, r.readLength());
      int tag = t.readByte();
      byte[] data = new byte[t.remaining()];
      t.readBytes(data, 0, data.length);
      tags.put(tag, data);
    }
    return tags;
  }

  private static String text (Map<Integer, byte[]> tags, int tag) {
    byte[] data = tags.get(tag);
    return data == null ? null : new ByteReader(data, 0, data.length).readText(data.length);
  }

  private static int number (byte[] data, int off) {
    return (data[off] & 0xff) | (data[off + 1] & 0xff) << 8;
  }

  /** The UDP answer of server s, from its own socket, to the reply port the query names. */
  private void answer (Server s, DatagramPacket p) throws IOException {
    Map<Integer, byte[]> tags = parse(new ByteReader(p.getData(), p.getOffset(), p.getOffset() + p.getLength()));
    if (tags == null || !p.getAddress().isLoopbackAddress())
      return;
    byte[] replyPort = tags.get(7);
    ByteWriter w = record(s, text(tags, 2), false);
    s.udp.send(new DatagramPacket(w.buffer, w.offset, w.length(), p.getAddress(),
      replyPort == null ? p.getPort() : number(replyPort, 0)));
  }

  //
  // Answers: "XYZ LB", "R", then tags
  //

  private static ByteWriter answer () {
    ByteWriter w = new ByteWriter(4096);
    w.beginRecord(5);
    w.writeString("XYZ LB");
    w.writeString("R");
    return w;
  }

  private static void tag (ByteWriter w, int tag, byte[] data) {
    w.writeTagLength(1 + data.length);
    w.writeByte(tag);
    w.writeBytes(data);
  }

  private static byte[] numbers (int... values) {
    ByteWriter w = new ByteWriter(2 * values.length);
    for (int v : values)
      w.writeShort(v);
    return w.buffer;
  }

  private static byte[] address (Server s) {
    byte[] a = Arrays.copyOf(LOOPBACK, 6);
    System.arraycopy(numbers(s.rdpPort < 0 ? s.udp.getLocalPort() : s.rdpPort), 0, a, 4, 2);
    return a;
  }

  private synchronized int load (Server s) {
    return Math.min(10000, s.sessions * 10000 / s.max);
  }

  private static boolean offers (Server s, String app) {
    return app == null || (app.equals("") ? s.apps.length > 0 : Arrays.asList(s.apps).contains(app));
  }

  /** Server s: load, sessions, name, address, icon port, the applications asked for (app not null). */
  private synchronized ByteWriter record (Server s, String app, boolean target) {
    ByteWriter w = answer();
    tag(w, 0, numbers(load(s)));
    tag(w, 1, numbers(s.sessions, s.max, Math.max(0, s.max - s.sessions)));
    tag(w, 14, Utils.toBytes(s.name));
    tag(w, 18, address(s));
    tag(w, 57, numbers(s.udp.getLocalPort()));
    for (int i = 0; app != null && i < s.apps.length; i++) {
      if (app.equals("") || app.equals(s.apps[i])) {
        ByteWriter a = new ByteWriter(600);
        tag(a, 0, Utils.toBytes(s.apps[i]));
        tag(w, 48, Arrays.copyOf(a.buffer, a.pos));
      }
    }
    if (target)
      tag(w, 72, address(s));
    w.endRecord();
    return w;
  }

  //
  // Gateway: WSP frames (length, record) over TCP
  //

  private void serveGateway (Socket c) throws IOException {
    try (Socket socket = c) {
      BufferedInput input = new BufferedInput(socket.getInputStream(), 2048);
      ByteReader in = new ByteReader(input);
      OutputStream out = socket.getOutputStream();
      for (;;) {
        Map<Integer, byte[]> tags = parse(new ByteReader(in, in.readLength()));
        if (tags == null)
          continue;
        byte[] target = tags.get(0x41);
        Server s = target == null ? null : connect(target);
        ByteWriter w = target == null ? choose(text(tags, 2)) : s == null ? error(73) : reply(72, target);
        w.setStart(w.getOffset());
        w.prependLength(w.getLength());
        w.finishFrame();
        w.writeTo(out);
        out.flush();
        if (s != null && s.rdpPort >= 0) {
          relay(socket, input, s.rdpPort);
          return;
        }
      }
    }
  }

  /** Joins the client's connection to the RDP port, both ways, until either side closes. */
  private void relay (Socket client, InputStream in, int port) {
    try (Socket server = new Socket(InetAddress.getByAddress(LOOPBACK), port)) {
      spawn(() -> {
        try {
          server.getInputStream().transferTo(client.getOutputStream());
          client.shutdownOutput();
        } catch (IOException ex) {
          // the client went first
        }
      });
      in.transferTo(server.getOutputStream());
    } catch (IOException ex) {
      // either side closed
    }
  }

  /** The least loaded server with a free session that offers the application, as connect target. */
  private synchronized ByteWriter choose (String app) {
    Server best = null;
    for (Server s : servers)
      if (s.sessions < s.max && offers(s, app) && (best == null || load(s) < load(best)))
        best = s;
    return best == null ? error(74) : record(best, app, true);
  }

  /** Takes a session on the server at the address and port given, if it has one free. */
  private synchronized Server connect (byte[] target) {
    for (Server s : servers) {
      if (Arrays.equals(target, address(s)) && s.sessions < s.max) {
        s.sessions++;
        return s;
      }
    }
    return null;
  }

  /** An error answer of the gateway (tag 73 or 74, code 1). */
  public static ByteWriter error (int tag) {
    return reply(tag, numbers(1));
  }

  private static ByteWriter reply (int tag, byte[] data) {
    ByteWriter w = answer();
    tag(w, tag, data);
    w.endRecord();
    return w;
  }

  //
  // Icon queries: size (2 bytes), 3, application name; answer: size (4 bytes), then records of
  // size (2 bytes), tag and data: 3 icon, 4 its mask, 255 error code
  //

  private void serveIcons (Server s, Socket c) throws IOException {
    try (Socket socket = c) {
      InputStream in = socket.getInputStream();
      OutputStream out = socket.getOutputStream();
      for (;;) {
        byte[] size = in.readNBytes(2);
        if (size.length < 2)
          return;
        byte[] query = in.readNBytes(number(size, 0) - 2);
        String app = new String(query, 1, query.length - 1, "UTF-8");
        ByteWriter w = new ByteWriter(8192);
        w.begin(4);
        if (query[0] == 3 && Arrays.asList(s.apps).contains(app)) {
          iconRecord(w, 3, icon(app, false));
          iconRecord(w, 4, icon(app, true));
        } else {
          iconRecord(w, 255, new byte[] { 1 });
        }
        w.finish();
        w.setStart(0);
        w.writeInt(w.getSize());
        w.writeTo(out);
        out.flush();
      }
    }
  }

  private static void iconRecord (ByteWriter w, int tag, byte[] data) {
    w.writeShort(3 + data.length);
    w.writeByte(tag);
    w.writeBytes(data);
  }

  /**
   * A 16 x 16 PNG with a palette: the icon, a disc in a colour taken from the name with its first
   * letter on black, or its mask, the disc in black on white.
   */
  private static byte[] icon (String app, boolean mask) throws IOException {
    BufferedImage image = new BufferedImage(16, 16, mask ? BufferedImage.TYPE_BYTE_BINARY : BufferedImage.TYPE_BYTE_INDEXED);
    Graphics g = image.getGraphics();
    g.setColor(mask ? Color.white : Color.black);
    g.fillRect(0, 0, 16, 16);
    g.setColor(mask ? Color.black : new Color(app.hashCode() | 0x404040));
    g.fillOval(0, 0, 16, 16);
    if (!mask) {
      g.setColor(Color.white);
      g.drawString(app.substring(0, 1), 4, 12);
    }
    g.dispose();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    return png.toByteArray();
  }

  /** Arguments: [-b broadcastPort] [-g gatewayPort] name,port[:rdpport],sessions,maximum[,application...] ... */
  public static void main (String[] args) throws Exception {
    int broadcastPort = -1, gatewayPort = -1, i = 0;
    for (; i + 1 < args.length && args[i].startsWith("-"); i += 2) {
      if (args[i].equals("-b"))
        broadcastPort = Integer.parseInt(args[i + 1]);
      else if (args[i].equals("-g"))
        gatewayPort = Integer.parseInt(args[i + 1]);
    }
    String[] specs = Arrays.copyOfRange(args, i, args.length);
    LoadBalancingServer lb = new LoadBalancingServer(specs, broadcastPort, gatewayPort);
    for (int j = 0; j < specs.length; j++)
      System.out.println("server " + specs[j] + " on 127.0.0.1:" + lb.getPort(j));
    if (lb.broadcast != null)
      System.out.println("broadcasts on 127.255.255.255:" + lb.getBroadcastPort());
    if (lb.gateway != null)
      System.out.println("gateway on 127.0.0.1:" + lb.getGatewayPort());
    Thread.currentThread().join();
  }
}
