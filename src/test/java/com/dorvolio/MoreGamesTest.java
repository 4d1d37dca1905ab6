/*
 * Opens main menu entry 3 and checks that LEFT_SOFT there ends the MIDlet and stops the canvas
 * loop, sending the key straight to keyPressed since press would wait forever.
 */
package com.dorvolio;

import static com.dorvolio.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MoreGamesTest {

    @Test
    public void moreGamesConfirmedEndsTheProgram() throws Exception {
        Phone phone = Phone.mainMenu().press(DOWN, DOWN, DOWN, LEFT_SOFT);
        assertEquals(20, phone.state());
        phone.canvas.keyPressed(LEFT_SOFT);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse((Boolean) get(phone.canvas, "running"));
    }
}
