// Stand-in for the exchange backend: Me services — fee tier (VIP), read-only watch wallets over a small
// on-chain balance table (Seed.CHAIN stands in for the chains), the support chat thread and announcements;
// growth and activities are in Growth. Not the real service.
package stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Services {

    static final long DAY = 86400_000L;
    /** 每人最多几个观察地址 */
    static final int WATCH_LIMIT = 10;
    static final String[][] CHAINS = {{"ETH", "以太坊 ETH"}, {"BSC", "BNB Chain"}, {"TRON", "波场 TRON"}};

    /** 观察地址 */
    public static final class Watch {
        public int id;
        public long user;
        public String chain, address, label;
    }

    /** 客服会话里的一条消息：sender user|admin|system */
    public static final class Msg {
        public long id, at;
        public String sender, body;
    }

    public static final List<Watch> watches = new ArrayList<>();
    /** 用户 → 会话消息；已读到的消息 id */
    public static final Map<Long, List<Msg>> threads = new LinkedHashMap<>();
    public static final Map<Long, Long> readUpTo = new LinkedHashMap<>();
    private static final List<JSONObject> notices = new ArrayList<>();
    private static int watchSeq;
    private static long msgSeq;

    static void routes() {
        Stub.onReset(Services::seed);
        Stub.get("/api/vip/me", r -> vip(r.user));
        Stub.post("/api/watch/add", Services::watchAdd);
        Stub.get("/api/watch/list", r -> watchList(r.user));
        Stub.post("/api/watch/remove", Services::watchRemove);
        Stub.get("/api/support/thread", r -> thread(r.user));
        Stub.post("/api/support/send", Services::send);
        Stub.post("/api/support/read", r -> { readUpTo.put(r.user.id, msgSeq); return null; });
        Stub.get("/api/announcements", r -> announcements());
        Growth.routes();
    }

    static void seed() {
        watches.clear();
        threads.clear();
        readUpTo.clear();
        notices.clear();
        watchSeq = 0;
        msgSeq = 0;
        long now = Stub.now();
        for (String[] t : Seed.TURNOVER) {
            Db.byEmail(t[0]).turnover.add(new long[] {now - Long.parseLong(t[2]) * DAY, e8(t[1])});
        }
        for (int i = 0; i < Seed.ANNOUNCEMENTS.length; i++) {
            String[] a = Seed.ANNOUNCEMENTS[i];
            notices.add(Stub.obj("id", i + 1, "title", a[0], "body", a[1], "pinned", "1".equals(a[2]),
                    "createdAt", now - Long.parseLong(a[3]) * 3600_000L));
        }
        notices.sort((x, y) -> x.optBoolean("pinned") != y.optBoolean("pinned") ? (x.optBoolean("pinned") ? -1 : 1)
                : Long.compare(y.optLong("createdAt"), x.optLong("createdAt")));
    }

    static long e8(String usdt) { return new BigDecimal(usdt).movePointRight(8).longValueExact(); }

    // ===== 费率等级 =====
    static JSONObject vip(Db.User u) {
        long vol = Db.volume30d(u);
        String[] t = Db.tier(u);
        int level = Integer.parseInt(t[0]);
        JSONArray tiers = new JSONArray();
        for (String[] row : Seed.VIP_TIERS) {
            tiers.put(Stub.obj("level", Integer.parseInt(row[0]), "name", row[1], "minVolume", row[2],
                    "makerPct", row[3], "takerPct", row[4]));
        }
        // 最高一档没有 next
        JSONObject next = null;
        if (level + 1 < Seed.VIP_TIERS.length) {
            String[] n = Seed.VIP_TIERS[level + 1];
            next = Stub.obj("level", level + 1, "name", n[1], "need", Stub.dec(e8(n[2]) - vol));
        }
        return Stub.obj("level", level, "levelName", t[1], "volume30d", Stub.dec(vol), "makerPct", t[3],
                "takerPct", t[4], "rebatePct", t[5], "next", next, "tiers", tiers);
    }

    // ===== 观察钱包 =====
    static String chainLabel(String chain) {
        for (String[] c : CHAINS) if (c[0].equals(chain)) return c[1];
        return null;
    }

    /** EVM 地址不分大小写，TRON 地址区分 */
    static boolean sameAddr(String chain, String a, String b) {
        return "TRON".equals(chain) ? a.equals(b) : a.equalsIgnoreCase(b);
    }

    static Object watchAdd(Req r) {
        String chain = r.str("chain").toUpperCase(), addr = r.str("address"), label = r.str("label");
        if (chainLabel(chain) == null) throw new Fail("BAD_CHAIN", "暂不支持该链");
        boolean ok = "TRON".equals(chain) ? addr.matches("T[1-9A-HJ-NP-Za-km-z]{33}") : addr.matches("0x[0-9a-fA-F]{40}");
        if (!ok) throw new Fail("BAD_ADDRESS", "TRON".equals(chain) ? "地址格式不对：波场地址以 T 开头，共 34 位"
                : "地址格式不对：应为 0x 开头的 42 位地址");
        if (label.length() > 30) throw new Fail("BAD_PARAM", "备注最多 30 字");
        int n = 0;
        for (Watch w : watches) {
            if (w.user != r.user.id) continue;
            if (w.chain.equals(chain) && sameAddr(chain, w.address, addr)) throw new Fail("ALREADY_EXISTS", "这个地址已经在观察列表里了");
            n++;
        }
        if (n >= WATCH_LIMIT) throw new Fail("LIMIT_REACHED", "最多添加 " + WATCH_LIMIT + " 个观察地址");
        Watch w = new Watch();
        w.id = ++watchSeq;
        w.user = r.user.id;
        w.chain = chain;
        w.address = addr;
        w.label = label;
        watches.add(w);
        return null;
    }

    static JSONObject watchList(Db.User u) {
        JSONArray items = new JSONArray();
        for (Watch w : watches) {
            if (w.user != u.id) continue;
            JSONArray coins = new JSONArray();
            for (String[] c : Seed.CHAIN) {
                if (c[0].equals(w.chain) && sameAddr(w.chain, c[1], w.address)) {
                    coins.put(Stub.obj("asset", c[2], "units", c[3], "dec", Integer.parseInt(c[4])));
                }
            }
            items.put(Stub.obj("id", w.id, "label", w.label, "address", w.address, "chain", w.chain,
                    "chainLabel", chainLabel(w.chain), "items", coins));
        }
        return Stub.obj("items", items);
    }

    static Object watchRemove(Req r) {
        int id = r.body.optInt("id");
        if (!watches.removeIf(w -> w.id == id && w.user == r.user.id)) throw new Fail("NOT_FOUND", "观察地址不存在");
        return null;
    }

    // ===== 客服 =====
    /** 该用户的会话；第一次打开时带上开场的系统与客服消息 */
    static List<Msg> msgs(Db.User u) {
        return threads.computeIfAbsent(u.id, k -> {
            List<Msg> l = new ArrayList<>();
            for (String[] w : Seed.SUPPORT_WELCOME) l.add(msg(w[0], w[1]));
            return l;
        });
    }

    static Msg msg(String sender, String body) {
        Msg m = new Msg();
        m.id = ++msgSeq;
        m.at = Stub.now();
        m.sender = sender;
        m.body = body;
        return m;
    }

    static JSONObject thread(Db.User u) {
        long read = readUpTo.getOrDefault(u.id, 0L);
        int unread = 0;
        JSONArray a = new JSONArray();
        for (Msg m : msgs(u)) {
            if (!"user".equals(m.sender) && m.id > read) unread++;
            a.put(Stub.obj("id", m.id, "sender", m.sender, "body", m.body, "created_at", m.at));
        }
        return Stub.obj("thread", Stub.obj("status", "open", "unread", unread), "messages", a);
    }

    static Object send(Req r) {
        String body = r.str("body");
        if (body.isEmpty()) throw new Fail("BAD_PARAM", "请输入要咨询的问题");
        if (body.length() > 1000) throw new Fail("BAD_PARAM", "单条消息最多 1000 字");
        msgs(r.user).add(msg("user", body));
        return null;
    }

    // ===== 公告：置顶在前，其余新的在前 =====
    static JSONObject announcements() {
        return Stub.obj("items", new JSONArray(notices));
    }
}
