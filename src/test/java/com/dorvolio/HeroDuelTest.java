/*
 * Covers two-player hero duels, both sides moved by the same keys: turns alternate with no
 * computer reply, undo waits for the other player's consent, and resigning or repeated checks end
 * the game. duel reaches the board through main menu entry 1.
 */
package com.dorvolio;

import static com.dorvolio.BoardIndexTest.*;
import static com.dorvolio.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class HeroDuelTest {

    /** Hero duel: main menu entry 1, then its options' left soft key. */
    static Phone duel() throws Exception {
        return Phone.mainMenu().press(DOWN, LEFT_SOFT, LEFT_SOFT).ready();
    }

    @Test
    public void twoPlayersMoveInTurn() throws Exception {
        Phone phone = duel();
        BoardIndex board = phone.board();
        phone.play(move(7, 7, 4, 7));
        assertEquals(1, board.sideToMove);
        assertEquals(1, board.moveCount);
        phone.play(move(7, 2, 4, 2));
        assertEquals(0, board.sideToMove);
        assertEquals(2, board.moveCount);
    }

    @Test
    public void undoAsksTheOtherPlayer() throws Exception {
        Phone phone = duel();
        BoardIndex board = phone.board();
        phone.play(move(7, 7, 4, 7)).play(move(7, 2, 4, 2)).play(move(7, 9, 6, 7));
        // The third command entry asks for undo; RIGHT_SOFT declines, so all three moves stay.
        phone.press(RIGHT_SOFT, DOWN, DOWN, FIRE);
        assertTrue((Boolean) get(phone.game(), "askingUndo"));
        phone.press(RIGHT_SOFT);
        assertEquals(3, board.moveCount);
        // Asked again and accepted with LEFT_SOFT, two moves are taken back, leaving one move and
        // black to move.
        phone.press(RIGHT_SOFT, FIRE, LEFT_SOFT);
        assertEquals(1, board.moveCount);
        assertEquals(1, board.sideToMove);
        // With two moves or fewer there is nothing to ask for
        phone.press(RIGHT_SOFT, FIRE);
        assertFalse((Boolean) get(phone.game(), "askingUndo"));
        assertEquals((byte) 1, get(phone.game(), "messageIndex"));
    }

    @Test
    public void resignEndsTheGameAgainstTheSideToMove() throws Exception {
        Phone phone = duel();
        phone.play(move(7, 7, 4, 7));
        // Black, to move, resigns, so the game ends with result 1.
        phone.press(RIGHT_SOFT, DOWN, FIRE);
        assertEquals(3, phone.phase());
        assertEquals(1, phone.game().gameResult);
        phone.press(FIRE);
        assertEquals(3, phone.state());
    }

    @Test
    public void positionRepeatedByChecksEndsTheGameAgainstTheChecker() throws Exception {
        Phone phone = duel();
        // Red's rook checks from (0, 0) or (0, 1) while the black king shuffles, until the
        // repeated position ends the game with result 2.
        phone.board().load("4k4/9/R8/9/9/9/9/9/9/3K5");
        phone.play(move(0, 2, 0, 0));
        int[] cycle = {move(4, 0, 4, 1), move(0, 0, 0, 1), move(4, 1, 4, 0), move(0, 1, 0, 0)};
        for (int i = 0; i < 8; i++) {
            assertEquals(0, phone.phase());
            phone.play(cycle[i % 4]);
        }
        assertEquals(3, phone.phase());
        assertEquals(2, phone.game().gameResult);
    }
}
