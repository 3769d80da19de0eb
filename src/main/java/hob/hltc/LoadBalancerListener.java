package hob.hltc;

/** Told of a LoadBalancer's results, on the AWT event thread. */
public interface LoadBalancerListener {

  void onStatus (String message, String caption);

  void onError (LoadBalancer balancer, String message, Throwable ex);

  void onServer (LoadBalancer balancer, ServerEntry server);

  void onApplication (LoadBalancer balancer, AppEntry app);

  void onApplicationIcon (LoadBalancer balancer, AppEntry app);

  /** The run finished: 0 done, 1 a connect target was given, 2 error, 3 cancelled. */
  void onState (LoadBalancer balancer, int state);
}
