// Stand-in for the exchange backend: accounts — register, log in (with the two-step check), the current user,
// avatar, KYC, phone binding and the forgotten-password reset by mailed code. Not the real service.
package stub;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class Accounts {

    /** 两步验证的登录凭证有效期与邮件验证码有效期（ms） */
    static final long TICKET_MS = 5 * 60_000L, CODE_MS = 10 * 60_000L;
    private static final SecureRandom RND = new SecureRandom();

    /** 密码已过、等动态码的一次登录 */
    static final class Ticket {
        Db.User user;
        boolean deviceNew;
        long until;
    }

    static final Map<String, Ticket> tickets = new HashMap<>();
    /** 邮件验证码：用途 + ":" + 用户 id → {code, 失效时刻} */
    static final Map<String, String[]> codes = new HashMap<>();
    /** 实名资料：用户 id → {realName, idNumber} */
    static final Map<Long, String[]> kyc = new HashMap<>();

    static void routes() {
        Stub.pub("POST", "/api/auth/register", Accounts::register);
        Stub.pub("POST", "/api/auth/login", Accounts::login);
        Stub.pub("POST", "/api/auth/2fa", Accounts::secondStep);
        Stub.get("/api/auth/me", r -> r.user.json());
        Stub.post("/api/account/avatar", Accounts::avatar);
        Stub.post("/api/kyc", Accounts::submitKyc);
        Stub.post("/api/account/phone/code", r -> sendCode("phone", r.user, "手机号绑定验证码"));
        Stub.post("/api/account/phone/bind", Accounts::bindPhone);
        // 登录框里的找回（带 email）与账号安全里的重置（已登录，可不带 email）共用
        Stub.pub("POST", "/api/auth/forgot/send", r -> sendCode("forgot", forgotUser(r), "重置登录密码验证码"));
        Stub.pub("POST", "/api/auth/forgot/reset", Accounts::reset);
        Stub.onReset(() -> {
            tickets.clear();
            codes.clear();
            kyc.clear();
        });
    }

    static Object register(Req r) {
        String email = r.str("email").toLowerCase(), pw = r.str("password"), nick = r.str("nickname");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("BAD_EMAIL", "请填写正确的邮箱地址");
        if (pw.length() < 6) throw new Fail("WEAK_PASSWORD", "密码至少 6 位");
        if (Db.byEmail(email) != null) throw new Fail("EMAIL_EXISTS", "该邮箱已注册，请直接登录");
        return signIn(r, Db.addUser(email, pw, nick.isEmpty() ? email.substring(0, email.indexOf('@')) : nick));
    }

    static Object login(Req r) {
        Db.User u = Db.byEmail(r.str("email"));
        if (u == null || !u.password.equals(r.str("password"))) throw new Fail("LOGIN_FAILED", "邮箱或密码错误");
        if (u.totp.isEmpty()) return signIn(r, u);
        // 两步验证：先发凭证，由 /api/auth/2fa 凭动态码或备用码签发 token
        Ticket t = new Ticket();
        t.user = u;
        t.deviceNew = true;
        String dev = r.header("X-Device-Id");
        for (Db.Session s : Db.sessions.values()) if (s.user == u && s.deviceId.equals(dev)) t.deviceNew = false;
        t.until = Stub.now() + TICKET_MS;
        String id = UUID.randomUUID().toString().replace("-", "");
        tickets.put(id, t);
        return Stub.obj("need2fa", true, "ticket", id, "deviceNew", t.deviceNew);
    }

    /** 第二步：动态码或未用过的备用码；错了凭证仍可再试 */
    static Object secondStep(Req r) {
        Ticket t = tickets.get(r.str("ticket"));
        if (t == null || t.until < Stub.now()) {
            tickets.remove(r.str("ticket"));
            throw new Fail("TICKET_EXPIRED", "验证已超时，请返回重新输入密码");
        }
        String code = r.str("code");
        if (!Totp.verify(t.user.totp, code) && !t.user.backup.remove(code)) throw new Fail("BAD_2FA_CODE", "动态码或备用码不正确");
        tickets.remove(r.str("ticket"));
        return signIn(r, t.user);
    }

    /** 开新会话，回 {token, user} */
    static JSONObject signIn(Req r, Db.User u) {
        return Stub.obj("token", Db.session(u, r).token, "user", u.json());
    }

    static Object avatar(Req r) {
        r.user.avatarUrl = Stub.upload(r.str("dataUrl"));
        return Stub.obj("avatarUrl", r.user.avatarUrl);
    }

    static Object submitKyc(Req r) {
        String name = r.str("realName"), id = r.str("idNumber");
        if (name.length() < 2) throw new Fail("BAD_PARAM", "请填写真实姓名");
        if (id.length() < 6) throw new Fail("BAD_PARAM", "请填写证件号码");
        Db.User u = r.user;
        if (!u.kycStatus.isEmpty() && !"none".equals(u.kycStatus)) {
            throw new Fail("KYC_EXISTS", "pending".equals(u.kycStatus) ? "实名信息审核中，请勿重复提交" : "已完成实名认证，不能重复提交");
        }
        kyc.put(u.id, new String[] {name, id});
        u.kycStatus = "pending";
        Stub.review(() -> { if ("pending".equals(u.kycStatus)) u.kycStatus = "verified"; });
        return Stub.obj("kycStatus", u.kycStatus);
    }

    static Object bindPhone(Req r) {
        String phone = r.str("phone");
        if (!phone.matches("1[3-9]\\d{9}")) throw new Fail("BAD_PHONE", "请输入 11 位手机号");
        useCode("phone", r.user, r.str("code"));
        r.user.phone = phone;
        r.user.phoneVerified = true;
        return r.user.json();
    }

    /** 找回密码的用户：有 email 按 email 找，没有则是 token 的用户；都没有为 null */
    static Db.User forgotUser(Req r) {
        String email = r.str("email");
        return email.isEmpty() ? r.user : Db.byEmail(email);
    }

    /** 新密码；吊销该用户全部会话，24 小时内不能提现 */
    static Object reset(Req r) {
        String pw = r.str("password");
        if (pw.length() < 8) throw new Fail("WEAK_PASSWORD", "密码至少 8 位");
        Db.User u = forgotUser(r);
        useCode("forgot", u, r.str("code"));
        u.password = pw;
        for (Db.Session s : Db.sessions.values()) if (s.user == u) s.revoked = true;
        tickets.values().removeIf(t -> t.user == u);
        u.withdrawLockUntil = Stub.now() + 24 * 3600_000L;
        return null;
    }

    /** 给用户邮箱发 6 位码；用户不存在也照常回 ok（不透露邮箱是否注册） */
    static Object sendCode(String purpose, Db.User u, String subject) {
        if (u == null) return null;
        String code = String.format("%06d", RND.nextInt(1_000_000));
        codes.put(purpose + ":" + u.id, new String[] {code, String.valueOf(Stub.now() + CODE_MS)});
        Stub.mail(u.email, subject, code);
        return null;
    }

    /** 核对并作废验证码 */
    static void useCode(String purpose, Db.User u, String code) {
        String[] c = u == null ? null : codes.get(purpose + ":" + u.id);
        if (c == null || Long.parseLong(c[1]) < Stub.now() || !c[0].equals(code)) throw new Fail("BAD_CODE", "验证码错误或已过期");
        codes.remove(purpose + ":" + u.id);
    }
}
