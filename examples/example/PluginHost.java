/*
 * Example host of hob.hltc.c_plugin: an applet in a frame whose parameters are the NAME=value
 * arguments. It starts the session with no virtual channels of its own, prints each state that the
 * listener gets (0 started, 1 connected, 2 stopped) and stops the session on Enter, or ends when the
 * session does. Broadcasts go to the address in the system property lb.broadcast, here
 * 127.255.255.255 unless it is given.
 */
package example;

import hob.hltc.c_plugin;
import hob.rdp.ca_virtualchannel;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

public class PluginHost {

  /** An applet whose parameters are these, with the current folder as its code and document base. */
  public static Applet applet (Properties parameters) throws IOException {
    URL here = new File(".").toURI().toURL();
    Applet applet = new Applet();
    applet.setStub(new AppletStub() {
      public boolean isActive () { return true; }
      public URL getDocumentBase () { return here; }
      public URL getCodeBase () { return here; }
      public String getParameter (String name) { return parameters.getProperty(name); }
      public AppletContext getAppletContext () { return null; }
      public void appletResize (int width, int height) { }
    });
    return applet;
  }

  public static void main (String[] args) throws Exception {
    if (System.getProperty("lb.broadcast") == null)
      System.setProperty("lb.broadcast", "127.255.255.255");
    Properties parameters = new Properties();
    for (String arg : args)
      parameters.setProperty(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
    Applet applet = applet(parameters);
    Frame frame = new Frame("session");
    frame.add(applet);
    frame.setSize(320, 240);
    frame.setVisible(true);
    CountDownLatch stopped = new CountDownLatch(1);
    c_plugin plugin = new c_plugin(applet, null, state -> {
      System.out.println("state " + state);
      if (state == 2)
        stopped.countDown();
    });
    plugin.start(null, null, applet, null, new ca_virtualchannel[0]);
    Thread enter = new Thread(() -> {
      try {
        System.in.read();
      } catch (Exception ex) {
      }
      plugin.stop();
    });
    enter.setDaemon(true);
    enter.start();
    stopped.await();
    System.exit(0);
  }
}
