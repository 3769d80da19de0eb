/*
 * Stand-in for the RDP protocol engine and its renderer, which are not part of this program. It runs
 * the host's virtual channels over the connected socket in a framing of its own: first the channels
 * offered (count, then name and options of each), then chunks of their messages, each with channel
 * index, chunk length, total length and flags (1 first chunk, 2 last chunk). It calls the channels'
 * connected, data and disconnected hooks and ends when the peer closes or close() is called.
 */
package hob.rdp.clipboard;

import hob.rdp.ca_virtualchannel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

public class RdpSession {

  /** The largest chunk of a channel message. */
  public static final int CHUNK_SIZE = 1600;

  private final Vector channels = new Vector();
  private Socket socket;
  private DataOutputStream out;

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
}
