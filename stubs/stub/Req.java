// Stand-in for the exchange backend: one incoming request (query, JSON body, headers, caller). Not the real service.
package stub;

import java.math.BigDecimal;
import java.math.RoundingMode;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

public final class Req {
    public final String method, path, ip;
    /** POST 的 JSON 体；GET 为 {} */
    public final JSONObject body;
    /** Bearer token 对应的会话与用户；未登录为 null */
    public final Db.Session session;
    public final Db.User user;
    private final HttpUrl url;
    private final RecordedRequest raw;

    Req(RecordedRequest q, HttpUrl url) {
        raw = q;
        this.url = url;
        method = q.getMethod();
        path = url.encodedPath();
        String fwd = header("X-Forwarded-For");
        ip = fwd.isEmpty() ? "127.0.0.1" : fwd;
        String text = q.getBody().readUtf8().trim();
        try {
            body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (Exception e) {
            throw new Fail("BAD_PARAM", "参数错误");
        }
        String auth = header("Authorization");
        Db.Session s = auth.startsWith("Bearer ") ? Db.sessions.get(auth.substring(7).trim()) : null;
        session = s != null && !s.revoked ? s : null;
        user = session == null ? null : session.user;
        if (session != null) {
            session.lastAt = Stub.now();
            session.ip = ip;
        }
    }

    /** 查询参数（已解码），缺省 "" */
    public String q(String name) {
        String v = url.queryParameter(name);
        return v == null ? "" : v;
    }

    public String header(String name) {
        String v = raw.getHeader(name);
        return v == null ? "" : v;
    }

    /** 请求体里的字符串（去首尾空白），缺省 "" */
    public String str(String name) {
        return body.optString(name, "").trim();
    }

    /** 十进制数（字符串或 JSON 数字；体里没有时看查询参数），缺失或无效 → BAD_PARAM */
    public BigDecimal num(String name) {
        Object v = body.has(name) ? body.opt(name) : url.queryParameter(name);
        try {
            return new BigDecimal(String.valueOf(v).trim());
        } catch (Exception e) {
            throw new Fail("BAD_PARAM", "参数错误");
        }
    }

    /** 金额 × 1e8（多余小数位舍去） */
    public long e8(String name) {
        try {
            return num(name).movePointRight(8).setScale(0, RoundingMode.DOWN).longValueExact();
        } catch (ArithmeticException e) {
            throw new Fail("BAD_PARAM", "参数错误");
        }
    }
}
