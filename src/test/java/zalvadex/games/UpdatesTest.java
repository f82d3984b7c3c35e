/*
 * Starts the app against a local LicensingServer that publishes release code 8, named 0.2.6, and
 * checks how that update is shown. An optional release appears as a card in LicenseCenterActivity;
 * a mandatory one appears as a blocking dialog on the home screen. Both tests end by checking that
 * the started activity's data is the release URL.
 */
package zalvadex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import licensing.LicensingServer;
import org.junit.Test;
import phone.Phone;
import zalvadex.sdk.LicenseCenterActivity;

/** Jobs 8 and 9: the licence centre's update card and the mandatory update prompt. */
public class UpdatesTest extends AppTestCase {
    private static final String URL = "https://example.invalid/xiangqi-0.2.6.apk";

    @Test public void updateCardTellsOfANewerReleaseAndDownloadsIt() throws Exception {
        // Port 0 lets the system pick a free port. Code 8 must be above the app's own version code
        // for the server to report an update.
        try (LicensingServer server = new LicensingServer(0, 8, "0.2.6", false, URL, "修复若干问题")) {
            start(server);
            MainActivity home = launch();
            click(home, "关于");
            LicenseCenterActivity centre = follow(home, LicenseCenterActivity.class);
            waitFor(() -> screen(centre).contains("新版本 0.2.6\n修复若干问题\n[下载更新]"));
            // An optional release raises no dialog; it only fills the card.
            assertTrue(Phone.dialog() == null);
            click(centre, "下载更新");
            assertEquals(URL, shadowOf(centre).getNextStartedActivity().getDataString());
        }
    }

    @Test public void mandatoryReleaseBlocksTheScreen() throws Exception {
        try (LicensingServer server = new LicensingServer(0, 8, "0.2.6", true, URL, "")) {
            start(server);
            MainActivity home = launch();
            waitFor(() -> Phone.dialog() != null);
            assertTrue(screen(home), screen(home).matches("(?s)请更新后继续使用\n新版本 0.2.6\n.*\\[立即更新].*"));
            assertTrue(screen(home).contains("[退出应用]"));
            click(home, "立即更新");
            Intent view = shadowOf(home).getNextStartedActivity();
            assertEquals(URL, view.getDataString());
            // Starting the download does not dismiss the mandatory dialog.
            assertTrue(Phone.dialog().isShowing());
        }
    }
}
