/*
 * Stand-in for an RDP server, which cannot be had here. It binds 127.0.0.1 and reads the framing of
 * the RDP engine stand-in (hob.rdp.clipboard.RdpSession): the channels a connection offers, then the
 * chunks of their messages. It prints the channels offered and the size of each message that comes
 * in; a subclass answers a channel's messages by overriding onMessage.
 *
 * It speaks the clipboard channel (cliprdr) as a server does: it sends its capabilities (long format
 * names or the short 32-byte ones) and monitor ready; it answers the client's format list, asks for
 * the text (13) or image (8, a DIB) listed and keeps what comes as its clipboard. Its own text or
 * image (setText, setImage, or commands on standard input) it announces, and it answers the client's
 * requests from it: UTF-16 (13), Cp1252 (1), Cp437 (7) or the DIB (8); any other format fails.
 */
package standin;

import hob.rdp.clipboard.RdpSession;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

public class RdpPeer {

  private final ServerSocket server;

  /** What was printed for each connection: the channels it offered. */
  public final BlockingQueue<String> sessions = new LinkedBlockingQueue<>();
  /** What was printed of the clipboard channel. */
  public final BlockingQueue<String> clipboardEvents = new LinkedBlockingQueue<>();
  /** The capabilities offer long format names; else the format lists have 32-byte names. */
  public volatile boolean longNames = true;
  /** The peer's clipboard: a String, a DIB (byte[]) or null. */
  private volatile Object clipboard;
  /** The clipboard channel of the latest connection that offered one. */
  private DataOutputStream clipOut;
  private int clipIndex;
  /** The format last asked of the client. */
  private int requested;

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
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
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
      int clip = Arrays.asList(names).indexOf("cliprdr");
      if (clip >= 0)
        startClipboard(out, clip);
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
          if (index == clip)
            onClipboard(out, index, messages[index].toByteArray());
          else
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

  //
  // The clipboard channel: messages of u16 type, u16 flags (1 ok, 2 fail, 4 ASCII names), u32 length
  //

  /** Capabilities (general, version 2, flag 2 for long format names), then monitor ready. */
  private void startClipboard (DataOutputStream out, int index) throws IOException {
    synchronized (this) {
      clipOut = out;
      clipIndex = index;
    }
    send(out, index, 7, 0, le(16).putShort((short) 1).putShort((short) 0).putShort((short) 1).putShort((short) 12)
      .putInt(2).putInt(longNames ? 2 : 0).array());
    send(out, index, 1, 0, new byte[0]);
  }

  private static ByteBuffer le (int size) {
    return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
  }

  private static void send (DataOutputStream out, int index, int type, int flags, byte[] data) throws IOException {
    ByteBuffer m = le(8 + data.length).putShort((short) type).putShort((short) flags).putInt(data.length).put(data);
    RdpSession.writeMessage(out, index, m.array(), 0, m.capacity());
  }

  private void event (String line) {
    System.out.println("cliprdr: " + line);
    clipboardEvents.add(line);
  }

  private void onClipboard (DataOutputStream out, int index, byte[] message) throws IOException {
    ByteBuffer m = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
    int type = m.getShort(), flags = m.getShort(), length = m.getInt();
    if (type == 2) {
      int[] ids = readFormats(m, flags);
      send(out, index, 3, 1, new byte[0]);
      int wanted = indexOf(ids, 13) >= 0 ? 13 : indexOf(ids, 8) >= 0 ? 8 : 0;
      if (wanted != 0) {
        requested = wanted;
        send(out, index, 4, 0, le(4).putInt(wanted).array());
      }
    } else if (type == 4) {
      int format = m.getInt();
      byte[] data = render(format);
      event(data == null ? "asked for format " + format + ", not held" : "asked for format " + format);
      send(out, index, 5, data == null ? 2 : 1, data == null ? new byte[0] : data);
    } else if (type == 5 && (flags & 2) != 0) {
      event("no data in format " + requested);
    } else if (type == 5) {
      byte[] data = Arrays.copyOfRange(message, 8, 8 + length);
      if (requested == 13) {
        String text = new String(data, StandardCharsets.UTF_16LE);
        clipboard = text.indexOf('\0') < 0 ? text : text.substring(0, text.indexOf('\0'));
        event("text: " + clipboard);
      } else {
        clipboard = data;
        ByteBuffer h = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        event("image: " + h.getInt(4) + "x" + h.getInt(8) + ", " + h.getShort(14) + " bits");
      }
    }
  }

  /** Reads a format list and prints it: long names, or 36-byte entries with ASCII (flag 4) or UTF-16 names. */
  private int[] readFormats (ByteBuffer m, int flags) {
    int[] ids = new int[0];
    String line = longNames ? "formats:" : (flags & 4) != 0 ? "formats (ASCII names):" : "formats (Unicode names):";
    while (m.remaining() >= (longNames ? 6 : 36)) {
      ids = Arrays.copyOf(ids, ids.length + 1);
      ids[ids.length - 1] = m.getInt();
      StringBuilder name = new StringBuilder();
      int end = m.position() + 32;
      for (char c; (longNames || m.position() < end) && (c = (flags & 4) != 0 && !longNames ? (char) (m.get() & 0xff) : m.getChar()) != 0; )
        name.append(c);
      if (!longNames)
        m.position(end);
      line += (ids.length > 1 ? ", " : " ") + ids[ids.length - 1] + (name.length() > 0 ? " " + name : "");
    }
    event(line);
    return ids;
  }

  private static int indexOf (int[] ids, int id) {
    for (int i = 0; i < ids.length; i++)
      if (ids[i] == id)
        return i;
    return -1;
  }

  /** The peer's clipboard in a format; null when it holds none of that format. */
  private byte[] render (int format) {
    Object held = clipboard;
    if (held instanceof byte[])
      return format == 8 ? (byte[]) held : null;
    if (held == null || format != 13 && format != 1 && format != 7)
      return null;
    String text = held + "\0";
    return text.getBytes(format == 13 ? StandardCharsets.UTF_16LE : Charset.forName(format == 1 ? "Cp1252" : "Cp437"));
  }

  public void setText (String text) throws IOException {
    clipboard = text;
    announce(new int[] { 13, 1, 7 }, new String[3], true);
  }

  /** Holds the image as a DIB: 32 bits a pixel, rows bottom up. */
  public void setImage (BufferedImage image) throws IOException {
    int w = image.getWidth(), h = image.getHeight();
    ByteBuffer dib = le(40 + w * h * 4).putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 32)
      .putInt(0).putInt(w * h * 4).putInt(0).putInt(0).putInt(0).putInt(0);
    for (int y = h - 1; y >= 0; y--)
      for (int x = 0; x < w; x++)
        dib.putInt(image.getRGB(x, y));
    clipboard = dib.array();
    announce(new int[] { 8 }, new String[1], true);
  }

  /** Sends a format list to the latest clipboard channel; short names in ASCII (flag 4) or UTF-16. */
  public synchronized void announce (int[] ids, String[] names, boolean ascii) throws IOException {
    ByteBuffer m = le(ids.length * 1024);
    for (int i = 0; i < ids.length; i++) {
      m.putInt(ids[i]);
      String name = names[i] == null ? "" : names[i];
      if (longNames)
        m.put((name + "\0").getBytes(StandardCharsets.UTF_16LE));
      else
        m.put(Arrays.copyOf(name.getBytes(ascii ? StandardCharsets.US_ASCII : StandardCharsets.UTF_16LE), 32));
    }
    send(clipOut, clipIndex, 2, ascii && !longNames ? 4 : 0, Arrays.copyOf(m.array(), m.position()));
  }

  /** The clipboard's text, or its image as a BMP file (the DIB behind a file header); null when empty. */
  public byte[] save () {
    Object held = clipboard;
    if (!(held instanceof byte[]))
      return held == null ? null : held.toString().getBytes(StandardCharsets.UTF_8);
    byte[] dib = (byte[]) held;
    ByteBuffer h = ByteBuffer.wrap(dib).order(ByteOrder.LITTLE_ENDIAN);
    int colors = h.getInt(32) == 0 && h.getShort(14) <= 8 ? 1 << h.getShort(14) : h.getInt(32);
    ByteBuffer file = le(14 + dib.length).put((byte) 'B').put((byte) 'M').putInt(14 + dib.length).putInt(0)
      .putInt(14 + h.getInt(0) + colors * 4).put(dib);
    return file.array();
  }

  /**
   * Arguments: [port] (default 0, a free one) [-i]. With -i it reads commands from standard input:
   * "text words" and "image file" put them on the peer's clipboard and announce them, "save file"
   * writes the clipboard's text, or its image as BMP.
   */
  public static void main (String[] args) throws Exception {
    RdpPeer peer = new RdpPeer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println("RDP peer on 127.0.0.1:" + peer.getPort());
    if (!Arrays.asList(args).contains("-i"))
      Thread.currentThread().join();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    byte[] saved;
    for (String line; (line = in.readLine()) != null; ) {
      String arg = line.substring(line.indexOf(' ') + 1);
      try {
        if (line.startsWith("text "))
          peer.setText(arg);
        else if (line.startsWith("image "))
          peer.setImage(ImageIO.read(new File(arg)));
        else if (line.startsWith("save ") && (saved = peer.save()) != null)
          Files.write(new File(arg).toPath(), saved);
        else
          System.out.println("commands: text words, image file, save file");
      } catch (IOException | RuntimeException ex) {
        System.out.println(line + ": " + ex);
      }
    }
  }
}
