/*
 * Drives the campaign through the emulated phone: map opens a chapter's map from the main menu,
 * and mate plays out an endgame with Mate's search against the computer's replies. The tests check
 * which challenges and stage records are marked won or counted and that they outlive
 * Phone.restart, which clears the in-memory copies. Screens are checked by the canvas's state
 * numbers, so each press sequence depends on the menu order.
 */
package com.dorvolio;

import static com.dorvolio.BoardIndexTest.*;
import static com.dorvolio.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class CampaignTest {

    /** The map of the chapter: main menu entry 0, mode 0, the story skipped, the chapter chosen. */
    static Phone map(int chapter) throws Exception {
        Phone phone = Phone.mainMenu().press(LEFT_SOFT);
        assertEquals(10, phone.state());
        phone.press(FIRE);
        assertEquals(14, phone.state());
        // Three fire presses step past the story to the chapter chooser.
        phone.press(FIRE, FIRE, FIRE);
        assertEquals(15, phone.state());
        // Each RIGHT moves to the next chapter, so map(2) presses twice.
        for (int i = 0; i < chapter; i++) {
            phone.press(RIGHT);
        }
        phone.press(FIRE);
        assertEquals(13, phone.state());
        assertEquals(chapter, phone.canvas.chapter);
        // The map animates after the choice, and keys are taken only once it rests.
        return phone.settled();
    }

    /** Plays the mate of the endgame on the board against the computer's replies. */
    static void mate(Phone phone) throws Exception {
        // Searches afresh on each pass, since the computer's reply has changed the position, until
        // phase 3 ends the game; a position with no mate in 3 fails the test.
        while (phone.phase() != 3) {
            int move = Mate.in(phone.board(), 3);
            assertTrue(move != 0);
            phone.play(move);
        }
    }

    @Test
    public void endgameOfTheLastChapterWonIsMarkedAndKept() throws Exception {
        Phone phone = map(2);
        assertEquals(5, GameCanvas.currentStage);
        // RIGHT and LEFT walk from stage 5 to 6 and back, so FIRE enters stage 5's endgame.
        phone.press(RIGHT).settled();
        assertEquals(6, GameCanvas.currentStage);
        phone.press(LEFT).settled().press(FIRE);
        assertEquals(12, phone.state());
        phone.press(RIGHT_SOFT).settled().press(FIRE).type("3").ready();
        assertEquals(23, phone.game().endgameId);
        mate(phone);
        assertEquals(1, phone.game().gameResult);
        assertTrue(GameScreen.wonChallenges[0][23]);
        phone.press(FIRE);
        assertEquals(3, phone.state());
        // restart replaces wonChallenges with a fresh array, so the true value afterwards must be
        // read back by the new canvas from what the phone's record store kept.
        phone.restart();
        assertTrue(GameScreen.wonChallenges[0][23]);
        assertFalse(GameScreen.wonChallenges[1][23]);
    }

    @Test
    public void storyEndedByItselfAfterAHeroDuelLeadsToTheChapterStage() throws Exception {
        Phone phone = HeroDuelTest.duel();
        // Quits the duel through the pause menu's sixth entry back to the main menu, then opens
        // the campaign's story.
        phone.press(LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, LEFT_SOFT);
        assertEquals(3, phone.state());
        phone.press(FIRE, FIRE);
        assertEquals(14, phone.state());
        waitFor("the story's last page", () -> (Byte) get(phone.canvas, "introPage") == 2);
        waitFor("the story to end", () -> phone.state() != 14);
        // The story may end on the chapter chooser or go straight on; in the first case RIGHT and
        // FIRE pick the next chapter, and either way the stage reached is 2.
        if (phone.state() == 15) {
            phone.press(RIGHT, FIRE);
        }
        phone.settled().press(FIRE);
        assertEquals(12, phone.state());
        assertEquals(2, GameCanvas.currentStage);
    }

    @Test
    public void newGameWonByTheComputersRepeatedChecksIsMarkedAndKept() throws Exception {
        Phone phone = map(0).press(FIRE).type("1").press(LEFT_SOFT).ready();
        BoardIndex board = phone.board();
        // Black king at (4, 0), black rook at (0, 8), red king at (3, 8).
        board.load("4k4/9/9/9/9/9/9/9/r2K5/9");
        // The black rook checks on every move, the red king steps back and forth
        int[] cycle = {move(3, 8, 3, 9), move(0, 8, 0, 9), move(3, 9, 3, 8), move(0, 9, 0, 8)};
        for (int i = 0; i < 8; i++) {
            // These eight moves go straight to the board, bypassing the screen, so only the ninth,
            // played through the screen, meets the repetition check that ends the game for the
            // player.
            assertTrue(board.play(cycle[i % 4]));
        }
        phone.play(cycle[0]);
        assertEquals(3, phone.phase());
        assertEquals(1, phone.game().gameResult);
        assertTrue(GameScreen.wonChallenges[1][0]);
        phone.restart();
        assertTrue(GameScreen.wonChallenges[1][0]);
    }

    @Test
    public void newGameFromTheCardTakesItsOptionsAndIsCounted() throws Exception {
        Phone phone = map(0).press(FIRE).type("1");
        assertEquals(8, phone.state());
        // Computer first, normal strength, nine pieces given up
        phone.press(RIGHT, DOWN, DOWN, RIGHT, DOWN, RIGHT, LEFT_SOFT).ready();
        waitFor("the computer's opening", () -> phone.board().moveCount == 1);
        assertTrue(GameScreen.flipped);
        assertEquals(7, count(phone.board(), 0));
        assertEquals(0, phone.game().campaignStage);
        assertEquals(-1, phone.game().endgameId);

        // Restart, then back to the main menu, from the pause menu
        phone.press(LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(1, RecordStore2.getStageRecord(0)[0]);
        phone.ready();
        waitFor("the computer's opening", () -> phone.board().moveCount == 1);
        phone.press(LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, LEFT_SOFT);
        assertEquals(3, phone.state());
        assertEquals(2, RecordStore2.getStageRecord(0)[0]);
        assertEquals(0, RecordStore2.getStageRecord(0)[1]);

        // The card's options come back after a restart, read from what was stored.
        Phone again = phone.restart();
        assertTrue(again.canvas.computerFirst);
        assertEquals(1, get(again.canvas, "handicapMode"));
        assertEquals(1, again.canvas.phoneLevel);
        assertEquals(2, RecordStore2.getStageRecord(0)[0]);
    }
}
