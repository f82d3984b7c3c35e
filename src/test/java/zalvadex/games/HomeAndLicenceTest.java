/*
 * Drives the home screen and the licence flow through the UI. It checks every entry is shown, that
 * the gated computer-play button starts a seven-day trial, that the rules screen opens, and that
 * the licence centre shows the trial end date and update status, copies the device ID and refuses
 * a code that is not valid.
 */
package zalvadex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import phone.Phone;
import zalvadex.gameui.RulesActivity;
import zalvadex.license.Entitlements;
import zalvadex.sdk.LicenseCenterActivity;

/** Jobs 1, 2, 7 and 8: the home screen, the licence gate, the rules and the licence centre. */
public class HomeAndLicenceTest extends AppTestCase {
    @Test public void homeShowsEveryEntry() throws Exception {
        start();
        String home = screen(launch());
        for (String label : new String[] {"人机对战", "蓝牙对战", "局域网对战", "棋谱", "规则", "关于"})
            assertTrue(label, home.contains("[" + label + "]"));
    }

    @Test public void gatedButtonStartsTheTrial() throws Exception {
        start();
        MainActivity home = launch();
        // A fresh install has neither trial nor activation.
        assertEquals(Entitlements.Status.NOT_ACTIVATED, app.sdk().getAccess().status);
        click(home, "人机对战");
        Entitlements.Access access = app.sdk().getAccess();
        assertEquals(Entitlements.Status.TRIAL, access.status);
        // Seven days in milliseconds, allowing one minute of drift between the trial start and
        // this check.
        assertEquals(7 * 86_400_000L, access.expiresAt - System.currentTimeMillis(), 60_000);
        assertTrue(screen(home), screen(home).startsWith("选择电脑难度"));
    }

    @Test public void rulesOpenFromHome() throws Exception {
        start();
        MainActivity home = launch();
        click(home, "规则");
        String rules = screen(follow(home, RulesActivity.class));
        assertTrue(rules, rules.contains("棋子走法") && rules.contains("将帅照面") && rules.contains("循环、长将与长捉"));
    }

    @Test public void licenceCentreShowsTheTrialAndRefusesAMadeUpCode() throws Exception {
        start();
        MainActivity home = launch();
        click(home, "关于");
        LicenseCenterActivity centre = follow(home, LicenseCenterActivity.class);
        String page = screen(centre);
        // Formatted the way the centre formats dates, for the default locale.
        String end = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() + 7 * 86_400_000L));
        assertTrue(page, page.contains("可使用") && page.contains("有效期至  " + end));
        // The update status arrives after an asynchronous check.
        waitFor(() -> screen(centre).contains("当前版本 0.2.5 · 已是最新版本"));
        // The device ID is shown as five groups of four digits. Clicking it copies the digits
        // without spaces.
        String device = page.lines().filter(line -> line.matches("\\d{4}( \\d{4}){4}")).findFirst().orElseThrow();
        click(centre, device);
        ClipboardManager clipboard = centre.getSystemService(ClipboardManager.class);
        assertEquals(device.replace(" ", ""), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(centre, "输入激活码");
        // A code shaped like an activation code but not valid for this app.
        Phone.find(centre.getWindow().getDecorView(), EditText.class, null).setText("PA1.bWFkZQ.dXA");
        click(centre, "激活");
        waitFor(() -> screen(centre).contains("激活码无效，请检查是否完整、是否适用于此应用"));
    }
}
