/*
 * Example caller of the browser dialogs (hob.jwtclassic2): a window whose panel holds the server
 * browser (servers: OK and Cancel; add: Add, Add all and Cancel) or the published-application
 * browser (apps), against the stand-in load-balancing server (stubs/standin). Arguments: the kind,
 * then host:port (apps: the servers to query, else it broadcasts on its port field) and NAME=value
 * settings. It prints the code and the selection that the dialog reports and closes the window.
 * Broadcasts go to the address in the system property lb.broadcast, here 127.255.255.255 unless it
 * is given.
 */
package example;

import hob.awt.AppWindow;
import hob.awt.DialogListener;
import hob.hltc.AppEntry;
import hob.hltc.ServerEntry;
import hob.hltc.Settings;
import hob.jwtclassic2.PublicAppBrowserDialog;
import hob.jwtclassic2.ServerBrowserDialog;

import java.awt.EventQueue;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.JFrame;

public class BrowserDialogExample implements DialogListener {

  private final AppWindow window = new AppWindow("Browse");
  private ServerBrowserDialog servers;
  private PublicAppBrowserDialog apps;

  public void onResult (int code, Object context) {
    System.out.println("result " + code);
    if (servers != null && code == 0)
      print(servers.getSelectedServer());
    if (servers != null && code == 1)
      for (ServerEntry server : servers.getAllServers())
        print(server);
    AppEntry app = apps == null || code != 0 ? null : apps.getSelectedApplication();
    if (app != null)
      System.out.println("application " + app.getName() + " on " + app.getServer().getLabel());
    window.dispose();
    System.exit(0);
  }

  private static void print (ServerEntry server) {
    System.out.println("server " + server.getLabel() + " at " + server.getAddressText() + ", load " + server.load);
  }

  public static void main (String[] args) {
    if (System.getProperty("lb.broadcast") == null)
      System.setProperty("lb.broadcast", "127.255.255.255");
    Hashtable values = new Hashtable();
    Vector hosts = new Vector();
    for (int i = 1; i < args.length; i++) {
      String[] pair = args[i].split("=", 2);
      if (pair.length == 2)
        values.put(pair[0], pair[1]);
      else
        hosts.addElement(args[i]);
    }
    String[] names = new String[hosts.size()];
    int[] ports = new int[names.length];
    for (int i = 0; i < names.length; i++) {
      String[] hostPort = ((String) hosts.elementAt(i)).split(":");
      names[i] = hostPort[0];
      ports[i] = Integer.parseInt(hostPort[1]);
    }
    EventQueue.invokeLater(() -> {
      BrowserDialogExample example = new BrowserDialogExample();
      Settings settings = new Settings(values);
      if (args[0].equals("apps")) {
        example.apps = new PublicAppBrowserDialog(settings, example.window.getPanel(), "Center", example, null);
        example.apps.setServers(names.length == 0 ? null : names, names.length == 0 ? null : ports);
        example.apps.start();
      } else {
        example.servers = new ServerBrowserDialog(settings, args[0].equals("add"), example.window.getPanel(), "Center", example, null);
        example.servers.start();
      }
      example.window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      example.window.pack();
      example.window.setVisible(true);
    });
  }
}
