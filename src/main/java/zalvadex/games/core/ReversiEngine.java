/*
 * Picks a Reversi move by iterative deepening over negamax with alpha-beta pruning, and returns
 * the best move from the deepest pass that finished before the time budget ran out. Moves are
 * tried in descending WEIGHTS order, with the previous pass's choice first. A transposition cache,
 * the node counter and the deadline are instance fields reset at the start of each choose. check()
 * enforces the deadline by throwing Deadline, which choose catches.
 */
package zalvadex.games.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Deadline-bounded alpha-beta with iterative deepening and transposition table. */
public final class ReversiEngine {
    /**
     * Per-square positional values used both for move ordering and in evaluate: corners are worth
     * 120, and the diagonal neighbours of corners are worth -50.
     */
    private static final int[] WEIGHTS = {
        120, -30, 20, 8, 8, 20, -30, 120,
        -30, -50, -5, -5, -5, -5, -50, -30,
        20, -5, 15, 3, 3, 15, -5, 20,
        8, -5, 3, 3, 3, 3, -5, 8,
        8, -5, 3, 3, 3, 3, -5, 8,
        20, -5, 15, 3, 3, 15, -5, 20,
        -30, -50, -5, -5, -5, -5, -50, -30,
        120, -30, 20, 8, 8, 20, -30, 120
    };
    private final Map<String, Entry> cache = new HashMap<>();
    private long deadline, nodes;

    public Rules.Move choose(Rules.Position position, int level) throws InterruptedException {
        if (level < 1 || level > 3) throw new IllegalArgumentException("难度无效");
        List<Rules.Move> legal = ordered(position.board(), position.turn());
        if (legal.isEmpty()) throw new IllegalArgumentException("当前没有合法落点");
        
        // Level 1 searches 80 ms to depth 1, level 2 searches 250 ms to depth 5, and level 3
        // searches 900 ms to depth 12.
        long budgetMillis = level == 1 ? 80 : level == 2 ? 250 : 900;
        deadline = System.nanoTime() + budgetMillis * 1_000_000L;
        nodes = 0; 
        cache.clear();
        
        Rules.Move chosen = legal.get(0);
        int maxDepth = level == 1 ? 1 : level == 2 ? 5 : 12;

        iterations: 
            for (int depth = 1; depth <= maxDepth; depth++) {
            // Trying the last pass's best move first narrows the window early and makes pruning
            // more effective.
            List<Rules.Move> ordered = new ArrayList<>(legal);
            ordered.remove(chosen);
            ordered.add(0, chosen);

            try {
                int best = -1000000;
                Rules.Move bestMove = chosen;
                for (Rules.Move move : ordered) {
                    check();
                    // Negamax: the child is scored from the opponent's side and negated, with the
                    // root's running best as alpha.
                    int value = -search(Reversi.play(position.board(), position.turn(),
                            move.to()), 1 - position.turn(), depth - 1, -1000000, -best);
                    if (value > best) {
                        best = value;
                        bestMove = move;
                    }
                }
                chosen = bestMove;
                // No pass can look further than the empty squares left; with 60 discs on the
                // board, the search stops after depth 4.
                if (depth >= 64 - Arrays.stream(Reversi.counts(position.board())).sum())
                    break iterations; // Finish search.
            } catch (Deadline late) {
                break iterations; // Use the deepest completed pass.
            }
        }
        // Covers an interrupt that arrived after the last check.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        return chosen;
    }

    private int search(int[] board, int turn, int depth, int alpha, int beta)
            throws InterruptedException {
        // Checks the clock only once every 256 nodes to keep the cost low.
        if ((++nodes & 255) == 0) check();
        List<Rules.Move> children = ordered(board, turn);
        // With no moves for the side to play, the side passes without using depth. If the opponent
        // is also stuck, the game is over and scored 100000 per sign plus 100 per disc, so a
        // margin of +4 gives 100400 and outweighs any heuristic score.
        if (children.isEmpty()) {
            int other = 1 - turn;
            if (Reversi.moves(board, other).isEmpty()) {
                int[] counts = Reversi.counts(board);
                int margin = counts[turn] - counts[other];
                return margin == 0 ? 0
                        : 100000 * Integer.signum(margin) + margin * 100;
            }
            return -search(board, other, depth, -beta, -alpha);
        }

        // Runs after the game-over test, so finished positions always get an exact score even at
        // depth 0.
        if (depth <= 0) return evaluate(board, turn);
        String key = Arrays.toString(board) + turn;
        int startAlpha = alpha;
        Entry known = cache.get(key);
        // A cached entry is used only if it was searched at least this deep; bound 0 is exact, 1
        // is a lower bound and -1 is an upper bound.
        if (known != null && known.depth >= depth) {
            if (known.bound == 0) return known.score;
            if (known.bound > 0) alpha = Math.max(alpha, known.score);
            else beta = Math.min(beta, known.score);
            if (alpha >= beta) return known.score;
        }
        
        int best = -1000000;
        for (Rules.Move child : children) {
            int value = -search(Reversi.play(board, turn, child.to()), 1 - turn,
                    depth - 1, -beta, -alpha);
            best = Math.max(best, value);
            alpha = Math.max(alpha, value);
            if (alpha >= beta) break;
        }

        // Once 40,000 entries are stored, new positions are simply not cached until the next
        // choose clears the table.
        if (cache.size() < 40_000) cache.put(key,
                new Entry(depth, best, best <= startAlpha ? -1 : best >= beta ? 1 : 0));
        return best;
    }

    private List<Rules.Move> ordered(int[] board, int turn) {
        List<Rules.Move> moves = Reversi.moves(board, turn);
        moves.sort(Comparator.comparingInt((Rules.Move move) -> WEIGHTS[move.to()]).reversed());
        return moves;
    }

    /**
     * Scored from the side to move: signed square weights, plus 12 per move of mobility advantage,
     * plus 8 per disc of lead once more than 48 discs are on the board.
     */
    private int evaluate(int[] board, int turn) {
        final int mine = turn == 0 ? 1 : -1;
        int[] counts = Reversi.counts(board);
        int score = 0;
        for (int i = 0; i < 64; i++) score += board[i] * mine * WEIGHTS[i];
        int mobility = Reversi.moves(board, turn).size()
                - Reversi.moves(board, 1 - turn).size();
        score += mobility * 12;

        if (counts[0] + counts[1] > 48) score += (counts[turn] - counts[1 - turn]) * 8;
        return score;
    }
    private void check() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        // Deadline is unchecked, so it unwinds through search without any throws clause.
        if (System.nanoTime() > deadline) throw new Deadline();
    }
    /** Internal timeout; never escapes {@link #choose}. */
    private static final class Deadline extends RuntimeException {
        /**
         * No message and no stack trace, which makes each timeout cheap to throw.
         */
        private Deadline() { super(null, null, false, false); }
    }
    
    private record Entry(int depth, int score, int bound) {}
}
