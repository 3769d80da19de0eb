package hob.hltc;

/** How the session reaches the server picked. */
final class ConnectMode {

  private ConnectMode () {
  }

  /**
   * Deferred: through the gateway, which takes the pick as a connect request; the session's
   * connection then leads to the server.
   */
  static boolean isDeferred (Session session) {
    return session.getConnection() != null;
  }
}
