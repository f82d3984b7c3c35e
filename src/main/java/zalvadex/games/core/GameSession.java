/*
 * Holds one two-player board game: its seats, clocks, move list and position history. All public
 * mutators are synchronized. Clients call act with the version they last saw, and each accepted
 * change goes through changed(), which bumps that version so stale requests are rejected; view
 * renders a snapshot for one seat. Status goes from "waiting" to "active" once both seats are
 * ready, and to "ended" through finish, and a mutual rematch returns it to "active". history
 * always holds one more position than moves, starting from the rules' initial position, and save
 * and restore round-trip a computer game through the view map.
 */
package zalvadex.games.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class GameSession {
    /**
     * Checked on construction: minutes must be 0, 10 or 20, where 0 disables the clock; quota -1
     * means unlimited assisted moves while 0 to 999 caps them per side; maxLevel caps the
     * assistance level between 1 and 3.
     */
    public record Settings(String kind, boolean assistance, int quota, int maxLevel, int minutes) {
        public Settings {
            if (!List.of("xiangqi", "gomoku", "reversi").contains(kind) || quota < -1 || quota > 999
                    || maxLevel < 1 || maxLevel > 3 || !List.of(0, 10, 20).contains(minutes)) {
                throw new IllegalArgumentException("开局规则不合法");
            }
        }
    }

    private final Settings settings;
    private final String mode;
    private String gameId = UUID.randomUUID().toString();
    private final String[] names = {"房主", "等待加入"};
    private final boolean[] ready = new boolean[2];
    private final boolean[] rematch = new boolean[2];
    /**
     * Assisted moves each side has made, counted against settings.quota.
     */
    private final int[] used = new int[2];
    /**
     * Milliseconds left on each side's clock.
     */
    private final long[] remaining = new long[2];
    private final List<Rules.Move> moves = new ArrayList<>();
    private final List<Rules.Position> history = new ArrayList<>();
    private long version = 1;
    /**
     * Reference point for tick's elapsed time; changed() also resets it.
     */
    private long lastNanos = System.nanoTime();
    private String status = "waiting";
    private Rules.Outcome outcome;
    /**
     * Seat that made the pending draw or undo request, or -1 while request is empty.
     */
    private int requester = -1;
    private String request = "";
    /**
     * Recent side:requestId keys in insertion order, capped at 256, so a resent request is ignored
     * rather than applied twice.
     */
    private final LinkedHashSet<String> handled = new LinkedHashSet<>();

    public GameSession(Settings settings, String mode, String creatorName) {
        if (!List.of("lan", "ai").contains(mode)) throw new IllegalArgumentException("对局模式不合法");
        // Computer games ignore the passed options and use assistance on, unlimited quota, top
        // level 3 and no clock.
        this.settings = mode.equals("ai") ? new Settings(settings.kind(), true, -1, 3, 0) : settings;
        this.mode = mode;
        names[0] = name(creatorName);
        history.add(Rules.initial(settings.kind));
        // For example, 10 minutes gives 600000 ms per side; 0 leaves both at 0, which tick never
        // counts down.
        Arrays.fill(remaining, this.settings.minutes * 60_000L);
        if (mode.equals("ai")) {
            names[1] = "本地电脑";
            ready[1] = true;
        }
    }

    public Settings settings() { return settings; }
    public String mode() { return mode; }
    public synchronized List<Rules.Move> moves() { return new ArrayList<>(moves); }
    public synchronized Rules.Position position() { return history.get(history.size() - 1); }

    public synchronized long version() { return version; }

    public synchronized void join(String guestName) {
        // Only one guest can take the second seat, and only before the game starts.
        if (!status.equals("waiting") || !names[1].equals("等待加入")) throw new IllegalStateException("房间已有对手");
        names[1] = name(guestName);
        changed();
    }

    public synchronized void tick() {
        long now = System.nanoTime();
        // Converts nanoseconds to whole milliseconds, clamped so a negative difference never adds
        // time.
        long elapsed = Math.max(0, (now - lastNanos) / 1_000_000);
        lastNanos = now;
        if (status.equals("active") && settings.minutes > 0) {
            int side = position().turn();
            remaining[side] = Math.max(0, remaining[side] - elapsed);
            // Only the side to move loses time, and reaching zero ends the game in the opponent's
            // favour.
            if (remaining[side] == 0) finish(1 - side, "timeout");
        }
    }

    /**
     * Applies one client action for a seat. The request id is validated first, then clocks are
     * advanced so a timeout takes effect before the action. A known side:requestId returns
     * silently even if the version has since moved on, and any other baseVersion mismatch is
     * rejected. The key is recorded only when the action completes without throwing, so a failed
     * request can be retried with the same id.
     */
    public synchronized void act(int side, long baseVersion, String requestId, String action, int from, int to, int level) {
        if (side < 0 || side > 1 || requestId == null || !requestId.matches("[a-zA-Z0-9-]{8,64}")) {
            throw new IllegalArgumentException("请求无效");
        }
        tick();
        String duplicateKey = side + ":" + requestId;
        if (handled.contains(duplicateKey)) return;
        if (baseVersion != version) throw new IllegalStateException("棋局已变化，请刷新后重试");
        switch (action) {
            case "ready" -> {
                if (!status.equals("waiting")) throw new IllegalStateException("已开局");
                ready[side] = true;
                if (ready[0] && ready[1]) status = "active";
                changed();
            }
            case "move" -> {
                active();
                if (position().turn() != side) throw new IllegalStateException("还没轮到你");
                if (level < 0 || level > 3) throw new IllegalArgumentException("难度无效");
                // A level above 0 marks a computer-chosen move; in AI mode the computer's own seat
                // 1 skips the assistance limits and is not counted.
                boolean aiAssist = level > 0;
                boolean aiSide = mode.equals("ai") && side == 1;
                if (aiAssist && !aiSide) {
                    if (!settings.assistance) throw new IllegalStateException("本局禁止电脑代走");
                    if (level > settings.maxLevel) throw new IllegalStateException("超过本局最高难度");
                    // With quota 2, a side that has used 2 is refused; quota -1 skips the check.
                    if (settings.quota >= 0 && used[side] >= settings.quota) {
                        throw new IllegalStateException("本局代走次数已用完");
                    }
                }
                Rules.Move move = new Rules.Move(from, to);
                if (!Rules.legal(settings.kind, position(), move)) throw new IllegalArgumentException("这一步不符合棋规");
                if (aiAssist && !aiSide) used[side]++;
                moves.add(move);
                history.add(Rules.apply(settings.kind, position(), move));
                // Making a move cancels any pending draw or undo request.
                clearRequest();
                changed();
                // Rules.outcome is given the full history, not just the latest position; a
                // non-null result ends the game.
                Rules.Outcome result = Rules.outcome(settings.kind, history);
                if (result != null) finish(result.winner(), result.reason());
            }
            case "resign" -> {
                active();
                finish(1 - side, "resign");
            }
            case "draw", "undo" -> {
                active();
                if (!request.isEmpty()) throw new IllegalStateException("已有请求等待回应");
                if (action.equals("undo") && undoTarget(side) < 0) throw new IllegalStateException("还没有可撤回的走子");
                // Against the computer, undo and draw take effect at once, with no request to
                // answer.
                if (mode.equals("ai")) {
                    if (action.equals("undo")) undo(side); else finish(-1, "agreement");
                } else {
                    request = action;
                    requester = side;
                    changed();
                }
            }
            case "accept", "decline" -> {
                active();
                // The requester cannot answer their own request.
                if (request.isEmpty() || requester == side) throw new IllegalStateException("没有需要你回应的请求");
                if (action.equals("accept")) {
                    if (request.equals("undo")) undo(requester); else finish(-1, "agreement");
                } else {
                    clearRequest();
                    changed();
                }
            }
            case "rematch" -> {
                if (!status.equals("ended")) throw new IllegalStateException("本局还未结束");
                rematch[side] = true;
                // The computer seat always agrees to a rematch.
                if (mode.equals("ai")) rematch[1] = true;
                if (rematch[0] && rematch[1]) reset(); else changed();
            }
            default -> throw new IllegalArgumentException("未知操作");
        }
        handled.add(duplicateKey);
        // Evicts the oldest key, which is first in insertion order.
        if (handled.size() > 256) handled.remove(handled.iterator().next());
    }

    /**
     * Leaving an active game forfeits it; in any other status nothing changes.
     */
    public synchronized void disconnected(int side) {
        if (status.equals("active")) finish(1 - side, "disconnect");
    }

    /**
     * Builds a snapshot for one seat after updating the clocks; arrays are cloned or rebuilt so
     * callers cannot alter session state through the map.
     */
    public synchronized Map<String, Object> view(int side) {
        tick();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("gameId", gameId);
        out.put("kind", settings.kind);
        out.put("mode", mode);
        out.put("assistance", settings.assistance);
        out.put("quota", settings.quota);
        out.put("maxLevel", settings.maxLevel);
        out.put("minutes", settings.minutes);
        out.put("used", used.clone());
        out.put("remaining", remaining.clone());
        out.put("names", names.clone());
        out.put("ready", new boolean[]{ready[0], ready[1]});
        out.put("mySide", side);
        out.put("version", version);
        out.put("status", status);
        out.put("turn", position().turn());
        out.put("board", position().board().clone());
        out.put("moves", moveRows());
        out.put("request", request);
        out.put("requester", requester);
        out.put("rematch", new boolean[]{rematch[0], rematch[1]});
        out.put("result", outcome == null ? null : Map.of("winner", outcome.winner(), "reason", outcome.reason()));
        if (settings.kind.equals("reversi")) {
            out.put("counts", Reversi.counts(position().board()));
            // If the previous position had the same side to move, the other side had no move, so
            // passed names that side; otherwise it is -1.
            int passed = history.size() > 1 && history.get(history.size() - 2).turn() == position().turn()
                    ? 1 - position().turn() : -1;
            out.put("passed", passed);
        }
        out.put("check", settings.kind.equals("xiangqi") && Rules.check(position().board(), position().turn()));
        return out;
    }

    public synchronized Map<String, Object> save() { return view(0); }

    /**
     * Rebuilds a computer game from a map in the shape view produces. Each move is replayed and
     * checked against the rules, then id, version, status, usage counters, clocks and result are
     * copied over. The constructor swaps in the computer-game settings, and missing lists or
     * entries of the wrong type fail with runtime exceptions from the casts.
     */
    public static GameSession restore(Map<String, Object> saved) {
        Settings s = new Settings(Json.str(saved, "kind", ""), Boolean.TRUE.equals(saved.get("assistance")),
                Json.num(saved, "quota", 0), Json.num(saved, "maxLevel", 1), Json.num(saved, "minutes", 0));
        if (!"ai".equals(saved.get("mode"))) throw new IllegalArgumentException("局域网对局需重新建房");
        GameSession game = new GameSession(s, "ai", ((List<?>) saved.get("names")).get(0).toString());
        for (Object raw : (List<?>) saved.get("moves")) {
            List<?> row = (List<?>) raw;
            Rules.Move move = new Rules.Move(((Number) row.get(0)).intValue(), ((Number) row.get(1)).intValue());
            if (!Rules.legal(s.kind, game.position(), move)) throw new IllegalArgumentException("保存的棋谱无效");
            game.moves.add(move);
            game.history.add(Rules.apply(s.kind, game.position(), move));
        }
        // Replay adds to the lists directly without changed(), so the saved version is taken as it
        // was.
        game.gameId = Json.str(saved, "gameId", game.gameId);
        game.version = Json.num(saved, "version", 1);
        game.status = Json.str(saved, "status", "active");
        for (int side = 0; side < 2; side++) {
            game.used[side] = ((Number) ((List<?>) saved.get("used")).get(side)).intValue();
            game.remaining[side] = ((Number) ((List<?>) saved.get("remaining")).get(side)).longValue();
            // Both seats count as ready because a saved game has already started.
            game.ready[side] = true;
        }
        Object result = saved.get("result");
        if (result instanceof Map<?, ?> value) {
            game.outcome = new Rules.Outcome(((Number) value.get("winner")).intValue(),
                    value.get("reason").toString());
        }
        return game;
    }

    private List<List<Integer>> moveRows() {
        List<List<Integer>> rows = new ArrayList<>();
        for (Rules.Move move : moves) rows.add(List.of(move.from(), move.to()));
        return rows;
    }

    /**
     * history.get(index) is the position before move index, so its turn shows who made that move;
     * returns the latest move by side, or -1. With m0 by side 0 and m1 by side 1, side 0 checks
     * index 1 (turn 1), then index 0 (turn 0), giving 0.
     */
    private int undoTarget(int side) {
        for (int index = moves.size() - 1; index >= 0; index--) {
            if (history.get(index).turn() == side) return index;
        }
        return -1;
    }

    private void undo(int side) {
        // Removes the target move and every later one, keeping history one longer than moves, so
        // side is to move again; in the example both m0 and m1 go and only the initial position
        // remains.
        int target = undoTarget(side);
        if (target < 0) throw new IllegalStateException("无法悔棋");
        while (moves.size() > target) moves.remove(moves.size() - 1);
        while (history.size() > target + 1) history.remove(history.size() - 1);
        clearRequest();
        changed();
    }

    /**
     * Starts a new game with the same settings and players: new id, fresh position and clocks, and
     * zero usage. Ready flags stay set, so play resumes immediately.
     */
    private void reset() {
        gameId = UUID.randomUUID().toString();
        moves.clear();
        history.clear();
        history.add(Rules.initial(settings.kind));
        Arrays.fill(used, 0);
        Arrays.fill(remaining, settings.minutes * 60_000L);
        Arrays.fill(rematch, false);
        outcome = null;
        status = "active";
        clearRequest();
        changed();
    }

    private void active() {
        if (!status.equals("active")) throw new IllegalStateException("对局尚未开始或已经结束");
    }

    private void clearRequest() {
        request = "";
        requester = -1;
    }

    /**
     * Calls after the game has ended are ignored, so the first outcome stands; agreed draws pass
     * winner -1.
     */
    private void finish(int winner, String reason) {
        if (status.equals("ended")) return;
        outcome = new Rules.Outcome(winner, reason);
        status = "ended";
        clearRequest();
        changed();
    }

    /**
     * Every state change bumps the version that act compares with baseVersion, and restarts the
     * clock reference.
     */
    private void changed() {
        version++;
        lastNanos = System.nanoTime();
    }

    /**
     * Trims and keeps at most 20 characters; null or blank input becomes a default name.
     */
    private static String name(String value) {
        return value == null || value.trim().isEmpty() ? "棋友" : value.trim().substring(0, Math.min(20, value.trim().length()));
    }

}
