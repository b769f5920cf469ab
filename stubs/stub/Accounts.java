// Stand-in for the exchange backend: accounts — register, log in, the current user. Not the real service.
package stub;

import org.json.JSONObject;

public final class Accounts {

    static void routes() {
        Stub.pub("POST", "/api/auth/register", Accounts::register);
        Stub.pub("POST", "/api/auth/login", Accounts::login);
        Stub.get("/api/auth/me", r -> r.user.json());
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
        // 两步验证：u.totp 非空时，这里改回 {need2fa, ticket, …}，由 /api/auth/2fa 签发 token
        return signIn(r, u);
    }

    /** 开新会话，回 {token, user} */
    static JSONObject signIn(Req r, Db.User u) {
        return Stub.obj("token", Db.session(u, r).token, "user", u.json());
    }
}
