// Stand-in for the exchange backend: convert (闪兑) — quotes and fills at the market's latest prices (USDT = 1),
// fee taken from the coin received, history per user. Not the real service.
package stub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Convert {

    /** 成交时新报价可比用户看到的报价少多少（比例），再多即视为价格已变 */
    static final BigDecimal SLIPPAGE = new BigDecimal("0.005");

    /** 一笔兑换 {userId, createdAt, fromAmount, toAmount} + 币种 */
    static final class Fill {
        long user, ts, fromAmount, toAmount;
        String from, to;
    }

    static final List<Fill> fills = new ArrayList<>();

    static void routes() {
        Stub.onReset(fills::clear);
        Stub.get("/api/convert/assets", r -> assets(r.user));
        Stub.get("/api/convert/quote", r -> {
            long[] q = quote(r.q("from"), r.q("to"), r.num("amount").movePointRight(8).setScale(0, RoundingMode.DOWN).longValue());
            return Stub.obj("toAmount", q[0], "price", (double) Wallet.price(r.q("from").toUpperCase()) / Wallet.price(r.q("to").toUpperCase()),
                    "feeAmount", q[2]);
        });
        Stub.post("/api/convert", Convert::fill);
        Stub.get("/api/convert/history", r -> history(r.user, Wallet.limit(r.q("limit"), 10, 100)));
    }

    /** USDT 与行情里的各币 */
    static boolean listed(String asset) {
        return "USDT".equals(asset) || Market.syms.containsKey(asset + "USDT");
    }

    static JSONObject assets(Db.User u) {
        JSONArray a = new JSONArray();
        a.put(Stub.obj("asset", "USDT", "precision", 2, "available", Wallet.available(u, "USDT")));
        for (Market.Sym m : Market.syms.values()) {
            a.put(Stub.obj("asset", m.base, "precision", m.amountPrecision, "available", Wallet.available(u, m.base)));
        }
        return Stub.obj("feeRate", Double.parseDouble(Seed.CONVERT_FEE_RATE), "items", a);
    }

    /** 按最新价：{到手数量, 手续费（到手币）, 手续费折合 USDT}，均为 e8 */
    static long[] quote(String from, String to, long amount) {
        from = from.toUpperCase();
        to = to.toUpperCase();
        if (!listed(from) || !listed(to)) throw new Fail("BAD_ASSET", "不支持的币种");
        if (from.equals(to)) throw new Fail("BAD_PARAM", "请选择两个不同的币种");
        if (amount <= 0) throw new Fail("BAD_AMOUNT", "请输入兑换数量");
        long pTo = Wallet.price(to);
        BigDecimal gross = BigDecimal.valueOf(amount).multiply(BigDecimal.valueOf(Wallet.price(from)))
                .divide(BigDecimal.valueOf(pTo), 0, RoundingMode.DOWN);
        long fee = gross.multiply(new BigDecimal(Seed.CONVERT_FEE_RATE)).setScale(0, RoundingMode.UP).longValue();
        long out = gross.longValue() - fee;
        if (out <= 0) throw new Fail("BAD_AMOUNT", "兑换数量太小");
        return new long[] {out, fee, BigDecimal.valueOf(fee).multiply(BigDecimal.valueOf(pTo)).movePointLeft(8).longValue()};
    }

    /** 按当前价成交；expectToAmount > 0 时，新到手数量比它少过 SLIPPAGE 就拒绝 */
    static Object fill(Req r) {
        String from = r.str("from").toUpperCase(), to = r.str("to").toUpperCase();
        long amount = Wallet.amount(r), expect = r.body.optLong("expectToAmount", 0);
        long[] q = quote(from, to, amount);
        if (expect > 0 && BigDecimal.valueOf(q[0]).compareTo(BigDecimal.valueOf(expect).multiply(BigDecimal.ONE.subtract(SLIPPAGE))) < 0) {
            throw new Fail("PRICE_MOVED", "价格已变动，请重新报价后再兑换");
        }
        String memo = "闪兑 " + from + " → " + to;
        Db.debit(r.user, from, amount, "trade", memo);
        Db.credit(r.user, to, q[0] + q[1], "trade", memo);
        if (q[1] > 0) Db.debit(r.user, to, q[1], "fee", "闪兑手续费");
        Fill f = new Fill();
        f.user = r.user.id;
        f.ts = Stub.now();
        f.from = from;
        f.to = to;
        f.fromAmount = amount;
        f.toAmount = q[0];
        fills.add(f);
        return Stub.obj("toAmount", q[0]);
    }

    static JSONObject history(Db.User u, int limit) {
        JSONArray a = new JSONArray();
        for (int i = fills.size() - 1; i >= 0 && a.length() < limit; i--) {
            Fill f = fills.get(i);
            if (f.user != u.id) continue;
            a.put(Stub.obj("from", f.from, "to", f.to, "fromAmount", f.fromAmount, "toAmount", f.toAmount, "createdAt", f.ts));
        }
        return Stub.obj("items", a);
    }
}
