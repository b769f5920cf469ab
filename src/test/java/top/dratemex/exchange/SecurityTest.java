/*
 * Drives the account-security sheet of the running app against the stub backend, with one scenario
 * per test. Each test logs in as alice through the real login screen and keeps her stub record in
 * me. It then opens the sheet from the profile menu, clicks through the dialogs, and checks the
 * on-screen text or toast as well as what the stub stored. Reads and writes of stub state are
 * wrapped in Stub.LOCK. The device-revocation test also calls the stub directly over HTTP to act
 * as two further devices.
 */
package top.dratemex.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stub.Db;
import stub.Security;
import stub.Stub;
import stub.Totp;

/** 账号安全面板（我的 → 账号安全）：每项操作走真实的面板与弹窗，对着桩后端。 */
public class SecurityTest extends AppTest {

    /**
     * Alice's stub record, fetched after login. Tests change it directly to preset state, and read
     * it back to see what the app submitted.
     */
    private Db.User me;

    /** 登录 alice 并打开账号安全面板 */
    private void open() {
        loginAlice();
        openSheet();
    }

    private void loginAlice() {
        launch();
        login("alice@example.com", "alice123");
        // Looked up only after login has completed, and taken under the lock because Db is shared
        // with the stub.
        synchronized (Stub.LOCK) { me = Db.byEmail("alice@example.com"); }
    }

    private void openSheet() {
        // 菜单里的「账号安全」行（统计卡片里同名的那格在它前面）
        List<View> rows = all(v -> v instanceof TextView && "账号安全".equals(((TextView) v).getText().toString()));
        click(rows.get(rows.size() - 1));
        // The 2FA row appearing is the sign that the sheet has loaded. Every test that calls
        // openSheet relies on this wait before it clicks anything.
        waitFor(() -> findText("二步验证（2FA）") != null);
    }

    private String clip() {
        ClipboardManager cm = (ClipboardManager) controller.get().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip, so a copy button must have been clicked first.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private boolean shown(String text) {
        return findText(text) != null;
    }

    /** 最上层弹窗里的第一个输入框 */
    private EditText topInput() {
        // Returns the first EditText in the order that all() lists views. This only hits the
        // intended field while one input, or the wanted one first, is on screen.
        return (EditText) all(v -> v instanceof EditText).get(0);
    }

    /** 直接向桩后端发请求（另一台设备） */
    private static JSONObject call(String path, String token, String ua, JSONObject body) throws Exception {
        // Uses the dratemex.base system property as the base URL, or the local default when it is
        // unset. The User-Agent is what later shows up as the device name in the sessions list.
        Request.Builder b = new Request.Builder().url(System.getProperty("dratemex.base", "http://127.0.0.1:18089") + path)
                .header("User-Agent", ua);
        if (token != null) b.header("Authorization", "Bearer " + token);
        // A body makes this a POST carrying UTF-8 JSON; without one the request stays a GET.
        if (body != null) b.post(RequestBody.create(body.toString().getBytes("UTF-8"), MediaType.get("application/json")));
        // Parses the body as JSON whatever the HTTP status, so rejections come back as a code
        // field rather than as an exception.
        try (Response r = new OkHttpClient().newCall(b.build()).execute()) {
            return new JSONObject(r.body().string());
        }
    }

    @Test
    public void turnOnTwoFactorWithCopiedKey() {
        open();
        click(findText("开启"));
        // Waits until the loading text is gone, so the secret exists before it is copied.
        waitFor(() -> shown("复制密钥") && !shown("获取中…"));
        click(findText("复制密钥"));
        String secret = clip();
        // Finds the displayed key by its first four characters. Stripping spaces must give the
        // copied secret, so the key is shown in space-separated groups.
        String shownKey = ((TextView) findText(secret.substring(0, 4))).getText().toString();
        assertEquals(secret, shownKey.replace(" ", ""));
        // The code is computed at the stub's clock, not the host clock.
        type(findHint("6 位动态码"), Totp.code(secret, Stub.now()));
        click(findText("确认开启"));
        waitFor(() -> shown("备用恢复码（只显示这一次）"));
        click(findText("复制全部"));
        List<String> codes = Arrays.asList(clip().split("\n"));
        click(findText("我已保存"));
        waitFor(() -> shown("已开启 · 备用码剩 10 个"));
        synchronized (Stub.LOCK) {
            assertEquals(secret, me.totp);
            // The clipboard holds one code per line, and that list must equal the stored list in
            // the same order.
            assertEquals(me.backup, codes);
        }
        assertEquals(10, codes.get(0).length());
    }

    @Test
    public void turnOffTwoFactorWithBackupCode() {
        loginAlice();
        synchronized (Stub.LOCK) {
            // Presets 2FA in the stub with two known backup codes before the sheet opens, so it
            // renders "2 left".
            me.totp = Totp.newSecret();
            me.backup.addAll(Arrays.asList("k7m2q9x4pa", "r3t8w6n2zb"));
        }
        openSheet();
        waitFor(() -> shown("已开启 · 备用码剩 2 个"));
        click(findText("关闭"));
        type(findHint("6 位数字或 10 位备用码"), "r3t8w6n2zb");
        // The dialog has opened by now; clicking the same label again submits it with a backup
        // code instead of a 6-digit code.
        click(findText("关闭"));
        waitFor(() -> shown("未开启，开启后登录需再输 6 位动态码"));
        assertEquals("已关闭二步验证", toast());
        synchronized (Stub.LOCK) {
            assertTrue(me.totp.isEmpty());
            // Disabling clears the secret and every remaining backup code.
            assertTrue(me.backup.isEmpty());
        }
    }

    @Test
    public void setAndClearAntiPhishingCode() {
        open();
        click(findText("防钓鱼码"));
        type(topInput(), "Ab12cd");
        click(findText("保存"));
        waitFor(() -> shown("已设置：Ab12cd"));
        synchronized (Stub.LOCK) { assertEquals("Ab12cd", Security.antiphishing(me)); }
        click(findText("防钓鱼码"));
        assertEquals("Ab12cd", topInput().getText().toString());
        // Saving an empty value clears the code rather than being rejected.
        type(topInput(), "");
        click(findText("保存"));
        waitFor(() -> shown("未设置（设置后可辨别邮件真伪）"));
        assertEquals("已清除防钓鱼码", toast());
    }

    @Test
    public void tradeModeAndCooldown() {
        open();
        click(findText("交易权限"));
        click(findText("仅可卖出平仓"));
        // Also waits for the stub to record close_only, so the label alone is not taken as proof.
        waitFor(() -> shown("仅可卖出平仓") && "close_only".equals(me.tradeMode));
        click(findText("交易冷却"));
        click(findText("冷却 7 天"));
        waitFor(() -> shown("冷却中 · 约 168 小时后恢复"));
        synchronized (Stub.LOCK) {
            // 7 × 86,400,000 ms = 604,800,000 ms. The stored lock end must lie within one minute
            // of now plus that span, which matches 168 hours (7 × 24) on screen.
            assertTrue(Math.abs(me.tradeLockUntil - Stub.now() - 7 * 86400_000L) < 60_000);
        }
        click(findText("交易冷却"));
        click(findText("关闭冷却"));
        waitFor(() -> shown("未开启（自锁可防冲动交易）"));
        // Turning cooldown off resets the lock time to exactly 0.
        assertEquals(0, me.tradeLockUntil);
    }

    @Test
    public void whitelistOnlyNeedsAnApprovedAddress() {
        loginAlice();
        // With no addresses left, turning the whitelist on is refused with a toast.
        synchronized (Stub.LOCK) { Db.addresses.removeIf(a -> a.user == me); }
        openSheet();
        click(findText("提币地址白名单"));
        assertEquals("先到「冷钱包地址」添加一条地址并通过审核，再开启白名单", toast());
        synchronized (Stub.LOCK) {
            Db.Address a = new Db.Address();
            // Adds an approved address straight into the stub. The sheet is then closed and
            // reopened so that the toggle sees the new address.
            a.id = 99;
            a.user = me;
            a.chain = "TRC20";
            a.address = "TXYZabcdefghijkmnopqrstuvwxyz12345";
            a.label = "冷钱包";
            a.status = "approved";
            Db.addresses.add(a);
        }
        click(findText("×"));
        openSheet();
        click(findText("提币地址白名单"));
        waitFor(() -> shown("已开启 · 1 个可信地址"));
        assertEquals("已开启白名单：只能提到已审核地址", toast());
        assertTrue(me.wlOnly);
    }

    @Test
    public void resetTradePinByMailedCode() {
        open();
        click(findText("交易密码（6 位）"));
        click(findText("发送验证码到邮箱"));
        waitFor(() -> String.valueOf(toast()).startsWith("验证码已发送")); // 回执到了再往下，免得它晚到盖过后面的 Toast
        // The code is read from the stub's record of the mail, so no inbox is needed.
        type(findHint("邮箱验证码"), Stub.lastCode("alice@example.com"));
        type(findHint("新交易密码（6 位数字）"), "246810");
        click(findText("确认重置"));
        waitFor(() -> "交易密码已重置".equals(toast()));
        synchronized (Stub.LOCK) { assertEquals("246810", me.tradePin); }
    }

    @Test
    public void resetLoginPasswordSignsOutEverywhere() {
        open();
        click(findText("登录密码"));
        click(findText("发送验证码到邮箱"));
        waitFor(() -> String.valueOf(toast()).startsWith("验证码已发送"));
        type(findHint("邮箱验证码"), Stub.lastCode("alice@example.com"));
        type(findHint("新密码（至少 8 位）"), "newpass88");
        click(findText("确认重置"));
        waitFor(() -> "密码已重置，请用新密码重新登录".equals(toast()));
        waitFor(() -> shown("请先登录"));
        synchronized (Stub.LOCK) {
            assertEquals("newpass88", me.password);
            // A password reset also blocks withdrawals until more than 23 hours from now.
            assertTrue(me.withdrawLockUntil > Stub.now() + 23 * 3600_000L);
            // Every stub session is revoked, including the one the app was using, which is why the
            // login prompt appears.
            for (Db.Session s : Db.sessions.values()) assertTrue(s.revoked);
        }
    }

    @Test
    public void revokeOneDeviceThenAllOthers() throws Exception {
        open();
        JSONObject login = new JSONObject().put("email", "alice@example.com").put("password", "alice123");
        // Two direct logins with different User-Agents add two sessions besides the app's own.
        String t1 = call("/api/auth/login", null, "ExchangeApp/1.12 (Android 14; Pixel 7)", login).getJSONObject("data").getString("token");
        String t2 = call("/api/auth/login", null, "ExchangeApp/1.12 (Android 13; Mi 11)", login).getJSONObject("data").getString("token");
        // Reopening the sheet makes it list three sessions, with the app's own marked as current.
        click(findText("×"));
        openSheet();
        waitFor(() -> shown("Pixel 7 · Android 14") && shown("Mi 11 · Android 13") && shown(" · 当前"));
        ViewGroup row = (ViewGroup) findText("Pixel 7 · Android 14").getParent();
        // The kick button is the last child of the row that holds the device name.
        click(row.getChildAt(row.getChildCount() - 1));
        waitFor(() -> "已踢出该设备".equals(toast()) && shown("已退出"));
        assertEquals("UNAUTHORIZED", call("/api/auth/me", t1, "x", null).getString("code"));
        assertTrue(call("/api/auth/me", t2, "x", null).getBoolean("ok"));
        click(findText("退出其他所有设备"));
        click(findText("确认退出"));
        // Only the Mi 11 session remains apart from the current one, hence "1 device".
        waitFor(() -> "已退出 1 台设备".equals(toast()));
        assertEquals("UNAUTHORIZED", call("/api/auth/me", t2, "x", null).getString("code"));
        // Signing out all other devices leaves the app itself logged in.
        assertTrue(Store.loggedIn());
    }

    // ===== 规则与错误分支 =====

    @Test
    public void wrongTotpDoesNotTurnOnTwoFactor() {
        open();
        click(findText("开启"));
        waitFor(() -> shown("复制密钥") && !shown("获取中…"));
        click(findText("复制密钥"));
        // The wrong code is the one for 600,000 ms (ten minutes) ahead.
        String secret = clip(), wrong = Totp.code(secret, Stub.now() + 600_000);
        // If that future code happens to match the current one, 000000 is typed instead.
        type(findHint("6 位动态码"), wrong.equals(Totp.code(secret, Stub.now())) ? "000000" : wrong);
        click(findText("确认开启"));
        waitFor(() -> "动态码不正确，请核对手机时间后重试".equals(toast()));
        // A failed code leaves the confirm dialog open.
        assertTrue(shown("确认开启"));
        synchronized (Stub.LOCK) { assertTrue(me.totp.isEmpty()); }
    }

    @Test
    public void tradePinRulesAndCode() {
        open();
        click(findText("交易密码（6 位）"));
        click(findText("发送验证码到邮箱"));
        waitFor(() -> String.valueOf(toast()).startsWith("验证码已发送"));
        String code = Stub.lastCode("alice@example.com");
        // The first three PINs are rejected by rule: all digits the same, an ascending run, and a
        // descending run. The last case pairs a valid PIN with a code chosen to differ from the
        // mailed one.
        String[][] cases = {
            {code, "777777", "交易密码不能 6 位相同，也不能是连续递增/递减的数字"},
            {code, "345678", "交易密码不能 6 位相同，也不能是连续递增/递减的数字"},
            {code, "987654", "交易密码不能 6 位相同，也不能是连续递增/递减的数字"},
            {code.equals("000000") ? "000001" : "000000", "246810", "验证码错误或已过期"},
        };
        for (String[] c : cases) {
            type(findHint("邮箱验证码"), c[0]);
            type(findHint("新交易密码（6 位数字）"), c[1]);
            click(findText("确认重置"));
            waitFor(() -> c[2].equals(toast()));
            // Clears the recorded toast so the next case cannot match the previous message.
            ShadowToast.reset();
        }
        // No case changed the PIN, so it still holds its seeded value.
        synchronized (Stub.LOCK) { assertEquals("123456", me.tradePin); }
        assertFalse(findText("确认重置") == null);
    }
}
