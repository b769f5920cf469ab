// Stand-in for the exchange backend: the server on 127.0.0.1 (okhttp mockwebserver) with routing, the
// {"ok","data"} envelope, the login check, WebSocket pushes, timers, the staff's automatic reviews, the mail
// outbox and uploaded files. Not the real service; state lives in memory (Db, area classes, Seed).
package stub;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Stub {

    public interface Handler { Object handle(Req r) throws Exception; }

    /** 全部状态的唯一锁：请求处理与定时任务都在它下面跑 */
    public static final Object LOCK = new Object();
    /** 人工审核（KYC、地址、充提……）自动通过前的延时，毫秒 */
    public static final long REVIEW_MS = Long.getLong("stub.reviewDelayMs", 3000);
    /** 测试用：URL 含此串的请求晚 0.5 秒回复（先发的后到）；reset 时清掉 */
    public static volatile String slow;
    /** 发出的邮件 {to, subject, code} */
    public static final List<String[]> outbox = new ArrayList<>();

    private static final Map<String, Handler> routes = new HashMap<>();
    private static final Set<String> open = new HashSet<>();
    private static final List<Runnable> resets = new ArrayList<>();
    private static final Map<String, Object[]> files = new HashMap<>();
    private static final List<Sock> socks = new CopyOnWriteArrayList<>();
    private static final Logger LOG = Logger.getLogger(MockWebServer.class.getName());
    private static MockWebServer server;
    private static ScheduledExecutorService timer;
    private static int gen, fileSeq;

    /** 各业务区：每区一行，区内 routes() 登记接口、重置与定时任务 */
    private static void areas() {
        Accounts.routes();
        Market.routes();
        Services.routes();
        Wallet.routes();
        Release.routes();
        P2p.routes();
        Security.routes();
    }

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("stub.port", 18089));
        System.out.println("stub: http://127.0.0.1:" + server.getPort() + "  review delay " + REVIEW_MS + " ms");
        Thread.currentThread().join();
    }

    public static synchronized void start(int port) throws IOException {
        if (server != null) return;
        LOG.setLevel(Level.WARNING);
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stub-timer");
            t.setDaemon(true);
            return t;
        });
        areas();
        reset();
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest q) { return serve(q); }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public static synchronized void stop() throws IOException {
        if (server == null) return;
        timer.shutdownNow();
        server.shutdown();
        server = null;
        socks.clear();
    }

    /** 丢掉全部状态并按 Seed 重新播种；之前排下的 later/review 作废 */
    public static void reset() {
        synchronized (LOCK) {
            gen++;
            slow = null;
            outbox.clear();
            files.clear();
            Db.reset();
            for (Runnable r : resets) r.run();
        }
    }

    // ===== 路由 =====
    public static void get(String path, Handler h) { routes.put("GET " + path, h); }

    public static void post(String path, Handler h) { routes.put("POST " + path, h); }

    /** 不需登录的接口 */
    public static void pub(String method, String path, Handler h) {
        routes.put(method + " " + path, h);
        open.add(method + " " + path);
    }

    /** reset() 时要跑的播种 */
    public static void onReset(Runnable r) { resets.add(r); }

    private static MockResponse serve(RecordedRequest q) {
        HttpUrl url = q.getRequestUrl();
        String path = url.encodedPath();
        if ("/ws".equals(path)) return new MockResponse().withWebSocketUpgrade(new Sock(url.queryParameter("token")));
        String key = q.getMethod() + " " + path;
        try {
            synchronized (LOCK) {
                Object[] f = "GET".equals(q.getMethod()) ? files.get(path) : null;
                if (f != null) return new MockResponse().setHeader("Content-Type", f[0]).setBody(new Buffer().write((byte[]) f[1]));
                Handler h = routes.get(key);
                if (h == null) throw new Fail("NOT_FOUND", "接口不存在", 404);
                Req r = new Req(q, url);
                if (r.user == null && !open.contains(key)) throw new Fail("UNAUTHORIZED", "请先登录", 401);
                Object data = h.handle(r);
                MockResponse m = reply(200, obj("ok", true, "data", data == null ? new JSONObject() : data));
                return slow != null && url.toString().contains(slow) ? m.setHeadersDelay(500, TimeUnit.MILLISECONDS) : m;
            }
        } catch (Fail e) {
            return reply(e.status, obj("ok", false, "code", e.code, "message", e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            return reply(500, obj("ok", false, "code", "ERROR", "message", "服务器开小差了，请稍后重试"));
        }
    }

    private static MockResponse reply(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    // ===== 推送 =====
    /** 一条 WebSocket 连接：?token= 的用户（0 = 未登录）与订阅的主题 */
    private static final class Sock extends WebSocketListener {
        final String token;
        final Set<String> topics = ConcurrentHashMap.newKeySet();
        long user;
        WebSocket ws;

        Sock(String token) { this.token = token; }

        @Override
        public void onOpen(WebSocket w, Response resp) {
            synchronized (LOCK) {
                Db.Session s = token == null ? null : Db.sessions.get(token);
                user = s != null && !s.revoked ? s.user.id : 0;
                ws = w;
                socks.add(this);
            }
        }

        @Override
        public void onMessage(WebSocket w, String text) {
            try {
                JSONObject o = new JSONObject(text);
                JSONArray a = o.optJSONArray("topics");
                for (int i = 0; a != null && i < a.length(); i++) {
                    if ("sub".equals(o.optString("op"))) topics.add(a.optString(i));
                    else if ("unsub".equals(o.optString("op"))) topics.remove(a.optString(i));
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onClosing(WebSocket w, int code, String reason) {
            socks.remove(this);
            w.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket w, int code, String reason) { socks.remove(this); }

        @Override
        public void onFailure(WebSocket w, Throwable t, Response resp) { socks.remove(this); }
    }

    /** 发给订阅了 topic 的连接；"ticker" 发给所有连接 */
    public static void push(String topic, JSONObject msg) {
        String s = msg.toString();
        for (Sock k : socks) if ("ticker".equals(topic) || k.topics.contains(topic)) k.ws.send(s);
    }

    /** 发给该用户 token 打开的所有连接 */
    public static void pushUser(long userId, JSONObject msg) {
        String s = msg.toString();
        for (Sock k : socks) if (k.user == userId) k.ws.send(s);
    }

    /** 当前所有连接订阅的主题 */
    public static Set<String> topics() {
        Set<String> all = new HashSet<>();
        for (Sock k : socks) all.addAll(k.topics);
        return all;
    }

    // ===== 定时 =====
    public static void later(long ms, Runnable r) {
        int g = gen;
        timer.schedule(() -> locked(() -> { if (g == gen) r.run(); }), ms, TimeUnit.MILLISECONDS);
    }

    /** 交易所工作人员审核：REVIEW_MS 后自动执行（0 = 下一次定时轮询） */
    public static void review(Runnable r) { later(REVIEW_MS, r); }

    public static void every(long ms, Runnable r) {
        timer.scheduleAtFixedRate(() -> locked(r), ms, ms, TimeUnit.MILLISECONDS);
    }

    private static void locked(Runnable r) {
        synchronized (LOCK) {
            try {
                r.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ===== 邮件与文件 =====
    public static void mail(String to, String subject, String code) {
        // No mail is sent: the message is only printed to standard output and added to outbox, and
        // lastCode reads the newest code for an address back from there.
        System.out.println("MAIL to=" + to + " subject=" + subject + " code=" + code);
        synchronized (LOCK) { outbox.add(new String[] {to, subject, code}); }
    }

    /** 最近一封发给 email 的验证码；没有为 null */
    public static String lastCode(String email) {
        synchronized (LOCK) {
            for (int i = outbox.size() - 1; i >= 0; i--) if (outbox.get(i)[0].equalsIgnoreCase(email)) return outbox.get(i)[2];
            return null;
        }
    }

    /** 存下 data:…;base64,… 的内容，返回公开的相对地址 /files/<n>.<ext>（每次新地址） */
    public static String upload(String dataUrl) {
        int comma = dataUrl == null ? -1 : dataUrl.indexOf(',');
        if (comma < 0 || !dataUrl.startsWith("data:")) throw new Fail("BAD_PARAM", "图片数据无效");
        String type = dataUrl.substring(5, comma).replace(";base64", "");
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(dataUrl.substring(comma + 1));
        } catch (IllegalArgumentException e) {
            throw new Fail("BAD_PARAM", "图片数据无效");
        }
        String ext = type.endsWith("jpeg") ? "jpg" : type.substring(type.indexOf('/') + 1);
        String path = "/files/" + (++fileSeq) + "." + ext;
        files.put(path, new Object[] {type, bytes});
        return path;
    }

    // ===== 小工具 =====
    /** 真实时间：Robolectric 会改写被测代码里的 System.currentTimeMillis */
    public static long now() { return Clock.systemUTC().millis(); }

    /** e8 → 十进制字符串，去尾零 */
    public static String dec(long e8) { return BigDecimal.valueOf(e8, 8).stripTrailingZeros().toPlainString(); }

    /** obj("k1", v1, "k2", v2, …) */
    public static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }
}
