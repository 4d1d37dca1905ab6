/*
 * Plays games against the computer through the emulated keys and inspects the board and the
 * screen's private fields: a move and its reply, a capture with check, the command menu's hint,
 * removal and undo, and the move limit. newGame reaches the board through main menu entry 0, mode
 * 1.
 */
package com.dorvolio;

import static com.dorvolio.BoardIndexTest.*;
import static com.dorvolio.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class GameTest {

    /** A game against the computer: main menu entry 0, mode 1. */
    static Phone newGame() throws Exception {
        return Phone.mainMenu().press(LEFT_SOFT, DOWN, LEFT_SOFT).ready();
    }

    /** The first square holding a piece of the side mask (8 red, 16 black) other than its king. */
    static int enemyPiece(BoardIndex board, int side) {
        int square = 0;
        // Has no upper bound, so the side must hold a piece other than its king; the test against
        // side + 1 skips the king.
        while ((board.cells[square] & side) == 0 || board.cells[square] == side + 1) {
            square++;
        }
        return square;
    }

    @Test
    public void playerMovesAndTheComputerAnswers() throws Exception {
        Phone phone = newGame();
        BoardIndex board = phone.board();
        assertFalse(GameScreen.flipped);
        byte[] opening = (byte[]) board.cells.clone();
        // A diagonal rook step is refused, so the board stays as it was and no reply comes.
        phone.play(move(0, 9, 1, 8));
        assertArrayEquals(opening, board.cells);
        // The cannon move is answered by the computer, hence two moves and red to move again.
        phone.play(move(7, 7, 4, 7));
        assertEquals(14, board.cells[sq(4, 7)]);
        assertEquals(2, board.moveCount);
        assertEquals(0, board.sideToMove);
    }

    @Test
    public void captureWithCheckCountsTheCheck() throws Exception {
        Phone phone = newGame();
        phone.board().load("4k4/9/9/4p4/9/4R4/9/9/9/3K5");
        // The rook takes the pawn and then checks the king at (4, 0) along the open file; & 15
        // drops the side bits from the cell.
        phone.play(move(4, 5, 4, 3));
        assertEquals(13, phone.board().cells[sq(4, 3)] & 15);
        assertEquals((byte) 1, get(phone.game(), "blackHitCount"));
        assertEquals(0, phone.board().sideToMove);
    }

    @Test
    public void commandMenuHintsRemovesAndUndoes() throws Exception {
        Phone phone = newGame();
        BoardIndex board = phone.board();
        // The hint stores a selectable move in lastMove without playing it.
        phone.press(RIGHT_SOFT, FIRE);
        int hint = (Integer) get(phone.game(), "lastMove");
        assertTrue(board.canSelect(hint));
        assertEquals(0, board.moveCount);

        phone.play(move(7, 7, 4, 7));
        int removed = enemyPiece(board, 16);
        byte piece = board.cells[removed];
        // Removing the tapped black piece uses one chance and leaves moveCount at 3 with red still
        // to move.
        phone.press(RIGHT_SOFT, DOWN, FIRE).tap(removed);
        assertEquals(0, board.cells[removed]);
        assertEquals(2, GameScreen.remainingChances);
        assertEquals(3, board.moveCount);
        assertEquals(0, board.sideToMove);

        phone.press(RIGHT_SOFT, DOWN, FIRE);
        assertEquals(piece, board.cells[removed]);
        assertEquals(2, board.moveCount);
        assertEquals(0, board.sideToMove);

        // Two more removals use up the chances, so the next request starts no picking and shows
        // message 0.
        phone.press(RIGHT_SOFT, DOWN, DOWN, FIRE).tap(enemyPiece(board, 16));
        phone.press(RIGHT_SOFT, FIRE).tap(enemyPiece(board, 16));
        assertEquals(0, GameScreen.remainingChances);
        phone.press(RIGHT_SOFT, FIRE);
        assertFalse((Boolean) get(phone.game(), "isPickingRemoval"));
        assertEquals((byte) 0, get(phone.game(), "messageIndex"));
        assertTrue((Boolean) get(phone.game(), "showMessage"));
    }

    @Test
    public void removalOfAnEarlierGameIsNotPutBackAfterARestart() throws Exception {
        // With RIGHT on the card the computer opens, so the player takes black and removes a red
        // piece.
        Phone phone = CampaignTest.map(0).press(FIRE).type("1").press(RIGHT, LEFT_SOFT).ready();
        BoardIndex board = phone.board();
        waitFor("the computer's opening", () -> board.moveCount == 1);
        phone.play(move(1, 2, 4, 2));
        int removed = enemyPiece(board, 8);
        phone.press(RIGHT_SOFT, DOWN, FIRE).tap(removed);
        assertEquals(0, board.cells[removed]);

        // Restart from the pause menu, then undo the second move of the new game
        phone.press(LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, FIRE).ready();
        waitFor("the computer's opening", () -> board.moveCount == 1);
        phone.play(move(1, 2, 4, 2));
        byte[] before = (byte[]) board.cells.clone();
        // The player's move and the computer's reply bring the count to 5; undo takes both back,
        // and the cells match the saved ones, so the red piece removed in the earlier game stays
        // gone.
        phone.play(move(7, 0, 6, 2));
        assertEquals(5, board.moveCount);
        phone.press(RIGHT_SOFT, DOWN, FIRE);
        assertArrayEquals(before, board.cells);
        assertEquals(3, board.moveCount);
        assertEquals(1, board.sideToMove);
    }

    @Test
    public void hundredMovesEndTheGameAndAnyKeyLeads() throws Exception {
        Phone phone = newGame();
        // Setting the count to 99 makes the next move the hundredth, which ends the game with
        // result 2.
        phone.board().moveCount = 99;
        phone.play(move(7, 7, 4, 7));
        assertEquals(3, phone.phase());
        assertEquals(2, phone.game().gameResult);
        phone.press(LEFT);
        assertEquals(3, phone.state());
    }
}
