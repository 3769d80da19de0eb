/*
 * Bundles two values fixed at construction so one method can return both, as
 * ByteUtils.parseColumns does.
 */
package hob.cuc;

/** Two values handed back together. */
public final class Pair {

  private final Object first;
  private final Object second;

  public Pair (Object first, Object second) {
    this.first = first;
    this.second = second;
  }

  public Object getFirst () {
    return first;
  }

  public Object getSecond () {
    return second;
  }
}
