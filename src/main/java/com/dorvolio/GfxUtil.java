package com.dorvolio;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images, fonts and keys shared by the screens.
 */
public final class GfxUtil {

    /** Font of the labels and the save slots */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /** Font of the text panels */
    public static final Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    // Images loaded since the last clearCache, by name
    private static Hashtable cache = new Hashtable();

    /** Reads /name.png from the resources, once until the cache is cleared. */
    public static Image loadImage(String name) {
        Image image = (Image) cache.get(name);
        // A failed load is logged and not cached, so null comes back and the next call tries
        // again.
        if (image == null) {
            try {
                // Example: "board" reads "/board.png".
                image = Image.createImage(new StringBuffer("/").append(name).append(".png").toString());
                cache.put(name, image);
            } catch (IOException e) {
                logError(e);
            }
        }
        return image;
    }

    public static void clearCache() {
        cache.clear();
    }

    /** Draws a region of the image with its top-left corner at x, y. */
    public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform,
            int x, int y) {
        g.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a number left to right from x, each digit cut from a strip of the
     * ten digits 0..9, with the given gap between digits.
     */
    public static void drawNumber(Graphics g, Image digits, int digitWidth, int digitHeight, int gap, int value, int x,
            int y) {
        String text = String.valueOf(value);
        for (int i = 0; i < text.length(); i++) {
            // Digit d is cut from x = d * digitWidth. Example: 42 with width 8 and gap 1 draws '4'
            // from x 32 at x, and '2' from x 16 at x + 9.
            drawRegion(g, digits, (text.charAt(i) - '0') * digitWidth, 0, digitWidth, digitHeight, 0,
                    x + i * (digitWidth + gap), y);
        }
    }

    /**
     * The key's bit: up 1, down 2, left 4, right 8, fire 16, digit d 256 << d,
     * left soft key 1 << 20, right soft key 1 << 21; 0 for any other key.
     */
    public static int keyMask(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // KEY_NUM0..KEY_NUM9 are the codes of '0'..'9', one apart, so '5' gives 256 << 5 =
            // 8192. The digits take bits 8..17, and every key has its own bit, so masks can be
            // OR-ed.
            return 256 << (keyCode - Canvas.KEY_NUM0);
        }
        switch (keyCode) {
            // Only these seven negative codes are mapped; any other gives 0.
            case -1:
                return 1;
            case -2:
                return 2;
            case -3:
                return 4;
            case -4:
                return 8;
            case -5:
                return 16;
            case -6:
                return 1 << 20;
            case -7:
                return 1 << 21;
            default:
                return 0;
        }
    }

    public static void logError(Throwable e) {
        e.printStackTrace();
    }
}
