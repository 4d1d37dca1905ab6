package com.dorvolio;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of text wrapped to a box, scrolled a line at a time.
 */
public final class TextPanel {

    private String text = "";
    private int x;
    private int y;
    private int width;
    private int height;
    // Extra pixels between lines
    private int spacing;
    /**
     * Every panel starts with the shared font, so setFont is only needed to draw in another one.
     */
    private Font font = GfxUtil.font;
    // The wrapped lines and the first one shown
    private Vector lines = new Vector();
    private int top;

    /**
     * Replaces the text and the box and wraps again, which also scrolls back to the first line.
     */
    public void setText(String text, int x, int y, int width, int height, int spacing) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.spacing = spacing;
        wrap();
    }

    public void setFont(Font font) {
        this.font = font;
        wrap();
    }

    public void scrollUp() {
        if (top > 0) {
            top--;
        }
    }

    public void scrollDown() {
        // Stops once the last line is inside the box, so scrolling never leaves empty rows below
        // the text.
        if (top + shown() < lines.size()) {
            top++;
        }
    }

    public void clear() {
        setText("", x, y, width, height, spacing);
    }

    /** Draws the lines that fit in the box, in black. */
    public void draw(Graphics g) {
        g.setFont(font);
        g.setColor(0);
        // Stops at the box's line count or at the last line, whichever comes first.
        for (int i = 0; i < shown() && top + i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(top + i), x, y + i * (font.getHeight() + spacing),
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    private int shown() {
        // Whole lines that fit: a height of 100 with an 18-pixel font and spacing 2 gives 5. Zero
        // if the box is lower than one line.
        return height / (font.getHeight() + spacing);
    }

    /** Breaks the text at each newline and wherever a line would be wider than the box. */
    private void wrap() {
        lines.removeAllElements();
        // Reset because the old offset could point past the end of the new lines.
        top = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else if (i > start && font.substringWidth(text, start, i + 1 - start) > width) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        // The rest is always added, so empty text gives one empty line and a trailing newline
        // gives an empty last line.
        lines.addElement(text.substring(start));
    }
}
