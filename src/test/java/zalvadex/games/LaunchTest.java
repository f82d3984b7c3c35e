package zalvadex.games;

import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LaunchTest {
    @Test public void homeShowsEveryEntry() {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "0123456789abcdef");
        RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println(texts);
        for (String label : new String[] {"人机对战", "蓝牙对战", "局域网对战", "棋谱", "规则", "关于"})
            assertTrue(label, texts.contains(label));
    }

    static void collect(View view, List<String> out) {
        if (view instanceof TextView text) out.add(text.getText().toString());
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
    }
}
