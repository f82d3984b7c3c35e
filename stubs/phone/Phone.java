/*
 * The start on this machine. A phone is a device, so this is a plain stand-in for one: it runs
 * the real app under Robolectric as a phone would (GameApp as the application, the launcher
 * activity that the manifest names), after giving the device an ANDROID_ID derived from the
 * phone's name, and keeps the app's data in target/phones/NAME between starts. It reads typed
 * commands from standard input, one a line, and after each prints what the screen shows: the
 * top dialog if one is open, else the activity's visible texts, and any toast.
 *
 * Commands: show, click TEXT, select TEXT, type TEXT, tap N, allow, deny, wait S, back, quit.
 * See stubs/phone/run and the README.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zalvadex.games.BoardView;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class Phone {
    private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Application app;
    private String name;
    private Path data;
    private Path saved;
    private int toasts;
    private int shots;
    /** The pending system prompt: a permission request, or an activity started for a result. */
    private ShadowActivity.PermissionsRequest permissions;
    private ShadowActivity.PermissionsRequest answered;
    private ShadowActivity.IntentForResult request;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Phone.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        name = System.getProperty("phone.name", "phone");
        saved = Paths.get("target", "phones", name).toAbsolutePath();
        // The app's data folder, made before the app so that it starts on what it kept last time.
        data = RuntimeEnvironment.getTempDirectory().createIfNotExists("zalvadex.xiangqi-dataDir");
        if (Files.isDirectory(saved)) copy(saved, data);
        // A real device generates its ANDROID_ID itself; here it is built from the phone's name
        // hash with one bit forced on and a fixed suffix, so the same name always yields the same
        // ID.
        app = boot(Integer.toHexString(name.hashCode() | 0x40000000) + "0a1b2c3d");
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        after();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !stack.isEmpty(); ) {
            line = line.trim();
            String command = line.split("\\s+")[0];
            String argument = line.substring(command.length()).trim();
            if (command.isEmpty()) continue;
            if (command.equals("quit")) break;
            System.out.println("> " + line);
            try {
                command(command, argument);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            after();
        }
        copy(data, saved);
    }

    /**
     * Brings the app up as the phone's system does: the device's ANDROID_ID, the application, the
     * content providers that the manifest declares, and the engine in the native library folder.
     */
    public static Application boot(String androidId) throws Exception {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, androidId);
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                    .create(provider);
        }
        // On a phone, nativeLibraryDir holds the libraries unpacked from the app's package; here
        // it points at target/engine, where libengine.so is a symbolic link to a host program,
        // made only when no entry of that name exists.
        Path engine = Paths.get("target", "engine").toAbsolutePath();
        Files.createDirectories(engine);
        if (!Files.exists(engine.resolve("libengine.so"), LinkOption.NOFOLLOW_LINKS))
            Files.createSymbolicLink(engine.resolve("libengine.so"), Paths.get("/usr/games/fairy-stockfish"));
        app.getApplicationInfo().nativeLibraryDir = engine.toString();
        return app;
    }

    private void command(String command, String argument) throws Exception {
        switch (command) {
            case "show" -> show();
            case "click" -> {
                if (!click(root(), argument)) System.out.println("! 没有可点的“" + argument + "”");
            }
            case "select" -> {
                Spinner spinner = find(root(), Spinner.class, argument);
                if (spinner == null) throw new IllegalArgumentException("没有含“" + argument + "”的选项");
                for (int i = 0; i < spinner.getCount(); i++)
                    if (String.valueOf(spinner.getItemAtPosition(i)).equals(argument)) spinner.setSelection(i);
            }
            case "type" -> {
                EditText edit = find(root(), EditText.class, null);
                if (edit == null) throw new IllegalArgumentException("没有输入框");
                edit.setText(argument);
            }
            case "tap" -> tap(root(), Integer.parseInt(argument));
            case "allow", "deny" -> answer(command.equals("allow"));
            case "wait" -> pass(Math.round(Double.parseDouble(argument) * 1000));
            case "back" -> {
                KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
                // The key pair goes to the topmost showing dialog, or else to the top activity,
                // rather than through a system input dispatcher.
                Window.Callback window = dialog() != null ? dialog() : top();
                window.dispatchKeyEvent(down);
                window.dispatchKeyEvent(up);
            }
            default -> System.out.println("! 命令：show, click, select, type, tap, allow, deny, wait, back, quit");
        }
    }

    /** Lets the app's threads and the main looper run, then follows what the app started. */
    private void after() throws Exception {
        pass(600);
        follow();
        pass(200);
        print();
        copy(data, saved);
    }

    /**
     * Unlike a phone's main looper, this one runs only when idled: the clock moves in 50 ms
     * slices, each followed by a real 50 ms sleep so background threads get wall time too, and any
     * positive length rounds up to whole slices, e.g. 120 runs three slices, then a final idle.
     */
    private void pass(long millis) throws InterruptedException {
        for (long done = 0; done < millis; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activities and services that the app asked for, and closes finished screens. */
    private void follow() throws Exception {
        ShadowActivity top = shadowOf(top());
        // startActivity from an activity is recorded here too, with request code -1, and so is a
        // permission request, which is answered below.
        for (ShadowActivity.IntentForResult asked; (asked = top.getNextStartedActivityForResult()) != null; )
            if (asked.requestCode >= 0 && !PERMISSIONS.equals(asked.intent.getAction())) request = asked;
        ShadowActivity.PermissionsRequest asked = top.getLastRequestedPermission();
        if (asked != null && asked != answered) permissions = asked;
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (request != null && intent.filterEquals(request.intent) || PERMISSIONS.equals(intent.getAction())) continue;
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName()))
                start(intent);
            else System.out.println("（系统打开：" + intent.getAction()
                    + (intent.getDataString() == null ? "" : " " + intent.getDataString()) + "）");
        }
        // Leaving a room stops the service before the next room starts it again.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String type = intent.getComponent().getClassName();
            if (!services.containsKey(type)) services.put(type, Robolectric.buildService(
                    Class.forName(type).asSubclass(Service.class), intent).create().startCommand(0, 1));
        }
        // A real system tears down a finishing activity on its own; here one is popped and
        // destroyed only when follow runs, after which the activity below is restarted and
        // resumed, and this repeats while the new top is finishing too.
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            stack.pop().pause().stop().destroy();
            if (!stack.isEmpty()) stack.peek().restart().resume();
        }
        if (request != null) System.out.println("（系统询问：" + request.intent.getAction() + " — allow / deny）");
        if (permissions != null) System.out.println("（系统询问权限：" + String.join(", ", permissions.requestedPermissions) + " — allow / deny）");
    }

    private void start(Intent intent) throws Exception {
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null) below.pause();
        stack.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup());
        if (below != null) below.stop();
    }

    /** Answers the pending system prompt; allowing Bluetooth also switches the adapter on. */
    private void answer(boolean allow) {
        if (permissions != null) {
            answered = permissions;
            permissions = null;
            answer(app, top(), answered, allow);
        } else if (request != null) {
            ShadowActivity.IntentForResult asked = request;
            request = null;
            // The system would switch the Bluetooth radio on; here the shadow adapter is simply
            // marked enabled, and the result reaches the activity with a null data Intent.
            if (allow && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(asked.intent.getAction())) {
                BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                shadowOf(adapter).setEnabled(true);
            }
            shadowOf(top()).callOnActivityResult(asked.requestCode,
                    allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        } else System.out.println("! 没有等待回答的系统提示");
    }

    /** Answers a permission request as the system does, so that the activity can ask again later. */
    public static void answer(Application app, Activity activity, ShadowActivity.PermissionsRequest asked,
                              boolean allow) {
        int[] results = new int[asked.requestedPermissions.length];
        if (allow) shadowOf(app).grantPermissions(asked.requestedPermissions);
        // Every requested permission gets the same answer, whereas a real prompt can grant some
        // and deny others.
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode,
                Activity.RESULT_OK, new Intent(PERMISSIONS)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** A real touch on board point N of the visible board. */
    public static void tap(View root, int point) throws ReflectiveOperationException {
        BoardView board = find(root, BoardView.class, null);
        if (board == null) throw new IllegalArgumentException("屏幕上没有棋盘");
        // Drawing once gives the board its geometry, as the screen would.
        board.draw(new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888)));
        float left = (float) field(board, "left"), top = (float) field(board, "top"), step = (float) field(board, "step");
        int column = point % 9, row = point / 9;
        if ((boolean) field(board, "flipped")) {
            column = 8 - column;
            row = 9 - row;
        }
        float x = left + column * step, y = top + row * step;
        long now = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y, 0));
    }

    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Writes the screen, with any open dialog over it, to a PNG under target/. */
    private void show() throws IOException {
        View screen = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // A phone's window manager places and dims a dialog window itself; here the dialog is
            // drawn centred over the screen after a fixed translucent black fill, so any gravity
            // or offset the dialog sets is ignored.
            canvas.drawColor(0x66000000);
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        Path file = Paths.get("target", "phones", name + "-screen-" + (++shots) + ".png").toAbsolutePath();
        Files.createDirectories(file.getParent());
        try (FileOutputStream out = new FileOutputStream(file.toFile())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("（截图：" + file + "）");
    }

    private void print() {
        if (stack.isEmpty()) {
            System.out.println("（应用已关闭）");
            return;
        }
        List<String> lines = new ArrayList<>();
        Dialog dialog = dialog();
        System.out.println(dialog != null ? "== 对话框 ==" : "== " + top().getClass().getSimpleName() + " ==");
        describe(root(), lines);
        lines.forEach(System.out::println);
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("（提示：" + ShadowToast.getTextOfLatestToast() + "）");
        }
        for (ServiceController<? extends Service> service : services.values()) {
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            if (notification != null)
                System.out.println("（通知：" + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "）");
        }
    }

    public static void describe(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof BoardView board) board(board, out);
        else if (view instanceof Spinner spinner) out.add("〔" + spinner.getSelectedItem() + " ▾〕");
        else if (view instanceof AdapterView<?> list) {
            for (int i = 0; i < list.getCount(); i++) out.add("· " + list.getItemAtPosition(i));
        } else if (view instanceof EditText edit) {
            out.add("〔输入：" + (edit.length() > 0 ? edit.getText() : edit.getHint()) + "〕");
        } else if (view instanceof CompoundButton toggle) {
            out.add((toggle.isChecked() ? "[开] " : "[关] ") + toggle.getText());
        } else if (view instanceof Button button) {
            out.add("[" + button.getText() + "]" + (button.isEnabled() ? "" : "（不可用）"));
        } else if (view instanceof TextView text && text.length() > 0) out.add(text.getText().toString());
        if (view instanceof ViewGroup group && !(view instanceof AdapterView))
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out);
    }

    /** The board as text, a row a line, each row led by the number of its first point. */
    private static void board(BoardView view, List<String> out) {
        try {
            int[] points = (int[]) field(view, "board");
            int chosen = (int) field(view, "selected"), to = (int) field(view, "lastTo");
            out.add("（棋盘：tap 点号；* 选中，^ 上一步）");
            for (int row = 0; row < 10; row++) {
                StringBuilder line = new StringBuilder(String.format("%2d ", row * 9));
                for (int point = row * 9; point < row * 9 + 9; point++) {
                    int piece = points[point];
                    line.append(piece == 0 ? "・" : (piece > 0 ? "帅仕相马车炮兵" : "将士象马车炮卒")
                            .charAt(Math.abs(piece) - 1)).append(point == chosen ? '*' : point == to ? '^' : ' ');
                }
                out.add(line.toString());
            }
        } catch (ReflectiveOperationException e) {
            out.add("（棋盘）");
        }
    }

    /** Clicks the visible list item, button, switch or clickable view with that text. */
    public static boolean click(View view, String text) {
        if (!view.isShown()) return false;
        if (view instanceof AdapterView<?> list && !(view instanceof Spinner)) {
            for (int i = 0; i < list.getCount(); i++) {
                if (String.valueOf(list.getItemAtPosition(i)).equals(text)) {
                    View item = list.getChildAt(i - list.getFirstVisiblePosition());
                    return list.performItemClick(item, i, list.getItemIdAtPosition(i)) || true;
                }
            }
            return false;
        }
        if (view instanceof TextView label && view.isClickable() && label.getText().toString().equals(text)) {
            view.performClick();
            return true;
        }
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) if (click(group.getChildAt(i), text)) return true;
        return false;
    }

    /** The first visible view of that type; with text, a spinner offering it. */
    public static <T extends View> T find(View view, Class<T> type, String text) {
        if (!view.isShown()) return null;
        if (type.isInstance(view)) {
            if (text == null) return type.cast(view);
            for (int i = 0; i < ((Spinner) view).getCount(); i++)
                if (String.valueOf(((Spinner) view).getItemAtPosition(i)).equals(text)) return type.cast(view);
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private Activity top() {
        return stack.peek().get();
    }

    private View root() {
        Dialog dialog = dialog();
        return (dialog != null ? dialog.getWindow() : top().getWindow()).getDecorView();
    }

    public static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    private static void copy(Path from, Path to) throws IOException {
        // A phone keeps the app's data folder in place; here it is copied back into
        // target/phones/NAME after every command and at exit, and files ending in .part are left
        // out.
        Files.createDirectories(to);
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files.sorted(Comparator.naturalOrder())::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else if (!file.toString().endsWith(".part"))
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
