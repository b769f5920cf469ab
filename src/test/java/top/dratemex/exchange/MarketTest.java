/*
 * Checks the market page's group chips, gain sort, sparklines, connection label and watchlist
 * star. Rows are found as visible TextViews ending in "/USDT", and collection follows window order
 * and then pre-order, so list order equals on-screen order. Sparkline length is read from
 * SparkView's private pts list by reflection. The watchlist test logs in through the real dialog
 * and compares the star, the 自选 chip and the stub's Market.watch entry for alice.
 */
package top.dratemex.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import stub.Db;
import stub.Market;
import stub.Seed;
import stub.Stub;

/** 行情页：分组 chips、迷你走势、连接状态、☆ 自选。 */
public class MarketTest extends AppTest {

    /** 行情表里从上到下的币名 */
    private List<String> shownPairs() {
        List<String> out = new ArrayList<>();
        for (View v : all(v -> v instanceof TextView && ((TextView) v).getText().toString().endsWith("/USDT"))) {
            out.add(((TextView) v).getText().toString().replace("/USDT", ""));
        }
        return out;
    }

    /** 一行最右的 ☆ */
    private TextView star(String base) {
        // findText returns null when the row isn't visible, so this throws unless the pair is on
        // screen.
        ViewGroup row = (ViewGroup) findText(base + "/USDT").getParent().getParent();
        return (TextView) row.getChildAt(row.getChildCount() - 1);
    }

    private static int sparkPoints(View v) {
        try {
            // Reflection ties this helper to the field name pts. If that field disappears, the
            // test fails with an AssertionError.
            Field f = SparkView.class.getDeclaredField("pts");
            f.setAccessible(true);
            return ((List<?>) f.get(v)).size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void chipsFilterAndSortRowsWithSparklinesAndConnectionDot() {
        launch();
        waitFor(() -> shownPairs().size() == Seed.SYMBOLS.length);
        waitFor(() -> findText("● 已连接") != null);
        // 每行的 24 小时走势：1h × 24 根收盘价
        waitFor(() -> all(v -> v instanceof SparkView).stream().allMatch(v -> sparkPoints(v) == 24));

        click(findText("Meme"));
        // No waitFor is used here, so chip filtering must take effect within the click's own idle.
        assertEquals(List.of("DOGE"), shownPairs());
        click(findText("公链"));
        // The set comparison ignores row order within the group, and the size check then rules out
        // duplicated rows.
        assertEquals(Set.of("ETH", "BNB", "SOL", "TRX"), new HashSet<>(shownPairs()));
        assertEquals(4, shownPairs().size());

        click(findText("涨幅"));
        assertEquals(Seed.SYMBOLS.length, shownPairs().size());
        // Matches percentage cells such as +1.23% or -0.50%. Each neighbouring pair must not
        // increase.
        List<View> pcts = all(v -> v instanceof TextView && ((TextView) v).getText().toString().matches("[+-]?\\d+\\.\\d\\d%"));
        for (int i = 1; i < pcts.size(); i++) {
            double prev = Double.parseDouble(((TextView) pcts.get(i - 1)).getText().toString().replace("%", ""));
            double cur = Double.parseDouble(((TextView) pcts.get(i)).getText().toString().replace("%", ""));
            assertTrue("涨幅榜按涨跌幅从高到低", prev >= cur);
        }
    }

    @Test
    public void starAddsPairToWatchChip() {
        launch();
        login("alice@example.com", "alice123");
        tapTab("行情");
        waitFor(() -> findText("ETH/USDT") != null);
        click(star("ETH"));
        // The toast confirms the stub accepted the change. Market.watch is keyed by user id and
        // holds symbols without the slash.
        waitFor(() -> "已加入自选".equals(toast()));
        assertEquals("★", star("ETH").getText().toString());
        synchronized (Stub.LOCK) {
            assertEquals(Set.of("ETHUSDT"), Market.watch.get(Db.byEmail("alice@example.com").id));
        }
        click(findText("自选"));
        assertEquals(List.of("ETH"), shownPairs());

        // Clicking the now-filled star removes the pair again, and the watch chip then shows its
        // empty message.
        click(star("ETH"));
        waitFor(() -> findText("还没有自选交易对") != null);
        assertTrue(shownPairs().isEmpty());
    }
}
