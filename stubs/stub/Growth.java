// Stand-in for the exchange backend: growth and activities — daily check-in with a 7-day ladder, tasks whose
// progress comes from the user's real state (KYC, phone, ledger, spot turnover), the weekly turnover contest,
// activities with joinable promos, and the user's credited rewards. Not the real service.
package stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Growth {

    static final long HOUR = 3600_000L, DAY = 24 * HOUR, TZ = 8 * HOUR;
    /** 奖励在流水里的类型 */
    static final String REWARD = "reward";

    /** 一个人的签到：上次签到的日子（UTC+8 的纪元日）、连续天数、累计次数与奖励 (e8) */
    public static final class Sign {
        public long lastDay = Long.MIN_VALUE, total;
        public int streak, count;
    }

    public static final Map<Long, Sign> signs = new LinkedHashMap<>();
    /** 用户 → 已领奖的任务 code */
    public static final Map<Long, Set<String>> claimed = new LinkedHashMap<>();
    /** 用户 → 活动 id → {报名时间, 已发奖 0/1} */
    public static final Map<Long, Map<Integer, long[]>> joined = new LinkedHashMap<>();
    /** 活动 id → {开始, 结束 (≤0 长期)}，ms */
    private static final Map<Integer, long[]> windows = new LinkedHashMap<>();

    static void routes() {
        Stub.onReset(Growth::seed);
        Stub.get("/api/growth/overview", r -> overview(r.user));
        Stub.post("/api/growth/checkin", r -> checkin(r.user));
        Stub.post("/api/growth/claim", r -> claim(r.user, r.str("code")));
        Stub.get("/api/activities", r -> activities(r.user));
        Stub.post("/api/activities/join", r -> join(r.user, r.body.optInt("id")));
        Stub.get("/api/activities/mine", r -> mine(r.user, r.q("limit")));
    }

    static void seed() {
        signs.clear();
        claimed.clear();
        joined.clear();
        windows.clear();
        long now = Stub.now();
        for (String[] p : Seed.PROMOS) {
            long end = Long.parseLong(p[5]);
            windows.put(Integer.valueOf(p[0]), new long[] {now + Long.parseLong(p[4]) * HOUR, end == 0 ? 0 : now + end * HOUR});
        }
    }

    static long today() { return Math.floorDiv(Stub.now() + TZ, DAY); }

    static Sign sign(Db.User u) { return signs.computeIfAbsent(u.id, k -> new Sign()); }

    /** 还算数的连续天数：昨天或今天签过才接得上 */
    static int streak(Sign s) { return s.lastDay >= today() - 1 ? s.streak : 0; }

    static long ladder(int day) { return Services.e8(Seed.CHECKIN_LADDER[day % Seed.CHECKIN_LADDER.length]); }

    // ===== 签到与任务 =====
    static JSONObject overview(Db.User u) {
        Sign s = sign(u);
        int streak = streak(s);
        JSONArray lad = new JSONArray();
        for (int i = 0; i < Seed.CHECKIN_LADDER.length; i++) lad.put(Stub.obj("day", i + 1, "rewardUnits", ladder(i)));
        JSONObject checkin = Stub.obj("signedToday", s.lastDay == today(), "streak", streak, "nextReward", ladder(streak),
                "totalReward", s.total, "totalCount", s.count, "ladder", lad);
        JSONArray tasks = new JSONArray();
        Set<String> got = claimed.getOrDefault(u.id, new HashSet<>());
        for (String[] t : Seed.TASKS) {
            int need = Integer.parseInt(t[4]), prog = Math.min(need, progress(u, t[0]));
            boolean done = got.contains(t[0]);
            tasks.put(Stub.obj("code", t[0], "name", t[1], "desc", t[2], "reward", Services.e8(t[3]), "progress", prog,
                    "need", need, "claimed", done, "claimable", !done && prog >= need));
        }
        return Stub.obj("checkin", checkin, "tasks", tasks, "contest", contest(u));
    }

    /** 任务进度，取自账户的真实状态 */
    static int progress(Db.User u, String code) {
        switch (code) {
            case "kyc": return u.kycStatus.isEmpty() || "none".equals(u.kycStatus) || "pending".equals(u.kycStatus) ? 0 : 1;
            case "phone": return u.phoneVerified ? 1 : 0;
            case "deposit": return has(u, "deposit") ? 1 : 0;
            case "trade": return has(u, "trade") || !u.turnover.isEmpty() ? 1 : 0;
            case "streak7": return streak(sign(u));
            default: return 0;
        }
    }

    static boolean has(Db.User u, String type) {
        for (Db.Entry e : Db.ledger.getOrDefault(u.id, new ArrayList<>())) if (type.equals(e.type) && e.change > 0) return true;
        return false;
    }

    static JSONObject checkin(Db.User u) {
        Sign s = sign(u);
        if (s.lastDay == today()) throw new Fail("ALREADY_SIGNED", "今天已经签到过了，明天再来");
        int day = streak(s);
        long reward = ladder(day);
        s.streak = day + 1;
        s.lastDay = today();
        s.count++;
        s.total += reward;
        Db.credit(u, "USDT", reward, REWARD, "每日签到 第 " + s.streak + " 天");
        return Stub.obj("reward", reward);
    }

    static Object claim(Db.User u, String code) {
        for (String[] t : Seed.TASKS) {
            if (!t[0].equals(code)) continue;
            Set<String> got = claimed.computeIfAbsent(u.id, k -> new HashSet<>());
            if (got.contains(code)) throw new Fail("ALREADY_CLAIMED", "奖励已领取过");
            if (progress(u, code) < Integer.parseInt(t[4])) throw new Fail("NOT_CLAIMABLE", "任务还没完成，完成后再来领取");
            got.add(code);
            long reward = Services.e8(t[3]);
            Db.credit(u, "USDT", reward, REWARD, "任务奖励：" + t[1]);
            return null;
        }
        throw new Fail("NOT_FOUND", "任务不存在");
    }

    /** 本周（周一 00:00 UTC+8 起）的现货成交额排名 */
    static JSONObject contest(Db.User me) {
        long day = today(), since = (day - Math.floorMod(day + 3, 7)) * DAY - TZ;
        List<Object[]> rows = new ArrayList<>();
        for (Db.User u : Db.users.values()) {
            long v = 0;
            for (long[] t : u.turnover) if (t[0] >= since) v += t[1];
            if (v > 0) rows.add(new Object[] {u, v});
        }
        rows.sort((a, b) -> Long.compare((Long) b[1], (Long) a[1]));
        JSONArray items = new JSONArray();
        JSONObject mine = null;
        for (int i = 0; i < rows.size(); i++) {
            Db.User u = (Db.User) rows.get(i)[0];
            long v = (Long) rows.get(i)[1];
            items.put(Stub.obj("rank", i + 1, "nickname", u.nickname, "uid", u.uid, "vol", v, "me", u == me));
            if (u == me) mine = Stub.obj("rank", i + 1, "vol", v);
        }
        // 本周没成交就不带 me
        return Stub.obj("me", mine, "items", items, "prizeNote", Seed.CONTEST_NOTE);
    }

    // ===== 活动 =====
    static String state(int id) {
        long[] w = windows.get(id);
        long now = Stub.now();
        if (now < w[0]) return "upcoming";
        return w[1] <= 0 || now < w[1] ? "running" : "ended";
    }

    static String[] promo(int id) {
        for (String[] p : Seed.PROMOS) if (Integer.parseInt(p[0]) == id) return p;
        return null;
    }

    static JSONObject activities(Db.User u) {
        settle(u);
        JSONArray builtin = new JSONArray(), promos = new JSONArray();
        for (String[] b : Seed.BUILTIN) {
            builtin.put(Stub.obj("title", b[0], "subtitle", b[1], "badge", b[2], "rewardDesc", b[3], "cta", b[4]));
        }
        Map<Integer, long[]> mine = joined.getOrDefault(u.id, new LinkedHashMap<>());
        for (String[] p : Seed.PROMOS) {
            int id = Integer.parseInt(p[0]);
            long[] w = windows.get(id);
            promos.put(Stub.obj("id", id, "title", p[1], "badge", p[2], "subtitle", p[3], "state", state(id),
                    "joined", mine.containsKey(id), "startAt", w[0], "endAt", w[1], "rewardDesc", p[6], "rules", p[7]));
        }
        return Stub.obj("builtin", builtin, "promos", promos);
    }

    static Object join(Db.User u, int id) {
        if (!windows.containsKey(id)) throw new Fail("NOT_FOUND", "活动不存在");
        if (!"running".equals(state(id))) throw new Fail("NOT_RUNNING", "upcoming".equals(state(id)) ? "活动还没开始" : "活动已结束");
        Map<Integer, long[]> mine = joined.computeIfAbsent(u.id, k -> new LinkedHashMap<>());
        if (mine.containsKey(id)) throw new Fail("ALREADY_JOINED", "已经报名过了");
        mine.put(id, new long[] {Stub.now(), 0});
        settle(u);
        return null;
    }

    /** 报名后的现货成交额达到门槛的活动，发一次奖励 */
    static void settle(Db.User u) {
        for (Map.Entry<Integer, long[]> e : joined.getOrDefault(u.id, new LinkedHashMap<>()).entrySet()) {
            long[] j = e.getValue();
            if (j[1] != 0) continue;
            String[] p = promo(e.getKey());
            long end = windows.get(e.getKey())[1], v = 0;
            for (long[] t : u.turnover) if (t[0] >= j[0] && (end <= 0 || t[0] < end)) v += t[1];
            if (v < Services.e8(p[9])) continue;
            j[1] = 1;
            Db.credit(u, "USDT", Services.e8(p[8]), REWARD, "活动奖励：" + p[1]);
        }
    }

    /** 已到账的奖励（签到、任务、活动），新的在前；金额是 USDT 普通数字 */
    static JSONObject mine(Db.User u, String limit) {
        settle(u);
        int n;
        try {
            n = Math.max(1, Math.min(50, Integer.parseInt(limit)));
        } catch (NumberFormatException e) {
            n = 10;
        }
        List<Db.Entry> all = Db.ledger.getOrDefault(u.id, new ArrayList<>());
        JSONArray list = new JSONArray();
        long total = 0;
        for (int i = all.size() - 1; i >= 0; i--) {
            Db.Entry e = all.get(i);
            if (!REWARD.equals(e.type)) continue;
            total += e.change;
            if (list.length() < n) list.put(Stub.obj("title", e.memo, "amount", usdt(e.change)));
        }
        return Stub.obj("total", usdt(total), "list", list);
    }

    static double usdt(long e8) { return BigDecimal.valueOf(e8, 8).doubleValue(); }
}
