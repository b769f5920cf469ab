/*
 * Drives the fiat page and the P2P settings dialogs (trade pin, payment methods, merchant status,
 * own ads) through the real UI against the stub, then reads the stub's state back. P2PBase holds
 * helpers shared by both P2P test classes. They cover stub lookups under Stub.LOCK, act (which
 * runs an action and returns the next new toast), text finders limited to visible or topmost
 * windows, and pickImage (which answers the activity's pending image request with a generated
 * PNG). Balances come back as {available, frozen} copies in e8 units.
 */
package top.dratemex.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Db;
import stub.P2p;
import stub.Stub;

/** 法币页与 P2P 设置：广告列表、交易密码、收款方式、商家入驻、我的广告，都从真实界面走到桩后端。 */
public class P2PTest extends P2PBase {

    @Test
    public void pageListsBestPriceFirstFiltersAndRefreshes() {
        launch();
        tapTab("法币");
        // Three online sell ads are listed cheapest first, before any filter is applied.
        waitFor(() -> prices().equals(List.of("¥7.22", "¥7.25", "¥7.30")));
        assertNotNull(findText("¥7.20")); // 参考价：在线广告均价
        // 机器人广告：卡片与按钮都只给提示，不开下单
        assertEquals("该商家暂不接受在线下单，请选择其他商家", act(() -> click(findText("¥7.30"))));
        assertEquals("该商家暂不接受在线下单，请选择其他商家", act(() -> click(exact("购买").get(2))));
        type(findHint("我要买（¥）"), "300");
        // Filtering by ¥300 leaves one ad. The next assertion runs without waitFor, so the list
        // must already be updated when the toast appears.
        assertEquals("已按 ¥300 筛选 · 共 1 条广告", act(() -> click(findText("查询"))));
        assertEquals(List.of("¥7.25"), prices());
        // Adding the 微信 method to the ¥300 filter leaves no ad at all.
        click(findText("微信"));
        waitFor(() -> findText("没有满足 ¥300 的广告") != null);
        click(findText("我要卖"));
        waitFor(() -> prices().equals(List.of("¥7.15"))); // 只有 lily 收微信
        click(findText("全部"));
        waitFor(() -> prices().equals(List.of("¥7.15", "¥7.12")));
        // AD1003 is repriced to 7.16 in e8 (7.16 × 10^8 = 716000000). The app sees the change only
        // after its periodic refresh, driven by six seconds of looper time.
        synchronized (Stub.LOCK) { P2p.ads.get("AD1003").price = 716_000_000L; }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // 心跳
        waitFor(() -> prices().equals(List.of("¥7.16", "¥7.15")));
    }

    @Test
    public void tradePasswordIsSetFromItsDialog() {
        // The fresh user has no trade pin, so the dialog shows the first-time text and the old pin
        // may be left empty.
        fresh("dave@example.com");
        launch();
        login("dave@example.com", "dave1234");
        tapTab("法币");
        click(findText("交易密码"));
        waitFor(() -> findText("首次设置：需要输入登录密码验证身份。") != null);
        assertEquals("交易密码已设置", savePin("dave1234", "", "135790"));
        assertEquals("135790", user("dave@example.com").tradePin);
    }

    @Test
    public void paymethodWithQrIsReviewedShownLargeAndDeleted() throws Exception {
        launch();
        login("alice@example.com", "alice123");
        tapTab("法币");
        click(findText("收款方式"));
        waitFor(() -> findText("还没有收款方式，先添加一个") != null);
        click(findText("添加收款方式"));
        click(findText("支付宝"));
        type(findHint("开户人真实姓名"), "艾丽斯");
        type(findHint("支付宝账号（手机号或邮箱）"), "alice.pay@example.com");
        click(findText("上传收款二维码照片"));
        pickImage();
        waitFor(() -> findText("已选择收款码") != null);
        assertEquals("已提交，等待平台审核", act(() -> click(findText("提交审核"))));
        // Polls the stub under its lock until the newest payment method is approved. The review
        // happens in the stub with no UI step.
        waitFor(() -> { synchronized (Stub.LOCK) { return P2p.paymethods.get(P2p.paymethods.size() - 1).status.equals("approved"); } });
        P2p.Paymethod pm = P2p.paymethods.get(P2p.paymethods.size() - 1);
        assertEquals("alice.pay@example.com", pm.accountNo);
        assertTrue(pm.qrUrl.startsWith("/files/"));
        // The dialogs are closed and reopened so the list reloads with the approved status.
        closeDialogs();
        click(findText("收款方式"));
        waitFor(() -> findText("已通过") != null);
        click(findText("收款码 · 点击查看大图"));
        // The latest dialog is captured right after the click, so the bitmap wait watches the
        // large-image view.
        Dialog large = ShadowDialog.getLatestDialog();
        assertNotNull(findText("请核对收款人与金额后再扫码付款，勿付给陌生账户"));
        waitFor(() -> bitmapIn(large.getWindow().getDecorView()));
        large.dismiss();
        // Deletion is done in the payment-method dialog that was under the dismissed large-image
        // view.
        assertEquals("已删除", act(() -> click(findText("删除"))));
        waitFor(() -> findText("还没有收款方式，先添加一个") != null);
    }

    @Test
    public void merchantAppliesIsApprovedQuitsAndCancelsQuitting() {
        approvedPaymethod("alice@example.com");
        launch();
        login("alice@example.com", "alice123");
        tapTab("法币");
        click(findText("商家入驻"));
        waitFor(() -> findText("申请成为商家（冻结 2000 USDT）") != null);
        click(findText("申请成为商家（冻结 2000 USDT）"));
        type(findHint("商家名称（如 老张 USDT）"), "Alice OTC");
        type(findHint("商家简介（如 5 年 OTC 经验 · 5 分钟放币）"), "秒放币");
        assertEquals("申请已提交，等待平台审核", act(() -> click(findText("提交申请并冻结保证金"))));
        // Alice starts with nothing frozen, so frozen now equals the 2000 USDT deposit exactly
        // (2000 × 10^8).
        assertEquals(2000_00000000L, usdt("alice@example.com")[1]);
        waitFor(() -> { synchronized (Stub.LOCK) { return "approved".equals(P2p.merchants.get(user("alice@example.com").id).status); } });
        closeDialogs();
        click(findText("商家入驻"));
        waitFor(() -> findText("退出商家（72 小时后解冻保证金）") != null);
        click(findText("退出商家（72 小时后解冻保证金）"));
        assertEquals("已提交退出，保证金 72 小时后解冻", act(() -> click(findText("确认退出"))));
        waitFor(() -> findText("撤销退出，继续经营") != null);
        // Quitting keeps the deposit frozen during the 72-hour cooldown.
        assertEquals(2000_00000000L, usdt("alice@example.com")[1]);
        assertEquals("已撤销退出，商家状态恢复", act(() -> click(findText("撤销退出，继续经营"))));
        waitFor(() -> findText("退出商家（72 小时后解冻保证金）") != null);
    }

    @Test
    public void myAdsCreateRepriceToggleAndShowToOthers() {
        // Wang already has frozen USDT, so later balance checks are relative to this starting
        // value.
        long frozen = usdt("wang@example.com")[1];
        launch();
        login("wang@example.com", "wang1234");
        tapTab("法币");
        click(findText("我的广告"));
        waitFor(() -> findText("AD1003") != null);
        // 页面筛选条也有「支付宝」：等表单里的收款方式到了才算加载完
        int chips = all(v -> v instanceof TextView && "支付宝".contentEquals(((TextView) v).getText())).size();
        click(findText("发布新挂单（卖出 USDT）"));
        waitFor(() -> all(v -> v instanceof TextView && "支付宝".contentEquals(((TextView) v).getText())).size() > chips);
        type(findHint("单价（¥/USDT，如 7.25）"), "7.19");
        type(findHint("卖出数量（USDT，至少 1）"), "1000");
        assertEquals("挂单已发布", act(() -> click(findText("确认发布"))));
        // Publishing a sell ad freezes its 1000 USDT.
        assertEquals(frozen + 1000_00000000L, usdt("wang@example.com")[1]);
        waitFor(() -> findText("AD1006") != null); // 新的在最前
        click(findText("改价"));
        type(findHint("新的单价（¥/USDT）"), "7.18");
        assertEquals("价格已更新", act(() -> click(findText("确定"))));
        waitTop("¥7.18"); // 等改价后的列表刷新完，免得它晚到盖住下架后的列表
        assertEquals("已下架，余量已解冻", act(() -> click(findText("下架"))));
        // Delisting unfreezes the ad's amount, bringing frozen back to the starting value.
        // Relisting freezes it again.
        assertEquals(frozen, usdt("wang@example.com")[1]);
        waitFor(() -> findText("上架") != null);
        assertEquals("已重新上架，数量已冻结", act(() -> click(findText("上架"))));
        assertEquals(frozen + 1000_00000000L, usdt("wang@example.com")[1]);
        closeDialogs();
        click(findText("发布求购"));
        type(findHint("求购单价（¥/USDT，如 7.20）"), "7.16");
        type(findHint("求购数量（USDT，至少 1）"), "500");
        assertEquals("求购已发布，等待卖家接单", act(() -> click(findText("确认发布求购"))));
        // Publishing a buy request freezes nothing, so frozen stays at the starting value plus the
        // relisted ad.
        assertEquals(frozen + 1000_00000000L, usdt("wang@example.com")[1]);
        relogin("alice@example.com", "alice123");
        tapTab("法币");
        // Sell ads run cheapest first, so wang's ¥7.18 ad leads. Buy requests run highest first,
        // so his ¥7.16 request leads that list.
        waitFor(() -> prices().equals(List.of("¥7.18", "¥7.22", "¥7.25", "¥7.30")));
        click(findText("我要卖"));
        waitFor(() -> prices().equals(List.of("¥7.16", "¥7.15", "¥7.12")));
    }

    // ===== 规则与出错分支 =====

    @Test
    public void tradePasswordRules() {
        launch();
        login("alice@example.com", "alice123");
        tapTab("法币");
        click(findText("交易密码"));
        waitFor(() -> findText("已设置交易密码，修改后立即生效。") != null);
        // Each call changes one input from a valid set, so each message shows which rule refused
        // it.
        assertEquals("登录密码错误", savePin("nope123", "123456", "135790"));
        // 777777 is six equal digits and 876543 is a descending run.
        assertEquals("交易密码不能 6 位相同，也不能是连续递增/递减的数字", savePin("alice123", "123456", "777777"));
        assertEquals("交易密码不能 6 位相同，也不能是连续递增/递减的数字", savePin("alice123", "123456", "876543"));
        assertEquals("已设置过交易密码，请输入原交易密码", savePin("alice123", "", "135790"));
        // A wrong old pin counts as an attempt. The correct old pin then saves the new one.
        assertEquals("交易密码错误，还可尝试 4 次", savePin("alice123", "000000", "135790"));
        assertEquals("交易密码已设置", savePin("alice123", "123456", "135790"));
        assertEquals("135790", user("alice@example.com").tradePin);
    }

    @Test
    public void merchantNeedsRequirementsAndCooldownReturnsDeposit() {
        fresh("erin@example.com");
        launch();
        login("erin@example.com", "erin1234");
        tapTab("法币");
        click(findText("商家入驻"));
        click(waitText("申请成为商家（冻结 2000 USDT）"));
        type(findHint("商家名称（如 老张 USDT）"), "Erin");
        assertEquals("请先满足入驻条件：设置交易密码、验证手机号、至少 1 个收款方式审核通过",
                act(() -> click(findText("提交申请并冻结保证金"))));
        synchronized (Stub.LOCK) {
            P2p.Merchant m = P2p.merchants.get(user("wang@example.com").id);
            m.status = "quitting";
            // The quit was 73 hours ago, past the 72-hour cooldown, so opening 商家入驻 shows it
            // settled.
            m.quitAt = Stub.now() - 73 * 3600_000L; // 冷却已满
        }
        relogin("wang@example.com", "wang1234");
        tapTab("法币");
        click(findText("商家入驻"));
        waitFor(() -> findText("已退出") != null);
        assertNotNull(findText("30000")); // 28000 可用 + 解冻的 2000 保证金
        // 28000 available plus the 2000 returned deposit is 30000 USDT.
        assertEquals(30000_00000000L, usdt("wang@example.com")[0]);
    }
}

/** P2P 两个测试类共用的小工具 */
abstract class P2PBase extends AppTest {

    static Db.User user(String email) {
        // Returns the live stub object. Only the lookup happens under the lock, so later field
        // reads are outside it.
        synchronized (Stub.LOCK) { return Db.byEmail(email); }
    }

    /** USDT {available, frozen}（e8） */
    static long[] usdt(String email) {
        // clone detaches the array, so the result keeps the balance as it was at the time of the
        // call.
        synchronized (Stub.LOCK) { return Db.bal(Db.byEmail(email), "USDT").clone(); }
    }

    /** 刚注册的用户：密码 = 名字 + 1234，无交易密码、无手机 */
    static Db.User fresh(String email) {
        String name = email.substring(0, email.indexOf('@'));
        synchronized (Stub.LOCK) { return Db.addUser(email, name + "1234", name); }
    }

    static P2p.Paymethod approvedPaymethod(String email) {
        synchronized (Stub.LOCK) {
            // Creates a bank method with fixed details, then forces its status to approved so no
            // review step is needed.
            P2p.Paymethod pm = P2p.newPaymethod(Db.byEmail(email), "bank", "测试户名", "6214000011112222", "建设银行");
            pm.status = "approved";
            return pm;
        }
    }

    /** 执行动作并等到新的一条 Toast，返回它 */
    String act(Runnable r) {
        // Counting toasts before the action ensures the returned text is a new toast, not an
        // earlier one with the same words.
        int n = ShadowToast.shownToastCount();
        r.run();
        waitFor(() -> ShadowToast.shownToastCount() > n);
        return toast();
    }

    List<View> exact(String text) {
        return all(v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    View waitText(String text) {
        waitFor(() -> findText(text) != null);
        // The finder runs again after the wait, so the returned view comes from the current tree.
        return findText(text);
    }

    /** 只在最上层的弹框里等这段文字：下面的页面或弹框里可能有同样的字 */
    void waitTop(String text) {
        // The top window is fixed when this is called. A dialog opened later is not searched.
        View top = roots().get(0);
        waitFor(() -> !all(v -> v.getRootView() == top && v instanceof TextView && text.contentEquals(((TextView) v).getText())).isEmpty());
    }

    /** 法币页广告行的单价，按显示顺序 */
    List<String> prices() {
        List<String> out = new ArrayList<>();
        // A price cell is the first of exactly two siblings, and the second must read "单价 / USDT".
        // This separates ad prices from other ¥ amounts such as the reference price.
        for (View v : all(v -> v instanceof TextView && v.getParent() instanceof ViewGroup
                && ((ViewGroup) v.getParent()).getChildCount() == 2 && ((ViewGroup) v.getParent()).getChildAt(1) instanceof TextView
                && "单价 / USDT".equals(((TextView) ((ViewGroup) v.getParent()).getChildAt(1)).getText().toString())
                && ((ViewGroup) v.getParent()).getChildAt(0) == v)) {
            out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    /** 在交易密码弹框里填写并保存 */
    String savePin(String password, String oldPin, String pin) {
        type(findHint("登录密码"), password);
        type(findHint("原交易密码（首次设置可留空）"), oldPin);
        type(findHint("新交易密码（6 位数字）"), pin);
        type(findHint("确认新交易密码"), pin);
        return act(() -> click(findText("保存交易密码")));
    }

    /** 回答 pickImage 打开的选图：测试写出的一张小 PNG */
    void pickImage() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        BufferedImage img = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
        // A white diagonal makes the 24×24 image non-blank.
        for (int i = 0; i < 24; i++) img.setRGB(i, i, 0xFFFFFF);
        ImageIO.write(img, "png", f);
        ShadowActivity sa = shadowOf(controller.get());
        // Takes the request the app started. The click before pickImage must have started it.
        ShadowActivity.IntentForResult req = sa.getNextStartedActivityForResult();
        sa.receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    static boolean bitmapIn(View v) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) return true;
        // The loop condition re-checks ViewGroup, so a leaf view simply ends the loop.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (bitmapIn(((ViewGroup) v).getChildAt(i))) return true;
        }
        return false;
    }

    void closeDialogs() {
        // Walks every dialog ever shown and dismisses those still open. The idle lets the dismiss
        // callbacks run.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 关掉弹框、退出登录，再以另一方登录 */
    void relogin(String email, String password) {
        closeDialogs();
        // Logs out on the same activity, so one controller serves both users.
        controller.get().logout();
        login(email, password);
    }
}
