// Stand-in for the exchange backend: market data — symbols, tickers, klines, depth and fx rates, all computed
// from a stored trade history per symbol that a seeded random walk (and later fills, via trade()) extends;
// pushes ticker / depth:SYM / kline:SYM:INTERVAL; each user's watchlist and price alerts. Orders and their
// matching are in Orders. Not the real service.
package stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Market {

    static final long MIN = 60_000L, HOUR = 60 * MIN, DAY = 24 * HOUR;
    static final String[] INTERVALS = {"1m", "5m", "15m", "1h", "4h", "1d"};
    static final long[] INTERVAL_MS = {MIN, 5 * MIN, 15 * MIN, HOUR, 4 * HOUR, DAY};
    /** 播种的历史：距今多久以内 → 每隔多久一笔（每根 K 线约 4 笔，各周期都够 200 根） */
    private static final long[][] PAST = {
        {200 * MIN, 15_000}, {1000 * MIN, 75_000}, {3000 * MIN, 225_000},
        {200 * HOUR, 15 * MIN}, {800 * HOUR, HOUR}, {201 * DAY, 6 * HOUR},
    };
    static final long WALK_MS = 3000;

    /** 一个交易对：参数 + 成交历史 {t, price e8, qty e8}，从旧到新 */
    public static final class Sym {
        public String symbol, base;
        public int pricePrecision, amountPrecision;
        public String[] tags;
        double dayVol;
        public final List<long[]> ticks = new ArrayList<>();

        public long last() { return ticks.get(ticks.size() - 1)[1]; }

        long tick() { return BigDecimal.ONE.movePointRight(8 - pricePrecision).longValue(); }

        long round(double priceE8) { return Math.max(tick(), Math.round(priceE8 / tick()) * tick()); }
    }

    public static final Map<String, Sym> syms = new LinkedHashMap<>();
    static final Map<String, Double> fx = new LinkedHashMap<>();
    private static Random rnd;

    /** 价格提醒：到价（dir 方向越过 price）后 active → triggered */
    public static final class Alert {
        public int id;
        public long user, price;
        public String symbol, dir, status = "active";
    }

    /** 用户 → 自选交易对（加入顺序） */
    public static final Map<Long, Set<String>> watch = new LinkedHashMap<>();
    public static final List<Alert> alerts = new ArrayList<>();
    private static int alertSeq;

    static void routes() {
        Stub.onReset(Market::seed);
        Stub.pub("GET", "/api/market/symbols", r -> symbols());
        Stub.pub("GET", "/api/market/tickers", r -> tickers());
        Stub.pub("GET", "/api/market/kline", r -> kline(sym(r.q("symbol")), interval(r.q("interval")), limit(r.q("limit"), 200, 1000)));
        Stub.pub("GET", "/api/market/depth", r -> depth(sym(r.q("symbol")), limit(r.q("limit"), 20, 100)));
        Stub.pub("GET", "/api/fx/rates", r -> fxRates());
        Stub.get("/api/watchlist", Market::watchlist);
        Stub.post("/api/watchlist/toggle", Market::toggle);
        Stub.get("/api/alert/list", Market::alertList);
        Stub.post("/api/alert/add", Market::alertAdd);
        Stub.every(WALK_MS, Market::walk);
        Orders.routes();
    }

    static void seed() {
        syms.clear();
        fx.clear();
        watch.clear();
        alerts.clear();
        alertSeq = 0;
        rnd = new Random(Seed.PRICE_SEED);
        for (String[] f : Seed.FX) fx.put(f[0], Double.parseDouble(f[1]));
        long now = Stub.now();
        for (String[] s : Seed.SYMBOLS) {
            Sym m = new Sym();
            m.symbol = s[0];
            m.base = s[1];
            m.pricePrecision = Integer.parseInt(s[3]);
            m.amountPrecision = Integer.parseInt(s[4]);
            m.dayVol = Double.parseDouble(s[5]);
            m.tags = s[6].split(" ");
            // 从现在往回走出过去 200 天：越近越密
            List<Long> times = new ArrayList<>();
            for (long t = now, i = 0; i < PAST.length; ) {
                times.add(t);
                if (now - t >= PAST[(int) i][0]) i++;
                if (i < PAST.length) t -= PAST[(int) i][1];
            }
            Collections.reverse(times);
            long[][] past = new long[times.size()][];
            double p = Double.parseDouble(s[2]) * 1e8;
            for (int i = past.length - 1; i >= 0; i--) {
                long t = times.get(i), dt = i > 0 ? t - times.get(i - 1) : WALK_MS;
                past[i] = new long[] {t, m.round(p), volume(m, dt)};
                p *= Math.exp(0.035 * Math.sqrt((double) dt / DAY) * rnd.nextGaussian());
            }
            Collections.addAll(m.ticks, past);
            syms.put(m.symbol, m);
        }
    }

    private static long volume(Sym m, long dt) {
        return Math.round(m.dayVol * dt / DAY * (0.4 + 1.2 * rnd.nextDouble()) * 1e8);
    }

    /** 随机游走一步：每个交易对一笔新成交，随后推送 */
    static void walk() {
        for (Sym m : syms.values()) {
            long p = m.round(m.last() * Math.exp(0.0015 * rnd.nextGaussian()));
            m.ticks.add(new long[] {Stub.now(), p, volume(m, WALK_MS)});
        }
        for (Sym m : syms.values()) moved(m);
        pushes(syms.values());
    }

    /** 一笔成交（撮合调用）：更新最新价、成交量与 K 线，并推送；再看挂单与提醒是否到价 */
    public static void trade(String symbol, long priceE8, long qtyE8) {
        synchronized (Stub.LOCK) {
            Sym m = sym(symbol);
            m.ticks.add(new long[] {Stub.now(), priceE8, qtyE8});
            pushes(Collections.singletonList(m));
            moved(m);
        }
    }

    /** 最新价变了：越过的挂单成交、止损单触发、提醒标为已触发 */
    private static void moved(Sym m) {
        Orders.cross(m);
        long last = m.last();
        for (Alert a : alerts) {
            if (!a.symbol.equals(m.symbol) || !"active".equals(a.status)) continue;
            if ("above".equals(a.dir) ? last >= a.price : last <= a.price) a.status = "triggered";
        }
    }

    public static long last(String symbol) {
        synchronized (Stub.LOCK) { return sym(symbol).last(); }
    }

    static void pushes(Collection<Sym> moved) {
        Stub.push("ticker", Stub.obj("op", "ticker", "data", tickers()));
        Set<String> topics = Stub.topics();
        for (Sym m : moved) {
            if (topics.contains("depth:" + m.symbol)) {
                Stub.push("depth:" + m.symbol, Stub.obj("op", "depth", "symbol", m.symbol, "data", depth(m, 20)));
            }
            for (int i = 0; i < INTERVALS.length; i++) {
                String t = "kline:" + m.symbol + ":" + INTERVALS[i];
                if (topics.contains(t)) {
                    Stub.push(t, Stub.obj("op", "kline", "symbol", m.symbol, "interval", INTERVALS[i], "data", kline(m, INTERVAL_MS[i], 1)));
                }
            }
        }
    }

    static Sym sym(String symbol) {
        Sym m = syms.get(symbol == null ? "" : symbol.toUpperCase());
        if (m == null) throw new Fail("BAD_SYMBOL", "交易对不存在");
        return m;
    }

    private static long interval(String iv) {
        for (int i = 0; i < INTERVALS.length; i++) if (INTERVALS[i].equals(iv)) return INTERVAL_MS[i];
        throw new Fail("BAD_PARAM", "不支持的 K 线周期");
    }

    private static int limit(String s, int def, int max) {
        try {
            return Math.max(1, Math.min(max, s.isEmpty() ? def : Integer.parseInt(s)));
        } catch (NumberFormatException e) {
            throw new Fail("BAD_PARAM", "参数错误");
        }
    }

    // ===== 接口 =====
    static JSONArray symbols() {
        JSONArray a = new JSONArray();
        for (Sym m : syms.values()) {
            a.put(Stub.obj("symbol", m.symbol, "base", m.base, "quote", "USDT",
                    "pricePrecision", m.pricePrecision, "amountPrecision", m.amountPrecision));
        }
        return a;
    }

    /** 24 小时：涨跌幅对比 24 小时前最后一笔成交价，成交额为其后所有成交之和 */
    public static JSONArray tickers() {
        JSONArray a = new JSONArray();
        long from = Stub.now() - DAY;
        for (Sym m : syms.values()) {
            int i = m.ticks.size();
            double quote = 0;
            while (i > 1 && m.ticks.get(i - 1)[0] > from) {
                long[] k = m.ticks.get(--i);
                quote += (double) k[1] * k[2] / 1e8;
            }
            long open = m.ticks.get(Math.max(0, i - 1))[1], last = m.last();
            double pct = Math.round((last - open) * 10000.0 / open) / 100.0;
            a.put(Stub.obj("symbol", m.symbol, "base", m.base, "last", last, "changePercent", pct,
                    "quoteVolume", Math.round(quote), "pricePrecision", m.pricePrecision, "tags", new JSONArray(List.of(m.tags))));
        }
        return a;
    }

    /** 最近 limit 根 K 线，从旧到新；没有成交的时段不出柱 */
    static JSONArray kline(Sym m, long ms, int limit) {
        List<long[]> bars = new ArrayList<>();
        long[] b = null;
        for (int i = m.ticks.size() - 1; i >= 0; i--) {
            long[] k = m.ticks.get(i);
            long t = k[0] - k[0] % ms;
            if (b == null || b[0] != t) {
                if (bars.size() == limit) break;
                b = new long[] {t, k[1], k[1], k[1], k[1], 0};
                bars.add(b);
            }
            b[1] = k[1];
            b[2] = Math.max(b[2], k[1]);
            b[3] = Math.min(b[3], k[1]);
            b[5] += k[2];
        }
        JSONArray a = new JSONArray();
        for (int i = bars.size() - 1; i >= 0; i--) {
            long[] x = bars.get(i);
            a.put(Stub.obj("t", x[0], "o", x[1], "h", x[2], "l", x[3], "c", x[4], "v", x[5]));
        }
        return a;
    }

    static JSONObject depth(Sym m, int limit) {
        JSONArray[] side = {new JSONArray(), new JSONArray()};
        List<List<long[]>> book = book(m, limit);
        for (int s = 0; s < 2; s++) for (long[] l : book.get(s)) side[s].put(new JSONArray().put(l[0]).put(l[1]));
        return Stub.obj("bids", side[0], "asks", side[1]);
    }

    /**
     * 盘口 {bids, asks}，每档 {price, qty}：做市挂单围绕最新价逐档铺开，再并入用户的限价挂单；
     * 买盘从高到低、卖盘从低到高，各取前 limit 档
     */
    public static List<List<long[]>> book(Sym m, int limit) {
        long last = m.last(), tick = m.tick();
        long step = Math.max(tick, m.round(last * 0.0003));
        long lot = BigDecimal.ONE.movePointRight(8 - m.amountPrecision).longValue();
        Random r = new Random(m.symbol.hashCode() * 31L + m.ticks.size());
        List<Map<Long, Long>> lv = List.of(new TreeMap<>(Collections.reverseOrder()), new TreeMap<>());
        for (int i = 0; i < limit; i++) {
            long bid = last - tick - i * step, ask = last + tick + i * step;
            if (bid > 0) lv.get(0).put(bid, qty(m, r, i, lot));
            lv.get(1).put(ask, qty(m, r, i, lot));
        }
        for (Orders.Order o : Orders.open) {
            if (o.m == m && o.price > 0) lv.get(o.buy ? 0 : 1).merge(o.price, o.amount - o.filled, Long::sum);
        }
        List<List<long[]>> out = new ArrayList<>();
        for (Map<Long, Long> side : lv) {
            List<long[]> l = new ArrayList<>();
            for (Map.Entry<Long, Long> e : side.entrySet()) if (l.size() < limit) l.add(new long[] {e.getKey(), e.getValue()});
            out.add(l);
        }
        return out;
    }

    private static long qty(Sym m, Random r, int level, long lot) {
        double q = m.dayVol / 3000 * (0.3 + 1.5 * r.nextDouble()) * (1 + level * 0.15) * 1e8;
        return Math.max(lot, Math.round(q / lot) * lot);
    }

    // ===== 自选与价格提醒 =====
    private static Object watchlist(Req r) {
        JSONArray a = new JSONArray();
        for (String s : watch.getOrDefault(r.user.id, Collections.emptySet())) a.put(Stub.obj("symbol", s));
        return Stub.obj("items", a);
    }

    private static Object toggle(Req r) {
        String s = sym(r.str("symbol")).symbol;
        Set<String> w = watch.computeIfAbsent(r.user.id, k -> new LinkedHashSet<>());
        boolean added = w.add(s);
        if (!added) w.remove(s);
        return Stub.obj("added", added);
    }

    private static Object alertList(Req r) {
        JSONArray a = new JSONArray();
        for (Alert x : alerts) {
            if (x.user != r.user.id) continue;
            a.put(Stub.obj("id", x.id, "symbol", x.symbol, "dir", x.dir, "price", Stub.dec(x.price), "status", x.status));
        }
        return Stub.obj("items", a);
    }

    private static Object alertAdd(Req r) {
        Sym m = sym(r.str("symbol"));
        String dir = r.str("dir");
        if (!"above".equals(dir) && !"below".equals(dir)) throw new Fail("BAD_PARAM", "请选择涨破或跌破");
        BigDecimal p;
        try {
            p = new BigDecimal(r.str("price"));
        } catch (NumberFormatException e) {
            throw new Fail("BAD_PARAM", "请输入有效的目标价");
        }
        if (p.signum() <= 0) throw new Fail("BAD_PARAM", "目标价需大于 0");
        if (p.stripTrailingZeros().scale() > m.pricePrecision) throw new Fail("BAD_PARAM", "目标价最多 " + m.pricePrecision + " 位小数");
        Alert a = new Alert();
        a.id = ++alertSeq;
        a.user = r.user.id;
        a.symbol = m.symbol;
        a.dir = dir;
        a.price = p.movePointRight(8).longValueExact();
        alerts.add(a);
        return Stub.obj("id", a.id);
    }

    static JSONObject fxRates() {
        JSONArray a = new JSONArray();
        for (Map.Entry<String, Double> e : fx.entrySet()) a.put(Stub.obj("code", e.getKey(), "rate", e.getValue()));
        return Stub.obj("list", a);
    }
}
