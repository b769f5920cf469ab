/*
 * Runs the app in Robolectric for a few seconds, then prints the text of every non-empty TextView
 * and saves a PNG of the window. Native graphics mode makes drawing produce real pixels. The
 * qualifiers fix the screen at 360×780 dp at xhdpi, which is 720×1560 px.
 */
package top.dratemex.exchange;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * 启动入口（不在默认测试里跑，见 README）：起桩后端，在 Robolectric 里运行 MainActivity 几秒，
 * 打印屏幕上的文字，并把画面存成 target/screenshot.png。
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        launch();
        // 几秒主线程时间，与真实时间同步走，让行情、汇率与推送到达
        for (int i = 0; i < 60; i++) {
            // Sixty rounds of 100 ms give about six seconds. idleFor advances the main looper
            // clock, and the sleep lets the same span of real time pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        StringBuilder sb = new StringBuilder("---- 屏幕上的文字 ----\n");
        for (View v : all(v -> v instanceof TextView)) {
            String s = ((TextView) v).getText().toString().trim();
            if (!s.isEmpty()) sb.append(s).append('\n');
        }
        System.out.println(sb);
        View root = controller.get().getWindow().getDecorView();
        // The bitmap is sized from the decor view, which must already be laid out.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("截图：target/screenshot.png");
    }
}
