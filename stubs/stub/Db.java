// Stand-in for the exchange backend: in-memory accounts, sessions, balances and ledger, seeded from Seed.
// Not the real service. Guarded by Stub.LOCK.
package stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

public final class Db {

    public static final class User {
        public long id;
        public String uid, email, password, nickname, inviteCode;
        public String avatarUrl = "", kycStatus = "none", phone = "", tradePin = "", totp = "";
        public boolean phoneVerified;
        /** 账号安全：交易模式 full|close_only|locked、交易冷静期、仅白名单提现、改密后的提现锁（ms） */
        public String tradeMode = "full";
        public long tradeLockUntil, withdrawLockUntil, createdAt;
        public boolean wlOnly;
        /** 交易密码连错次数与锁定截止 */
        public int pinFails;
        public long pinLockUntil;
        /** 两步验证的一次性备用码 */
        public final List<String> backup = new ArrayList<>();
        /** 现货成交额 {ts, USDT e8}：费率等级与周赛用 */
        public final List<long[]> turnover = new ArrayList<>();

        /** /api/auth/me 的形状 */
        public JSONObject json() {
            return Stub.obj("uid", uid, "nickname", nickname, "email", email, "avatarUrl", avatarUrl,
                    "kycStatus", kycStatus, "inviteCode", inviteCode, "phone", phone, "phoneVerified", phoneVerified);
        }
    }

    public static final class Session {
        public String token, deviceId, ua, ip;
        public User user;
        public long createdAt, lastAt;
        public boolean revoked;
    }

    /** 流水一行：change 为带符号变动（e8）；冻结 / 解冻记可用余额的变动，花掉冻结的部分记总额的变动 */
    public static final class Entry {
        public String asset, type, memo;
        public long change, ts;
    }

    public static final Map<Long, User> users = new LinkedHashMap<>();
    public static final Map<String, Session> sessions = new LinkedHashMap<>();
    /** 用户 → 资产 → {available, frozen}（e8） */
    public static final Map<Long, Map<String, long[]>> balances = new LinkedHashMap<>();
    public static final Map<Long, List<Entry>> ledger = new LinkedHashMap<>();

    /** 冷钱包地址（提现地址簿）；已通过的即提现白名单 */
    public static final class Address {
        public int id;
        public User user;
        public String chain, address, label, status = "pending", reviewNote = "";
        public boolean isDefault, makeDefault;
    }

    public static final List<Address> addresses = new ArrayList<>();
    private static final Random RND = new Random();
    private static long nextId;

    static void reset() {
        users.clear();
        sessions.clear();
        balances.clear();
        ledger.clear();
        addresses.clear();
        for (String[] s : Seed.USERS) {
            User u = addUser(s[1], s[2], s[3]);
            u.uid = s[0];
            u.tradePin = s[4];
            u.phone = s[5];
            u.phoneVerified = !s[5].isEmpty();
            u.kycStatus = s[6];
            u.totp = s[7];
            u.createdAt = Stub.now() - 90L * 86400_000L;
        }
        for (String[] b : Seed.BALANCES) {
            credit(byEmail(b[0]), b[1], new BigDecimal(b[2]).movePointRight(8).longValueExact(), "deposit", "初始资产");
        }
    }

    public static User addUser(String email, String password, String nickname) {
        User u = new User();
        u.id = ++nextId;
        u.email = email;
        u.password = password;
        u.nickname = nickname;
        u.uid = "U" + code(8);
        u.inviteCode = code(6);
        u.createdAt = Stub.now();
        users.put(u.id, u);
        return u;
    }

    private static String code(int n) {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(abc.charAt(RND.nextInt(abc.length())));
        return sb.toString();
    }

    public static User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    public static User byUid(String uid) {
        for (User u : users.values()) if (u.uid.equalsIgnoreCase(uid.trim())) return u;
        return null;
    }

    /** 新会话（设备号、UA、IP 取自请求） */
    public static Session session(User u, Req r) {
        Session s = new Session();
        s.token = UUID.randomUUID().toString().replace("-", "");
        s.user = u;
        s.deviceId = r.header("X-Device-Id");
        s.ua = r.header("User-Agent");
        s.ip = r.ip;
        s.createdAt = s.lastAt = Stub.now();
        sessions.put(s.token, s);
        return s;
    }

    // ===== 余额与流水 =====
    /** 该用户某资产的 {available, frozen}，没有则建一行 0 */
    public static long[] bal(User u, String asset) {
        return balances.computeIfAbsent(u.id, k -> new LinkedHashMap<>()).computeIfAbsent(asset, k -> new long[2]);
    }

    private static void log(User u, String asset, long change, String type, String memo) {
        Entry e = new Entry();
        e.asset = asset;
        e.change = change;
        e.type = type;
        e.memo = memo;
        e.ts = Stub.now();
        ledger.computeIfAbsent(u.id, k -> new ArrayList<>()).add(e);
    }

    public static void credit(User u, String asset, long e8, String type, String memo) {
        bal(u, asset)[0] += e8;
        log(u, asset, e8, type, memo);
    }

    public static void debit(User u, String asset, long e8, String type, String memo) {
        long[] b = bal(u, asset);
        if (b[0] < e8) throw new Fail("INSUFFICIENT", "余额不足");
        b[0] -= e8;
        log(u, asset, -e8, type, memo);
    }

    /** 可用 → 冻结 */
    public static void freeze(User u, String asset, long e8, String type, String memo) {
        debit(u, asset, e8, type, memo);
        bal(u, asset)[1] += e8;
    }

    /** 冻结 → 可用 */
    public static void unfreeze(User u, String asset, long e8, String type, String memo) {
        long[] b = bal(u, asset);
        long n = Math.min(e8, b[1]);
        b[1] -= n;
        credit(u, asset, n, type, memo);
    }

    /** 花掉冻结的部分（成交、提现放行） */
    public static void spendFrozen(User u, String asset, long e8, String type, String memo) {
        long[] b = bal(u, asset);
        if (b[1] < e8) throw new Fail("INSUFFICIENT", "余额不足");
        b[1] -= e8;
        log(u, asset, -e8, type, memo);
    }

    // ===== 交易密码、白名单、费率等级 =====
    /** 校验 6 位交易密码：未设置、错误、连错 5 次锁 30 分钟 */
    public static void checkPin(User u, String pin) {
        if (u.tradePin.isEmpty()) throw new Fail("TRADE_PWD_REQUIRED", "请先设置交易密码");
        if (u.pinLockUntil > Stub.now()) throw new Fail("TRADE_PWD_LOCKED", "交易密码错误次数过多，请 30 分钟后再试");
        if (u.tradePin.equals(pin)) { u.pinFails = 0; return; }
        if (++u.pinFails >= 5) {
            u.pinFails = 0;
            u.pinLockUntil = Stub.now() + 30 * 60_000L;
            throw new Fail("TRADE_PWD_LOCKED", "交易密码错误次数过多，请 30 分钟后再试");
        }
        throw new Fail("TRADE_PWD_WRONG", "交易密码错误，还可尝试 " + (5 - u.pinFails) + " 次");
    }

    /** 已通过审核的地址 */
    public static List<Address> whitelist(User u) {
        List<Address> out = new ArrayList<>();
        for (Address a : addresses) if (a.user == u && "approved".equals(a.status)) out.add(a);
        return out;
    }

    /** 近 30 天现货成交额（USDT e8） */
    public static long volume30d(User u) {
        long since = Stub.now() - 30L * 86400_000L, v = 0;
        for (long[] t : u.turnover) if (t[0] >= since) v += t[1];
        return v;
    }

    /** 按 30 天成交额落在 Seed.VIP_TIERS 的哪一档 */
    public static String[] tier(User u) {
        BigDecimal vol = BigDecimal.valueOf(volume30d(u)).movePointLeft(8);
        String[] t = Seed.VIP_TIERS[0];
        for (String[] row : Seed.VIP_TIERS) if (vol.compareTo(new BigDecimal(row[2])) >= 0) t = row;
        return t;
    }
}
