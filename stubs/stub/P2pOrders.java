// Stand-in for the exchange backend: P2P orders — buy from a sell ad or sell into a buy request with the
// seller's USDT held in escrow, pay / release with the trade PIN, cancel, expiry, disputes settled by the
// staff's review, the order chat with images, my orders and bills; every change is pushed to both parties.
// Not the real service.
package stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps every order in one static insertion-ordered map shared by the route handlers and the P2p
 * helpers; each stub reset clears it along with the sequence counter and the dispute delay. Each
 * action finds the order through find, which runs P2p.sweep first and rejects callers who are
 * neither buyer nor seller, checks the status with state, and moves the escrow through Db. It then
 * appends a system message and pushes the new status to both users. Status goes from
 * pending_payment to paid to completed, or from pending_payment to canceled, or from paid to
 * disputed and then to completed or canceled when the queued review runs.
 */
public final class P2pOrders {

    static final String USDT = P2p.USDT;

    public static final class Msg {
        public boolean system;
        public Db.User from;
        public String body, imageUrl = "";
        public long ts;
    }

    /** 一笔订单：usdt 为托管数量，fee 由买家承担（从到账里扣） */
    public static final class Order {
        public String oid, status = "pending_payment", disputeReason = "", disputedBy = "", arbitrateNote = "";
        public P2p.Ad ad;
        public P2p.Paymethod pm;
        public Db.User buyer, seller;
        public long usdt, price, cny, fee, createdAt, expireAt, paidAt, completedAt;
        public int feeBps;
        public boolean expired;
        public final List<Msg> msgs = new ArrayList<>();

        boolean open() { return "pending_payment".equals(status) || "paid".equals(status) || "disputed".equals(status); }

        boolean disputable() { return "paid".equals(status) && Stub.now() >= paidAt + disputeAfterMs; }
    }

    public static final Map<String, Order> orders = new LinkedHashMap<>();
    private static int seq;
    /** 付款后满这么久才可申诉（毫秒），0 = 付款后即可 */
    public static long disputeAfterMs;

    static void routes() {
        Stub.onReset(() -> { orders.clear(); seq = 0; disputeAfterMs = 0; });
        Stub.post("/api/p2p/order", P2pOrders::create);
        Stub.get("/api/p2p/order", r -> json(find(r.q("oid"), r.user), r.user));
        Stub.post("/api/p2p/order/paid", P2pOrders::paid);
        Stub.post("/api/p2p/order/release", P2pOrders::release);
        Stub.post("/api/p2p/order/cancel", P2pOrders::cancel);
        Stub.post("/api/p2p/order/dispute", P2pOrders::dispute);
        Stub.post("/api/p2p/message", P2pOrders::message);
        Stub.get("/api/p2p/orders", P2pOrders::list);
        Stub.get("/api/p2p/bills", P2pOrders::bills);
    }

    // ===== 供 P2p 用 =====
    /** {订单数, 完成数, 放币用时合计（秒）, 计时笔数}：作为卖家的放币用时 */
    static long[] stats(Db.User u) {
        long[] s = new long[4];
        for (Order o : orders.values()) {
            if (o.buyer != u && o.seller != u) continue;
            s[0]++;
            if (!"completed".equals(o.status)) continue;
            s[1]++;
            if (o.seller == u && o.paidAt > 0) {
                s[2] += (o.completedAt - o.paidAt) / 1000;
                s[3]++;
            }
        }
        return s;
    }

    static boolean hasOpen(Db.User u) {
        for (Order o : orders.values()) if ((o.buyer == u || o.seller == u) && o.open()) return true;
        return false;
    }

    static boolean openWith(P2p.Paymethod pm) {
        for (Order o : orders.values()) if (o.pm == pm && o.open()) return true;
        return false;
    }

    /** 付款时限已过的待付款订单自动取消，托管退回 */
    static void expire() {
        for (Order o : orders.values()) {
            if (!"pending_payment".equals(o.status) || Stub.now() < o.expireAt) continue;
            o.expired = true;
            giveBack(o);
            say(o, "买家未在 " + o.ad.payLimitMin + " 分钟内付款，订单已自动取消，托管的 USDT 已退回");
            push(o, "p2p_order");
        }
    }

    // ===== 小工具 =====
    static Order find(String oid, Db.User u) {
        P2p.sweep();
        Order o = orders.get(oid);
        if (o == null || (o.buyer != u && o.seller != u)) throw new Fail("NOT_FOUND", "订单不存在", 404);
        return o;
    }

    static void state(Order o, boolean ok) {
        if (ok) return;
        if (o.expired) throw new Fail("P2P_ORDER_EXPIRED", "订单已超时取消");
        throw new Fail("P2P_ORDER_STATE", "订单状态已变化，请刷新后再试");
    }

    static void say(Order o, String text) {
        Msg m = new Msg();
        m.system = true;
        m.body = text;
        m.ts = Stub.now();
        o.msgs.add(m);
    }

    /** 通知双方：{"op","data":{oid,status}} */
    static void push(Order o, String op) {
        JSONObject msg = Stub.obj("op", op, "data", Stub.obj("oid", o.oid, "status", o.status));
        Stub.pushUser(o.buyer.id, msg);
        Stub.pushUser(o.seller.id, msg);
    }

    /** 取消：托管回到卖单（仍在线时）或卖家可用余额；求购单的还需数量加回 */
    static void giveBack(Order o) {
        o.status = "canceled";
        o.completedAt = Stub.now();
        if ("sell".equals(o.ad.side) && "online".equals(o.ad.status)) {
            o.ad.remain += o.usdt;
            return;
        }
        Db.unfreeze(o.seller, USDT, o.usdt, "p2p_escrow", "P2P 订单取消退回 " + o.oid);
        if ("buy".equals(o.ad.side)) o.ad.remain += o.usdt;
    }

    /** 放币：托管从卖家冻结中扣出，买家到账 usdt − fee */
    static void settle(Order o) {
        Db.spendFrozen(o.seller, USDT, o.usdt, "p2p_sell", "P2P 卖出 " + o.oid);
        Db.credit(o.buyer, USDT, o.usdt - o.fee, "p2p_buy", "P2P 买入 " + o.oid);
        o.status = "completed";
        o.completedAt = Stub.now();
    }

    static String statusText(Order o) {
        switch (o.status) {
            case "pending_payment": return "待付款";
            case "paid": return "已付款，待放币";
            case "completed": return "已完成";
            case "disputed": return "申诉中";
            default: return o.expired ? "已超时取消" : "已取消";
        }
    }

    static JSONObject json(Order o, Db.User u) {
        boolean buyer = o.buyer == u;
        JSONArray msgs = new JSONArray();
        for (Msg m : o.msgs) {
            msgs.put(m.imageUrl.isEmpty() ? Stub.obj("system", m.system, "mine", m.from == u, "body", m.body, "ts", m.ts)
                    : Stub.obj("system", m.system, "mine", m.from == u, "kind", "image", "imageUrl", m.imageUrl, "body", m.body, "ts", m.ts));
        }
        boolean pending = "pending_payment".equals(o.status), paid = "paid".equals(o.status);
        P2p.Paymethod pm = o.pm;
        return Stub.obj("oid", o.oid, "status", o.status, "statusText", statusText(o), "role", buyer ? "buyer" : "seller",
                "usdt", Stub.dec(o.usdt), "price", P2p.cny(o.price), "cny", P2p.cny(o.cny), "fee", Stub.dec(o.fee),
                "receive", Stub.dec(o.usdt - o.fee), "feeBps", o.feeBps,
                "remainSec", pending ? Math.max(0, (o.expireAt - Stub.now() + 999) / 1000) : 0,
                "disputeReason", o.disputeReason, "arbitrateNote", o.arbitrateNote,
                "paymethod", Stub.obj("kind", pm.kind, "kindText", pm.kindText(), "bankName", pm.bankName,
                        "accountName", pm.accountName, "accountNo", pm.accountNo, "qrUrl", pm.qrUrl),
                "can", Stub.obj("pay", buyer && pending, "release", !buyer && paid, "cancel", buyer && pending, "dispute", o.disputable()),
                "messages", msgs, "createdAt", o.createdAt,
                "seller", Stub.obj("merchantName", P2p.name(o.seller)), "buyer", Stub.obj("nickname", o.buyer.nickname));
    }

    // ===== 下单 =====
    static Object create(Req r) {
        P2p.sweep();
        P2p.Ad ad = P2p.ads.get(r.str("adId"));
        if (ad == null || !"online".equals(ad.status)) throw new Fail("P2P_AD_GONE", "广告不存在或已下架");
        long amount = r.e8("sell".equals(ad.side) ? "cny" : "usdt");
        return Stub.obj("oid", place(r.user, ad, amount, r.body.has("paymethodId") ? r.body.optInt("paymethodId") : 0).oid);
    }

    /** 下单：卖单按人民币 amount 买入，求购单按 USDT amount 卖出；pmId 0 = 未指定 */
    public static Order place(Db.User u, P2p.Ad ad, long amount, int pmId) {
        if (ad.user == u) throw new Fail("P2P_SELF", "不能和自己的广告交易");
        Order o = new Order();
        o.ad = ad;
        o.price = ad.price;
        if ("sell".equals(ad.side)) {
            // 我买：从卖单里买，按人民币金额下单
            if (!u.phoneVerified) throw new Fail("P2P_PHONE_REQUIRED", "请先绑定并验证手机号");
            if (u.tradePin.isEmpty()) throw new Fail("TRADE_PWD_REQUIRED", "请先设置交易密码");
            o.buyer = u;
            o.seller = ad.user;
            o.cny = P2p.cents(amount);
            o.usdt = o.cny > 0 ? P2p.div(o.cny, ad.price) : 0;
            List<P2p.Paymethod> pms = P2p.adPaymethods(ad);
            if (pms.isEmpty()) throw new Fail("P2P_NO_PAYMETHOD", "该广告暂无可用的收款方式");
            o.pm = pms.get(0);
            if (pmId != 0) {
                o.pm = null;
                for (P2p.Paymethod pm : pms) if (pm.id == pmId) o.pm = pm;
                if (o.pm == null) throw new Fail("BAD_PARAM", "请选择该广告支持的收款方式");
            }
        } else {
            // 我卖：卖给求购单，按 USDT 数量下单，收款到自己的账户
            if (u.tradePin.isEmpty()) throw new Fail("TRADE_PWD_REQUIRED", "请先设置交易密码");
            P2p.checkSellLock(u);
            o.buyer = ad.user;
            o.seller = u;
            o.usdt = amount;
            o.cny = P2p.cents(P2p.mul(o.usdt, ad.price));
            o.pm = P2p.paymethod(pmId);
            if (o.pm == null || o.pm.user != u || !"approved".equals(o.pm.status)) throw new Fail("BAD_PARAM", "请选择审核通过的收款方式");
        }
        if (o.usdt <= 0 || o.cny <= 0) throw new Fail("BAD_PARAM", "请输入有效金额");
        if (o.cny < ad.minCny) throw new Fail("P2P_LIMIT", "单笔最低 ¥" + P2p.cny(ad.minCny));
        if (o.cny > ad.maxCny) throw new Fail("P2P_LIMIT", "单笔最高 ¥" + P2p.cny(ad.maxCny));
        if (o.usdt > ad.remain) throw new Fail("P2P_AMOUNT", "超过广告剩余的 " + Stub.dec(ad.remain) + " USDT");
        // 托管：卖单的 USDT 早已冻结，记到订单名下；卖给求购单时现在冻结卖家的 USDT
        o.oid = "P" + (Stub.now() / 1000 % 100_000_000L) + String.format("%04d", seq + 1);
        if ("buy".equals(ad.side)) Db.freeze(u, USDT, o.usdt, "p2p_escrow", "P2P 订单托管 " + o.oid);
        seq++;
        ad.remain -= o.usdt;
        o.feeBps = Seed.P2P_FEE_BPS;
        o.fee = Math.round(o.usdt * (double) o.feeBps / 10000.0);
        o.createdAt = Stub.now();
        o.expireAt = o.createdAt + ad.payLimitMin * 60_000L;
        orders.put(o.oid, o);
        say(o, "订单已创建，卖家的 " + Stub.dec(o.usdt) + " USDT 已由平台托管；买家请在 " + ad.payLimitMin + " 分钟内付款 ¥" + P2p.cny(o.cny));
        push(o, "p2p_order");
        return o;
    }

    // ===== 订单动作 =====
    static Object paid(Req r) {
        Order o = find(r.str("oid"), r.user);
        if (o.buyer != r.user) throw new Fail("FORBIDDEN", "只有买家可以标记付款", 403);
        state(o, "pending_payment".equals(o.status));
        Db.checkPin(r.user, r.str("pin"));
        o.status = "paid";
        o.paidAt = Stub.now();
        say(o, "买家已标记付款 ¥" + P2p.cny(o.cny) + "，请卖家核对到账后放币");
        push(o, "p2p_order");
        return null;
    }

    static Object release(Req r) {
        Order o = find(r.str("oid"), r.user);
        if (o.seller != r.user) throw new Fail("FORBIDDEN", "只有卖家可以放币", 403);
        state(o, "paid".equals(o.status));
        Db.checkPin(r.user, r.str("pin"));
        settle(o);
        say(o, "卖家已放币，" + Stub.dec(o.usdt - o.fee) + " USDT 已到买家账户，交易完成");
        push(o, "p2p_order");
        return null;
    }

    static Object cancel(Req r) {
        Order o = find(r.str("oid"), r.user);
        if (o.buyer != r.user) throw new Fail("FORBIDDEN", "只有买家可以取消订单", 403);
        state(o, "pending_payment".equals(o.status));
        giveBack(o);
        String why = r.str("reason");
        say(o, "买家已取消订单" + (why.isEmpty() ? "" : "（" + why + "）") + "，托管的 USDT 已退回");
        push(o, "p2p_order");
        return null;
    }

    static Object dispute(Req r) {
        Order o = find(r.str("oid"), r.user);
        state(o, o.disputable());
        String why = r.str("reason");
        if (why.length() < 2 || why.length() > 200) throw new Fail("BAD_PARAM", "申诉说明需 2-200 字");
        o.status = "disputed";
        o.disputeReason = why;
        o.disputedBy = o.buyer == r.user ? "buyer" : "seller";
        say(o, (o.buyer == r.user ? "买家" : "卖家") + "发起申诉，平台客服将介入处理");
        push(o, "p2p_order");
        // 平台仲裁：买家申诉（已付款未放币）→ 核实付款后放币；卖家申诉（未收到款）→ 取消并退回卖家
        Stub.review(() -> {
            if (!"disputed".equals(o.status)) return;
            if ("buyer".equals(o.disputedBy)) {
                settle(o);
                o.arbitrateNote = "平台核实买家已付款，已将 USDT 放币给买家";
            } else {
                giveBack(o);
                o.arbitrateNote = "平台核实卖家未收到付款，订单取消，USDT 已退回卖家";
            }
            say(o, "平台已处理申诉：" + o.arbitrateNote);
            push(o, "p2p_order");
        });
        return null;
    }

    static Object message(Req r) {
        send(find(r.str("oid"), r.user), r.user, r.str("body"), r.str("image"));
        return null;
    }

    /** 一方发消息：文字 body，或图片 image（data URL，存下后以 imageUrl 给出） */
    public static void send(Order o, Db.User from, String body, String image) {
        Msg m = new Msg();
        m.from = from;
        m.ts = Stub.now();
        if (!image.isEmpty()) {
            m.imageUrl = Stub.upload(image);
            m.body = "[图片]";
        } else {
            m.body = body;
            if (m.body.isEmpty()) throw new Fail("BAD_PARAM", "消息不能为空");
            if (m.body.length() > 500) throw new Fail("BAD_PARAM", "消息最多 500 字");
        }
        o.msgs.add(m);
        push(o, "p2p_msg");
    }

    // ===== 我的订单与账单 =====
    static List<Order> mine(Db.User u, Comparator<Order> order) {
        List<Order> out = new ArrayList<>();
        for (Order o : orders.values()) if (o.buyer == u || o.seller == u) out.add(o);
        out.sort(order);
        return out;
    }

    static int limit(Req r) { return r.q("limit").matches("\\d{1,3}") ? Integer.parseInt(r.q("limit")) : 30; }

    static Object list(Req r) {
        P2p.sweep();
        Db.User u = r.user;
        String role = r.q("role"), status = r.q("status");
        JSONArray out = new JSONArray();
        for (Order o : mine(u, Comparator.comparingLong((Order o) -> o.createdAt).reversed())) {
            if (out.length() >= limit(r)) break;
            if (!role.isEmpty() && !role.equals(o.buyer == u ? "buyer" : "seller")) continue;
            if ("active".equals(status) && !o.open()) continue;
            if (!status.isEmpty() && !"active".equals(status) && !status.equals(o.status)) continue;
            out.put(Stub.obj("oid", o.oid, "status", o.status, "statusText", statusText(o), "role", o.buyer == u ? "buyer" : "seller",
                    "cny", P2p.cny(o.cny), "usdt", Stub.dec(o.usdt), "price", P2p.cny(o.price),
                    "seller", Stub.obj("merchantName", P2p.name(o.seller)), "buyer", Stub.obj("nickname", o.buyer.nickname),
                    "createdAt", o.createdAt));
        }
        return out;
    }

    static Object bills(Req r) {
        P2p.sweep();
        Db.User u = r.user;
        long buyUsdt = 0, buyCny = 0, sellUsdt = 0, sellCny = 0, fee = 0;
        int count = 0;
        JSONArray list = new JSONArray();
        for (Order o : mine(u, Comparator.comparingLong((Order o) -> o.completedAt).reversed())) {
            if (!"completed".equals(o.status)) continue;
            boolean buy = o.buyer == u;
            count++;
            if (buy) {
                buyUsdt += o.usdt;
                buyCny += o.cny;
                fee += o.fee;
            } else {
                sellUsdt += o.usdt;
                sellCny += o.cny;
            }
            if (list.length() < limit(r)) {
                list.put(Stub.obj("oid", o.oid, "role", buy ? "buyer" : "seller", "side", buy ? "buy" : "sell",
                        "usdt", Stub.dec(o.usdt), "cny", P2p.cny(o.cny), "price", P2p.cny(o.price),
                        "fee", Stub.dec(buy ? o.fee : 0), "completedAt", o.completedAt));
            }
        }
        return Stub.obj("stat", Stub.obj("buyUsdt", Stub.dec(buyUsdt), "buyCny", P2p.cny(buyCny), "sellUsdt", Stub.dec(sellUsdt),
                "sellCny", P2p.cny(sellCny), "fee", Stub.dec(fee), "count", count), "list", list);
    }
}
