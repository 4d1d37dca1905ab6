/*
 * Checks that a game saved into a numbered slot comes back the same after a restart, for a hero
 * duel and for a campaign endgame. saveAndLeave uses key presses to save from the pause menu and
 * expects state 3. load restarts the phone, expects state 19 on the load list, steps down to the
 * slot and waits until the game is ready. Each test copies the board cells before saving and
 * compares them after loading, along with turn and campaign fields.
 */
package com.dorvolio;

import static com.dorvolio.BoardIndexTest.*;
import static com.dorvolio.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest {

    /** Saves the game from the pause menu into slot 1..3, then leaves to the main menu. */
    static void saveAndLeave(Phone phone, int slot) throws Exception {
        phone.press(LEFT_SOFT, DOWN, FIRE);
        // Slot 1 needs no DOWN press, and slot n needs n-1, so slot 2 presses DOWN once.
        for (int i = 1; i < slot; i++) {
            phone.press(DOWN);
        }
        phone.press(FIRE, RIGHT_SOFT, DOWN, DOWN, DOWN, DOWN, FIRE, LEFT_SOFT);
        assertEquals(3, phone.state());
    }

    /** Restarts the program and loads slot 1..3 from main menu entry 2. */
    static Phone load(Phone phone, int slot) throws Exception {
        Phone again = phone.restart().press(LEFT_SOFT, DOWN, DOWN, LEFT_SOFT);
        assertEquals(19, again.state());
        for (int i = 1; i < slot; i++) {
            again.press(DOWN);
        }
        return again.press(FIRE).ready();
    }

    @Test
    public void gameSavedInASlotLoadsBackAfterARestartAndSavesAgain() throws Exception {
        Phone phone = HeroDuelTest.duel().play(move(7, 7, 4, 7));
        // The copy keeps the expected cells fixed while the live board goes on changing.
        byte[] saved = (byte[]) phone.board().cells.clone();
        saveAndLeave(phone, 2);
        phone.press(DOWN, DOWN, LEFT_SOFT);
        RecordStore2 records = (RecordStore2) get(phone.canvas, "records");
        // Records are zero-based, so slot 2 sets index 1, and slot 3 (index 2) must still be
        // unused.
        assertTrue(records.used[1]);
        assertFalse(records.used[2]);
        assertTrue(records.heroDuels[1]);

        phone = load(phone, 2);
        assertTrue(phone.canvas.loadedGame);
        assertTrue(GameCanvas.heroDuel);
        assertArrayEquals(saved, phone.board().cells);
        assertEquals(1, phone.board().sideToMove);

        phone.play(move(7, 2, 4, 2));
        saved = (byte[]) phone.board().cells.clone();
        saveAndLeave(phone, 3);
        phone = load(phone, 3);
        assertArrayEquals(saved, phone.board().cells);
        // One more move after loading passes the turn, so side 0 is now to move.
        assertEquals(0, phone.board().sideToMove);
    }

    @Test
    public void campaignEndgameSavedLoadsBackAsOne() throws Exception {
        Phone phone = CampaignTest.map(1).press(FIRE).type("3").ready();
        assertEquals(11, phone.game().endgameId);
        int removed = GameTest.enemyPiece(phone.board(), 16);
        phone.press(RIGHT_SOFT, FIRE).tap(removed);
        byte[] saved = (byte[]) phone.board().cells.clone();
        saveAndLeave(phone, 1);
        assertEquals(1, RecordStore2.getStageRecord(2)[0]);

        phone = load(phone, 1);
        assertEquals(11, phone.game().endgameId);
        assertEquals(2, phone.game().campaignStage);
        assertEquals(1, phone.canvas.chapter);
        assertEquals(2, phone.game().opponentIndex);
        assertEquals(2, GameScreen.remainingChances);
        // Slot 1 maps to index 0 of both campaign arrays.
        assertTrue(GameScreen.campaignSlots[0]);
        assertFalse(GameScreen.isNewGame[0]);
        assertFalse(GameCanvas.heroDuel);
        assertArrayEquals(saved, phone.board().cells);
        // Stage 2's record is still 1, so loading the game does not change it.
        assertEquals(1, RecordStore2.getStageRecord(2)[0]);
    }
}
