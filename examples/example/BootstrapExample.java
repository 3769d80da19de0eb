/*
 * Example caller of app.tools.RuntimeBootstrap. It runs initPlatform on its arguments (so -hHOME
 * sets the home folder), then the job that its first argument names:
 *   platform                                  prints the platform fields
 *   resource NAME                             prints a resource's size and first line
 *   read FILE OFFSET LENGTH                   prints LENGTH bytes of FILE from OFFSET
 *   install NAME                              installs the native library that the resource
 *                                             hob/dlls/[arch/]NAME.hxml describes, prints the result
 *   direct HOST PORT LINE                     connects, runs SSL over the connection (hob.comm.sec),
 *                                             sends the line and prints the answer
 *   traced HOST PORT LINE                     the same, with the data traced to standard error
 *   proxy PROXY PROXYPORT LOGIN HOST PORT LINE  the same through an HTTP proxy, LOGIN user:password
 *   ssl HOST PORT LINE                        the same on a connection that hob.comm.sec opens
 * The SSL settings come from the system properties (SSLDIR, HOMEDIR, ...).
 */
package example;

import app.tools.RuntimeBootstrap;
import hob.tools.HobContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

public class BootstrapExample {

  public static void main (String[] args) throws Throwable {
    RuntimeBootstrap.initPlatform(args, null, null);
    int port = args.length > 2 ? Integer.parseInt(args[args[0].equals("proxy") ? 5 : 2]) : 0;
    switch (args[0]) {
    case "platform":
      System.out.println("osType " + RuntimeBootstrap.osType + ", osVersion " + RuntimeBootstrap.osVersion + ", archType " + RuntimeBootstrap.archType
          + ", javaVersion " + RuntimeBootstrap.javaVersion + ", vendorId " + RuntimeBootstrap.vendorId + ", webStartMode " + RuntimeBootstrap.webStartMode
          + ", homeDir " + RuntimeBootstrap.homeDir + ", programPath " + RuntimeBootstrap.programPath);
      break;
    case "resource":
      byte[] data = RuntimeBootstrap.loadResourceBytes(BootstrapExample.class, args[1]);
      System.out.println(data == null ? "not found" : data.length + " bytes: " + new String(data).split("\n")[0]);
      break;
    case "read":
      System.out.println(new String(RuntimeBootstrap.readFileBytes(args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]))));
      break;
    case "install":
      System.out.println("result " + RuntimeBootstrap.loadNativeLibrary(BootstrapExample.class, args[1], 4) + " (2 installed, 1 there already, -1 failed)");
      break;
    case "traced":
      HobContext.setFeature("tcptrace", "port=" + port);
      // and on as direct
    case "direct":
      talk(RuntimeBootstrap.connectSsl(RuntimeBootstrap.connectTraced(null, args[1], port), port, null), args[3]);
      break;
    case "proxy":
      Socket tunnel = RuntimeBootstrap.connectThroughProxy(args[1], Integer.parseInt(args[2]), args[4], port, args[3], null);
      talk(RuntimeBootstrap.connectSsl(tunnel, port, null), args[6]);
      break;
    case "ssl":
      talk(RuntimeBootstrap.connectSsl(args[1], port, null), args[3]);
      break;
    }
  }

  /** Sends the line and prints the line that comes back. */
  static void talk (Socket socket, String line) throws Exception {
    socket.getOutputStream().write((line + "\n").getBytes());
    System.out.println("answer: " + new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
    socket.close();
  }
}
