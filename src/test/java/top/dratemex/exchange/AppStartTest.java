/*
 * Launches the real MainActivity under Robolectric with no backend and follows the start sequence.
 * The splash text shows until 700 ms of main-looper time pass, and then the market view appears.
 * The test reads the bottom tab labels, switches to the trade tab, and taps the assets tab while
 * logged out to bring up the login dialog. Two recursive depth-first finders locate views in the
 * decor view tree, one by exact text and one by view class. Each returns the first match in
 * pre-order, or null.
 */
package top.dratemex.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** 启动：闪屏 700ms 后进行情页，底部五个页签，交易页可切，未登录点资产弹登录框。无后端。 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsOnMarketAndSwitchesTabs() {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = act.getWindow().getDecorView();
        assertNotNull(find(root, "现货交易 · 原生客户端"));
        // The market view does not exist yet, because only the splash is built at this point.
        assertNull(find(root, MarketView.class));

        // Advances the main looper's clock by 700 ms so the splash timer fires. No real time
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertNull(find(root, "现货交易 · 原生客户端"));
        assertTrue(find(root, MarketView.class).isShown());

        // 页签 = 图标 + 文字，图标只有底栏用
        ViewGroup bar = (ViewGroup) find(root, TabIconView.class).getParent().getParent();
        // The bar is the grandparent of the first TabIconView, i.e. the row that holds every tab
        // item. Its children are read left to right.
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Each tab item is a ViewGroup with the icon at child 0 and the label TextView at
            // child 1.
            tabs.add(((TextView) ((ViewGroup) bar.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        assertEquals(List.of("行情", "交易", "法币", "资产", "我的"), tabs);

        // Index 1 is 交易 according to the list asserted above. The idle runs what the click posted.
        bar.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(find(root, TradeView.class).isShown());
        assertFalse(find(root, MarketView.class).isShown());

        // Index 3 is 资产. With no logged-in user, the click opens LoginDialog over the page instead
        // of switching to assets.
        bar.getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof LoginDialog && d.isShowing());

        // 没有后端：让失败的请求回调跑完，页面仍在
        for (int i = 0; i < 20; i++) { sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        // Twenty rounds of a 50 ms real sleep followed by an idle (about one second) let the
        // failed request callbacks arrive. The trade tab must still be shown and the activity must
        // not be finishing.
        assertTrue(find(root, TradeView.class).isShown());
        assertFalse(act.isFinishing());
    }

    private static void sleep(long ms) {
        // An interrupt becomes an AssertionError, so the test fails instead of carrying on with a
        // shortened wait.
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    private static TextView find(View v, String text) {
        // contentEquals compares against the CharSequence itself, so styled text matches by its
        // characters alone.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        // Null means no TextView in this subtree has exactly this text, and the assertions above
        // use that to check absence.
        return null;
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // The root is checked first, so a root of the sought type is returned as itself.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }
}
