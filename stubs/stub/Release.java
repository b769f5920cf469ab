// Stand-in for the exchange backend: app releases. GET /api/app/version describes the release read from
// stubs/release.properties, with size and SHA-256 computed from the package bytes; a second server on its own
// port serves those bytes over HTTPS as https://downloads.example:<port>/… with the self-signed test key in
// stubs/downloads-key.p12 (the JVM trusts it through stubs/downloads-trust.p12, javax.net.ssl.trustStore).
// Not the real service.
package stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Holds the advertised release in mutable statics that load refills from the properties file on
 * every stub reset. The package bytes come from a Random seeded by versionCode, so a given
 * versionCode and packageSize always give the same bytes and hash. The download server starts only
 * once. Its dispatcher reads apk and damaged under Stub.LOCK on each request, so a change to them
 * applies to the next download.
 */
public final class Release {

    static final String HOST = "downloads.example", PASSWORD = "changeit";

    /** 当前发布的版本；测试可在 Stub.LOCK 下直接改 */
    public static int versionCode;
    public static String versionName, notes;
    public static boolean force;
    /** 安装包的字节 */
    public static byte[] apk;
    /** 下载时改坏一个字节（传输中损坏），大小不变 */
    public static boolean damaged;
    /** 回复里不带 sha256 */
    public static boolean noSha;
    /** 不为 null 时，回复里的 apkUrl 换成它（别处的镜像） */
    public static String mirror;

    private static MockWebServer downloads;

    static void routes() {
        Stub.onReset(Release::load);
        Stub.pub("GET", "/api/app/version", r -> Stub.obj("versionCode", versionCode, "versionName", versionName,
                "apkUrl", mirror != null ? mirror : apkUrl(), "sha256", noSha ? null : sha256(apk),
                "size", apk.length, "notes", notes, "force", force));
        try {
            serveDownloads();
        } catch (Exception e) {
            throw new IllegalStateException("下载站启动失败", e);
        }
    }

    /** 按发布文件重置：版本、说明、是否强制，以及按 versionCode 播种生成的安装包 */
    static void load() {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(new File(System.getProperty("stub.release", Seed.RELEASE)).toPath(),
                StandardCharsets.UTF_8)) {
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("读不到发布文件", e);
        }
        versionCode = Integer.parseInt(p.getProperty("versionCode").trim());
        versionName = p.getProperty("versionName").trim();
        notes = p.getProperty("notes", "");
        force = Boolean.parseBoolean(p.getProperty("force", "false").trim());
        apk = new byte[Integer.parseInt(p.getProperty("packageSize").trim())];
        new Random(versionCode).nextBytes(apk);
        damaged = false;
        noSha = false;
        mirror = null;
    }

    static String apkPath() { return "/dratemex-" + versionName + ".apk"; }

    static String apkUrl() { return "https://" + HOST + ":" + downloads.getPort() + apkPath(); }

    /** 下载站：自签测试证书（SAN downloads.example），在 127.0.0.1 上起 HTTPS */
    private static synchronized void serveDownloads() throws Exception {
        if (downloads != null) return;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.key", "stubs/downloads-key.p12"))) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        MockWebServer s = new MockWebServer();
        s.useHttps(tls.getSocketFactory(), false);
        s.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest q) {
                synchronized (Stub.LOCK) {
                    if (!"GET".equals(q.getMethod()) || !apkPath().equals(q.getRequestUrl().encodedPath())) return new MockResponse().setResponseCode(404);
                    byte[] b = apk.clone();
                    if (damaged) b[b.length / 2] ^= 0x5A;
                    return new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                            .setBody(new Buffer().write(b));
                }
            }
        });
        s.start(InetAddress.getByName("127.0.0.1"), Integer.getInteger("stub.dlPort", 0));
        downloads = s;
        System.out.println("stub: downloads https://" + HOST + ":" + s.getPort() + "/");
    }

    static String sha256(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
