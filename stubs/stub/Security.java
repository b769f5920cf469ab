// Stand-in for the exchange backend: account security — overview, two-step verification on/off with backup
// codes, anti-phishing code, trade mode and cooldown, whitelist-only withdrawals, login devices, trade PIN
// reset by mailed code. Not the real service.
package stub;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Security {
    private static final SecureRandom RND = new SecureRandom();
    /** 用户 → 开启中、尚未确认的 2FA 密钥 */
    private static final Map<Long, String> pending = new HashMap<>();
    /** 用户 → 防钓鱼码 */
    private static final Map<Long, String> anti = new HashMap<>();
    /** 用户 → {重置交易密码的验证码, 失效时间 ms} */
    private static final Map<Long, Object[]> pinCodes = new HashMap<>();
    /** 会话 → 设备编号（首次列出时按顺序编） */
    private static final Map<Db.Session, Integer> ids = new HashMap<>();
    private static int nextId;

    static void routes() {
        Stub.onReset(() -> {
            pending.clear();
            anti.clear();
            pinCodes.clear();
            ids.clear();
            nextId = 0;
        });
        Stub.get("/api/security/overview", Security::overview);
        Stub.post("/api/security/2fa/begin", Security::begin);
        Stub.post("/api/security/2fa/confirm", Security::confirm);
        Stub.post("/api/security/2fa/disable", Security::disable);
        Stub.post("/api/security/antiphishing", Security::antiphishing);
        Stub.post("/api/security/trade-mode", Security::tradeMode);
        Stub.post("/api/security/trade-lock", Security::tradeLock);
        Stub.post("/api/security/wl-only", Security::wlOnly);
        Stub.post("/api/security/devices/revoke", Security::revoke);
        Stub.post("/api/security/devices/revoke-others", Security::revokeOthers);
        Stub.post("/api/account/trade-pwd/send", Security::pinSend);
        Stub.post("/api/account/trade-pwd/reset", Security::pinReset);
    }

    /** 防钓鱼码（未设置为 ""） */
    public static String antiphishing(Db.User u) {
        return anti.getOrDefault(u.id, "");
    }

    static Object overview(Req r) {
        Db.User u = r.user;
        JSONArray wl = new JSONArray();
        for (Db.Address a : Db.whitelist(u)) {
            wl.put(Stub.obj("id", a.id, "chain", a.chain, "address", a.address, "label", a.label));
        }
        JSONArray devices = new JSONArray();
        for (Db.Session s : Db.sessions.values()) {
            if (s.user != u) continue;
            devices.put(Stub.obj("id", id(s), "label", label(s.ua), "current", s == r.session, "revoked", s.revoked,
                    "ip", s.ip, "lastAt", s.lastAt));
        }
        return Stub.obj(
                "twofa", Stub.obj("enabled", !u.totp.isEmpty(), "backupLeft", u.backup.size(),
                        "antiphishing", antiphishing(u), "withdrawLockUntil", u.withdrawLockUntil),
                "trade", Stub.obj("mode", u.tradeMode, "lockUntil", u.tradeLockUntil, "wlOnly", u.wlOnly, "whitelist", wl),
                "devices", devices);
    }

    private static int id(Db.Session s) {
        return ids.computeIfAbsent(s, k -> ++nextId);
    }

    /** "ExchangeApp/1.12 (Android 15; Pixel 8)" → "Pixel 8 · Android 15" */
    static String label(String ua) {
        int a = ua == null ? -1 : ua.indexOf('('), b = a < 0 ? -1 : ua.indexOf(')', a);
        if (b < 0) return ua == null || ua.isEmpty() ? "未知设备" : ua;
        String[] p = ua.substring(a + 1, b).split(";");
        return p.length < 2 ? p[0].trim() : p[1].trim() + " · " + p[0].trim();
    }

    // ===== 二步验证 =====
    static Object begin(Req r) {
        if (!r.user.totp.isEmpty()) throw new Fail("TWOFA_ON", "二步验证已开启");
        String secret = Totp.newSecret();
        pending.put(r.user.id, secret);
        return Stub.obj("secret", secret, "display", secret.replaceAll("(.{4})(?=.)", "$1 "));
    }

    static Object confirm(Req r) {
        Db.User u = r.user;
        String secret = pending.get(u.id);
        if (secret == null) throw new Fail("TWOFA_NOT_BEGUN", "请先获取密钥");
        if (!Totp.verify(secret, r.str("code"))) throw new Fail("TWOFA_WRONG", "动态码不正确，请核对手机时间后重试");
        pending.remove(u.id);
        u.totp = secret;
        u.backup.clear();
        String abc = "abcdefghjkmnpqrstuvwxyz23456789";
        JSONArray out = new JSONArray();
        while (u.backup.size() < 10) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 10; i++) sb.append(abc.charAt(RND.nextInt(abc.length())));
            u.backup.add(sb.toString());
            out.put(sb.toString());
        }
        return Stub.obj("backupCodes", out);
    }

    /** 6 位动态码或一个未用过的备用码（用过即作废）；关闭后其余备用码一并失效 */
    static Object disable(Req r) {
        Db.User u = r.user;
        if (u.totp.isEmpty()) throw new Fail("TWOFA_OFF", "二步验证未开启");
        String code = r.str("code");
        if (!Totp.verify(u.totp, code) && !u.backup.remove(code)) {
            throw new Fail("TWOFA_WRONG", "动态码或备用码不正确");
        }
        u.totp = "";
        u.backup.clear();
        return null;
    }

    // ===== 防钓鱼码、交易限制 =====
    static Object antiphishing(Req r) {
        String code = r.str("code");
        if (!code.isEmpty() && !code.matches("[A-Za-z0-9]{4,8}")) throw new Fail("BAD_PARAM", "防钓鱼码需为 4-8 位字母或数字");
        if (code.isEmpty()) anti.remove(r.user.id);
        else anti.put(r.user.id, code);
        return null;
    }

    static Object tradeMode(Req r) {
        String mode = r.str("mode");
        if (!mode.matches("full|close_only|locked")) throw new Fail("BAD_PARAM", "交易权限无效");
        r.user.tradeMode = mode;
        return null;
    }

    static Object tradeLock(Req r) {
        int days = r.num("days").intValue();
        if (days != 0 && days != 1 && days != 3 && days != 7 && days != 30) throw new Fail("BAD_PARAM", "冷却天数无效");
        r.user.tradeLockUntil = days == 0 ? 0 : Stub.now() + days * 86400_000L;
        return null;
    }

    static Object wlOnly(Req r) {
        boolean on = r.body.optBoolean("on", false);
        if (on && Db.whitelist(r.user).isEmpty()) {
            throw new Fail("WHITELIST_EMPTY", "先到「冷钱包地址」添加一条地址并通过审核，再开启白名单");
        }
        r.user.wlOnly = on;
        return null;
    }

    // ===== 登录设备 =====
    static Object revoke(Req r) {
        int id = r.num("id").intValue();
        for (Db.Session s : Db.sessions.values()) {
            if (s.user == r.user && ids.get(s) != null && ids.get(s) == id) {
                s.revoked = true;
                return null;
            }
        }
        throw new Fail("NOT_FOUND", "设备不存在");
    }

    static Object revokeOthers(Req r) {
        int n = 0;
        for (Db.Session s : Db.sessions.values()) {
            if (s.user == r.user && s != r.session && !s.revoked) {
                s.revoked = true;
                n++;
            }
        }
        return Stub.obj("revoked", n);
    }

    // ===== 交易密码重置 =====
    static Object pinSend(Req r) {
        String code = String.format("%06d", RND.nextInt(1000000));
        pinCodes.put(r.user.id, new Object[] {code, Stub.now() + 10 * 60_000L});
        Stub.mail(r.user.email, "重置交易密码", code);
        return null;
    }

    static Object pinReset(Req r) {
        Db.User u = r.user;
        Object[] c = pinCodes.get(u.id);
        if (c == null || (long) c[1] < Stub.now() || !c[0].equals(r.str("code"))) {
            throw new Fail("BAD_CODE", "验证码错误或已过期");
        }
        String pin = r.str("pin");
        // 规则同 P2P 设置交易密码
        if (!pin.matches("\\d{6}")) throw new Fail("BAD_PIN", "交易密码需为 6 位数字");
        if (P2p.weakPin(pin)) throw new Fail("WEAK_PIN", "交易密码不能 6 位相同，也不能是连续递增/递减的数字");
        pinCodes.remove(u.id);
        u.tradePin = pin;
        u.pinFails = 0;
        u.pinLockUntil = 0;
        return null;
    }
}
