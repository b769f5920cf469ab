// Stand-in for the exchange backend: spot orders — limit / market / stop_market placed against the computed
// book, resting orders with frozen funds that fill when the last price crosses them, stop orders that fire a
// market order at their trigger, fees at the user's VIP maker/taker rate, open orders and cancels.
// Not the real service. Guarded by Stub.LOCK; Market calls cross() on every price move.
package stub;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class Orders {

    /** 一笔未完成的委托：限价挂单（price > 0）或未触发的止损单（stop > 0） */
    public static final class Order {
        public String oid, side, type;
        public Db.User user;
        public Market.Sym m;
        public boolean buy;
        /** e8：限价、触发价、数量、已成交、冻结中的资金（买冻 USDT，卖冻币） */
        public long price, stop, amount, filled, frozen;
    }

    /** 挂着的委托，从旧到新 */
    public static final List<Order> open = new ArrayList<>();
    private static final BigInteger E8 = BigInteger.valueOf(100_000_000L);
    private static long seq;
    private static boolean crossing;

    static void routes() {
        Stub.onReset(() -> { open.clear(); seq = 0; });
        Stub.post("/api/order", Orders::place);
        Stub.get("/api/order/open", r -> {
            JSONArray a = new JSONArray();
            for (int i = open.size() - 1; i >= 0; i--) {
                Order o = open.get(i);
                if (o.user != r.user) continue;
                a.put(Stub.obj("oid", o.oid, "symbol", o.m.symbol, "side", o.side, "type", o.type, "price", o.price,
                        "amount", o.amount, "filled", o.filled, "pricePrecision", o.m.pricePrecision,
                        "amountPrecision", o.m.amountPrecision));
            }
            return a;
        });
        Stub.post("/api/order/cancel", r -> {
            for (Order o : open) {
                if (o.user == r.user && o.oid.equals(r.str("oid"))) {
                    cancel(o, " 撤单");
                    return null;
                }
            }
            throw new Fail("ORDER_NOT_FOUND", "委托不存在或已成交");
        });
        Stub.post("/api/order/cancelAll", r -> {
            JSONArray done = new JSONArray();
            for (Order o : new ArrayList<>(open)) {
                if (o.user != r.user) continue;
                cancel(o, " 撤单");
                done.put(o.oid);
            }
            return Stub.obj("canceled", done);
        });
    }

    private static Object place(Req r) {
        Db.User u = r.user;
        Market.Sym m = Market.sym(r.str("symbol"));
        Order o = new Order();
        o.user = u;
        o.m = m;
        o.side = r.str("side");
        o.type = r.str("type");
        o.buy = "buy".equals(o.side);
        if (!o.buy && !"sell".equals(o.side)) throw new Fail("BAD_PARAM", "买卖方向无效");
        if (!List.of("limit", "market", "stop_market").contains(o.type)) throw new Fail("BAD_PARAM", "不支持的委托类型");
        // 账号安全里的交易限制
        if ("locked".equals(u.tradeMode)) throw new Fail("TRADE_LOCKED", "账户已禁止交易，可在安全中心调整交易权限");
        if ("close_only".equals(u.tradeMode) && o.buy) throw new Fail("TRADE_CLOSE_ONLY", "当前仅可卖出平仓，不能买入");
        if (u.tradeLockUntil > Stub.now()) {
            long h = (u.tradeLockUntil - Stub.now() + 3_599_999) / 3_600_000;
            throw new Fail("TRADE_COOLDOWN", "交易冷却中，约 " + h + " 小时后恢复");
        }
        o.amount = e8(r, "amount", m.amountPrecision, "数量");
        String asset = o.buy ? "USDT" : m.base;
        long avail = Db.bal(u, asset)[0];
        o.oid = String.valueOf(100000 + ++seq);
        if ("market".equals(o.type)) {
            long[] f = walk(m, o.buy, o.amount, 0);
            if (f[0] < o.amount) throw new Fail("NO_DEPTH", "市场深度不足，请减少数量");
            if (avail < (o.buy ? f[1] : o.amount)) throw new Fail("INSUFFICIENT", "余额不足");
            taker(o, f);
        } else if ("limit".equals(o.type)) {
            o.price = e8(r, "price", m.pricePrecision, "价格");
            if (avail < (o.buy ? quote(o.price, o.amount) : o.amount)) throw new Fail("INSUFFICIENT", "余额不足");
            // 与盘口交叉的部分立即吃单，其余按限价挂着
            long[] f = walk(m, o.buy, o.amount, o.price);
            if (f[0] > 0) taker(o, f);
            if (o.filled < o.amount) rest(o, o.buy ? quote(o.price, o.amount - o.filled) : o.amount - o.filled);
        } else {
            o.stop = e8(r, "stopPrice", m.pricePrecision, "触发价");
            if (o.buy ? o.stop < m.last() : o.stop > m.last()) {
                throw new Fail("BAD_STOP", o.buy ? "突破买入：触发价要高于现价" : "止损卖出：触发价要低于现价");
            }
            // 未触发时就按触发价冻结，免得到价时余额已被挪用
            long need = o.buy ? quote(o.stop, o.amount) : o.amount;
            if (avail < need) throw new Fail("INSUFFICIENT", "余额不足");
            rest(o, need);
        }
        return Stub.obj("oid", o.oid);
    }

    /** 正数，小数位不超过 prec，→ e8 */
    private static long e8(Req r, String name, int prec, String label) {
        try {
            BigDecimal v = new BigDecimal(r.str(name));
            if (v.signum() <= 0) throw new Fail("BAD_PARAM", label + "需大于 0");
            if (v.stripTrailingZeros().scale() > prec) throw new Fail("BAD_PRECISION", label + "最多 " + prec + " 位小数");
            return v.movePointRight(8).longValueExact();
        } catch (NumberFormatException | ArithmeticException e) {
            throw new Fail("BAD_PARAM", "请输入有效" + label);
        }
    }

    /** price × qty（都是 e8）→ USDT e8 */
    static long quote(long price, long qty) {
        return BigInteger.valueOf(price).multiply(BigInteger.valueOf(qty)).divide(E8).longValueExact();
    }

    /** 吃单：从对手盘最优档逐档成交到 amount（limit > 0 时只吃不劣于它的档）→ {数量, USDT, 最后一档价} */
    private static long[] walk(Market.Sym m, boolean buy, long amount, long limit) {
        long qty = 0, cost = 0, last = 0;
        for (long[] l : Market.book(m, 100).get(buy ? 1 : 0)) {
            if (qty >= amount || limit > 0 && (buy ? l[0] > limit : l[0] < limit)) break;
            long q = Math.min(l[1], amount - qty);
            qty += q;
            cost += quote(l[0], q);
            last = l[0];
        }
        return new long[] {qty, cost, last};
    }

    private static String memo(Order o) {
        return o.m.base + "/USDT " + (o.buy ? "买入" : "卖出") + " #" + o.oid;
    }

    /** 吃单成交 f = {数量, USDT, 最后一档价}：付出的直接扣可用，手续费按 taker 从收到的资产里扣 */
    private static void taker(Order o, long[] f) {
        Db.User u = o.user;
        String pay = o.buy ? "USDT" : o.m.base, get = o.buy ? o.m.base : "USDT";
        Db.debit(u, pay, o.buy ? f[1] : f[0], "trade", memo(o));
        settle(o, get, o.buy ? f[0] : f[1], f[1], Db.tier(u)[4]);
        o.filled += f[0];
        Market.trade(o.m.symbol, f[2], f[0]);
    }

    /** 挂单被越过：剩余部分按挂单价成交，花掉冻结的资金，手续费按 maker */
    private static void maker(Order o) {
        long qty = o.amount - o.filled, cost = quote(o.price, qty);
        Db.spendFrozen(o.user, o.buy ? "USDT" : o.m.base, o.frozen, "trade", memo(o));
        o.frozen = 0;
        settle(o, o.buy ? o.m.base : "USDT", o.buy ? qty : cost, cost, Db.tier(o.user)[3]);
        o.filled = o.amount;
        Market.trade(o.m.symbol, o.price, qty);
    }

    /** 记入收到的资产、扣手续费（pct %）、记成交额 */
    private static void settle(Order o, String get, long got, long turnover, String pct) {
        Db.credit(o.user, get, got, "trade", memo(o));
        long fee = new BigDecimal(got).multiply(new BigDecimal(pct)).movePointLeft(2).setScale(0, RoundingMode.HALF_UP).longValue();
        if (fee > 0) Db.debit(o.user, get, fee, "fee", memo(o) + " 手续费");
        o.user.turnover.add(new long[] {Stub.now(), turnover});
    }

    private static void rest(Order o, long freeze) {
        Db.freeze(o.user, o.buy ? "USDT" : o.m.base, freeze, "freeze", memo(o));
        o.frozen = freeze;
        open.add(o);
    }

    /** 移出挂单并解冻剩余资金 */
    private static void cancel(Order o, String why) {
        open.remove(o);
        Db.unfreeze(o.user, o.buy ? "USDT" : o.m.base, o.frozen, "unfreeze", memo(o) + why);
        o.frozen = 0;
    }

    /** 最新价变动后：越过的限价挂单成交、到价的止损单按市价触发；成交又会挪动价格，直到没有可成交的 */
    static void cross(Market.Sym m) {
        if (crossing) return;
        crossing = true;
        try {
            for (Order o = next(m); o != null; o = next(m)) {
                if (o.stop == 0) {
                    open.remove(o);
                    maker(o);
                    continue;
                }
                cancel(o, " 触发");
                long[] f = walk(m, o.buy, o.amount, 0);
                // 余额或深度已不够：这笔止损单作废，资金已解冻
                if (f[0] == o.amount && Db.bal(o.user, o.buy ? "USDT" : m.base)[0] >= (o.buy ? f[1] : o.amount)) taker(o, f);
            }
        } finally {
            crossing = false;
        }
    }

    private static Order next(Market.Sym m) {
        long last = m.last();
        for (Order o : open) {
            if (o.m != m) continue;
            // 限价卖与突破买在价格涨到位时成交，限价买与止损卖在跌到位时
            boolean up = (o.stop > 0) == o.buy;
            long p = o.stop > 0 ? o.stop : o.price;
            if (up ? last >= p : last <= p) return o;
        }
        return null;
    }
}
