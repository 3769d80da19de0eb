/*
 * Example caller of hob.tools.CHM. It runs setSysParam on its arguments (so -pFOLDER sets the
 * installation folder, -hHOME the home folder), then the job that its first argument names:
 *   serial                                  writes a sample object as PropertyNode text, prints the
 *                                           text and the object read back from it
 *   proxy PROXY PROXYPORT LOGIN HOST PORT LINE  connects through an HTTP proxy (LOGIN user:password),
 *                                           runs SSL over the tunnel (hob.comm.sec), sends the line
 *                                           and prints the answer
 *   ssh SSHHOST SSHPORT USER KEYFILE HOST PORT LINE  the same through an SSH forwarding
 *   doc PAGE                                shows the help page www/help/PAGE of the installation
 *                                           folder in the browser
 *   error TEXT [window]                     the communication error message for TEXT (a code such as
 *                                           HSSL-RETCODE:-5, or a text), printed, or shown in a box
 *                                           over a window
 */
package example;

import app.tools.PropertyNode;
import hob.tools.CHM;
import hob.tools.jpkey.DefaultBrowser;

import java.awt.Frame;
import java.util.Hashtable;
import java.util.Vector;

public class ChmExample {

  public static class Address {
    public String city = "";
    public int zip;
  }

  public static class Person {
    public String name;
    public int age;
    public boolean member;
    public String phone = "none";
    public Address address;
    public Vector notes;

    public String toString () {
      return name + ", " + age + ", member " + member + ", phone " + phone + ", " + address.city + " " + address.zip + ", notes " + notes;
    }
  }

  public static void main (String[] args) throws Throwable {
    CHM.setSysParam(args, null);
    switch (args[0]) {
    case "serial":
      Person p = new Person();
      p.name = "Ann <Lee>";
      p.age = 41;
      p.member = true;
      p.phone = null;
      p.address = new Address();
      p.address.city = "Springfield";
      p.address.zip = 12345;
      p.notes = new Vector();
      p.notes.add("first");
      p.notes.add(null);
      p.notes.add(Integer.valueOf(3));
      PropertyNode pn = new PropertyNode("person");
      CHM.serial(pn, p);
      System.out.println("text: " + pn.encode());
      System.out.println("read back: " + CHM.deserial(new PropertyNode(pn.encode())));
      break;
    case "proxy":
      int port = Integer.parseInt(args[5]);
      BootstrapExample.talk(CHM.getSSLsock(CHM.getHTTPsock(args[1], Integer.parseInt(args[2]), args[4], port, args[3], null), port, null), args[6]);
      break;
    case "ssh":
      Hashtable info = new Hashtable();
      info.put("host", args[1]);
      info.put("port", args[2]);
      info.put("user", args[3]);
      info.put("identity", args[4]);
      info.put("target", args[5] + ":" + args[6]);
      BootstrapExample.talk(CHM.getSSLsock(CHM.getSSHsock(info), Integer.parseInt(args[6]), null), args[7]);
      break;
    case "doc":
      CHM.showDoc(CHM.getResourceBundle("hob.hlc.res.RcHlSet"), args[1]);
      if (DefaultBrowser.m_BrowserProcess != null)
        System.out.println("browser ended: " + DefaultBrowser.m_BrowserProcess.waitFor());
      break;
    case "error":
      Frame window = null;
      if (args.length > 2 && args[2].equals("window")) {
        window = new Frame("ChmExample");
        window.setSize(300, 200);
        window.setVisible(true);
      }
      CHM.showCommError(0, args[1], window);
      System.exit(0);
    }
  }
}
