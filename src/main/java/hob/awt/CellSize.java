package hob.awt;

/** The size rule of a column or row of a form: its share of the room left, its minimum and the gap after it. */
public class CellSize {

  public final float weight;
  public final int minimum;
  public final int gap;

  public CellSize (float weight, int minimum, int gap) {
    this.weight = weight;
    this.minimum = minimum;
    this.gap = gap;
  }
}
