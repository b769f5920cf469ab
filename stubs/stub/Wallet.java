// Stand-in for the exchange backend: the wallet — balances, ledger, deposit channels with per-user addresses
// and QR codes, deposit claims and withdrawals settled by the staff's automatic review, the cold-wallet
// address book, internal transfers. Convert and Earn live beside it. Not the real service.
package stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves the wallet endpoints over in-memory state: static lists of claims, transfers, QR files
 * and used txids, which seed clears on every reset before loading the seeded cold-wallet
 * addresses. Deposits and withdrawals are validated and recorded as pending claims. Callbacks
 * passed to Stub.review later mark them done and credit the balance or spend the frozen amount
 * through Db; a withdrawal freezes its amount at request time. New addresses start pending, and
 * their review callback approves or rejects them by format. Transfers debit and credit at once and
 * are logged so each user's outgoing USDT value is capped from Shanghai midnight. All amounts are
 * longs scaled by 1e8.
 */
public final class Wallet {

    static final String[] CHAINS = {"TRC20", "ERC20", "BEP20"};
    private static final String B58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

    /** 一笔充值申请或提现：审核前 pending，审核后 done */
    static final class Claim {
        Db.User user;
        String asset, chain, address, txid, status = "pending";
        long amount, ts;
    }

    static final List<Claim> deposits = new ArrayList<>(), withdrawals = new ArrayList<>();
    /** 站内转出 {userId, ts, 折合 USDT e8}：单日上限用 */
    static final List<long[]> transfers = new ArrayList<>();
    /** 地址 → 它的二维码图片地址（/files/…） */
    private static final Map<String, String> qrs = new HashMap<>();
    private static final Set<String> txids = new HashSet<>();
    private static int nextAddressId;

    static void routes() {
        Stub.onReset(Wallet::seed);
        Stub.get("/api/account/balances", r -> balances(r.user));
        Stub.get("/api/account/ledger", r -> ledger(r.user, limit(r.q("limit"), 60, 200)));
        Stub.get("/api/account/deposit/channels", r -> channels(r.user));
        Stub.post("/api/account/deposit", Wallet::deposit);
        Stub.post("/api/account/withdraw", Wallet::withdraw);
        Stub.get("/api/account/addresses", r -> addresses(r.user));
        Stub.post("/api/account/address/add", Wallet::addAddress);
        Stub.post("/api/account/address/default", r -> setDefault(own(r)));
        Stub.post("/api/account/address/delete", r -> {
            Db.addresses.remove(own(r));
            return null;
        });
        Stub.post("/api/account/transfer", Wallet::transfer);
        Convert.routes();
        Earn.routes();
    }

    static void seed() {
        deposits.clear();
        withdrawals.clear();
        transfers.clear();
        qrs.clear();
        txids.clear();
        nextAddressId = 0;
        for (String[] a : Seed.ADDRESSES) {
            Db.Address x = newAddress(Db.byEmail(a[0]), a[1], a[2], a[3]);
            x.status = a[4];
            x.isDefault = Boolean.parseBoolean(a[5]);
        }
    }

    // ===== 余额与流水 =====
    /** 每种有余额的币一行 {asset, available, frozen, total} */
    static JSONArray balances(Db.User u) {
        JSONArray a = new JSONArray();
        for (Map.Entry<String, long[]> e : Db.balances.getOrDefault(u.id, Map.of()).entrySet()) {
            long[] b = e.getValue();
            if (b[0] + b[1] == 0) continue;
            a.put(Stub.obj("asset", e.getKey(), "available", b[0], "frozen", b[1], "total", b[0] + b[1]));
        }
        return a;
    }

    /** 可用余额（不建空行） */
    static long available(Db.User u, String asset) {
        long[] b = Db.balances.getOrDefault(u.id, Map.of()).get(asset);
        return b == null ? 0 : b[0];
    }

    /** 最近 limit 条，新的在前 */
    static JSONArray ledger(Db.User u, int limit) {
        List<Db.Entry> all = Db.ledger.getOrDefault(u.id, List.of());
        JSONArray a = new JSONArray();
        for (int i = all.size() - 1; i >= 0 && a.length() < limit; i--) {
            Db.Entry e = all.get(i);
            a.put(Stub.obj("asset", e.asset, "change", e.change, "type", e.type, "memo", e.memo, "ts", e.ts));
        }
        return a;
    }

    // ===== 充值 =====
    static JSONObject channels(Db.User u) {
        JSONArray a = new JSONArray();
        for (int i = 0; i < Seed.DEPOSIT_CHANNELS.length; i++) {
            String[] c = Seed.DEPOSIT_CHANNELS[i];
            String addr = depositAddress(u, c[1]);
            a.put(Stub.obj("id", i + 1, "asset", c[0], "chain", c[1], "address", addr,
                    "label", c[0] + " · " + c[1] + " 专属充值地址", "min_amount", e8(c[2]), "qr_url", qr(addr)));
        }
        return Stub.obj("items", a);
    }

    /** 用户在该网络上的专属收款地址：由 uid 算出，TRC20 为 T 开头 34 位 Base58，ERC20/BEP20 共用一个 0x 地址 */
    public static String depositAddress(Db.User u, String chain) {
        byte[] h = sha256("deposit|" + u.uid + "|" + ("TRC20".equals(chain) ? "tron" : "evm"));
        if (!"TRC20".equals(chain)) return "0x" + String.format("%040x", new BigInteger(1, h).shiftRight(96));
        StringBuilder sb = new StringBuilder("T");
        BigInteger n = new BigInteger(1, h);
        for (int i = 0; i < 33; i++) {
            BigInteger[] qr = n.divideAndRemainder(BigInteger.valueOf(58));
            sb.append(B58.charAt(qr[1].intValue()));
            n = qr[0];
        }
        return sb.toString();
    }

    /** 地址的二维码 PNG，存成公开文件；同一地址只生成一次 */
    public static String qr(String text) {
        return qrs.computeIfAbsent(text, t -> {
            try {
                BitMatrix m = new QRCodeWriter().encode(t, BarcodeFormat.QR_CODE, 240, 240);
                BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < m.getHeight(); y++) {
                    for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "png", out);
                return Stub.upload("data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** 充值申请：回填 txid，审核（核对链上记录）后入账 */
    static Object deposit(Req r) {
        String txid = r.str("txid");
        if (txid.isEmpty()) throw new Fail("TXID_REQUIRED", "请填写交易哈希");
        String[] ch = channel(r.str("asset"), r.str("chain"), r.body.optInt("channelId", 0));
        if (ch == null) throw new Fail("BAD_CHAIN", r.str("asset") + " · " + r.str("chain") + " 平台暂未开放该网络充值");
        long amount = amount(r);
        if (amount < e8(ch[2])) throw new Fail("BELOW_MIN", "单笔最小充值 " + ch[2] + " " + ch[0] + "，低于最小金额不予入账");
        if (!txids.add(txid.toLowerCase())) throw new Fail("DUPLICATE_TXID", "该交易哈希已提交过");
        Claim c = claim(r.user, ch[0], ch[1], r.str("address"), amount);
        c.txid = txid;
        deposits.add(c);
        Stub.review(() -> {
            c.status = "done";
            Db.credit(c.user, c.asset, c.amount, "deposit", "充值 " + c.chain + " · " + shortText(c.txid));
        });
        return Stub.obj("status", c.status);
    }

    /** 按 币种 + 网络 找开放的渠道，找不到再按 channelId */
    static String[] channel(String asset, String chain, int id) {
        for (String[] c : Seed.DEPOSIT_CHANNELS) if (c[0].equalsIgnoreCase(asset) && c[1].equalsIgnoreCase(chain)) return c;
        return id > 0 && id <= Seed.DEPOSIT_CHANNELS.length ? Seed.DEPOSIT_CHANNELS[id - 1] : null;
    }

    // ===== 提现 =====
    /** 提现：实名、无提现锁、白名单（若开启）、余额够 → 冻结；审核后出款 */
    static Object withdraw(Req r) {
        Db.User u = r.user;
        String address = r.str("address");
        String[] ch = channel(r.str("asset"), r.str("chain"), 0);
        long amount = amount(r);
        if (address.isEmpty()) throw new Fail("BAD_ADDRESS", "请填写提现地址");
        if (ch == null) throw new Fail("BAD_CHAIN", r.str("asset") + " 暂不支持 " + r.str("chain") + " 网络提现");
        if (!wellFormed(ch[1], address)) throw new Fail("BAD_ADDRESS", "地址格式与 " + ch[1] + " 网络不符");
        if (u.kycStatus.isEmpty() || "none".equals(u.kycStatus) || "pending".equals(u.kycStatus)) {
            throw new Fail("KYC_REQUIRED", "pending".equals(u.kycStatus) ? "实名认证审核中，通过后才能提现" : "请先完成实名认证再提现");
        }
        if (u.withdrawLockUntil > Stub.now()) {
            long h = (u.withdrawLockUntil - Stub.now() + 3_599_999) / 3_600_000;
            throw new Fail("WITHDRAW_LOCKED", "账户安全保护中，约 " + h + " 小时后才能提现");
        }
        if (u.wlOnly && Db.whitelist(u).stream().noneMatch(a -> a.chain.equals(ch[1]) && a.address.equalsIgnoreCase(address))) {
            throw new Fail("NOT_WHITELISTED", "已开启仅白名单提现，只能提到审核通过的冷钱包地址");
        }
        Claim c = claim(u, ch[0], ch[1], address, amount);
        Db.freeze(u, c.asset, amount, "freeze", "提现冻结 · " + c.chain + " " + shortText(address));
        withdrawals.add(c);
        Stub.review(() -> {
            c.status = "done";
            Db.spendFrozen(c.user, c.asset, c.amount, "withdraw",
                    "已出款 " + Stub.dec(c.amount) + " " + c.asset + " → " + c.chain + " " + shortText(c.address));
        });
        return Stub.obj("status", c.status);
    }

    private static Claim claim(Db.User u, String asset, String chain, String address, long amount) {
        Claim c = new Claim();
        c.user = u;
        c.asset = asset;
        c.chain = chain;
        c.address = address;
        c.amount = amount;
        c.ts = Stub.now();
        return c;
    }

    /** TRC20：T 开头 34 位 Base58；ERC20 / BEP20：0x + 40 位十六进制 */
    static boolean wellFormed(String chain, String address) {
        if ("TRC20".equals(chain)) return address.matches("T[1-9A-HJ-NP-Za-km-z]{33}");
        return ("ERC20".equals(chain) || "BEP20".equals(chain)) && address.matches("0x[0-9a-fA-F]{40}");
    }

    // ===== 冷钱包地址 =====
    static JSONObject addresses(Db.User u) {
        JSONArray a = new JSONArray();
        for (Db.Address x : Db.addresses) {
            if (x.user != u) continue;
            a.put(Stub.obj("id", x.id, "chain", x.chain, "address", x.address, "label", x.label,
                    "status", x.status, "isDefault", x.isDefault, "reviewNote", x.reviewNote));
        }
        return Stub.obj("items", a);
    }

    /** 新地址待审核；审核通过格式正确的，驳回格式不对的；makeDefault 在通过时生效 */
    static Object addAddress(Req r) {
        String chain = r.str("chain").toUpperCase(), address = r.str("address");
        if (!List.of(CHAINS).contains(chain)) throw new Fail("BAD_CHAIN", "只支持 TRC20 / ERC20 / BEP20 地址");
        if (address.isEmpty()) throw new Fail("BAD_ADDRESS", "请填写钱包地址");
        for (Db.Address x : Db.addresses) {
            if (x.user == r.user && x.chain.equals(chain) && x.address.equalsIgnoreCase(address)) {
                throw new Fail("ALREADY_EXISTS", "该地址已添加");
            }
        }
        Db.Address a = newAddress(r.user, chain, address, r.str("label"));
        a.makeDefault = r.body.optBoolean("makeDefault", false);
        Stub.review(() -> {
            if (!Db.addresses.contains(a)) return;
            if (!wellFormed(a.chain, a.address)) {
                a.status = "rejected";
                a.reviewNote = "TRC20".equals(a.chain) ? "地址格式不符：TRC20 地址应为 T 开头的 34 位 Base58 字符"
                        : "地址格式不符：" + a.chain + " 地址应为 0x 开头的 42 位十六进制字符";
                return;
            }
            a.status = "approved";
            if (a.makeDefault) setDefault(a);
        });
        return Stub.obj("id", a.id, "status", a.status);
    }

    private static Db.Address newAddress(Db.User u, String chain, String address, String label) {
        Db.Address a = new Db.Address();
        a.id = ++nextAddressId;
        a.user = u;
        a.chain = chain;
        a.address = address;
        a.label = label;
        Db.addresses.add(a);
        return a;
    }

    /** 请求体 id 指向的本人地址 */
    private static Db.Address own(Req r) {
        int id = r.body.optInt("id", 0);
        for (Db.Address a : Db.addresses) if (a.id == id && a.user == r.user) return a;
        throw new Fail("NOT_FOUND", "地址不存在");
    }

    private static Object setDefault(Db.Address a) {
        if (!"approved".equals(a.status)) throw new Fail("ADDRESS_PENDING", "审核通过后才能设为默认");
        for (Db.Address x : Db.addresses) if (x.user == a.user) x.isDefault = x == a;
        return null;
    }

    // ===== 站内转账 =====
    /** 按 UID 实时到账，需交易密码；单日转出折合 USDT 有上限 */
    static Object transfer(Req r) {
        Db.User u = r.user, to = Db.byUid(r.str("toUid"));
        String asset = r.str("asset").toUpperCase();
        if (to == null) throw new Fail("USER_NOT_FOUND", "对方用户号不存在");
        if (to == u) throw new Fail("BAD_PARAM", "不能转给自己");
        if (!Convert.listed(asset)) throw new Fail("BAD_ASSET", "不支持的币种");
        long amount = amount(r);
        Db.checkPin(u, r.str("pin"));
        long value = BigDecimal.valueOf(amount).multiply(BigDecimal.valueOf(price(asset))).movePointLeft(8).longValue();
        long since = LocalDate.now(ZoneId.of("Asia/Shanghai")).atStartOfDay(ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli();
        long used = 0;
        for (long[] t : transfers) if (t[0] == u.id && t[1] >= since) used += t[2];
        if (used + value > e8(Seed.TRANSFER_DAILY_CAP)) {
            throw new Fail("TRANSFER_LIMIT", String.format(Locale.US, "超出单日转出上限 %,d USDT（今日已转出约 %,.2f USDT）",
                    e8(Seed.TRANSFER_DAILY_CAP) / 100_000_000L, BigDecimal.valueOf(used, 8).setScale(2, RoundingMode.DOWN)));
        }
        String memo = r.str("memo");
        Db.debit(u, asset, amount, "transfer", "转给 " + to.nickname + "（" + to.uid + "）" + (memo.isEmpty() ? "" : " · " + memo));
        Db.credit(to, asset, amount, "transfer", "来自 " + u.nickname + "（" + u.uid + "）" + (memo.isEmpty() ? "" : " · " + memo));
        transfers.add(new long[] {u.id, Stub.now(), value});
        return Stub.obj("toNickname", to.nickname);
    }

    // ===== 小工具 =====
    /** 1 个该币折合多少 USDT（e8）：USDT 为 1，其余取行情最新价 */
    static long price(String asset) {
        return "USDT".equals(asset) ? 100_000_000L : Market.last(asset + "USDT");
    }

    /** 请求体 amount（十进制串）× 1e8，须 > 0 */
    static long amount(Req r) {
        long v;
        try {
            v = r.e8("amount");
        } catch (Fail f) {
            v = 0;
        }
        if (v <= 0) throw new Fail("BAD_AMOUNT", "请输入有效数量");
        return v;
    }

    static long e8(String dec) { return new BigDecimal(dec).movePointRight(8).longValueExact(); }

    static int limit(String s, int def, int max) {
        try {
            return Math.max(1, Math.min(max, s.isEmpty() ? def : Integer.parseInt(s)));
        } catch (NumberFormatException e) {
            throw new Fail("BAD_PARAM", "参数错误");
        }
    }

    private static String shortText(String s) {
        return s.length() <= 14 ? s : s.substring(0, 8) + "…" + s.substring(s.length() - 6);
    }

    private static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
