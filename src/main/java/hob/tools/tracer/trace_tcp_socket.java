package hob.tools.tracer;

import hob.cuc.TraceInputStream;
import hob.cuc.TraceLog;
import hob.cuc.TraceOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A TCP connection whose data is traced: what is read and written is dumped to standard error
 * (received: 7, sent: 8). It opens the connection itself, or traces one handed over.
 */
public class trace_tcp_socket extends Socket {

	private final TraceLog log = new TraceLog(System.err);
	private final Socket handedOver;
	private InputStream in;
	private OutputStream out;

	public trace_tcp_socket(String host, int port) throws IOException {
		super(host, port);
		handedOver = null;
		log.write("TCP", "connected to " + host + ":" + port);
	}

	public trace_tcp_socket(Socket socket) {
		handedOver = socket;
		log.write("TCP", "tracing " + socket);
	}

	public synchronized InputStream getInputStream() throws IOException {
		if (in == null)
			in = new TraceInputStream((handedOver == null) ? super.getInputStream() : handedOver.getInputStream(), log, 7);
		return in;
	}

	public synchronized OutputStream getOutputStream() throws IOException {
		if (out == null)
			out = new TraceOutputStream((handedOver == null) ? super.getOutputStream() : handedOver.getOutputStream(), log, 8);
		return out;
	}

	public synchronized void close() throws IOException {
		if (handedOver != null)
			handedOver.close();
		super.close();
	}
}
