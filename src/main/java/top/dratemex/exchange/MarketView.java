/*
 * Builds the market page as a vertical stack: a header with a connection indicator, three summary
 * cells, a horizontally scrolling tab strip, a scrolling ticker list and a risk note. On
 * construction it fetches the watchlist and a full ticker snapshot over HTTP and registers with
 * MainActivity as a feed, after which onFeed delivers streamed ticker and connection events. The
 * snapshot is cached in lastTickers, and rebuild filters and sorts it for the current tab and
 * recreates every row. Rows are indexed by symbol in rows, so update can patch prices in place
 * without a rebuild. The watch list drives both the watch-tab filter and each row's star, and
 * after each rebuild a sparkline is fetched for every displayed row.
 */
package top.dratemex.exchange;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 行情页：总览指标卡 + 标签分组 chips（全部/自选/主流/热门/Meme/公链/涨幅榜/跌幅榜）+
 * 行情表（币标 + 名/24h量 + 24小时迷你走势 + 价格/涨跌 + ☆自选）。
 */
public class MarketView extends LinearLayout implements MainActivity.Feed {

    /**
     * connDot shows the connection state; onFeed sets it and load's error callback sets it. The
     * three stat views are the value labels returned by ovCell.
     */
    private final TextView connDot, statVol, statPair, statUp;
    private final LinearLayout tabBar, listBox;
    /**
     * Holds only the rows currently on screen, keyed by symbol. rebuild clears and refills it, and
     * update skips any streamed symbol not found here.
     */
    private final Map<String, Row> rows = new HashMap<>();
    /**
     * Stays null until the first successful load, and rebuild does nothing while it is null or
     * empty. On the gainers and losers tabs, update writes streamed entries back into it so a
     * re-sort sees fresh values.
     */
    private JSONArray lastTickers;
    /**
     * Holds one of the keys in TABS and starts on "all".
     */
    private String tab = "all";
    private final List<String> watch = new ArrayList<>();
    /**
     * loadedAt is when the last load started, not when it finished; onFeed uses it to skip a
     * reload within 5 s. lastResortAt throttles the re-sorting in update.
     */
    private long loadedAt = 0, lastResortAt = 0;

    public MarketView(Context ctx) {
        super(ctx);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFFFFFFF);

        // 顶部信息行
        LinearLayout top = Ui.row(ctx);
        top.setPadding(Ui.dpI(ctx, 16), Ui.dpI(ctx, 16), Ui.dpI(ctx, 16), Ui.dpI(ctx, 6));
        LinearLayout headTxt = Ui.col(ctx);
        TextView title = Ui.tvBold(ctx, "行情", 21, 0xFF11161C);
        headTxt.addView(title);
        TextView sub = Ui.tv(ctx, "现货 · USDT 计价", 11, 0xFF8F98A3);
        LinearLayout.LayoutParams sb = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        sb.topMargin = Ui.dpI(ctx, 2);
        headTxt.addView(sub, sb);
        top.addView(headTxt, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        connDot = Ui.tv(ctx, "● 连接中", 10.5f, 0xFF8F98A3);
        top.addView(connDot);
        addView(top);

        // 总览条
        LinearLayout stats = Ui.row(ctx);
        stats.setBackground(Ui.card(ctx, 12, 0xFFF7F8FA));
        stats.setPadding(Ui.dpI(ctx, 4), 0, Ui.dpI(ctx, 4), 0);
        statVol = ovCell(ctx, stats, "24h 成交额", true);
        statPair = ovCell(ctx, stats, "交易对", false);
        statUp = ovCell(ctx, stats, "涨跌家数", false);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        slp.leftMargin = Ui.dpI(ctx, 14); slp.rightMargin = Ui.dpI(ctx, 14); slp.bottomMargin = Ui.dpI(ctx, 10);
        addView(stats, slp);

        // 标签条（横向可滚）
        tabBar = Ui.row(ctx);
        HorizontalScrollView hsv = new HorizontalScrollView(ctx);
        hsv.setHorizontalScrollBarEnabled(false);
        hsv.setClipToPadding(false);
        hsv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        hsv.setPadding(Ui.dpI(ctx, 14), 0, Ui.dpI(ctx, 10), Ui.dpI(ctx, 8));
        hsv.addView(tabBar, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        addView(hsv, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        buildTabs(ctx);

        // 列表
        ScrollView sv = new ScrollView(ctx);
        sv.setFillViewport(true);
        sv.setClipToPadding(false);
        sv.setPadding(0, 0, 0, 0);
        listBox = Ui.col(ctx);
        listBox.setPadding(Ui.dpI(ctx, 14), 0, Ui.dpI(ctx, 14), Ui.dpI(ctx, 18));
        sv.addView(listBox, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        addView(Ui.bottomNote(ctx,
                I18n.t(ctx, "数字资产价格波动较大，请自行评估风险并谨慎决策。", "Crypto assets are volatile. Assess the risk and trade carefully.")),
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Both requests are asynchronous and may return in either order. Each callback that
        // rebuilds relies on rebuild's early return until lastTickers has arrived.
        loadWatch();
        load();
        if (MainActivity.inst != null) MainActivity.inst.addFeed(this);
        // The socket may have opened during the splash, before this page existed.
        if (MainActivity.inst != null && MainActivity.inst.wsUp()) onFeed("conn:up", new JSONObject());
    }

    // ===== 标签 =====
    private static final String[][] TABS = {
        {"all", "全部"}, {"watch", "自选"}, {"major", "主流"}, {"hot", "热门"},
        {"meme", "Meme"}, {"l1", "公链"}, {"gainers", "涨幅"}, {"losers", "跌幅"}
    };

    /**
     * Only these four tabs filter on the ticker's "tags" array. "watch" filters on the watch list,
     * and "all", "gainers" and "losers" keep every ticker and differ only in sort order.
     */
    private static boolean isTagTab(String t) { return "major".equals(t) || "hot".equals(t) || "meme".equals(t) || "l1".equals(t); }
    /**
     * Scans the tags linearly. It returns false for a null ticker or a missing "tags" array, so
     * untagged tickers never appear under a tag tab.
     */
    private static boolean hasTag(JSONObject t, String tag) {
        JSONArray tags = t == null ? null : t.optJSONArray("tags");
        if (tags == null) return false;
        for (int i = 0; i < tags.length(); i++) if (tag.equals(tags.optString(i))) return true;
        return false;
    }

    /**
     * Recreates every chip on each call, so the selected styling always matches tab. A click
     * stores the key, redraws the chips and rebuilds the list from the cached snapshot without a
     * network request.
     */
    private void buildTabs(Context ctx) {
        tabBar.removeAllViews();
        for (final String[] t : TABS) {
            final String key = t[0];
            boolean on = key.equals(tab);
            TextView c = Ui.tv(ctx, t[1], 12, on ? 0xFFFFFFFF : 0xFF5D6673);
            c.setGravity(Gravity.CENTER);
            c.setTypeface(on ? Ui.FONT_BOLD : Ui.FONT);
            c.setPadding(Ui.dpI(ctx, 13), Ui.dpI(ctx, 6), Ui.dpI(ctx, 13), Ui.dpI(ctx, 6));
            c.setMinimumHeight(Ui.dpI(ctx, 32));
            c.setBackground(on ? Ui.round(0xFF11161C, ctx, 9)
                               : Ui.stroke(0xFFEFF1F4, 0x0A000000, ctx, 9, 0.5f));
            // Only unselected chips get the press feedback; the selected chip keeps its solid dark
            // background.
            if (!on) Ui.press(c);
            c.setOnClickListener(v -> {
                tab = key;
                // The toast does not block the switch. The tab still changes and the list shows
                // whatever the current watch list allows.
                if ("watch".equals(key) && !Store.loggedIn()) Toast.makeText(getContext(), "登录后可查看自选", Toast.LENGTH_SHORT).show();
                buildTabs(getContext());
                rebuild();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            lp.rightMargin = Ui.dpI(ctx, 8);
            tabBar.addView(c, lp);
        }
    }

    private LinearLayout.LayoutParams cardLp(Context ctx, int leftDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        p.leftMargin = Ui.dpI(ctx, leftDp);
        return p;
    }

    // ===== 总览条 =====
    private TextView ovCell(Context ctx, LinearLayout bar, String label, boolean first) {
        if (!first) {
            View div = new View(ctx);
            div.setBackgroundColor(0x1F000000);
            LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(Ui.dpI(ctx, 1), Ui.dpI(ctx, 26));
            dp.gravity = Gravity.CENTER_VERTICAL;
            bar.addView(div, dp);
        }
        LinearLayout col = Ui.col(ctx);
        col.setGravity(Gravity.CENTER);
        col.setPadding(0, Ui.dpI(ctx, 9), 0, Ui.dpI(ctx, 9));
        col.addView(Ui.tv(ctx, label, 10, 0xFF8F98A3));
        TextView v = Ui.tvBold(ctx, "—", 14.5f, 0xFF11161C);
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        vp.topMargin = Ui.dpI(ctx, 4);
        col.addView(v, vp);
        bar.addView(col, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        return v;
    }

    // ===== 数据 =====
    private void load() {
        loadedAt = System.currentTimeMillis();
        Http.get("/api/market/tickers", new Http.Cb() {
            @Override
            public void ok(Object data) { lastTickers = Json.arr(data); rebuild(); }
            @Override
            public void err(String k, String m, int c) { connDot.setText(I18n.tr(getContext(), "● 离线")); connDot.setTextColor(0xFFF6465D); }
        });
    }

    /**
     * When logged out it only clears the list, so starred rows all show ☆. On success the list is
     * replaced wholesale, and only the watch tab needs a rebuild because other tabs render stars
     * through applyTicker.
     */
    private void loadWatch() {
        if (!Store.loggedIn()) { watch.clear(); return; }
        Http.get("/api/watchlist", new Http.Cb() {
            @Override
            public void ok(Object data) {
                JSONObject d = Json.obj(data);
                watch.clear();
                JSONArray items = d.optJSONArray("items");
                if (items != null) for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.optJSONObject(i);
                    if (it != null) watch.add(Json.s(it, "symbol"));
                }
                if ("watch".equals(tab)) rebuild();
            }
            @Override
            public void err(String k, String m, int c) { }
        });
    }

    /**
     * Runs as a filter pass, then a sort, then a full view rebuild. The up, down and volume totals
     * are counted over every valid ticker before the tab filter, so the volume and up/down cells
     * describe the whole market. The pair count is the filtered list size.
     */
    private void rebuild() {
        if (lastTickers == null || lastTickers.length() == 0) return;
        Context ctx = getContext();
        // 过滤
        List<JSONObject> list = new ArrayList<>();
        int up = 0, down = 0; double volTotal = 0;
        for (int i = 0; i < lastTickers.length(); i++) {
            JSONObject t = lastTickers.optJSONObject(i);
            if (t == null) continue;
            String sym = Json.s(t, "symbol");
            if (sym.isEmpty()) continue;
            double chg = Json.d(t, "changePercent");
            // Volume is summed in units of 1e8. For example, a quoteVolume of 250000000 adds 2.5,
            // and Fmt.abbr formats the total.
            volTotal += Json.l(t, "quoteVolume") / 1e8; // 亿 USDT
            // Tickers with exactly 0 % change count toward neither up nor down.
            if (chg > 0) up++; else if (chg < 0) down++;
            if ("watch".equals(tab) && !watch.contains(sym)) continue;
            if (isTagTab(tab) && !hasTag(t, tab)) continue;
            list.add(t);
        }
        // Gainers sorts by changePercent descending and losers ascending. Every other tab sorts by
        // quoteVolume descending, with the long values widened to double for Double.compare.
        if ("gainers".equals(tab))
            Collections.sort(list, (a, b) -> Double.compare(Json.d(b, "changePercent"), Json.d(a, "changePercent")));
        else if ("losers".equals(tab))
            Collections.sort(list, (a, b) -> Double.compare(Json.d(a, "changePercent"), Json.d(b, "changePercent")));
        else
            Collections.sort(list, (a, b) -> Double.compare(Json.l(b, "quoteVolume"), Json.l(a, "quoteVolume")));

        listBox.removeAllViews();
        // The old row objects are dropped here, so streamed updates stop reaching views that are
        // no longer shown.
        rows.clear();
        // The empty branch still fills the summary cells, but the pair count is 0 and the up/down
        // colour is left as it was.
        if (list.isEmpty()) {
            String msg = "watch".equals(tab) ? "还没有自选交易对，点列表右侧的 ☆ 添加"
                       : isTagTab(tab) ? "这个分组暂时没有交易对" : "暂无行情";
            listBox.addView(Ui.empty(ctx, msg));
            statVol.setText(Fmt.abbr(volTotal)); statPair.setText(String.valueOf(0));
            statUp.setText(up + " ↑   " + down + " ↓");
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            JSONObject t = list.get(i);
            String sym = Json.s(t, "symbol");
            String base = Json.s(t, "base");
            // When "base" is missing, the name is derived by removing "USDT" from the symbol, e.g.
            // "ETHUSDT" becomes "ETH".
            if (base.isEmpty()) base = sym.replace("USDT", "");
            int pp = Json.i(t, "pricePrecision", 2);
            Row r = buildRow(ctx, sym, base);
            rows.put(sym, r);
            listBox.addView(r.root);
            // Dividers go between rows only, never after the last one. They are indented so the
            // line starts to the right of the coin badge.
            if (i < list.size() - 1) {
                View div = new View(ctx);
                div.setBackgroundColor(0x0F000000);
                LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dpI(ctx, 0.5f));
                dp.leftMargin = Ui.dpI(ctx, 42);
                listBox.addView(div, dp);
            }
            // Filled after the row is attached, with the ticker's own price precision defaulting
            // to 2 decimals.
            applyTicker(r, t, pp);
        }
        statVol.setText(Fmt.abbr(volTotal));
        statPair.setText(String.valueOf(list.size()));
        statUp.setText(up + " ↑   " + down + " ↓");
        // A tie counts as green: 5 up and 5 down shows the up colour.
        statUp.setTextColor(up >= down ? 0xFF16C784 : 0xFFF6465D);
        loadSparks();
    }

    /**
     * Writes the values that change on every tick: price, percent chip and 24h volume in 1e8
     * units. The chip background is the same up/down colour at alpha 26, and the star is
     * re-derived from the watch list each time.
     */
    private void applyTicker(Row r, JSONObject t, int pp) {
        long last = Json.l(t, "last");
        double chg = Json.d(t, "changePercent");
        double volE = Json.l(t, "quoteVolume") / 1e8;
        Context ctx = getContext();
        r.price.setText(Fmt.price(last, pp));
        r.price.setTextColor(0xFF11161C);
        r.pct.setText(Fmt.pct(chg));
        r.pct.setTextColor(Ui.upDown(chg));
        r.pct.setBackground(Ui.round(Ui.alpha(Ui.upDown(chg), 26), ctx, 4));
        r.quoteText.setText("24h " + Fmt.abbr(volE));
        boolean w = watch.contains(r.symbol);
        r.star.setText(w ? "★" : "☆");
        r.star.setTextColor(w ? 0xFFB8860B : 0xFF8F98A3);
    }

    /** 一行：币标 + 名/24h量 + 24小时走势 + 价格/涨跌 + ☆自选。 */
    private Row buildRow(Context ctx, final String sym, String base) {
        Row r = new Row();
        r.symbol = sym;
        LinearLayout root = Ui.row(ctx);
        root.setPadding(0, Ui.dpI(ctx, 17), 0, Ui.dpI(ctx, 17));
        root.setBackgroundColor(Color.TRANSPARENT);

        // 币标
        root.addView(Ui.coinBadge(ctx, base, 28));
        root.addView(Ui.hSpace(ctx, 12));

        // 名 + 24h 量
        LinearLayout nameCol = Ui.col(ctx);
        TextView nm = Ui.tvBold(ctx, base + "/USDT", 14, 0xFF11161C);
        r.quoteText = Ui.tv(ctx, "24h —", 10.5f, 0xFF8F98A3);
        LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        qp.topMargin = Ui.dpI(ctx, 3);
        nameCol.addView(nm);
        nameCol.addView(r.quoteText, qp);
        root.addView(nameCol, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        // 24 小时走势
        r.spark = new SparkView(ctx);
        root.addView(r.spark, new LinearLayout.LayoutParams(Ui.dpI(ctx, 48), Ui.dpI(ctx, 24)));
        root.addView(Ui.hSpace(ctx, 8));

        // 价 + 涨跌（右对齐）
        LinearLayout rc = Ui.col(ctx);
        rc.setGravity(Gravity.END);
        r.price = Ui.tvNum(ctx, "—", 14.5f, 0xFF11161C);
        r.price.setGravity(Gravity.END);
        r.pct = Ui.tvBold(ctx, "0.00%", 11, 0xFF5D6673);
        r.pct.setGravity(Gravity.CENTER);
        r.pct.setPadding(Ui.dpI(ctx, 6), Ui.dpI(ctx, 2), Ui.dpI(ctx, 6), Ui.dpI(ctx, 2));
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        pl.topMargin = Ui.dpI(ctx, 4); pl.gravity = Gravity.END;
        rc.addView(r.price);
        rc.addView(r.pct, pl);
        root.addView(rc, new LinearLayout.LayoutParams(Ui.dpI(ctx, 92), WRAP_CONTENT));

        // ☆ 自选（单独可点）
        r.star = Ui.tv(ctx, "☆", 17, 0xFF8F98A3);
        r.star.setGravity(Gravity.CENTER);
        r.star.setPadding(Ui.dpI(ctx, 8), 0, 0, 0);
        r.star.setOnClickListener(v -> toggleWatch(sym));
        root.addView(r.star, new LinearLayout.LayoutParams(Ui.dpI(ctx, 30), MATCH_PARENT));

        // 整行点击 → 详情
        root.setOnClickListener(v -> { if (MainActivity.inst != null) MainActivity.inst.openMarket(sym); });
        r.root = root;
        return r;
    }

    /**
     * The request runs only after requireLogin allows it. The local list then follows the server's
     * "added" flag, with a missing flag treated as removed, rather than flipping locally.
     */
    private void toggleWatch(final String sym) {
        if (MainActivity.inst == null) { Toast.makeText(getContext(), "页面未就绪", Toast.LENGTH_SHORT).show(); return; }
        MainActivity.inst.requireLogin(() -> {
            JSONObject body = new JSONObject();
            // Putting a string value under a literal key does not realistically throw here, so the
            // checked exception is swallowed.
            try { body.put("symbol", sym); } catch (Exception ignored) {}
            Http.post("/api/watchlist/toggle", body, new Http.Cb() {
                @Override
                public void ok(Object res) {
                    JSONObject d = Json.obj(res);
                    boolean added = d.optBoolean("added", false);
                    if (added) { if (!watch.contains(sym)) watch.add(sym); }
                    else watch.remove(sym);
                    Toast.makeText(getContext(), added ? "已加入自选" : "已移出自选", Toast.LENGTH_SHORT).show();
                    // Every visible row is refreshed, not just the toggled one, to keep all stars
                    // consistent with the updated list.
                    for (Map.Entry<String, Row> e : rows.entrySet()) {
                        Row r = e.getValue();
                        boolean w = watch.contains(r.symbol);
                        r.star.setText(w ? "★" : "☆");
                        r.star.setTextColor(w ? 0xFFB8860B : 0xFF8F98A3);
                    }
                    // On the watch tab a removed symbol must disappear, which needs a full rebuild
                    // rather than a star change.
                    if ("watch".equals(tab)) rebuild();
                }
                @Override
                public void err(String k, String m, int c) { Toast.makeText(getContext(), m, Toast.LENGTH_SHORT).show(); }
            });
        });
    }

    /** 异步拉每行的 1h × 24 收盘价画迷你走势。 */
    private void loadSparks() {
        for (Map.Entry<String, Row> e : rows.entrySet()) {
            final Row r = e.getValue();
            Http.get("/api/market/kline?symbol=" + e.getKey() + "&interval=1h&limit=24", new Http.Cb() {
                @Override
                public void ok(Object data) {
                    JSONArray ks = Json.arr(data);
                    List<Long> closes = new ArrayList<>();
                    for (int i = 0; i < ks.length(); i++) {
                        JSONObject k = ks.optJSONObject(i);
                        if (k != null) closes.add(Json.l(k, "c"));
                    }
                    if (closes.size() >= 2) r.spark.setData(closes);
                }
                @Override
                public void err(String k, String m, int c) { }
            });
        }
    }

    /**
     * First patches visible rows in place. Streamed entries update lastTickers only on the gainers
     * and losers tabs, so on other tabs a later rebuild redraws from the snapshot values.
     */
    private void update(JSONArray items) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject t = items.optJSONObject(i); if (t == null) continue;
            Row r = rows.get(Json.s(t, "symbol"));
            if (r != null) applyTicker(r, t, Json.i(t, "pricePrecision", 2));
        }
        // 涨跌排序榜：把增量合进缓存后重排（节流 3s）；首次加载未到或失败时还没有缓存
        if (("gainers".equals(tab) || "losers".equals(tab)) && lastTickers != null) {
            long now = System.currentTimeMillis();
            // Re-sorts at most once per 3000 ms. For example, after a re-sort at t=0 a tick at
            // t=2000 only patches row values, and the next tick after t=3000 merges and rebuilds.
            if (now - lastResortAt > 3000) {
                lastResortAt = now;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject t = items.optJSONObject(i); if (t == null) continue;
                    // Replaces the cached entry with the same symbol by linear search. Streamed
                    // symbols absent from the snapshot are not added.
                    for (int j = 0; j < lastTickers.length(); j++) {
                        JSONObject old = lastTickers.optJSONObject(j);
                        if (old != null && Json.s(old, "symbol").equals(Json.s(t, "symbol"))) {
                            try { lastTickers.put(j, t); } catch (Exception ignored) {}
                            break;
                        }
                    }
                }
                rebuild();
            }
        }
    }

    @Override
    public void onFeed(String type, JSONObject data) {
        if ("ticker".equals(type)) update(data.optJSONArray("data"));
        else if ("conn:up".equals(type)) {
            connDot.setText(I18n.tr(getContext(), "● 已连接"));
            connDot.setTextColor(0xFF16C784);
            // The constructor may raise conn:up right after starting a load, and this 5 s guard
            // keeps that from fetching twice. After a longer disconnect, both the snapshot and the
            // watchlist are refetched.
            if (System.currentTimeMillis() - loadedAt > 5000) { load(); loadWatch(); }
        } else if ("conn:down".equals(type)) {
            connDot.setText(I18n.tr(getContext(), "● 重连中"));
            connDot.setTextColor(0xFFB8860B);
        }
    }

    /**
     * Holds the views of one list row that later updates need to reach, plus its symbol for the
     * watch-list checks.
     */
    private static class Row { String symbol; TextView price, pct, star, quoteText; SparkView spark; LinearLayout root; }
}
