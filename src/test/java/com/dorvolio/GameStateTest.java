/*
 * Checks the computer's search in GameState: think(level) leaves its choice in pendingMove and
 * must restore the board, and the tests play that move to see it mate, capture or force a mate.
 */
package com.dorvolio;

import static com.dorvolio.BoardIndexTest.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class GameStateTest {

    static GameState state(String rows) {
        GameState state = new GameState();
        state.board = board(rows);
        return state;
    }

    @Test
    public void thinkMatesInOneAndLeavesTheBoardAsItWas() {
        GameState state = state("4k4/R8/9/9/9/9/9/9/9/1R1K5");
        byte[] before = (byte[]) state.board.cells.clone();
        state.think(0);
        assertArrayEquals(before, state.board.cells);
        assertEquals(0, state.board.sideToMove);
        assertTrue(state.board.play(state.pendingMove));
        assertTrue(state.board.isOver());
    }

    @Test
    public void thinkTakesAnUndefendedRook() {
        GameState state = state("5k3/9/9/9/4r4/9/9/4R4/9/3K5");
        state.board.sideToMove = 1;
        state.think(0);
        // The black rook takes the red rook straight down file 4.
        assertEquals(move(4, 4, 4, 7), state.pendingMove);
    }

    @Test
    public void hardLevelSeesAMateInTwo() {
        GameState state = new GameState();
        state.board = new BoardIndex();
        state.board.load(0);
        state.think(2);
        assertTrue(state.board.play(state.pendingMove));
        // Whatever black answers, red then mates at once
        int[] replies = new int[128];
        // play refuses replies that would leave black's king attacked, so only legal replies are
        // checked, each undone by takeBack before the next.
        int count = state.board.generate(replies);
        for (int i = 0; i < count; i++) {
            if (state.board.play(replies[i])) {
                assertTrue(Mate.in(state.board, 1) != 0);
                state.board.takeBack();
            }
        }
    }
}
