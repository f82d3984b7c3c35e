/*
 * Draws and takes taps for a grid board game chosen by the build's GAME string. It draws a xiangqi
 * board of 9×10 points, a reversi board of 8×8 cells, or otherwise a 15×15 grid with star points.
 * The owner pushes state in through position(), which stores the flat board, the last-move and
 * selection indices, the legal targets and the orientation, then invalidates. onDraw recomputes
 * the grid geometry (left, top, step) that x(), y() and onTouchEvent reuse. A tap near an
 * intersection is mapped back to a row-major index, unflipped, and handed to the Click listener.
 * In reversi, a changed board starts a flip animation that redraws every frame until it ends.
 */
package zalvadex.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import zalvadex.games.core.Rules;

public final class BoardView extends View {
    /**
     * Piece labels indexed by the absolute value of a board entry, with index 0 unused; positive
     * entries take RED and negative ones BLACK.
     */
    private static final String[] RED = {"", "帅", "仕", "相", "马", "车", "炮", "兵"};
    private static final String[] BLACK = {"", "将", "士", "象", "马", "车", "炮", "卒"};
    /**
     * Palace start rows: each palace's diagonals span rows base to base+2 between columns 3 and 5,
     * one at the top and one at the bottom.
     */
    private static final int[] PALACES = {0, 7};
    /**
     * Every pair is tested when drawing: the centre (7,7) and the four pairs where neither value
     * is 7 pass, so five star points are drawn.
     */
    private static final int[] STARS = {3, 7, 11};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint.FontMetrics metrics = new Paint.FontMetrics();
    private final boolean xiangqi = "xiangqi".equals(BuildConfig.GAME);
    private final boolean reversi = "reversi".equals(BuildConfig.GAME);
    /**
     * Row-major, index = row * cols + col; the sign of an entry picks the side and zero is empty.
     */
    private int[] board = Rules.initial(BuildConfig.GAME).board();
    private int selected = -1, lastFrom = -1, lastTo = -1;
    private Set<Integer> targets = Collections.emptySet();
    private boolean flipped;
    /**
     * Set during drawing and reused by touch handling, so a tap before the first draw is ignored
     * through the step > 0 check.
     */
    private float left, top, step, downX, downY;
    private boolean dragging;
    private Click click;
    private LinearGradient wood, blackDisc, whiteDisc;
    /**
     * Board before the latest change, used only by reversi to find which discs changed colour.
     */
    private int[] previousBoard;
    /**
     * Step the disc gradients were built for, so they are rebuilt only when the size changes.
     */
    private float discStep;
    private long flipStarted;

    public BoardView(Context context) {
        super(context);
        setContentDescription(reversi ? "黑白棋棋盘" : (xiangqi ? "象棋棋盘" : "五子棋棋盘"));
        setFocusable(true);
    }

    /**
     * All state is replaced on every call. An equal board does not restart the animation clock.
     * lawful must not be null, because drawing calls contains on it.
     */
    public void position(int[] values, int from, int to, int chosen, Set<Integer> lawful, boolean flip) {
        if (reversi && !Arrays.equals(board, values)) { previousBoard = board; flipStarted = SystemClock.uptimeMillis(); }
        board = values; lastFrom = from; lastTo = to; selected = chosen; targets = lawful; flipped = flip; invalidate();
    }

    public void onPoint(Click listener) { click = listener; }

    @Override protected void onMeasure(int width, int height) {
        int w = MeasureSpec.getSize(width);
        // Xiangqi asks for a height of 1.12 times the width and the others ask for a square; 900
        // px wide requests 1008 px, then resolveSize fits that to the parent's spec.
        setMeasuredDimension(w, resolveSize((int) (w * (xiangqi ? 1.12f : 1f)), height));
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        wood = new LinearGradient(0, 0, w, h, 0xfff0dfbd, 0xffe3c99e, Shader.TileMode.CLAMP);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (reversi) { drawReversi(canvas); return; }
        int cols = reversi ? 8 : (xiangqi ? 9 : 15);
        int rows = reversi ? 8 : (xiangqi ? 10 : 15);
        // Leaves 0.6 step of margin beyond the outer lines. For example, a width of 900 with 9
        // columns gives step 900/9.2 ≈ 97.8 and lines spanning ≈ 782.6, so left ≈ 58.7.
        step = Math.min(getWidth() / (cols + .2f), getHeight() / (rows + .2f));
        left = (getWidth() - step * (cols - 1)) / 2f;
        top = (getHeight() - step * (rows - 1)) / 2f;

        paint.setShader(wood); canvas.drawRoundRect(4, 4, getWidth() - 4, getHeight() - 4, 24, 24, paint); paint.setShader(null);
        paint.setStrokeWidth(1.3f); paint.setColor(0xff977e58);
        for (int r = 0; r < rows; r++) canvas.drawLine(left, top + r * step, left + (cols - 1) * step, top + r * step, paint);
        for (int c = 0; c < cols; c++) {
            // Outer files and all non-xiangqi columns run the full height.
            if (!xiangqi || c == 0 || c == 8) canvas.drawLine(left + c * step, top, left + c * step, top + (rows - 1) * step, paint);
            else {
                // Inner files stop at the river
                canvas.drawLine(left + c * step, top, left + c * step, top + 4 * step, paint);
                // The gap between rows 4 and 5 is left open as the river.
                canvas.drawLine(left + c * step, top + 5 * step, left + c * step, top + 9 * step, paint);
            }
        }
        if (xiangqi) {
            for (int base : PALACES) { line(canvas, 3, base, 5, base + 2); line(canvas, 5, base, 3, base + 2); }
            paint.setColor(0xff977e58); text(canvas, "楚 河", left + 2 * step, top + 4.5f * step, .38f * step); text(canvas, "漢 界", left + 6 * step, top + 4.5f * step, .38f * step);
        } else for (int r : STARS) for (int c : STARS) if ((r == 7 && c == 7) || (r != 7 && c != 7)) { paint.setColor(0xff79613f); canvas.drawCircle(left + c * step, top + r * step, 3f, paint); }
        for (int i = 0; i < board.length; i++) {
            float x = x(i), y = y(i);
            // The highlight is drawn before the piece, so the piece sits on top of it.
            if (i == selected || i == lastTo || i == lastFrom) {
                paint.setColor(i == selected ? 0xaa499177 : 0x5569977e);
                float half = step * .47f; canvas.drawRoundRect(x - half, y - half, x + half, y + half, 5, 5, paint);
            }
            if (board[i] != 0) {
                if (xiangqi) {
                    paint.setColor(0x25000000); canvas.drawCircle(x, y + 2, step * .43f, paint);
                    paint.setColor(0xfffff1d6); canvas.drawCircle(x, y, step * .42f, paint);
                    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); paint.setColor(board[i] > 0 ? 0xffb94b36 : 0xff273b32); canvas.drawCircle(x, y, step * .36f, paint); paint.setStyle(Paint.Style.FILL);
                    text(canvas, (board[i] > 0 ? RED : BLACK)[Math.abs(board[i])], x, y, step * .49f);
                } else {
                    paint.setColor(board[i] > 0 ? 0xff26362f : 0xfffffcf4); canvas.drawCircle(x, y, step * .44f, paint);
                    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1); paint.setColor(board[i] > 0 ? 0xff13251c : 0xffbcae95); canvas.drawCircle(x, y, step * .44f, paint); paint.setStyle(Paint.Style.FILL);
                    if (i == lastTo) { paint.setColor(0xffd7814d); canvas.drawCircle(x, y, step * .12f, paint); }
                }
            }
            // Target dots come after pieces, so they stay visible on occupied points.
            if (targets.contains(i)) { paint.setColor(0xcc37785c); canvas.drawCircle(x, y, step * .12f, paint); }
        }
    }

    private void drawReversi(Canvas canvas) {
        // 8.6 is 7 spans between the outer centres plus 1.6 steps of room; each cell is one step
        // wide, centred on its point.
        step = Math.min(getWidth() / 8.6f, getHeight() / 8.6f);
        left = (getWidth() - step * 7) / 2f; top = (getHeight() - step * 7) / 2f;
        if (discStep != step) {
            // Gradients are centred on the origin because discs are drawn after translating to
            // their centre.
            discStep = step; blackDisc = new LinearGradient(-step * .3f, -step * .3f, step * .3f, step * .3f, 0xff45534b, 0xff17241d, Shader.TileMode.CLAMP);
            whiteDisc = new LinearGradient(-step * .3f, -step * .3f, step * .3f, step * .3f, 0xffffffff, 0xffdfe6dc, Shader.TileMode.CLAMP);
        }
        float gap = step / 2;
        paint.setColor(0xff244d40);
        canvas.drawRoundRect(left - gap - step * .18f, top - gap - step * .18f, left + 7 * step + gap + step * .18f, top + 7 * step + gap + step * .18f, step * .24f, step * .24f, paint);
        for (int r = 0; r < 8; r++) for (int c = 0; c < 8; c++) {
            paint.setColor(((r + c) & 1) == 0 ? 0xff6c9482 : 0xff759b89);
            canvas.drawRect(left + (c - .5f) * step, top + (r - .5f) * step, left + (c + .5f) * step, top + (r + .5f) * step, paint);
        }
        paint.setColor(0x30415549); paint.setStrokeWidth(1);
        for (int i = 0; i <= 8; i++) {
            canvas.drawLine(left - gap + i * step, top - gap, left - gap + i * step, top + 7 * step + gap, paint);
            canvas.drawLine(left - gap, top - gap + i * step, left + 7 * step + gap, top - gap + i * step, paint);
        }

        boolean animating = false;
        // Flip progress from 0 to 1 over 260 ms, clamped at 1.
        float phase = Math.min(1f, (SystemClock.uptimeMillis() - flipStarted) / 260f);
        for (int i = 0; i < 64; i++) {
            float x = x(i), y = y(i);
            if (board[i] != 0) {
                int shown = board[i]; float scaleX = 1f;
                // A flipped disc narrows and shows its old colour until halfway through
                if (previousBoard != null && previousBoard.length == 64 && previousBoard[i] != 0 && previousBoard[i] != shown && phase < 1f) {
                    animating = true; shown = phase < .5f ? previousBoard[i] : shown;
                    // |cos| of phase·π shrinks the width to its 0.08 floor at the halfway mark,
                    // where the colour switches, then widens again; at phase .25 the scale is ≈
                    // 0.71.
                    scaleX = Math.max(.08f, Math.abs((float) Math.cos(phase * Math.PI)));
                }
                canvas.save(); canvas.translate(x, y); canvas.scale(scaleX, 1f);
                paint.setColor(0x33000000); canvas.drawCircle(0, step * .04f, step * .38f, paint);
                // The shadow colour left a low alpha on the paint, so full opacity is restored
                // before the shader fill.
                paint.setAlpha(255); paint.setShader(shown > 0 ? blackDisc : whiteDisc); canvas.drawCircle(0, 0, step * .37f, paint); paint.setShader(null);
                canvas.restore();
                // The marker colour contrasts with the disc it sits on.
                if (i == lastTo) { paint.setColor(shown > 0 ? 0xffd1dec8 : 0xff4b7561); canvas.drawCircle(x, y, step * .07f, paint); }
            } else if (targets.contains(i)) { paint.setColor(0x7070dca7); canvas.drawCircle(x, y, step * .25f, paint); paint.setColor(0xffe4f7e5); canvas.drawCircle(x, y, step * .075f, paint); }
        }
        // Frames keep being requested until no disc is mid-flip.
        if (animating) postInvalidateOnAnimation();
    }

    private void line(Canvas canvas, int c1, int r1, int c2, int r2) { canvas.drawLine(left + c1 * step, top + r1 * step, left + c2 * step, top + r2 * step, paint); }
    private void text(Canvas canvas, String value, float x, float y, float size) {
        paint.setTextSize(size); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextAlign(Paint.Align.CENTER); paint.getFontMetrics(metrics); canvas.drawText(value, x, y - (metrics.ascent + metrics.descent) / 2f, paint);
    }
    /**
     * flipped mirrors both axes, which turns the board by 180 degrees.
     */
    private float x(int n) { int cols = reversi ? 8 : (xiangqi ? 9 : 15); return left + (flipped ? cols - 1 - n % cols : n % cols) * step; }
    private float y(int n) { int cols = reversi ? 8 : (xiangqi ? 9 : 15); int rows = reversi ? 8 : (xiangqi ? 10 : 15); return top + (flipped ? rows - 1 - n / cols : n / cols) * step; }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Claiming the down event is what lets the later move and up events arrive.
        if (event.getAction() == MotionEvent.ACTION_DOWN) { downX = event.getX(); downY = event.getY(); dragging = false; return true; }
        // Once the finger passes the touch slop, the gesture counts as a drag until the next down.
        if (event.getAction() == MotionEvent.ACTION_MOVE) { if (Math.hypot(event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) dragging = true; return true; }
        if (event.getAction() == MotionEvent.ACTION_UP && !dragging && step > 0) {
            int cols = reversi ? 8 : (xiangqi ? 9 : 15), rows = reversi ? 8 : (xiangqi ? 10 : 15);
            // Rounds to the nearest intersection; a tap at left + 2.4·step gives column 2.
            int c = Math.round((event.getX() - left) / step), r = Math.round((event.getY() - top) / step);
            if (c >= 0 && c < cols && r >= 0 && r < rows && Math.abs(event.getX() - (left + c * step)) < step * .55f && Math.abs(event.getY() - (top + r * step)) < step * .55f) {
                // Undoing the flip gives the listener an index in board-array order, whatever the
                // display orientation.
                if (flipped) { c = cols - 1 - c; r = rows - 1 - r; } if (click != null) click.point(r * cols + c); performClick();
            }
        }
        return true;
    }

    @Override public boolean performClick() { super.performClick(); return true; }
    /**
     * Receives a row-major board index.
     */
    public interface Click { void point(int index); }
}
