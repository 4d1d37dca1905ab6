/*
 * Runs the whole front end of a board game on one MIDP canvas. A loop thread reads keys, steps a
 * byte-coded screen state machine, advances animations and repaints about every 80 ms. Key events
 * from the system thread are OR-ed into pending masks and latched once per frame under the canvas
 * lock, so each input handler sees a press on exactly one frame. paint draws the current state
 * into a fixed 240x320 offscreen image, which is then copied to the screen centred, and it also
 * advances several animation counters. Every screen change except the one in showNotify goes
 * through setScreenState, which clears the shared image cache; options persist through
 * RecordStore2, and an HTTP activation request keeps its payment state in a record store.
 */
package com.dorvolio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.XConnection;

/**
 * Serves as both the Canvas the MIDlet shows and the Runnable of its own loop thread. The
 * constructor starts that thread, and run asks the MIDlet to exit once running turns false.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Loop condition for run. openPortal clears it, and so does back on state 100 after its first
     * confirm; run then clears the image cache and calls midlet.exitGame.
     */
    private boolean running = true;
    public static boolean continuing;
    /**
     * true for a game started from the options screen opened from a stage card (optionsMode 0),
     * false for a stage challenge started from state 12.
     */
    public static boolean freePlay;
    // Offscreen graphics buffer
    private Image buffer;
    // Offset for centering the UI on larger screens
    private int offsetX;
    private int offsetY;
    // Current screen id
    private byte state = 0;
    /**
     * Owning MIDlet, used for platformRequest in openPortal and for exitGame once the loop has
     * ended.
     */
    private Tmpmidlet midlet;
    /**
     * Step counter for the state 99 slide of the stage card. It starts at -5, so the very first
     * slide begins at -60 rather than -120. It is reset to 0 when a slide ends, and later slides
     * start from -120.
     */
    private int slideStep = -5;
    /**
     * Sound settings. enabled is read by the options screens, the constructor and hideNotify, and
     * apply() is called on several screen transitions.
     */
    public SoundOptions sound;
    private TextPanel helpPanel;
    /**
     * Board screen behind states 99, 22 and 23. A new one is built for every new or loaded game,
     * and confirming state 22 sets it to null on the way back to the main menu.
     */
    private GameScreen gameScreen;
    /**
     * Save slot data listed in state 19: used flags, times, modes, endgame ids and boards per
     * slot. reload() refreshes it before the slot browser opens.
     */
    private RecordStore2 records;
    /**
     * Set true by main menu entry 1, false by entry 0, or restored from a slot. On the options
     * screen it hides row 3 and swaps the first row's label and value sprites.
     */
    public static boolean heroDuel;
    // Text panel with the description of the selected stage
    private TextPanel introPanel = new TextPanel();
    // Copy of the options taken when the options screen is opened
    private int[] savedOptions = new int[8];
    /**
     * Animation setting. optionValues[2] and savedOptions[2] store it inverted, with 0 meaning on.
     */
    public boolean animationOn = true;
    /**
     * State 100 flags. The first confirm sets both, which switches paint to the second page; after
     * that confirm opens the portal and back ends the loop.
     */
    private boolean moreConfirmed = false;
    private boolean showMore = false;
    /**
     * Set by hideNotify. While true, run checks only the resume key mask, though the animation
     * step still runs, and paint blinks a prompt over the screen.
     */
    private boolean paused;
    private int pauseBlink;
    /**
     * Set when state 16 is opened from main menu entry 4.
     */
    private boolean settingsFromMenu = false;
    /**
     * State remembered by hideNotify and put back by showNotify.
     */
    private byte hiddenState = 0;
    /**
     * The state set in the constructor (16). While state still equals it, showNotify leaves state
     * alone.
     */
    private byte initialState = 0;
    /**
     * Endgame names, indexed by the endgame id stored in a save slot when state 19 lists it. There
     * are 27 entries, the same range that stage + 9 * chapter covers (0 to 26).
     */
    public String[] puzzleNames = {"\u9a6c\u8e40\u960f\u6c0f", "\u6dee\u9634\u9047\u6c49", "\u795e\u9f9f\u51fa\u6d1b",
            "\u8747\u5782\u9aa5\u5c3e", "\u6625\u96f7\u60ca\u86f0", "\u5c3d\u5584\u514b\u7ec8",
            "\u5782\u7f30\u6551\u4e3b", "\u7ed3\u8349\u8854\u73af", "\u70e7\u725b\u51ff\u57ce",
            "\u7fa4\u9f20\u4e89\u7a74", "\u63a8\u5f3a\u6276\u5f31", "\u56db\u9762\u695a\u6b4c",
            "\u56fd\u5eb6\u5175\u5f3a", "\u5175\u8d35\u62d9\u901f", "\u58eb\u9a6c\u5982\u4e91",
            "\u8ba1\u5b9a\u5343\u91cc", "\u9f99\u7ffb\u6f6d\u5e95", "\u51b3\u7b56\u4e5d\u91cd",
            "\u9547\u538b\u8fdc\u5ead", "\u7cbe\u5fe0\u62a5\u56fd", "\u5367\u85aa\u5c1d\u80c6",
            "\u72ec\u6b65\u51fa\u8425", "\u80cc\u6c34\u6218\u80dc", "\u7fa4\u864e\u4e89\u9910",
            "\u5012\u8f6c\u5e72\u6208", "\u89c1\u5371\u81f3\u547d", "\u4e03\u96c4\u4e89\u9738"};
    /**
     * Selected save slot in state 19, kept in 0..2 by modulo 3 steps in both directions.
     */
    private int slotIndex;
    /**
     * True when gameScreen was built from a save slot, false after either new game entry of the
     * main menu.
     */
    public boolean loadedGame;
    /**
     * Opening cutscene counters. cutsceneFrame picks the picture in paint and counts up to 33,
     * cutsceneWait counts the hold frames after that, and cutsceneLoop counts completed holds.
     */
    private int cutsceneFrame;
    private int cutsceneLoop;
    private int cutsceneWait;
    /**
     * Chapter 0..2, chosen in state 15 or restored from a slot. It selects the ltz sprite sheet,
     * the block of nine challenge ids and the wonChallenges entries for the map marks.
     */
    public byte chapter;
    /**
     * Portrait slide position in state 15. The portrait is drawn at -width + portraitX, so at 0 it
     * sits just off the left edge.
     */
    private int portraitX;
    /**
     * Squared to give the portrait's move per frame. It grows by one on each slide-in frame and
     * returns to 3 after each switch.
     */
    private byte portraitSpeed = 3;
    /**
     * Set by left or right in state 15. While it is set the portrait slides out, and then
     * portraitIndex takes the new chapter.
     */
    private boolean portraitSwitching;
    /**
     * Chapter whose portrait and text are drawn. It lags chapter until the slide-out has finished.
     */
    private byte portraitIndex;
    /**
     * Intro page 0..2 in state 14. introSlide is the distance slid so far, introTimer counts
     * frames after arrival, and introArrived is set once the slide is done.
     */
    private byte introPage;
    private int introSlide;
    private byte introTimer;
    private boolean introArrived;
    /**
     * Index into mapPoints of the selected stage. It steps together with currentStage in state 13
     * and also picks the stage name in the mapName strip.
     */
    public int mapIndex;
    // Position of each stage on the map
    private int[][] mapPoints = {{108, 316}, {224, 257}, {344, 263}, {334, 196}, {355, 92}, {450, 157}, {528, 252},
            {474, 404}, {175, 374}};
    /**
     * Map draw position. It moves 10 px per frame toward mapTargetX and mapTargetY, which are
     * recomputed on every state 13 frame.
     */
    private int mapX;
    private int mapY;
    private int mapTargetX;
    private int mapTargetY;
    /**
     * Offset of the piece from its base position (100,120). Most stages bring it back to (0,0),
     * and stages 4, 6, 7 and 8 move it to fixed offsets.
     */
    private int pieceX;
    private int pieceY;
    /**
     * Byte frame counter. paint takes it modulo 3 for the piece sprite, and run resets it once it
     * passes 120, before it could wrap past 127.
     */
    private byte pieceFrame;
    /**
     * Frames the ink mark has shown. After 4 the second half of the sheet is added, and counting
     * stops at 80.
     */
    private byte inkFrame;
    /**
     * Clip widths for the two halves of the stage name. Each grows by 10 px a frame, top half
     * first, up to the mapName width, and both reset to 0 on every stage change.
     */
    private int nameRevealTop;
    private int nameRevealBottom;
    /**
     * When true, the next animate step picks the map's move direction once and clears the flag. It
     * is set on every stage or chapter choice.
     */
    public boolean mapRetarget = true;
    private boolean mapMovingLeft;
    private boolean mapMovingUp;
    /**
     * Same one-shot direction choice for the piece on stages 0 to 3 and 5. run sets it again on
     * every settled map frame.
     */
    public boolean pieceRetarget = true;
    /**
     * The three arrival flags gate map input, the win marks and the stage name. run clears them
     * whenever it handles map input, and the animate step sets them again as soon as map and piece
     * are at their targets.
     */
    public boolean pieceArrived;
    public boolean mapArrivedX;
    public boolean mapArrivedY;
    private boolean pieceMovingLeft;
    private boolean pieceMovingUp;
    /**
     * Horizontal shift of the stage card. At 0 the card is in place; at -240 it is fully off
     * screen, and that value also stops state 99 from drawing it.
     */
    public int slideOffset = 0;
    /**
     * Stage 0..8 within the chapter, or -1 for a game not started from a stage card. It indexes
     * STAGE_DESCRIPTIONS, the sprite sheets in drawStageInfo and the RecordStore2 stage records.
     */
    public static int currentStage = 0;
    /**
     * Choice 0 or 1 in state 10. Confirming 1 starts a game at once; confirming 0 plays the
     * character intro.
     */
    private int modeIndex = 0;
    /**
     * Cursor row in state 8, where rows run 0..7 and row 1 is always skipped. State 16 also uses
     * it, and paint there forces it to 1.
     */
    private int optionRow = 0;
    /**
     * Displayed value per options row. Rows 1 and 2 hold inverted booleans (0 means on), rows 3
     * and 4 hold levels 0..2, and rows 5 to 7 hold counts 0..2.
     */
    private int[] optionValues = new int[8];
    /**
     * Entry 0 of each row is its label and the rest are its choices, so length - 1 is the number
     * of values left and right cycle through. That is 2 for rows 0 to 2 and 3 for rows 3 to 7.
     * Only these lengths are read; the screen draws sprites instead of these strings.
     */
    private static final String[][] OPTION_LABELS = {{"\u5148\u624b\u9009\u62e9", "\u6211\u5148\u6765", "\u7535\u8111\u5148\u4e0b"},
            {"\u58f0 \u97f3", "\u5f00", "\u5173"}, {"\u52a8 \u753b", "\u5f00", "\u5173"},
            {"\u624b\u673a\u6c34\u5e73", "\u7b80\u5355", "\u666e\u901a", "\u56f0\u96be"},
            {"\u5148\u624b\u8ba9\u5b50", "\u5426", "\u8ba9\u4e5d\u5b50", "\u662f"}, {"", "0", "1", "2"},
            {"", "0", "1", "2"}, {"", "0", "1", "2"}};
    /**
     * true exactly when optionValues[0] is 1. It is saved as entry 0 of the options record.
     */
    public boolean computerFirst = false;
    /**
     * Row 4 value 0..2. At game start, mode 1 sets nineHandicap, and mode 2 opens rows 5 to 7 for
     * the three piece counts.
     */
    private int handicapMode = 0;
    public int handicapRooks;
    public int handicapKnights;
    public int handicapCannons;
    public boolean nineHandicap;
    /**
     * Row 3 value 0..2. It is reset to 0 whenever a new setup starts from the main menu or a stage
     * card.
     */
    public int phoneLevel = 0;
    /**
     * Frames since the option cursor last moved, capped at 10. paint picks one of three cursor
     * sprites from cursorFrame / 2.
     */
    private byte cursorFrame;
    /**
     * Cycles 0..7 on each paint of states 8 and 16. The two side sprites are pushed outward by
     * arrowFrame / 2, so 0 to 3 px.
     */
    private byte arrowFrame;
    /**
     * Page of state 5: 0 shows help and 1 shows the about page. setScreenState resets it to 0.
     */
    private int pageIndex;
    /**
     * Highlighted main menu entry 0..6. It returns to 0 after any entry is chosen.
     */
    private int menuIndex = 0;
    /**
     * Cloud scroll position, 0..232 in steps of 8. States 1 and 17 share it.
     */
    private int cloudOffset = 0;
    /**
     * Frames since the menu cursor moved. It starts at -1 so the first pre-increment in
     * drawMainMenu gives 0.
     */
    private int menuBlink = -1;
    private long frameEnd;
    /**
     * Frame counter for states 1, 2 and 11. In state 1 it stops at 40, and input is accepted once
     * it passes 16.
     */
    private int logoTimer;
    /**
     * 1 when state 8 was opened from the main menu, 0 when it was opened from a stage card. It
     * decides what confirm and back do on that screen.
     */
    public byte optionsMode;
    /**
     * Id passed to GameScreen for a stage challenge: currentStage + 9 * chapter, so 0..26.
     */
    public static int challengeId;
    /**
     * Keys currently down, updated at each latch: presses set bits and releases clear them.
     */
    private int keyState = 0;
    /**
     * Keys pressed during the previous frame. isKeyHeld tests only this set.
     */
    public int pressedKeys = 0;
    private int releasedKeys = 0;
    /**
     * Pending bits gathered by keyPressed and keyReleased on the event thread until run latches
     * them.
     */
    private int newPressedKeys = 0;
    private int newReleasedKeys = 0;
    /**
     * Stage card texts, one for each stage 0..8. Choosing a stage on the map loads the matching
     * one into introPanel.
     */
    private static final String[] STAGE_DESCRIPTIONS = {"   \u7531\u5176\u6bcd\u4eb2\u6276\u517b\u957f\u5927\uff0c\u72ec\u7acb\u81ea\u4e3b\u3002\u5bf9\u8c61\u68cb\u6709\u7740\u72ec\u7279\u7684\u89c1\u89e3\uff0c\u6c38\u8fdc\u4e0d\u670d\u8f93\u3002 \n\n\u64c2\u53f0\uff1a\u5f00\u6e20\u5f15\u6c34",
            "   \u535a\u5b66\u591a\u624d\uff0c\u4f46\u75db\u6068\u5f53\u4eca\u4e16\u4e8b\uff0c\u72ec\u81ea\u9690\u5c45\u4e8e\u5c71\u91ce\u3002\u68cb\u827a\u9ad8\u8d85\uff0c\u66fe\u4f20\u4e0e\u68cb\u4ed9\u5bf9\u5f08\u8fc7\u4e09\u5929\u4e09\u591c\uff0c\u4f46\u7ed3\u5c40\u5374\u4e0d\u4e3a\u4eba\u77e5\u3002\n\n\u64c2\u53f0\uff1a\u8fb9\u5352\u6210\u529f",
            "   \u5f90\u5929\u50b2\u624b\u4e0b\u4e00\u5927\u5c06\uff0c\u6b66\u529f\u9ad8\u8d85\uff0c\u6709\u4e07\u4eba\u4e0d\u6321\u4e4b\u52c7\uff0c\u5e38\u4e0e\u5f90\u5929\u50b2\u5bf9\u5f08\u68cb\u5c40\u3002 \n\n\u64c2\u53f0\uff1a\u8fd0\u7b79\u51b3\u80dc",
            "   \u5218\u738b\u5e9c\u7684\u738b\u7237\uff0c\u4e3a\u4eba\u548c\u7766\uff0c\u5bf9\u4eba\u53ef\u4eb2\uff0c\u5728\u8c61\u68cb\u754c\u6709\u7740\u4e00\u5b9a\u7684\u540d\u58f0\u3002 \n\n\u64c2\u53f0\uff1a\u58eb\u5352\u661f\u6563",
            "   \u7edd\u4e16\u7f8e\u5973\uff0c\u6e29\u67d4\u53ef\u7231\uff0c\u8d24\u6dd1\u5927\u65b9\u3002\u9999\u51cc\u4ece\u5c0f\u5c31\u68cb\u827a\u7cbe\u6e5b\uff0c\u79f0\u53ea\u8981\u6709\u4eba\u80fd\u591f\u6218\u80dc\u5979\uff0c\u76f8\u8c8c\u4e0d\u662f\u592a\u4e11\u4e4b\u4eba\uff0c\u5c31\u53ef\u4ee5\u767b\u95e8\u8fce\u5a36\u5979\u3002\u4e0d\u5c11\u7537\u5b50\u6155\u5176\u7f8e\u8272\u7eb7\u7eb7\u767b\u95e8\u5e94\u6218\uff0c\u4f46\u90fd\u88ab\u5979\u6253\u8d25\u3002 \n\n\u64c2\u53f0\uff1a\u56db\u4e03\u5e76\u5217",
            "   \u5f90\u5929\u50b2\u624b\u4e0b\u4e00\u5927\u5c06\uff0c\u6df1\u601d\u719f\u8651\uff0c\u9887\u5177\u8c0b\u7565\uff0c\u5e38\u4e8e\u5f90\u5929\u50b2\u5bf9\u5f08\u68cb\u5c40\u3002 \n\n\u64c2\u53f0\uff1a\u7ffb\u6c5f\u6405\u6d77",
            "   \u4efb\u804c\u9547\u8fdc\u5c06\u519b\uff0c\u4e3a\u4eba\u7c97\u4e2d\u6709\u7ec6\uff0c\u7a7a\u95f2\u65f6\u95f4\u5e38\u4e8e\u624b\u4e0b\u5bf9\u5f08\u68cb\u5c40\u3002 \n\n\u64c2\u53f0\uff1a \u53cc\u8776\u7ffb\u98ce",
            "   \u4e3a\u4eba\u7c97\u66b4\uff0c\u4f46\u6027\u683c\u5341\u5206\u8c6a\u723d\uff0c\u53ea\u8981\u670b\u53cb\u51fa\u4e8b\u4e00\u5b9a\u9f0e\u529b\u76f8\u52a9\u3002\u53f2\u4e0b\u7684\u4e00\u624b\u597d\u68cb\uff0c\u68cb\u8def\u6781\u5177\u529f\u51fb\u6027\u3002 \n\n\u64c2\u53f0\uff1a\u8c6a\u5e05\u5fc3\u670d",
            "   \u7ad9\u5728\u68cb\u754c\u9876\u5cf0\uff0c\u4f20\u8bf4\u4e2d\u8c1c\u4e00\u6837\u7684\u4eba\u7269\uff0c\u5f88\u5c11\u6709\u4eba\u80fd\u89c1\u5230\u4ed6\u4e00\u9762\u3002 \n\n\u64c2\u53f0\uff1a\u767b\u9ad8\u5c65\u9669"};
    /**
     * Activation screen state. 0 is the offer, 1 waits for the request, 2 shows a server message,
     * 3 means activated, 7 is the retry prompt, 99 an unknown status, 100 and 101 failures while
     * closing, and 103 an exception escaping the request. Both paint and run switch on it in state
     * 21.
     */
    private static int purchaseState;
    /**
     * Counted up on each paint of state 21.
     */
    private static int purchaseFrame;
    /**
     * Last status text parsed from a reply. It is static, so it keeps its value from one attempt
     * to the next.
     */
    private static String statusCode = "";
    /**
     * Parameters appended to the order query string in requestPurchase.
     */
    private static String sender = "202";
    private static String cpId = "CP_ID";
    private static String cpServiceId = "CP_SERVICE_ID";
    private static String channelId = "CHANNEL_ID";
    /**
     * When non-empty, replaces a 1500 status before the status is evaluated.
     */
    private static String overrideStatus = "";
    /**
     * Four message lines. The known-status branches fill indexes 1 to 3 (length - 3 to length -
     * 1), which state 21 draws. The unknown-status branch writes index 0.
     */
    private static String[] messageLines = {"", "", "", ""};
    /**
     * While it is 1, main menu entries 0 and 1 lead to the activation screen. A successful
     * activation and the constructor set it to 2. savePurchaseState persists it.
     */
    public static int paymentState = 0;
    /**
     * Set by the last successful activation. charged picks between the two success texts, and
     * activated is the flag written to the buyGame record.
     */
    private static boolean charged;
    private static boolean activated;

    /**
     * Sets up the canvas with default state and kicks off the game loop thread.
     */
    public GameCanvas(Tmpmidlet tmpmidlet) {
        // Set before computeOffsets reads the canvas size, which full screen mode can change.
        setFullScreenMode(true);
        records = new RecordStore2();
        // Runs before RecordStore2.loadOptions further down reads the options record.
        RecordStore2.init();
        midlet = tmpmidlet;
        computeOffsets();
        loadPurchaseState();
        // Whatever loadPurchaseState read, paymentState is set to 2 here. The main menu sends its
        // first two entries to state 21 only while the value is 1.
        paymentState = 2;
        // The game starts on settings state 16. initialState remembers it for showNotify.
        setScreenState((byte) 16);
        initialState = 16;
        // All screens draw into this fixed 240x320 image in logical coordinates. paint then copies
        // it to the display at offsetX, offsetY.
        buffer = Image.createImage(240, 320);
        sound = new SoundOptions();
        helpPanel = new TextPanel();
        // The thread is created here but started only after the options below are loaded, so run
        // never works with the defaults.
        Thread thread = new Thread(this);
        // Record layout, the same one saveOptions writes: [0] computerFirst as 1 or 0, [1]
        // handicapMode, [2] phoneLevel, [3] sound with 0 meaning on.
        int[] options = RecordStore2.loadOptions();
        computerFirst = options[0] == 1;
        handicapMode = options[1];
        phoneLevel = options[2];
        sound.enabled = options[3] == 0;
        // Row 1 value is stored inverted: 0 for on, 1 for off.
        optionValues[1] = sound.enabled ? 0 : 1;
        thread.start();
    }

    /** Transitions to a new screen state and clears cached assets. */
    public final void setScreenState(byte newState) {
        // Every screen starts on page 0; only state 5 has a second page.
        pageIndex = 0;
        state = newState;
        // Entering the board state calls sound.apply() unless GameScreen.menuOpen is set.
        if (state == 99 && !GameScreen.menuOpen) {
            sound.apply();
        }
        // Clears GfxUtil's cache on every change, so each screen loads only the images it draws.
        GfxUtil.clearCache();
    }

    /** Stores screen offsets if the device is larger than 240x320. */
    private void computeOffsets() {
        // Centres the buffer on a larger display. In width - 240 >> 1 the subtraction binds
        // tighter than the shift, so a 360x400 display gives offsets 60 and 40. If a side is 240
        // or 320 or less, its offset keeps its previous value, 0 at first.
        int width = getWidth();
        int height = getHeight();
        if (width > 240) {
            offsetX = width - 240 >> 1;
        }
        if (height > 320) {
            offsetY = height - 320 >> 1;
        }
    }

    /** Renders the current state to the offscreen buffer and blits it to the display. */
    protected final void paint(Graphics graphics) {
        // Every state draws into the buffer's Graphics in 240x320 coordinates; the final
        // drawRegion copies the result to the real screen.
        Graphics g = buffer.getGraphics();
        // Several cases below also advance animation counters (cloudOffset, arrowFrame,
        // cursorFrame, menuBlink, pieceFrame, inkFrame, introTimer, purchaseFrame), so these move
        // once per paint. run forces exactly one paint per frame with serviceRepaints.
        switch (state) {
            case 1:
                // Logo with the title sliding in over scrolling clouds
                GfxUtil.drawRegion(g, loadImage("logo0"), 0, 0, 240, 320, 0, 0, 0);
                // run raises logoTimer by one per frame up to 40. The bar steps down from y 0 to
                // 16 to 72. Then the two title pieces close in from the sides, 30 and 50 px a
                // step, before jumping to rest at x 5 and 32.
                if (logoTimer < 2) {
                    g.drawImage(loadImage("tiao"), 0, 0, 0);
                } else if (logoTimer < 4) {
                    g.drawImage(loadImage("tiao"), 0, 16, 0);
                } else if (logoTimer < 7) {
                    g.drawImage(loadImage("tiao"), 0, 72, 0);
                } else if (logoTimer < 10) {
                    g.drawImage(loadImage("tiao"), 0, 72, 0);
                    GfxUtil.drawRegion(g, loadImage("tm"), 0, 0, 166, 24, 0, -110, 93);
                    GfxUtil.drawRegion(g, loadImage("tm"), 32, 24, 208, 42, 0, 190, 125);
                } else if (logoTimer < 13) {
                    g.drawImage(loadImage("tiao"), 0, 72, 0);
                    GfxUtil.drawRegion(g, loadImage("tm"), 0, 0, 166, 24, 0, -80, 93);
                    GfxUtil.drawRegion(g, loadImage("tm"), 32, 24, 208, 42, 0, 140, 125);
                } else if (logoTimer < 16) {
                    g.drawImage(loadImage("tiao"), 0, 72, 0);
                    GfxUtil.drawRegion(g, loadImage("tm"), 0, 0, 166, 24, 0, -50, 93);
                    GfxUtil.drawRegion(g, loadImage("tm"), 32, 24, 208, 42, 0, 90, 125);
                } else if (logoTimer < 47) {
                    g.drawImage(loadImage("tiao"), 0, 72, 0);
                    GfxUtil.drawRegion(g, loadImage("tm"), 0, 0, 166, 24, 0, 5, 93);
                    GfxUtil.drawRegion(g, loadImage("tm"), 32, 24, 208, 42, 0, 32, 125);
                    // Blinks the prompt. cloudOffset runs 0, 8, ... 232, so the prompt is hidden
                    // on the three frames where it is 0, 80 or 160, which is once every ten
                    // frames.
                    if (cloudOffset % 80 != 0) {
                        g.drawImage(loadImage("ry"), 240 - loadImage("ry").getWidth() >> 1, 190, 0);
                    }
                }
                // Clouds scrolling along the bottom of the screen
                cloudOffset += 8;
                if (cloudOffset >= 240) {
                    cloudOffset = 0;
                }
                g.drawImage(loadImage("yun0"), 0 - cloudOffset, 320 - loadImage("yun0").getHeight(), 0);
                g.drawImage(loadImage("yun1"), 0 + cloudOffset, 320 - loadImage("yun1").getHeight(), 0);
                g.drawImage(loadImage("yun0"), 240 - cloudOffset, 320 - loadImage("yun0").getHeight(), 0);
                g.drawImage(loadImage("yun1"), -240 + cloudOffset, 320 - loadImage("yun1").getHeight(), 0);
                break;
            case 2:
                // Logo screens 2 and 11 draw one centred image; run moves both on to state 16
                // after 20 frames.
                drawCentered(g, loadImage("logo"));
                break;
            case 3:
                drawMainMenu(g);
                break;
            case 5:
                // Page 0 is the help panel. Page 1 falls through to the same about page that state
                // 6 draws.
                if (pageIndex == 0) {
                    g.setColor(208, 159, 110);
                    g.fillRect(0, 0, 240, 320);
                    g.drawImage(GfxUtil.loadImage("kuang2"), (240 - GfxUtil.loadImage("kuang2").getWidth()) / 2, 33, 0);
                    g.drawImage(GfxUtil.loadImage("help"), (240 - GfxUtil.loadImage("help").getWidth()) / 2 + 3, 29, 0);
                    g.drawImage(GfxUtil.loadImage("kuang"), 240 - GfxUtil.loadImage("kuang").getWidth(),
                            320 - GfxUtil.loadImage("kuang").getHeight(), 0);
                    GfxUtil.drawRegion(g, GfxUtil.loadImage("pause"), 0, 13, 25, 13, 0, 203, 303);
                    helpPanel.draw(g);
                    if (pageIndex != 0) {
                        g.drawImage(GfxUtil.loadImage("option1"), 120 - GfxUtil.loadImage("option1").getWidth() - 10,
                                320 - GfxUtil.loadImage("option1").getHeight() - 3, 0);
                    }
                    if (pageIndex != 1) {
                        g.drawImage(GfxUtil.loadImage("option"), 130, 320 - GfxUtil.loadImage("option1").getHeight() - 3, 0);
                    }
                    break;
                }
                // Reached only with pageIndex 1, which the toggle key in run selects.
                drawAbout(g);
                break;
            case 6:
                drawAbout(g);
                break;
            case 8: {
                // Options list with animated selection cursor
                g.setColor(208, 159, 110);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(GfxUtil.loadImage("kuang2"), (240 - GfxUtil.loadImage("kuang2").getWidth()) / 2, 33, 0);
                // When opened from the main menu (optionsMode 1), the title is the top half of the
                // new sprite; otherwise it is the whole new1 sprite.
                if (optionsMode == 1) {
                    GfxUtil.drawRegion(g, loadImage("new"), 0, 0, loadImage("new").getWidth(), loadImage("new").getHeight() / 2, 0,
                            120 - loadImage("new").getWidth() / 2, 38);
                } else {
                    GfxUtil.drawRegion(g, loadImage("new1"), 0, 0, loadImage("new1").getWidth(), loadImage("new1").getHeight(), 0,
                            120 - loadImage("new1").getWidth() / 2, 38);
                }
                g.drawImage(GfxUtil.loadImage("kuang"), 240 - GfxUtil.loadImage("kuang").getWidth(),
                        320 - GfxUtil.loadImage("kuang").getHeight(), 0);
                GfxUtil.drawRegion(g, GfxUtil.loadImage("pause"), 0, 13, 25, 13, 0, 203, 303);
                g.drawImage(GfxUtil.loadImage("kuang"), 0, 320 - GfxUtil.loadImage("kuang").getHeight(), 0);
                GfxUtil.drawRegion(g, GfxUtil.loadImage("pause"), 0, 0, 25, 13, 0, 12, 303);
                // arrowFrame cycles 0..7, while cursorFrame stops at 10. run sets cursorFrame back
                // to 0 whenever the row changes.
                arrowFrame++;
                if (arrowFrame >= 8) {
                    arrowFrame = 0;
                }
                if (cursorFrame < 10) {
                    cursorFrame++;
                }
                // Row 1 (sound) is not shown, row 3 is hidden in hero duel mode
                int row = optionRow;
                if (optionRow >= 2) {
                    row--;
                }
                if (heroDuel && optionRow >= 3) {
                    row--;
                }
                // Three cursor sprites chosen by cursorFrame / 2: frames 0-1, frames 2-3, then
                // frame 4 onward. This gives a short opening animation after every move.
                if (cursorFrame / 2 < 1) {
                    GfxUtil.drawRegion(g, GfxUtil.loadImage("option2"), 0, 0, 52, 30, 0, 34, 60 + row * 30);
                } else if (cursorFrame / 2 < 2) {
                    GfxUtil.drawRegion(g, GfxUtil.loadImage("option2"), 52, 0, 101, 30, 0, 34, 60 + row * 30);
                } else {
                    GfxUtil.drawRegion(g, GfxUtil.loadImage("option2"), 153, 0, 173, 30, 0, 34, 60 + row * 30);
                }
                // The two side sprites sway outward by arrowFrame / 2 px, on the cursor row 30 px
                // per row below y 65.
                g.drawImage(loadImage("option1"), 137 - arrowFrame / 2, 65 + row * 30, 0);
                g.drawImage(loadImage("option"), 197 + arrowFrame / 2, 65 + row * 30, 0);
                // First row. Hero duel uses another label and value block of the choice sheet,
                // with values 14 px apart starting at y 246. Otherwise values are 13 px apart,
                // starting at 15 for value 0.
                if (heroDuel) {
                    GfxUtil.drawRegion(g, GfxUtil.loadImage("choice"), 0, 231, 57, 15, 0, 43, 65);
                    GfxUtil.drawRegion(g, GfxUtil.loadImage("choice"), 0, 246 + 14 * optionValues[0], 57, 14, 0, 140, 65);
                } else {
                    GfxUtil.drawRegion(g, GfxUtil.loadImage("choice"), 0, 0, 57, 15, 0, 43, 65);
                    GfxUtil.drawRegion(g, GfxUtil.loadImage("choice"), 0, 13 * (optionValues[0] + 1) + 2, 57, 13, 0, 140, 65);
                }
                // The animation setting (optionValues[2]) is always the second screen row, at y
                // 95.
                GfxUtil.drawRegion(g, GfxUtil.loadImage("choice"), 0, 216, 57, 15, 0, 43, 95);
                GfxUtil.drawRegion(g, GfxUtil.loadImage("choice"), 0, 156 + 13 * (optionValues[2] + 1) + 8, 57, 13, 0, 140, 95);
                // rowBase is the screen row of the row 4 setting: 3 normally, and 2 in hero duel,
                // where row 3 is hidden.
                int rowBase = 3;
                if (!heroDuel) {
                    GfxUtil.drawRegion(g, GfxUtil.loadImage("choice"), 0, 108, 57, 15, 0, 43, 125);
                    GfxUtil.drawRegion(g, GfxUtil.loadImage("choice"), 0, 104 + 13 * (optionValues[3] + 1) + 6, 57, 13, 0, 140, 125);
                } else {
                    rowBase = 2;
                }
                GfxUtil.drawRegion(g, GfxUtil.loadImage("choice"), 0, 41, 57, 15, 0, 43, 65 + rowBase * 30);
                GfxUtil.drawRegion(g, GfxUtil.loadImage("choice"), 0, 45 + 13 * (optionValues[4] + 1) - 2, 57, 13, 0, 140,
                        65 + rowBase * 30);
                // The three count rows are always drawn below rowBase, even when handicapMode is
                // not 2 and the cursor cannot reach them.
                g.drawImage(GfxUtil.loadImage("rr"), 74, 65 + (rowBase + 1) * 30 - 2 - 6, 0);
                g.drawImage(GfxUtil.loadImage("rn"), 74, 65 + (rowBase + 2) * 30 - 2 - 6, 0);
                g.drawImage(GfxUtil.loadImage("rc"), 74, 65 + (rowBase + 3) * 30 - 2 - 6, 0);
                g.drawImage(GfxUtil.loadImage("ca"), 110, 65 + (rowBase + 1) * 30 + 2, 0);
                g.drawImage(GfxUtil.loadImage("ca"), 110, 65 + (rowBase + 2) * 30 + 2, 0);
                g.drawImage(GfxUtil.loadImage("ca"), 110, 65 + (rowBase + 3) * 30 + 2, 0);
                // drawNumber takes digits 7 px wide and 10 px high from the num sheet; each count
                // is 0..2.
                GfxUtil.drawNumber(g, GfxUtil.loadImage("num"), 7, 10, 0, handicapRooks, 158, 65 + (rowBase + 1) * 30 + 2);
                GfxUtil.drawNumber(g, GfxUtil.loadImage("num"), 7, 10, 0, handicapKnights, 158, 65 + (rowBase + 2) * 30 + 2);
                GfxUtil.drawNumber(g, GfxUtil.loadImage("num"), 7, 10, 0, handicapCannons, 158, 65 + (rowBase + 3) * 30 + 2);
                break;
            }
            case 10:
                // Game mode selection
                g.setColor(7995394);
                g.fillRect(0, 0, 240, 320);
                GfxUtil.drawRegion(g, GfxUtil.loadImage("qpbg"), 0, 0, 240, 320, 0, 0, 0);
                GfxUtil.drawRegion(g, GfxUtil.loadImage("qihun"), 0, 0, 192, 59, 0, 24, 30);
                GfxUtil.drawRegion(g, GfxUtil.loadImage("moshi"), 0, 0, 75, 12, 0, 80, 167);
                GfxUtil.drawRegion(g, GfxUtil.loadImage("moshi"), 0, 12, 75, 12, 0, 80, 143);
                GfxUtil.drawRegion(g, GfxUtil.loadImage("flag"), 0, 0, 14, 12, 0, 60, 143 + modeIndex * 24);
                GfxUtil.drawRegion(g, GfxUtil.loadImage("qq"), 0, 0, 240, 26, 0, 0, 294);
                break;
            case 11:
                drawCentered(g, loadImage("logo1"));
                break;
            case 12:
                // Stage card with its description panel drawn on top. run scrolls the panel with
                // up and down.
                drawStageInfo(g);
                introPanel.draw(g);
                break;
            case 13: {
                // Scrolling map with the animated piece and the stage result marks
                g.drawImage(loadImage("map"), mapX, mapY, 0);
                // The pre-increment advances the piece animation on every paint, cycling through
                // three equal-width frames of the qi sheet.
                GfxUtil.drawRegion(g, loadImage("qi"), loadImage("qi").getWidth() / 3 * (++pieceFrame % 3), 0,
                        loadImage("qi").getWidth() / 3, loadImage("qi").getHeight(), 0, 100 + pieceX, 120 + pieceY);
                // Marks show only once map and piece have settled. The two wonChallenges flags for
                // index mapIndex + 9 * chapter choose ink when both are set, the top of the blood
                // sheet when neither is, and the sheet from y 7 when only one is.
                if (pieceArrived && mapArrivedX && mapArrivedY) {
                    if (GameScreen.wonChallenges[0][mapIndex + 9 * chapter] && GameScreen.wonChallenges[1][mapIndex + 9 * chapter]) {
                        // inkFrame counts paints since the stage settled. The first half of the
                        // ink sheet shows alone for 4 frames, then the second half is added 4 px
                        // lower.
                        if (inkFrame < 4) {
                            GfxUtil.drawRegion(g, loadImage("ink"), 0, 0, loadImage("ink").getWidth() / 2, loadImage("ink").getHeight(), 0,
                                    100 + pieceX + 15, 120 + pieceY + 90);
                            inkFrame++;
                        } else {
                            GfxUtil.drawRegion(g, loadImage("ink"), 0, 0, loadImage("ink").getWidth() / 2, loadImage("ink").getHeight(), 0,
                                    100 + pieceX + 15, 120 + pieceY + 90);
                            GfxUtil.drawRegion(g, loadImage("ink"), loadImage("ink").getWidth() / 2, 0, loadImage("ink").getWidth() / 2,
                                    loadImage("ink").getHeight(), 0, 100 + pieceX + 15, 120 + pieceY + 94);
                            if (inkFrame < 80) {
                                inkFrame++;
                            }
                        }
                    } else if (!GameScreen.wonChallenges[0][mapIndex + 9 * chapter] && !GameScreen.wonChallenges[1][mapIndex + 9 * chapter]) {
                        if (!GameScreen.wonChallenges[0][mapIndex + 9 * chapter] && !GameScreen.wonChallenges[1][mapIndex + 9 * chapter]) {
                            GfxUtil.drawRegion(g, loadImage("blood"), 0, 0, loadImage("blood").getWidth(), loadImage("blood").getHeight() / 2, 0,
                                    100 + pieceX + 15 - 15, 120 + pieceY + 50);
                        }
                    } else {
                        GfxUtil.drawRegion(g, loadImage("blood"), 0, 7, loadImage("blood").getWidth(), loadImage("blood").getHeight() / 2, 0,
                                100 + pieceX + 15 - 15, 120 + pieceY + 50);
                    }
                }
                // Frame overlay, drawn over the map and marks but under the name and corner
                // pieces.
                g.drawImage(loadImage("mapKK"), 0, 0, 0);
                if (pieceArrived && mapArrivedX && mapArrivedY) {
                    // Stage name revealed line by line through a growing clip
                    g.setClip(120 - loadImage("mapName").getWidth() / 2, 320 - loadImage("mapName").getHeight() / 9 - 22,
                            nameRevealTop, 19);
                    // mapName is a vertical strip of names 34 px apart. Shifting it up by 34 *
                    // (mapIndex + 1) + 22 puts entry mapIndex at y 264. For example, mapIndex 2
                    // draws the strip at y 196, so its third entry, 68 px down, lands at 264.
                    g.drawImage(loadImage("mapName"), 120 - loadImage("mapName").getWidth() / 2, 320 - 34 * (mapIndex + 1) - 22, 0);
                    g.setClip(120 - loadImage("mapName").getWidth() / 2,
                            320 - loadImage("mapName").getHeight() / 9 - 22 + 19, nameRevealBottom, 15);
                    g.drawImage(loadImage("mapName"), 120 - loadImage("mapName").getWidth() / 2, 320 - 34 * (mapIndex + 1) - 22, 0);
                }
                // Resets the clip so the corner pieces below are drawn in full.
                g.setClip(0, 0, 240, 320);
                g.drawImage(GfxUtil.loadImage("kuang"), 0, 320 - GfxUtil.loadImage("kuang").getHeight(), 0);
                GfxUtil.drawRegion(g, GfxUtil.loadImage("pause"), 0, 0, 25, 13, 0, 12, 303);
                g.drawImage(GfxUtil.loadImage("kuang"), 240 - GfxUtil.loadImage("kuang").getWidth(),
                        320 - GfxUtil.loadImage("kuang").getHeight(), 0);
                GfxUtil.drawRegion(g, GfxUtil.loadImage("pause"), 0, 13, 25, 13, 0, 203, 303);
                break;
            }
            case 14: {
                // Character introductions sliding in one after another
                g.drawImage(loadImage("introduce_di"), 0, 0, 0);
                // Pages 0 and 2 slide in from the right (x = 240 - introSlide) and page 1 from the
                // left. Once arrived, the second picture shows on two of every three frames for 9
                // frames; after that the text box stays until introTimer reaches 50.
                switch (introPage) {
                    case 0:
                        g.drawImage(loadImage("man01"), 240 - introSlide, 10, 0);
                        if (introArrived) {
                            if (introTimer < 9) {
                                if (++introTimer % 3 != 0) {
                                    g.drawImage(loadImage("man02"), 240 - introSlide, 10, 0);
                                }
                            } else {
                                g.drawImage(loadImage("man_kuang"), 117, 155, 0);
                                GfxUtil.drawRegion(g, loadImage("man_txt"), 0, 0, 84, 99, 0, 135, 175);
                                introTimer++;
                                // After 41 frames of text (introTimer 9 to 50), the next page
                                // starts a fresh slide.
                                if (introTimer >= 50) {
                                    introPage = 1;
                                    introSlide = 0;
                                    introTimer = 0;
                                    introArrived = false;
                                }
                            }
                        }
                        break;
                    case 1:
                        g.drawImage(loadImage("man03"), -loadImage("man03").getWidth() + introSlide, 10, 0);
                        if (introArrived) {
                            if (introTimer < 9) {
                                if (++introTimer % 3 != 0) {
                                    g.drawImage(loadImage("man04"), -loadImage("man03").getWidth() + introSlide, 10, 0);
                                }
                            } else {
                                g.drawImage(loadImage("man_kuang"), 6, 155, 0);
                                GfxUtil.drawRegion(g, loadImage("man_txt"), 86, 0, 81, 99, 0, 23, 175);
                                introTimer++;
                                if (introTimer >= 50) {
                                    introPage = 2;
                                    introSlide = 0;
                                    introTimer = 0;
                                    introArrived = false;
                                }
                            }
                        }
                        break;
                    case 2:
                        g.drawImage(loadImage("man05"), 240 - introSlide, 10, 0);
                        if (introArrived) {
                            if (introTimer < 9) {
                                if (++introTimer % 3 != 0) {
                                    g.drawImage(loadImage("man06"), 240 - introSlide, 10, 0);
                                }
                            } else {
                                g.drawImage(loadImage("man_kuang"), 117, 155, 0);
                                GfxUtil.drawRegion(g, loadImage("man_txt"), 168, 0, 82, 99, 0, 135, 175);
                                introTimer++;
                                if (introTimer >= 50) {
                                    // The last page moves on to chapter selection without any key.
                                    setScreenState((byte) 15);
                                    introPage = 0;
                                    introSlide = 0;
                                    introTimer = 0;
                                    introArrived = false;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 15: {
                // Chapter selection with the sliding portrait
                g.setColor(208, 159, 110);
                g.fillRect(0, 0, 240, 320);
                // roles1 is the full row of three chapter figures. roles0 overlays the selected
                // third, and the two optManIndex halves frame it above and below.
                g.drawImage(loadImage("optManTop"), 120, 34, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(loadImage("roles1"), 120, 77, Graphics.TOP | Graphics.HCENTER);
                GfxUtil.drawRegion(g, loadImage("roles0"), loadImage("roles0").getWidth() / 3 * chapter, 0, loadImage("roles0").getWidth() / 3,
                        loadImage("roles0").getHeight(), 0,
                        120 - loadImage("roles0").getWidth() / 2 + loadImage("roles0").getWidth() / 3 * chapter, 77);
                GfxUtil.drawRegion(g, loadImage("optManIndex"), 0, 0, loadImage("optManIndex").getWidth(),
                        loadImage("optManIndex").getHeight() / 2, 0,
                        120 - loadImage("roles0").getWidth() / 2 + loadImage("roles0").getWidth() / 3 * chapter - 6,
                        77 - loadImage("optManIndex").getHeight() / 2);
                GfxUtil.drawRegion(g, loadImage("optManIndex"), 0, loadImage("optManIndex").getHeight() / 2, loadImage("optManIndex").getWidth(),
                        loadImage("optManIndex").getHeight() / 2, 0,
                        120 - loadImage("roles0").getWidth() / 2 + loadImage("roles0").getWidth() / 3 * chapter - 6,
                        77 + loadImage("roles0").getHeight());
                // Portrait for portraitIndex, which follows chapter only after the slide-out. At
                // portraitX 0 the portrait is off screen to the left, and its text at 270 -
                // portraitX is off to the right.
                g.drawImage(loadImage(new StringBuffer("optMan").append(String.valueOf(portraitIndex)).toString()),
                        -loadImage(new StringBuffer("optMan").append(String.valueOf(portraitIndex)).toString()).getWidth() + portraitX,
                        160, 0);
                // Each portrait's text is a slice of the man_txt sheet, the same slices the intro
                // pages use.
                switch (portraitIndex) {
                    case 0:
                        GfxUtil.drawRegion(g, loadImage("man_txt"), 0, 0, 84, 99, 0, 270 - portraitX, 160);
                        break;
                    case 1:
                        GfxUtil.drawRegion(g, loadImage("man_txt"), 86, 0, 81, 99, 0, 270 - portraitX, 160);
                        break;
                    case 2:
                        GfxUtil.drawRegion(g, loadImage("man_txt"), 168, 0, 82, 99, 0, 270 - portraitX, 160);
                        break;
                    default:
                        break;
                }
                g.drawImage(GfxUtil.loadImage("kuang"), 0, 320 - GfxUtil.loadImage("kuang").getHeight(), 0);
                GfxUtil.drawRegion(g, GfxUtil.loadImage("pause"), 0, 0, 25, 13, 0, 12, 303);
                g.drawImage(GfxUtil.loadImage("kuang"), 240 - GfxUtil.loadImage("kuang").getWidth(),
                        320 - GfxUtil.loadImage("kuang").getHeight(), 0);
                GfxUtil.drawRegion(g, GfxUtil.loadImage("pause"), 0, 13, 25, 13, 0, 203, 303);
                break;
            }
            case 16: {
                // Settings screen opened from the main menu
                g.setColor(208, 159, 110);
                g.fillRect(0, 0, 240, 320);
                arrowFrame++;
                if (arrowFrame >= 8) {
                    arrowFrame = 0;
                }
                if (cursorFrame < 10) {
                    cursorFrame++;
                }
                // Same three-step cursor as state 8, but rows are 60 px apart starting at y 105.
                if (cursorFrame / 2 < 1) {
                    GfxUtil.drawRegion(g, GfxUtil.loadImage("option2"), 0, 0, 52, 30, 0, 34, 105 + 60 * optionRow);
                } else if (cursorFrame / 2 < 2) {
                    GfxUtil.drawRegion(g, GfxUtil.loadImage("option2"), 52, 0, 101, 30, 0, 34, 105 + 60 * optionRow);
                } else {
                    GfxUtil.drawRegion(g, GfxUtil.loadImage("option2"), 153, 0, 173, 30, 0, 34, 105 + 60 * optionRow);
                }
                g.drawImage(loadImage("option1"), 137 - arrowFrame / 2, 110 + 60 * optionRow, 0);
                g.drawImage(loadImage("option"), 197 + arrowFrame / 2, 110 + 60 * optionRow, 0);
                // Every paint sets optionRow to 1. From the second frame on, the cursor stands on
                // the row at y 165, and the left and right keys in run act on their case 1.
                optionRow = 1;
                // Only the animation row is drawn, with its value from optionValues[2].
                GfxUtil.drawRegion(g, GfxUtil.loadImage("choice"), 0, 216, 57, 15, 0, 43, 170);
                GfxUtil.drawRegion(g, GfxUtil.loadImage("choice"), 0, 156 + 13 * (optionValues[2] + 1) + 8, 57, 13, 0, 140, 170);
                g.drawImage(GfxUtil.loadImage("kuang"), 0, 320 - GfxUtil.loadImage("kuang").getHeight(), 0);
                GfxUtil.drawRegion(g, GfxUtil.loadImage("pause"), 0, 0, 25, 13, 0, 12, 303);
                break;
            }
            case 17: {
                // Opening cutscene
                g.drawImage(loadImage("ss"), 0, 0, 0);
                // Pictures change every two values of cutsceneFrame, which run raises to 33.
                // changmao01 moves in over frames 0 to 5, changmao02 drops in over 6 to 11, huohua
                // plays its two halves on 10 to 13, and changmao03 flashes on 16-17, 20-21 and
                // 24-25.
                if (cutsceneFrame < 2) {
                    g.drawImage(loadImage("changmao01"), -(loadImage("changmao01").getWidth() - 43),
                            -(loadImage("changmao01").getHeight() - 54), 0);
                } else if (cutsceneFrame < 4) {
                    g.drawImage(loadImage("changmao01"), -(loadImage("changmao01").getWidth() - 119),
                            -(loadImage("changmao01").getHeight() - 168), 0);
                } else if (cutsceneFrame < 6) {
                    g.drawImage(loadImage("changmao01"), 0, 0, 0);
                } else if (cutsceneFrame < 8) {
                    g.drawImage(loadImage("changmao01"), 0, 0, 0);
                    g.drawImage(loadImage("changmao02"), 194, -loadImage("changmao01").getHeight() + 39, 0);
                } else if (cutsceneFrame < 10) {
                    g.drawImage(loadImage("changmao01"), 0, 0, 0);
                    g.drawImage(loadImage("changmao02"), 130, -loadImage("changmao01").getHeight() + 146, 0);
                } else if (cutsceneFrame < 12) {
                    g.drawImage(loadImage("changmao01"), 0, 0, 0);
                    g.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
                    GfxUtil.drawRegion(g, loadImage("huohua"), 0, 0, loadImage("huohua").getWidth(), loadImage("huohua").getHeight() / 2, 0, 59,
                            122);
                } else if (cutsceneFrame < 14) {
                    g.drawImage(loadImage("changmao01"), 0, 0, 0);
                    g.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
                    GfxUtil.drawRegion(g, loadImage("huohua"), 0, loadImage("huohua").getHeight() / 2, loadImage("huohua").getWidth(),
                            loadImage("huohua").getHeight() / 2, 0, 59, 122);
                } else if (cutsceneFrame < 16) {
                    g.drawImage(loadImage("changmao01"), 0, 0, 0);
                    g.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
                } else if (cutsceneFrame < 18) {
                    g.drawImage(loadImage("changmao01"), 0, 0, 0);
                    g.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
                    g.drawImage(loadImage("changmao03"), 0, 0, 0);
                } else if (cutsceneFrame < 20) {
                    g.drawImage(loadImage("changmao01"), 0, 0, 0);
                    g.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
                } else if (cutsceneFrame < 22) {
                    g.drawImage(loadImage("changmao01"), 0, 0, 0);
                    g.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
                    g.drawImage(loadImage("changmao03"), 0, 0, 0);
                } else if (cutsceneFrame < 24) {
                    g.drawImage(loadImage("changmao01"), 0, 0, 0);
                    g.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
                } else if (cutsceneFrame < 26) {
                    g.drawImage(loadImage("changmao01"), 0, 0, 0);
                    g.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
                    g.drawImage(loadImage("changmao03"), 0, 0, 0);
                } else if (cutsceneFrame < 28) {
                    g.drawImage(loadImage("changmao01"), 0, 0, 0);
                    g.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
                } else if (cutsceneFrame < 30) {
                    g.drawImage(loadImage("changmao01"), 0, 0, 0);
                    g.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
                } else if (cutsceneFrame < 32) {
                    g.drawImage(loadImage("changmao01"), 0, 0, 0);
                    g.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
                } else if (cutsceneFrame < 34) {
                    g.drawImage(loadImage("changmao01"), 0, 0, 0);
                    g.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
                    g.setClip(0, 0, 240, 320);
                }
                // Cloud background
                cloudOffset += 8;
                if (cloudOffset >= 240) {
                    cloudOffset = 0;
                }
                g.drawImage(loadImage("yun0"), 0 - cloudOffset, 320 - loadImage("yun0").getHeight(), 0);
                g.drawImage(loadImage("yun1"), 0 + cloudOffset, 320 - loadImage("yun1").getHeight(), 0);
                g.drawImage(loadImage("yun0"), 240 - cloudOffset, 320 - loadImage("yun0").getHeight(), 0);
                g.drawImage(loadImage("yun1"), -240 + cloudOffset, 320 - loadImage("yun1").getHeight(), 0);
                g.drawImage(loadImage("mapKK"), 0, 0, 0);
                break;
            }
            case 19: {
                // Save slot browser
                g.setColor(208, 159, 110);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(GfxUtil.loadImage("kuang2"), (240 - GfxUtil.loadImage("kuang2").getWidth()) / 2, 33, 0);
                // The title is the lower half of the rms sheet.
                GfxUtil.drawRegion(g, GfxUtil.loadImage("rms"), 0, 1 * GfxUtil.loadImage("rms").getHeight() / 2, GfxUtil.loadImage("rms").getWidth(),
                        GfxUtil.loadImage("rms").getHeight() / 2, 0, 107, 38);
                // The highlight box moves down one box height per slot.
                g.drawImage(GfxUtil.loadImage("rms_kuang"), 24, 66 + slotIndex * GfxUtil.loadImage("rms_kuang").getHeight(), 0);
                g.setColor(16777215);
                g.setFont(GfxUtil.font);
                // Each used slot shows its saved time as five numbers written a/b/c/d:e. Below
                // that comes a mode label. For a campaign slot the label is followed by the
                // endgame name from puzzleNames, or by another label when the slot holds a new
                // game.
                for (int slot = 0; slot < 3; slot++) {
                    if (records.used[slot]) {
                        g.drawString(new StringBuffer(String.valueOf(records.times[slot][0]))
                                .append("/").append(String.valueOf(records.times[slot][1])).append("/")
                                .append(String.valueOf(records.times[slot][2])).append("/")
                                .append(String.valueOf(records.times[slot][3])).append(":")
                                .append(String.valueOf(records.times[slot][4])).toString(), 28,
                                68 + slot * GfxUtil.loadImage("rms_kuang").getHeight(), 0);
                        if (GameScreen.campaignSlots[slot]) {
                            g.drawString("\u72ec\u9738\u5929\u4e0b", 28,
                                    68 + GfxUtil.font.getHeight() + slot * GfxUtil.loadImage("rms_kuang").getHeight(), 0);
                            if (!GameScreen.isNewGame[slot]) {
                                g.drawString(new StringBuffer("\u6b8b\u5c40-").append(puzzleNames[records.endgames[slot]])
                                        .toString(), 28 + GfxUtil.font.stringWidth("\u72ec\u9738\u5929\u4e0b") + 4,
                                        68 + GfxUtil.font.getHeight() + slot * GfxUtil.loadImage("rms_kuang").getHeight(), 0);
                            } else {
                                g.drawString("\u65b0\u5c40",
                                        28 + GfxUtil.font.stringWidth("\u72ec\u9738\u5929\u4e0b") + 4,
                                        68 + GfxUtil.font.getHeight() + slot * GfxUtil.loadImage("rms_kuang").getHeight(), 0);
                            }
                        } else if (records.heroDuels[slot]) {
                            g.drawString("\u82f1\u96c4\u5bf9\u51b3", 28,
                                    68 + GfxUtil.font.getHeight() + slot * GfxUtil.loadImage("rms_kuang").getHeight(), 0);
                        } else {
                            g.drawString("\u5207\u78cb\u7814\u4e60", 28,
                                    68 + GfxUtil.font.getHeight() + slot * GfxUtil.loadImage("rms_kuang").getHeight(), 0);
                        }
                    } else {
                        g.drawString("<\u7a7a>", 28, 68 + slot * GfxUtil.loadImage("rms_kuang").getHeight(), 0);
                    }
                }
                g.drawImage(GfxUtil.loadImage("kuang"), 0, 320 - GfxUtil.loadImage("kuang").getHeight(), 0);
                GfxUtil.drawRegion(g, GfxUtil.loadImage("pause"), 0, 0, 25, 13, 0, 12, 303);
                g.drawImage(GfxUtil.loadImage("kuang"), 240 - GfxUtil.loadImage("kuang").getWidth(),
                        320 - GfxUtil.loadImage("kuang").getHeight(), 0);
                GfxUtil.drawRegion(g, GfxUtil.loadImage("pause"), 0, 13, 25, 13, 0, 203, 303);
                break;
            }
            case 20:
                // Static page. In run, confirm opens the portal and back returns to the menu.
                g.drawImage(loadImage("last"), 0, 0, 0);
                GfxUtil.drawRegion(g, loadImage("more"), 0, 0, 200, 11, 0, 20, 136);
                GfxUtil.drawRegion(g, loadImage("more"), 0, 90, 23, 11, 0, 2, 305);
                GfxUtil.drawRegion(g, loadImage("more"), 24, 90, 23, 11, 0, 215, 305);
                break;
            case 21:
                // Purchase / activation messages
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                if (purchaseState == 7) {
                    g.drawString("\u8fde\u63a5\u5931\u8d25\uff01", 0, GfxUtil.font.getHeight(), 0);
                    g.drawString("\u518d\u8bd5\uff1f", 0, GfxUtil.font.getHeight() << 1, 0);
                } else if (purchaseState == 0) {
                    g.drawString("\u6c38\u4e45\u5f00\u542f\u672c\u6e38\u620f", 0, GfxUtil.font.getHeight(), 0);
                    g.drawString("\u8d44\u8d398\u5143\uff0c\u591a\u79cd\u6e38\u620f", 0, GfxUtil.font.getHeight() << 1,
                            0);
                    g.drawString("\u6a21\u5f0f\u4f9b\u6311\u6218\uff0c\u4e00\u6b21\u6fc0", 0,
                            GfxUtil.font.getHeight() * 3, 0);
                    g.drawString("\u6d3b\u5373\u53ef\u7ec8\u751f\u4f7f\u7528\uff0c\u9700", 0,
                            GfxUtil.font.getHeight() << 2, 0);
                    g.drawString("\u8981\u4f7f\u7528CMWAP\u8054\u7f51\uff0c", 0, GfxUtil.font.getHeight() * 5, 0);
                    g.drawString("\u5982\u60a8\u66fe\u6fc0\u6d3b\u8fc7\u672c\u6a21\u5f0f\uff0c", 0,
                            GfxUtil.font.getHeight() * 6, 0);
                    g.drawString("\u5219\u6b64\u6b21\u6fc0\u6d3b\u4e0d\u6263\u8d39\u3002", 0,
                            GfxUtil.font.getHeight() * 7, 0);
                    g.drawString("", 0, 0, 0);
                } else if (purchaseState == 1) {
                    g.drawString("\u6fc0\u6d3b\u4e2d\u8bf7\u7a0d\u540e..", 0, GfxUtil.font.getHeight(), 0);
                } else if (purchaseState == 3) {
                    // Status 1300 sets charged and status 1301 clears it, which picks between the
                    // two success texts.
                    if (charged) {
                        g.drawString("\u6e38\u620f\u6fc0\u6d3b\u6210\u529f\uff0c\u8bf7", 0, GfxUtil.font.getHeight(), 0);
                        g.drawString("\u7ee7\u7eed\u6e38\u620f\uff0c\u672c\u6e38\u620f", 0,
                                GfxUtil.font.getHeight() << 1, 0);
                        g.drawString("\u6536\u8d3910\u5143!", 0, GfxUtil.font.getHeight() * 3, 0);
                        g.drawString("\uff08\u72b6\u6001\u7801\uff1a1300\uff09", 0, GfxUtil.font.getHeight() << 2, 0);
                    } else {
                        g.drawString("\u6fc0\u6d3b\u6210\u529f\uff0c\u672c\u6b21\u6fc0\u6d3b\u4e0d", 0,
                                GfxUtil.font.getHeight(), 0);
                        g.drawString("\u6263\u8d39\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f\u3002", 0,
                                GfxUtil.font.getHeight() << 1, 0);
                        g.drawString("\uff08\u72b6\u6001\u7801\uff1a1301\uff09", 0, GfxUtil.font.getHeight() * 3, 0);
                    }
                } else {
                    g.drawString(messageLines[1], 0, 30, 0);
                    g.drawString(messageLines[2], 0, 60, 0);
                    g.drawString(messageLines[3], 0, 90, 0);
                }
                // A left soft label appears in every state except 1, 2 and 7, and state 7 gets a
                // different one. The right label is hidden only while the request runs in state 1.
                if (purchaseState != 7 && purchaseState != 2 && purchaseState != 1) {
                    g.drawString("\u786e\u5b9a", 0, 320 - GfxUtil.font.getHeight(), 0);
                } else if (purchaseState == 7) {
                    g.drawString("\u91cd\u8bd5", 0, 320 - GfxUtil.font.getHeight(), 0);
                }
                if (purchaseState != 1) {
                    g.drawString("\u8fd4\u56de", 240 - (GfxUtil.font.getHeight() << 1), 320 - GfxUtil.font.getHeight(), 0);
                }
                purchaseFrame++;
                break;
            case 22:
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(-1);
                // Confirm dialog for leaving the board. On confirm, run records the result and
                // returns to the main menu; back returns to the board.
                g.drawString("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 120, 160, Graphics.TOP | Graphics.HCENTER);
                g.drawString("\u662f", 0, 318, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("\u5426", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 23:
                g.setColor(208, 159, 110);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(GfxUtil.loadImage("help"), (240 - GfxUtil.loadImage("help").getWidth()) / 2 + 3, 12, 0);
                g.drawImage(GfxUtil.loadImage("kuang"), 240 - GfxUtil.loadImage("kuang").getWidth(),
                        320 - GfxUtil.loadImage("kuang").getHeight(), 0);
                GfxUtil.drawRegion(g, GfxUtil.loadImage("pause"), 0, 13, 25, 13, 0, 203, 303);
                break;
            case 99:
                // Stage info slides away while the game screen comes in
                if (slideOffset > -240) {
                    drawStageInfo(g);
                }
                gameScreen.drawFrame(g);
                break;
            case 100:
                // State 100 has two pages. Before the first confirm, a short page on black is
                // drawn; after it, the showMore page.
                if (showMore) {
                    g.drawImage(loadImage("last"), 0, 0, 0);
                    GfxUtil.drawRegion(g, loadImage("more"), 54, 36, 77, 48, 0, 81, 136);
                    GfxUtil.drawRegion(g, loadImage("more"), 0, 90, 23, 11, 0, 2, 305);
                    GfxUtil.drawRegion(g, loadImage("more"), 48, 90, 23, 11, 0, 215, 305);
                    break;
                }
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                GfxUtil.drawRegion(g, loadImage("more"), 54, 18, 80, 11, 0, 80, 154);
                GfxUtil.drawRegion(g, loadImage("more"), 73, 90, 11, 11, 0, 2, 305);
                GfxUtil.drawRegion(g, loadImage("more"), 85, 90, 11, 11, 0, 227, 305);
                break;
            default:
                break;
        }
        // The prompt blinks: it shows when pauseBlink % 7 is 0, 1 or 2, three of every seven
        // frames.
        if (paused) {
            pauseBlink++;
            if (pauseBlink % 7 == 0 || pauseBlink % 7 == 1 || pauseBlink % 7 == 2) {
                g.drawImage(GfxUtil.loadImage("press"), 240 - GfxUtil.loadImage("press").getWidth() >> 1,
                        320 - GfxUtil.loadImage("press").getHeight() >> 1, 0);
            }
        }
        // Copies the finished buffer to the display at the offsets from computeOffsets.
        GfxUtil.drawRegion(graphics, buffer, 0, 0, 240, 320, 0, offsetX, offsetY);
    }

    /** Draws an image centered on the 240x320 screen. */
    private static void drawCentered(Graphics graphics, Image image) {
        // (120,160) is the centre of the logical 240x320 screen.
        graphics.drawImage(image, 120 - image.getWidth() / 2, 160 - image.getHeight() / 2, 0);
    }

    /** Draws an integer as a row of digit sprites right-to-left from x; always at y 169. */
    private static void drawDigits(Graphics graphics, int value, int x, int y) {
        // Counts the digits with a do-while, so 0 still gives one digit. It then draws from the
        // ones digit leftward, 7 px per digit. Example: 305 gives 3 digits, drawing 5 at x, 0 at x
        // - 7 and 3 at x - 14, so numbers are right-aligned at x.
        int remaining = value;
        int digits = 0;
        do {
            digits++;
        } while ((remaining /= 10) != 0);
        int rest = value;
        for (int i = 0; i < digits; i++) {
            // Source x in the num sheet is 7 * digit, so the sheet holds 0 to 9 side by side.
            GfxUtil.drawRegion(graphics, GfxUtil.loadImage("num"), 7 * (rest % 10), 0, 7, 10, 0, x - i * 7, 169);
            rest /= 10;
        }
    }

    /** Draws the opponent card of the current stage, shifted by the slide offset. */
    private void drawStageInfo(Graphics graphics) {
        // Every piece is shifted by slideOffset, so the whole card moves as one while state 99
        // lowers the offset.
        graphics.setColor(208, 159, 110);
        graphics.fillRect(0, 0, 240, 320);
        // The roles sheet is a grid three faces wide, each 57x56. Stage 7 is column 1 (x 57) and
        // row 2 (y 112).
        GfxUtil.drawRegion(graphics, GfxUtil.loadImage("roles"), currentStage % 3 * 57, currentStage / 3 * 56, 57, 56, 0,
                28 + slideOffset, 37);
        GfxUtil.drawRegion(graphics, GfxUtil.loadImage("leitai"), 0, 0, GfxUtil.loadImage("leitai").getWidth(), 14, 0,
                28 + slideOffset, 95);
        // Stages 0 to 5 use sheet bjz0 and stages 6 to 8 use bjz1, with 48 px per entry at stage %
        // 6. Stage 7 is therefore entry 1 of bjz1.
        GfxUtil.drawRegion(graphics, GfxUtil.loadImage(new StringBuffer("bjz").append(currentStage / 6).toString()), 0,
                48 * (currentStage % 6),
                GfxUtil.loadImage(new StringBuffer("bjz").append(currentStage / 6).toString()).getWidth(), 48, 0,
                (240 - GfxUtil.loadImage(new StringBuffer("bjz").append(currentStage / 6).toString()).getWidth()) / 2
                        + slideOffset, 111);
        GfxUtil.drawRegion(graphics, GfxUtil.loadImage("leitai"), 0, 14, GfxUtil.loadImage("leitai").getWidth(), 13, 0,
                28 + slideOffset, 166);
        graphics.drawImage(GfxUtil.loadImage("tiaozl"), 83 + slideOffset, 168, 0);
        GfxUtil.drawRegion(graphics, GfxUtil.loadImage("leitai"), 0, 27, GfxUtil.loadImage("leitai").getWidth(), 14, 0,
                28 + slideOffset, 183);
        // The ltz sheet is chosen by chapter and laid out three columns wide in 53x14 cells,
        // indexed like the roles grid.
        GfxUtil.drawRegion(graphics, GfxUtil.loadImage(new StringBuffer("ltz").append(String.valueOf(chapter)).toString()),
                currentStage % 3 * 53, currentStage / 3 * 14, 53, 14, 0, 61 + slideOffset, 183);
        graphics.drawImage(GfxUtil.loadImage("xc"), (240 - GfxUtil.loadImage("xc").getWidth()) / 2 + slideOffset, 199, 0);
        graphics.drawImage(GfxUtil.loadImage("kuang"), 240 - GfxUtil.loadImage("kuang").getWidth() + slideOffset,
                320 - GfxUtil.loadImage("kuang").getHeight(), 0);
        GfxUtil.drawRegion(graphics, GfxUtil.loadImage("pause"), 0, 13, 25, 13, 0, 203 + slideOffset, 303);
        // Both numbers of the stage record end at x 129 and x 195 plus the slide, since drawDigits
        // right-aligns them.
        drawDigits(graphics, RecordStore2.getStageRecord(currentStage)[0], 83 + slideOffset + 46, 169);
        drawDigits(graphics, RecordStore2.getStageRecord(currentStage)[1], 83 + slideOffset + 112, 169);
    }

    /** Renders the About page. */
    private void drawAbout(Graphics graphics) {
        graphics.setColor(208, 159, 110);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(GfxUtil.loadImage("kuang2"), (240 - GfxUtil.loadImage("kuang2").getWidth()) / 2, 33, 0);
        graphics.drawImage(GfxUtil.loadImage("about"), (240 - GfxUtil.loadImage("about").getWidth()) / 2, 28, 0);
        graphics.drawImage(GfxUtil.loadImage("kuang"), 240 - GfxUtil.loadImage("kuang").getWidth(),
                320 - GfxUtil.loadImage("kuang").getHeight(), 0);
        GfxUtil.drawRegion(graphics, GfxUtil.loadImage("pause"), 0, 13, 25, 13, 0, 203, 303);
        // Of the two pages toggled in state 5, option1 is drawn on page 1 and option on page 0.
        if (pageIndex != 0) {
            graphics.drawImage(GfxUtil.loadImage("option1"), 120 - GfxUtil.loadImage("option1").getWidth() - 10,
                    320 - GfxUtil.loadImage("option1").getHeight() - 3, 0);
        }
        if (pageIndex != 1) {
            graphics.drawImage(GfxUtil.loadImage("option"), 130, 320 - GfxUtil.loadImage("option1").getHeight() - 3, 0);
        }
    }

    /** Renders the main menu background and highlights the selected item. */
    private void drawMainMenu(Graphics graphics) {
        graphics.drawImage(GfxUtil.loadImage("logo0"), 0, 0, 0);
        Image title = GfxUtil.loadImage("tm");
        int titleWidth = GfxUtil.loadImage("tm").getWidth();
        int titleHeight = GfxUtil.loadImage("tm").getHeight();
        GfxUtil.drawRegion(graphics, title, 0, 0, titleWidth, titleHeight, 0, (240 - GfxUtil.loadImage("tm").getWidth()) / 2, 0);
        // Seven entries, 26 px apart from y 92. The xcd and dcd sheets each stack the seven
        // labels, one seventh of the height per label.
        for (int i = 0; i < 7; i++) {
            if (menuIndex != i) {
                Image items = GfxUtil.loadImage("xcd");
                int srcY = i * (GfxUtil.loadImage("xcd").getHeight() / 7);
                int width = GfxUtil.loadImage("xcd").getWidth();
                int height = GfxUtil.loadImage("xcd").getHeight() / 7;
                GfxUtil.drawRegion(graphics, items, 0, srcY, width, height, 0, 120 - GfxUtil.loadImage("xcd").getWidth() / 2, 92 + i * 26);
            } else {
                // Selection frame closes in from both sides
                if (++menuBlink < 2) {
                    GfxUtil.drawRegion(graphics, GfxUtil.loadImage("kk"), 0, 0, 129, 29, 0, 56, 88 + i * 26);
                    GfxUtil.drawRegion(graphics, GfxUtil.loadImage("kk"), 0, 58, 64, 29, 0, -40, 88 + i * 26);
                    GfxUtil.drawRegion(graphics, GfxUtil.loadImage("kk"), 0, 58, 64, 29, 0, 216, 88 + i * 26);
                } else if (menuBlink < 4) {
                    GfxUtil.drawRegion(graphics, GfxUtil.loadImage("kk"), 0, 0, 129, 29, 0, 56, 88 + i * 26);
                    GfxUtil.drawRegion(graphics, GfxUtil.loadImage("kk"), 0, 58, 64, 29, 0, 0, 88 + i * 26);
                    GfxUtil.drawRegion(graphics, GfxUtil.loadImage("kk"), 0, 58, 64, 29, 0, 176, 88 + i * 26);
                } else if (menuBlink < 6) {
                    GfxUtil.drawRegion(graphics, GfxUtil.loadImage("kk"), 0, 0, 129, 29, 0, 56, 88 + i * 26);
                    GfxUtil.drawRegion(graphics, GfxUtil.loadImage("kk"), 0, 58, 64, 29, 0, 40, 88 + i * 26);
                    GfxUtil.drawRegion(graphics, GfxUtil.loadImage("kk"), 0, 58, 64, 29, 0, 136, 88 + i * 26);
                } else {
                    GfxUtil.drawRegion(graphics, GfxUtil.loadImage("kk"), 0, 29, 129, 29, 0, 56, 88 + i * 26);
                }
                Image items = GfxUtil.loadImage("dcd");
                // For dcd the multiply comes before the divide, so the source row is rounded once
                // from i * height / 7, while the xcd rows round height / 7 first.
                int srcY = i * GfxUtil.loadImage("dcd").getHeight() / 7;
                int width = GfxUtil.loadImage("dcd").getWidth();
                int height = GfxUtil.loadImage("dcd").getHeight() / 7;
                GfxUtil.drawRegion(graphics, items, 0, srcY, width, height, 0, 120 - GfxUtil.loadImage("dcd").getWidth() / 2, 88 + i * 26);
            }
        }
    }

    /**
     * Main game loop. Each iteration handles input for the current state,
     * latches the keys, updates animations, repaints and waits for the
     * rest of the 80 ms frame.
     */
    public final void run() {
        // In each frame, input is handled with last frame's key set, then new keys are latched,
        // animations advance, paint runs synchronously, and the rest of the 80 ms is slept. A
        // handler therefore sees a press on exactly one frame, the one after the key went down.
        while (running) {
            try {
                long frameStart = System.currentTimeMillis();
                // While paused, only mask 3407647 is checked. The latch, the animation step and
                // the repaint below still run.
                if (paused) {
                    if (isKeyHeld(3407647)) {
                        paused = false;
                    }
                } else {
                    switch (state) {
                        case 1:
                            // Input is ignored until logoTimer passes 16, when the title pieces
                            // are at rest.
                            if (isKeyHeld(3407647) && logoTimer > 16) {
                                logoTimer = 0;
                                setScreenState((byte) 3);
                                // Offsets are computed again from the canvas size as it is now.
                                computeOffsets();
                            }
                            break;
                        case 3:
                            // Masks by their use in this switch: 1056784 selects, 1025 moves up,
                            // 65538 moves down, and 2097152 goes back on most screens.
                            if (isKeyHeld(1056784)) {
                                menuBlink = 0;
                                switch (menuIndex) {
                                    case 0:
                                        // While paymentState is 1, both new game entries lead to
                                        // the activation screen instead.
                                        if (paymentState == 1) {
                                            setScreenState((byte) 21);
                                            break;
                                        }
                                        continuing = false;
                                        optionRow = 0;
                                        optionsMode = 1;
                                        // savedOptions keeps the current first-move, animation and
                                        // sound choices. The chained assignments zero
                                        // handicapMode, phoneLevel and the three counts before
                                        // copying them, so restoreOptions returns those to 0.
                                        savedOptions[0] = computerFirst ? 1 : 0;
                                        savedOptions[1] = handicapMode = 0;
                                        savedOptions[2] = animationOn ? 0 : 1;
                                        savedOptions[3] = phoneLevel = 0;
                                        savedOptions[4] = sound.enabled ? 0 : 1;
                                        savedOptions[5] = handicapRooks = 0;
                                        savedOptions[6] = handicapKnights = 0;
                                        savedOptions[7] = handicapCannons = 0;
                                        // The live options then start from computerFirst false
                                        // with every level and count at 0, while the sound and
                                        // animation rows mirror the current settings, inverted.
                                        optionValues[0] = 0;
                                        computerFirst = false;
                                        optionValues[1] = sound.enabled ? 0 : 1;
                                        optionValues[2] = animationOn ? 0 : 1;
                                        optionValues[3] = phoneLevel = 0;
                                        optionValues[4] = handicapMode = 0;
                                        optionValues[5] = handicapRooks = 0;
                                        optionValues[6] = handicapKnights = 0;
                                        optionValues[7] = handicapCannons = 0;
                                        // Entry 0 goes to mode selection without hero duel. Entry
                                        // 1 below runs the same setup with heroDuel set and opens
                                        // the options screen directly.
                                        heroDuel = false;
                                        loadedGame = false;
                                        setScreenState((byte) 10);
                                        break;
                                    case 1:
                                        if (paymentState == 1) {
                                            setScreenState((byte) 21);
                                            break;
                                        }
                                        continuing = false;
                                        optionRow = 0;
                                        optionsMode = 1;
                                        savedOptions[0] = computerFirst ? 1 : 0;
                                        savedOptions[1] = handicapMode = 0;
                                        savedOptions[2] = animationOn ? 0 : 1;
                                        savedOptions[3] = phoneLevel = 0;
                                        savedOptions[4] = sound.enabled ? 0 : 1;
                                        savedOptions[5] = handicapRooks = 0;
                                        savedOptions[6] = handicapKnights = 0;
                                        savedOptions[7] = handicapCannons = 0;
                                        optionValues[0] = 0;
                                        computerFirst = false;
                                        optionValues[1] = sound.enabled ? 0 : 1;
                                        optionValues[2] = animationOn ? 0 : 1;
                                        optionValues[3] = phoneLevel = 0;
                                        optionValues[4] = handicapMode = 0;
                                        optionValues[5] = handicapRooks = 0;
                                        optionValues[6] = handicapKnights = 0;
                                        optionValues[7] = handicapCannons = 0;
                                        heroDuel = true;
                                        loadedGame = false;
                                        setScreenState((byte) 8);
                                        break;
                                    case 2:
                                        // Slot data is read again before the browser draws it.
                                        records.reload();
                                        setScreenState((byte) 19);
                                        break;
                                    case 3:
                                        setScreenState((byte) 20);
                                        break;
                                    case 4:
                                        settingsFromMenu = true;
                                        setScreenState((byte) 16);
                                        break;
                                    case 5:
                                        // Help text goes into a box at (20,60), 200 px wide and
                                        // 222 px high, drawn with the text font.
                                        helpPanel.setText("2\u952e:\u2191   4\u952e:\u2190 \n6\u952e:\u2192    8\u952e:\u2193 \n5\u952e:\u786e\u5b9a \n\u5bfc\u822a\u952e:\u2191\u2193\u2190 \u2192\n\u4e2d\u952e:\u786e\u5b9a \n\u5de6\u8f6f\u952e:\u83dc\u5355/\u786e\u5b9a \n\u53f3\u8f6f\u952e:\u8fd4\u56de",
                                                20, 60, 200, 222, 5);
                                        helpPanel.setFont(GfxUtil.textFont);
                                        setScreenState((byte) 5);
                                        break;
                                    case 6:
                                        setScreenState((byte) 100);
                                        break;
                                    default:
                                        break;
                                }
                                // Any choice resets the cursor to the first entry for the next
                                // visit.
                                menuIndex = 0;
                            } else if (isKeyHeld(1025)) {
                                // Adding 7 before the modulo keeps the result non-negative, so
                                // moving up from 0 gives 6.
                                menuIndex = (menuIndex - 1 + 7) % 7;
                                menuBlink = 0;
                            } else if (isKeyHeld(65538)) {
                                menuIndex = (menuIndex + 1) % 7;
                                menuBlink = 0;
                            }
                            break;
                        case 5:
                            if (isKeyHeld(2097152)) {
                                setScreenState((byte) 3);
                            } else if (isKeyHeld(20492)) {
                                // Toggles between page 0 (help) and page 1 (about).
                                pageIndex = (pageIndex + 1) % 2;
                            }
                            break;
                        case 6:
                            if (isKeyHeld(2097152)) {
                                setScreenState((byte) 3);
                            }
                            break;
                        case 8:
                            if (isKeyHeld(65538)) {
                                // Rows 5 to 7 exist only when handicapMode is 2, which gives 8
                                // rows; otherwise there are 5.
                                int rows = handicapMode == 2 ? 8 : 5;
                                cursorFrame = 0;
                                // Moving down skips row 1, which this screen never shows, and also
                                // row 3 in hero duel. In hero duel, 2 goes to 3 and then on to 4.
                                // Without hero duel and with 5 rows, 4 wraps to 0.
                                optionRow = (optionRow + 1) % rows;
                                if (optionRow == 1) {
                                    optionRow++;
                                }
                                if (heroDuel && optionRow == 3) {
                                    optionRow++;
                                }
                                // The new row's value is refreshed from the live setting and then
                                // written straight back, so this pair of steps leaves the settings
                                // as they were. Rows 5 to 7 keep their own stored values.
                                if (optionRow == 0) {
                                    optionValues[0] = computerFirst ? 1 : 0;
                                } else if (optionRow == 1) {
                                    optionValues[1] = sound.enabled ? 0 : 1;
                                } else if (optionRow == 2) {
                                    optionValues[2] = animationOn ? 0 : 1;
                                } else if (optionRow == 3) {
                                    optionValues[3] = phoneLevel;
                                } else if (optionRow == 4) {
                                    optionValues[4] = handicapMode;
                                }
                                switch (optionRow) {
                                    case 0:
                                        computerFirst = optionValues[0] != 0;
                                        break;
                                    case 2:
                                        animationOn = optionValues[2] == 0;
                                        break;
                                    case 3:
                                        phoneLevel = optionValues[3];
                                        break;
                                    case 4:
                                        handicapMode = optionValues[4];
                                        break;
                                    case 5:
                                        handicapRooks = optionValues[5];
                                        break;
                                    case 6:
                                        handicapKnights = optionValues[6];
                                        break;
                                    case 7:
                                        handicapCannons = optionValues[7];
                                        break;
                                    default:
                                        break;
                                }
                            } else if (isKeyHeld(1025)) {
                                int rows = handicapMode == 2 ? 8 : 5;
                                cursorFrame = 0;
                                // Moving up from row 2 first steps to 1, so the modulo step lands
                                // on 0 and row 1 is skipped. From 0 it wraps to rows - 1, which is
                                // 4 with 5 rows. In hero duel, landing on 3 steps back to 2.
                                if (optionRow == 2) {
                                    optionRow--;
                                }
                                optionRow = (optionRow - 1 + rows) % rows;
                                if (heroDuel && optionRow == 3) {
                                    optionRow--;
                                }
                                if (optionRow == 0) {
                                    optionValues[0] = computerFirst ? 1 : 0;
                                } else if (optionRow == 1) {
                                    optionValues[1] = sound.enabled ? 0 : 1;
                                } else if (optionRow == 2) {
                                    optionValues[2] = animationOn ? 0 : 1;
                                } else if (optionRow == 3) {
                                    optionValues[3] = phoneLevel;
                                } else if (optionRow == 4) {
                                    optionValues[4] = handicapMode;
                                }
                                switch (optionRow) {
                                    case 0:
                                        computerFirst = optionValues[0] != 0;
                                        break;
                                    case 2:
                                        animationOn = optionValues[2] == 0;
                                        break;
                                    case 3:
                                        phoneLevel = optionValues[3];
                                        break;
                                    case 4:
                                        handicapMode = optionValues[4];
                                        break;
                                    case 5:
                                        handicapRooks = optionValues[5];
                                        break;
                                    case 6:
                                        handicapKnights = optionValues[6];
                                        break;
                                    case 7:
                                        handicapCannons = optionValues[7];
                                        break;
                                    default:
                                        break;
                                }
                            } else if (isKeyHeld(4100)) {
                                // Left cycles the row's value over its choice count, OPTION_LABELS
                                // length - 1. Adding that count first keeps it non-negative: row 3
                                // at 0 gives (0 - 1 + 3) % 3 = 2.
                                optionValues[optionRow] = (optionValues[optionRow] - 1 + OPTION_LABELS[optionRow].length - 1)
                                        % (OPTION_LABELS[optionRow].length - 1);
                                switch (optionRow) {
                                    case 0:
                                        computerFirst = optionValues[0] != 0;
                                        break;
                                    case 1:
                                        // On the sound row, value 0 turns sound on. Switching it
                                        // off also calls sound.apply().
                                        if (optionValues[1] == 0) {
                                            sound.enabled = true;
                                            break;
                                        }
                                        sound.enabled = false;
                                        sound.apply();
                                        break;
                                    case 2:
                                        animationOn = optionValues[2] == 0;
                                        break;
                                    case 3:
                                        phoneLevel = optionValues[3];
                                        break;
                                    case 4:
                                        handicapMode = optionValues[4];
                                        // Choosing mode 2 moves the cursor straight on to the
                                        // first count row. Any other mode clears the three counts
                                        // and their displayed values.
                                        if (handicapMode == 2) {
                                            optionRow++;
                                        }
                                        if (handicapMode != 2) {
                                            optionValues[5] = handicapRooks = 0;
                                            optionValues[6] = handicapKnights = 0;
                                            optionValues[7] = handicapCannons = 0;
                                        }
                                        break;
                                    case 5:
                                        handicapRooks = optionValues[5];
                                        break;
                                    case 6:
                                        handicapKnights = optionValues[6];
                                        break;
                                    case 7:
                                        handicapCannons = optionValues[7];
                                        break;
                                    default:
                                        break;
                                }
                            } else if (isKeyHeld(16392)) {
                                // Right works like left but steps up. Row 0 at 1 gives (1 + 1) % 2
                                // = 0.
                                optionValues[optionRow] = (optionValues[optionRow] + 1) % (OPTION_LABELS[optionRow].length - 1);
                                switch (optionRow) {
                                    case 0:
                                        computerFirst = optionValues[0] != 0;
                                        break;
                                    case 1:
                                        if (optionValues[1] == 0) {
                                            sound.enabled = true;
                                            break;
                                        }
                                        sound.enabled = false;
                                        sound.apply();
                                        break;
                                    case 2:
                                        animationOn = optionValues[2] == 0;
                                        break;
                                    case 3:
                                        phoneLevel = optionValues[3];
                                        break;
                                    case 4:
                                        handicapMode = optionValues[4];
                                        if (handicapMode == 2) {
                                            optionRow++;
                                        }
                                        if (handicapMode != 2) {
                                            optionValues[5] = handicapRooks = 0;
                                            optionValues[6] = handicapKnights = 0;
                                            optionValues[7] = handicapCannons = 0;
                                        }
                                        break;
                                    case 5:
                                        handicapRooks = optionValues[5];
                                        break;
                                    case 6:
                                        handicapKnights = optionValues[6];
                                        break;
                                    case 7:
                                        handicapCannons = optionValues[7];
                                        break;
                                    default:
                                        break;
                                }
                            } else if (isKeyHeld(1048576)) {
                                // nineHandicap is true exactly for mode 1.
                                if (handicapMode == 1) {
                                    nineHandicap = true;
                                } else {
                                    nineHandicap = false;
                                }
                                // From a stage card (optionsMode 0), the options are saved and a
                                // free game starts with campaignStage set to the current stage.
                                // From the main menu, a game starts with currentStage -1 and
                                // slideOffset -240, so no card slides away.
                                if (optionsMode == 0) {
                                    saveOptions();
                                    freePlay = true;
                                    gameScreen = new GameScreen(this, -1, true, null);
                                    gameScreen.level = 0;
                                    gameScreen.campaignStage = currentStage;
                                    if (sound.enabled) {
                                        sound.apply();
                                    }
                                    setScreenState((byte) 99);
                                } else {
                                    sound.apply();
                                    setScreenState((byte) 99);
                                    currentStage = -1;
                                    gameScreen = new GameScreen(this, -1, true, null);
                                    slideOffset = -240;
                                }
                            } else if (isKeyHeld(2097152)) {
                                // From a stage card, back saves the options and returns to the
                                // card. From the main menu, the copy in savedOptions is put back
                                // before returning.
                                if (optionsMode == 0) {
                                    saveOptions();
                                    if (!sound.enabled) {
                                        sound.apply();
                                    }
                                    setScreenState((byte) 12);
                                } else {
                                    if (!sound.enabled) {
                                        sound.apply();
                                    }
                                    restoreOptions();
                                    setScreenState((byte) 3);
                                }
                            }
                            break;
                        case 10:
                            // Both directions share this mask and toggle modeIndex between 0 and
                            // 1.
                            if (isKeyHeld(66563)) {
                                modeIndex = (modeIndex + 1) % 2;
                            } else if (isKeyHeld(1056784)) {
                                // Mode 1 starts a board game at once, with no stage. Mode 0 plays
                                // the character intro, which leads on to chapter selection.
                                if (modeIndex == 1) {
                                    sound.apply();
                                    setScreenState((byte) 99);
                                    gameScreen = new GameScreen(this, -1, true, null);
                                } else {
                                    setScreenState((byte) 14);
                                }
                            } else if (isKeyHeld(2097152)) {
                                setScreenState((byte) 3);
                            }
                            break;
                        case 12:
                            // Opens the options for a free game against this stage (optionsMode
                            // 0), starting from phoneLevel and handicapMode 0.
                            if (isKeyHeld(512)) {
                                optionsMode = 0;
                                optionRow = 0;
                                optionValues[0] = computerFirst ? 1 : 0;
                                optionValues[1] = sound.enabled ? 0 : 1;
                                optionValues[2] = animationOn ? 0 : 1;
                                optionValues[3] = phoneLevel = 0;
                                optionValues[4] = handicapMode = 0;
                                setScreenState((byte) 8);
                            } else if (isKeyHeld(2048)) {
                                // Starts the stage challenge. The id joins chapter and stage:
                                // stage 4 of chapter 1 gives 4 + 9 = 13.
                                freePlay = false;
                                challengeId = currentStage + chapter * 9;
                                gameScreen = new GameScreen(this, challengeId, false, null);
                                gameScreen.level = 0;
                                if (sound.enabled) {
                                    sound.apply();
                                }
                                setScreenState((byte) 99);
                            } else if (isKeyHeld(2097152)) {
                                // Back returns to the map with the same stage still selected.
                                setScreenState((byte) 13);
                            } else if (isKeyHeld(65538)) {
                                introPanel.scrollDown();
                            } else if (isKeyHeld(1025)) {
                                introPanel.scrollUp();
                            }
                            break;
                        case 13:
                            // Map input is accepted only once the map and piece have settled
                            if (pieceArrived && mapArrivedX && mapArrivedY) {
                                // These flags are cleared on every settled frame, with or without
                                // input. The animate step later in the same frame sets them again
                                // when nothing moves, so the map counts as unsettled only after a
                                // stage change.
                                mapArrivedX = false;
                                mapArrivedY = false;
                                pieceArrived = false;
                                pieceRetarget = true;
                                if (isKeyHeld(4100) || isKeyHeld(4096) || isKeyHeld(1025) || isKeyHeld(1024)) {
                                    // Previous stage. currentStage and mapIndex both wrap within
                                    // 0..8, so 0 goes to 8.
                                    currentStage = (currentStage - 1 + 9) % 9;
                                    // The name reveal and ink reset so they replay for the new
                                    // stage, and mapRetarget makes the animate step choose a new
                                    // direction.
                                    nameRevealTop = 0;
                                    nameRevealBottom = 0;
                                    if (mapIndex > 0) {
                                        mapIndex--;
                                    } else {
                                        mapIndex = mapPoints.length - 1;
                                    }
                                    mapRetarget = true;
                                    inkFrame = 0;
                                } else if (isKeyHeld(16392) || isKeyHeld(16384) || isKeyHeld(65538) || isKeyHeld(65536)) {
                                    currentStage = (currentStage + 1) % 9;
                                    nameRevealTop = 0;
                                    nameRevealBottom = 0;
                                    if (mapIndex < mapPoints.length - 1) {
                                        mapIndex++;
                                    } else {
                                        mapIndex = 0;
                                    }
                                    mapRetarget = true;
                                    inkFrame = 0;
                                } else if (isKeyHeld(8208) || isKeyHeld(8192) || isKeyHeld(1048576)) {
                                    nameRevealTop = 0;
                                    nameRevealBottom = 0;
                                    // Choosing a stage opens its card at slideOffset 0, with the
                                    // description in a 200x110 box at (20,130).
                                    introPanel.clear();
                                    slideOffset = 0;
                                    setScreenState((byte) 12);
                                    introPanel.setText(STAGE_DESCRIPTIONS[currentStage], 20, 130, 200, 110, 0);
                                    introPanel.setFont(GfxUtil.textFont);
                                    inkFrame = 0;
                                } else if (isKeyHeld(2097152)) {
                                    // Back to chapter selection resets the intro, the map scroll,
                                    // the piece offset and the name reveal.
                                    introPage = 0;
                                    introSlide = 0;
                                    introTimer = 0;
                                    introArrived = false;
                                    mapX = 0;
                                    mapY = 0;
                                    pieceX = 0;
                                    pieceY = 0;
                                    nameRevealTop = 0;
                                    nameRevealBottom = 0;
                                    mapIndex = 0;
                                    setScreenState((byte) 15);
                                }
                            }
                            break;
                        case 14:
                            // A key in mask 3407647 skips to the next page. After page 2 it goes
                            // to chapter selection with chapter 0.
                            if (isKeyHeld(3407647)) {
                                introPage++;
                                introSlide = 0;
                                introTimer = 0;
                                introArrived = false;
                                if (introPage > 2) {
                                    introPage = 0;
                                    introSlide = 0;
                                    introTimer = 0;
                                    introArrived = false;
                                    mapX = 0;
                                    mapY = 0;
                                    pieceX = 0;
                                    pieceY = 0;
                                    nameRevealTop = 0;
                                    nameRevealBottom = 0;
                                    mapIndex = 0;
                                    chapter = 0;
                                    setScreenState((byte) 15);
                                }
                            }
                            break;
                        case 15:
                            if (isKeyHeld(4100) || isKeyHeld(4096)) {
                                portraitSwitching = true;
                                // Chapter wraps over 0..2. The switch animation starts while
                                // chapter already holds the new value.
                                if (chapter > 0) {
                                    chapter--;
                                } else {
                                    chapter = 2;
                                }
                            } else if (isKeyHeld(16392) || isKeyHeld(16384)) {
                                portraitSwitching = true;
                                if (chapter < 2) {
                                    chapter++;
                                } else {
                                    chapter = 0;
                                }
                            } else if (isKeyHeld(8208) || isKeyHeld(8192) || isKeyHeld(1048576)) {
                                // Chapters start on map stages 0, 2 and 5. Loading a slot uses the
                                // same start indexes.
                                if (chapter == 0) {
                                    mapIndex = 0;
                                    currentStage = 0;
                                } else if (chapter == 1) {
                                    mapIndex = 2;
                                    currentStage = 2;
                                } else if (chapter == 2) {
                                    mapIndex = 5;
                                    currentStage = 5;
                                }
                                mapRetarget = true;
                                slideOffset = 0;
                                setScreenState((byte) 13);
                            } else if (isKeyHeld(2097152)) {
                                introPage = 0;
                                introSlide = 0;
                                introTimer = 0;
                                introArrived = false;
                                mapX = 0;
                                mapY = 0;
                                pieceX = 0;
                                pieceY = 0;
                                nameRevealTop = 0;
                                nameRevealBottom = 0;
                                mapIndex = 0;
                                setScreenState((byte) 3);
                            }
                            break;
                        case 16:
                            if (isKeyHeld(4100)) {
                                // Once paint has set optionRow to 1, these keys reach case 1 and
                                // toggle animationOn, keeping optionValues[2] inverted.
                                switch (optionRow) {
                                    case 0:
                                        sound.enabled = !sound.enabled;
                                        optionValues[1] = sound.enabled ? 0 : 1;
                                        break;
                                    case 1:
                                        animationOn = !animationOn;
                                        optionValues[2] = animationOn ? 0 : 1;
                                        break;
                                    default:
                                        break;
                                }
                            } else if (isKeyHeld(16392)) {
                                switch (optionRow) {
                                    case 0:
                                        sound.enabled = !sound.enabled;
                                        optionValues[1] = sound.enabled ? 0 : 1;
                                        break;
                                    case 1:
                                        animationOn = !animationOn;
                                        optionValues[2] = animationOn ? 0 : 1;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (isKeyHeld(1048576)) {
                                setScreenState((byte) 3);
                            }
                            break;
                        case 17:
                            // The cutscene can be skipped only once cutsceneFrame reaches 32, the
                            // last pair of pictures.
                            if (isKeyHeld(3407647) && cutsceneFrame >= 32) {
                                cutsceneFrame = 0;
                                cutsceneLoop = 0;
                                cutsceneWait = 0;
                                setScreenState((byte) 1);
                            }
                            break;
                        case 19:
                            if (isKeyHeld(65538)) {
                                slotIndex = (slotIndex + 1) % 3;
                            } else if (isKeyHeld(1025)) {
                                slotIndex = (slotIndex - 1 + 3) % 3;
                            } else if (isKeyHeld(1056784)) {
                                // Confirm on an empty slot does nothing.
                                if (records.used[slotIndex]) {
                                    System.out.println("\u8bfb\u53d6\u6e38\u620f");
                                    loadedGame = true;
                                    setScreenState((byte) 99);
                                    currentStage = -1;
                                    // A campaign slot that is not a new game resumes its endgame
                                    // id. Every other slot builds GameScreen with puzzle -1 and
                                    // the saved board.
                                    int puzzle = -1;
                                    boolean newGame = true;
                                    if (GameScreen.campaignSlots[slotIndex] && !GameScreen.isNewGame[slotIndex]) {
                                        puzzle = records.endgames[slotIndex];
                                        newGame = false;
                                    }
                                    currentStage = records.stages[slotIndex];
                                    gameScreen = new GameScreen(this, puzzle, newGame, records.boards[slotIndex]);
                                    gameScreen.campaignStage = currentStage;
                                    chapter = records.chapters[slotIndex];
                                    gameScreen.opponentIndex = records.opponents[slotIndex];
                                    GameScreen.remainingChances = records.chances[slotIndex];
                                    GameScreen.flipped = records.flips[slotIndex];
                                    heroDuel = records.heroDuels[slotIndex];
                                    // Side to move is set on the new board after GameScreen has
                                    // been built.
                                    gameScreen.gameState.board.sideToMove = records.sidesToMove[slotIndex];
                                    // mapIndex goes to the chapter's first stage (0, 2 or 5),
                                    // matching chapter choice in state 15.
                                    if (chapter == 0) {
                                        mapIndex = 0;
                                    } else if (chapter == 1) {
                                        mapIndex = 2;
                                    } else if (chapter == 2) {
                                        mapIndex = 5;
                                    }
                                    // -240 stops the stage card from being drawn when the board
                                    // comes in.
                                    slideOffset = -240;
                                }
                            } else if (isKeyHeld(2097152)) {
                                setScreenState((byte) 3);
                            }
                            break;
                        case 20:
                            if (isKeyHeld(1056784)) {
                                // openPortal also clears running, so the game exits after this
                                // frame.
                                openPortal();
                            } else if (isKeyHeld(2097152)) {
                                setScreenState((byte) 3);
                            }
                            break;
                        case 21:
                            // requestPurchase is the only code that moves purchaseState out of 0
                            // and 1 and on to a result.
                            switch (purchaseState) {
                                case 0:
                                    if (isKeyHeld(1056784) && purchaseState == 0) {
                                        // The first call only moves to state 1, so this frame
                                        // paints the waiting text; the request itself runs on the
                                        // next frame.
                                        requestPurchase();
                                    }
                                    if (isKeyHeld(2097152)) {
                                        setScreenState((byte) 3);
                                    }
                                    break;
                                case 1:
                                    // In state 1, requestPurchase runs on this loop thread and
                                    // holds the frame until the reply arrives or fails. An
                                    // exception escaping it sets 103.
                                    if (isKeyHeld(2097152)) {
                                        purchaseState = 0;
                                    }
                                    try {
                                        requestPurchase();
                                    } catch (Exception e) {
                                        purchaseState = 103;
                                    }
                                    break;
                                case 2:
                                    // Back from a server message returns to the main menu and
                                    // resets the screen to the offer for the next visit.
                                    if (isKeyHeld(2097152)) {
                                        setScreenState((byte) 3);
                                        purchaseState = 0;
                                    }
                                    break;
                                case 3:
                                    if (isKeyHeld(2097152)) {
                                        purchaseState = 0;
                                    }
                                    break;
                                case 7:
                                    if (isKeyHeld(2097152)) {
                                        purchaseState = 0;
                                    }
                                    // Confirm on the retry prompt sets state 1, so the request
                                    // runs again on the next frame.
                                    if (isKeyHeld(1056784)) {
                                        purchaseState = 1;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 22:
                            if (isKeyHeld(1056784)) {
                                setScreenState((byte) 3);
                                // Records the result for the stage before leaving. An endgame uses
                                // endgameId % 9; otherwise a campaign game uses campaignStage % 9.
                                // gameResult 1 is passed as true, and a game with both ids at -1
                                // records nothing.
                                if (gameScreen.endgameId != -1) {
                                    RecordStore2.markPlayed(gameScreen.endgameId % 9, gameScreen.gameResult == 1);
                                } else if (gameScreen.endgameId == -1 && gameScreen.campaignStage != -1) {
                                    RecordStore2.markPlayed(gameScreen.campaignStage % 9, gameScreen.gameResult == 1);
                                }
                                // When paymentState is 1, it is written to the record store before
                                // the game is dropped.
                                if (gameScreen.game.paymentState == 1) {
                                    gameScreen.game.savePurchaseState();
                                }
                                // Dropping the reference lets the board screen be collected while
                                // the menu runs.
                                gameScreen = null;
                                GameScreen.menuOpen = false;
                            } else if (isKeyHeld(2097152)) {
                                setScreenState((byte) 99);
                            }
                            break;
                        case 23:
                            if (isKeyHeld(2097152)) {
                                setScreenState((byte) 99);
                            }
                            break;
                        case 99:
                            gameScreen.handleInput();
                            break;
                        case 100:
                            // First confirm switches to the second page, and a later confirm opens
                            // the portal. Before that, back returns to the board if
                            // GameScreen.menuOpen is set, otherwise to the main menu; after it,
                            // back ends the loop and exits.
                            if (isKeyHeld(1056784)) {
                                if (!moreConfirmed) {
                                    moreConfirmed = true;
                                    showMore = true;
                                } else if (moreConfirmed) {
                                    openPortal();
                                }
                            } else if (isKeyHeld(2097152)) {
                                if (!moreConfirmed) {
                                    if (GameScreen.menuOpen) {
                                        setScreenState((byte) 99);
                                    } else {
                                        setScreenState((byte) 3);
                                    }
                                } else if (moreConfirmed) {
                                    running = false;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Latch the keys collected by the event thread for the next frame, with no key
                // taken in between
                synchronized (this) {
                    // keyPressed and keyReleased lock the same object. A key reported during this
                    // block therefore waits for the next frame instead of being lost when the
                    // pending masks are cleared.
                    pressedKeys = newPressedKeys;
                    releasedKeys = newReleasedKeys;
                    // keyState first adds this frame's presses and then removes its releases, so a
                    // key pressed and released within one frame does not end up marked as down.
                    keyState |= pressedKeys;
                    keyState &= ~releasedKeys;
                    newPressedKeys = 0;
                    newReleasedKeys = 0;
                }

                // The label lets the map case leave the whole switch from inside its nested piece
                // switch without setting pieceArrived.
                animate:
                switch (state) {
                    case 1:
                        // Capped at 40. Past 16, paint shows the final title layout and input is
                        // accepted.
                        if (logoTimer < 40) {
                            logoTimer++;
                        }
                        break;
                    case 2:
                        // States 2 and 11 show their image for 20 frames, 1.6 s at 80 ms a frame,
                        // before moving to state 16.
                        logoTimer++;
                        if (logoTimer >= 20) {
                            setScreenState((byte) 16);
                            logoTimer = 0;
                        }
                        break;
                    case 11:
                        logoTimer++;
                        if (logoTimer >= 20) {
                            setScreenState((byte) 16);
                            logoTimer = 0;
                        }
                        break;
                    case 13: {
                        // The top half of the name is revealed first, then the bottom half, 10 px
                        // per frame each.
                        if (nameRevealTop < GfxUtil.loadImage("mapName").getWidth()) {
                            nameRevealTop += 10;
                        } else if (nameRevealBottom < GfxUtil.loadImage("mapName").getWidth()) {
                            nameRevealBottom += 10;
                        }
                        // Keeps the byte in range, because paint pre-increments it every frame.
                        if (pieceFrame > 120) {
                            pieceFrame = 0;
                        }
                        // Scroll the map so that the selected stage is centered, clamped to the map edges
                        mapTargetX = 240 - mapPoints[mapIndex][0] - 120;
                        mapTargetY = 320 - mapPoints[mapIndex][1] - 160;
                        // The target is screen size minus point minus half the screen, which is
                        // 120 - x and 160 - y. Point 0 (108,316) gives 12, clamped to 0, and -156.
                        if (mapTargetX > 0) {
                            mapTargetX = 0;
                        }
                        if (mapTargetY > 0) {
                            mapTargetY = 0;
                        }
                        // The far clamp keeps the map covering the screen. A map 600 px wide
                        // limits mapTargetX to -360.
                        if (mapTargetX - 240 <= -GfxUtil.loadImage("map").getWidth()) {
                            mapTargetX = -GfxUtil.loadImage("map").getWidth() + 240;
                        }
                        if (mapTargetY - 320 <= -GfxUtil.loadImage("map").getHeight()) {
                            mapTargetY = -GfxUtil.loadImage("map").getHeight() + 320;
                        }
                        // Direction is chosen once per retarget. After that the map moves 10 px a
                        // frame until it reaches or passes the target, so it can stop up to 9 px
                        // beyond it. From mapY 0 toward -156 it goes to -160 and stops there.
                        if (mapRetarget) {
                            if (mapX > mapTargetX) {
                                mapMovingLeft = true;
                            } else if (mapX < mapTargetX) {
                                mapMovingLeft = false;
                            }
                            if (mapY > mapTargetY) {
                                mapMovingUp = true;
                            } else if (mapY < mapTargetY) {
                                mapMovingUp = false;
                            }
                            mapRetarget = false;
                        }
                        if (mapMovingLeft) {
                            if (mapX > mapTargetX) {
                                mapX -= 10;
                            } else {
                                mapArrivedX = true;
                            }
                        } else if (mapX < mapTargetX) {
                            mapX += 10;
                        } else {
                            mapArrivedX = true;
                        }
                        if (mapMovingUp) {
                            if (mapY > mapTargetY) {
                                mapY -= 10;
                            } else {
                                mapArrivedY = true;
                            }
                        } else if (mapY < mapTargetY) {
                            mapY += 10;
                        } else {
                            mapArrivedY = true;
                        }
                        // Move the piece to its offset for the stages near the map edges
                        switch (mapIndex) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 5:
                                // Direction toward the origin is picked only on a retarget, which
                                // run requests on every settled map frame.
                                if (pieceRetarget) {
                                    if (pieceX < 0) {
                                        pieceMovingLeft = false;
                                    } else if (pieceX > 0) {
                                        pieceMovingLeft = true;
                                    }
                                    if (pieceY < 0) {
                                        pieceMovingUp = false;
                                    } else if (pieceY > 0) {
                                        pieceMovingUp = true;
                                    }
                                    pieceRetarget = false;
                                }
                                if (pieceMovingLeft) {
                                    if (pieceX > 0) {
                                        pieceX -= 10;
                                    } else {
                                        pieceX = 0;
                                    }
                                } else if (pieceX < 0) {
                                    pieceX += 10;
                                } else {
                                    pieceX = 0;
                                }
                                if (pieceMovingUp) {
                                    if (pieceY > 0) {
                                        pieceY -= 10;
                                    } else {
                                        pieceY = 0;
                                    }
                                } else if (pieceY < 0) {
                                    pieceY += 10;
                                } else {
                                    pieceY = 0;
                                }
                                // At the origin, the inner break falls through to pieceArrived =
                                // true. Otherwise the outer switch is left with the piece still
                                // moving.
                                if (pieceX == 0 && pieceY == 0) {
                                    break;
                                }
                                break animate;
                            case 4:
                                // Stage 4 sets pieceArrived itself and leaves through break
                                // animate, as stage 7 does below.
                                if (pieceY > -80) {
                                    pieceY -= 10;
                                    break animate;
                                }
                                if (pieceY < -80) {
                                    pieceY += 10;
                                    break animate;
                                }
                                pieceArrived = true;
                                break animate;
                            case 6:
                                if (pieceX < 20) {
                                    pieceX += 10;
                                } else if (pieceX > 20) {
                                    pieceX -= 10;
                                }
                                if (pieceY > -20) {
                                    pieceY -= 10;
                                } else if (pieceY < -20) {
                                    pieceY += 10;
                                }
                                // Both axes move every frame, so from (0,0) the piece reaches
                                // (20,-20) in two frames and then arrives through the common
                                // assignment below.
                                if (pieceX == 20 && pieceY == -20) {
                                    break;
                                }
                                break animate;
                            case 7:
                                if (pieceY < 80) {
                                    pieceY += 10;
                                    break animate;
                                }
                                if (pieceY > 80) {
                                    pieceY -= 10;
                                    break animate;
                                }
                                pieceArrived = true;
                                break animate;
                            case 8:
                                if (pieceY < 50) {
                                    pieceY += 10;
                                    break animate;
                                }
                                if (pieceY > 50) {
                                    pieceY -= 10;
                                    break animate;
                                }
                                break;
                            default:
                                break animate;
                        }
                        // Reached from stages 0 to 3, 5, 6 and 8 once their offset is reached.
                        pieceArrived = true;
                        break;
                    }
                    case 14:
                        // Each page slides 50 px a frame up to its limit. Page 0 stops at 300
                        // after 6 frames (man01 then at x -60), page 1 also at 300, and page 2 at
                        // 250 after 5 frames. introArrived then starts the timed phase in paint.
                        switch (introPage) {
                            case 0:
                                if (introSlide < 280) {
                                    introSlide += 50;
                                    break;
                                }
                                introArrived = true;
                                break;
                            case 1:
                                if (introSlide < 260) {
                                    introSlide += 50;
                                    break;
                                }
                                introArrived = true;
                                break;
                            case 2:
                                if (introSlide < 250) {
                                    introSlide += 50;
                                    break;
                                }
                                introArrived = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 15:
                        // Portrait slides out, switches, then slides back in with acceleration
                        if (portraitSwitching) {
                            // Slide-out keeps the speed the last slide-in reached. A slide-in from
                            // 0 with speed 3 goes 16, 41, 77, 126 (speeds 4 to 7). A switch then
                            // subtracts 49 a frame, giving 77, 28, -21, and then the portrait and
                            // text change and the slide-in restarts.
                            if (portraitX > 0) {
                                portraitX -= portraitSpeed * portraitSpeed;
                                break;
                            }
                            portraitIndex = chapter;
                            portraitSpeed = 3;
                            portraitX = 0;
                            portraitSwitching = false;
                            break;
                        }
                        if (portraitX < 120) {
                            portraitSpeed++;
                            portraitX += portraitSpeed * portraitSpeed;
                        }
                        break;
                    case 17:
                        // After 33 picture frames come holds of 21 frames each (cutsceneWait
                        // counts 0..20). After the second hold cutsceneLoop passes 1 and the logo
                        // state starts, about 75 frames or 6 s in all.
                        if (cutsceneFrame < 33) {
                            cutsceneFrame++;
                            break;
                        }
                        if (cutsceneWait < 20) {
                            cutsceneWait++;
                            break;
                        }
                        cutsceneLoop++;
                        cutsceneWait = 0;
                        if (cutsceneLoop > 1) {
                            setScreenState((byte) 1);
                            cutsceneLoop = 0;
                        }
                        break;
                    case 99:
                        // While the card is on screen, slideOffset = -120 - 12 * slideStep. From
                        // slideStep 0 it runs -120, -132, ... -240 over 11 frames; the very first
                        // slide starts at step -5, so it begins at -60. Once it stops, slideStep
                        // returns to 0 for the next slide.
                        if (slideStep < 11 && slideOffset > -240) {
                            slideOffset = -120 - 12 * slideStep;
                            slideStep++;
                            break;
                        }
                        slideStep = 0;
                        break;
                    default:
                        break;
                }
                // serviceRepaints makes paint run now, within this frame, so the counters paint
                // advances stay in step with the loop.
                repaint();
                serviceRepaints();
                // Collects garbage once free memory drops below 300 KB (307200 bytes).
                if (Runtime.getRuntime().freeMemory() < 307200L) {
                    System.gc();
                }
                frameEnd = System.currentTimeMillis();
                // Sleeps for the rest of the 80 ms frame. A frame that took 30 ms sleeps 50, and
                // one that took 80 ms or more does not sleep.
                if (frameStart + 80L > frameEnd) {
                    Thread.sleep(frameStart + 80L - frameEnd);
                }
            } catch (InterruptedException e) {
                // Only an interrupted sleep is caught here; the loop then carries on with the next
                // frame.
                GfxUtil.logError(e);
            }
        }
        // Reached only after running is cleared. Cached images are dropped before the MIDlet is
        // asked to exit.
        GfxUtil.clearCache();
        midlet.exitGame();
    }

    /** Restores the settings copied when the options screen was opened. */
    public final void restoreOptions() {
        // Index 4, the sound choice, is not put back; sound.enabled stays as the options screen
        // left it.
        computerFirst = savedOptions[0] == 1;
        handicapMode = savedOptions[1];
        animationOn = savedOptions[2] == 0;
        phoneLevel = savedOptions[3];
        handicapRooks = savedOptions[5];
        handicapKnights = savedOptions[6];
        handicapCannons = savedOptions[7];
    }

    /** Saves the game settings to the record store. */
    private void saveOptions() {
        // Same four-entry layout the constructor reads: first move as 1 or 0, handicapMode,
        // phoneLevel, and sound with 0 meaning on. Animation and the piece counts are not stored.
        RecordStore2.saveOptions(new int[]{computerFirst ? 1 : 0, handicapMode, phoneLevel, sound.enabled ? 0 : 1});
    }

    /**
     * Runs on the system event thread. GfxUtil.keyMask turns the key code into bits, which collect
     * here until run latches them.
     */
    protected final synchronized void keyPressed(int keyCode) {
        newPressedKeys |= GfxUtil.keyMask(keyCode);
    }

    /**
     * Releases are collected apart from presses, so a key pressed and released within one frame
     * still reaches pressedKeys.
     */
    protected final synchronized void keyReleased(int keyCode) {
        newReleasedKeys |= GfxUtil.keyMask(keyCode);
    }

    /** Whether any of the given key bits was pressed in this frame. */
    public final boolean isKeyHeld(int mask) {
        // Tests pressedKeys, which holds only keys pressed during the previous frame, not keys
        // still down. A key held across many frames counts once.
        if ((pressedKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Shorthand for GfxUtil.loadImage. paint calls it many times per frame with the same names.
     */
    private static Image loadImage(String name) {
        return GfxUtil.loadImage(name);
    }

    /**
     * Called when the app is hidden: remembers the state, stops the sound
     * and shows the pause prompt.
     */
    protected final void hideNotify() {
        // Pauses instead of changing state. run then waits for the resume key mask while paint
        // blinks the prompt.
        System.out.println(new StringBuffer("hidenotify").append(state).toString());
        hiddenState = state;
        if (sound.enabled) {
            sound.apply();
        }
        paused = true;
    }

    /** Called when the app is shown again: restores the remembered state. */
    protected final void showNotify() {
        // State is restored only once the app has left its first state. On return to the board,
        // GameScreen.menuOpen is set, which setScreenState and state 100 both check.
        if (state != initialState) {
            state = hiddenState;
            if (hiddenState == 99) {
                GameScreen.menuOpen = true;
            }
        }
    }

    /** Opens the portal page in the browser and ends the game loop. */
    private void openPortal() {
        // If the platform cannot handle the request, the error is printed. running is cleared
        // either way, so the loop ends and the MIDlet exits.
        String url = "http://wap.portal.example/?from=game";
        try {
            midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
            System.out.println("Open URL fail");
        }
        running = false;
    }

    /**
     * Sends the activation order through the CMWAP proxy and evaluates the
     * returned status code. The first call only switches to the waiting state.
     */
    private static void requestPurchase() {
        // Two-step use: from state 0 it only switches to 1 and returns, so the waiting text is
        // painted before the blocking request runs on the next call.
        if (purchaseState == 0) {
            purchaseState = 1;
            return;
        }
        HttpConnection connection = null;
        InputStream stream = null;
        // Order query built from the static sender, CP and channel fields.
        String url = new StringBuffer("http://gmp.i139.cn/bizcontrol/OrderSingleGame?sender=").append(sender).append("&cpId=")
                .append(cpId).append("&cpServiceId=").append(cpServiceId).append("&channelId=").append(channelId).toString();
        // Rewrites the URL for the gateway. The host between '//' and the next '/' is kept for the
        // X-Online-Host header, and the rest of the URL from that '/' is appended to the fixed
        // gateway address; without a path, the gateway address is used alone.
        String host = null;
        int hostStart;
        if ((hostStart = url.indexOf("//")) != -1) {
            hostStart += 2;
            int pathStart;
            if ((pathStart = url.indexOf('/', hostStart)) != -1) {
                host = url.substring(hostStart, pathStart);
                url = new StringBuffer("http://10.0.0.172:80").append(url.substring(pathStart)).toString();
            } else {
                host = url.substring(hostStart);
                url = "http://10.0.0.172:80";
            }
        }
        try {
            // XConnection is used only for a URL starting with sms. The URL built above starts
            // with http, so Connector.open is taken.
            XConnection smsConnection = new XConnection();
            Object opened;
            if (url.startsWith("sms")) {
                opened = smsConnection;
            } else {
                opened = Connector.open(url, Connector.READ, true);
            }
            connection = (HttpConnection) opened;
            if (host != null) {
                connection.setRequestProperty("X-Online-Host", host);
            }
            // POST with Content-Length 0, so no body is written before the response is read.
            connection.setRequestMethod("POST");
            connection.setRequestProperty("accept", "application/vnd.oma.dd+xml, */*");
            connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Content-Length", "0");
            connection.setRequestProperty("Content-Language", "en-US");
            // The input stream is opened only for a 200 reply.
            if (connection.getResponseCode() == 200) {
                stream = connection.openInputStream();
            }
            int length;
            // A body of known length is read in full: read is called until offset reaches length
            // or read returns -1.
            if ((length = (int) connection.getLength()) > 0) {
                int offset = 0;
                byte[] data = new byte[length];
                int read = 0;
                while (offset != length && read != -1) {
                    read = stream.read(data, offset, length - offset);
                    offset += read;
                }
                String response = new String(data);
                String afterRet = response.substring(response.indexOf("hRet=") + 5);
                // hRet is not used, but a response without it fails here
                afterRet.substring(0, afterRet.indexOf("\r"));
                // The status value runs from just after status= to the next carriage return, so a
                // body containing status=1301 followed by \r\n gives 1301.
                String afterStatus = response.substring(response.indexOf("status=") + 7);
                statusCode = afterStatus.substring(0, afterStatus.indexOf("\r"));
            }
            if (statusCode.equals("1500") && !overrideStatus.equals("")) {
                statusCode = overrideStatus;
            }
            purchaseState = 7;
            // 1300 and 1301 both activate and persist paymentState 2. 1300 also sets charged and
            // writes the activated flag into record 1 of the buyGame store, which is opened
            // without creating it.
            if (statusCode.equals("1300")) {
                charged = true;
                activated = true;
                byte[] flag = new byte[2];
                try {
                    RecordStore store = RecordStore.openRecordStore("buyGame", false);
                    flag[0] = activated ? (byte) 1 : (byte) 0;
                    store.setRecord(1, flag, 0, 1);
                    store.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                purchaseState = 3;
                paymentState = 2;
                savePurchaseState();
            } else if (statusCode.equals("1301")) {
                charged = false;
                activated = true;
                paymentState = 2;
                purchaseState = 3;
                savePurchaseState();
            } else if (statusCode.equals("1316")) {
                messageLines[messageLines.length - 3] = "\u8bf7\u786e\u8ba4\u60a8\u5df2\u7ecf";
                messageLines[messageLines.length - 2] = "\u5b9a\u8d2d\u4e86\u5305\u6708\u5957\u9910";
                messageLines[messageLines.length - 1] = "\u72b6\u6001\u7801\uff1a1316";
                purchaseState = 2;
            } else if (statusCode.equals("115")) {
                messageLines[messageLines.length - 3] = "\u60a8\u8fd8\u6ca1\u6709\u8ba2\u8d2d\u672c";
                messageLines[messageLines.length - 2] = "\u4e1a\u52a1\uff0c\u8bf7\u5148\u8ba2\u8d2d";
                messageLines[messageLines.length - 1] = "\u72b6\u6001\u7801\uff1a115";
                purchaseState = 2;
            } else if (statusCode.equals("118")) {
                messageLines[messageLines.length - 3] = "\u60a8\u5df2\u7ecf\u8ba2\u8d2d\u672c";
                messageLines[messageLines.length - 2] = "\u4e1a\u52a1";
                messageLines[messageLines.length - 1] = "\u72b6\u6001\u7801\uff1a118";
                purchaseState = 2;
            } else if (statusCode.equals("139")) {
                messageLines[messageLines.length - 3] = "\u60a8\u7684\u624b\u673a\u53f7\u7801\u65e0";
                messageLines[messageLines.length - 2] = "\u6cd5\u4f7f\u7528\u672c\u4e1a\u52a1";
                messageLines[messageLines.length - 1] = "\u72b6\u6001\u7801\uff1a139";
                purchaseState = 2;
            } else if (statusCode.equals("140")) {
                messageLines[messageLines.length - 3] = "\u60a8\u6ca1\u6709\u70b9\u64ad\u672c";
                messageLines[messageLines.length - 2] = "\u4e1a\u52a1";
                messageLines[messageLines.length - 1] = "\u72b6\u6001\u7801\uff1a140";
                purchaseState = 2;
            } else if (statusCode.equals("141")) {
                messageLines[messageLines.length - 3] = "\u60a8\u7684\u624b\u673a\u53f7\u7801\u65e0";
                messageLines[messageLines.length - 2] = "\u6cd5\u4f7f\u7528\u672c\u4e1a\u52a1";
                messageLines[messageLines.length - 1] = "\u72b6\u6001\u7801\uff1a141";
                purchaseState = 2;
            } else if (statusCode.equals("1832")) {
                messageLines[messageLines.length - 3] = "\u6b64\u4e1a\u52a1\u672a\u4e0a\u7ebf\uff0c";
                messageLines[messageLines.length - 2] = "\u656c\u8bf7\u671f\u5f85";
                messageLines[messageLines.length - 1] = "\u72b6\u6001\u7801\uff1a1832";
                purchaseState = 2;
            } else if (statusCode.equals("1836")) {
                messageLines[messageLines.length - 3] = "\u6b64\u4e1a\u52a1\u5f85\u6d4b\u8bd5";
                messageLines[messageLines.length - 2] = "\u72b6\u6001\u7801\uff1a1836";
                messageLines[messageLines.length - 1] = "";
                purchaseState = 2;
            } else if (statusCode.equals("1874")) {
                messageLines[messageLines.length - 3] = "\u60a8\u7684\u624b\u673a\u53f7\u7801\u65e0";
                messageLines[messageLines.length - 2] = "\u6cd5\u4f7f\u7528\u672c\u4e1a\u52a1";
                messageLines[messageLines.length - 1] = "\u72b6\u6001\u7801\uff1a1874";
                purchaseState = 2;
            } else if (statusCode.equals("1875")) {
                messageLines[messageLines.length - 3] = "\u65e0\u6cd5\u83b7\u53d6\u60a8\u7684\u624b";
                messageLines[messageLines.length - 2] = "\u673a\u53f7\u8bf7\u7a0d\u5019\u518d\u8bd5";
                messageLines[messageLines.length - 1] = "\u72b6\u6001\u7801\uff1a1875";
                purchaseState = 2;
            } else if (statusCode.equals("1877")) {
                messageLines[messageLines.length - 3] = "\u8bf7\u4f7f\u7528\u624b\u673a\u8bbf\u95ee";
                messageLines[messageLines.length - 2] = "\u72b6\u6001\u7801\uff1a1877";
                messageLines[messageLines.length - 1] = "";
                purchaseState = 2;
            } else if (statusCode.equals("1500")) {
                messageLines[messageLines.length - 3] = "\u8bf7\u4ece\u6b63\u89c4\u6e20\u9053";
                messageLines[messageLines.length - 2] = "\u4e0b\u8f7d\u672c\u4e1a\u52a1";
                messageLines[messageLines.length - 1] = "\u72b6\u6001\u7801\uff1a1500";
                purchaseState = 2;
            } else {
                messageLines[messageLines.length - 4] = new StringBuffer("\u9519\u8bef\u53f7:").append(statusCode).toString();
                purchaseState = 99;
            }
            // On success the stream and connection are closed here; the catch block below closes
            // them on failure.
            if (stream != null) {
                stream.close();
            }
            if (connection == null) {
                return;
            }
            connection.close();
        } catch (Exception e) {
            messageLines[messageLines.length - 3] = "\u8bf7\u786e\u8ba4\u60a8\u5df2\u7ecf";
            messageLines[messageLines.length - 2] = "\u6b63\u786e\u5730\u914d\u7f6e\u4e86";
            messageLines[messageLines.length - 1] = "\u624b\u673a\u7684\u4e0a\u7f51\u65b9\u5f0f";
            purchaseState = 2;
            if (stream != null) {
                // A failure while closing leaves its own state: 100 for the stream, 101 for the
                // connection.
                try {
                    stream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                    purchaseState = 100;
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                    purchaseState = 101;
                }
            }
        }
    }

    /** Writes the payment state to the "goldfufei" record store. */
    public static void savePurchaseState() {
        // paymentState is written as a 4-byte big-endian int by DataOutputStream, the format
        // loadPurchaseState reads back.
        byte[] data = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(paymentState);
            data = bytes.toByteArray();
            bytes.close();
            out.close();
        } catch (Exception e) {
        }
        try {
            RecordStore store;
            // The store is created if needed. Record 1 is overwritten when records exist,
            // otherwise the first record is added, and any failure is ignored.
            if ((store = RecordStore.openRecordStore("goldfufei", true)).getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
                return;
            }
            store.addRecord(data, 0, data.length);
        } catch (Exception e) {
        }
    }

    /** Reads the payment state; returns false if none has been stored. */
    private static boolean loadPurchaseState() {
        // Opens the store with create set, so on a first run an empty store is made and false is
        // returned. Otherwise the int in record 1 becomes paymentState; an exception before that
        // read returns false and leaves paymentState unchanged.
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("goldfufei", true)).getNumRecords() <= 0) {
                return false;
            }
            byte[] record = store.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);
            paymentState = in.readInt();
            in.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
