/*
 * Holds a labelled text range with its index and line bounds; clone makes a shallow copy of the
 * fields.
 */
package app.tools;

public class Span implements Cloneable {
    public String label; 
    public int startIndex;
    public int endIndex;
    public String text;
    public int startLine;
    public int endLine;

    public Object clone() {
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
