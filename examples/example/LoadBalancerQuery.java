/*
 * Example host of hob.hltc.LoadBalancer: runs one query against the stand-in load-balancing server
 * (stubs/standin) and prints what the listener gets, then the automatic choice (and its icon sizes
 * with -a). Arguments: [-a application] (-b port | host:port ...). Broadcasts go to the address in
 * the system property lb.broadcast, here 127.255.255.255 unless it is given.
 */
package example;

import hob.hltc.AppEntry;
import hob.hltc.LoadBalancer;
import hob.hltc.LoadBalancerListener;
import hob.hltc.ServerEntry;

import java.util.concurrent.CountDownLatch;

/**
 * Prints every listener callback and uses a latch so that main can block until the query (or a
 * later icon request) ends; whichever of onState or onApplicationIcon fires first releases the
 * current wait.
 */
public class LoadBalancerQuery implements LoadBalancerListener {

  /**
   * Volatile because main swaps in a fresh latch before the icon request while callbacks count it
   * down from another thread, since main itself is blocked in await.
   */
  private volatile CountDownLatch done = new CountDownLatch(1);

  public void onStatus (String message, String caption) {
    System.out.println("status: " + message);
  }

  public void onError (LoadBalancer balancer, String message, Throwable ex) {
    System.out.println("error: " + message);
  }

  public void onServer (LoadBalancer balancer, ServerEntry server) {
    System.out.println("server " + server.getLabel() + " at " + server.getAddressText() + ", load " + server.load);
  }

  public void onApplication (LoadBalancer balancer, AppEntry app) {
    System.out.println("application " + app.getName() + " on " + app.getServer().getLabel() + ", load " + app.getServer().load);
  }

  /**
   * Releases the second wait in main after requestIcon; a missing icon or mask array prints as 0
   * bytes.
   */
  public void onApplicationIcon (LoadBalancer balancer, AppEntry app) {
    System.out.println("icons of " + app.getName() + ": " + (app.iconData == null ? 0 : app.iconData.length)
      + " and " + (app.maskData == null ? 0 : app.maskData.length) + " bytes");
    done.countDown();
  }

  /**
   * Releases main's first wait once the query reports its final state.
   */
  public void onState (LoadBalancer balancer, int state) {
    System.out.println("finished with " + state);
    done.countDown();
  }

  public static void main (String[] args) throws Exception {
    if (System.getProperty("lb.broadcast") == null)
      System.setProperty("lb.broadcast", "127.255.255.255");
    LoadBalancer balancer = new LoadBalancer(10000, 1000, 2000, 1, 500, null);
    LoadBalancerQuery query = new LoadBalancerQuery();
    int i = 0;
    String app = null;
    // "-a" takes two arguments: (i += 2) - 1 moves i to 2 and reads args[1], so "-a calc -b 5000"
    // gives app "calc" and then finds "-b" at args[2].
    if (args.length > 1 && args[0].equals("-a"))
      balancer.setAppName(app = args[(i += 2) - 1]);
    // "-b" needs its port right after it; otherwise every remaining argument is read as host:port,
    // and each must contain a colon.
    if (args.length > i + 1 && args[i].equals("-b")) {
      balancer.startBroadcast(query, Integer.parseInt(args[i + 1]));
    } else {
      String[] hosts = new String[args.length - i];
      int[] ports = new int[hosts.length];
      for (int j = 0; j < hosts.length; j++) {
        String[] hostPort = args[i + j].split(":");
        hosts[j] = hostPort[0];
        ports[j] = Integer.parseInt(hostPort[1]);
      }
      balancer.startHosts(query, hosts, ports);
    }
    query.done.await();
    ServerEntry[] servers = balancer.getServers();
    if (app == null) {
      ServerEntry server = LoadBalancer.selectServer(servers);
      System.out.println("chosen: " + (server == null ? "none" : server.getLabel()));
    } else {
      AppEntry[] apps = new AppEntry[servers.length];
      // The apps array has one slot per server for collectApps to fill, and its result is passed
      // on to selectApp.
      AppEntry chosen = LoadBalancer.selectApp(apps, LoadBalancer.collectApps(servers, app, apps));
      System.out.println("chosen: " + (chosen == null ? "none" : chosen.getName() + " on " + chosen.getServer().getLabel()));
      if (chosen != null) {
        // The first latch is already at zero, so a new one is needed for main to wait for the icon
        // callback.
        query.done = new CountDownLatch(1);
        balancer.requestIcon(chosen);
        query.done.await();
      }
    }
    // Ends the JVM outright rather than waiting for the balancer to wind down.
    System.exit(0);
  }
}
