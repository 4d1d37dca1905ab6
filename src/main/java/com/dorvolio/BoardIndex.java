package com.dorvolio;

/**
 * The board and the rules. The 9x10 board lies in a 16x16 grid of cells at
 * x 3..11, y 3..12, red at the bottom. A move is from + 256 x to, 0 is none.
 * Pieces are side mask (8 red, 16 black) + type: 1 king, 2 advisor,
 * 3 elephant, 4 knight, 5 rook, 6 cannon, 7 pawn.
 */
public final class BoardIndex {

    /**
     * Cells outside x 3..11, y 3..12 stay 0. The three-cell margin keeps every leap inside the
     * array: from 51 a knight reaches 51 - 33 = 18 and an elephant 51 - 34 = 17, and from 203 at
     * most 237.
     */
    public byte[] cells = new byte[256];

    /** 0 = red to move, 1 = black */
    public int sideToMove;

    /** Id of the endgame set up by load, -1 for a new game */
    public int endgame = -1;

    /** Moves played through play() and not taken back */
    public int moveCount;

    // Played moves with the piece each took, and the position after each
    private int[] history = new int[512];
    /**
     * Index i holds move i and the piece it took. keys[i] is the position after i moves, so
     * keys[0] is the loaded one. checks[i] is whether move i gave check.
     */
    private byte[] taken = new byte[512];
    private long[] keys = new long[512];
    private boolean[] checks = new boolean[512];

    /**
     * Up, down, left, right. The pawn code takes STEPS[2] and STEPS[3] as its sideways steps, so
     * the order matters.
     */
    private static final int[] STEPS = {-16, 16, -1, 1};
    private static final int[] DIAGONALS = {-17, -15, 15, 17};
    // Knight moves, each with its leg: the orthogonal square next to the knight
    private static final int[] KNIGHT = {-33, -31, -18, 14, -14, 18, 31, 33};
    /**
     * Paired by index with KNIGHT. -33 is two rows up and one left, blocked by the point above
     * (-16). -18 is one up and two left, blocked by the point to the left (-1).
     */
    private static final int[] KNIGHT_LEG = {-16, -16, -1, -1, 1, 1, 16, 16};

    /**
     * Endgames 0..26 (stage + 9 x chapter), red to move and mating: rows from
     * the top, digits for empty points, red upper case, black lower case.
     */
    private static final String[] ENDGAMES = {
        "3a5/6R1N/3a1k3/9/9/9/9/9/3K5/9", // 0: mate in 2
        "6b2/9/1R1a1k3/9/9/9/9/1C2K4/9/9", // 1: mate in 2
        "9/9/3k1a3/7RP/9/9/9/9/9/5K3", // 2: mate in 2
        "6C2/3k5/8b/9/3N5/9/9/9/9/4K4", // 3: mate in 2
        "1R1a1a3/9/5k2b/9/9/9/9/9/9/3KR4", // 4: mate in 2
        "3a5/4a1P2/b4k3/9/5N3/9/9/9/9/2RK5", // 5: mate in 2
        "3a5/3k4P/9/9/9/9/9/4K4/3CC4/9", // 6: mate in 2
        "3k5/5P3/3a5/3N5/9/9/9/9/N3K4/9", // 7: mate in 2
        "5kb2/4a4/b3P4/C8/9/9/9/9/2R6/3K5", // 8: mate in 2
        "5ab2/1R7/4ka3/9/4N4/9/9/9/3Cp4/5K3", // 9: mate in 2
        "3a5/3ka4/1R2b3b/7P1/9/9/6R2/4p4/9/5K3", // 10: mate in 2
        "9/9/b2k1a3/1P7/9/9/9/4K4/3N2C2/9", // 11: mate in 2
        "5a3/9/b2k1a3/9/3N5/9/N1R6/9/9/4K4", // 12: mate in 2
        "5a3/5k3/3a4b/9/9/9/7r1/3R5/7C1/C3K4", // 13: mate in 2
        "5a3/4N4/5k3/5N3/9/9/8C/9/3K5/9", // 14: mate in 2
        "3a2b2/9/3k1a3/1R1N5/5Pb2/9/9/9/n8/4K4", // 15: mate in 2
        "3a5/2C6/b2k5/9/9/5C3/4N4/4K4/9/9", // 16: mate in 2
        "2b2a3/9/b2a1k3/P1P6/9/9/3R5/9/3K5/9", // 17: mate in 2
        "3a5/9/b3ka2b/N8/9/4C2p1/9/5K3/9/cR7", // 18: mate in 3
        "3k1a3/9/5a3/8n/2b3b2/9/1R7/5Kc2/R7N/9", // 19: mate in 3
        "3kn1b2/9/b2a1a3/2P6/9/9/5CR2/9/9/3K5", // 20: mate in 3
        "2b2a3/4k4/5a3/4N4/2P3N2/9/9/9/4K4/4C4", // 21: mate in 3
        "3a1aPr1/9/3k5/9/2b3b2/9/5N3/5K3/9/C4R3", // 22: mate in 3
        "6b2/4a2R1/3k1a3/2r2R3/6b2/9/9/9/8C/n3K4", // 23: mate in 3
        "3a2b2/4a4/N2kb2P1/9/2P6/9/9/7C1/9/5K3", // 24: mate in 3
        "5k3/4a4/5a2b/1R7/2b4rC/5N3/9/4K4/9/9", // 25: mate in 3
        "r4k3/4a2R1/5a2b/9/2b1N4/9/C8/1R1K5/1p7/r8" // 26: mate in 3
    };

    /**
     * Example: x 3, y 3 gives 51, and x 11, y 12 gives 203, the first and last board points.
     */
    public static int squareAt(int x, int y) {
        return x + (y << 4);
    }

    public static int colOf(int square) {
        return square & 15;
    }

    public static int rowOf(int square) {
        return square >> 4;
    }

    public static boolean isOnBoard(int square) {
        int x = colOf(square);
        int y = rowOf(square);
        return x >= 3 && x <= 11 && y >= 3 && y <= 12;
    }

    /** The square turned half round, for the flipped board. */
    public static int mirror(int square) {
        // Maps x to 14 - x and y to 15 - y, so 51 and 203 swap and the board maps onto itself.
        return 254 - square;
    }

    /**
     * Example: from 51 to 67 gives 51 + 67 * 256 = 17203. A from square on the board is at least
     * 51, so no move is 0.
     */
    public static int moveTo(int from, int to) {
        return from + (to << 8);
    }

    public static int fromOf(int move) {
        return move & 255;
    }

    public static int toOf(int move) {
        return move >> 8;
    }

    /**
     * 0 gives 8 (red) and 1 gives 16 (black).
     */
    public static int sideMask(int side) {
        return 8 << side;
    }

    private static boolean inPalace(int square) {
        int x = colOf(square);
        int y = rowOf(square);
        return x >= 6 && x <= 8 && (y <= 5 || y >= 10);
    }

    /** Whether the square is on the given side's half of the river. */
    private static boolean ownHalf(int square, int side) {
        // Red's half is rows 8..12 at the bottom and black's is rows 3..7; the river lies between
        // rows 7 and 8.
        return (rowOf(square) >= 8) == (side == 0);
    }

    /**
     * Sets up the opening. The side that moves first (red) gives up pieces:
     * up to two each of rooks, knights and cannons, or with nine its two
     * rooks, two knights, two cannons and the three middle pawns.
     */
    public void setup(int rooks, int knights, int cannons, boolean nine) {
        load("rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR");
        int[] counts = {rooks, knights, cannons};
        if (nine) {
            counts = new int[] {2, 2, 2};
            // Red's pawns stand on row 9 at x 3, 5, 7, 9, 11; this clears the three in the middle.
            cells[squareAt(5, 9)] = cells[squareAt(7, 9)] = cells[squareAt(9, 9)] = 0;
        }
        // Left and right rook, knight and cannon
        int[] files = {3, 11, 4, 10, 4, 10};
        int[] ranks = {12, 12, 12, 12, 10, 10};
        for (int i = 0; i < 6; i++) {
            // A count of 1 removes only the left piece, 2 or more removes both, and 0 removes
            // none.
            if (i % 2 < counts[i / 2]) {
                cells[squareAt(files[i], ranks[i])] = 0;
            }
        }
    }

    /** Sets up endgame id, red to move. */
    public void load(int id) {
        // id must be 0..26, or the array access throws.
        load(ENDGAMES[id]);
        endgame = id;
    }

    void load(String rows) {
        // A fresh array, so anything still holding the old cells keeps the old position.
        cells = new byte[256];
        int x = 3;
        int y = 3;
        for (int i = 0; i < rows.length(); i++) {
            char c = rows.charAt(i);
            if (c == '/') {
                x = 3;
                y++;
            } else if (c >= '1' && c <= '9') {
                x += c - '0';
            } else {
                // The index in "KABNRCP" plus one gives types 1..7. Upper case adds 8 (red) and
                // lower case 16 (black).
                int type = "KABNRCP".indexOf(Character.toUpperCase(c)) + 1;
                cells[squareAt(x++, y)] = (byte) (type + (Character.isUpperCase(c) ? 8 : 16));
            }
        }
        sideToMove = 0;
        moveCount = 0;
        // keys[0] records the loaded position so repetition can match it.
        keys[0] = key();
    }

    /**
     * Fills moves with the pseudo-legal moves of the side to move, which may
     * still leave its own king attacked; returns their number.
     */
    int generate(int[] moves) {
        int count = 0;
        int own = sideMask(sideToMove);
        // 51..204 covers rows 3..12, and isOnBoard skips the margin columns in between.
        for (int from = 51; from < 205; from++) {
            int piece = cells[from];
            if ((piece & own) == 0 || !isOnBoard(from)) {
                continue;
            }
            switch (piece & 7) {
                case 1:
                case 2:
                    for (int i = 0; i < 4; i++) {
                        // The king steps orthogonally and the advisor diagonally, both only onto
                        // palace points.
                        int to = from + ((piece & 7) == 1 ? STEPS[i] : DIAGONALS[i]);
                        if (inPalace(to) && (cells[to] & own) == 0) {
                            moves[count++] = moveTo(from, to);
                        }
                    }
                    break;
                case 3:
                    for (int i = 0; i < 4; i++) {
                        int to = from + 2 * DIAGONALS[i];
                        // The elephant moves two points diagonally, never across the river, and is
                        // stopped when the point between is occupied.
                        if (isOnBoard(to) && ownHalf(to, sideToMove) && cells[from + DIAGONALS[i]] == 0
                                && (cells[to] & own) == 0) {
                            moves[count++] = moveTo(from, to);
                        }
                    }
                    break;
                case 4:
                    for (int i = 0; i < 8; i++) {
                        int to = from + KNIGHT[i];
                        // A knight is stopped by any piece on its leg point.
                        if (isOnBoard(to) && cells[from + KNIGHT_LEG[i]] == 0 && (cells[to] & own) == 0) {
                            moves[count++] = moveTo(from, to);
                        }
                    }
                    break;
                case 5:
                case 6:
                    for (int i = 0; i < 4; i++) {
                        boolean screened = false;
                        for (int to = from + STEPS[i]; isOnBoard(to); to += STEPS[i]) {
                            if (cells[to] == 0) {
                                // Once a cannon has a screen, it makes no quiet moves beyond it.
                                if (!screened) {
                                    moves[count++] = moveTo(from, to);
                                }
                                continue;
                            }
                            // A rook takes the first piece it meets, a cannon the first one behind a screen
                            if ((piece & 7) == 5 || screened) {
                                // A piece of its own side ends the line with no move.
                                if ((cells[to] & own) == 0) {
                                    moves[count++] = moveTo(from, to);
                                }
                                break;
                            }
                            // The first piece a cannon meets is only its screen.
                            screened = true;
                        }
                    }
                    break;
                default:
                    // Red moves up the rows and black moves down.
                    int ahead = sideToMove == 0 ? -16 : 16;
                    for (int i = 0; i < 3; i++) {
                        int to = from + (i == 0 ? ahead : STEPS[i + 1]);
                        // i 0 is forward. i 1 and 2 are left and right, allowed only once the pawn
                        // stands on the other side's half.
                        if (isOnBoard(to) && (i == 0 || !ownHalf(from, sideToMove)) && (cells[to] & own) == 0) {
                            moves[count++] = moveTo(from, to);
                        }
                    }
                    break;
            }
        }
        return count;
    }

    /** Whether the given side's king is attacked or faces the other king. */
    boolean attacked(int side) {
        int king = 0;
        for (int square = 51; square < 205; square++) {
            if (cells[square] == sideMask(side) + 1) {
                king = square;
            }
        }
        // A side with no king counts as attacked, so a position with its king taken is never legal
        // for it.
        if (king == 0) {
            return true;
        }
        // Flying kings: walking from the king toward the other side, if the first piece met is a
        // king, that counts as an attack.
        for (int to = king + (side == 0 ? -16 : 16); isOnBoard(to); to += side == 0 ? -16 : 16) {
            if (cells[to] != 0) {
                if ((cells[to] & 7) == 1) {
                    return true;
                }
                break;
            }
        }
        int[] moves = new int[128];
        int mover = sideToMove;
        // generate works for sideToMove, so the turn goes to the attacker and is restored before
        // any return.
        sideToMove = 1 - side;
        int count = generate(moves);
        sideToMove = mover;
        for (int i = 0; i < count; i++) {
            // Pseudo-legal moves are enough here, since a pinned piece still attacks the king.
            if (toOf(moves[i]) == king) {
                return true;
            }
        }
        return false;
    }

    /** Plays the move on the cells and hands the turn over; returns the piece taken. */
    byte make(int move) {
        byte piece = cells[toOf(move)];
        cells[toOf(move)] = cells[fromOf(move)];
        cells[fromOf(move)] = 0;
        // After make the mover is 1 - sideToMove, which is why callers test attacked(1 -
        // sideToMove).
        sideToMove = 1 - sideToMove;
        return piece;
    }

    /** Takes back a move played with make. */
    void unmake(int move, byte piece) {
        // Needs the move and the piece that make returned, undone in the reverse order of make.
        sideToMove = 1 - sideToMove;
        cells[fromOf(move)] = cells[toOf(move)];
        cells[toOf(move)] = piece;
    }

    /** Whether the move follows its piece's rules for the side to move. */
    public boolean canSelect(int move) {
        // Checks only the piece rules; play checks whether the king is left attacked.
        int[] moves = new int[128];
        int count = generate(moves);
        for (int i = 0; i < count; i++) {
            if (moves[i] == move) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plays the move, or refuses it and leaves the board as it was when it
     * would leave the mover's king attacked or facing the other king.
     */
    public boolean play(int move) {
        if (!canSelect(move)) {
            return false;
        }
        byte piece = make(move);
        // History is capped at 511 moves so that keys[moveCount + 1] stays within 512.
        if (attacked(1 - sideToMove) || moveCount + 1 >= history.length) {
            unmake(move, piece);
            return false;
        }
        history[moveCount] = move;
        taken[moveCount] = piece;
        // Taken after make, so it records whether this move checked the other side.
        checks[moveCount] = isCheck();
        keys[++moveCount] = key();
        return true;
    }

    /** Whether the side to move is in check. */
    public boolean isCheck() {
        return attacked(sideToMove);
    }

    /** Whether the side to move has no legal move. */
    public boolean isOver() {
        // Covers mate and stalemate alike: either way the side has no legal move.
        int[] moves = new int[128];
        int count = generate(moves);
        for (int i = 0; i < count; i++) {
            byte piece = make(moves[i]);
            boolean legal = !attacked(1 - sideToMove);
            unmake(moves[i], piece);
            if (legal) {
                return false;
            }
        }
        return true;
    }

    /** Takes back the last move played. */
    public void takeBack() {
        if (moveCount > 0) {
            moveCount--;
            // keys and checks past the new moveCount are left as they are and overwritten by the
            // next play.
            unmake(history[moveCount], taken[moveCount]);
        }
    }

    /** Gives the turn to the other side without a move. */
    public void passTurn() {
        // moveCount, history and keys are not changed.
        sideToMove = 1 - sideToMove;
    }

    /** A key of the cells and the side to move, to find a position again. */
    private long key() {
        // A polynomial hash that wraps around in long; positions with equal keys are taken as the
        // same.
        long key = sideToMove;
        for (int square = 51; square < 205; square++) {
            key = key * 31 + cells[square];
        }
        return key;
    }

    /**
     * When the position has come back for the given time, a positive code
     * that repetitionScore reads: 1 when the side to move checked on every move since
     * it was last here, 3 when the other side did, else 2. Otherwise 0.
     */
    public int repetition(int times) {
        int seen = 1;
        int last = -1;
        // Looks only at positions where the same side was to move, every second ply back. The
        // first match going back is the latest earlier visit and sets last.
        for (int ply = moveCount - 2; ply >= 0; ply -= 2) {
            if (keys[ply] == keys[moveCount] && ++seen == 2) {
                last = ply;
            }
        }
        // seen counts the current position too, so times 3 asks for a third occurrence.
        if (seen < times) {
            return 0;
        }
        boolean moverChecked = true;
        boolean otherChecked = true;
        for (int ply = last; ply < moveCount; ply++) {
            // The move at moveCount - 1 was the other side's, so odd distances are its moves and
            // even ones are the mover's.
            if ((moveCount - ply) % 2 == 1) {
                otherChecked &= checks[ply];
            } else {
                moverChecked &= checks[ply];
            }
        }
        // Checking on both sides or on neither gives 2.
        return moverChecked == otherChecked ? 2 : moverChecked ? 1 : 3;
    }

    /** The score of a repetition code for the side to move: it loses by checking again and again. */
    public int repetitionScore(int code) {
        // Code 1 gives -1000, 2 gives 0 and 3 gives 1000.
        return (code - 2) * 1000;
    }
}
