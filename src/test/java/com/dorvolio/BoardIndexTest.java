/*
 * Checks BoardIndex's rules on small positions loaded from row strings, black's edge first: each
 * piece's moves through canSelect, then play, check and mate, take-back, repetition scoring,
 * handicap setup and the numbered endgames. The helpers turn 0-based columns and rows into board
 * squares and moves, so every position and move here is written in board coordinates. Several
 * tests change cells or sideToMove directly after load to build a case the string cannot express.
 */
package com.dorvolio;

import static org.junit.Assert.*;

import org.junit.Test;

public class BoardIndexTest {

    /** The square of column 0..8 and row 0..9, row 0 at black's edge. */
    static int sq(int col, int row) {
        // Squares sit three cells in from the array's edge on both axes, so column 0, row 0 is
        // squareAt(3, 3); Phone.tap takes the same 3 off when it moves the cursor.
        return BoardIndex.squareAt(col + 3, row + 3);
    }

    static int move(int fromCol, int fromRow, int toCol, int toRow) {
        return BoardIndex.moveTo(sq(fromCol, fromRow), sq(toCol, toRow));
    }

    static BoardIndex board(String rows) {
        BoardIndex board = new BoardIndex();
        board.load(rows);
        return board;
    }

    static int count(BoardIndex board, int side) {
        int pieces = 0;
        // Scans all 256 cells, so the cell array must hold at least that many; a cell counts when
        // it carries the side's mask bit, the king included, which is why a full setup gives 16.
        for (int square = 0; square < 256; square++) {
            if ((board.cells[square] & BoardIndex.sideMask(side)) != 0) {
                pieces++;
            }
        }
        return pieces;
    }

    @Test
    public void kingAndAdvisorStepInsideThePalace() {
        // The red king on column 3 of its back row may step forward, but not sideways out of the
        // palace to column 2 nor diagonally; the advisor beside it moves only diagonally.
        BoardIndex board = board("5k3/9/9/9/9/9/9/9/9/3KA4");
        assertTrue(board.canSelect(move(3, 9, 3, 8)));
        assertFalse(board.canSelect(move(3, 9, 2, 9)));
        assertFalse(board.canSelect(move(3, 9, 4, 8)));
        assertTrue(board.canSelect(move(4, 9, 5, 8)));
        assertFalse(board.canSelect(move(4, 9, 4, 8)));
        // With the advisor on the palace's edge at (5, 8), the diagonal to (6, 7) would leave the
        // palace.
        board.load("5k3/9/9/9/9/9/9/9/5A3/3K5");
        assertFalse(board.canSelect(move(5, 8, 6, 7)));
    }

    @Test
    public void elephantNeedsAnEmptyEyeAndStaysOnItsHalf() {
        // The elephant at (2, 5) jumps two squares diagonally within rows 5 to 9; (4, 3) lies
        // across the river.
        BoardIndex board = board("5k3/9/9/9/9/2B6/9/9/9/3K5");
        assertTrue(board.canSelect(move(2, 5, 4, 7)));
        assertTrue(board.canSelect(move(2, 5, 0, 7)));
        assertFalse(board.canSelect(move(2, 5, 4, 3)));
        // Fills (3, 6), the midpoint of the jump from (2, 5) to (4, 7), which then blocks it.
        board.cells[sq(3, 6)] = 15;
        assertFalse(board.canSelect(move(2, 5, 4, 7)));
    }

    @Test
    public void knightIsStoppedByItsLeg() {
        // The pawn at (4, 4) sits on the leg of both forward jumps to row 3, while the leg squares
        // (3, 5) and (4, 6) of the other two jumps are empty; (5, 6) is no knight move at all.
        BoardIndex board = board("5k3/9/9/9/4P4/4N4/9/9/9/3K5");
        assertFalse(board.canSelect(move(4, 5, 3, 3)));
        assertFalse(board.canSelect(move(4, 5, 5, 3)));
        assertTrue(board.canSelect(move(4, 5, 2, 4)));
        assertTrue(board.canSelect(move(4, 5, 5, 7)));
        assertFalse(board.canSelect(move(4, 5, 5, 6)));
    }

    @Test
    public void rookSlidesUpToThePieceItMeets() {
        // The red pawn at (0, 6) stops the rook on the file and the red king at (3, 9) stops it on
        // the back row; once the pawn is cleared the rook reaches the black pawn at (0, 0).
        BoardIndex board = board("p4k3/9/9/9/9/9/P8/9/9/R2K5");
        assertTrue(board.canSelect(move(0, 9, 0, 7)));
        assertFalse(board.canSelect(move(0, 9, 0, 6)));
        assertFalse(board.canSelect(move(0, 9, 0, 5)));
        assertTrue(board.canSelect(move(0, 9, 2, 9)));
        assertFalse(board.canSelect(move(0, 9, 4, 9)));
        board.cells[sq(0, 6)] = 0;
        assertTrue(board.canSelect(move(0, 9, 0, 0)));
    }

    @Test
    public void cannonTakesOnlyOverOneScreen() {
        // From (0, 9) the cannon moves quietly only up to its own pawn at (0, 6), captures (0, 3)
        // over that one screen, and cannot take (0, 0) behind two screens.
        BoardIndex board = board("p4k3/9/9/p8/9/9/P8/9/9/C2K5");
        assertFalse(board.canSelect(move(0, 9, 0, 6)));
        assertTrue(board.canSelect(move(0, 9, 0, 7)));
        assertTrue(board.canSelect(move(0, 9, 0, 3)));
        assertFalse(board.canSelect(move(0, 9, 0, 5)));
        assertFalse(board.canSelect(move(0, 9, 0, 0)));
    }

    @Test
    public void pawnGoesSidewaysOnlyAcrossTheRiver() {
        // The pawn at (4, 6) is still on red's half, so only its forward step is allowed; the one
        // at (4, 4) has crossed and may go sideways or forward, never back.
        BoardIndex board = board("5k3/9/9/9/4P4/9/4P4/9/9/3K5");
        assertTrue(board.canSelect(move(4, 6, 4, 5)));
        assertFalse(board.canSelect(move(4, 6, 3, 6)));
        assertTrue(board.canSelect(move(4, 4, 3, 4)));
        assertTrue(board.canSelect(move(4, 4, 4, 3)));
        assertFalse(board.canSelect(move(4, 4, 4, 5)));
        // With black to move, the same red pawn cannot be selected at all.
        board.sideToMove = 1;
        assertFalse(board.canSelect(move(4, 4, 4, 3)));
    }

    @Test
    public void playRefusesToExposeTheKingAndLeavesTheBoard() {
        // The red rook on file 4 shields its king from the black rook at (4, 0); leaving the file
        // is refused with cells and turn untouched, while taking the black rook is played and
        // counted.
        BoardIndex board = board("3kr4/9/9/9/9/4R4/9/9/9/4K4");
        byte[] before = (byte[]) board.cells.clone();
        assertFalse(board.play(move(4, 5, 0, 5)));
        assertArrayEquals(before, board.cells);
        assertEquals(0, board.sideToMove);
        assertTrue(board.play(move(4, 5, 4, 0)));
        assertEquals(1, board.moveCount);
        // Facing kings: the last piece between them may not leave the file
        board = board("4k4/9/9/9/9/4R4/9/9/9/4K4");
        assertFalse(board.play(move(4, 5, 0, 5)));
        assertTrue(board.play(move(4, 5, 4, 1)));
    }

    @Test
    public void checkAndMate() {
        // With black to move, the rook on row 0 checks and the rook on row 1 covers every step of
        // the king, so it is mate; removing that second rook leaves check but an escape.
        BoardIndex board = board("R3k4/R8/9/9/9/9/9/9/9/3K5");
        board.sideToMove = 1;
        assertTrue(board.isCheck());
        assertTrue(board.isOver());
        board.cells[sq(0, 1)] = 0;
        assertTrue(board.isCheck());
        assertFalse(board.isOver());
        // Rebuilds the full start position, which has neither check nor an ended game.
        board.setup(0, 0, 0, false);
        assertFalse(board.isCheck());
        assertFalse(board.isOver());
    }

    @Test
    public void takeBackUndoesAMoveAndPassTurnOnlyHandsOverTheTurn() {
        // Red plays a cannon to the centre and black a knight; two take-backs restore the opening
        // cells, side and count, and a third with no moves left keeps the count at 0.
        BoardIndex board = new BoardIndex();
        board.setup(0, 0, 0, false);
        byte[] opening = (byte[]) board.cells.clone();
        assertTrue(board.play(move(7, 7, 4, 7)));
        assertTrue(board.play(move(7, 0, 6, 2)));
        board.takeBack();
        board.takeBack();
        assertArrayEquals(opening, board.cells);
        assertEquals(0, board.sideToMove);
        assertEquals(0, board.moveCount);
        board.takeBack();
        assertEquals(0, board.moveCount);
        board.passTurn();
        assertEquals(1, board.sideToMove);
        assertArrayEquals(opening, board.cells);
    }

    @Test
    public void thirdRepetitionLosesForTheSideThatKeptChecking() {
        // The red rook checks from (0, 0) or (0, 1) in turn while the black king shuffles between
        // (4, 0) and (4, 1); (i + 3) % 4 starts the cycle with the king's reply.
        BoardIndex board = board("4k4/9/R8/9/9/9/9/9/9/3K5");
        int[] cycle = {move(0, 0, 0, 1), move(4, 1, 4, 0), move(0, 1, 0, 0), move(4, 0, 4, 1)};
        assertTrue(board.play(move(0, 2, 0, 0)));
        for (int i = 0; i < 8; i++) {
            assertEquals("after move " + (i + 2), 0, board.repetition(3));
            assertTrue(board.play(cycle[(i + 3) % 4]));
        }
        // The checked side is to move and wins
        assertTrue(board.repetition(3) > 0);
        assertEquals(1000, board.repetitionScore(board.repetition(3)));
        // Three more moves make twelve in all, putting red, the checking side, to move.
        assertTrue(board.play(cycle[3]));
        assertTrue(board.play(cycle[0]));
        assertTrue(board.play(cycle[1]));
        // The checking side is to move at its third repetition and loses
        assertEquals(-1000, board.repetitionScore(board.repetition(3)));
    }

    @Test
    public void thirdRepetitionWithoutChecksIsEven() {
        // Both rooks shuffle between columns 0 and 1 along their back rows without giving check,
        // so after eight moves the start position has come back without any side to blame.
        BoardIndex board = board("r2k5/9/9/9/9/9/9/9/9/R3K4");
        int[] cycle = {move(0, 9, 1, 9), move(0, 0, 1, 0), move(1, 9, 0, 9), move(1, 0, 0, 0)};
        for (int i = 0; i < 8; i++) {
            assertEquals(0, board.repetition(3));
            assertTrue(board.play(cycle[i % 4]));
        }
        assertEquals(0, board.repetitionScore(board.repetition(3)));
        assertTrue(board.repetition(3) > 0);
    }

    /**
     * Handicaps 1 and 2 clear (0, 9), (1, 9) and (7, 9) from red's back row, keep (8, 9) and the
     * piece at (1, 7), and leave black all 16 pieces; the true flag leaves red 7 pieces with (4,
     * 6) emptied.
     */
    @Test
    public void setupTakesTheHandicapFromRed() {
        BoardIndex board = new BoardIndex();
        board.setup(0, 0, 0, false);
        assertEquals(16, count(board, 0));
        assertEquals(16, count(board, 1));
        board.setup(1, 2, 0, false);
        assertEquals(0, board.cells[sq(0, 9)]);
        assertEquals(13, board.cells[sq(8, 9)]);
        assertEquals(0, board.cells[sq(1, 9)]);
        assertEquals(0, board.cells[sq(7, 9)]);
        assertEquals(14, board.cells[sq(1, 7)]);
        assertEquals(16, count(board, 1));
        board.setup(0, 0, 0, true);
        assertEquals(7, count(board, 0));
        assertEquals(15, board.cells[sq(0, 6)]);
        assertEquals(0, board.cells[sq(4, 6)]);
        assertEquals(11, board.cells[sq(2, 9)]);
    }

    @Test
    public void everyEndgameIsLegalAndRedMates() {
        // Each of the 27 endgames loads with its id, red to move, black not in check, and a red
        // mate within 3 moves that Mate.in finds by full search.
        for (int id = 0; id < 27; id++) {
            BoardIndex board = new BoardIndex();
            board.load(id);
            assertEquals(id, board.endgame);
            assertEquals(0, board.sideToMove);
            assertFalse("endgame " + id, board.attacked(1));
            assertTrue("endgame " + id, Mate.in(board, 3) != 0);
        }
    }
}
