package com.dorvolio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

/**
 * What outlives a restart: the options, the stage records with the won
 * challenges, and the three save slots.
 */
public final class RecordStore2 {

    // Played and won games of each stage 0..8
    private static int[][] stageRecords = new int[9][2];

    // ── Save slots 0..2 ─────────────────────────────────────────────────────

    public boolean[] used = new boolean[3];
    /** Time of saving: year, month, day, hour, minute */
    public int[][] times = new int[3][5];
    /** Cells of the board */
    public byte[][] boards = new byte[3][];
    /** Id of the endgame played, -1 for a new game */
    public int[] endgames = new int[3];
    /** Stage of the campaign, -1 outside it */
    public int[] stages = new int[3];
    /** Chapter of the campaign */
    public byte[] chapters = new byte[3];
    public int[] opponents = new int[3];
    /** Removal chances left */
    public byte[] chances = new byte[3];
    public boolean[] flips = new boolean[3];
    /** Whether the slot holds a hero duel */
    public boolean[] heroDuels = new boolean[3];
    public int[] sidesToMove = new int[3];

    private GameState gameState;

    /**
     * Without a GameState, save cannot be used; reload and write can.
     */
    public RecordStore2() {
        reload();
    }

    public RecordStore2(GameState state) {
        // The slots are read before the state is set.
        this();
        gameState = state;
    }

    /** Reads the stage records and the won challenges back. */
    public static void init() {
        // Null when the store is empty or unreadable; the records then keep their current values.
        DataInputStream in = read("stages");
        try {
            // The layout is nine pairs of ints, then 54 booleans, and must match flushAll. A short
            // record throws partway and leaves the rest as they were.
            for (int stage = 0; in != null && stage < 9; stage++) {
                stageRecords[stage][0] = in.readInt();
                stageRecords[stage][1] = in.readInt();
            }
            for (int i = 0; in != null && i < 54; i++) {
                // i 0..26 is challenge set 0 and 27..53 is set 1, each indexed by endgame id.
                GameScreen.wonChallenges[i / 27][i % 27] = in.readBoolean();
            }
        } catch (Exception e) {
            GfxUtil.logError(e);
        }
    }

    /** Stores the stage records and the won challenges. */
    public static void flushAll() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int stage = 0; stage < 9; stage++) {
                out.writeInt(stageRecords[stage][0]);
                out.writeInt(stageRecords[stage][1]);
            }
            for (int i = 0; i < 54; i++) {
                out.writeBoolean(GameScreen.wonChallenges[i / 27][i % 27]);
            }
            write("stages", bytes.toByteArray());
        } catch (Exception e) {
            GfxUtil.logError(e);
        }
    }

    /** The played and won games of the stage. */
    public static int[] getStageRecord(int stage) {
        return stageRecords[stage];
    }

    /** Counts a game of the stage, won or not, and stores the records. */
    public static void markPlayed(int stage, boolean won) {
        stageRecords[stage][0]++;
        if (won) {
            stageRecords[stage][1]++;
        }
        // Every counted game is stored at once.
        flushAll();
    }

    /** The options: computer first 0/1, handicap mode, strength, sound off 0/1. */
    public static int[] loadOptions() {
        // Nothing stored gives all zeros.
        int[] options = new int[4];
        DataInputStream in = read("options");
        try {
            for (int i = 0; in != null && i < 4; i++) {
                options[i] = in.readInt();
            }
        } catch (Exception e) {
            GfxUtil.logError(e);
        }
        return options;
    }

    public static void saveOptions(int[] options) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < 4; i++) {
                out.writeInt(options[i]);
            }
            write("options", bytes.toByteArray());
        } catch (Exception e) {
            GfxUtil.logError(e);
        }
    }

    /** Brings the slots up to date with what is stored. */
    public void reload() {
        DataInputStream in = read("slots");
        try {
            // The field order must match write exactly. An unused slot stores only its flag, and
            // its other fields keep their old values.
            for (int slot = 0; in != null && slot < 3; slot++) {
                used[slot] = in.readBoolean();
                if (used[slot]) {
                    for (int i = 0; i < 5; i++) {
                        times[slot][i] = in.readInt();
                    }
                    // 256 bytes, the size of BoardIndex cells.
                    boards[slot] = new byte[256];
                    in.readFully(boards[slot]);
                    endgames[slot] = in.readInt();
                    stages[slot] = in.readInt();
                    chapters[slot] = in.readByte();
                    opponents[slot] = in.readInt();
                    chances[slot] = in.readByte();
                    flips[slot] = in.readBoolean();
                    heroDuels[slot] = in.readBoolean();
                    sidesToMove[slot] = in.readInt();
                    GameScreen.campaignSlots[slot] = in.readBoolean();
                    GameScreen.isNewGame[slot] = in.readBoolean();
                }
            }
        } catch (Exception e) {
            GfxUtil.logError(e);
        }
    }

    /** Puts the game into slot 1..3; write() stores it. */
    public void save(int slot, int chapter, int opponent) {
        // Slots are 1..3 here and 0..2 in the arrays.
        slot--;
        Calendar now = Calendar.getInstance();
        times[slot][0] = now.get(Calendar.YEAR);
        // Calendar.MONTH starts at 0, so adding 1 gives 1..12.
        times[slot][1] = now.get(Calendar.MONTH) + 1;
        times[slot][2] = now.get(Calendar.DAY_OF_MONTH);
        times[slot][3] = now.get(Calendar.HOUR_OF_DAY);
        times[slot][4] = now.get(Calendar.MINUTE);
        boards[slot] = new byte[256];
        // A copy, so later moves do not change the saved board.
        System.arraycopy(gameState.board.cells, 0, boards[slot], 0, 256);
        endgames[slot] = gameState.board.endgame;
        stages[slot] = GameCanvas.currentStage;
        chapters[slot] = (byte) chapter;
        opponents[slot] = opponent;
        chances[slot] = GameScreen.remainingChances;
        flips[slot] = GameScreen.flipped;
        heroDuels[slot] = GameCanvas.heroDuel;
        sidesToMove[slot] = gameState.board.sideToMove;
        // A campaign slot has an endgame or a stage set; a new game has no endgame.
        GameScreen.campaignSlots[slot] = endgames[slot] != -1 || stages[slot] != -1;
        GameScreen.isNewGame[slot] = endgames[slot] == -1;
        used[slot] = true;
    }

    /** Stores the three slots. */
    public void write() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int slot = 0; slot < 3; slot++) {
                out.writeBoolean(used[slot]);
                if (used[slot]) {
                    for (int i = 0; i < 5; i++) {
                        out.writeInt(times[slot][i]);
                    }
                    // Written without a length, and reload reads back exactly 256 bytes.
                    out.write(boards[slot]);
                    out.writeInt(endgames[slot]);
                    out.writeInt(stages[slot]);
                    out.writeByte(chapters[slot]);
                    out.writeInt(opponents[slot]);
                    out.writeByte(chances[slot]);
                    out.writeBoolean(flips[slot]);
                    out.writeBoolean(heroDuels[slot]);
                    out.writeInt(sidesToMove[slot]);
                    out.writeBoolean(GameScreen.campaignSlots[slot]);
                    out.writeBoolean(GameScreen.isNewGame[slot]);
                }
            }
            write("slots", bytes.toByteArray());
        } catch (Exception e) {
            GfxUtil.logError(e);
        }
    }

    /** The first record of the store, or null when there is none. */
    private static DataInputStream read(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Record ids start at 1, so the first record of the store is id 1.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            // The bytes are already held in memory, so the store can be closed before they are
            // read.
            store.closeRecordStore();
            return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            GfxUtil.logError(e);
            return null;
        }
    }

    /** Sets the first record of the store. */
    private static void write(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        // Replaces record 1 when there is one, and otherwise adds it as the first record. Errors
        // go to the caller.
        if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
        } else {
            store.addRecord(data, 0, data.length);
        }
        store.closeRecordStore();
    }
}
