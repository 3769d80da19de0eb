package hob.rdp;

import hob.cuc.RdpMessage;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A virtual channel of an RDP session. The host hands instances to the session; its engine offers
 * them to the server by name and options, calls open once the connection is up, receive for each
 * chunk that comes in and close when the connection ends. A channel sends whole messages; the
 * engine cuts them into chunks.
 */
public abstract class ca_virtualchannel {
    private final String name;
    private final int options;
    private volatile OutputStream out;
    private byte[] message;
    private int received;

    protected ca_virtualchannel(final String name, final int options) {
        this.name = name;
        this.options = options;
    }

    public String getName() {
        return this.name;
    }

    public int getOptions() {
        return this.options;
    }

    /** The engine: out takes one message for each write. */
    public final void open(final OutputStream out, final String server) {
        this.out = out;
        this.event_connected(server);
    }

    /** The engine: a chunk of a message; flags 1 first chunk, 2 last chunk. */
    public final void receive(final byte[] buffer, final int offset, final int length, final int total, final int flags) {
        this.data_received(buffer, offset, length, total, flags);
    }

    /** The engine: the connection ends. */
    public final void close() {
        this.event_disconnecting();
        this.out = null;
        this.event_disconnected();
    }

    protected void event_connected(final String server) {
    }

    protected void event_disconnecting() {
    }

    protected void event_disconnected() {
    }

    /** length bytes of a message of total bytes; flags as in receive. */
    protected abstract int data_received(byte[] buffer, int offset, int length, int total, int flags);

    /**
     * Collects the chunks of a message (the receive thread calls it with each) and hands the whole
     * message to handlePdu once the last one is in. The engine here sends no compressed chunks.
     */
    protected int processData(final int id, final byte[] data, final int offset, final int length, final int total,
                              final boolean first, final boolean last, final boolean compressed) {
        if (first) {
            this.message = new byte[total];
            this.received = 0;
        }
        System.arraycopy(data, offset, this.message, this.received, length);
        this.received += length;
        return last ? this.handlePdu(new RdpMessage(this.message, 0, this.received), true) : 0;
    }

    /** A whole message that processData collected. */
    protected int handlePdu(final RdpMessage message, final boolean last) {
        return 0;
    }

    /** Work that the channel queued for a worker thread. */
    public void processAsyncQueue(final int kind, final Object arg) {
    }

    public boolean can_send() {
        return this.out != null;
    }

    /** Sends size bytes as one message; nothing is sent while the channel is closed. */
    public void sendVcData(final byte[] data, final int offset, final int size, final int flags) {
        final OutputStream out = this.out;
        if (out == null) {
            return;
        }
        try {
            out.write(data, offset, size);
        }
        catch (IOException ex) {
            // the engine ends the session when its connection fails
        }
    }

    public void sendMessage(final byte[] data, final int offset, final int length) {
        this.sendVcData(data, offset, length, 0);
    }
}
