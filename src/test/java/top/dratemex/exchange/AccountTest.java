/*
 * Robolectric tests that drive the account screens through their visible labels and hints. They
 * check results both on screen and in the backend's Db records. Helpers find views by text or
 * hint, type, click, and poll with waitFor. Direct reads of Db are done under Stub.LOCK. Each test
 * starts with launch, and most log in first, either through login or through the two-step flow
 * built from passwordStep and submit.
 */
package top.dratemex.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Db;
import stub.Stub;
import stub.Totp;

/** 账号：两步登录、找回密码、退出、我的页、头像、实名、手机、设置 —— 都从真实界面点起，对着桩后端。 */
public class AccountTest extends AppTest {

    /**
     * TOTP secret for the account that is asked for a second step; Totp.code combines it with
     * Stub.now to produce the currently valid code.
     */
    private static final String BOB_SECRET = "JBFHX9CSUMMI2IFV";

    private static Db.User user(String email) {
        // Read under Stub.LOCK, like every other Db access in these tests.
        synchronized (Stub.LOCK) { return Db.byEmail(email); }
    }

    /** 登录框的提交按钮：在「登录」页签之后的那个同名按钮，或第二步的按钮 */
    private void submit(String label) {
        // A tab label and the form's button can carry the same text, so the last match in view
        // order is taken as the submit button.
        List<View> b = all(v -> v instanceof TextView && label.equals(((TextView) v).getText().toString()));
        click(b.get(b.size() - 1));
    }

    /** 我的 tab → 邮箱密码 → 第二步出现 */
    private void passwordStep(String email, String pw) {
        tapTab("我的");
        // The login form appears asynchronously after the tab switch, so the test polls for its
        // hint before typing.
        waitFor(() -> findHint("邮箱地址") != null);
        type(findHint("邮箱地址"), email);
        type(findHint("密码"), pw);
        submit("登录");
    }

    private void settingsRow(String title) {
        click(findText("设置"));
        waitFor(() -> findText(title) != null);
        click(findText(title));
    }

    private AlertDialog alert() { return ShadowAlertDialog.getLatestAlertDialog(); }

    private String clip() {
        return ((ClipboardManager) controller.get().getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
    }

    private boolean shows(String text) { return findText(text) != null; }

    private static boolean toasted(String text) { return ShadowToast.showedToast(text); }

    @Test
    public void loginWithTwoStepAfterWrongPassword() {
        launch();
        // A wrong password must be rejected before the second-step prompt is ever shown.
        passwordStep("bob@example.com", "wrong-pass");
        waitFor(() -> shows("邮箱或密码错误"));
        type(findHint("密码"), "bob12345");
        submit("登录");
        // With the right password on a device not seen before, login stops at a second step and
        // the user is still logged out.
        waitFor(() -> shows("这是一台新设备"));
        assertFalse(Store.loggedIn());
        type(findHint("6 位动态码 / 备用恢复码"), Totp.code(BOB_SECRET, Stub.now()));
        submit("验证并登录");
        waitFor(() -> shows("UID UBK7M2QZP · bob@example.com"));
        assertNotNull(findText("Bob"));
        assertNotNull(findText("未实名"));
    }

    @Test
    public void forgotPasswordThroughMailedCode() {
        launch();
        tapTab("我的");
        waitFor(() -> shows("忘记密码？"));
        click(findText("忘记密码？"));
        type(findHint("注册邮箱"), "alice@example.com");
        click(findText("发送验证码"));
        // The code is read from the backend's record of sent codes rather than from the UI.
        waitFor(() -> Stub.lastCode("alice@example.com") != null);
        type(findHint("邮箱验证码"), Stub.lastCode("alice@example.com"));
        type(findHint("新密码（至少 8 位）"), "alice-new-9");
        click(findText("重置密码"));
        waitFor(() -> toasted("密码已重置，请用新密码登录"));
        // The reset also locks withdrawals until at least 23 hours after now.
        assertTrue(user("alice@example.com").withdrawLockUntil > Stub.now() + 23 * 3600_000L);
        type(findHint("邮箱地址"), "alice@example.com");
        // The old password must fail after the reset.
        type(findHint("密码"), "alice123");
        submit("登录");
        waitFor(() -> shows("邮箱或密码错误"));
        type(findHint("密码"), "alice-new-9");
        submit("登录");
        waitFor(() -> shows("UID UQDAA3HRX"));
    }

    @Test
    public void logoutAsksForLoginAgain() {
        launch();
        login("alice@example.com", "alice123");
        settingsRow("退出登录");
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !Store.loggedIn());
        // Logout empties the cached user JSON.
        assertEquals("", Store.userJson());
        tapTab("我的");
        waitFor(() -> findHint("邮箱地址") != null);
        // After closing the login dialog, opening the assets tab must bring the prompt back, so
        // that tab also needs a login.
        click(findText("×"));
        tapTab("资产");
        waitFor(() -> findHint("邮箱地址") != null);
    }

    @Test
    public void mePageShowsProfileAndStatsCards() {
        launch();
        login("alice@example.com", "alice123");
        String invite = user("alice@example.com").inviteCode;
        waitFor(() -> shows("UID UQDAA3HRX · alice@example.com"));
        assertNotNull(findText("Alice"));
        assertNotNull(findText("已实名"));
        assertNotNull(findText("已认证"));
        assertNotNull(findText("正常"));
        // Tapping the invite code opens a dialog whose message begins with that code.
        click(findText(invite));
        assertTrue(shadowOf(alert()).getMessage().toString().startsWith(invite));
        alert().dismiss();
        click(findText("账号安全"));
        assertEquals("登录密码建议定期更换，勿与他人共享验证码", toast());
        click(findText("实名认证"));
        waitFor(() -> shows("提交认证"));
        click(findText("×"));
        // Tapping the UID copies it to the clipboard without the "UID " prefix.
        click(findText("UID UQDAA3HRX"));
        assertEquals("UQDAA3HRX", clip());
    }

    @Test
    public void avatarFromPickerShowsInHeader() throws Exception {
        MainActivity a = launch();
        login("alice@example.com", "alice123");
        settingsRow("更换头像");
        ShadowActivity sa = shadowOf(a);
        ShadowActivity.IntentForResult picker = sa.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        // A solid red 40×30 PNG is written to the cache and returned as the picker's result.
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        File f = new File(a.getCacheDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(f)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        sa.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        waitFor(() -> toasted("头像已更新"));
        String url = user("alice@example.com").avatarUrl;
        assertTrue(url.startsWith("/files/"));
        List<View> av = all(v -> v instanceof AvatarView);
        waitFor(() -> ((AvatarView) av.get(0)).getBitmap() != null);
        // Sampling one pixel checks that the header now shows the uploaded red image.
        int px = ((AvatarView) av.get(0)).getBitmap().getPixel(5, 5);
        assertTrue(Color.red(px) > 200 && Color.green(px) < 60);
    }

    @Test
    public void kycGoesPendingThenVerifiedAndIsNotResubmitted() {
        launch();
        login("bob@example.com", "bob12345");
        click(findText("实名认证"));
        type(findHint("真实姓名"), "鲍勃");
        type(findHint("身份证号"), "110101199001011234");
        click(findText("提交认证"));
        waitFor(() -> toasted("实名信息已提交"));
        // Either state is accepted, because review may already have finished by the time the
        // screen is checked.
        waitFor(() -> shows("审核中") || shows("已实名"));
        waitFor(() -> "verified".equals(user("bob@example.com").kycStatus));
        click(findText("实名认证"));
        type(findHint("真实姓名"), "鲍勃");
        type(findHint("身份证号"), "110101199001011234");
        click(findText("提交认证"));
        // A second submission after verification is refused.
        waitFor(() -> toasted("已完成实名认证，不能重复提交"));
    }

    @Test
    public void bindPhoneWithMailedCode() throws Exception {
        launch();
        login("bob@example.com", "bob12345");
        click(findText("手机号绑定"));
        click(findText("获取验证码"));
        // The binding code goes to the account's email, so it is read from the same record of sent
        // codes.
        waitFor(() -> Stub.lastCode("bob@example.com") != null);
        type(findHint("手机号"), "13912345678");
        type(findHint("6 位验证码"), Stub.lastCode("bob@example.com"));
        click(findText("确认绑定"));
        waitFor(() -> toasted("手机号绑定成功"));
        waitFor(() -> Store.userJson().contains("13912345678"));
        assertTrue(new JSONObject(Store.userJson()).getBoolean("phoneVerified"));
    }

    @Test
    public void settingsAboutUidCurrencyAndLanguage() {
        MainActivity a = launch();
        login("alice@example.com", "alice123");
        settingsRow("关于 drateMex");
        assertTrue(toast().endsWith("v" + Updater.selfVersionName(a)));
        settingsRow("我的 UID");
        assertEquals("UQDAA3HRX", clip());

        settingsRow("计价货币");
        shadowOf(alert()).clickOnItem(2);                  // CNY → recreate()
        waitFor(() -> MainActivity.inst != null && MainActivity.inst != a);
        waitFor(() -> !all(v -> v instanceof MarketView).isEmpty()); // 启动页过去才点 tab（底栏的「行情」一直在，不能当信号）
        tapTab("资产");
        waitFor(() -> shows(" CNY · "));
        String total = ((TextView) findText(" CNY · ")).getText().toString();
        // The total is parsed by skipping its first character, reading up to the first space and
        // removing thousands separators.
        double cny = Double.parseDouble(total.substring(1, total.indexOf(' ')).replace(",", ""));
        // The first text shaped like 1,234.56 is taken as the USDT amount.
        double usdt = Double.parseDouble(((TextView) all(v -> v instanceof TextView
                && ((TextView) v).getText().toString().matches("[\\d,]+\\.\\d\\d")).get(0)).getText().toString().replace(",", ""));
        assertEquals(usdt * 7.18, cny, 0.1);                // 汇率取自桩的 /api/fx/rates

        tapTab("我的");
        MainActivity b = MainActivity.inst;
        settingsRow("语言");
        shadowOf(alert()).clickOnItem(1);                  // English → recreate()
        waitFor(() -> MainActivity.inst != null && MainActivity.inst != b);
        waitFor(() -> shows("Markets") && !all(v -> v instanceof MarketView).isEmpty());
        tapTab("Me");
        waitFor(() -> shows("Settings"));
    }

    @Test
    public void wrongTwoStepCodeKeepsTicketAndBackupCodeWorksOnce() {
        // A one-time backup code is added to the account before the app starts.
        synchronized (Stub.LOCK) { Db.byEmail("bob@example.com").backup.add("RC7X2K9Q"); }
        launch();
        passwordStep("bob@example.com", "bob12345");
        waitFor(() -> findHint("6 位动态码 / 备用恢复码") != null);
        String good = Totp.code(BOB_SECRET, Stub.now());
        // Choosing between two fixed codes guarantees the typed code differs from the valid one.
        type(findHint("6 位动态码 / 备用恢复码"), good.equals("000000") ? "111111" : "000000");
        submit("验证并登录");
        waitFor(() -> shows("动态码或备用码不正确"));
        type(findHint("6 位动态码 / 备用恢复码"), "RC7X2K9Q");
        submit("验证并登录");
        waitFor(Store::loggedIn);
        // Using the backup code removes it from the account.
        assertTrue(user("bob@example.com").backup.isEmpty());
        MainActivity.inst.logout();
        passwordStep("bob@example.com", "bob12345");
        waitFor(() -> findHint("6 位动态码 / 备用恢复码") != null);
        type(findHint("6 位动态码 / 备用恢复码"), "RC7X2K9Q");
        submit("验证并登录");
        // The same backup code fails the second time.
        waitFor(() -> shows("动态码或备用码不正确"));
        assertFalse(Store.loggedIn());
        assertNull(findText("这是一台新设备"));            // 这台设备已登录过
    }

    @Test
    public void resetRefusesWrongCodeAndRevokesEverySession() {
        MainActivity a = launch();
        login("alice@example.com", "alice123");
        new ForgotDialog(a).show();
        type(findHint("注册邮箱"), "alice@example.com");
        click(findText("发送验证码"));
        waitFor(() -> Stub.lastCode("alice@example.com") != null);
        String code = Stub.lastCode("alice@example.com");
        // The same choice guarantees a code that is wrong.
        type(findHint("邮箱验证码"), code.equals("000000") ? "111111" : "000000");
        type(findHint("新密码（至少 8 位）"), "alice-new-9");
        click(findText("重置密码"));
        waitFor(() -> toasted("验证码错误或已过期"));
        // A wrong code leaves the stored password unchanged.
        assertEquals("alice123", user("alice@example.com").password);
        type(findHint("邮箱验证码"), code);
        click(findText("重置密码"));
        waitFor(() -> toasted("密码已重置，请用新密码登录"));
        synchronized (Stub.LOCK) {
            // Every session of the account is revoked, including the one this app holds.
            for (Db.Session s : Db.sessions.values()) if (s.user.email.equals("alice@example.com")) assertTrue(s.revoked);
        }
        String[] got = new String[1];
        // A direct request from the app must now fail with the code UNAUTHORIZED.
        Http.get("/api/auth/me", new Http.Cb() {
            @Override public void ok(Object d) { got[0] = "ok"; }
            @Override public void err(String c, String m, int s) { got[0] = c; }
        });
        waitFor(() -> got[0] != null);
        assertEquals("UNAUTHORIZED", got[0]);
    }
}
