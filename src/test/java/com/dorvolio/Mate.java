package com.dorvolio;

/** Test helper: a plain forced-mate search for the side to move. */
final class Mate {

    /** A move of the side to move that mates within the given moves whatever the other side does, else 0. */
    static int in(BoardIndex board, int moves) {
        int[] tries = new int[128];
        int count = board.generate(tries);
        for (int i = 0; i < count; i++) {
            byte piece = board.make(tries[i]);
            // make does not test legality, so a move leaving the mover's own king attacked is
            // skipped.
            boolean forced = !board.attacked(1 - board.sideToMove) && forced(board, moves);
            board.unmake(tries[i], piece);
            if (forced) {
                return tries[i];
            }
        }
        return 0;
    }

    /** Whether every legal reply of the side to move still allows a mate within moves - 1, and it has none left when moves is 1. */
    private static boolean forced(BoardIndex board, int moves) {
        int[] replies = new int[128];
        int count = board.generate(replies);
        for (int i = 0; i < count; i++) {
            byte piece = board.make(replies[i]);
            // When moves is 1, any legal reply escapes, so mate means no legal reply at all, in
            // check or not.
            boolean escapes = !board.attacked(1 - board.sideToMove) && (moves == 1 || in(board, moves - 1) == 0);
            board.unmake(replies[i], piece);
            if (escapes) {
                return false;
            }
        }
        return true;
    }
}
