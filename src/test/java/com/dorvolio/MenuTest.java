/*
 * Walks the first screen and the main menu through the emulated keys, checking the canvas's state
 * numbers, the animation switch and the help panel's wrapped lines read by reflection.
 */
package com.dorvolio;

import static com.dorvolio.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class MenuTest {

    @Test
    public void firstScreenSwitchesAnimationAndLeadsToTheMainMenu() throws Exception {
        // restart gives a new canvas on its first screen, where LEFT and RIGHT each switch
        // animation and LEFT_SOFT goes on to the main menu.
        Phone phone = Phone.start().restart();
        assertEquals(16, phone.state());
        boolean animation = phone.canvas.animationOn;
        phone.press(LEFT);
        assertEquals(!animation, phone.canvas.animationOn);
        phone.press(RIGHT, LEFT_SOFT);
        assertEquals(animation, phone.canvas.animationOn);
        assertEquals(3, phone.state());
    }

    @Test
    public void eachMainMenuEntryOpensItsScreenAndItsSoftKeyLeadsBack() throws Exception {
        Phone phone = Phone.mainMenu();
        // entry, its screen, the key back
        int[][] entries = {{0, 10, RIGHT_SOFT}, {1, 8, RIGHT_SOFT}, {2, 19, RIGHT_SOFT}, {3, 20, RIGHT_SOFT},
            {4, 16, LEFT_SOFT}, {5, 5, RIGHT_SOFT}, {6, 100, RIGHT_SOFT}};
        for (int[] entry : entries) {
            for (int i = 0; i < entry[0]; i++) {
                phone.press(DOWN);
            }
            phone.press(LEFT_SOFT);
            assertEquals("entry " + entry[0], entry[1], phone.state());
            phone.press(entry[2]);
            assertEquals("back from entry " + entry[0], 3, phone.state());
        }
        // UP then FIRE opens state 100 as well.
        phone.press(UP, FIRE);
        assertEquals(100, phone.state());
    }

    @Test
    public void helpShowsTheKeysAndTurnsToItsSecondPage() throws Exception {
        Phone phone = Phone.mainMenu().press(UP, UP, LEFT_SOFT);
        assertEquals(5, phone.state());
        // The help panel's wrapped lines, a Vector, are read from its private lines field.
        Vector lines = (Vector) get(get(phone.canvas, "helpPanel"), "lines");
        assertTrue(lines.size() >= 7);
        assertTrue(((String) lines.elementAt(0)).startsWith("2\u952e"));
        // RIGHT and LEFT turn the help between pages 0 and 1.
        phone.press(RIGHT);
        assertEquals(1, get(phone.canvas, "pageIndex"));
        phone.press(LEFT);
        assertEquals(0, get(phone.canvas, "pageIndex"));
    }

    @Test
    public void settingsFromTheMainMenuSwitchAnimation() throws Exception {
        Phone phone = Phone.mainMenu().press(DOWN, DOWN, DOWN, DOWN, LEFT_SOFT);
        boolean animation = phone.canvas.animationOn;
        phone.press(RIGHT);
        assertEquals(!animation, phone.canvas.animationOn);
        phone.press(LEFT_SOFT);
        assertEquals(3, phone.state());
    }
}
