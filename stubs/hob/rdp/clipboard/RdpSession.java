/*
 * Stand-in for the RDP protocol engine and its renderer, which are not part of this program. It runs
 * the host's virtual channels over the connected socket in a framing of its own: first the channels
 * offered (count, then name and options of each), then chunks of their messages, each with channel
 * index, chunk length, total length and flags (1 first chunk, 2 last chunk). It calls the channels'
 * connected, data and disconnected hooks and ends when the peer closes or close() is called.
 * With the session's option CLIPBOARD not 0 it adds the clipboard channel; it tells that channel of
 * changes to the system clipboard, and its channels that the session is active (mode 2) while the
 * window that holds it has the focus, else not (0). It maps no drives and has no native clipboard.
 */
package hob.rdp.clipboard;

import hob.cuc.ChannelListener;
import hob.cuc.EnvironmentSource;
import hob.hltc.Settings;
import hob.rdp.ca_virtualchannel;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.FlavorListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

public class RdpSession {

  /** The largest chunk of a channel message. */
  public static final int CHUNK_SIZE = 1600;

  private final Vector channels = new Vector();
  private final Settings settings;
  private final Window window;
  private final ClipboardRegistry clipboardRegistry = new ClipboardRegistry();
  private final WindowFocusListener focus = new WindowFocusListener() {
    public void windowGainedFocus (WindowEvent e) {
      setSessionMode(2);
    }

    public void windowLostFocus (WindowEvent e) {
      setSessionMode(0);
    }
  };
  private Socket socket;
  private DataOutputStream out;

  /** settings: the session's options; window: where the session is shown, or null. */
  public RdpSession (Settings settings, Window window) {
    this.settings = settings;
    this.window = window;
    RdpClipboardChannel.createForSession(this);
  }

  public void addChannel (ca_virtualchannel channel) {
    channels.addElement(channel);
  }

  private ca_virtualchannel channel (int index) {
    return (ca_virtualchannel) channels.elementAt(index);
  }

  /** Offers the channels to the server over socket and opens them. */
  public void open (Socket socket, String server) throws IOException {
    this.socket = socket;
    out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    synchronized (out) {
      out.writeShort(channels.size());
      for (int i = 0; i < channels.size(); i++) {
        out.writeUTF(channel(i).getName());
        out.writeInt(channel(i).getOptions());
      }
      out.flush();
    }
    for (int i = 0; i < channels.size(); i++) {
      final int index = i;
      channel(i).open(new OutputStream() {
        public void write (int b) throws IOException {
          write(new byte[] { (byte) b }, 0, 1);
        }

        public void write (byte[] b, int off, int len) throws IOException {
          writeMessage(out, index, b, off, len);
        }
      }, server);
    }
    if (window != null) {
      window.addWindowFocusListener(focus);
      if (window.isFocused())
        setSessionMode(2);
    }
  }

  /** Sends one message of a channel, in chunks. */
  public static void writeMessage (DataOutputStream out, int channel, byte[] b, int off, int len) throws IOException {
    synchronized (out) {
      int pos = 0;
      do {
        int n = Math.min(CHUNK_SIZE, len - pos);
        out.writeShort(channel);
        out.writeInt(n);
        out.writeInt(len);
        out.writeInt((pos == 0 ? 1 : 0) | (pos + n == len ? 2 : 0));
        out.write(b, off + pos, n);
        pos += n;
      } while (pos < len);
      out.flush();
    }
  }

  /** Hands the chunks that come in to their channels until the connection ends, then closes them. */
  public void run () throws IOException {
    try {
      DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      for (;;) {
        int index;
        try {
          index = in.readUnsignedShort();
        } catch (EOFException ex) {
          return;
        }
        int length = in.readInt();
        int total = in.readInt();
        int flags = in.readInt();
        byte[] data = new byte[length];
        in.readFully(data);
        channel(index).receive(data, 0, length, total, flags);
      }
    } finally {
      close();
      if (window != null)
        window.removeWindowFocusListener(focus);
      for (int i = 0; i < channels.size(); i++)
        channel(i).close();
    }
  }

  public void close () {
    try {
      socket.close();
    } catch (IOException ex) {
    }
  }

  /** Tells the channels that listen of the session's mode: 2 active, 0 not. */
  public void setSessionMode (int mode) {
    for (int i = 0; i < channels.size(); i++)
      if (channel(i) instanceof ChannelListener)
        ((ChannelListener) channel(i)).onSessionModeChanged(mode);
  }

  //
  // What the channels ask of the engine
  //

  public String getName () {
    return settings.getString("IPADDRESS", "");
  }

  public int getIntOption (String name, int def) {
    return settings.getInt(name, def);
  }

  public boolean isOptionSet (String name) {
    return settings.getFlag(name);
  }

  /** Set to N, NO, FALSE, 0 or OFF, in any case. */
  public boolean isOptionOff (String name) {
    String value = settings.getString(name, "").toUpperCase();
    return value.equals("N") || value.equals("NO") || value.equals("FALSE") || value.equals("0") || value.equals("OFF");
  }

  public EnvironmentSource getEnvironment () {
    return System::getenv;
  }

  public String getHomeDir () {
    return settings.getHomeDir();
  }

  /** When local drives are mapped to the server: never here. */
  public String getMountMode () {
    return "never";
  }

  /** The server's path of a local folder; null, as no drive is mapped. */
  public String mapLocalPath (String path, String root, String kind, boolean folder) {
    return null;
  }

  public PathMapper getPathMapper (String kind) {
    return (path, create) -> null;
  }

  static String mapEntryPath (ClipEntry entry, String path) {
    return path;
  }

  public ClipboardRegistry getClipboardRegistry () {
    return clipboardRegistry;
  }

  /** The state of the clipboard that the session shows (the stand-in shows none). */
  public void setClipboardState (int state, int kind) {
  }

  public void logWarning (String message) {
    System.err.println(message);
  }

  public void logError (String message, Throwable ex) {
    System.err.println(message + ": " + ex);
  }

  /** Tells listeners of changes to the system clipboard. There is no native notifier: register answers false. */
  public static class ClipboardRegistry {
    private final Hashtable listeners = new Hashtable();

    public boolean register (ChannelListener listener) {
      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      FlavorListener flavors = e -> listener.onEvent(clipboard, e);
      listeners.put(listener, flavors);
      clipboard.addFlavorListener(flavors);
      return false;
    }

    public void unregister (ChannelListener listener) {
      FlavorListener flavors = (FlavorListener) listeners.remove(listener);
      if (flavors != null)
        Toolkit.getDefaultToolkit().getSystemClipboard().removeFlavorListener(flavors);
    }
  }
}
