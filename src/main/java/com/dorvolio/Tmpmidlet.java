package com.dorvolio;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows the game canvas, and ends when the
 * game loop does.
 */
public final class Tmpmidlet extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause, so the canvas is made only once and resuming keeps
        // the game.
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Called by the game loop when it ends. */
    public void exitGame() {
        // notifyDestroyed does not call destroyApp itself, so it is called first.
        destroyApp(true);
        notifyDestroyed();
    }
}
