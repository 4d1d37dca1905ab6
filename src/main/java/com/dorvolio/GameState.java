package com.dorvolio;

/**
 * The computer player: an alpha-beta search of the board for the side to
 * move, which gives both the player's hint and the computer's reply.
 */
public final class GameState {

    public BoardIndex board;

    /** The move the last think() chose, 0 when the side to move has none */
    public int pendingMove;

    /**
     * Above any material total, so a mate outranks every evaluation.
     */
    private static final int MATE = 10000;
    // Worth of each piece type: king, advisor, elephant, knight, rook, cannon, pawn
    private static final int[] VALUES = {0, 0, 20, 20, 40, 90, 45, 10};

    private long deadline;
    private boolean outOfTime;

    /**
     * Searches for the side to move, two plies deeper than the level
     * (0 easy, 1 normal, 2 hard), for three seconds at most, and leaves a
     * legal move in pendingMove.
     */
    public void think(int level) {
        deadline = System.currentTimeMillis() + 3000;
        outOfTime = false;
        pendingMove = 0;
        // Iterative deepening: each finished depth supplies the first move of the next. The loop
        // ends at level + 2 or when time runs out.
        for (int depth = 1; depth <= level + 2 && !outOfTime; depth++) {
            int[] best = new int[1];
            search(depth, -MATE - 1, MATE + 1, 0, best);
            // A depth cut short by the clock scores unfinished lines as 0, so its move is taken
            // only when there is none yet.
            if (!outOfTime || pendingMove == 0) {
                pendingMove = best[0];
            }
        }
    }

    /** Negamax score of the position for the side to move; at ply 0 the best move goes to best[0]. */
    private int search(int depth, int alpha, int beta, int ply, int[] best) {
        if (depth <= 0) {
            return quiesce(alpha, beta, 4);
        }
        // Checked only below the root, so every root move still gets a score.
        if (ply > 0 && System.currentTimeMillis() > deadline) {
            outOfTime = true;
            return 0;
        }
        int[] moves = new int[128];
        int count = order(moves, board.generate(moves));
        if (ply == 0 && pendingMove != 0) {
            // The best move of the last depth is searched first
            for (int i = 0; i < count; i++) {
                if (moves[i] == pendingMove) {
                    moves[i] = moves[0];
                    moves[0] = pendingMove;
                }
            }
        }
        boolean legal = false;
        for (int i = 0; i < count; i++) {
            byte piece = board.make(moves[i]);
            // The mover is now 1 - sideToMove; moves that leave its king attacked are skipped.
            if (board.attacked(1 - board.sideToMove)) {
                board.unmake(moves[i], piece);
                continue;
            }
            legal = true;
            int score = -search(depth - 1, -beta, -alpha, ply + 1, null);
            board.unmake(moves[i], piece);
            if (score > alpha) {
                alpha = score;
                if (best != null) {
                    best[0] = moves[i];
                }
                if (alpha >= beta) {
                    break;
                }
            }
        }
        // With no legal move the side to move has lost, later rather than sooner
        return legal ? alpha : -MATE + ply;
    }

    /** Follows the captures until the position is quiet, at most the given plies. */
    private int quiesce(int alpha, int beta, int plies) {
        int standing = evaluate();
        // plies counts down from 4; at 0 the static score stands.
        if (standing >= beta || plies == 0) {
            return standing;
        }
        if (standing > alpha) {
            alpha = standing;
        }
        int[] moves = new int[128];
        int count = order(moves, board.generate(moves));
        // order puts captures first, so the loop ends at the first quiet move.
        for (int i = 0; i < count && board.cells[BoardIndex.toOf(moves[i])] != 0; i++) {
            byte piece = board.make(moves[i]);
            // Taking the king means the last move left it open to capture, so this scores as won.
            if ((piece & 7) == 1) {
                board.unmake(moves[i], piece);
                return MATE;
            }
            // A capture that leaves the own king attacked never raises alpha.
            int score = board.attacked(1 - board.sideToMove) ? alpha : -quiesce(-beta, -alpha, plies - 1);
            board.unmake(moves[i], piece);
            if (score > alpha) {
                alpha = score;
                if (alpha >= beta) {
                    break;
                }
            }
        }
        return alpha;
    }

    /** Puts the captures first, the most valuable victims first; returns the count. */
    private int order(int[] moves, int count) {
        for (int i = 1; i < count; i++) {
            int move = moves[i];
            int j = i;
            // Insertion sort. The strict compare keeps equal victims in generated order.
            while (j > 0 && victim(moves[j - 1]) < victim(move)) {
                moves[j] = moves[j - 1];
                j--;
            }
            moves[j] = move;
        }
        return count;
    }

    private int victim(int move) {
        int piece = board.cells[BoardIndex.toOf(move)];
        // An empty target gives -1 and sorts last; a king target sorts first.
        return piece == 0 ? -1 : (piece & 7) == 1 ? MATE : VALUES[piece & 7];
    }

    /** Material for the side to move, a pawn across the river worth twice as much. */
    private int evaluate() {
        int score = 0;
        for (int square = 51; square < 205; square++) {
            int piece = board.cells[square];
            if (piece != 0) {
                // Red pieces 9..15 give 0 and black pieces 17..23 give 1.
                int side = piece >> 4;
                int value = VALUES[piece & 7];
                // A pawn off its own half (red above row 8, black on row 8 or below) counts 20.
                if ((piece & 7) == 7 && (BoardIndex.rowOf(square) >= 8) != (side == 0)) {
                    value *= 2;
                }
                // Negamax needs the score from the side to move's view.
                score += side == board.sideToMove ? value : -value;
            }
        }
        return score;
    }
}
