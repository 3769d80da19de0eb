package hob.tools;

/** An entry of a list; a copy of the list holds copies of its items. */
public class Item implements Cloneable
{
  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch (CloneNotSupportedException ex)
    {
      throw new InternalError(ex);
    }
  }
}
