/*
 * Runs one game of a board game on a 240 by 320 canvas. drawFrame paints the header, board,
 * pieces, overlays and animations each frame, and handleInput turns held keys into cursor moves,
 * piece selection, menu actions, piece removal and undo. A player move goes through playerMove,
 * then computerTurn asks GameState to think and plays its pendingMove, and checkGameOver settles
 * the result after each side. The input side sets flags such as attackAnimating, deleteAnimating
 * and checkActive, then busy-waits with repaint() until drawFrame's animation steps clear them.
 * Board squares are indexes into gameState.board.cells, while the cursor and hint grid use screen
 * columns 0-8 and rows 0-9, mirrored when flipped is set.
 */
package com.dorvolio;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main gameplay screen. Draws the board, pieces, menus, and handles all
 * user interaction during a game.
 */
public final class GameScreen {

    // ── Fields ───────────────────────────────────────────────────────────────

    /** 游戏核心 Game core. */
    public GameState gameState;

    /**
     * Screen column 0-8 and row 0-9 of the cursor. handleInput wraps them, and a board square is
     * made with squareAt(cursorX + 3, cursorY + 3), mirrored when the board is flipped.
     */
    private int cursorX;   // 光标列 Cursor column
    private int cursorY;   // 光标行 Cursor row

    /**
     * Board index of the held piece, 0 when none is held. It is set when the player picks a piece
     * of the side to move and cleared by a successful playerMove.
     */
    private int heldSquare;     // square of the piece picked up by the player

    /**
     * Piece removals left in this game. resetGame sets 3 and each removal takes one; at 0 the
     * remove command shows message 0 instead. Being static, it is shared by every GameScreen.
     */
    public static byte remainingChances;

    /**
     * Encoded move whose from and to squares get the selected marker, 0 when none. It holds either
     * the last move played or the move a hint suggested.
     */
    private int lastMove;  // last move played, highlighted on the board
    public int gameResult;   // 游戏结果 1 = player won, 2 = opponent won

    private int savedX;
    private int boardTop;    // 棋盘顶部 Board top y
    /**
     * computerTurn sets 1 after playing, and selection input is ignored at 2. At 0, in a game that
     * was not loaded and on a flipped board, drawFrame starts the computer's opening move.
     */
    private int phase;       // game phase, 3 = game over
    private byte phaseTimer;

    /** Owning canvas */
    GameCanvas game;
    private Image cachedImage = null;

    /** 翻转 Whether the board is drawn flipped */
    public static boolean flipped = false;

    /**
     * Search level passed to gameState.think, copied from the canvas in the constructor.
     */
    public int level = 0;

    /** 菜单 Whether the pause menu is shown */
    public static boolean menuOpen = false;

    /** 棋谱界面 Whether the records screen is shown */
    private boolean recordsOpen;

    // ── 存档系统 Save system ────────────────────────────────────────────────

    /** Challenge index used when no endgame is played (-1 = none) */
    public int campaignStage = -1;

    /** Number of computer turns */
    private int computerMoves = 0;

    /** Whether a move has been made that can be taken back */
    public static boolean newMoveMade = false;

    /** Whether it is a new game rather than an endgame, not read in this class */
    private boolean newGame = false;

    /** Portrait index of the left player (0-8) */
    private int playerIndex = 0;

    /** 对手方索引 Opponent portrait index (0-8) */
    public int opponentIndex = 0;

    /**
     * Save slots built over gameState; the records screen lists them and saves into them.
     */
    private RecordStore2 recordStore;

    /**
     * Used only to pick the portrait indexes in the constructor.
     */
    private Random random = new Random();

    // ── 提示格 Hint squares ─────────────────────────────────────────────────

    /** 走子提示格 Hint squares (indexed [col][row]) */
    private int[][] moveHints = new int[9][10];

    private boolean needRedraw = true;

    /** Id of the endgame position loaded, -1 for a normal game */
    public int endgameId = -1;

    /**
     * Gives the screen-shake offsets of the check animation, each in -2..2 because nextInt() % 3
     * keeps the sign.
     */
    private Random rng = new Random();

    /**
     * True when an endgame or a current stage opened this screen. It selects the chapter portrait
     * and name strips instead of the random ones.
     */
    private boolean inCampaign;

    /** 背景索引 Background index */
    private byte backgroundIndex;

    /** 选择棋子闪烁计时器 Selection blink timer */
    private byte selectionBlink;

    /**
     * Cleared while the entrance animation runs and set once it ends. handleInput ignores
     * everything past the message and undo prompts until it is true.
     */
    private boolean canDraw;

    // ── 进入动画 Entrance animation ─────────────────────────────────────────

    /** 进入动画帧数 Frames remaining in entrance animation */
    private int introFrames = 35;

    /** Blink counter for the removal marker */
    private byte attackBlinkFrame;

    /** Marker frame (0/1 blink, 2 = over a removable piece) */
    private byte blinkCounter;

    /**
     * Set in two-player mode while the opponent is asked to allow an undo; handleInput then reads
     * only the two answer keys.
     */
    private boolean askingUndo;

    /**
     * Index into messages of the text drawn while showMessage is set.
     */
    private byte messageIndex;

    /** 游戏中提示文字 Messages: "used three times, use again next game", "you can only undo after you have moved" */
    private String[] messages = { "已使用三次，请下局再使用", "只有您下子之后，方可悔棋" };

    /**
     * Keeps messages[messageIndex] on screen until key code 3407647 clears it.
     */
    private static boolean showMessage;

    /**
     * Frame 0-4 of the command menu pointer animation.
     */
    private byte commandFrame;

    /** Capture effect frame */
    private byte fireEffectFrame;

    /** 将军动画计时 Check animation timer */
    private byte checkFrame;

    /** Whether each save slot holds a 独霸天下 game */
    public static boolean[] campaignSlots = new boolean[3];

    /** Whether each 独霸天下 save slot is a new game rather than an endgame */
    public static boolean[] isNewGame = new boolean[3];

    /**
     * Selected row, shared by the pause menu (0-6) and the records screen (0-2). Moving from one
     * screen to the other resets it.
     */
    private int menuSelection = 0;

    /** Check counter shown on the red king (capped at 10) */
    private byte redHitCount;
    /** Check counter shown on the black king (capped at 10) */
    private byte blackHitCount;

    private byte redFireFrame;
    private byte blackFireFrame;

    /**
     * Offset added to the background position during the check animation; reset to 0 when it ends.
     */
    private int shakeX;
    private int shakeY;
    /** Blink counter for the picked-up piece */
    private int heldPieceBlink;

    /** Effect animation position */
    private int effectX;
    /** Effect animation position */
    private int effectY;

    /**
     * Starts at -30, and the game-over banner steps it up toward -28. drawFrame shows the
     * game-over menu once it is 0 or more, and 0 and 1 then pick the row.
     */
    private int menuSlide = 0; // game-over menu selection, negative until the menu is shown

    /**
     * Set by the last played move when its target square held a piece. computerTurn reads it to
     * choose the capture delay.
     */
    private boolean isCapture;

    /** Capture animation playing flag */
    private boolean attackAnimating;

    /** Piece removal animation playing flag */
    private boolean deleteAnimating;

    /**
     * Removal log kept as String triples: moveCount after the removal's passTurn, the cleared
     * square, and the piece code that stood there. Undo reads the last triple at size() - 3, - 2
     * and - 1, so the length must stay a multiple of three.
     */
    private Vector moveHistory = new Vector();

    /**
     * Screen column and row of the latest hint square computed while listing a held piece's moves.
     */
    private int targetCol = -1;
    private int targetRow = -1;

    /** Whether the highlighted move blinks (after a hint) */
    private boolean selectionBlinking;

    /** Whether the check animation is playing */
    private boolean checkActive;

    /**
     * Board index of the held piece, which drawPieces draws blinking. It is -1 at start and set to
     * 0 by the menu actions and by each new selection.
     */
    private int selectedFrom = -1;

    /** Challenges won: [0] = endgames, [1] = new games, indexed by challenge + 9 * chapter */
    public static boolean[][] wonChallenges = new boolean[2][27];

    /**
     * True while the three-entry command menu is open. It replaces the board input, and the
     * command button is hidden.
     */
    private boolean inCommandMenu;

    /** 命令选择: 0 = hint, 1 = remove an enemy piece (resign in two-player mode), 2 = undo */
    private byte commandIndex;

    /** Whether the player is choosing an enemy piece to remove */
    private boolean isPickingRemoval;

    /**
     * Copy of the cursor kept while computerTurn moves the cursor to the computer's target square;
     * it is restored after the 500 ms pause.
     */
    private int savedCursorX;
    private int savedCursorY;

    /** 棋子图像 Piece images (24 entries, indexed by piece code) */
    private static Image[] pieceImages = new Image[24];

    /**
     * Image name per piece code, read by the static block. The index is the byte stored in cells,
     * so only codes 9-15 and 17-23 get an image.
     */
    private static final String[] pieceImageNames = {
        null, null, null, null,
        null, null, null, null, null,
        "rk", "ra", "rb", "rn", "rr", "rc", "rp", null,
        "bk", "ba", "bb", "bn", "br", "bc", "bp"
    };

    /**
     * Sets up a game for the canvas. gameId is an endgame id or -1, and board, when not null,
     * replaces the cells after resetGame and skips the entrance animation. Each screen gets its
     * own GameState, BoardIndex and RecordStore2.
     */
    public GameScreen(GameCanvas canvas, int gameId, boolean newGame, byte[] board) {

        game = canvas;
        endgameId = gameId;
        this.newGame = newGame;
        // A free game, with no endgame and no current stage, draws both portraits at random;
        // otherwise the opponent portrait is the current stage. Math.abs(nextInt() % 9) gives 0-8,
        // and a match is rerolled only once, so the two can still be equal.
        if (endgameId == -1 && GameCanvas.currentStage == -1) {
            inCampaign = false;
            playerIndex = Math.abs(random.nextInt() % 9);
            opponentIndex = Math.abs(random.nextInt() % 9);
            if (playerIndex == opponentIndex) {
                playerIndex = Math.abs(random.nextInt() % 9);
            }
        } else {
            opponentIndex = GameCanvas.currentStage;
            inCampaign = true;
            playerIndex = Math.abs(random.nextInt() % 9);
            if (playerIndex == opponentIndex) {
                playerIndex = Math.abs(random.nextInt() % 9);
            }
        }

        // Endgames are shown unflipped. Other games flip when the computer moves first, which
        // later makes drawFrame start the computer's turn.
        if (endgameId != -1) {
            flipped = false;
        } else {
            flipped = game.computerFirst;
        }

        level = game.phoneLevel;

        gameState = new GameState();
        gameState.board = new BoardIndex();
        recordStore = new RecordStore2(gameState);
        // resetGame sets up or loads the position into gameState.board, so the board must exist
        // before this call.
        resetGame();
        // The given array replaces the cells after the setup. Array assignment shares the caller's
        // array rather than copying it.
        if (board != null) {
            introFrames = 0;
            gameState.board.cells = board;
        }
    }

    /**
     * Returns the game to its start: a setup with the canvas handicap options for a free game, or
     * the endgame position by id. It also clears the hit counts, the removal log, the cursor,
     * phase, result and menus, and restarts the 35-frame entrance animation. The pause menu and
     * the game-over menu call it to restart.
     */
    private void resetGame() {
        backgroundIndex = 1;
        redHitCount = 0;
        blackHitCount = 0;
        // Each game allows 3 piece removals, none of an earlier game can be undone, and undo stays
        // disabled until a move is made.
        remainingChances = 3;
        computerMoves = 0;
        newMoveMade = false;
        moveHistory.removeAllElements();
        if (endgameId == -1) {
            gameState.board.setup(game.handicapRooks, game.handicapKnights, game.handicapCannons, game.nineHandicap);
        } else {
            gameState.board.load(endgameId);
        }

        // The cursor and its saved copy both start at column 7, row 7.
        savedCursorY = 7;
        savedCursorX = 7;
        cursorY = 7;
        cursorX = 7;
        lastMove = 0;
        heldSquare = 0;
        savedX = 0;
        // The board starts 26 pixels down; every row is 28 pixels high and every column 27 pixels
        // wide.
        boardTop = 26;
        phase = 0;
        phaseTimer = 0;
        needRedraw = true;

        introFrames = 35;

        menuOpen = false;
        menuSelection = 0;
        // -30 keeps the game-over menu hidden, since drawFrame shows it only at 0 or more.
        menuSlide = -30;

        gameResult = 0;
    }

    /**
     * Main draw method for the gameplay screen.
     * Draws: background, game-over menu or board, pieces, hints, cursor, effects, menus.
     *
     * @param g graphics context for the current frame
     */
    protected final void drawFrame(Graphics g) {

        // Once menuSlide reaches 0, the game-over menu replaces the whole frame.
        if (menuSlide >= 0) {
            drawGameOverMenu(
                    g
                    );
            return;
        }

        g.setColor(208, 159, 110);
        g.fillRect(0, 0, 240, 320);

        // 绘制背景 Draw the background
        GfxUtil.drawRegion(
                g, GfxUtil.loadImage(
                        "bobg" + String.valueOf(backgroundIndex)), 0, 0, GfxUtil.loadImage(
                                "bobg" + String.valueOf(backgroundIndex)).getWidth(), GfxUtil.loadImage(
                                        "bobg" + String.valueOf(backgroundIndex)).getHeight(),

                                        0, (240 - GfxUtil.loadImage(
                                                "bobg" + String.valueOf(backgroundIndex)).getWidth()) / 2 + game.slideOffset + 240
                                                + shakeX, 5 + shakeY
                );

        g.setColor(255, 255, 0);

        // Left portrait: a random cell of the three-column gametx sheet in free games, or the
        // chapter's column of gametx02 otherwise. Cells are 31 by 29 pixels apart, so portrait 5
        // is cut at (62, 29).
        if (inCampaign == false) {

            GfxUtil.drawRegion(
                    g, GfxUtil.loadImage("gametx"),
                    playerIndex % 3 * 31, playerIndex / 3 * 29, 32, 30, 0, 252 + game.slideOffset + 6, 8
                    );

        } else {
            GfxUtil.drawRegion(
                    g, GfxUtil.loadImage("gametx02"),
                    game.chapter * 31, 0, 32, 30, 0, 252 + game.slideOffset + 6, 8
                    );
        }

        // The right portrait is the opponent's cell of gametx in every mode.
        GfxUtil.drawRegion(
                g, GfxUtil.loadImage("gametx"), opponentIndex % 3 * 31, opponentIndex / 3 * 29, 32,
                30, 0, 423 + game.slideOffset + 6, 8
                );

        // The loser's portrait is drawn again from the grey sheet: the opponent's when gameResult
        // is 1, the player's when it is 2.
        if (gameResult == 1) {
            GfxUtil
            .drawRegion(
                    g, GfxUtil.loadImage("gametxgray"), opponentIndex % 3 * 31,
                    opponentIndex / 3 * 29, 32, 30, 0, 423 + game.slideOffset + 6, 8
                    );
        } else if (gameResult == 2) {
            GfxUtil
            .drawRegion(
                    g, GfxUtil.loadImage("gametxgray"), playerIndex % 3 * 31, playerIndex / 3 * 29,
                    32, 30, 0, 252 + game.slideOffset + 6, 8
                    );
        }
        if (inCampaign == false) {

            GfxUtil.drawRegion(
                    g, GfxUtil.loadImage("name1"), 0, 0, GfxUtil.loadImage("name1").getWidth(),
                    GfxUtil.loadImage("name1").getHeight(), 0, 295 + game.slideOffset + 6, 11
                    );
        } else {
            // The chapter name strip has three rows, one per chapter, each a third of the image
            // height.
            GfxUtil
            .drawRegion(
                    g, GfxUtil.loadImage("mingzi"), 0, GfxUtil.loadImage("mingzi").getHeight() / 3
                    * game.chapter, GfxUtil.loadImage("mingzi").getWidth(), GfxUtil.loadImage(
                            "mingzi").getHeight() / 3, 0, 295 + game.slideOffset + 6,
                            11
                    );
        }

        // In two-player mode the right name also uses name1; otherwise it is the opponent's
        // 16-pixel row of name.
        if (GameCanvas.heroDuel == true) {

            GfxUtil
            .drawRegion(
                    g, GfxUtil.loadImage("name1"), 0, 0, GfxUtil.loadImage("name1").getWidth(),
                    GfxUtil.loadImage("name1").getHeight(), 0, 370 + game.slideOffset + 6, 11
                    );
        } else {
            GfxUtil.drawRegion(
                    g, GfxUtil.loadImage("name"), 0, (16 * opponentIndex), 43, 16, 0, 370 + game.slideOffset + 6, 11
                    );
        }
        // Bottom-left frame and its button.
        g.drawImage(
                GfxUtil.loadImage("kuang"), 0 + game.slideOffset + 240, 320 - GfxUtil.loadImage("kuang").getHeight(),
                0
                );
        GfxUtil.drawRegion(
                g, GfxUtil.loadImage("cd"), 0, 0, 26, 13, 0, 12 + game.slideOffset + 240, 303
                );

        // Command menu button, hidden while the command menu is open
        if (inCommandMenu == false) {
            g.drawImage(
                    GfxUtil.loadImage("kuang"), 240 - GfxUtil.loadImage("kuang").getWidth() + game.slideOffset + 240,
                    320 - GfxUtil.loadImage("kuang").getHeight(), 0
                    );
            GfxUtil.drawRegion(
                    g, GfxUtil.loadImage("cd"), 0, 13, 26, 13, 0, 203 + game.slideOffset + 240, 303
                    );
        }

        // While introFrames counts down from 35, only the pieces are drawn and input stays
        // blocked. Below 25, with the slide at -240, the st sprite changes frame every 4 frames
        // and moves 6 pixels per step. For example, introFrames 24 draws frame 0 at x 107, and 20
        // draws frame 1 at x 101.
        if (introFrames != 0) {
            canDraw = false;
            drawPieces(g);

            if (introFrames < 25 && game.slideOffset == -240) {
                GfxUtil.drawRegion(
                        g, GfxUtil.loadImage("st"), (introFrames / 4 % 2) * 67, 0, 67, 49, 0, 71 + (introFrames / 4) * 6, 128
                        );
            }
            introFrames--;
            return;
        }

        canDraw = true;

        // The opening computer move of a flipped one-player game starts from the draw loop.
        // computerTurn sets phase to 1, so this runs once per game; a loaded game skips it.
        if (phase == 0 && game.loadedGame == false) {
            phaseTimer = 0;

            if (flipped == true && GameCanvas.heroDuel == false) {

                computerTurn();
                return;
            }
        }

        drawPieces(g);

        // Hint squares are stored in screen coordinates, so they are drawn without mirroring.
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 10; row++) {
                if (moveHints[col][row] == 1) {
                    g.drawImage(
                            GfxUtil.loadImage("tishi"), 0 + (col * 27), boardTop + (row * 28), Graphics.TOP | Graphics.LEFT
                            );
                }
            }
        }

        drawCommandMenu(g);

        int fromSquare = 0;
        int toSquare = 0;
        int drawX;
        int drawY;

        // The last or hinted move marks both of its squares; otherwise the held piece's square
        // gets selected2. When a hint set selectionBlinking, selectionBlink counts 1-9 then 0 and
        // the marker hides only at 9, one frame in ten.
        if (lastMove > 0) {

            fromSquare = BoardIndex.fromOf(lastMove);
            toSquare = BoardIndex.toOf(lastMove);

            if (selectionBlinking == true) {
                selectionBlink = (byte)(++selectionBlink % 10);

                if (selectionBlink <= 8) {
                    drawPieceAt(g, GfxUtil.loadImage("selected"), fromSquare, 0, 0);
                    drawPieceAt(g, GfxUtil.loadImage("selected"), toSquare, 0, 0);
                }
            } else {
                drawPieceAt(g, GfxUtil.loadImage("selected"), fromSquare, 0, 0);
                drawPieceAt(g, GfxUtil.loadImage("selected"), toSquare, 0, 0);
            }
        } else if (heldSquare > 0) {
            if (selectionBlinking == true) {

                selectionBlink = (byte)(++selectionBlink % 10);

                if (selectionBlink <= 8) {
                    drawPieceAt(g, GfxUtil.loadImage("selected2"), heldSquare, 0, 0);
                }
            } else {
                drawPieceAt(g, GfxUtil.loadImage("selected2"), heldSquare, 0, 0);
            }
        }

        // Cursor square as a board index, mirrored when flipped so it can be compared with the
        // from, to and held squares.
        int cursorSquare = BoardIndex.squareAt(cursorX + 3, cursorY + 3);

        if (flipped) {
            cursorSquare = BoardIndex.mirror(cursorSquare);
        }

        if (cursorSquare != fromSquare && cursorSquare != toSquare
                && cursorSquare != heldSquare) {
            // While a piece to remove is being picked, a biao marker replaces the hand cursor.
            // attackBlinkFrame runs 1-9 then 0; values 0-4 give marker frame 0 and 5-9 give frame
            // 1. Frame 2 is forced when the square holds a piece that may be removed.
            if (isPickingRemoval == true) {

                attackBlinkFrame = (byte)(++attackBlinkFrame % 10);

                if (attackBlinkFrame < 5) {
                    blinkCounter = 0;
                } else if (attackBlinkFrame < 10) {
                    blinkCounter = 1;
                }

                int removalSquare = BoardIndex.squareAt(cursorX + 3, cursorY + 3);

                if (flipped) {
                    removalSquare = BoardIndex.mirror(removalSquare);
                }

                byte pieceAtRemoval = gameState.board.cells[removalSquare];

                // Removable codes are 10-15 when flipped and 18-23 otherwise. Codes 9 and 17,
                // which carry the check markers in drawPieces, are left out.
                if (flipped) {

                    if (pieceAtRemoval != 0
                            && (pieceAtRemoval > 9 && pieceAtRemoval <= 15)) {
                        blinkCounter = 2;
                    }
                } else if ((pieceAtRemoval != 0)
                        && (pieceAtRemoval > 17 && pieceAtRemoval <= 23)) {
                    blinkCounter = 2;
                }
                // The square is mirrored again before pixels are computed, as drawPieceAt does.
                // The pixel spot is kept in effectX and effectY, where the removal burst will be
                // drawn.
                int markerSquare = removalSquare;

                if (flipped) {
                    markerSquare = BoardIndex.mirror(removalSquare);
                }

                drawX =
                        0 + (BoardIndex.colOf(markerSquare) - 3) * 27 + 4;

                drawY =
                        boardTop + (BoardIndex.rowOf(markerSquare) - 3) * 28
                        + 2;

                effectX = drawX;
                effectY = drawY;

                GfxUtil.drawRegion(
                        g, GfxUtil.loadImage("biao"), blinkCounter
                        * GfxUtil.loadImage("biao").getWidth() / 3, 0, GfxUtil
                        .loadImage("biao").getWidth() / 3, GfxUtil
                        .loadImage("biao").getHeight(), 0, drawX - 2,
                        drawY - 2
                        );

            } else {
                // The hand cursor is drawn 5 pixels right and 10 down from the square's corner.
                drawPieceAt(g, GfxUtil.loadImage("shou"), cursorSquare, 5, 10);
            }
        } else {
            // Same marker drawing as in the branch above, for a cursor on a marked square.
            if (isPickingRemoval == true) {

                attackBlinkFrame = (byte)(++attackBlinkFrame % 10);

                if (attackBlinkFrame < 5) {
                    blinkCounter = 0;
                } else if (attackBlinkFrame < 10) {
                    blinkCounter = 1;
                }

                int removalSquare = BoardIndex.squareAt(cursorX + 3, cursorY + 3);

                if (flipped) {
                    removalSquare = BoardIndex.mirror(removalSquare);
                }

                byte pieceAtRemoval = gameState.board.cells[removalSquare];

                if (flipped) {

                    if (pieceAtRemoval != 0
                            && (pieceAtRemoval > 9 && pieceAtRemoval <= 15)) {
                        blinkCounter = 2;
                    }
                } else if ((pieceAtRemoval != 0)
                        && (pieceAtRemoval > 17 && pieceAtRemoval <= 23)) {
                    blinkCounter = 2;
                }
                int markerSquare = removalSquare;

                if (flipped) {
                    markerSquare = BoardIndex.mirror(removalSquare);
                }

                drawX =
                        0 + (BoardIndex.colOf(markerSquare) - 3) * 27 + 4;

                drawY =
                        boardTop + (BoardIndex.rowOf(markerSquare) - 3) * 28
                        + 2;

                effectX = drawX;
                effectY = drawY;

                GfxUtil.drawRegion(
                        g, GfxUtil.loadImage("biao"), blinkCounter
                        * GfxUtil.loadImage("biao").getWidth() / 3, 0, GfxUtil
                        .loadImage("biao").getWidth() / 3, GfxUtil
                        .loadImage("biao").getHeight(), 0, drawX - 2,
                        drawY - 2
                        );

            } else {
                drawPieceAt(g, GfxUtil.loadImage("shou"), cursorSquare, 5, 10);
            }
        }

        // After the game ends, a banner is drawn once the check animation is over; gameResult 1
        // takes sheet row 0 and 2 takes row 33. Each frame also steps menuSlide from -30 up to
        // -28.
        if (phase != 2) {
            if (phase == 3 && checkActive == false) {

                GfxUtil.drawRegion(
                        g, 
                        GfxUtil.loadImage(GameCanvas.heroDuel ? "RRover" : "over"),
                        0, 33 * (gameResult - 1), 127, 33, 0, 56, 127
                        );
                if (menuSlide < -28) {
                    menuSlide++;
                }
            }
        }

        // The pause and records screens fill the whole screen, covering the board.
        if (menuOpen == true) {
            drawPauseMenu(g);
        }
        if (recordsOpen == true) {
            drawRecordsMenu(
                    g, 0
                    );
        }

        // 将军动画 Check animation
        if (checkActive == true) {

            // checkFrame rises before the tests, so the first frame shown is 1. Frames 1-5 draw
            // the banner 10 pixels up, 6-8 10 pixels down and 9-11 centred. Frames 12-20 add the
            // three jiangjun1 bands for three frames each, 21-24 show the banner alone, and 25
            // ends the effect. From frame 12 on, the background shakes when animation is on.
            checkFrame++;

            if (checkFrame < 6) {
                g.drawImage(
                        GfxUtil.loadImage("jiangjun0"),
                        120 - GfxUtil.loadImage("jiangjun0").getWidth() / 2,
                        160 - GfxUtil.loadImage("jiangjun0").getHeight() / 2 - 10,
                        0
                        );
            } else if (checkFrame < 9) {
                g.drawImage(
                        GfxUtil.loadImage("jiangjun0"),
                        120 - GfxUtil.loadImage("jiangjun0").getWidth() / 2,
                        160 - GfxUtil.loadImage("jiangjun0").getHeight() / 2 + 10,
                        0
                        );
            } else if (checkFrame < 12) {
                g.drawImage(
                        GfxUtil.loadImage("jiangjun0"),
                        120 - GfxUtil.loadImage("jiangjun0").getWidth() / 2,
                        160 - GfxUtil.loadImage("jiangjun0").getHeight() / 2, 0
                        );
            } else if (checkFrame < 15) {

                g.drawImage(
                        GfxUtil.loadImage("jiangjun0"),
                        120 - GfxUtil.loadImage("jiangjun0").getWidth() / 2,
                        160 - GfxUtil.loadImage("jiangjun0").getHeight() / 2, 0
                        );

                GfxUtil.drawRegion(
                        g, GfxUtil.loadImage("jiangjun1"), 0, (0 * GfxUtil
                                .loadImage("jiangjun1").getHeight() / 3),
                                GfxUtil.loadImage("jiangjun1").getWidth(), GfxUtil
                                .loadImage("jiangjun1").getHeight() / 3, 0,
                                120 - GfxUtil.loadImage("jiangjun1").getWidth() / 2,
                                160
                                - GfxUtil.loadImage("jiangjun1").getHeight()
                                / 3 / 2
                        );

                // rng.nextInt() % 3 keeps the sign, so each offset lies in -2..2.
                if (game.animationOn == true) {

                    shakeX = (rng.nextInt() % 3);
                    shakeY = (rng.nextInt() % 3);
                }
            } else if (checkFrame < 18) {
                g.drawImage(
                        GfxUtil.loadImage("jiangjun0"),
                        120 - GfxUtil.loadImage("jiangjun0").getWidth() / 2,
                        160 - GfxUtil.loadImage("jiangjun0").getHeight() / 2, 0
                        );

                GfxUtil.drawRegion(
                        g, GfxUtil.loadImage("jiangjun1"), 0, (1 * GfxUtil
                                .loadImage("jiangjun1").getHeight() / 3),
                                GfxUtil.loadImage("jiangjun1").getWidth(), GfxUtil
                                .loadImage("jiangjun1").getHeight() / 3, 0,
                                120 - GfxUtil.loadImage("jiangjun1").getWidth() / 2,
                                160
                                - GfxUtil.loadImage("jiangjun1").getHeight()
                                / 3 / 2
                        );

                if (game.animationOn == true) {

                    shakeX = (rng.nextInt() % 3);
                    shakeY = (rng.nextInt() % 3);
                }
            } else if (checkFrame < 21) {
                g.drawImage(
                        GfxUtil.loadImage("jiangjun0"),
                        120 - GfxUtil.loadImage("jiangjun0").getWidth() / 2,
                        160 - GfxUtil.loadImage("jiangjun0").getHeight() / 2, 0
                        );

                GfxUtil.drawRegion(
                        g, GfxUtil.loadImage("jiangjun1"), 0, (2 * GfxUtil
                                .loadImage("jiangjun1").getHeight() / 3),
                                GfxUtil.loadImage("jiangjun1").getWidth(), GfxUtil
                                .loadImage("jiangjun1").getHeight() / 3, 0,
                                120 - GfxUtil.loadImage("jiangjun1").getWidth() / 2,
                                160
                                - GfxUtil.loadImage("jiangjun1").getHeight()
                                / 3 / 2
                        );

                if (game.animationOn == true) {

                    shakeX = (rng.nextInt() % 3);
                    shakeY = (rng.nextInt() % 3);
                }
            } else if (checkFrame < 25) {
                g.drawImage(
                        GfxUtil.loadImage("jiangjun0"),
                        120 - GfxUtil.loadImage("jiangjun0").getWidth() / 2,
                        160 - GfxUtil.loadImage("jiangjun0").getHeight() / 2, 0
                        );

                if (game.animationOn == true) {

                    shakeX = (rng.nextInt() % 3);
                    shakeY = (rng.nextInt() % 3);
                }
            } else {
                // Clearing checkActive here is what lets the wait loop at the start of
                // computerTurn go on.
                shakeX = 0;
                shakeY = 0;
                checkFrame = 0;
                checkActive = false;
            }
        }

        // Capture flash: fireEffectFrame 1-3 draws the 56-pixel region, 4-5 the 68-pixel region at
        // x 62, and 6 ends it. With animation off the flag is cleared at once, so playerMove's
        // wait loop still ends.
        if (game.animationOn == true) {

            if (attackAnimating == true) {

                fireEffectFrame++;

                if (fireEffectFrame < 4) {
                    GfxUtil.drawRegion(
                            g, GfxUtil.loadImage("za"), 0, 0, 56,
                            GfxUtil.loadImage("za").getHeight(), 0, effectX - 14,
                            effectY - 26
                            );
                } else if (fireEffectFrame < 6) {

                    GfxUtil.drawRegion(
                            g, GfxUtil.loadImage("za"), 62, 0, 68,
                            GfxUtil.loadImage("za").getHeight(), 0, effectX - 20,
                            effectY - 26
                            );
                } else {
                    fireEffectFrame = 0;
                    attackAnimating = false;
                }
            }
        } else {

            fireEffectFrame = 0;
            attackAnimating = false;
        }

        // Removal burst at the marker spot: three delZa frames of four draws each, and at 12 the
        // flag clears so the removal code's wait loop ends. It counts with checkFrame, the same
        // counter the check animation uses.
        if (deleteAnimating == true) {

            drawX = effectX - 20;
            drawY = effectY - 15;

            checkFrame++;

            if (checkFrame < 4) {

                GfxUtil.drawRegion(
                        g, GfxUtil.loadImage("delZa"), 0 * GfxUtil
                                .loadImage("delZa").getWidth() / 3, 0,
                                GfxUtil.loadImage("delZa").getWidth() / 3,
                                GfxUtil.loadImage("delZa").getHeight(), 0,
                                drawX, drawY
                        );
            } else if (checkFrame < 8) {

                GfxUtil.drawRegion(
                        g, GfxUtil.loadImage("delZa"), 1 * GfxUtil
                                .loadImage("delZa").getWidth() / 3, 0,
                                GfxUtil.loadImage("delZa").getWidth() / 3,
                                GfxUtil.loadImage("delZa").getHeight(), 0,
                                drawX, drawY
                        );
            } else if (checkFrame < 12) {

                GfxUtil.drawRegion(
                        g, GfxUtil.loadImage("delZa"), 2 * GfxUtil
                                .loadImage("delZa").getWidth() / 3, 0,
                                GfxUtil.loadImage("delZa").getWidth() / 3,
                                GfxUtil.loadImage("delZa").getHeight(), 0,
                                drawX, drawY
                        );
            } else {
                checkFrame = 0;
                deleteAnimating = false;
            }
        }

        // Message box centred on the screen.
        if (showMessage == true) {

            drawLabel(
                    g, messages[messageIndex],
                    120 - GfxUtil.font.stringWidth(messages[messageIndex]) / 2,
                    160 - (GfxUtil.font.getHeight()) / 2
                    );
        }

        // Two-player undo prompt, with the yes and no labels in the two bottom corners;
        // handleInput reads the answer.
        if (askingUndo == true) {

            drawLabel(
                    g, "是/否允许对家悔棋?",
                    (120 - (GfxUtil.font.stringWidth("是/否允许对家悔棋?") / 2)),
                    260 - (GfxUtil.font.getHeight()) / 2
                    );

            drawLabel(
                    g, "是", 0 + 4, 316 - (GfxUtil.font.getHeight())
                    );

            drawLabel(
                    g, "否",
                    ((240 - GfxUtil.font.stringWidth("否")) - 0) - 4,
                    316 - (GfxUtil.font.getHeight())
                    );
        }
    }

    /**
     * Draws the game-over menu: a frame, a title cut from pause, two entries at y 66 and 96, and
     * the option arrow at 66 + menuSlide * 30, so row 1 puts it at 96.
     */
    private void drawGameOverMenu
    (Graphics g) {

        g.setColor(208, 159, 110);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(
                GfxUtil.loadImage("kuang2"), (240 - GfxUtil.loadImage("kuang2").getWidth()) / 2, 33, 0
                );
        GfxUtil.drawRegion(
                g, GfxUtil.loadImage("pause"), 25, 0, 25, 13, 0, 107, 38
                );
        GfxUtil.drawRegion(
                g, GfxUtil.loadImage("option"), 0, 0, 7, 13, 0, 88, 66
                + (menuSlide * 30)
                );
        GfxUtil.drawRegion(
                g, GfxUtil.loadImage("pause"), 0, 26,
                51, 13, 0, 101, 66
                );
        GfxUtil.drawRegion(
                g, GfxUtil.loadImage("pause"), 0, 52,
                51, 13, 0, 101, 96
                );
        g.drawImage(
                GfxUtil.loadImage("kuang"), 0, 320 - GfxUtil.loadImage("kuang").getHeight(),
                0
                );
        GfxUtil.drawRegion(
                g, GfxUtil.loadImage("pause"), 0, 0, 25, 13, 0, 12, 303
                );
    }

    /**
     * Draws a label with a solid background rectangle around the given text.
     *
     * @param g  graphics context
     * @param s  text to display
     * @param x  x position (left edge)
     * @param y  y position (top edge)
     */
    private static void drawLabel(Graphics g, String s, int x, int y) {

        // A rounded box 2 pixels larger on each side is filled first, then the inner box and the
        // text. For text 60 wide and 16 high, the outer box is 64 by 20 at (x - 2, y - 2).
        g.setColor(0);
        g.fillRoundRect(
                x - 2, y - 2, GfxUtil.font.stringWidth(s) + 4, GfxUtil.font.getHeight() + 4,
                5, 5
                );
        g.setColor(4471868);
        g.fillRoundRect(
                x, y, GfxUtil.font.stringWidth(s), GfxUtil.font.getHeight(), 5, 5
                );
        g.setFont(GfxUtil.font);
        g.setColor(16777215);
        g.drawString(s, x, y, 0);
    }

    /**
     * Draws the command menu (hint / remove piece / undo) and the selection cursor.
     *
     * @param g Graphics context
     */
    private void drawCommandMenu(Graphics g) {
        // Nothing is drawn while the menu is closed.
        if (!inCommandMenu) {
            return;
        }
        // Three frames are stacked up from the bottom, one frame height apart, with entries 21
        // pixels apart from y 261. The selected entry is cut from the sheet at 65 + i * 13 and the
        // others at 26 + i * 13; entry 1 in two-player mode uses 104 or 91 + i * 13 instead.
        for (int i = 0; i < 3; i++) {
            if (endgameId != -1 && i == 0) {
                continue; // endgame positions have no hint entry
            }
            g.drawImage(
                    GfxUtil.loadImage("kuang"), 240 - GfxUtil.loadImage("kuang").getWidth()
                    + game.slideOffset + 240, 320 - (GfxUtil.loadImage("kuang").getHeight() * 3)
                    + i
                    * GfxUtil.loadImage("kuang").getHeight(), 0
                    );
            if (commandIndex == i) {
                if (GameCanvas.heroDuel && i == 1) {
                    GfxUtil.drawRegion(
                            g, GfxUtil.loadImage("cd"), 0, 104 + i * 13, 26, 13, 0, 203 + game.slideOffset + 240, 261 + i
                            * 21
                            );
                } else {
                    GfxUtil.drawRegion(
                            g, GfxUtil.loadImage("cd"), 0, 65 + i * 13, 26, 13, 0, 203 + game.slideOffset + 240, 261 + i
                            * 21
                            );
                }
            } else {
                if (GameCanvas.heroDuel && i == 1) {
                    GfxUtil.drawRegion(
                            g, GfxUtil.loadImage("cd"), 0, 91 + i * 13, 26, 13, 0, 203 + game.slideOffset + 240, 261 + i
                            * 21
                            );
                } else {
                    GfxUtil.drawRegion(g, GfxUtil.loadImage("cd"), 0, 26 + i*13, 26, 13, 0, 203 + game.slideOffset + 240, 261 + i*21);
                }
            }
        }
        // The pointer sheet holds 5 frames side by side. commandFrame cycles 1-4 then 0, and the
        // pointer follows commandIndex at 21 pixels per entry.
        commandFrame = (byte)((++commandFrame)%5);
        GfxUtil.drawRegion(
                g, GfxUtil.loadImage("game_caozu"), commandFrame
                * (GfxUtil.loadImage("game_caozu").getWidth() / 5), 0, GfxUtil
                .loadImage("game_caozu").getWidth() / 5, GfxUtil
                .loadImage("game_caozu").getHeight(), 0, 240
                - GfxUtil.loadImage("kuang").getWidth() + game.slideOffset + 240
                + 5, 261 + 21 * commandIndex - 3
                );
        System.out.println(commandFrame);
    }

    /**
     * Draws the save slot screen. A used slot shows its five stored time numbers joined as
     * a/b/c/d:e plus a line naming its mode, and an empty slot shows a placeholder. Rows are one
     * rms_kuang height apart from y 66, and the frame marks slot menuSelection.
     */
    private void drawRecordsMenu(Graphics g, int page) {
        g.setColor(208, 159, 110);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(
                GfxUtil.loadImage("kuang2"),
                (240 - GfxUtil.loadImage("kuang2").getWidth()) / 2, 33, 0
                );
        GfxUtil.drawRegion(
                g, GfxUtil.loadImage("rms"), 0, 0 * GfxUtil.loadImage("rms").getHeight() / 2,
                GfxUtil.loadImage("rms").getWidth(), GfxUtil.loadImage("rms").getHeight() / 2, 0, 107, 38
                );
        g.drawImage(
                GfxUtil.loadImage("rms_kuang"), 24, 66
                + (menuSelection * GfxUtil.loadImage("rms_kuang").getHeight()), 0
                );
        g.setColor(16777215);
        g.setFont(GfxUtil.font);

        for (int i = 0; i < 3; i++) {
            if (recordStore.used[i]) {
                g.drawString(
                        new StringBuffer(String.valueOf(recordStore.times[i][0])).append("/").append(
                                String.valueOf(recordStore.times[i][1]))
                        .append("/")
                        .append(
                                String.valueOf(recordStore.times[i][2]))
                            .append("/")
                            .append(
                                String.valueOf(recordStore.times[i][3]))
                                .append(":")
                                .append(
                                        String.valueOf(recordStore.times[i][4]))
                                        .toString(),
                                        28,
                                        68
                                        + (i * GfxUtil.loadImage("rms_kuang").getHeight()), 0
                        );
                // A chapter slot adds either the endgame title or a new-game label; the other used
                // slots are labelled by whether they hold a two-player game.
                if (campaignSlots[i]) {

                    g.drawString(
                            "独霸天下", 28,
                            68 + GfxUtil.font.getHeight() + (i
                                    * GfxUtil
                                    .loadImage("rms_kuang").getHeight()), 0
                            );

                    // An endgame 独霸天下 slot shows the puzzle title, indexed by the saved endgame id.
                    if (isNewGame[i] == false) {
                        g.drawString(
                                new StringBuffer("残局-").append(
                                        game.puzzleNames[recordStore.endgames[i]]).toString(),

                                        28 + GfxUtil.font.stringWidth("独霸天下") + 4,
                                        68 + GfxUtil.font.getHeight() + (i
                                                * GfxUtil
                                                .loadImage("rms_kuang").getHeight()), 0
                                );
                    } else {
                        g.drawString(
                                "新局", 28 + GfxUtil.font.stringWidth("独霸天下") + 4,
                                68 + GfxUtil.font.getHeight() + (i
                                        * GfxUtil
                                        .loadImage("rms_kuang").getHeight()), 0
                                );
                    }
                } else if (recordStore.heroDuels[i]) {
                    g.drawString(
                            "英雄对决", 28, 68 + GfxUtil.font.getHeight()
                            + (i
                                    * GfxUtil
                                    .loadImage("rms_kuang").getHeight()), 0
                            );
                } else {
                    g.drawString(
                            "切磋研习", 28, 68 + GfxUtil.font.getHeight()
                            + (i
                                    * GfxUtil
                                    .loadImage("rms_kuang").getHeight()), 0
                            );
                }
            } else {
                g.drawString(
                        "<空>", 28, 68 + (i * GfxUtil.loadImage("rms_kuang").getHeight()), 0
                        );
            }
        }
        // Back and confirm buttons in the two bottom corners.
        g.drawImage(GfxUtil.loadImage("kuang"), 0, 320 - GfxUtil.loadImage("kuang").getHeight(), 0);
        GfxUtil.drawRegion(g, GfxUtil.loadImage("pause"), 0, 0, 25, 13, 0, 12, 303);
        g.drawImage(GfxUtil.loadImage("kuang"), 240 - GfxUtil.loadImage("kuang").getWidth(), 320 - GfxUtil.loadImage("kuang").getHeight(), 0);
        GfxUtil.drawRegion(g, GfxUtil.loadImage("pause"), 0, 13, 25, 13, 0, 203, 303);
    }

    /**
     * Draws the pause menu overlay.
     *
     * @param g Graphics context
     */
    private void drawPauseMenu(Graphics g) {
        // Draws the pause menu with seven rows from the pause sheet, 25 pixels apart from y 61 to
        // 211, matching handleInput's wrap by 7. It adds an on or off mark for the animation
        // setting and the arrow at 61 + menuSelection * 25.
        g.setColor(208, 159, 110);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(GfxUtil.loadImage("kuang2"), (240 - GfxUtil.loadImage("kuang2").getWidth()) / 2, 33, 0);
        GfxUtil.drawRegion(g, GfxUtil.loadImage("pause"), 25, 13, 25, 13, 0, 107, 38);
        GfxUtil.drawRegion(g, GfxUtil.loadImage("pause"), 0, 26, GfxUtil.loadImage("pause").getWidth(), 13, 0, 101, 61);
        GfxUtil.drawRegion(g, GfxUtil.loadImage("pause"), 0, 104, GfxUtil.loadImage("pause").getWidth(), 13, 0, 101, 86);
        GfxUtil.drawRegion(g, GfxUtil.loadImage("pause"), 0, 117, 26, 13, 0, 101, 111);
        GfxUtil.drawRegion(g, GfxUtil.loadImage("pause"), 0, 130, GfxUtil.loadImage("pause").getWidth(), 13, 0, 101, 136);
        // Remaining entries (rows 2 to 4)
        for (int i = 2; i < 5; i++) {
            GfxUtil.drawRegion(g, GfxUtil.loadImage("pause"), 0, 26 + (i * 13), GfxUtil.loadImage("pause").getWidth(), 13, 0, 101, 101 + i*25 + 10);
        }
        // The animation toggle mark sits beside row 2 at y 111.
        if (game.animationOn) {
            GfxUtil.drawRegion(g, GfxUtil.loadImage("pause"), 25, 39, 13, 13, 0, 129, 111);
        } else {
            GfxUtil.drawRegion(g, GfxUtil.loadImage("pause"), 38, 39, 13, 13, 0, 129, 111);
        }
        g.drawImage(GfxUtil.loadImage("kuang"), 0, 320 - GfxUtil.loadImage("kuang").getHeight(), 0);
        GfxUtil.drawRegion(g, GfxUtil.loadImage("pause"), 0, 0, 25, 13, 0, 12, 303);
        GfxUtil.drawRegion(g, GfxUtil.loadImage("option"), 0, 0, 7, 13, 0, 88, 61 + menuSelection * 25);
    }

    /**
     * Draws all pieces on the board at their current positions.
     *
     * @param g graphics context
     */
    private void drawPieces(Graphics g) {

        needRedraw = true;

        if (needRedraw) {
            g.setColor(16777215);

            // Every index from 0 to 255 is tried. Those isOnBoard rejects and empty cells are
            // skipped, and pieceImages[code] is drawn at (col - 3) * 27 - 4, boardTop + (row - 3)
            // * 28 - 4, after mirroring when flipped. Unflipped column 5, row 3 gives x 50, y 22
            // before the slide offset.
            for (int idx = 0; idx < 256; idx++) {
                if (BoardIndex.isOnBoard(idx)) {

                    byte piece = gameState.board.cells[idx];

                    if (piece > 0) {
                        Image pieceImg;
                        int drawIdx;
                        int pieceType;
                        int x;
                        int y;
                        pieceImg = pieceImages[piece];
                        drawIdx = idx;
                        pieceType = piece;

                        if (flipped) {
                            drawIdx = BoardIndex.mirror(idx);
                        }

                        x =
                                0 + (BoardIndex.colOf(drawIdx) - 3) * 27 - 4;

                        y =
                                boardTop + (BoardIndex.rowOf(drawIdx) - 3) * 28
                                - 4;

                        // The held piece skips one frame in ten: heldPieceBlink runs 1-9 then 0
                        // and the piece is hidden at 0.
                        if (selectedFrom != idx) {
                            g.drawImage(
                                    pieceImg, x + game.slideOffset + 240, y,
                                    Graphics.TOP | Graphics.LEFT
                                    );
                        } else {
                            heldPieceBlink = ++heldPieceBlink % 10;

                            if (heldPieceBlink != 0) {
                                g.drawImage(
                                        pieceImg,
                                        x + game.slideOffset + 240, y,
                                        Graphics.TOP | Graphics.LEFT
                                        );
                            }
                        }

                        // A king with a hit count of 3-4 gets a marker. At 5 or more, a four-frame
                        // fire sheet is added 24 pixels above it.
                        if (pieceType == 9) {
                            if (redHitCount >= 3 && redHitCount < 5) {
                                g.drawImage(GfxUtil.loadImage("rkj"), x, y, 0);
                            } else if (redHitCount >= 5) {
                                // During the check banner the fire frame counts to 8 and is
                                // drawn halved, which slows the animation.
                                if (checkActive == true) {
                                    redFireFrame++;
                                    redFireFrame = (byte)((redFireFrame) % 8);
                                } else {
                                    redFireFrame++;
                                    redFireFrame = (byte)((redFireFrame) % 4);
                                }
                                GfxUtil.drawRegion(
                                        g, GfxUtil.loadImage("huo"), (checkActive ? redFireFrame / 2 : redFireFrame)
                                        * (GfxUtil.loadImage("huo").getWidth() / 4), 0,
                                        GfxUtil.loadImage("huo").getWidth() / 4, GfxUtil
                                        .loadImage("huo").getHeight(), 0, x + 4, y - 24
                                        );

                                g.drawImage(GfxUtil.loadImage("rkj"), x, y, 0);
                            }
                        } else if (pieceType == 17) {
                            if (blackHitCount >= 3 && blackHitCount < 5) {
                                g.drawImage(GfxUtil.loadImage("bkj"), x, y, 0);
                            } else if (blackHitCount >= 5) {
                                if (checkActive == true) {
                                    blackFireFrame++;
                                    blackFireFrame = (byte)((blackFireFrame) % 8);
                                } else {
                                    blackFireFrame++;
                                    blackFireFrame = (byte)((blackFireFrame) % 4);
                                }

                                GfxUtil.drawRegion(
                                        g, GfxUtil.loadImage("huo"), (checkActive ? blackFireFrame / 2 : blackFireFrame)
                                        * (GfxUtil.loadImage("huo").getWidth() / 4), 0,
                                        GfxUtil.loadImage("huo").getWidth() / 4, GfxUtil
                                        .loadImage("huo").getHeight(), 0, x + 4, y - 24
                                        );

                                g.drawImage(GfxUtil.loadImage("bkj"), x, y, 0);
                            }
                        }
                    }
                }
            }
            needRedraw = false;
        }
    }

    /**
     * Draws an image on a board square, mirrored when flipped, 2 pixels up and left of the
     * square's corner plus dx and dy. The square arithmetic matches drawPieces, without its -4
     * offset and without the slide offset.
     */
    private void drawPieceAt
    (Graphics g, Image pieceImg, int squareIdx, int dx, int dy) {

        int drawIdx = squareIdx;

        if (flipped) {
            drawIdx = BoardIndex.mirror(squareIdx);
        }

        int x =
                0 + (BoardIndex.colOf(drawIdx) - 3) * 27;

        int y =
                boardTop + (BoardIndex.rowOf(drawIdx) - 3)
                * 28;
        g
        .drawImage(
                pieceImg, dx + x - 2, dy + y - 2,
                Graphics.TOP | Graphics.LEFT
                );
    }

    /**
     * Checks whether the game has ended and records the result.
     *
     * @param isComputerTurn true when checking right after the computer's move
     * @return true if the game has ended
     */
    private boolean checkGameOver(boolean isComputerTurn) {
        // When isOver(), the result follows sideToMove in two-player mode. Against the computer it
        // depends only on whose move was just checked: after the computer's move the player lost,
        // otherwise the player won. Else a positive code from repetition(3) ends the game, and its
        // score, negated after the computer's move, picks the result. 100 moves end it as a loss.
        boolean over = gameState.board.isOver();
        // Repetition is only asked for when the position is not already over.
        int repetitionCode = over ? 0 : gameState.board.repetition(3);
        if (over || repetitionCode > 0 || gameState.board.moveCount == 100) {
            if (repetitionCode > 0) {
                int score = isComputerTurn
                        ? -gameState.board.repetitionScore(repetitionCode)
                        : gameState.board.repetitionScore(repetitionCode);
                gameResult = (score <= 900 && score < -900) ? 1 : 2;
            } else if (!over) {
                gameResult = 2;
            } else if (GameCanvas.heroDuel == true) {
                 gameResult = (gameState.board.sideToMove
                         == 1) ? 1
                         : 2;
            } else {
                 gameResult = isComputerTurn ? 2
                         : 1;
            }
            // A win marks the endgame in row 0 or, for a stage, index campaignStage + chapter * 9
            // in row 1; stage 4 in chapter 2 sets [1][22].
            if (gameResult
                  == 1) {

                if (endgameId != -1) {
                    wonChallenges[0][endgameId] = true;
                } else {
                    if (endgameId == -1
                            && campaignStage != -1) {
                        wonChallenges[1][(campaignStage
                                + game.chapter
                                * 9)] = true;
                    }
                }
            }
            System.out.println(new StringBuffer("Can:").append(
                    endgameId).toString());
            System.out.println(new StringBuffer("Xin:").append(
                    campaignStage
                            + game.chapter
                            * 9).toString());

            // When both rows are won at the current map index, the map and the current stage move
            // on to the next of 9, wrapping 8 to 0. The canvas's retarget flags are set and its
            // arrival flags cleared. For chapter 1 and mapIndex 8, the index checked is 17.
            if (wonChallenges[0][game.mapIndex
                    + game.chapter * 9]
                    && wonChallenges[1][game.mapIndex
                            + game.chapter * 9]) {

                System.out.println(
                        "移动棋子");

                game.mapIndex = ++game.mapIndex % 9;

                GameCanvas.currentStage = ++GameCanvas.currentStage % 9;

                game.mapRetarget = true;

                game.pieceRetarget = true;
                game.mapArrivedX = false;
                game.mapArrivedY = false;
                game.pieceArrived = false;

            }

            // Results are flushed before returning true, so the caller only has to change the
            // phase.
            RecordStore2.flushAll();
            return true;
        }

        return false;
    }

    /**
     * Tries to play the given move for the player.
     *
     * @param move encoded move to play
     * @return true if the move was played
     */
    private boolean playerMove(int move) {
        // The move is played only when canSelect accepts it and play reports success; in any other
        // case false is returned.
        if (gameState.board.canSelect(move)) {
            // Piece on the target square, read before the move is played
            byte capturedPiece = gameState.board.cells[BoardIndex.toOf(move)];
            if (gameState.board.play(move)) {
                isCapture = false;
                if (capturedPiece > 0) {
                    isCapture = true;
                    attackAnimating = true;
                    
                    // The flash is placed at the cursor square, which is the target the player
                    // just chose.
                    int effectIdx = BoardIndex.squareAt(cursorX + 3, cursorY + 3);
                    effectX = 0 + (BoardIndex.colOf(effectIdx) - 3) * 27;
                    effectY = boardTop + (BoardIndex.rowOf(effectIdx) - 3) * 28;
                    
                    // Blocks until drawFrame's capture step clears attackAnimating, repainting
                    // every 80 ms. It only ends if repaint reaches that step.
                    while (attackAnimating) {
                        try {
                            game.repaint();
                            Thread.sleep(80);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                
                // A check by the player raises the count of the other side's king: red when
                // flipped, black otherwise, capped at 10.
                if (gameState.board.isCheck()) {
                    checkActive = true;
                    if (flipped) {
                        if (redHitCount < 10) redHitCount++;
                    } else {
                        if (blackHitCount < 10) blackHitCount++;
                    }
                }

                // Clear selection
                heldSquare = 0;
                lastMove = move;

                return true;
            }
        }
        return false;
    }

    /**
     * Finishes the player's turn and plays the computer's. It waits for any check animation, tests
     * game over for the player's move, lets GameState think and plays its pendingMove unless in
     * two-player mode, then repaints, pauses 500 ms and tests game over again. It returns false
     * when the game has ended, and callers then set phase 3.
     */
    private boolean computerTurn() {
        selectionBlinking = false;

        // Repaints every 20 ms until drawFrame ends the check banner.
        while (checkActive == true) {
            try {
                game.repaint();
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (checkGameOver(false)) {
            return false;
        }

        // When the computer moved first on a flipped board, its opening move (computerMoves 0) does
        // not enable undo. Otherwise any computer turn outside game over enables it.
        if (phase != 3 && flipped == true
                && computerMoves != 0) {
            newMoveMade = true;
        } else {
            if (phase != 3 && flipped == false) {
                newMoveMade = true;
            }
        }
        // Counted after the undo test, so the first call still sees 0.
        computerMoves++;

        // think fills gameState.pendingMove. In two-player mode the move is computed but not
        // played here.
        gameState.think(level);

        if (GameCanvas.heroDuel == false) {

            // The target piece and move validity are read before play() makes the move, for the
            // same reason as in playerMove.
            byte capturedPiece = gameState.board.cells[BoardIndex.toOf(gameState.pendingMove)];
            boolean validMove = gameState.board.play(gameState.pendingMove);

            lastMove = gameState.pendingMove;

            // The cursor jumps to the computer's target in screen coordinates, so the capture
            // flash and the hand cursor appear there. It is restored from the saved copy after the
            // pause.
            int pendingIdx = BoardIndex.toOf(lastMove);

            if (flipped) {
                pendingIdx = BoardIndex.mirror(pendingIdx);
            }

            cursorX = BoardIndex.colOf(pendingIdx) - 3;
            cursorY = BoardIndex.rowOf(pendingIdx) - 3;

            if (validMove == true) {
                isCapture = false;

                if (capturedPiece > 0) {
                    isCapture = true;
                    attackAnimating = true;
                    int effectIdx = BoardIndex.squareAt(cursorX + 3, cursorY + 3);
                    effectX = 0 + (BoardIndex.colOf(effectIdx) - 3) * 27;
                    effectY = boardTop + (BoardIndex.rowOf(effectIdx) - 3) * 28;
                }
            }

            // Phase 1 stops drawFrame from starting the opening computer move again.
            phase = 1;
            phaseTimer = 0;
            needRedraw = true;

            boolean computerGaveCheck = false;

            if (gameState.board.isCheck()) {

                checkActive = true;
                computerGaveCheck = true;

                // The computer's check raises the player's king count: black when flipped, red
                // otherwise, capped at 10.
                if (flipped == true) {
                    if (blackHitCount < 10) {
                        blackHitCount++;
                    }
                } else if (redHitCount < 10) {
                    redHitCount++;
                }
            }

            if (computerGaveCheck == false) {
                if (isCapture == true) {
                    // Against opponent portrait 4, with sound on, a capture without check pauses 2
                    // seconds before the repaint.
                    if (opponentIndex == 4) {
                        if (game.sound.enabled) {
                            try {
                                Thread.sleep(2000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        game.repaint();

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        cursorX = savedCursorX;
        cursorY = savedCursorY;

        if (checkGameOver(true)) {
            return false;
        }

        return true;
    }

    /**
     * Reads the keys for one tick in a fixed order. First come the game-over exit, message
     * dismissal and the two-player undo prompt; then, only after the entrance animation, the
     * game-over menu, records screen, pause menu, command menu and board play. Most handled cases
     * return at once.
     */
    protected final void handleInput() {

        // In phase 3, key code 3407647 leaves for screen 3. On the way it restores options when
        // optionsMode is 1, and moves paymentState from 0 to 1 and saves it.
        if (phase == 3 && game.isKeyHeld(
                3407647)) {

            if (game.sound.enabled) {
                game.sound.playClick();
            }

            if (game.optionsMode == 1) {
                game.restoreOptions();
            }

            if (GameCanvas.paymentState == 0) {

                GameCanvas.paymentState = 1;
                GameCanvas.savePurchaseState();
            }

            game.setScreenState((byte) 3);

            return;
        }

        if (showMessage == true
                && game.isKeyHeld(
                        3407647)) {

            // Dismissing the message uses up this tick.
            showMessage = false;

            return;
        }

        if (askingUndo == true) {

            // On yes, two passes undo. A removal whose stored count equals moveCount - 1 is put
            // back and the turn passed, at most once; every other pass calls takeBack. With a
            // stored count of 12 and moveCount 13, the first pass restores the piece.
            if (game.isKeyHeld(
                    1048576)) {

                boolean undoFirst = true;

                for (int i = 0; i < 2; i++) {

                    if (moveHistory.size() > 0) {

                        if ((undoFirst == true)
                                && (Integer.parseInt((String) moveHistory.elementAt(moveHistory.size() - 3))
                                        == gameState.board.moveCount - 1)) {

                            gameState.board.cells[Integer.parseInt((String) moveHistory.elementAt(moveHistory.size() - 2))] =
                                    (byte) Integer.parseInt((String) moveHistory.elementAt(moveHistory.size() - 1));

                            for (int k = 0; k < 3; k++) {
                                moveHistory.removeElementAt(moveHistory
                                        .size() - 1);
                            }

                            undoFirst = false;
                            gameState.board.passTurn();
                        } else {
                            gameState.board.takeBack();
                        }
                    } else {
                        gameState.board.takeBack();
                    }
                }
                // Either answer closes both the prompt and the command menu.
                askingUndo = false;
                inCommandMenu = false;
            } else {
                if (game.isKeyHeld(
                        2097152)) {
                    askingUndo = false;
                    inCommandMenu = false;
                }
            }
            return;
        }

        if (canDraw) {

            // Game-over menu: key 66563 toggles menuSlide between 0 and 1. Confirming on 1
            // restarts. On 0 it leaves for screen 13 for an endgame or stage, or for screen 3
            // otherwise.
            if (menuSlide >= 0) {
                if (game.isKeyHeld(
                        66563)) {
                    menuSlide = ++menuSlide % 2;
                }
                if (game.isKeyHeld(
                        1056784)) {
                    if (menuSlide == 1) {

                        if (game.sound.enabled) {
                            game.sound.playClick();
                        }

                        resetGame();
                    } else if ((endgameId != -1) || (campaignStage != -1)) {

                        if (game.sound.enabled) {
                            game.sound.playClick();
                        }

                        game.setScreenState((byte) 13);
                    } else {
                        if (game.sound.enabled) {
                            game.sound.playClick();
                        }

                        if (game.optionsMode == 1) {
                            game.restoreOptions();
                        }
                        game.setScreenState((byte) 3);
                    }

                    // Challenge slots are opened with endgameId or campaignStage modulo 9, so
                    // challenge 13 opens slot 4. The flag passes whether the player won.
                    if (endgameId != -1) {
                        RecordStore2.markPlayed(endgameId
                                % 9, gameResult == 1);
                    } else {
                        if ((endgameId == -1)
                                && (campaignStage != -1)) {
                            RecordStore2.markPlayed(campaignStage
                                    % 9, gameResult == 1);
                        }
                    }
                }
            } else {
                // Records screen: key 65538 steps forward and 1025 back over three slots. Key
                // 1056784 saves into slot menuSelection + 1 with the chapter and opponent and
                // writes it, and 2097152 returns to the pause menu on row 1.
                if (recordsOpen == true) {
                    if (game.isKeyHeld(
                            65538)) {
                        menuSelection = ++menuSelection % 3;
                    } else {
                        if (game.isKeyHeld(
                                1025)) {
                            // Adding 3 before the modulo wraps 0 back to 2.
                            menuSelection = (--menuSelection + 3) % 3;
                        } else {
                            if (game.isKeyHeld(
                                    1056784)) {
                                recordStore.save(menuSelection + 1,
                                        game.chapter, opponentIndex);
                                recordStore.write();
                            } else {
                                if (game.isKeyHeld(
                                        2097152)) {
                                    menuOpen = true;
                                    recordsOpen = false;
                                    menuSelection = 1;
                                }
                            }
                        }
                    }
                    return;
                }

                // Pause menu rows wrap over 0-6 in both directions.
                if (menuOpen == true) {

                    if (game.isKeyHeld(
                            65538)) {
                        menuSelection = ++menuSelection % 7;
                    } else {
                        if (game.isKeyHeld(
                                1025)) {
                            menuSelection = (--menuSelection + 7) % 7;
                        } else {
                            if (game.isKeyHeld(
                                    1056784)) {

                                // Row actions: 0 resumes, 1 writes the saves and opens the records
                                // screen on slot 0, and 2 toggles animation. 3 and 5 switch to
                                // screens 23 and 22, 4 restarts and records the challenge, and 6
                                // records it and switches to screen 100.
                                switch (menuSelection) {
                                case 0:

                                    menuOpen = false;

                                    if (game.sound.enabled) {
                                        game.sound.playClick();
                                    }

                                    return;

                                case 1:

                                    recordStore.write();
                                    recordsOpen = true;
                                    menuOpen = false;
                                    menuSelection = 0;
                                    return;

                                case 2:

                                    game.animationOn = !game.animationOn;
                                    return;

                                case 3:
                                    game
                                    .setScreenState((byte) 23);
                                    return;
                                case 4:

                                    resetGame();

                                    if (game.sound.enabled) {
                                        game.sound.playClick();
                                    }

                                    // A restart reports the challenge slot modulo 9, in the same
                                    // way the game-over menu does.
                                    if (endgameId != -1) {
                                        RecordStore2
                                        .markPlayed(
                                                endgameId % 9,
                                                gameResult == 1);
                                    } else if ((endgameId == -1)
                                                                   && (campaignStage != -1)) {
                                        RecordStore2
                                        .markPlayed(
                                                campaignStage % 9,
                                                gameResult == 1);
                                    }

                                    return;

                                case 5:
                                    game
                                    .setScreenState((byte) 22);
                                    return;
                                case 6:
                                    if (endgameId != -1) {
                                        RecordStore2
                                        .markPlayed(
                                                endgameId % 9,
                                                gameResult == 1);
                                    } else if ((endgameId == -1)
                                                                   && (campaignStage != -1)) {
                                        RecordStore2
                                        .markPlayed(
                                                campaignStage % 9,
                                                gameResult == 1);
                                    }
                                    game
                                    .setScreenState((byte) 100);
                                    return;
                                default:
                                    break;
                                }
                            }
                        }
                    }

                } else if (inCommandMenu == true) {
                    // In an endgame the hint entry is skipped, so stepping keeps commandIndex in
                    // 1-2: back from 1 goes to 2 and forward from 2 goes to 1. Other games wrap
                    // over 0-2.
                    if (game.isKeyHeld(
                            1025)) {

                        if (endgameId != -1) {
                            if (commandIndex > 1) {
                                commandIndex--;
                            } else {
                                commandIndex = 2;
                            }
                        } else {
                            commandIndex
                            = (byte) ((--commandIndex + 3) % 3);
                        }

                        return;

                    }

                    if (game.isKeyHeld(
                            65538)) {

                        if (endgameId != -1) {
                            if (commandIndex < 2) {
                                commandIndex++;
                            } else {
                                commandIndex = 1;
                            }
                        } else {
                            commandIndex = (byte) (++commandIndex % 3);
                        }
                        return;
                    }

                    if (game.isKeyHeld(
                            8208)) {

                        switch (commandIndex) {
                        // Hint: clears the hint squares, has GameState think for the side to move,
                        // and shows its pendingMove as lastMove with the blinking marker, without
                        // playing it.
                        case 0:

                            inCommandMenu = false;
                            selectedFrom = 0;

                            for (int col = 0; col < 9; col++) {
                                for (int row = 0; row < 10; row++) {
                                    moveHints[col][row] = 0;
                                }
                            }

                            gameState
                            .think(level);

                            lastMove = gameState.pendingMove;

                            selectionBlinking = true;

                            break;
                        // Entry 1 ends a two-player game, with the result taken from sideToMove.
                        // Against the computer it starts picking a piece to remove if chances
                        // remain, and otherwise shows message 0.
                        case 1:

                            selectedFrom = 0;

                            for (int col = 0; col < 9; col++) {
                                for (int row = 0; row < 10; row++) {
                                    moveHints[col][row] = 0;
                                }
                            }
                            
                            if (GameCanvas.heroDuel == true) {
                                phaseTimer = 0;
                                gameResult =
                                        (gameState.board.sideToMove
                                                == 1) ? 1
                                                : 2;
                                phase = 3;
                            } else {
                                if (remainingChances > 0) {

                                    isPickingRemoval = true;
                                } else {
                                    messageIndex = 0;
                                    showMessage = true;
                                }
                            }

                            inCommandMenu = false;
                            break;

                        case 2:

                            // Undo needs a move already made and a game still running.
                            if (newMoveMade == true
                                    && phase != 3) {

                                selectedFrom = 0;

                                for (int col = 0;
                                        col < 9;
                                        col++) {

                                    for (int row = 0;
                                            row < 10;
                                            row++) {
                                        moveHints[col][row] = 0;
                                    }
                                }
                                inCommandMenu = false;

                                boolean undoFirst = true;

                                // Two-player undo needs more than two moves and the opponent's
                                // consent through askingUndo.
                                if (GameCanvas.heroDuel) {
                                    if (gameState.board.moveCount <= 2) {

                                        messageIndex = 1;
                                        showMessage = true;
                                        askingUndo = false;
                                        inCommandMenu = false;
                                        return;
                                    }
                                    askingUndo = true;
                                } else {
                                    // Two passes, each undoing one step; removals are undone
                                    // through the log.
                                    for (int i = 0; i < 2; i++) {

                                        // Flipped with at most two moves means the computer's
                                        // opening move must stay, so only passTurn() is applied.
                                        if (flipped
                                                && gameState.board.moveCount
                                                        <= 2) {

                                            gameState.board
                                            .passTurn();

                                        } else {

                                            if (moveHistory.size() > 0) {

                                                // Flipped, a matching removal is restored at once,
                                                // popped and followed by passTurn; any other pass
                                                // calls takeBack.
                                                if (flipped) {

                                                    if ((undoFirst == true)
                                                            && (Integer.parseInt((String) moveHistory.elementAt(moveHistory.size() - 3))
                                                                    == gameState.board.moveCount - 1)) {

                                                        gameState.board.cells[Integer.parseInt((String) moveHistory.elementAt(moveHistory.size() - 2))] =
                                                                (byte) Integer.parseInt((String) moveHistory.elementAt(moveHistory.size() - 1));

                                                        for (int k = 0; k < 3; k++) {
                                                            moveHistory
                                                            .removeElementAt(moveHistory.size()
                                                                    - 1);
                                                        }

                                                        undoFirst = false;
                                                        gameState.board.passTurn();
                                                        continue;
                                                    }
                                                    gameState.board.takeBack();
                                                    continue;
                                                }

                                                // Unflipped, a removal recorded at moveCount - 1 is
                                                // met first. Only takeBack() runs on this pass, and the
                                                // piece is restored on the second pass.
                                                if ((undoFirst == true)
                                                        && (Integer.parseInt((String) moveHistory.elementAt(moveHistory.size() - 3))
                                                                == gameState.board.moveCount - 1)) {

                                                    gameState.board
                                                    .takeBack();

                                                    System.out.println(
                                                            "还原悔棋");

                                                    undoFirst = false;
                                                    continue;
                                                }

                                                // On the second pass a triple that no longer matches
                                                // moveCount - 1 is restored, popped, and followed by
                                                // passTurn().
                                                if ((undoFirst != true)
                                                        && (Integer.parseInt((String) moveHistory.elementAt(moveHistory.size() - 3))
                                                                != gameState.board.moveCount - 1)) {

                                                    System.out.println(
                                                            "还原清子");

                                                    gameState.board.cells[Integer.parseInt((String) moveHistory.elementAt(moveHistory.size() - 2))] =
                                                            (byte) Integer.parseInt((String) moveHistory.elementAt(moveHistory.size() - 1));

                                                    for (int k = 0; k < 3; k++) {
                                                        moveHistory
                                                        .removeElementAt(moveHistory.size()
                                                                - 1);
                                                    }

                                                    gameState.board
                                                    .passTurn();
                                                    continue;
                                                }

                                                System.out.println(
                                                        "普通悔棋");
                                            }

                                            // Plain undo step when no log entry applies.
                                            gameState.board.takeBack();
                                        }
                                    }
                                }
                            }

                            // With no move to undo, message 1 is shown.
                            if (newMoveMade == false) {
                                messageIndex = 1;
                                showMessage = true;
                            }

                            inCommandMenu = false;
                            break;
                        default:
                            break;
                        }

                        return;

                    } else {
                        if (game.isKeyHeld(
                                2097152)) {
                            inCommandMenu = false;
                        }

                        return;
                    }

                } else {
                    // Outside the menus, key 2097152 cancels removal picking or opens the command
                    // menu, at entry 1 in endgames; in phase 3 it does nothing. The select and
                    // move keys are still read in the same tick.
                    if (game.isKeyHeld(
                            2097152)) {
                        if (phase != 3) {

                            if (isPickingRemoval == true) {

                                isPickingRemoval = false;
                            } else {

                                if (endgameId != -1) {
                                    commandIndex = 1;
                                }

                                inCommandMenu = true;
                            }
                        }
                    }

                    int dx = 0;

                    int dy = 0;

                    if (game.isKeyHeld(
                            8208)) {

                        if (phase == 2) {
                            return;
                        }

                        // Confirming while picking removes the piece under the cursor when its
                        // code is in the removable range; any other square leaves picking on.
                        if (isPickingRemoval == true) {

                            int removalSquare = BoardIndex.squareAt(cursorX + 3, cursorY + 3);

                            if (flipped == true) {
                                removalSquare = BoardIndex.mirror(removalSquare);
                            }

                            byte pieceAtRemoval = gameState.board.cells[removalSquare];

                            if (flipped == true) {

                                if (pieceAtRemoval != 0
                                        && (pieceAtRemoval > 9 && pieceAtRemoval <= 15)) {

                                    // The removal is recorded as moveCount after passTurn(), the
                                    // square, and the piece code, so undo can put the piece back
                                    // later. The cell is cleared only after its code has been
                                    // stored.
                                    gameState.board.passTurn();
                                    moveHistory.addElement(String.valueOf(gameState.board.moveCount));
                                    moveHistory.addElement(String.valueOf(removalSquare));
                                    moveHistory.addElement(String.valueOf(gameState.board.cells[removalSquare]));
                                    gameState.board.cells[removalSquare] = 0;

                                    // Each removal uses one chance, and then the code waits for
                                    // the burst before the computer moves.
                                    remainingChances--;
                                    isPickingRemoval = false;
                                    deleteAnimating = true;

                                    while (deleteAnimating == true) {
                                        try {
                                            game.repaint();
                                            Thread.sleep(20);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    if (computerTurn()
                                      == false) {

                                        phaseTimer = 0;
                                        phase = 3;
                                        needRedraw = true;
                                        return;
                                    }
                                    return;
                                }

                            } else {
                                if ((pieceAtRemoval != 0)
                                        && (pieceAtRemoval > 17 && pieceAtRemoval <= 23)) {

                                    gameState.board.passTurn();
                                    moveHistory.addElement(String.valueOf(gameState.board.moveCount));
                                    moveHistory.addElement(String.valueOf(removalSquare));
                                    moveHistory.addElement(String.valueOf(gameState.board.cells[removalSquare]));
                                    gameState.board.cells[removalSquare] = 0;

                                    remainingChances--;
                                    isPickingRemoval = false;
                                    deleteAnimating = true;

                                    while (deleteAnimating == true) {
                                        try {
                                            game.repaint();
                                            Thread.sleep(20);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    if (computerTurn()
                                      == false) {

                                        phaseTimer = 0;
                                        phase = 3;
                                        needRedraw = true;
                                    }
                                    return;
                                }
                            }
                        } else {
                            // Any selection clears the last-move marker and the old hints first.
                            selectedFrom = 0;
                            lastMove = 0;

                            for (int col = 0;
                                    col < 9;
                                    col++) {  // 清除走子提示 Clear the hint squares
                                for (int row = 0;
                                        row < 10;
                                        row++) {
                                    moveHints[col][row] = 0;
                                }
                            }

                            int selectedIdx = BoardIndex.squareAt(cursorX + 3, cursorY + 3);

                            if (flipped) {
                                selectedIdx = BoardIndex.mirror(selectedIdx);
                            }

                            byte pieceAtPos = gameState.board.cells[selectedIdx];

                            // A piece of the side to move is picked up, replacing any held piece,
                            // and every index 0-255 is tried as a target. Those canSelect accepts
                            // become hint squares in screen coordinates. Unflipped, board column 7
                            // and row 8 give hint (4, 5); flipped, they give (4, 4).
                            if ((pieceAtPos
                                    & BoardIndex.sideMask(gameState.board.sideToMove))
                                  != 0) {

                                heldSquare = selectedIdx;

                                for (int toIdx = 0; toIdx < 256; toIdx++) {

                                    int moveTo = BoardIndex.moveTo(heldSquare, toIdx);

                                    if (gameState.board.canSelect(moveTo)) {
                                        if (!flipped) {
                                            selectedFrom = selectedIdx;
                                            targetCol = BoardIndex.colOf(toIdx) - 3;
                                            targetRow = BoardIndex.rowOf(toIdx) - 3;
                                        } else {
                                            // Flipped board: mirror the hint coordinates
                                            selectedFrom = selectedIdx;
                                            targetCol = 8 - (BoardIndex.colOf(toIdx) - 3);
                                            targetRow = 9 - (BoardIndex.rowOf(toIdx) - 3);
                                        }
                                        if (targetCol >= 0 && targetCol <= 8 
                                                && targetRow >= 0 && targetRow <= 9) {
                                            moveHints[targetCol][targetRow] = 1;
                                        }
                                    }
                                }

                                return;
                            }

                            // Any other square counts as a target for the held piece. With no
                            // piece held or an illegal move, the tick just returns and the piece
                            // stays held.
                            if (heldSquare <= 0
                                    || !playerMove(BoardIndex.moveTo(heldSquare, selectedIdx))) {
                                return;
                            }

                            // After the player's move the computer replies at once; false means
                            // the game has ended.
                            if (!computerTurn()) {

                                System.out.println(
                                        "333333333333333333");

                                phaseTimer = 0;
                                phase = 3;
                                needRedraw = true;
                            }
                        }

                        return;
                    } else {
                        // The cursor moves only outside phase 2 and while no check banner plays.
                        // The switch matches pressedKeys against exact codes, so a combination of
                        // keys does nothing, and code 1048576 opens the pause menu.
                        if ((phase != 2)
                                && canDraw && !checkActive) {

                            switch (game.pressedKeys) {
                            case 4:
                            case 4096:
                                dx = -1;
                                break;
                            case 8:
                            case 16384:
                                dx = 1;
                                break;
                            case 1:
                            case 1024:
                                dy = -1;
                                break;
                            case 2:
                            case 65536:
                                dy = 1;
                                break;
                            case 1048576:

                                menuOpen = true;

                                if (game.sound.enabled) {
                                    game.sound.playClick();
                                }

                                break;

                            default:
                                break;
                            }

                        } else {
                            return;
                        }

                        // The cursor wraps: column 0 moved left becomes (0 - 1 + 9) % 9 = 8, and
                        // row 9 moved down becomes 0. The saved copy follows, so computerTurn
                        // restores the latest spot.
                        cursorX = (cursorX + dx + 9)
                                % 9;
                        cursorY = (cursorY + dy + 10)
                                % 10;
                        savedCursorX = cursorX;
                        savedCursorY = cursorY;
                        return;
                    }
                }
            }
        }
    }

    static {
        // Loads one image per non-null name when the class loads. Any exception is rethrown as a
        // RuntimeException carrying its message, so the class fails to initialise.
        try {
            for (int i = 0; i < 24; i++) {
                if (pieceImageNames[i] == null) {
                    pieceImages[i] = null;  // 空槽位 Blank slot
                } else {
                    pieceImages[i] = GfxUtil.loadImage(pieceImageNames[i]);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}
