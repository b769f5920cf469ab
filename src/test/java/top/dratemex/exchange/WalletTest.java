/*
 * Exercises the wallet pages and sheets through the app UI against the stub backend: asset totals,
 * deposit, withdrawal, in-app transfer, ledger, cold-wallet addresses, convert and earn. Helpers
 * read stub balances, ledger entries and addresses under Stub.LOCK and hand back copies, so
 * assertions run after the lock is released. Each flow is checked both on screen (toasts, texts)
 * and in stub state. The later tests change user flags such as KYC, locks and the whitelist to
 * reach each refusal, then check that no money moved.
 */
package top.dratemex.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.Db;
import stub.Market;
import stub.Stub;
import stub.Wallet;

/** 钱包：资产页、充值、提现、站内转账、流水、冷钱包地址、闪兑、余币宝，都从 App 的页面与弹层对着桩后端走。 */
public class WalletTest extends AppTest {

    private static final long E8 = 100_000_000L;
    private static final String ALICE = "alice@example.com", BOB = "bob@example.com";

    private static Db.User user(String email) {
        synchronized (Stub.LOCK) { return Db.byEmail(email); }
    }

    /** 桩后端里的 {available, frozen} */
    private static long[] bal(String email, String asset) {
        // A clone, so later stub changes don't alter what the test asserts.
        synchronized (Stub.LOCK) { return Db.bal(Db.byEmail(email), asset).clone(); }
    }

    private static List<Db.Entry> ledger(String email) {
        // The copy lets callers walk the ledger without holding the lock.
        synchronized (Stub.LOCK) { return new ArrayList<>(Db.ledger.get(Db.byEmail(email).id)); }
    }

    private static Db.Entry lastEntry(String email) {
        List<Db.Entry> l = ledger(email);
        return l.get(l.size() - 1);
    }

    /** 以 Alice 登录，打开资产页 */
    private void assetsAsAlice() {
        launch();
        login(ALICE, "alice123");
        tapTab("资产");
        waitFor(() -> findText("ETH") != null);
    }

    /** 我的 → 快速入口里的一格 */
    private void meCell(String label) {
        launch();
        login(ALICE, "alice123");
        click(findText(label));
    }

    private void waitToast(String prefix) {
        waitFor(() -> toast() != null && toast().startsWith(prefix));
    }

    /** 资产页的 USDT 估值，与 AssetsView 一样按余额行的顺序、以最新价累加 */
    private static long totalUsdt() {
        // The sum uses doubles in balance-row order so its rounding matches what the page prints.
        // Each asset is priced by its "<asset>USDT" last price and counts available plus frozen;
        // 0.5 BTC at 60000 adds 30000.
        double sum = 0;
        synchronized (Stub.LOCK) {
            for (Map.Entry<String, long[]> e : Db.balances.get(Db.byEmail(ALICE).id).entrySet()) {
                double p = "USDT".equals(e.getKey()) ? 1.0 : Market.last(e.getKey() + "USDT") / 1e8;
                sum += (e.getValue()[0] + e.getValue()[1]) / 1e8 * p;
            }
        }
        // The cast to long truncates, giving the same e8 figure the view formats.
        return (long) (sum * 1e8);
    }

    @Test
    public void assetsPageShowsTotalAndRowsHidesWithEyeFollowsTickerAndCurrency() {
        assetsAsAlice();
        waitFor(() -> findText(Fmt.money(totalUsdt())) != null);
        assertNotNull(findText("0.5"));
        assertNotNull(findText("共 3 种币 · 现货账户"));
        click(findText("◉"));
        // With the eye closed, every amount on the page shows as "****", seven in all.
        assertEquals(7, all(v -> v instanceof TextView && "****".equals(((TextView) v).getText().toString())).size());
        click(findText("◉"));
        // 一笔成交推来新价，总额跟着变
        String before = Fmt.money(totalUsdt());
        // A trade 20% above the last price changes the BTC value, so the total must move.
        Market.trade("BTCUSDT", Market.last("BTCUSDT") * 12 / 10, E8);
        waitFor(() -> !Fmt.money(totalUsdt()).equals(before) && findText(Fmt.money(totalUsdt())) != null);
        // 我的 → 设置 → 计价货币 CNY：页面重建后折合人民币
        tapTab("我的");
        click(findText("设置"));
        click(findText("计价货币"));
        // The current activity is saved so the wait below can tell when the currency change has
        // rebuilt it.
        MainActivity old = controller.get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // 等新 Activity 的启动页过去、行情页建好再点 tab：启动页 700ms 后会切回行情
        waitFor(() -> MainActivity.inst != null && MainActivity.inst != old && MainActivity.inst == controller.get()
                && !all(v -> v instanceof MarketView).isEmpty());
        tapTab("资产");
        // The header must show the total converted to the fiat currency together with the coin
        // count.
        waitFor(() -> findText(I18n.fiat(totalUsdt(), MainActivity.inst) + " · 共 3 种币") != null);
        assertTrue(I18n.fiat(totalUsdt(), MainActivity.inst).startsWith("¥"));
    }

    @Test
    public void depositShowsOwnAddressWithQrCopiesItAndIsCreditedAfterReview() throws Exception {
        assetsAsAlice();
        click(findText("充值"));
        String addr;
        // The expected address comes from the stub for this user on TRC20.
        synchronized (Stub.LOCK) { addr = Wallet.depositAddress(user(ALICE), "TRC20"); }
        waitFor(() -> findText(addr) != null);
        View sheet = roots().get(0);
        // The QR image loads after the address, so the wait needs a drawable inside this same
        // sheet.
        waitFor(() -> !all(v -> v instanceof ImageView && v.getRootView() == sheet && ((ImageView) v).getDrawable() != null).isEmpty());
        // 二维码是一张真 PNG，扫出来就是这个地址
        String url;
        synchronized (Stub.LOCK) { url = Wallet.qr(addr); }
        // The QR is fetched straight from the stub as a PNG and decoded with ZXing; the decoded
        // text must equal the address.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(Http.BASE + url).build()).execute()) {
            assertEquals("image/png", r.header("Content-Type"));
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(r.body().bytes()));
            int[] px = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
            BinaryBitmap bb = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(img.getWidth(), img.getHeight(), px)));
            assertEquals(addr, new QRCodeReader().decode(bb).getText());
        }
        click(findText("复制地址"));
        ClipboardManager cm = (ClipboardManager) controller.get().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy must put exactly the address on the system clipboard.
        assertEquals(addr, cm.getPrimaryClip().getItemAt(0).getText().toString());

        type(findHint("数量"), "150");
        type(findHint("交易哈希 txid"), "9f2c4e8ab1d07c3e5f6a7b8c9d0e1f2a3b4c5d6e7f8091a2b3c4d5e6f7a8b9c0");
        click(findText("提交充值申请"));
        waitToast("充值申请已提交");
        // The stub reviews the deposit by itself, after which 150 USDT lands on top of 10000.
        waitFor(() -> bal(ALICE, "USDT")[0] == 10150 * E8);
        assertEquals("deposit", lastEntry(ALICE).type);
    }

    @Test
    public void withdrawFillsDefaultAddressFreezesThenIsPaidOut() {
        assetsAsAlice();
        click(findText("提现"));
        EditText addr = findHint("提现地址（默认自动填入已绑定地址）");
        // The field fills with the already bound default address, so the amount is the only input
        // needed.
        waitFor(() -> "TJ7hhYhVhaxNx6BPyq7yFpqZrQULL3JSdb".equals(addr.getText().toString()));
        type(findHint("数量"), "100");
        click(findText("提交提现申请"));
        waitToast("提现申请已提交");
        // Payout appends a "withdraw" entry; the entry before it is the −100 freeze.
        waitFor(() -> "withdraw".equals(lastEntry(ALICE).type));
        List<Db.Entry> l = ledger(ALICE);
        Db.Entry freeze = l.get(l.size() - 2);
        assertEquals("freeze", freeze.type);
        assertEquals(-100 * E8, freeze.change);
        assertEquals(9900 * E8, bal(ALICE, "USDT")[0]);
        // With 9900 available and nothing frozen, the frozen 100 was paid out, not returned.
        assertEquals(0, bal(ALICE, "USDT")[1]);
    }

    @Test
    public void transferWithPinMovesFundsOnBothSides() {
        assetsAsAlice();
        click(findText("转账"));
        type(findHint("对方用户号 UID（如 UQDAA3HRX）"), "ubk7m2qzp");
        type(findHint("转账数量"), "250");
        type(findHint("备注（可选）"), "午饭");
        type(findHint("交易密码（6 位数字）"), "123456");
        click(findText("确认转账"));
        waitToast("转账成功，已转给 Bob");
        assertEquals(9750 * E8, bal(ALICE, "USDT")[0]);
        // The sender's available drops to 9750 and the receiver's goes from 2500 to 2750.
        assertEquals(2750 * E8, bal(BOB, "USDT")[0]);
        assertEquals("transfer", lastEntry(ALICE).type);
        assertEquals(250 * E8, lastEntry(BOB).change);
        assertTrue(lastEntry(BOB).memo.contains("午饭"));
    }

    @Test
    public void ledgerListsNewestFirst() throws Exception {
        synchronized (Stub.LOCK) { Db.credit(user(ALICE), "USDT", E8, "refund", "较早的一笔"); }
        // The 5 ms pause gives the two entries distinct times, so newest-first order is fixed.
        Thread.sleep(5);
        synchronized (Stub.LOCK) { Db.debit(user(ALICE), "USDT", 2 * E8, "fee", "最新的一笔"); }
        assetsAsAlice();
        click(findText("流水"));
        waitFor(() -> findText("最新的一笔") != null);
        // Only type labels match the pattern, so list order is row order: the fee written last
        // comes first.
        List<View> rows = all(v -> v instanceof TextView && ((TextView) v).getText().toString().matches("手续费|退回|充值"));
        assertEquals("手续费", ((TextView) rows.get(0)).getText().toString());
        assertEquals("退回", ((TextView) rows.get(1)).getText().toString());
        assertNotNull(findText("-2 USDT"));
    }

    /** 冷钱包地址卡片里状态标签的文字：按备注找到卡片 */
    private String cardStatus(String label) {
        View lb = findText(label);
        // A missing card gives "" so callers can compare without a null check.
        if (lb == null) return "";
        ViewGroup top = (ViewGroup) lb.getParent();
        // The status tag is the last child of the container holding the label.
        return ((TextView) top.getChildAt(top.getChildCount() - 1)).getText().toString();
    }

    private void openAddresses() {
        tapTab("我的");
        click(findText("设置"));
        click(findText("冷钱包地址"));
        waitFor(() -> findText("冷钱包 1") != null);
    }

    private Db.Address address(String label) {
        synchronized (Stub.LOCK) {
            // The first address with a matching label wins; null means deletion removed it.
            for (Db.Address a : Db.addresses) if (a.label.equals(label)) return a;
            return null;
        }
    }

    @Test
    public void coldWalletAddressesReviewedSetDefaultAndDeleted() {
        launch();
        login(ALICE, "alice123");
        openAddresses();
        click(findText("添加冷钱包地址"));
        click(findText("ERC20"));
        type(findHint("钱包地址（0x 开头，42 位）"), "0x52908400098527886E0F7030069857D2E4169EE7");
        type(findHint("备注（可选，如「冷钱包 1」）"), "硬件钱包");
        click(findText("保存地址"));
        waitToast("已提交审核");
        // The stub approves the well-formed ERC20 address by itself.
        waitFor(() -> "approved".equals(address("硬件钱包").status));
        click(findText("添加冷钱包地址"));
        type(findHint("钱包地址（T 开头，34 位）"), "T9yD14Nj9j7xAB4dbGeiX9h8unkKHx");
        type(findHint("备注（可选，如「冷钱包 1」）"), "手抄错了");
        // This box asks for the address to become the default withdrawal address once approved; it
        // never applies here because the address is rejected.
        click(findText("☑ 审核通过后设为默认提现地址"));
        click(findText("保存地址"));
        waitFor(() -> findText("保存地址") == null); // 表单收起后再关列表，免得 × 关错窗口
        // The stub rejects this address; the reason shown later says its format doesn't match
        // TRC20.
        waitFor(() -> "rejected".equals(address("手抄错了").status));
        // 重开列表：新地址已通过并成了默认，抄错的被驳回并写明原因
        click(findText("×"));
        openAddresses();
        assertEquals("已通过", cardStatus("硬件钱包"));
        assertEquals("已驳回", cardStatus("手抄错了"));
        assertNotNull(findText("未通过原因：地址格式不符：TRC20"));
        assertTrue(address("硬件钱包").isDefault);
        assertFalse(address("冷钱包 1").isDefault);

        View set = findText("设为默认");
        // Setting the first card as default must move the default flag away from the newer
        // address.
        click(set);
        waitToast("已设为默认");
        waitFor(() -> !set.isShown()); // 列表重画过再点删除，免得旧的刷新晚到把删掉的那条又画回来
        assertTrue(address("冷钱包 1").isDefault);
        assertFalse(address("硬件钱包").isDefault);
        List<View> del = all(v -> v instanceof TextView && "删除".equals(((TextView) v).getText().toString()));
        // In list order the third delete button belongs to the rejected card, which the final
        // assertions expect to be gone.
        click(del.get(2));
        click(findText("确认删除"));
        waitFor(() -> findText("手抄错了") == null);
        assertNull(address("手抄错了"));
    }

    @Test
    public void convertQuotesThenFillsAndMovesBothBalances() {
        meCell("闪兑");
        waitFor(() -> findText("可用 10000 USDT") != null);
        type(findHint("输入数量"), "2000");
        waitFor(() -> findText("≈ ") != null && findText("手续费 0.10%") != null);
        // 改小数量后不等新报价就点：2000 的报价不该随单带去
        type(findHint("输入数量"), "1000");
        click(findText("立即兑换"));
        waitToast("兑换成功：1000 USDT → ");
        // got is the BTC gained over the starting 0.5.
        long got = bal(ALICE, "BTC")[0] - E8 / 2;
        assertTrue(got > 0);
        assertEquals(9000 * E8, bal(ALICE, "USDT")[0]);
        // The toast prints the amount received with five decimals.
        assertTrue(toast().endsWith(Fmt.units(got, 5) + " BTC"));
        waitFor(() -> findText("1000 USDT → " + Fmt.units(got, 5) + " BTC") != null);
    }

    @Test
    public void earnSubscribeAccruesAndRedeemPaysPrincipalWithInterest() throws Exception {
        meCell("余币宝");
        // The product row with its rate shows the list has loaded.
        waitFor(() -> findText("USDT  5.2%") != null);
        type(findHint("申购数量"), "1000");
        click(findText("申购"));
        waitToast("申购成功");
        waitFor(() -> findText("本金 1000") != null);
        assertEquals(9000 * E8, bal(ALICE, "USDT")[0]);
        // 300 ms of holding lets interest accrue, so redemption must pay back more than the 1000
        // principal.
        Thread.sleep(300);
        click(findText("赎回"));
        waitToast("赎回成功：");
        waitFor(() -> findText("还没有持仓") != null);
        assertTrue(bal(ALICE, "USDT")[0] > 10000 * E8);
    }

    // ===== 规则与错误分支 =====

    @Test
    public void withdrawRefusedWithoutKycUnderLockOffWhitelistOrShort() {
        assetsAsAlice();
        click(findText("提现"));
        EditText addr = findHint("提现地址（默认自动填入已绑定地址）");
        waitFor(() -> !addr.getText().toString().isEmpty());
        type(findHint("数量"), "100");
        Db.User u = user(ALICE);
        // Each refusal below is reached by changing one user flag in the stub while the others
        // pass.
        synchronized (Stub.LOCK) { u.kycStatus = "none"; }
        click(findText("提交提现申请"));
        waitToast("请先完成实名认证");
        synchronized (Stub.LOCK) {
            u.kycStatus = "verified";
            // The withdrawal lock is set to 24 hours ahead.
            u.withdrawLockUntil = Stub.now() + 86400_000L;
        }
        click(findText("提交提现申请"));
        waitToast("账户安全保护中");
        synchronized (Stub.LOCK) {
            u.withdrawLockUntil = 0;
            // With whitelist-only on, an address other than the bound one is refused; the bound
            // one is typed back for the next case.
            u.wlOnly = true;
        }
        type(addr, "TPYmHEhy5n8TCEfYGqW2rPxsghSfzghPDn");
        click(findText("提交提现申请"));
        waitToast("已开启仅白名单提现");
        type(addr, "TJ7hhYhVhaxNx6BPyq7yFpqZrQULL3JSdb");
        // 10001 is one more than the 10000 available.
        type(findHint("数量"), "10001");
        click(findText("提交提现申请"));
        waitToast("余额不足");
        // None of the refused attempts froze or moved any USDT.
        assertEquals(10000 * E8, bal(ALICE, "USDT")[0]);
        assertEquals(0, bal(ALICE, "USDT")[1]);
    }

    @Test
    public void transferRefusedOnWrongPinAndOverDailyCap() {
        // The extra 300000 USDT makes the daily cap, not the balance, what stops the second
        // transfer.
        synchronized (Stub.LOCK) { Db.credit(user(ALICE), "USDT", 300_000 * E8, "deposit", "大额"); }
        assetsAsAlice();
        click(findText("转账"));
        type(findHint("对方用户号 UID（如 UQDAA3HRX）"), "UBK7M2QZP");
        type(findHint("转账数量"), "150000");
        EditText pin = findHint("交易密码（6 位数字）");
        type(pin, "111111");
        click(findText("确认转账"));
        waitToast("交易密码错误，还可尝试 4 次");
        // A wrong PIN clears the field and reports the attempts left.
        assertEquals("", pin.getText().toString());
        type(pin, "123456");
        click(findText("确认转账"));
        waitToast("转账成功");
        click(findText("转账"));
        type(findHint("对方用户号 UID（如 UQDAA3HRX）"), "UBK7M2QZP");
        type(findHint("转账数量"), "50001");
        type(findHint("交易密码（6 位数字）"), "123456");
        click(findText("确认转账"));
        // 150000 already sent plus 50001 goes over the 200000 daily cap.
        waitToast("超出单日转出上限 200,000 USDT（今日已转出约 150,000.00 USDT）");
        // Only the first transfer arrived: 2500 + 150000 = 152500.
        assertEquals(152_500 * E8, bal(BOB, "USDT")[0]);
    }

    @Test
    public void depositRefusedWithoutTxidOrUnderMinimum() {
        assetsAsAlice();
        click(findText("充值"));
        waitFor(() -> findText("单笔最小 10 USDT · TRC20") != null);
        int before = ledger(ALICE).size();
        type(findHint("数量"), "100");
        click(findText("提交充值申请"));
        waitToast("请填写交易哈希");
        type(findHint("数量"), "5");
        type(findHint("交易哈希 txid"), "c0ffee");
        click(findText("提交充值申请"));
        waitToast("单笔最小充值 10 USDT");
        // Neither refused deposit added a ledger entry.
        assertEquals(before, ledger(ALICE).size());
    }

    @Test
    public void convertRefusedWhenPriceMovedPastQuote() {
        meCell("闪兑");
        waitFor(() -> findText("可用 10000 USDT") != null);
        type(findHint("输入数量"), "1000");
        waitFor(() -> findText("≈ ") != null);
        // A 10% price jump after the quote makes it stale, so the convert is refused and the
        // balance stays as it was.
        Market.trade("BTCUSDT", Market.last("BTCUSDT") * 11 / 10, E8);
        click(findText("立即兑换"));
        waitToast("价格已变动");
        assertEquals(10000 * E8, bal(ALICE, "USDT")[0]);
    }
}
