// Stand-in for the exchange backend: earn (余币宝) — flexible savings products from Seed; a subscription moves
// available balance into a position that accrues interest by the second at its apy until redeemed. Not the real service.
package stub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Earn {

    static final long YEAR_MS = 365L * 86400_000L;

    /** 一笔持仓：本金（e8）、年化 %、起息时间 */
    static final class Position {
        long id, user, principal, since;
        String asset;
        BigDecimal apy;

        /** 至今的利息（e8，舍去不足 1e-8 的部分） */
        long accrued() {
            return BigDecimal.valueOf(principal).multiply(apy).multiply(BigDecimal.valueOf(Stub.now() - since))
                    .divide(BigDecimal.valueOf(100 * YEAR_MS), 0, RoundingMode.DOWN).longValue();
        }
    }

    static final List<Position> positions = new ArrayList<>();
    private static long nextId;

    static void routes() {
        Stub.onReset(() -> {
            positions.clear();
            nextId = 0;
        });
        Stub.get("/api/earn/products", r -> products(r.user));
        Stub.post("/api/earn/subscribe", Earn::subscribe);
        Stub.post("/api/earn/redeem", Earn::redeem);
    }

    static BigDecimal apy(String asset) {
        for (String[] p : Seed.EARN_PRODUCTS) if (p[0].equals(asset)) return new BigDecimal(p[1]);
        return null;
    }

    static JSONObject products(Db.User u) {
        JSONArray items = new JSONArray(), pos = new JSONArray();
        for (String[] p : Seed.EARN_PRODUCTS) {
            items.put(Stub.obj("asset", p[0], "apy", Double.parseDouble(p[1]), "available", Wallet.available(u, p[0])));
        }
        for (Position p : positions) {
            if (p.user != u.id) continue;
            pos.put(Stub.obj("id", p.id, "asset", p.asset, "principal", p.principal, "accrued", p.accrued(), "apy", p.apy.doubleValue()));
        }
        return Stub.obj("items", items, "positions", pos);
    }

    static Object subscribe(Req r) {
        String asset = r.str("asset").toUpperCase();
        BigDecimal apy = apy(asset);
        if (apy == null) throw new Fail("BAD_ASSET", "该币种暂无余币宝产品");
        long amount = Wallet.amount(r);
        Db.debit(r.user, asset, amount, "transfer", "划入余币宝 · 年化 " + apy.toPlainString() + "%");
        Position p = new Position();
        p.id = ++nextId;
        p.user = r.user.id;
        p.asset = asset;
        p.principal = amount;
        p.apy = apy;
        p.since = Stub.now();
        positions.add(p);
        return Stub.obj("id", p.id);
    }

    /** 本金 + 利息回到可用，持仓消失 */
    static Object redeem(Req r) {
        long id = r.body.optLong("id", 0);
        Position p = null;
        for (Position x : positions) if (x.id == id && x.user == r.user.id) p = x;
        if (p == null) throw new Fail("NOT_FOUND", "持仓不存在或已赎回");
        long interest = p.accrued(), payout = p.principal + interest;
        positions.remove(p);
        Db.credit(r.user, p.asset, payout, "transfer", "余币宝赎回 · 本金 " + Stub.dec(p.principal) + " + 利息 " + Stub.dec(interest));
        return Stub.obj("payout", payout, "asset", p.asset);
    }
}
