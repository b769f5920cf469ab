/*
 * Drives the trading page through the app UI against the stub backend, then checks the stub's own
 * state: balances, ledger, open orders, the order book and ticks. Every read of stub data holds
 * Stub.LOCK, because the stub changes that data from other threads. Amounts and prices are longs
 * scaled by 10^8. Test prices come from the last price and are cut down to a whole number of
 * ticks, so the UI accepts them with two decimals. Tests that need a steady price first wait for a
 * random-walk step (calm), or push their own trades with Market.trade.
 */
package top.dratemex.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.List;
import java.util.function.LongSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stub.Db;
import stub.Market;
import stub.Orders;
import stub.Stub;

/** 交易页：盘口与 K 线、下单与撮合、当前委托、价格提醒、计算器，以及下单规则。 */
public class TradeTest extends AppTest {

    /**
     * E8 is one whole unit at the 10^8 scale and TICK is 0.01, so "x / TICK * TICK" cuts off
     * everything past two decimals: 6543219876543 becomes 6543210000000.
     */
    private static final long E8 = 100_000_000L, TICK = 1_000_000L; // BTC/ETH 价格两位小数

    private static long last(String sym) { return Market.last(sym); }

    private static Db.User user(String email) {
        synchronized (Stub.LOCK) { return Db.byEmail(email); }
    }

    /**
     * The clone gives a snapshot that later stub activity cannot change; index 0 is available and
     * index 1 is frozen.
     */
    private static long[] bal(String email, String asset) {
        synchronized (Stub.LOCK) { return Db.bal(Db.byEmail(email), asset).clone(); }
    }

    private static int ticks(String sym) {
        // calm watches this tick count change to know the random walk has just moved.
        synchronized (Stub.LOCK) { return Market.syms.get(sym).ticks.size(); }
    }

    /** 等随机游走刚走过一步：随后约 3 秒价格只随测试里的成交变 */
    private void calm() {
        int n = ticks("BTCUSDT");
        // n is read before waiting, so only a tick recorded after this call ends the wait.
        waitFor(() -> ticks("BTCUSDT") != n);
    }

    /** 登录后打开交易页，等价格与余额都到了 */
    private void tradePage(String email, String password) {
        launch();
        login(email, password);
        tapTab("交易");
        // Both conditions must hold. The price field is prefilled and the zero-balance placeholder
        // is gone, so orders are not submitted before the balance has loaded.
        waitFor(() -> !findHint("价格 (USDT)").getText().toString().isEmpty() && findText("可用 0.00 USDT") == null);
    }

    /** 在下单面板里选方向与类型、填数、点提交，返回新弹出的 Toast */
    private String order(String side, String type, String price, String amount) {
        click(findText(side));
        click(findText(type));
        // A stop order takes its price in the trigger field. A market order passes null and types
        // no price.
        if (type.equals("止盈止损")) type(findHint("触发价 (USDT)：到价后按市价成交"), price);
        else if (price != null) type(findHint("价格 (USDT)"), price);
        type(findHint("数量"), amount);
        // The toast count is taken before submitting, so the wait ends only on the toast this
        // order raises, not on an earlier one.
        int n = ShadowToast.shownToastCount();
        click(findText(side + " BTC"));
        waitFor(() -> ShadowToast.shownToastCount() > n);
        return toast();
    }

    /**
     * Two decimals match TICK, so a tick-aligned price formats with no rounding.
     */
    private static String btc(long e8) { return Fmt.amount(e8, 2); }

    /** 桩后端的价格按它自己的小数位写出 */
    private static String exactPrice(long e8, int pp) { return BigDecimal.valueOf(e8, 8).setScale(pp).toPlainString(); }

    private static long ledger(String email, String asset, String type) {
        synchronized (Stub.LOCK) {
            long sum = 0;
            // Freeze entries carry negative changes, so summing "freeze" gives minus the frozen
            // amount.
            for (Db.Entry e : Db.ledger.get(Db.byEmail(email).id)) if (e.asset.equals(asset) && e.type.equals(type)) sum += e.change;
            return sum;
        }
    }

    private static Object field(KLineView k, String name) {
        try {
            // The bar list and the selection index are private to KLineView, so reflection reads
            // them; a missing field turns into an AssertionError and fails the test.
            Field f = KLineView.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(k);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** K 线的最后一根 */
    private static KLineView.Bar lastBar(KLineView k) {
        List<?> bars = (List<?>) field(k, "bars");
        return (KLineView.Bar) bars.get(bars.size() - 1);
    }

    /** 文字完全相同的控件（不退到包含） */
    private View exact(String text) {
        // This returns the first match in view traversal order, or null when nothing matches.
        List<View> hit = all(v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
        return hit.isEmpty() ? null : hit.get(0);
    }

    @Test
    public void tradePageShowsBookAndKlineAndFollowsPushes() {
        launch();
        // The market list has to show the pair before it can be tapped to open the trade page.
        waitFor(() -> findText("DOGE/USDT") != null);
        click(findText("DOGE/USDT"));
        KLineView k = (KLineView) all(v -> v instanceof KLineView).get(0);
        waitFor(() -> k.size() > 0);
        // 十字星选中手指下的那根（K 线按右侧 58dp 刻度轴之外的宽度排开）
        float cw = (k.getWidth() - Ui.dp(k.getContext(), 58)) / k.size();
        // The touch lands at cw × (size − 1.5), the middle of the second-to-last bar: with 100
        // bars x = 98.5·cw, so sel must be 98 = size − 2.
        k.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cw * (k.size() - 1.5f), 10, 0));
        assertEquals(k.size() - 2, field(k, "sel"));
        // 周期记在 Store、按新周期重订阅；先点的 1d 回包晚到也不盖掉 1h 的 K 线
        Stub.slow = "interval=1d";
        // Stub.slow delays the request containing "interval=1d". Tapping 1d and then 1h right away
        // makes the stale 1d reply arrive after the 1h one.
        click(findText("1d"));
        click(findText("1h"));
        waitFor(() -> Stub.topics().contains("kline:DOGEUSDT:1h"));
        assertEquals("1h", Store.interval());
        // Bar spacing tells the intervals apart: 3_600_000 ms for 1h against 86_400_000 ms for 1d.
        LongSupplier gap = () -> {
            List<?> bars = (List<?>) field(k, "bars");
            return ((KLineView.Bar) bars.get(1)).t - ((KLineView.Bar) bars.get(0)).t;
        };
        waitFor(() -> gap.getAsLong() == 3_600_000L);
        long t = Stub.now();
        // After more than a second of stub time the delayed 1d reply has landed, so the repeated
        // gap check proves the late reply was dropped.
        waitFor(() -> Stub.now() > t + 1000); // 晚 0.5 秒的 1d 回包已到
        assertEquals(3_600_000L, gap.getAsLong());
        click(findText("盘口"));
        waitFor(() -> Stub.topics().contains("depth:DOGEUSDT"));
        // calm keeps the random walk from moving the price while the next trade and book checks
        // run.
        calm();
        // 换周期后价格小数位仍是交易对元数据给的：表头、盘口与点选回填是桩后端的原价
        int pp = Market.syms.get("DOGEUSDT").pricePrecision;
        // tick is one price step at the pair's precision, 10^(8 − pp) in e8 units, e.g. pp = 5
        // gives 1000. p is 103% of the last price, cut down to a whole tick.
        long tick = BigDecimal.ONE.movePointRight(8 - pp).longValueExact(), p = last("DOGEUSDT") * 103 / 100 / tick * tick;
        // After this trade the test expects levels at p − tick, p and p + tick in the book, and a
        // last K-line close equal to p.
        Market.trade("DOGEUSDT", p, 2000 * E8);
        String ask = exactPrice(p + tick, pp);
        waitFor(() -> exact(ask) != null && exact(exactPrice(p - tick, pp)) != null && exact(exactPrice(p, pp)) != null);
        waitFor(() -> lastBar(k).c == p);

        // 点一档：价格与数量回填
        View level = exact(ask);
        // The level row holds the price at child 0 and the quantity at child 1; tapping the level
        // must copy both into the order form.
        String qty = ((TextView) ((ViewGroup) level.getParent()).getChildAt(1)).getText().toString();
        click(level);
        click(findText("下单"));
        // The price field must hold p + tick formatted with the pair's own precision, not the two
        // decimals used for BTC.
        assertEquals(Fmt.amount(p + tick, pp), findHint("价格 (USDT)").getText().toString());
        assertEquals(qty, findHint("数量").getText().toString());

        click(findText("深度图"));
        waitFor(() -> !all(v -> v instanceof DepthView).isEmpty());
        // The depth chart opens as an overlay, and × closes it before the pair switch.
        click(findText("×"));

        // 交易对选择器换对
        click(findText("DOGE/USDT"));
        click(findText("SOL/USDT"));
        // The new pair is live only once its depth topic is subscribed and the header shows it.
        waitFor(() -> Stub.topics().contains("depth:SOLUSDT") && findText("SOL/USDT") != null);
        assertEquals("SOLUSDT", Store.symbol());
    }

    @Test
    public void limitBuyRestsAndMarketSellFills() {
        tradePage("alice@example.com", "alice123");
        // A limit buy at 99% of the market sits below every ask, so it rests in the book instead
        // of filling.
        long p = last("BTCUSDT") * 99 / 100 / TICK * TICK;
        assertEquals("买入委托已提交", order("买入", "限价", btc(p), "0.01"));
        // Buying 0.01 BTC at p freezes p / 100 USDT; at p = 60000·E8 that is 600·E8.
        long frozen = p / 100;
        assertEquals(frozen, bal("alice@example.com", "USDT")[1]);
        assertEquals(10_000 * E8 - frozen, bal("alice@example.com", "USDT")[0]);
        assertEquals(-frozen, ledger("alice@example.com", "USDT", "freeze"));
        synchronized (Stub.LOCK) {
            assertEquals(1, Orders.open.size());
            // Each level is {price, quantity}. The check uses ">=" because other resting orders
            // may share the same price.
            boolean inBook = Market.book(Market.syms.get("BTCUSDT"), 100).get(0).stream().anyMatch(l -> l[0] == p && l[1] >= E8 / 100);
            assertTrue("挂单出现在买盘", inBook);
        }

        // 卖出 · 市价：25% 按可用 0.5 BTC 填 0.125
        click(findText("卖出"));
        click(findText("市价"));
        // The sell side shows 0.5 BTC available; 25% of that fills the quantity with 0.125.
        waitFor(() -> findText("0.5 BTC") != null);
        click(findText("25%"));
        assertEquals("0.125", findHint("数量").getText().toString());
        long before = last("BTCUSDT");
        int n = ShadowToast.shownToastCount();
        click(findText("卖出 BTC"));
        waitFor(() -> ShadowToast.shownToastCount() > n);
        assertEquals("卖出委托已提交", toast());

        // 0.5 BTC minus the 0.125 sold leaves 50_000_000 − 12_500_000 = 37_500_000.
        assertEquals(E8 / 2 - 12_500_000, bal("alice@example.com", "BTC")[0]);
        long got = ledger("alice@example.com", "USDT", "trade"), fee = -ledger("alice@example.com", "USDT", "fee");
        // A market sell eats several book levels, so the proceeds only have to be within 1% of
        // 0.125 × the last price.
        assertTrue(Math.abs(got - before / 8) < before / 8 / 100);   // 0.125 × 价格，吃了几档
        assertEquals(Math.round(got * 0.001), fee);                   // Lv0 taker 0.1%
        // Available USDT = start − frozen for the resting buy + proceeds − fee.
        assertEquals(10_000 * E8 - frozen + got - fee, bal("alice@example.com", "USDT")[0]);
        Db.User u = user("alice@example.com");
        synchronized (Stub.LOCK) {
            assertEquals(1, u.turnover.size());
            // A tick with quantity 12_500_000 shows the market sell was printed as a trade.
            assertTrue(Market.syms.get("BTCUSDT").ticks.stream().anyMatch(t -> t[2] == 12_500_000));
        }
    }

    @Test
    public void openOrdersCancelOneThenAll() {
        tradePage("alice@example.com", "alice123");
        long p = last("BTCUSDT") * 98 / 100 / TICK * TICK;
        order("买入", "限价", btc(p), "0.02");
        // A stop sell of 0.1 BTC freezes 10_000_000 BTC units until it fires or is cancelled.
        assertEquals("止损卖出已提交，到价自动触发", order("卖出", "止盈止损", btc(p), "0.1"));
        assertEquals(10_000_000, bal("alice@example.com", "BTC")[1]);

        click(findText("委托"));
        // Two cancel buttons mean both the limit buy and the stop sell are listed.
        waitFor(() -> all(v -> v instanceof TextView && "撤单".equals(((TextView) v).getText().toString())).size() == 2);
        ViewGroup stopRow = (ViewGroup) exact("止损").getParent().getParent();
        // The "止损" label's grandparent is the order row; child 1 of that row holds the buttons,
        // and its child 1 is the cancel button.
        click(((ViewGroup) stopRow.getChildAt(1)).getChildAt(1));   // 这一行的「撤单」
        waitFor(() -> "已撤单".equals(toast()));
        assertEquals(0, bal("alice@example.com", "BTC")[1]);
        // Cancelling the stop returns the full 0.5 BTC to available.
        assertEquals(E8 / 2, bal("alice@example.com", "BTC")[0]);
        waitFor(() -> exact("止损") == null && exact("撤单") != null);

        click(findText("全部撤销"));
        // Only the limit buy is left, so cancel-all reports one order and frees its USDT.
        waitFor(() -> "已撤销 1 笔".equals(toast()));
        waitFor(() -> findText("暂无未完成委托") != null);
        assertEquals(0, bal("alice@example.com", "USDT")[1]);
        assertEquals(10_000 * E8, bal("alice@example.com", "USDT")[0]);
    }

    @Test
    public void alertTurnsTriggeredAfterPriceCross() {
        tradePage("alice@example.com", "alice123");
        click(findText("提醒"));
        // A zero target is refused before anything reaches the alert list.
        type(findHint("目标价 (USDT)"), "0");
        click(findText("添加"));
        waitFor(() -> "目标价需大于 0".equals(toast()));
        // The target sits 1% above the market, so only the injected trade below can cross it.
        long target = last("BTCUSDT") * 101 / 100 / TICK * TICK;
        type(findHint("目标价 (USDT)"), btc(target));
        click(findText("添加"));
        waitFor(() -> findText("监控中") != null);
        // 底部弹窗占满屏宽：每条的目标价与状态都完整显示
        View sheet = findText(btc(target)).getRootView();
        // The sheet's root view must span the full display width.
        waitFor(() -> sheet.getWidth() == sheet.getResources().getDisplayMetrics().widthPixels);

        // A trade one tick above the target crosses it. The sheet is closed and reopened so the
        // list reloads with the new status.
        Market.trade("BTCUSDT", target + TICK, E8 / 100);
        click(findText("×"));
        click(findText("提醒"));
        waitFor(() -> findText("已触发") != null);
    }

    @Test
    public void calculatorLongAndShort() {
        launch();
        tapTab("交易");
        click(findText("计算器"));
        type(findHint("开仓价 (USDT)"), "100");
        type(findHint("平仓价 (USDT)"), "110");
        type(findHint("数量"), "2");
        click(findText("计算"));
        assertTrue(findText("净盈亏  +19.37 USDT") != null);   // 20 − (200 + 220) × 0.15%
        click(findText("做空（卖出）"));
        // Going short turns the +20 price move into −20 and still pays the same 0.63 in fees:
        // −20.63.
        assertTrue(findText("净盈亏  -20.63 USDT") != null);
    }

    @Test
    public void ordersRefusedByBalancePrecisionTradeModeAndCooldown() {
        tradePage("bob@example.com", "bob12345");
        // All orders use a limit price at 99% of the market, so a refusal can only come from the
        // rule under test.
        String p = btc(last("BTCUSDT") * 99 / 100 / TICK * TICK);
        // 1 BTC at about 99% of the market costs far more than this account's 2500 USDT.
        assertEquals("余额不足", order("买入", "限价", p, "1"));
        // Six decimals go past the five-decimal quantity limit.
        assertEquals("数量最多 5 位小数", order("买入", "限价", p, "0.000001"));
        Db.User u = user("bob@example.com");
        synchronized (Stub.LOCK) { u.tradeMode = "close_only"; }
        assertEquals("当前仅可卖出平仓，不能买入", order("买入", "限价", p, "0.001"));
        synchronized (Stub.LOCK) { u.tradeMode = "locked"; }
        // A locked account is refused even for a market sell, which close_only would still allow.
        assertEquals("账户已禁止交易，可在安全中心调整交易权限", order("卖出", "市价", null, "0.001"));
        synchronized (Stub.LOCK) {
            u.tradeMode = "full";
            // A lock lasting two hours minus a minute must be reported as about 2 hours.
            u.tradeLockUntil = Stub.now() + 2 * 3_600_000L - 60_000;
        }
        assertEquals("交易冷却中，约 2 小时后恢复", order("买入", "限价", p, "0.001"));
        // None of the refused orders may leave an open order or frozen USDT behind.
        synchronized (Stub.LOCK) { assertTrue(Orders.open.isEmpty()); }
        assertEquals(2500 * E8, bal("bob@example.com", "USDT")[0]);
    }

    @Test
    public void stopSellChecksDirectionAndFiresWhenPriceFalls() {
        tradePage("alice@example.com", "alice123");
        long now = last("BTCUSDT");
        // A stop sell must trigger below the market, so a trigger 1% above is refused.
        assertTrue(order("卖出", "止盈止损", btc(now * 101 / 100 / TICK * TICK), "0.1").startsWith("止损卖出：触发价要低于现价"));
        long stop = now * 99 / 100 / TICK * TICK;
        order("卖出", "止盈止损", btc(stop), "0.1");
        assertEquals(10_000_000, bal("alice@example.com", "BTC")[1]);

        // A trade one tick under the stop triggers it: the order leaves the open list and its 0.1
        // BTC is sold.
        Market.trade("BTCUSDT", stop - TICK, E8 / 100);
        synchronized (Stub.LOCK) { assertTrue(Orders.open.isEmpty()); }
        assertEquals(0, bal("alice@example.com", "BTC")[1]);
        // 0.5 − 0.1 = 0.4 BTC, i.e. 40_000_000.
        assertEquals(40_000_000, bal("alice@example.com", "BTC")[0]);
        // The proceeds must beat 98% of 0.1 × stop, which leaves room for slippage and the fee.
        assertTrue(bal("alice@example.com", "USDT")[0] > 10_000 * E8 + stop / 10 * 98 / 100);
    }
}
