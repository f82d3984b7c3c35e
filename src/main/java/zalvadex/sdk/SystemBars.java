/*
 * Paints an activity's window background and both system bars in one colour, then picks dark or
 * light bar icons from that colour's perceived brightness. From API 30 the icon choice goes
 * through the window's insets controller, and below that through the decor view's system UI flags.
 */
package zalvadex.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

public final class SystemBars {
    private SystemBars() {}

    public static void apply(Activity activity, int color) {
        Window window = activity.getWindow();
        // Forces the decor view to be created before the window's colours and insets controller
        // are used.
        window.getDecorView();
        window.setBackgroundDrawable(new ColorDrawable(color));
        window.setStatusBarColor(color);
        window.setNavigationBarColor(color);
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(false);
        // Perceived brightness decides whether the bar icons should be dark.
        boolean light = Color.red(color) * 0.299
            + Color.green(color) * 0.587
            + Color.blue(color) * 0.114 > 160;
        // With these weights 0xffF5F6F1 scores about 245 and gets dark icons, while 0xff366C56
        // scores about 89 and gets light ones.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                int appearance = (light
                    ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0)
                    | (light
                    ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0);
                // Passing both flags as the mask makes a dark colour clear any earlier light-bar
                // flags instead of leaving them set.
                controller.setSystemBarsAppearance(appearance,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        } else {
            // This replaces the whole system UI visibility value, so any other flags already on
            // the decor view are cleared.
            window.getDecorView().setSystemUiVisibility(light
                ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                : 0);
        }
    }
}
