/*
 * Visits the exit screen twice, backing out once and confirming the second time, and checks that
 * the final key ends the MIDlet and stops the canvas loop. The last key goes to keyPressed
 * directly, since press would wait on a loop that has stopped.
 */
package com.dorvolio;

import static com.dorvolio.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitAsksTwiceAndEndsTheProgram() throws Exception {
        Phone phone = Phone.mainMenu().press(UP, LEFT_SOFT, RIGHT_SOFT);
        assertEquals(3, phone.state());
        phone.press(UP, LEFT_SOFT, LEFT_SOFT);
        assertEquals(100, phone.state());
        phone.canvas.keyPressed(RIGHT_SOFT);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse((Boolean) get(phone.canvas, "running"));
    }
}
