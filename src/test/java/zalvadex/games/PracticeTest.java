/*
 * Plays practice games against the computer through the app's screens. Each test starts with
 * openingExchange, which moves the red cannon from square 64 to 67 and waits for the computer's
 * reply. Tests then check the result through app.state(), the rendered screen text and the saved
 * history. Squares are numbered row by row, nine per row, starting from black's side, so 64 is row
 * 7 column 1 and 67 is row 7 column 4. Each wait polls until the move count and the 轮到你了 prompt
 * agree, because the computer's answer arrives after the tap returns.
 */
package zalvadex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import zalvadex.games.core.Rules;

/** Jobs 3, 4, 5, 6 and 13: practice against the real engine, its controls, resume, replay, back. */
public class PracticeTest extends AppTestCase {
    /**
     * Returns -1 when no game is open, so a wait for an exact count, including zero, can't be met
     * by a missing game.
     */
    private int moves() {
        return app.state() == null ? -1 : GameApp.moveList(app.state()).size();
    }

    /** 人机对战 → 简单, then the red cannon to the centre and the computer's answer. */
    private MainActivity openingExchange() throws Exception {
        start();
        MainActivity home = launch();
        click(home, "人机对战");
        click(home, "简单");
        waitFor(() -> screen(home).contains("轮到你了"));
        tap(home, 64);
        tap(home, 67);
        // Two moves are the player's move plus the computer's answer. The prompt check makes sure
        // the screen has caught up with the state.
        waitFor(() -> moves() == 2 && screen(home).contains("轮到你了"));
        return home;
    }

    @Test public void computerAnswersALegalMove() throws Exception {
        MainActivity game = openingExchange();
        assertTrue(screen(game).contains("我  ·  红方     电脑  ·  简单"));
        List<Rules.Move> played = GameApp.moveList(app.state());
        assertEquals(new Rules.Move(64, 67), played.get(0));
        // Replays the first move on a fresh initial position, so the computer's reply is judged
        // against the position it actually faced.
        Rules.Position after = Rules.apply("xiangqi", Rules.initial("xiangqi"), played.get(0));
        assertTrue(Rules.legal("xiangqi", after, played.get(1)));
        // 81 is the red rook in the corner (row 9, column 0) and 71 is row 7, column 8, which lies
        // on neither its row nor its column. The tap is refused with a toast and the count stays
        // at two.
        tap(game, 81);
        tap(game, 71);
        assertEquals("这个位置不能走", ShadowToast.getTextOfLatestToast());
        assertEquals(2, moves());
    }

    @Test public void controlsUndoAssistDrawRematchResignAndLeave() throws Exception {
        MainActivity game = openingExchange();
        // Undo here takes back both the computer's answer and the player's move, going from two
        // moves to zero.
        click(game, "悔棋");
        waitFor(() -> moves() == 0);
        // The computer plays the player's move and is then answered, giving two moves again.
        click(game, "电脑走一手");
        waitFor(() -> moves() == 2 && screen(game).contains("轮到你了"));
        click(game, "更多");
        click(game, "求和");
        click(game, "确认");
        waitFor(() -> screen(game).startsWith("[‹ 返回]\n[更多]\n和棋 · 双方同意"));
        // The id is taken before the rematch so the next wait can tell a new game apart from the
        // old one.
        String first = String.valueOf(app.state().get("gameId"));
        click(game, "再来一局");
        waitFor(() -> !first.equals(String.valueOf(app.state().get("gameId"))) && screen(game).contains("轮到你了"));
        click(game, "自动代走");
        waitFor(() -> moves() >= 2);
        click(game, "停止代走");
        click(game, "更多");
        click(game, "认输");
        click(game, "确认");
        waitFor(() -> screen(game).contains("黑方胜 · 认输"));
        click(game, "更多");
        click(game, "保存并离开");
        click(game, "确认");
        waitFor(() -> screen(game).contains("[人机对战]"));
        // The drawn game and the resigned rematch give the two entries expected here.
        assertEquals(2, app.history().size());
    }

    /** A resumed game keeps its id and counts on from its saved version, so its next save still reaches 棋谱. */
    @Test public void savedPracticeResumesAndIsRecordedAsLeft() throws Exception {
        MainActivity game = openingExchange();
        click(game, "电脑走一手");
        waitFor(() -> moves() == 4 && screen(game).contains("轮到你了"));
        String id = String.valueOf(app.state().get("gameId"));
        // Leaving an unfinished game saves it; state() turning null marks that the leave has
        // completed.
        app.leave();
        waitFor(() -> app.state() == null);
        MainActivity again = launch();
        click(again, "继续上次对局");
        waitFor(() -> moves() == 4 && screen(again).contains("轮到你了"));
        assertEquals(id, app.state().get("gameId"));
        click(again, "电脑走一手");
        waitFor(() -> moves() == 6 && screen(again).contains("轮到你了"));
        // Undo followed by a new computer move leaves six moves again, so the final save must hold
        // the replacement moves, not the undone ones.
        click(again, "悔棋");
        waitFor(() -> moves() == 4);
        click(again, "电脑走一手");
        waitFor(() -> moves() == 6 && screen(again).contains("轮到你了"));
        app.leave();
        waitFor(() -> app.state() == null);
        // The first history entry must carry all six moves, so it is the save made after resuming,
        // not the one at four moves.
        assertEquals(6, GameApp.moveList(app.history().get(0)).size());
    }

    @Test public void historyReplaysStepByStep() throws Exception {
        MainActivity game = openingExchange();
        app.leave();
        waitFor(() -> screen(game).contains("[棋谱]"));
        click(game, "棋谱");
        // The entry is found only by its suffix (two moves, unfinished), and substring(2) drops
        // the first two characters the screen text puts before the label.
        String entry = screen(game).lines().filter(line -> line.endsWith("· 2 手 · 未结束")).findFirst().orElseThrow();
        click(game, entry.substring(2));
        assertTrue(screen(game).contains("棋谱回放\n0 / 2 手 · 未结束"));
        // Three steps over a two-move game: the counter stops at 2 / 2, so stepping past the end
        // holds at the last move.
        click(game, "下一步");
        click(game, "下一步");
        click(game, "下一步");
        assertTrue(screen(game).contains("2 / 2 手"));
        click(game, "上一步");
        assertTrue(screen(game).contains("1 / 2 手"));
        click(game, "|‹");
        assertTrue(screen(game).contains("0 / 2 手"));
    }

    @Test public void backLeavesTheGameThenCloses() throws Exception {
        MainActivity game = openingExchange();
        // A full back press sends both the down and the up event.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The first back returns home but keeps the game in app.state(), which is what offers
        // 继续对局.
        assertTrue(screen(game).contains("[继续对局]"));
        assertNotEquals(null, app.state());
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // With no game screen left, the second back finishes the activity.
        assertTrue(game.isFinishing());
    }
}
