/*
 * Paints text wrapped to the component width. Explicit newlines split the text into paragraphs,
 * and each paragraph is wrapped at locale line breaks into the cached lines vector. Paint lays the
 * lines out lazily and then draws them, and a resize clears the cache so the next paint wraps
 * again.
 */
package app.tools;

import hob.tools.HobContext;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.text.BreakIterator;
import java.util.Vector;

public class WrappedLabel extends Component implements ComponentListener {
    String text;
    /**
     * Bit flags: clear 0x03 bits center each line horizontally, and clear 0x0C bits center the
     * block vertically; set bits keep that axis at the left or top.
     */
    int alignment;
    /**
     * Cache of wrapped lines; when it is empty, layout is redone on the next paint.
     */
    Vector lines;
    BreakIterator breakIterator;

    public WrappedLabel() { this(null); }

    public WrappedLabel(String text) { this(text, 0); }

    public WrappedLabel(String text, int alignment) {
        this.text = text;
        this.alignment = alignment;
        lines = new Vector();
        breakIterator = BreakIterator.getLineInstance(HobContext.getLocale());
        // Listens to itself so that a resize can drop the cached wrapping.
        addComponentListener(this);
    }

    public void paint(Graphics g) {
        Dimension d = getSize();
        g.setColor(getBackground());
        g.fillRect(0, 0, d.width, d.height);
        if (text == null)
            return;
        g.setColor(getForeground());
        g.setFont(getFont());
        FontMetrics fm = g.getFontMetrics();
        layoutLines(fm, d.width);
        int lineHeight = fm.getHeight();
        int sx, sy;
        int slines = lines.size();
        if ((alignment & 0x0C) == 0) { // vertically centered
            // With height 100 and three lines of 20 pixels, sy = (100-60)>>1 = 20; text taller
            // than the component is clamped to the top.
            sy = (d.height - (lineHeight * slines)) >> 1;
            if (sy < 0)
                sy = 0;
        }
        else
            sy = 0;
        // drawString takes a baseline, so the first line moves down by its height minus the
        // descent.
        sy += (lineHeight - fm.getDescent());
        int iLines = 0;
        String currLine;
        sx = 0;
        while (iLines < slines) {
            currLine = (String) lines.elementAt(iLines);
            if ((alignment & 0x03) == 0) { // horizontally centered
                sx = (d.width - fm.stringWidth(currLine)) >> 1;
                if (sx < 0)
                    sx = 0;
            }
            g.drawString(currLine, sx, sy + (iLines * lineHeight));
            iLines++;
        }
    }

    public boolean isFocusTraversable() { return false; }

    public void componentResized(ComponentEvent e) {
        // The old wrapping no longer matches the width; layoutLines rebuilds it on the next paint.
        lines.removeAllElements();
    }

    public void componentShown(ComponentEvent e) {}
    public void componentMoved(ComponentEvent e) {}
    public void componentHidden(ComponentEvent e) {}

    void layoutLines(FontMetrics fm, int width) {
        // Layout runs only while the cache is empty, that is after construction or a resize.
        if (lines.size() != 0) 
            return;
        if (text == null)
            return;
        int tlen = text.length();
        int i_text = 0;
        int nl = -1;
        String currLine;
        do {
            nl = text.indexOf('\n', i_text);
            if (nl == -1) {
                // Last paragraph, running to the end of the text; a trailing newline adds no empty
                // line because the loop stops once i_text reaches the length.
                currLine = (i_text == 0) ? text.trim() : text.substring(i_text).trim();
                i_text = tlen;
            }
            else {
                currLine = text.substring(i_text, nl).trim();
                i_text = nl + 1;
            }
            wrapLine(currLine, fm, width);
        }
        while (i_text < tlen);
    }

    void wrapLine(String currLine, FontMetrics fm, int width) {
        // A blank paragraph still takes a line, which keeps its vertical gap.
        if (currLine.length() == 0) {
            lines.addElement(currLine);
            return;
        }
        breakIterator.setText(currLine);
        int last_i;
        int i = breakIterator.first();
        last_i = i;
        int next = i; 
        // Breaks are added greedily while the trimmed text still fits
        // the width.
        while (i != BreakIterator.DONE) {
            // A new candidate break is fetched only after the previous one has been used.
            if (next == last_i )
                next = breakIterator.next();
            // The line grows greedily to the furthest break whose trimmed text fits the width.
            while ((next != BreakIterator.DONE) && (fm.stringWidth((currLine.substring(i, next)).trim()) <= width)) {
                last_i = next;
                next = breakIterator.next();
            }
            if (next == BreakIterator.DONE) {
                lines.addElement((currLine.substring(i)).trim());
                i = BreakIterator.DONE;
            }
            else {
                // No break fits, so one segment wider than the component is emitted whole and
                // overflows.
                if (i == last_i) {
                    lines.addElement((currLine.substring(i, next)).trim());
                    last_i = next;
                    i = next;
                }
                else {
                    // Text up to the last fitting break is emitted, and next stays as the
                    // candidate for the following line.
                    lines.addElement((currLine.substring(i, last_i)).trim());
                    i = last_i;
                }
            }
        }
    }

}
