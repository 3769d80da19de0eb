package hob.hltc;

/**
 * Base of the load balancer's wizard pages: it starts the query that the session's settings ask
 * for, puts the pick into the session, and hands the balancer's news on to the pages' own methods.
 */
abstract class BalancingPage implements LoadBalancerListener {

  /** The session, set when the page is about to show. */
  Session session;

  /**
   * Starts the session's query, by broadcast or through the gateway. mode: 0 the user picks, 3 the
   * page picks; the balancer runs by the session's settings either way.
   */
  void startQuery (int mode, WizardControl controller) {
    session.startQuery(this);
  }

  /** The address the server is reached at, as the server history keeps it. */
  String hostOf (ServerEntry server) {
    return server.hostAddress;
  }

  /** IPADDRESS and IPPORT lead to the server picked (with entry, its application); the history keeps it. */
  boolean applySelection (ServerEntry server, AppEntry entry, Session session, int menuIndex) {
    session.setServer(server);
    return true;
  }

  /** The page takes a new pick. */
  protected void reset () {
    setListEnabled(true);
  }

  /** For a page with a list: it takes picks while enabled. */
  protected void setListEnabled (boolean enabled) {
  }

  /** type 1: an error, 2: information, else a plain text. */
  protected abstract void showNotice (int type, String message);

  public abstract void showDialog (LoadBalancer balancer, String text, String caption);

  /** The run finished, with the states of LoadBalancerListener.onState. */
  public abstract void onStateChanged (LoadBalancer balancer, int stateCode);

  public void onServerAdded (LoadBalancer balancer, ServerEntry server) {
  }

  public void onEntryAdded (LoadBalancer balancer, AppEntry entry) {
  }

  //
  // The load balancer's listener
  //

  public void onStatus (String message, String caption) {
    showDialog(session.getLoadBalancer(), message, caption);
  }

  public void onError (LoadBalancer balancer, String message, Throwable ex) {
    showNotice(1, message);
  }

  public void onServer (LoadBalancer balancer, ServerEntry server) {
    onServerAdded(balancer, server);
  }

  public void onApplication (LoadBalancer balancer, AppEntry app) {
    onEntryAdded(balancer, app);
  }

  public void onApplicationIcon (LoadBalancer balancer, AppEntry app) {
  }

  public void onState (LoadBalancer balancer, int state) {
    onStateChanged(balancer, state);
  }
}
