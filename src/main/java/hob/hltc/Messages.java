/*
 * Load-balancer error texts looked up by id; get throws for any id other than 0.
 */
package hob.hltc;

/** Texts of the load balancer. */
final class Messages {

  static final int LB_ERROR_ONE = 0;
  static final String LB_ERROR_PREFIX = "Load balancing failed with error ";

  private static final String[] texts = {
    "No server is available for this request."
  };

  static String get (int id) {
    return texts[id];
  }
}
