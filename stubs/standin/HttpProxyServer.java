/*
 * Stand-in HTTP proxy for the proxy connections of hob.tools.CHM and app.tools.RuntimeBootstrap; a
 * proxy server cannot be had here. It binds 127.0.0.1 only and takes CONNECT requests to targets on
 * loopback: it connects to the target, answers 200 and relays both ways. With a login
 * ("user:password") set, a request without that Basic login gets 407; a target off loopback gets
 * 403, one that does not answer 502, another method 405.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class HttpProxyServer {

  private interface Loop {
    void run () throws IOException;
  }

  private final ServerSocket server;
  private final String login;

  /** port 0 takes a free one; login null: none asked. */
  public HttpProxyServer (int port, String login) throws IOException {
    server = new ServerSocket(port, 50, InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
    this.login = login;
    spawn(() -> {
      for (;;) {
        Socket c = server.accept();
        spawn(() -> serve(c));
      }
    });
  }

  public int getPort () {
    return server.getLocalPort();
  }

  public void close () throws IOException {
    server.close();
  }

  private void serve (Socket client) throws IOException {
    InputStream in = client.getInputStream();
    String request = readLine(in);
    String auth = null;
    for (String line = request; line.length() > 0; line = readLine(in))
      if (line.regionMatches(true, 0, "Proxy-Authorization:", 0, 20))
        auth = line.substring(20).trim();
    String[] words = request.split(" ");
    Socket target = null;
    String reply;
    if (words.length < 2 || !words[0].equals("CONNECT"))
      reply = "405 Method Not Allowed";
    else if (login != null && !("Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8))).equals(auth))
      reply = "407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"";
    else {
      int colon = words[1].lastIndexOf(':');
      InetAddress address = InetAddress.getByName(words[1].substring(0, colon));
      try {
        if (address.isLoopbackAddress())
          target = new Socket(address, Integer.parseInt(words[1].substring(colon + 1)));
        reply = (target == null) ? "403 Forbidden" : "200 Connection established";
      } catch (IOException ex) {
        reply = "502 Bad Gateway";
      }
    }
    System.out.println(request + " -> " + reply.split("\r")[0]);
    client.getOutputStream().write(("HTTP/1.0 " + reply + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    if (target == null) {
      client.close();
      return;
    }
    Socket t = target;
    spawn(() -> relay(t, client));
    relay(client, t);
  }

  /** Copies from one socket to the other until either ends, then closes both. */
  private static void relay (Socket from, Socket to) throws IOException {
    try {
      from.getInputStream().transferTo(to.getOutputStream());
    } finally {
      from.close();
      to.close();
    }
  }

  private static String readLine (InputStream in) throws IOException {
    StringBuilder s = new StringBuilder();
    for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
      if (c != '\r')
        s.append((char) c);
    return s.toString();
  }

  private void spawn (Loop loop) {
    Thread t = new Thread(() -> {
      try {
        loop.run();
      } catch (IOException ex) {
        // a closed connection or server ends its thread
      }
    }, "stand-in proxy");
    t.setDaemon(true);
    t.start();
  }

  /** Arguments: [-u user:password] [port] (none or 0: a free one). */
  public static void main (String[] args) throws Exception {
    int i = (args.length > 1 && args[0].equals("-u")) ? 2 : 0;
    HttpProxyServer proxy = new HttpProxyServer(i < args.length ? Integer.parseInt(args[i]) : 0, i == 2 ? args[1] : null);
    System.out.println("proxy on 127.0.0.1:" + proxy.getPort() + (i == 2 ? " with a login" : ""));
    Thread.currentThread().join();
  }
}
