/*
 * Exercises P2P orders end to end: buying from a sell ad, selling into a buy request, paying and
 * releasing, cancelling, disputing, chatting, filtering orders, reading bills, and refused cases.
 * Most tests first set up state directly in the stub under Stub.LOCK, for example by placing an
 * order or forcing a status. They then launch, log in through the UI, and assert both the
 * on-screen text and the stub's balances and ads. Stub amounts are longs scaled by 10^8 (e8).
 * relogin switches users inside the same activity, so both parties can act on one order within a
 * single test.
 */
package top.dratemex.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stub.Db;
import stub.P2p;
import stub.P2pOrders;
import stub.Stub;

/** P2P 订单：买、卖、订单页（付款/放币/取消/申诉）、聊天、我的订单、账单；双方各自经登录框登录。 */
public class P2POrderTest extends P2PBase {

    /** 在桩后端直接下单：卖单按 ¥amount 买入，求购单按 amount USDT 卖出 */
    static P2pOrders.Order place(String email, String aid, String amount, int pmId) {
        synchronized (Stub.LOCK) {
            // The amount is converted to e8. longValueExact throws if more than 8 decimals are
            // given.
            return P2pOrders.place(Db.byEmail(email), P2p.ads.get(aid), new BigDecimal(amount).movePointRight(8).longValueExact(), pmId);
        }
    }

    /**
     * For example, e8("138.50415512") is 13850415512. A ninth fraction digit throws
     * ArithmeticException.
     */
    static long e8(String s) { return new BigDecimal(s).movePointRight(8).longValueExact(); }

    void openOrder(String oid) {
        click(findText("我的订单"));
        // waitText blocks until the order id is listed. The header check then confirms the order
        // page itself, not just the list, is open.
        click(waitText(oid));
        waitText("订单号 " + oid);
    }

    /** 这条聊天文字靠右（自己发的）还是靠左 */
    boolean onRight(String text) {
        View v = findText(text);
        // Only the horizontal gravity bits are compared, so END means the message is one's own and
        // anything else means it came from the other side.
        return (((LinearLayout) v.getParent()).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.END;
    }

    void pin(String pin, String expectToast) {
        type(findHint("请输入 6 位交易密码"), pin);
        // Enters the pin, confirms, and returns the toast that the confirmation produced.
        assertEquals(expectToast, act(() -> click(findText("确认"))));
    }

    @Test
    public void buyFromSellAdEscrowsAndOpensTheOrder() {
        launch();
        login("alice@example.com", "alice123");
        tapTab("法币");
        // The three sell ads must be listed cheapest first before the first 购买 button is used.
        waitFor(() -> prices().equals(List.of("¥7.22", "¥7.25", "¥7.30")));
        click(exact("购买").get(0));
        waitText("银行卡·工商银行");
        type(findHint("输入金额，如 500"), "1000");
        assertEquals("下单成功，请按提示付款", act(() -> click(findText("确认下单"))));
        P2pOrders.Order o = P2pOrders.orders.values().iterator().next();
        waitText("我是买家 · 订单号 " + o.oid);
        assertNotNull(waitText("lily_otc")); // 卖家的微信收款账号
        // ¥1000 at ¥7.22 gives 1000 / 7.22 = 138.5041551…, which is held as 138.50415512 USDT.
        assertEquals(e8("138.50415512"), o.usdt);
        // Placing the order takes that amount off the ad's 8000 USDT remainder.
        assertEquals(e8("8000") - o.usdt, P2p.ads.get("AD1002").remain);
        assertEquals(e8("13000"), usdt("lily@example.com")[1]); // 托管仍冻结在卖家名下（另有机器人广告的 3000）
        // 8000 − 138.50415512 = 7861.49584488, the ad's new remainder as shown after the order
        // push.
        waitText("可用 7861.49584488 USDT"); // 订单推送让法币页重新拉广告
    }

    @Test
    public void sellIntoBuyRequestEscrowsTheSellersUsdt() {
        approvedPaymethod("alice@example.com");
        launch();
        login("alice@example.com", "alice123");
        tapTab("法币");
        waitFor(() -> prices().size() == 3); // 先等卖单列表到，免得它晚到盖住求购单
        click(findText("我要卖"));
        waitFor(() -> prices().equals(List.of("¥7.15", "¥7.12")));
        click(exact("出售").get(0));
        waitText("银行卡·建设银行");
        // 快捷数量按限额 ¥200 ~ ¥10000 挑：1000 USDT = ¥7150 可选，2000 USDT = ¥14300 超限
        assertTrue(exact("2000").isEmpty());
        click(exact("500").get(0));
        assertEquals("接单成功，USDT 已托管", act(() -> click(findText("确认接单并托管"))));
        waitText("我是卖家");
        // Index 1 of usdt() is frozen. The 500 USDT the seller escrowed is held there.
        assertEquals(e8("500"), usdt("alice@example.com")[1]);
        assertEquals(e8("4500"), P2p.ads.get("AD1004").remain);
        // 500 USDT at ¥7.15 is ¥3575, stored in e8.
        assertEquals(e8("3575"), P2pOrders.orders.values().iterator().next().cny);
    }

    @Test
    public void orderPagePayThenReleaseReachesTheBuyer() {
        // The order exists in the stub before launch, so it is already listed under 我的订单 when the
        // page opens.
        P2pOrders.Order o = place("alice@example.com", "AD1002", "1000", 0);
        launch();
        login("alice@example.com", "alice123");
        tapTab("法币");
        openOrder(o.oid);
        click(waitText("我已支付 ¥1000.00"));
        // The buyer marks the order paid with her own trade pin. The seller later releases with
        // his.
        pin("123456", "已标记支付，等待卖家放币");
        waitText("已付款，待放币");
        relogin("lily@example.com", "lily1234");
        tapTab("法币");
        openOrder(o.oid);
        click(waitText("我已收到，确认放币"));
        pin("445566", "已放币，订单完成");
        waitTop("已完成"); // 订单列表的筛选条也叫「已完成」
        // The buyer's available balance grows by the order's USDT minus its fee. The seller's
        // frozen balance loses the escrow from the 13000 shown in the buy test.
        assertEquals(e8("10000") + o.usdt - o.fee, usdt("alice@example.com")[0]);
        assertEquals(e8("13000") - o.usdt, usdt("lily@example.com")[1]);
    }

    @Test
    public void orderPageCancelReturnsTheEscrow() {
        P2pOrders.Order o = place("alice@example.com", "AD1002", "1000", 0);
        launch();
        login("alice@example.com", "alice123");
        tapTab("法币");
        openOrder(o.oid);
        assertEquals("订单已取消", act(() -> click(waitText("取消订单"))));
        waitText("已取消");
        assertEquals(e8("8000"), P2p.ads.get("AD1002").remain);
    }

    @Test
    public void disputeIsSettledByTheReviewWithANote() {
        P2pOrders.Order o = place("alice@example.com", "AD1002", "1000", 0);
        // Forces the paid status with a fresh paidAt and a 600 000 ms dispute window, so the 申诉
        // button is hidden at first.
        synchronized (Stub.LOCK) { o.status = "paid"; o.paidAt = Stub.now(); P2pOrders.disputeAfterMs = 600_000; }
        launch();
        login("alice@example.com", "alice123");
        tapTab("法币");
        openOrder(o.oid);
        assertTrue(exact("申诉").isEmpty()); // 付款满 10 分钟才能申诉
        // Backdating paidAt by the whole window makes the dispute available. The message from lily
        // changes nothing but triggers the push that makes the page reload.
        synchronized (Stub.LOCK) { o.paidAt -= 600_000; P2pOrders.send(o, user("lily@example.com"), "稍等，在核对", ""); }
        click(waitText("申诉")); // 状态仍是已付款，消息推送重拉后按钮出现
        type(findHint("请填写说明（不超过 200 字）"), "已付款半小时，卖家仍未放币");
        assertEquals("申诉已提交，平台将介入处理", act(() -> click(findText("提交"))));
        // The review decides for the buyer, so the balance change matches a normal release.
        waitText("处理结论：平台核实买家已付款，已将 USDT 放币给买家");
        assertEquals(e8("10000") + o.usdt - o.fee, usdt("alice@example.com")[0]);
    }

    @Test
    public void chatCarriesTextAndImagesToBothParties() throws Exception {
        P2pOrders.Order o = place("alice@example.com", "AD1002", "1000", 0);
        launch();
        login("alice@example.com", "alice123");
        tapTab("法币");
        openOrder(o.oid);
        type(findHint("发消息给对方…（最多 500 字）"), "你好，已转账");
        click(findText("发送"));
        waitFor(() -> findText("你好，已转账") != null && onRight("你好，已转账"));
        click(findText("图片"));
        pickImage();
        waitFor(() -> bitmapIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        // The stub's newest message carries the uploaded image's server path.
        assertTrue(o.msgs.get(o.msgs.size() - 1).imageUrl.startsWith("/files/"));
        relogin("lily@example.com", "lily1234");
        tapTab("法币");
        openOrder(o.oid);
        waitFor(() -> findText("你好，已转账") != null && !onRight("你好，已转账"));
        // The order page is the latest dialog, and the image must load there for the seller too.
        waitFor(() -> bitmapIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        // The message is sent from the stub side as alice, with no UI action, so only the push can
        // bring it onto the page.
        synchronized (Stub.LOCK) { P2pOrders.send(o, Db.byEmail("alice@example.com"), "收到了吗？", ""); }
        waitText("收到了吗？"); // 推送让打开的订单页立即刷新
    }

    @Test
    public void myOrdersFilterByRoleAndStatus() {
        P2pOrders.Order done = place("alice@example.com", "AD1002", "1000", 0);
        // One completed buy and one ongoing sell. The default filter shows in-progress orders, so
        // only 卖出 USDT appears at first.
        synchronized (Stub.LOCK) { done.status = "completed"; done.completedAt = Stub.now(); }
        // Selling into a buy request needs an approved payment method, so its id is passed instead
        // of 0.
        place("alice@example.com", "AD1004", "100", approvedPaymethod("alice@example.com").id);
        launch();
        login("alice@example.com", "alice123");
        tapTab("法币");
        click(findText("我的订单"));
        waitFor(() -> findText("卖出 USDT") != null && findText("买入 USDT") == null); // 进行中
        click(findText("已完成"));
        waitFor(() -> findText("买入 USDT") != null && findText("卖出 USDT") == null);
        click(findText("我卖出"));
        waitText("暂无订单");
        // There are two 全部 chips. The second one must clear the status filter while 我卖出 stays
        // selected, which leaves only the sell order.
        click(exact("全部").get(1));
        waitFor(() -> findText("卖出 USDT") != null && findText("买入 USDT") == null);
    }

    @Test
    public void billsSumCompletedOrders() {
        P2pOrders.Order buy = place("alice@example.com", "AD1002", "1000", 0);
        P2pOrders.Order sell = place("alice@example.com", "AD1004", "100", approvedPaymethod("alice@example.com").id);
        place("alice@example.com", "AD1001", "500", 0); // 未完成，不进账单
        synchronized (Stub.LOCK) {
            for (P2pOrders.Order o : List.of(buy, sell)) { o.status = "completed"; o.completedAt = Stub.now(); }
        }
        launch();
        login("alice@example.com", "alice123");
        tapTab("法币");
        click(findText("账单"));
        waitText("买入 138.50415512 USDT");
        assertNotNull(findText("卖出 100 USDT"));
        assertNotNull(findText("¥715.00"));
        // The two completed orders are the 138.50415512 USDT buy and the 100 USDT sell at ¥7.15,
        // which is ¥715.00.
        assertNotNull(findText("共 2 笔 · 累计手续费 0.13850416 USDT"));
    }

    // ===== 规则与出错分支 =====

    @Test
    public void buyNeedsAVerifiedPhoneAndTheAdsRemain() {
        // The fresh user has no phone, so the buy is refused even though the trade pin is set
        // directly here.
        Db.User fay = fresh("fay@example.com");
        fay.tradePin = "135790";
        launch();
        login("fay@example.com", "fay1234");
        tapTab("法币");
        click(waitText("购买"));
        waitText("银行卡·工商银行");
        type(findHint("输入金额，如 500"), "1000");
        assertEquals("请先在「我的」页绑定手机号后再交易", act(() -> click(findText("确认下单"))));
        relogin("alice@example.com", "alice123");
        tapTab("法币");
        waitFor(() -> prices().size() == 3);
        click(exact("购买").get(1)); // 老王 ¥7.25
        waitText("银行卡·招商银行");
        // Lily buys ¥50000, ¥50000 and ¥40000 from AD1001 in the stub after the form opened. The
        // expected message is built from the live remainder via Stub.dec.
        for (String cny : List.of("50000", "50000", "40000")) place("lily@example.com", "AD1001", cny, 0); // 别人先买走大半
        type(findHint("输入金额，如 500"), "10000");
        assertEquals("超过广告剩余的 " + Stub.dec(P2p.ads.get("AD1001").remain) + " USDT", act(() -> click(findText("确认下单"))));
    }

    @Test
    public void sellNeedsATradePinThenWaitsOutTheNewAccountLock() {
        Db.User gus = fresh("gus@example.com");
        approvedPaymethod("gus@example.com");
        launch();
        login("gus@example.com", "gus1234");
        tapTab("法币");
        waitFor(() -> prices().size() == 3); // 先等卖单列表到，免得它晚到盖住求购单
        click(findText("我要卖"));
        click(waitText("出售"));
        waitText("银行卡·建设银行");
        click(exact("100").get(0));
        // The fresh account has no trade pin yet, so the first attempt is refused on that check.
        assertEquals("请先设置交易密码", act(() -> click(findText("确认接单并托管"))));
        assertNotNull(findHint("新交易密码（6 位数字）")); // 交易密码弹框接替
        closeDialogs();
        // The pin is set in the stub while the app stays open. The next attempt passes the pin
        // check and runs into the account-age rule.
        synchronized (Stub.LOCK) { gus.tradePin = "135790"; }
        click(findText("出售"));
        waitText("银行卡·建设银行");
        click(exact("100").get(0));
        assertEquals("新注册账号满 24 小时才能卖出 USDT，还需约 24 小时", act(() -> click(findText("确认接单并托管"))));
    }

    @Test
    public void unpaidOrderExpiresByItselfAndReturnsTheEscrow() {
        P2pOrders.Order o = place("alice@example.com", "AD1002", "1000", 0);
        launch();
        login("alice@example.com", "alice123");
        tapTab("法币");
        openOrder(o.oid);
        // expireAt is moved to now. The open order page must show the expiry without any click,
        // and the ad gets its full 8000 back.
        synchronized (Stub.LOCK) { o.expireAt = Stub.now(); }
        waitText("已超时取消");
        assertEquals(e8("8000"), P2p.ads.get("AD1002").remain);
    }

    @Test
    public void wrongPinThenWrongStateAreRefused() {
        P2pOrders.Order o = place("alice@example.com", "AD1002", "1000", 0);
        launch();
        login("alice@example.com", "alice123");
        tapTab("法币");
        openOrder(o.oid);
        click(waitText("我已支付 ¥1000.00"));
        // A wrong pin leaves the status at pending_payment. The count of remaining tries comes
        // from the stub.
        pin("111111", "交易密码错误，还可尝试 4 次");
        assertEquals("pending_payment", o.status);
        // The status is changed behind the app's back. The correct pin then gets a state error,
        // and the page shows the cancellation.
        synchronized (Stub.LOCK) { o.status = "canceled"; } // 另一端已取消
        click(findText("我已支付 ¥1000.00"));
        pin("123456", "订单状态已变化，请刷新后再试");
        waitText("已取消");
    }
}
