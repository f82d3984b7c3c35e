/*
 * Checks Rules for xiangqi on positions written as FEN strings. Rows run from black's side (row 0)
 * to red's (row 9), and each square is numbered row × 9 + column: the king in 4k4 is square 4, and
 * a piece in the middle of row 4 is square 40. Single moves go through Rules.legal, and whole
 * games go through Rules.outcome on a list of positions. An outcome gives winner 0 for red, 1 for
 * black or -1 for a draw, and null means play goes on.
 */
package zalvadex.games.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The xiangqi rules that practice and friend games rest on. */
public class RulesTest {
    private static boolean legal(Rules.Position p, int from, int to) {
        return Rules.legal("xiangqi", p, new Rules.Move(from, to));
    }

    /** Plays the moves from the position and returns every position on the way. */
    private static List<Rules.Position> play(Rules.Position start, int... moves) {
        // The start is kept as the first entry, so n moves give n + 1 positions, the full history
        // that outcome needs for its repetition rules.
        List<Rules.Position> history = new ArrayList<>(List.of(start));
        for (int i = 0; i < moves.length; i += 2)
            history.add(Rules.apply("xiangqi", history.get(history.size() - 1), new Rules.Move(moves[i], moves[i + 1])));
        return history;
    }

    @Test public void piecesMoveAndCaptureByTheirRules() {
        Rules.Position start = Rules.initial("xiangqi");
        assertEquals(44, Rules.moves("xiangqi", start).size());
        // 64 is the red cannon (row 7, column 1). Capturing black's horse at 1 jumps black's
        // cannon at 19 as the screen, while capturing 19 itself has nothing to jump.
        assertTrue(legal(start, 64, 1) && !legal(start, 64, 19));   // cannon: one screen to capture
        assertTrue(legal(start, 82, 65) && legal(start, 81, 63));   // horse, rook
        assertTrue(legal(start, 83, 67) && legal(start, 84, 76) && !legal(start, 84, 74)); // elephant, advisor
        assertTrue(legal(start, 54, 45) && !legal(start, 54, 55));  // pawn: forward only before the river
        Rules.Position leg = Rules.fen("4k4/9/9/9/9/9/9/1P7/1H7/3K5 w");
        // The horse at 73 going to 56 (two up, one right) is blocked by the pawn at 64 directly
        // above it. Going to 66 (two right, one up) passes the empty square 74.
        assertTrue(!legal(leg, 73, 56) && legal(leg, 73, 66));      // horse leg
        Rules.Position eye = Rules.fen("4k4/9/9/9/9/9/9/9/3p5/2B2K3 w");
        // The step from 83 to 67 passes over 75, where the black pawn sits.
        assertFalse(legal(eye, 83, 67));                            // elephant eye
        Rules.Position river = Rules.fen("4k4/9/9/9/9/2B6/9/9/9/3K5 w");
        // The elephant on 47 (row 5) may not cross to row 3, but may go back to row 7.
        assertTrue(!legal(river, 47, 31) && legal(river, 47, 67));  // elephant stays home
        Rules.Position crossed = Rules.fen("4k4/9/9/9/4P4/9/9/9/9/3K5 w");
        // A red pawn on 40 is in black's half, so it may move sideways to 39 and forward to 31 but
        // not back to 49.
        assertTrue(legal(crossed, 40, 39) && legal(crossed, 40, 31) && !legal(crossed, 40, 49));
        Rules.Position palace = Rules.fen("4k4/9/9/9/9/9/9/3K5/9/9 w");
        // The king on 66 (row 7, column 3) may step to 75, but 65 and 57 lie outside the palace.
        assertTrue(legal(palace, 66, 75) && !legal(palace, 66, 65) && !legal(palace, 66, 57));
    }

    @Test public void kingsMayNotFaceEachOther() {
        Rules.Position p = Rules.fen("4k4/9/9/9/4R4/9/9/9/9/4K4 w");
        // Moving the rook from 40 to 39 leaves column 4 open between the kings on 4 and 85; moving
        // it to 31 keeps the column blocked.
        assertFalse(legal(p, 40, 39));
        assertTrue(legal(p, 40, 31));
        // With nothing between them, the facing kings alone put red (side 0) in check.
        assertTrue(Rules.check(Rules.fen("4k4/9/9/9/9/9/9/9/9/4K4 w").board(), 0));
    }

    @Test public void checkmateAndStalemateBothLose() {
        // Black to move with red rooks on 0 and 9 has no legal move while in check. The stalemate
        // below, with no move and no check, is scored the same way: a loss for the side that can't
        // move.
        Rules.Outcome mate = Rules.outcome("xiangqi", List.of(Rules.fen("R3k4/R8/9/9/9/9/9/9/9/3K5 b")));
        assertEquals(new Rules.Outcome(0, "checkmate"), mate);
        Rules.Outcome stalemate = Rules.outcome("xiangqi", List.of(Rules.fen("3k5/8R/9/9/9/9/9/9/9/4K4 b")));
        assertEquals(new Rules.Outcome(0, "stalemate"), stalemate);
    }

    @Test public void repetitionDrawsAndPerpetualCheckOrChaseLoses() {
        // Both horses go out and back twice, so the start position comes back at every fourth
        // position.
        List<Rules.Position> horses = play(Rules.initial("xiangqi"), 82, 65, 1, 20, 65, 82, 20, 1, 82, 65, 1, 20, 65, 82, 20, 1);
        // Eight positions (seven moves) are not yet a draw; all seventeen are.
        assertNull(Rules.outcome("xiangqi", horses.subList(0, 8)));
        assertEquals(new Rules.Outcome(-1, "repetition"), Rules.outcome("xiangqi", horses));
        // Red's rook checks on every move, along row 1 and then row 0, so red loses and black (1)
        // wins.
        List<Rules.Position> checks = play(Rules.fen("R8/4k4/9/9/9/9/9/9/9/3K5 w"), 0, 9, 13, 4, 9, 0, 4, 13, 0, 9, 13, 4, 9, 0, 4, 13);
        assertEquals(new Rules.Outcome(1, "perpetual_check"), Rules.outcome("xiangqi", checks));
        // Here the red rook attacks the black horse on every move, on column 1 and then column 0,
        // so the chaser, red, loses.
        List<Rules.Position> chase = play(Rules.fen("4k4/9/9/9/h8/9/9/R8/9/3K5 b"), 36, 19, 63, 64, 19, 36, 64, 63, 36, 19, 63, 64, 19, 36, 64, 63);
        assertEquals(new Rules.Outcome(1, "perpetual_chase"), Rules.outcome("xiangqi", chase));
    }

    @Test public void quietMovesAndBareMaterialDraw() {
        Rules.Position p = Rules.fen("3a1k3/9/9/9/9/9/9/9/9/4K4 w");
        // Advisor and king against a bare king is drawn at once.
        assertEquals(new Rules.Outcome(-1, "insufficient"), Rules.outcome("xiangqi", List.of(p)));
        Rules.Position rooks = Rules.fen("4k4/9/9/9/9/9/9/9/R8/3K5 w");
        // Copies the rook position with the fourth argument set to 119. One more quiet rook move
        // from there is drawn as no_capture, while the same move from the FEN position is not.
        Rules.Position quiet = new Rules.Position(rooks.board(), rooks.ids(), 0, 119, new int[2]);
        assertEquals(new Rules.Outcome(-1, "no_capture"), Rules.outcome("xiangqi", play(quiet, 72, 63)));
        assertNull(Rules.outcome("xiangqi", play(rooks, 72, 63)));
        // Red checks on every fourth of its moves: never ten in a row, so no move is spared.
        Rules.Position calm = Rules.fen("4k4/9/9/9/R8/9/9/9/9/3K5 w"), checking = Rules.fen("4k4/9/9/9/4R4/9/9/9/9/3K5 w");
        List<Rules.Position> spaced = new ArrayList<>();
        for (int i = 0; i < 120; i++)
            spaced.add(new Rules.Position((i % 8 == 1 ? checking : calm).board(), calm.ids(), i % 2, i, new int[2]));
        // The closing entry, with the counter at 120 and no check, ends the list that outcome
        // judges.
        spaced.add(new Rules.Position(rooks.board(), rooks.ids(), 0, 120, new int[2]));
        assertEquals(new Rules.Outcome(-1, "no_capture"), Rules.outcome("xiangqi", spaced));
    }
}
