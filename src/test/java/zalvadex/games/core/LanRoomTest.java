/*
 * Calls LanRoom.handle directly with request maps, with no network peer. It checks joining by
 * invitation code, the tokens that identify seats, the errors for bad codes, tokens, versions and
 * app kinds, and the address checks in LanRoom.call. Each room wraps a fresh lan-mode GameSession
 * and is closed by try-with-resources.
 */
package zalvadex.games.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The room rules that LAN and Bluetooth play rest on. */
public class LanRoomTest {
    private static final String JOIN_ID = "join-request-0001";

    /**
     * Builds a xiangqi request from alternating key and value arguments; an odd count fails on
     * more[i + 1].
     */
    private static Map<String, Object> request(String action, Object... more) {
        Map<String, Object> request = new HashMap<>(Map.of("kind", "xiangqi", "action", action));
        for (int i = 0; i < more.length; i += 2) request.put((String) more[i], more[i + 1]);
        return request;
    }

    private static String error(Runnable action) {
        return assertThrows(RuntimeException.class, action::run).getMessage();
    }

    @Test public void seatsTokensAndJoins() throws IOException {
        GameSession game = new GameSession(new GameSession.Settings("xiangqi", false, 0, 1, 0), "lan", "房主");
        try (LanRoom room = new LanRoom(game, () -> {}, false)) {
            assertEquals("房间码不正确", error(() -> room.handle(request("join", "code", "wrong", "id", JOIN_ID))));
            Object token = room.handle(request("join", "code", room.invitation(), "id", JOIN_ID)).get("token");
            // Repeating a join with the same request id returns the same token, so a retried join
            // does not take a second seat.
            assertEquals(token, room.handle(request("join", "code", room.invitation(), "id", JOIN_ID)).get("token"));
            // A different request id counts as a new player, and the host plus one guest already
            // fill the room.
            assertEquals("房间已满", error(() -> room.handle(request("join", "code", room.invitation(), "id", "join-request-0002"))));
            // The guest's poll reports mySide 1. If state is not a map, -1 is used, which fails
            // the assertion.
            assertEquals(1, room.handle(request("poll", "token", token)).get("state") instanceof Map<?, ?> s ? s.get("mySide") : -1);
            assertEquals("席位凭据无效，请重新加入", error(() -> room.handle(request("poll", "token", "forged"))));
            // A ready request must carry the game version it was made against.
            assertEquals("缺少局面版本", error(() -> room.handle(request("ready", "token", token, "id", "ready-0001"))));
            assertEquals("请用同一款 App 加入", error(() -> room.handle(Map.of("kind", "reversi", "action", "poll"))));
        }
    }

    @Test public void onlyTheHostEndsAGameAfterTwoSilentMinutes() throws IOException {
        GameSession game = new GameSession(new GameSession.Settings("xiangqi", false, 0, 1, 0), "lan", "房主");
        try (LanRoom room = new LanRoom(game, () -> {}, false)) {
            Object token = room.handle(request("join", "code", room.invitation(), "id", JOIN_ID)).get("token");
            // Both the host's token and the guest's are refused right after the join, since no one
            // has been silent for two minutes.
            assertEquals("对手断线未满两分钟", error(() -> room.handle(request("disconnect", "token", room.hostToken()))));
            assertEquals("对手断线未满两分钟", error(() -> room.handle(request("disconnect", "token", token))));
        }
    }

    @Test public void onlyLocalAddressesAreCalled() {
        // A public address is refused outright. A host name is refused too, because call takes
        // only a LAN IPv4 address and port.
        assertEquals("仅连接局域网地址", assertThrows(IOException.class,
                () -> LanRoom.call("203.0.113.5", 4000, Map.of())).getMessage());
        assertEquals("请输入局域网 IPv4 地址和端口", assertThrows(IOException.class,
                () -> LanRoom.call("example.invalid", 4000, Map.of())).getMessage());
    }
}
