package zalvadex.games.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The game sessions that every mode plays through, and their JSON form. */
public class GameSessionTest {
    private static GameSession friends(boolean assistance, int quota, int maxLevel, int minutes) {
        GameSession game = new GameSession(new GameSession.Settings("xiangqi", assistance, quota, maxLevel, minutes), "lan", "房主");
        game.join("好友");
        game.act(0, game.version(), "ready-host", "ready", -1, -1, 0);
        game.act(1, game.version(), "ready-guest", "ready", -1, -1, 0);
        return game;
    }

    private static String error(Runnable action) {
        return assertThrows(RuntimeException.class, action::run).getMessage();
    }

    @Test public void versionsAndRetriedRequests() {
        GameSession game = friends(false, 0, 1, 0);
        long version = game.version();
        game.act(0, version, "move-0001", "move", 64, 67, 0);
        game.act(0, version, "move-0001", "move", 64, 67, 0);
        assertEquals(version + 1, game.version());
        assertEquals("棋局已变化，请刷新后重试", error(() -> game.act(1, version, "move-0002", "move", 19, 22, 0)));
        assertEquals("还没轮到你", error(() -> game.act(0, game.version(), "move-0003", "move", 67, 13, 0)));
        assertEquals("请求无效", error(() -> game.act(1, game.version(), "bad id", "move", 19, 22, 0)));
    }

    @Test public void undoRequestTakesBackTheRequestersLastMove() {
        GameSession game = friends(false, 0, 1, 0);
        game.act(0, game.version(), "move-0001", "move", 64, 67, 0);
        game.act(1, game.version(), "move-0002", "move", 19, 22, 0);
        game.act(0, game.version(), "undo-0001", "undo", -1, -1, 0);
        assertEquals("已有请求等待回应", error(() -> game.act(0, game.version(), "draw-0001", "draw", -1, -1, 0)));
        game.act(1, game.version(), "accept-0001", "accept", -1, -1, 0);
        assertEquals(List.of(), game.moves());
        assertEquals(0, game.position().turn());
    }

    @Test public void assistanceQuotaAndTopLevel() {
        GameSession game = friends(true, 1, 2, 0);
        assertEquals("超过本局最高难度", error(() -> game.act(0, game.version(), "move-0001", "move", 64, 67, 3)));
        game.act(0, game.version(), "move-0002", "move", 64, 67, 2);
        game.act(1, game.version(), "move-0003", "move", 19, 22, 0);
        assertEquals("本局代走次数已用完", error(() -> game.act(0, game.version(), "move-0004", "move", 70, 67, 1)));
        assertEquals(List.of(1L, 0L), Json.object(Json.stringify(game.view(0))).get("used"));
    }

    @Test public void clockRunsOutForTheSideToMove() throws Exception {
        GameSession game = friends(false, 0, 1, 10);
        Field remaining = GameSession.class.getDeclaredField("remaining");
        remaining.setAccessible(true);
        ((long[]) remaining.get(game))[0] = 1;
        Thread.sleep(5);
        Map<String, Object> view = game.view(1);
        assertEquals("ended", view.get("status"));
        assertEquals(Map.of("winner", 1, "reason", "timeout"), view.get("result"));
    }

    @Test public void rematchNeedsBothSides() {
        GameSession game = friends(false, 0, 1, 0);
        String first = (String) game.view(0).get("gameId");
        game.act(1, game.version(), "resign-0001", "resign", -1, -1, 0);
        game.act(0, game.version(), "again-0001", "rematch", -1, -1, 0);
        assertEquals("ended", game.view(0).get("status"));
        game.act(1, game.version(), "again-0002", "rematch", -1, -1, 0);
        assertEquals("active", game.view(0).get("status"));
        assertNotEquals(first, game.view(0).get("gameId"));
    }

    @Test public void restoreReplaysTheSaveAndRefusesATamperedOne() {
        GameSession game = new GameSession(new GameSession.Settings("xiangqi", true, -1, 3, 0), "ai", "我");
        game.act(0, game.version(), "ready-0001", "ready", -1, -1, 0);
        game.act(0, game.version(), "move-0001", "move", 64, 67, 0);
        Map<String, Object> saved = Json.object(Json.stringify(game.save()));
        assertEquals(game.moves(), GameSession.restore(saved).moves());
        saved.put("moves", List.of(List.of(64, 10)));
        assertEquals("保存的棋谱无效", error(() -> GameSession.restore(saved)));
        assertEquals("局域网对局需重新建房", error(() -> GameSession.restore(Json.object(Json.stringify(friends(false, 0, 1, 0).save())))));
    }

    @Test public void jsonRoundTripsAndRejectsBadInput() {
        Map<String, Object> value = Json.object("{\"a\":[1,2.5,true,null,\"\\u4e2d\\n\"],\"b\":{}}");
        assertEquals(value, Json.object(Json.stringify(value)));
        assertEquals("中\n", ((List<?>) value.get("a")).get(4));
        for (String bad : new String[] {"{} x", "{\"a\":01}", "[1,]", "{\"a\":tru}", "\"\u0001\"", "[".repeat(50) + "]".repeat(50), "[1"})
            assertThrows(bad, IllegalArgumentException.class, () -> Json.parse(bad));
    }
}
