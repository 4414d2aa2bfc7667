package com.sensiblemobiles.TrickyCup;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box of text wrapped at word breaks to its width, drawn in the colour and font already set.
 */
public class TextBox {

    private int x;
    private int y;
    private int width;
    private int height;
    private String text = "";

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** Sets the clip to the box, which the caller sets back. */
    public void paint(Graphics g) {
        Font font = g.getFont();
        // Lines below the box are still drawn but clipped away; nothing counts them against
        // height.
        g.setClip(x, y, width, height);
        int lineY = y;
        int start = 0;
        // Empty text draws nothing.
        while (start < text.length()) {
            int end = start;
            int next = text.indexOf(' ', start);
            // take words while the line still fits; a word wider than the box stands alone
            while (true) {
                int wordEnd = next < 0 ? text.length() : next;
                // The first word of a line is always taken, even when wider than the box; without
                // end > start a long word would never be taken and the loop would not end.
                if (end > start && font.substringWidth(text, start, wordEnd - start) > width) {
                    break;
                }
                end = wordEnd;
                if (next < 0) {
                    break;
                }
                next = text.indexOf(' ', next + 1);
            }
            g.drawSubstring(text, start, end - start, x, lineY, Graphics.TOP | Graphics.LEFT);
            lineY += font.getHeight();
            // The + 1 steps over the single space that ended the line; after the last word start
            // passes the end and the loop stops.
            start = end + 1;
        }
    }
}
