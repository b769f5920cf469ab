/*
 * A shared network layer that sends JSON requests to BASE and unwraps the backend envelope. get
 * and post both go through req, which adds the token, User-Agent and device headers and then
 * enqueues the call on the lazily built shared client that ImageLoader also uses. Each outcome
 * (transport failure, an unreadable or non-JSON body, ok false, ok true) produces exactly one Cb
 * call, posted through MAIN to the main thread. wsUrl derives the push address from the same base.
 */
package top.dratemex.exchange;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 与交易所后端通信的统一网络层（OkHttp 单例）。
 *
 * 后端对外返回统一 JSON 信封：
 *   {"ok":true,"data":{...}}  或  {"ok":false,"code":"XXX","message":"错误说明"}
 * 鉴权统一通过 "Authorization: Bearer <token>" 头。
 *
 * 回调约定：所有回调都投递到主线程，UI 代码可直接更新控件。
 */
public final class Http {

    /** 交易所后端地址；JVM 属性 dratemex.base 可改指本机。 */
    public static final String BASE = System.getProperty("dratemex.base", "https://exchange.example");
    /**
     * Embedded in the User-Agent header that req builds.
     */
    private static final String VER = "1.12";
    /** WebSocket 推送地址（可携带 ?token=）。 */
    private static final String WS_BASE = BASE.replaceFirst("^http", "ws") + "/ws";

    /**
     * Content type for every body that req sends with a non-GET method.
     */
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Bound to the main looper; every Cb call and every Http.main task runs through it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Left unset until the first client() call builds it; after that the same instance serves all
     * requests.
     */
    private static OkHttpClient CLIENT;

    private Http() {}

    public static OkHttpClient client() {
        if (CLIENT == null) {
            // Connect fails after 10 s and reads or writes after 20 s. The 30 s ping interval
            // keeps long-lived connections such as WebSockets alive, and failed connections are
            // retried.
            CLIENT = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .pingInterval(30, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();
        }
        return CLIENT;
    }

    /** WebSocket 连接地址，有 token 时携带 token。 */
    public static String wsUrl() {
        String token = Store.token();
        // The WebSocket base was derived by turning the leading "http" of BASE into "ws", so https
        // becomes wss. The token goes in as a query parameter only when it is non-empty.
        return token.isEmpty() ? WS_BASE : WS_BASE + "?token=" + token;
    }

    // ======================================================================
    // 回调接口（主线程）
    // ======================================================================

    /** 后端请求的标准回调。 */
    public interface Cb {

        /** 成功：data 为信封里的 data 字段，可能是对象或数组。 */
        void ok(Object data);

        /** 失败：code 为后端业务错误码，message 为可直接展示的中文说明。 */
        void err(String code, String message, int httpStatus);
    }

    /** 把任务投递到主线程执行。 */
    public static void main(Runnable task) {
        // Always posts, even from the main thread, so the task runs later and never inside the
        // caller's current frame.
        MAIN.post(task);
    }

    // ======================================================================
    // 请求入口
    // ======================================================================

    public static void get(String path, final Cb cb) {
        req("GET", path, null, cb);
    }

    public static void post(String path, JSONObject body, final Cb cb) {
        // A null body is replaced with an empty object, so a POST always sends at least "{}".
        req("POST", path, body == null ? new JSONObject() : body, cb);
    }

    public static void req(String method, String path, JSONObject body, final Cb cb) {
        // The path is appended directly to BASE, so callers pass it with a leading "/".
        Request.Builder rb = new Request.Builder().url(BASE + path);
        String token = Store.token();
        // Requests go out without an Authorization header when no token is stored.
        if (!token.isEmpty()) rb.header("Authorization", "Bearer " + token);
        rb.header("User-Agent", "ExchangeApp/" + VER + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")");
        String deviceId = Store.deviceId();
        if (!deviceId.isEmpty()) rb.header("X-Device-Id", deviceId);
        if ("GET".equals(method)) {
            rb.get();
        } else {
            // Serialized as UTF-8 JSON; a null body reaching here through a direct req call is
            // sent as zero bytes.
            byte[] bodyBytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
            rb.method(method, RequestBody.create(bodyBytes, JSON_TYPE));
        }
        // enqueue runs the call on OkHttp's worker threads; both callbacks below hand their
        // results to the main thread through MAIN.
        client().newCall(rb.build()).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // Status 0 sets transport failures apart from replies that carry a real HTTP
                // status.
                MAIN.post(() -> cb.err("NETWORK", "网络连接失败，请稍后重试", 0));
            }

            @Override
            public void onResponse(Call call, final Response response) {
                String text = "";
                try {
                    // The body is read on the worker thread because string() does I/O. If the read
                    // fails, text stays empty, which later fails to parse and ends as
                    // BAD_RESPONSE.
                    if (response.body() != null) text = response.body().string();
                } catch (IOException ignore) {
                    // 读取响应体失败，交给下方"异常返回"逻辑处理
                }
                final String bodyText = text;
                final int code = response.code();
                MAIN.post(() -> {
                    JSONObject root = null;
                    try {
                        // An empty or non-JSON body throws here and leaves root null.
                        root = new JSONObject(bodyText);
                    } catch (Exception ignore) {
                        // 非 JSON 响应走统一异常提示
                    }
                    if (root == null) {
                        cb.err("BAD_RESPONSE", "服务返回异常（HTTP " + code + "）", code);
                        return;
                    }
                    // Success depends only on the envelope's "ok" being true; the HTTP status is
                    // not consulted, so a 500 reply with ok true still reaches ok.
                    if (root.optBoolean("ok", false)) {
                        Object data = root.opt("data");
                        // A missing or JSON-null data field becomes an empty object, so callers
                        // never receive null; data can also be an array.
                        cb.ok(data == null || data == JSONObject.NULL ? new JSONObject() : data);
                    } else {
                        String c = root.optString("code", "");
                        String m = root.optString("message", "");
                        // Fields missing at the top level are taken from a nested "error" object,
                        // so {"ok":false,"error":{"code":"X","message":"m"}} yields err("X", "m",
                        // status).
                        if (c.isEmpty() || m.isEmpty()) {
                            JSONObject e = root.optJSONObject("error");
                            if (e != null) {
                                if (c.isEmpty()) c = e.optString("code", "");
                                if (m.isEmpty()) m = e.optString("message", "");
                            }
                        }
                        // With no code the result is "ERROR", and with no message it is a text
                        // that includes the status, e.g. "请求失败（HTTP 400）".
                        cb.err(c.isEmpty() ? "ERROR" : c, m.isEmpty() ? "请求失败（HTTP " + code + "）" : m, code);
                    }
                });
            }
        });
    }
}
