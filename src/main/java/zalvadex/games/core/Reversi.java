/*
 * Implements the Reversi rules on a 64-int board indexed y*8+x, where +1 is seat 0, -1 is seat 1
 * and 0 is empty. captures scans the eight directions and counts the discs a move would flip, so a
 * nonzero count means the move is legal; moves, play and apply are all built on that scan. apply
 * handles passing, and outcome ends the game when neither side has a move.
 */
package zalvadex.games.core;

import java.util.ArrayList;
import java.util.List;

/** Legal-move, capture and state transition rules for 8×8 Reversi. */
public final class Reversi {
    /**
     * Each pair is a (dx, dy) step to one of the eight neighbours.
     */
    private static final int[][] DIRECTIONS = {{-1, -1}, {0, -1}, {1, -1},
            {-1, 0}, {1, 0}, {-1, 1}, {0, 1}, {1, 1}};
    
    private Reversi() {}

    public static Rules.Position initial() {
        int[] board = new int[64];
        // Centre squares (3,3) and (4,4) go to seat 1, and (4,3) and (3,4) go to seat 0; seat 0
        // moves first.
        board[27] = board[36] = -1;
        board[28] = board[35] = 1;
        return position(board, 0);
    }

    public static int captures(int[] board, int turn, int square) {
        // Out-of-range or occupied squares return 0, which moves and play read as illegal.
        if (square < 0 || square >= 64 || board[square] != 0) return 0;
        final int mine = turn == 0 ? 1 : -1;
        int total = 0;
        for (int[] direction : DIRECTIONS) {
            int x = square % 8 + direction[0];
            int y = square / 8 + direction[1];
            int run = 0;
            // Walks over opponent discs; the run counts only if an own disc closes it inside the
            // board. For example, seat 0 at 19 facing east over 20 and 21 with its own disc on 22
            // adds 2.
            while (x >= 0 && x < 8 && y >= 0 && y < 8 && board[y * 8 + x] == -mine) {
                run++;
                x += direction[0];
                y += direction[1];
            }

            if (run > 0 && x >= 0 && x < 8 && y >= 0 && y < 8 && board[y * 8 + x] == mine)
                total += run;
        }
        return total;
    }

    public static List<Rules.Move> moves(int[] board, int turn) {
        List<Rules.Move> out = new ArrayList<>();
        for (int square = 0; square < 64; square++)
            if (captures(board, turn, square) > 0) out.add(new Rules.Move(-1, square));
        return out;
    }

    public static int[] play(int[] source, int turn, int square) {
        if (captures(source, turn, square) == 0)
            throw new IllegalArgumentException("请落在有提示的空格");

        // Works on a copy, so the caller's board is never modified.
        int[] board = source.clone();
        final int mine = turn == 0 ? 1 : -1;
        board[square] = mine;
        for (int[] direction : DIRECTIONS) {
            int x = (square % 8) + direction[0], y = (square / 8) + direction[1];
            int run = 0;
            while (x >= 0 && x < 8 && y >= 0 && y < 8 && board[y * 8 + x] == -mine) {
                run++;
                x += direction[0];
                y += direction[1];
            }

            if (run > 0 && x >= 0 && x < 8 && y >= 0 && y < 8 && board[y * 8 + x] == mine) {
                // Repaints the run of opponent discs, recomputing each square from the starting
                // square and the step count.
                for (int i = 1; i <= run; i++)
                    board[(square / 8 + direction[1] * i) * 8 + square % 8
                            + direction[0] * i] = mine;
            }
        }
        return board;
    }

    public static Rules.Position apply(Rules.Position before, Rules.Move move) {
        int[] after = play(before.board(), before.turn(), move.to());
        int next = 1 - before.turn();
        // If the opponent cannot move but the mover can, the mover plays again; if neither can,
        // the turn still passes and outcome reports the end.
        if (moves(after, next).isEmpty() && !moves(after, before.turn()).isEmpty())
            next = before.turn();
        return position(after, next);
    }

    public static int[] counts(int[] board) {
        int[] result = {0, 0};
        for (int value : board) if (value != 0) result[value > 0 ? 0 : 1]++;
        return result;
    }

    public static Rules.Outcome outcome(Rules.Position position) {
        if (!moves(position.board(), 0).isEmpty() || !moves(position.board(), 1).isEmpty()) return null;
        int[] counts = counts(position.board());
        // -1 marks a draw.
        int winner = counts[0] == counts[1] ? -1 : (counts[0] > counts[1] ? 0 : 1);
        return new Rules.Outcome(winner, "disc_count");
    }

    private static Rules.Position position(int[] board, int turn) {
        // Only the board and turn matter here; the other Position fields are filled with zeros.
        return new Rules.Position(board, new int[64], turn, 0, new int[2]);
    }
}
