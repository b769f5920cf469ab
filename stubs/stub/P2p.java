// Stand-in for the exchange backend: P2P (CNY ↔ USDT) setup — overview, ad lists, trade password, payment
// methods with the staff's review, merchant apply/quit with its deposit and cooldown, my ads with their frozen
// USDT. Orders, chat and bills are in P2pOrders. Not the real service. Amounts are e8 longs inside and
// decimal strings outside; CNY (prices, limits, order sums) is kept to the cent.
package stub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class P2p {

    static final String USDT = "USDT";
    static final long E8 = 100_000_000L, CENT = 1_000_000L, HOUR = 3600_000L;
    static final String[] KINDS = {"bank", "alipay", "wechat"}, LABELS = {"银行卡", "支付宝", "微信"};

    /** 收款方式：审核通过（approved）才可用于广告与订单 */
    public static final class Paymethod {
        public int id;
        public Db.User user;
        public String kind, accountName, accountNo, bankName, qrUrl = "", status = "pending", rejectReason = "";

        String kindText() { return LABELS[kindIndex(kind)]; }

        JSONObject json() {
            return Stub.obj("id", id, "kind", kind, "kindText", kindText(), "status", status,
                    "statusText", "approved".equals(status) ? "已通过" : "rejected".equals(status) ? "未通过" : "审核中",
                    "accountName", accountName, "accountNo", accountNo, "bankName", bankName, "qrUrl", qrUrl,
                    "rejectReason", rejectReason);
        }
    }

    /** 商家：pending → approved → quitting（冷却）→ quit；deposit 为冻结中的保证金 */
    public static final class Merchant {
        public Db.User user;
        public String status, nickname, intro = "", rejectReason = "";
        public long deposit, quitAt;
        /** 播种前的历史成交：笔数、完成笔数、平均放币秒数 */
        public int pastOrders, pastComplete;
        public long pastReleaseSecs;
    }

    /** 广告：side sell = 卖单（remain 为冻结在广告里的 USDT），buy = 求购单（remain 为还需数量，不冻结）；bot = 机器人广告，App 不给在线下单 */
    public static final class Ad {
        public String aid, side, terms = "", status = "online";
        public Db.User user;
        public long price, amount, remain, minCny, maxCny, createdAt;
        public int payLimitMin;
        public boolean bot;
        public final List<Integer> paymethods = new ArrayList<>();
    }

    public static final List<Paymethod> paymethods = new ArrayList<>();
    public static final Map<Long, Merchant> merchants = new LinkedHashMap<>();
    public static final Map<String, Ad> ads = new LinkedHashMap<>();
    private static int pmSeq, adSeq;

    static void routes() {
        Stub.onReset(P2p::seed);
        Stub.pub("GET", "/api/p2p/overview", r -> overview());
        Stub.pub("GET", "/api/p2p/ads", P2p::list);
        Stub.get("/api/p2p/ad", P2p::adDetail);
        Stub.get("/api/p2p/me", P2p::me);
        Stub.post("/api/p2p/trade-password", P2p::tradePassword);
        Stub.post("/api/p2p/paymethod/add", P2p::addPaymethod);
        Stub.post("/api/p2p/paymethod/delete", P2p::deletePaymethod);
        Stub.post("/api/p2p/merchant/apply", P2p::apply);
        Stub.post("/api/p2p/merchant/quit", P2p::quit);
        Stub.post("/api/p2p/merchant/quit/cancel", P2p::quitCancel);
        Stub.get("/api/p2p/ad/mine", P2p::myAds);
        Stub.post("/api/p2p/ad/create", P2p::create);
        Stub.post("/api/p2p/ad/update", P2p::update);
        Stub.post("/api/p2p/ad/status", P2p::status);
        P2pOrders.routes();
        Stub.every(1000, P2p::sweep);
    }

    static void seed() {
        paymethods.clear();
        merchants.clear();
        ads.clear();
        pmSeq = 0;
        adSeq = 1000;
        for (String email : Seed.MERCHANTS) {
            Merchant m = new Merchant();
            m.user = Db.byEmail(email);
            m.status = "approved";
            m.nickname = m.user.nickname;
            m.deposit = e8(Seed.P2P_DEPOSIT);
            Db.freeze(m.user, USDT, m.deposit, "p2p_deposit", "商家保证金冻结");
            merchants.put(m.user.id, m);
        }
        for (String[] h : Seed.MERCHANT_HISTORY) {
            Merchant m = merchants.get(Db.byEmail(h[0]).id);
            m.pastOrders = Integer.parseInt(h[1]);
            m.pastComplete = Integer.parseInt(h[2]);
            m.pastReleaseSecs = Long.parseLong(h[3]);
        }
        for (String[] p : Seed.PAYMETHODS) {
            Paymethod pm = newPaymethod(Db.byEmail(p[0]), p[1], p[2], p[3], p[4]);
            pm.status = "approved";
        }
        for (String[] a : Seed.ADS) {
            Ad ad = newAd(Db.byEmail(a[0]), a[1], cents(e8(a[2])), e8(a[3]), cents(e8(a[4])), cents(e8(a[5])), Integer.parseInt(a[6]));
            for (Paymethod pm : paymethods) if (pm.user == ad.user && a[7].contains(pm.kind)) ad.paymethods.add(pm.id);
            ad.bot = "bot".equals(a[8]);
            if ("sell".equals(ad.side)) Db.freeze(ad.user, USDT, ad.amount, "p2p_ad", "广告冻结 " + ad.aid);
        }
    }

    // ===== 数字 =====
    static long e8(String s) { return new BigDecimal(s.trim()).movePointRight(8).setScale(0, RoundingMode.DOWN).longValueExact(); }

    /** e8 截到分 */
    static long cents(long e8) { return e8 - e8 % CENT; }

    /** a × b（都是 e8），截断 */
    static long mul(long a, long b) { return BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(b)).divide(BigDecimal.valueOf(E8), 0, RoundingMode.DOWN).longValueExact(); }

    /** a ÷ b（都是 e8），截到 1e-8 */
    static long div(long a, long b) { return BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(E8)).divide(BigDecimal.valueOf(b), 0, RoundingMode.DOWN).longValueExact(); }

    /** 人民币金额 / 单价：两位小数 */
    static String cny(long e8) { return BigDecimal.valueOf(e8, 8).setScale(2, RoundingMode.DOWN).toPlainString(); }

    static int kindIndex(String kind) {
        for (int i = 0; i < KINDS.length; i++) if (KINDS[i].equals(kind)) return i;
        return -1;
    }

    // ===== 规则 =====
    static JSONObject rules() {
        return Stub.obj("sellLockHours", Seed.P2P_SELL_LOCK_HOURS, "depositCooldownHours", Seed.P2P_DEPOSIT_COOLDOWN_HOURS);
    }

    /** 新账号卖币锁定还剩多少毫秒（0 = 不锁） */
    static long sellLockMs(Db.User u) { return Math.max(0, u.createdAt + Seed.P2P_SELL_LOCK_HOURS * HOUR - Stub.now()); }

    static void checkSellLock(Db.User u) {
        long ms = sellLockMs(u);
        if (ms > 0) throw new Fail("P2P_SELL_LOCKED", "新注册账号满 " + Seed.P2P_SELL_LOCK_HOURS + " 小时才能卖出 USDT，还需约 " + ((ms + HOUR - 1) / HOUR) + " 小时");
    }

    static boolean approvedMerchant(Db.User u) {
        Merchant m = merchants.get(u.id);
        return m != null && "approved".equals(m.status);
    }

    static List<Paymethod> approvedOf(Db.User u) {
        List<Paymethod> out = new ArrayList<>();
        for (Paymethod pm : paymethods) if (pm.user == u && "approved".equals(pm.status)) out.add(pm);
        return out;
    }

    static Paymethod paymethod(int id) {
        for (Paymethod pm : paymethods) if (pm.id == id) return pm;
        return null;
    }

    /** 退出冷却期满且没有未结订单的商家，解冻保证金 */
    static void sweep() {
        P2pOrders.expire();
        long cool = Seed.P2P_DEPOSIT_COOLDOWN_HOURS * HOUR;
        for (Merchant m : merchants.values()) {
            if (!"quitting".equals(m.status) || Stub.now() < m.quitAt + cool || P2pOrders.hasOpen(m.user)) continue;
            Db.unfreeze(m.user, USDT, m.deposit, "p2p_deposit", "商家保证金解冻");
            m.deposit = 0;
            m.status = "quit";
        }
    }

    // ===== 总览与广告列表 =====
    static Object overview() {
        sweep();
        long dayCny = 0, dayUsdt = 0, since = Stub.now() - 24 * HOUR, best = 0, sum = 0;
        int merchantsN = 0, n = 0;
        for (P2pOrders.Order o : P2pOrders.orders.values()) {
            if (!"completed".equals(o.status) || o.completedAt < since) continue;
            dayCny += o.cny;
            dayUsdt += o.usdt;
        }
        for (Ad a : ads.values()) {
            if (!listed(a)) continue;
            if ("sell".equals(a.side) && (best == 0 || a.price < best)) best = a.price;
            sum += a.price;
            n++;
        }
        for (Merchant m : merchants.values()) if ("approved".equals(m.status)) merchantsN++;
        // 参考价：24 小时成交均价；没有成交时取在线广告的均价
        long ref = dayUsdt > 0 ? div(dayCny, dayUsdt) : n > 0 ? sum / n : 0;
        return Stub.obj("dayCny", cny(dayCny), "dayUsdt", Stub.dec(dayUsdt), "bestPrice", best > 0 ? cny(best) : "",
                "merchants", merchantsN, "refPrice", ref > 0 ? cny(ref) : "", "refSource", dayUsdt > 0 ? "p2p_24h" : "ads",
                "refAt", Stub.now(), "rules", rules(), "feeBps", Seed.P2P_FEE_BPS, "deposit", Seed.P2P_DEPOSIT, "enabled", true);
    }

    /** 这条广告单笔最多能成交的人民币：不超过 maxCny，也不超过剩余数量 */
    static long maxCny(Ad a) { return Math.min(a.maxCny, cents(mul(a.remain, a.price))); }

    static boolean listed(Ad a) { return "online".equals(a.status) && a.remain > 0 && maxCny(a) >= a.minCny; }

    /** 卖单：它带的收款方式；求购单：发布人审核通过的收款方式 */
    static JSONArray payKinds(Ad a) {
        boolean[] has = new boolean[KINDS.length];
        for (Paymethod pm : "sell".equals(a.side) ? adPaymethods(a) : approvedOf(a.user)) has[kindIndex(pm.kind)] = true;
        JSONArray out = new JSONArray();
        for (int i = 0; i < has.length; i++) if (has[i]) out.put(LABELS[i]);
        return out;
    }

    static List<Paymethod> adPaymethods(Ad a) {
        List<Paymethod> out = new ArrayList<>();
        for (int id : a.paymethods) {
            Paymethod pm = paymethod(id);
            if (pm != null && "approved".equals(pm.status)) out.add(pm);
        }
        return out;
    }

    static String name(Db.User u) {
        Merchant m = merchants.get(u.id);
        return m != null && m.nickname != null && !m.nickname.isEmpty() ? m.nickname : u.nickname;
    }

    static JSONObject seller(Db.User u) {
        Merchant m = merchants.get(u.id);
        long[] s = P2pOrders.stats(u);
        long orders = s[0], done = s[1], secs = s[2], timed = s[3];
        if (m != null) {
            orders += m.pastOrders;
            done += m.pastComplete;
            secs += m.pastReleaseSecs * m.pastComplete;
            timed += m.pastComplete;
        }
        return Stub.obj("merchantName", name(u), "certified", approvedMerchant(u), "totalOrders", orders,
                "totalComplete", done, "releaseSecs", timed > 0 ? secs / timed : 0, "uid", u.uid);
    }

    static Object list(Req r) {
        sweep();
        String side = "buy".equals(r.q("side")) ? "buy" : "sell";
        int limit = r.q("limit").matches("\\d{1,3}") ? Integer.parseInt(r.q("limit")) : 30;
        long amount = 0;
        if (!r.q("amount").isEmpty()) {
            try {
                amount = cents(e8(r.q("amount")));
            } catch (Exception e) {
                throw new Fail("BAD_PARAM", "金额格式不正确");
            }
        }
        int kind = -1;
        for (int i = 0; i < LABELS.length; i++) if (LABELS[i].equals(r.q("kind")) || KINDS[i].equals(r.q("kind"))) kind = i;
        List<Ad> hit = new ArrayList<>();
        for (Ad a : ads.values()) {
            if (!side.equals(a.side) || !listed(a)) continue;
            if (amount > 0 && (amount < a.minCny || amount > maxCny(a))) continue;
            if (kind >= 0 && !payKinds(a).toString().contains("\"" + LABELS[kind] + "\"")) continue;
            hit.add(a);
        }
        // 最优价在前：卖单低价优先，求购单高价优先；同价先发布的在前
        Comparator<Ad> byPrice = Comparator.comparingLong(a -> a.price);
        hit.sort(("sell".equals(side) ? byPrice : byPrice.reversed()).thenComparingLong(a -> a.createdAt));
        JSONArray out = new JSONArray();
        for (Ad a : hit.subList(0, Math.min(limit, hit.size()))) {
            out.put(Stub.obj("aid", a.aid, "side", a.side, "price", cny(a.price), "remain", Stub.dec(a.remain),
                    "minCny", cny(a.minCny), "maxCny", cny(maxCny(a)), "payLimitMin", a.payLimitMin,
                    "payKinds", payKinds(a), "isBot", a.bot, "seller", seller(a.user)));
        }
        return out;
    }

    static Object adDetail(Req r) {
        Ad a = ads.get(r.q("id"));
        if (a == null) throw new Fail("P2P_AD_GONE", "广告不存在或已下架");
        JSONArray pms = new JSONArray();
        for (Paymethod pm : adPaymethods(a)) pms.put(Stub.obj("id", pm.id, "kindText", pm.kindText(), "bankName", pm.bankName));
        return Stub.obj("paymethods", pms);
    }

    // ===== 我的 P2P 资料、交易密码、收款方式 =====
    static Object me(Req r) {
        sweep();
        Db.User u = r.user;
        JSONArray pms = new JSONArray();
        for (Paymethod pm : paymethods) if (pm.user == u) pms.put(pm.json());
        Merchant m = merchants.get(u.id);
        Object mj = JSONObject.NULL;
        if (m != null) {
            long cd = Math.max(0, m.quitAt + Seed.P2P_DEPOSIT_COOLDOWN_HOURS * HOUR - Stub.now()) / 1000;
            long[] s = P2pOrders.stats(u);
            mj = Stub.obj("status", m.status, "nickname", m.nickname, "totalComplete", s[1] + m.pastComplete,
                    "totalOrders", s[0] + m.pastOrders, "cooldownRemainSec", "quitting".equals(m.status) ? cd : 0,
                    "rejectReason", m.rejectReason);
        }
        long lock = sellLockMs(u);
        return Stub.obj("tradePwdSet", !u.tradePin.isEmpty(), "phoneVerified", u.phoneVerified,
                "approvedPaymethods", approvedOf(u).size(), "deposit", Seed.P2P_DEPOSIT,
                "usdtAvailable", Stub.dec(Db.bal(u, USDT)[0]), "feeBps", Seed.P2P_FEE_BPS,
                "sellLock", Stub.obj("locked", lock > 0, "hours", Seed.P2P_SELL_LOCK_HOURS, "remainSec", lock / 1000),
                "rules", rules(), "merchant", mj, "paymethods", pms);
    }

    /** 6 位相同或连续递增/递减 */
    static boolean weakPin(String pin) {
        boolean same = true, up = true, down = true;
        for (int i = 1; i < pin.length(); i++) {
            int d = pin.charAt(i) - pin.charAt(i - 1);
            same &= d == 0;
            up &= d == 1;
            down &= d == -1;
        }
        return same || up || down;
    }

    static Object tradePassword(Req r) {
        Db.User u = r.user;
        if (!u.password.equals(r.str("password"))) throw new Fail("BAD_PASSWORD", "登录密码错误");
        String pin = r.str("pin");
        if (!pin.matches("\\d{6}")) throw new Fail("BAD_PIN", "交易密码需为 6 位数字");
        if (weakPin(pin)) throw new Fail("WEAK_PIN", "交易密码不能 6 位相同，也不能是连续递增/递减的数字");
        if (!u.tradePin.isEmpty()) {
            if (r.str("oldPin").isEmpty()) throw new Fail("OLD_PIN_REQUIRED", "已设置过交易密码，请输入原交易密码");
            Db.checkPin(u, r.str("oldPin"));
        }
        u.tradePin = pin;
        return null;
    }

    public static Paymethod newPaymethod(Db.User u, String kind, String name, String no, String bank) {
        Paymethod pm = new Paymethod();
        pm.id = ++pmSeq;
        pm.user = u;
        pm.kind = kind;
        pm.accountName = name;
        pm.accountNo = no;
        pm.bankName = bank;
        paymethods.add(pm);
        return pm;
    }

    static Object addPaymethod(Req r) {
        String kind = r.str("kind"), name = r.str("accountName"), no = r.str("accountNo"), bank = r.str("bankName");
        if (kindIndex(kind) < 0) throw new Fail("BAD_PARAM", "收款方式类型无效");
        if (name.length() < 2) throw new Fail("BAD_PARAM", "请填写开户人姓名");
        if (no.isEmpty()) throw new Fail("BAD_PARAM", "请填写收款账号");
        if ("bank".equals(kind) && !no.matches("\\d{10,25}")) throw new Fail("BAD_PARAM", "银行卡号应为 10-25 位数字");
        if ("bank".equals(kind) && bank.isEmpty()) throw new Fail("BAD_PARAM", "请填写开户银行");
        Paymethod pm = newPaymethod(r.user, kind, name, no, "bank".equals(kind) ? bank : "");
        if (!r.str("qr").isEmpty()) pm.qrUrl = Stub.upload(r.str("qr"));
        Stub.review(() -> { if ("pending".equals(pm.status)) pm.status = "approved"; });
        return Stub.obj("id", pm.id);
    }

    static Object deletePaymethod(Req r) {
        Paymethod pm = paymethod(r.body.optInt("id"));
        if (pm == null || pm.user != r.user) throw new Fail("NOT_FOUND", "收款方式不存在", 404);
        if (P2pOrders.openWith(pm)) throw new Fail("P2P_PM_IN_USE", "该收款方式有未完成的订单，暂不能删除");
        paymethods.remove(pm);
        for (Ad a : ads.values()) a.paymethods.remove(Integer.valueOf(pm.id));
        return null;
    }

    // ===== 商家 =====
    static Object apply(Req r) {
        Db.User u = r.user;
        Merchant m = merchants.get(u.id);
        if (m != null && !"quit".equals(m.status) && !"rejected".equals(m.status)) throw new Fail("P2P_MERCHANT_STATE", "你已是商家或申请正在审核中");
        String nick = r.str("nickname");
        if (nick.isEmpty() || nick.length() > 20) throw new Fail("BAD_PARAM", "商家名称需为 1-20 个字");
        if (u.tradePin.isEmpty() || !u.phoneVerified || approvedOf(u).isEmpty()) {
            throw new Fail("P2P_MERCHANT_REQ", "请先满足入驻条件：设置交易密码、验证手机号、至少 1 个收款方式审核通过");
        }
        long dep = e8(Seed.P2P_DEPOSIT);
        Db.freeze(u, USDT, dep, "p2p_deposit", "商家保证金冻结");
        if (m == null) {
            m = new Merchant();
            m.user = u;
            merchants.put(u.id, m);
        }
        Merchant mm = m;
        m.status = "pending";
        m.nickname = nick;
        m.intro = r.str("intro");
        m.rejectReason = "";
        m.deposit = dep;
        Stub.review(() -> { if (merchants.get(u.id) == mm && "pending".equals(mm.status)) mm.status = "approved"; });
        return null;
    }

    static Object quit(Req r) {
        Db.User u = r.user;
        Merchant m = merchants.get(u.id);
        String st = m == null ? "" : m.status;
        if ("pending".equals(st)) {
            Db.unfreeze(u, USDT, m.deposit, "p2p_deposit", "撤回商家申请，保证金解冻");
            merchants.remove(u.id);
        } else if ("approved".equals(st)) {
            m.status = "quitting";
            m.quitAt = Stub.now();
            for (Ad a : ads.values()) if (a.user == u) offline(a);
        } else {
            throw new Fail("P2P_MERCHANT_STATE", "当前状态不能退出商家");
        }
        return null;
    }

    static Object quitCancel(Req r) {
        Merchant m = merchants.get(r.user.id);
        if (m == null || !"quitting".equals(m.status)) throw new Fail("P2P_MERCHANT_STATE", "当前不在退出冷却中");
        m.status = "approved";
        m.quitAt = 0;
        return null;
    }

    // ===== 我的广告 =====
    static Ad newAd(Db.User u, String side, long price, long amount, long min, long max, int payLimitMin) {
        Ad a = new Ad();
        a.aid = "AD" + (++adSeq);
        a.user = u;
        a.side = side;
        a.price = price;
        a.amount = a.remain = amount;
        a.minCny = min;
        a.maxCny = max;
        a.payLimitMin = payLimitMin;
        a.createdAt = Stub.now() + adSeq; // 同一毫秒内也分先后
        ads.put(a.aid, a);
        return a;
    }

    static Ad mine(Req r) {
        Ad a = ads.get(r.str("aid"));
        if (a == null || a.user != r.user) throw new Fail("NOT_FOUND", "广告不存在", 404);
        return a;
    }

    /** 下架：卖单剩余的 USDT 解冻 */
    static void offline(Ad a) {
        if (!"online".equals(a.status)) return;
        a.status = "offline";
        if ("sell".equals(a.side)) Db.unfreeze(a.user, USDT, a.remain, "p2p_ad", "广告下架解冻 " + a.aid);
    }

    static void needSeller(Db.User u) {
        Merchant m = merchants.get(u.id);
        if (m != null && "quitting".equals(m.status)) throw new Fail("P2P_NOT_MERCHANT", "退出冷却期内不能发布或上架卖单");
        if (!approvedMerchant(u)) throw new Fail("P2P_NOT_MERCHANT", "成为认证商家后才能发布卖单");
        checkSellLock(u);
    }

    static Object create(Req r) {
        Db.User u = r.user;
        String side = r.str("side").isEmpty() ? "sell" : r.str("side");
        if (!"sell".equals(side) && !"buy".equals(side)) throw new Fail("BAD_PARAM", "参数错误");
        long price = cents(r.e8("price")), amount = r.e8("amount");
        if (price <= 0) throw new Fail("BAD_PARAM", "请填写有效单价");
        if (amount < E8) throw new Fail("BAD_PARAM", "数量至少 1 USDT");
        long min = r.str("minCny").isEmpty() ? 10 * E8 : cents(r.e8("minCny"));
        long max = r.str("maxCny").isEmpty() ? cents(mul(amount, price)) : cents(r.e8("maxCny"));
        if (min <= 0 || max < min) throw new Fail("BAD_PARAM", "单笔限额不正确");
        int lim = r.body.has("payLimitMin") ? r.body.optInt("payLimitMin") : 15;
        if (lim < 5 || lim > 120) throw new Fail("BAD_PARAM", "付款时限需在 5-120 分钟之间");
        List<Integer> pms = new ArrayList<>();
        if ("sell".equals(side)) {
            needSeller(u);
            JSONArray ids = r.body.optJSONArray("paymethods");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                Paymethod pm = paymethod(ids.optInt(i));
                if (pm == null || pm.user != u || !"approved".equals(pm.status)) throw new Fail("BAD_PARAM", "收款方式无效");
                pms.add(pm.id);
            }
            if (pms.isEmpty()) throw new Fail("BAD_PARAM", "请选择至少一个审核通过的收款方式");
            Db.freeze(u, USDT, amount, "p2p_ad", "广告冻结");
        }
        Ad a = newAd(u, side, price, amount, min, max, lim);
        a.terms = r.str("terms");
        a.paymethods.addAll(pms);
        return Stub.obj("aid", a.aid);
    }

    static Object update(Req r) {
        Ad a = mine(r);
        long price = cents(r.e8("price"));
        if (price <= 0) throw new Fail("BAD_PARAM", "请填写有效单价");
        a.price = price;
        return null;
    }

    static Object status(Req r) {
        Ad a = mine(r);
        String st = r.str("status");
        if ("offline".equals(st)) {
            offline(a);
        } else if ("online".equals(st)) {
            if ("online".equals(a.status)) return null;
            if ("sell".equals(a.side)) {
                needSeller(a.user);
                Db.freeze(a.user, USDT, a.remain, "p2p_ad", "广告上架冻结 " + a.aid);
            }
            a.status = "online";
        } else {
            throw new Fail("BAD_PARAM", "参数错误");
        }
        return null;
    }

    static Object myAds(Req r) {
        List<Ad> own = new ArrayList<>();
        for (Ad a : ads.values()) if (a.user == r.user) own.add(a);
        own.sort(Comparator.comparingLong((Ad a) -> a.createdAt).reversed());
        JSONArray out = new JSONArray();
        for (Ad a : own) {
            out.put(Stub.obj("aid", a.aid, "side", a.side, "price", cny(a.price), "amount", Stub.dec(a.amount),
                    "remain", Stub.dec(a.remain), "minCny", cny(a.minCny), "maxCny", cny(a.maxCny),
                    "payLimitMin", a.payLimitMin, "status", a.status, "statusText", "online".equals(a.status) ? "在线" : "已下架"));
        }
        return out;
    }
}
