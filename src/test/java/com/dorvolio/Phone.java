package com.dorvolio;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the game started in MicroEmulator with no display, driven by
 * its keys as the phone hands them on.
 */
final class Phone {

    /**
     * MicroEmulator's codes for the arrows, fire and soft keys. Digit keys use their characters'
     * codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static Tmpmidlet midlet;
    GameCanvas canvas;

    /** The running game: the MIDlet once per test JVM, on its first screen's canvas. */
    static Phone start() throws Exception {
        // Kept static, so every test after the first reuses the running MIDlet.
        if (midlet == null) {
            Headless.main(new String[] {"--usesystemclassloader", "com.dorvolio.Tmpmidlet"});
            waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null);
            midlet = (Tmpmidlet) MIDletBridge.getCurrentMIDlet();
        }
        Phone phone = new Phone();
        // startApp runs on the emulator's thread, so the canvas may not be current yet.
        waitFor("the first canvas", () -> Display.getDisplay(midlet).getCurrent() instanceof GameCanvas);
        phone.canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        return phone;
    }

    /**
     * Starts the program again on the same phone, its record stores kept and
     * what a new run holds in memory cleared; the old loop is left idle.
     * Returns once the phone has shown the new canvas, before any key.
     */
    Phone restart() throws Exception {
        // The field is reached by reflection and reset; the record stores themselves are left.
        Field records = RecordStore2.class.getDeclaredField("stageRecords");
        records.setAccessible(true);
        records.set(null, new int[9][2]);
        GameScreen.wonChallenges = new boolean[2][27];
        GameScreen.campaignSlots = new boolean[3];
        GameScreen.isNewGame = new boolean[3];
        GameScreen.menuOpen = false;
        Field message = GameScreen.class.getDeclaredField("showMessage");
        message.setAccessible(true);
        message.set(null, false);
        GameCanvas.currentStage = 0;
        GameCanvas.heroDuel = false;
        Phone phone = new Phone();
        // A second canvas on the same MIDlet; the old one's loop stays idle.
        phone.canvas = new GameCanvas(midlet);
        Display.getDisplay(midlet).setCurrent(phone.canvas);
        // The phone shows the canvas from its event queue; what is queued after it runs once it is shown
        AtomicBoolean shown = new AtomicBoolean();
        // Runs only after the queued setCurrent has shown the canvas.
        Display.getDisplay(midlet).callSerially(() -> shown.set(true));
        waitFor("the canvas to be shown", shown::get);
        return phone;
    }

    /** A new run of the program on the main menu. */
    static Phone mainMenu() throws Exception {
        return start().restart().press(LEFT_SOFT);
    }

    /** Waits until the board takes keys. */
    Phone ready() throws Exception {
        // State 99 is the board; the intro has to end and the check display has to clear before
        // keys reach the board.
        waitFor("the board", () -> state() == 99 && game() != null && (Integer) get(game(), "introFrames") == 0
                && (Boolean) get(game(), "canDraw")
                && !(Boolean) get(game(), "checkActive"));
        return this;
    }

    /** Moves the cursor onto the board square, as the board is drawn, and presses fire. */
    Phone tap(int square) throws Exception {
        ready();
        // A flipped board is drawn mirrored, so the cursor goes to the mirrored square.
        int shown = GameScreen.flipped ? BoardIndex.mirror(square) : square;
        // Cursor coordinates are 0 to 8, the board's columns without the border of 3.
        while ((Integer) get(game(), "cursorX") != BoardIndex.colOf(shown) - 3) {
            press((Integer) get(game(), "cursorX") < BoardIndex.colOf(shown) - 3 ? RIGHT : LEFT);
        }
        while ((Integer) get(game(), "cursorY") != BoardIndex.rowOf(shown) - 3) {
            press((Integer) get(game(), "cursorY") < BoardIndex.rowOf(shown) - 3 ? DOWN : UP);
        }
        return press(FIRE);
    }

    /** Plays the move with the cursor: fire on its piece, then on its target. */
    Phone play(int move) throws Exception {
        return tap(BoardIndex.fromOf(move)).tap(BoardIndex.toOf(move));
    }

    /** Waits until the map has come to rest and takes keys. */
    Phone settled() throws Exception {
        waitFor("the map", () -> canvas.pieceArrived && canvas.mapArrivedX && canvas.mapArrivedY);
        return this;
    }

    BoardIndex board() throws Exception {
        return game().gameState.board;
    }

    int phase() throws Exception {
        return ((Integer) get(game(), "phase")).intValue();
    }

    /** Presses the keys one after another, each handled by the game loop before the next. */
    Phone press(int... keys) throws Exception {
        for (int key : keys) {
            canvas.keyPressed(key);
            // First wait until the loop takes the key, then until it has handled it. Waiting on
            // pressedKeys alone could pass before the key was taken.
            waitFor("the key to be taken", () -> ((Integer) get(canvas, "newPressedKeys")) == 0);
            waitFor("the key to be handled", () -> canvas.pressedKeys == 0);
        }
        return this;
    }

    /** Presses the digit keys of the text. */
    Phone type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            // The character widens to its code: '1' is 49, the MIDP code of the 1 key.
            press(digits.charAt(i));
        }
        return this;
    }

    int state() throws Exception {
        return ((Byte) get(canvas, "state")).intValue();
    }

    GameScreen game() throws Exception {
        return (GameScreen) get(canvas, "gameScreen");
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // Polls every 2 ms and fails after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(2);
        }
    }

    static Object get(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared by the object's own class, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
