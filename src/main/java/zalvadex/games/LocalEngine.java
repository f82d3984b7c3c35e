/*
 * Picks the computer's next move for a game. Reversi is solved in-process; every other variant
 * first copies the bundled engine assets into app storage and then starts the native engine
 * executable as a child process. The engine's output is pumped by a reader thread into a bounded
 * queue, and each wait in a call shares one 25-second deadline. Xiangqi uses a UCI handshake with
 * move-list positions, while every other variant uses a 15×15 board protocol that sends either the
 * stones or BEGIN. The `running` field lets `cancel()` on another thread kill the process of a
 * call in progress.
 */
package zalvadex.games;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalvadex.games.core.ReversiEngine;
import zalvadex.games.core.Rules;

public final class LocalEngine {
    private final Context context;
    /**
     * Volatile so `cancel()` on another thread sees the process that `choose` set.
     */
    private volatile Process running;

    public LocalEngine(Context context) { this.context = context.getApplicationContext(); }
    /**
     * Killing the process ends its output stream, so the pending wait in `choose` fails with an
     * IOException instead of hanging until the deadline.
     */
    public void cancel() { Process p = running; if (p != null) p.destroyForcibly(); }

    public Rules.Move choose(String variant, int level, List<Rules.Move> history, Rules.Position position) throws Exception {
        if (variant.equals("reversi")) return new ReversiEngine().choose(position, level);
        File dir = prepare();
        // Checked after `prepare()`, which can take long on first copy, so an interrupted call
        // never spawns a process.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        String library = context.getApplicationInfo().nativeLibraryDir;
        // Stderr is merged into stdout so one reader drains both streams.
        Process p = new ProcessBuilder(new File(library, "libengine.so").getAbsolutePath()).directory(dir).redirectErrorStream(true).start();
        running = p;
        BlockingQueue<String> lines = new ArrayBlockingQueue<>(4096);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                // `offer` drops lines when the 4096-slot queue is full, and lines of 8192 or more
                // characters are skipped, so the reader never blocks.
                String line; while ((line = in.readLine()) != null) if (line.length() < 8192) lines.offer(line);
            } catch (IOException ignored) {} finally { lines.offer("!EOF"); }
        }, "zalvadex-engine-output");
        // Daemon so a stuck reader cannot keep the process alive; it ends once the engine's stream
        // closes and it pushes the `!EOF` sentinel.
        reader.setDaemon(true); reader.start();
        // Level 1 gives 200 ms, level 2 gives 800 ms, and any other level gives 2200 ms.
        int thinkTime = level == 1 ? 200 : level == 2 ? 800 : 2200;
        long timeoutAt = System.nanoTime() + TimeUnit.SECONDS.toNanos(25);
        try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8))) {
            if (variant.equals("xiangqi")) {
                send(out, "uci");
                // `waitFor` discards the engine's id and option lines until `uciok` arrives.
                waitFor(lines, "uciok", timeoutAt);
                send(out,
                        "setoption name UCI_Variant value xiangqi",
                        "setoption name Threads value 1",
                        "setoption name Hash value 32",
                        "setoption name EvalFile value " + new File(dir, "xiangqi-c07e94a5c7cb.nnue").getAbsolutePath(),
                        "setoption name Use NNUE value true",
                        "setoption name Skill Level value " + (level == 1 ? -10 : level == 2 ? 5 : 20),
                        "isready");
                waitFor(lines, "readyok", timeoutAt);
                // The whole game is replayed from the start position, with each history move
                // converted to engine coordinates.
                StringBuilder command = new StringBuilder("position startpos");
                if (!history.isEmpty()) {
                    command.append(" moves");
                    for (Rules.Move move : history) command.append(' ').append(fairy(move));
                }
                // Levels 1 and 2 also cap depth and nodes; for example, level 2 sends `go movetime
                // 800 depth 10 nodes 30000`.
                send(out, command.toString(), "go movetime " + thinkTime + (level == 1 ? " depth 4 nodes 3000" : level == 2 ? " depth 10 nodes 30000" : ""));
                // Token 1 is the move after `bestmove`, and any ponder move that follows is
                // ignored.
                String best = waitFor(lines, "bestmove ", timeoutAt).split("\\s+")[1];
                Rules.Move move = fairy(best);
                // The engine's move is still checked against the local rules before it is
                // returned.
                if (!Rules.legal(variant, position, move)) throw new IOException("引擎走法未通过本地棋规检查，请重试或手动走棋");
                return move;
            }
            send(out, "START 15");
            waitFor(lines, "OK", timeoutAt);
            send(out,
                    "INFO rule 0",
                    "INFO thread_num 1",
                    "INFO max_memory 67108864",
                    "INFO timeout_turn " + thinkTime,
                    "INFO time_left 600000",
                    "INFO strength " + (level == 1 ? 0 : level == 2 ? 40 : 100));
            if (!history.isEmpty()) {
                send(out, "BOARD");
                // Cells are row-major on a 15-wide board and are sent as x,y; for example, index
                // 37 is sent as `7,2`.
                for (int index = 0; index < 225; index++) if (position.board()[index] != 0) {
                    // 1 marks stones of the side to move, 2 the opponent's
                    int player = Rules.side(position.board()[index]) == position.turn() ? 1 : 2;
                    send(out, (index % 15) + "," + (index / 15) + "," + player);
                }
                send(out, "DONE");
            } else send(out, "BEGIN");
            // Any other output is skipped until a coordinate line or an ERROR line arrives, and
            // `next` enforces the deadline.
            while (true) {
                String line = next(lines, timeoutAt);
                if (line.matches("\\d+,\\d+")) {
                    String[] parts = line.split(",");
                    // This reverses the x,y encoding, so `7,2` becomes 2*15+7 = 37; `from` is -1
                    // because a stone is placed, not moved.
                    Rules.Move move = new Rules.Move(-1, Integer.parseInt(parts[1]) * 15 + Integer.parseInt(parts[0]));
                    if (!Rules.legal(variant, position, move)) throw new IOException("引擎走法未通过本地棋规检查，请重试或手动走棋");
                    return move;
                }
                if (line.startsWith("ERROR")) throw new IOException("五子棋引擎拒绝此局面");
            }
        } finally {
            // The engine is killed after every call, on success too, so each move starts a fresh
            // process.
            p.destroyForcibly();
            // The field is cleared only if it still refers to this call's process.
            if (running == p) running = null;
        }
    }

    private File prepare() throws IOException {
        File dir = new File(context.getFilesDir(), "engine-v1");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法准备引擎目录");
        String[] files = context.getAssets().list("engine");
        if (files == null) throw new IOException("缺少引擎文件");
        for (String name : files) {
            File out = new File(dir, name);
            // A non-empty file is treated as already copied, so assets are copied once per install
            // of the directory.
            if (out.isFile() && out.length() > 0) continue;
            // Data is written to a `.part` file and renamed afterwards, so an interrupted copy
            // never leaves a partial file under the final name.
            File temporary = new File(dir, name + ".part");
            try (InputStream in = context.getAssets().open("engine/" + name); OutputStream fileOut = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[65536]; int length;
                while ((length = in.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    fileOut.write(buffer, 0, length);
                }
            }
            if (!temporary.renameTo(out)) throw new IOException("模型文件准备失败");
        }
        return dir;
    }

    private static String fairy(Rules.Move move) {
        // Squares are row-major on a 9-wide board, with row 0 as rank 10; for example, square 89
        // becomes `i1`.
        return "" + (char)('a' + move.from() % 9) + (10 - move.from() / 9) + (char)('a' + move.to() % 9) + (10 - move.to() / 9);
    }

    private static Rules.Move fairy(String move) {
        // Any other token, such as one with extra suffix characters, fails the match and is
        // rejected.
        Matcher matcher = Pattern.compile("([a-i])(10|[1-9])([a-i])(10|[1-9])").matcher(move);
        if (!matcher.matches()) throw new IllegalArgumentException("引擎坐标无效");
        // `e10` maps to (10-10)*9 + 4 = 4.
        return new Rules.Move((10 - Integer.parseInt(matcher.group(2))) * 9 + matcher.group(1).charAt(0) - 'a', (10 - Integer.parseInt(matcher.group(4))) * 9 + matcher.group(3).charAt(0) - 'a');
    }

    private static void send(BufferedWriter output, String... lines) throws IOException {
        for (String line : lines) { output.write(line); output.newLine(); }
        output.flush();
    }

    private static String next(BlockingQueue<String> lines, long timeoutAt) throws Exception {
        // The remaining time is measured against the shared deadline, so the waits of all steps
        // together stay within 25 seconds.
        long wait = timeoutAt - System.nanoTime();
        if (wait <= 0) throw new IOException("电脑思考超时，请重试");
        String value = lines.poll(wait, TimeUnit.NANOSECONDS);
        // A null result from a timed-out poll and the reader's `!EOF` sentinel are both reported
        // as the engine ending.
        if (value == null || value.equals("!EOF")) throw new IOException("本地引擎结束，请重试");
        return value;
    }

    private static String waitFor(BlockingQueue<String> lines, String prefix, long timeoutAt) throws Exception {
        String line; do line = next(lines, timeoutAt); while (!line.startsWith(prefix));
        return line;
    }
}
