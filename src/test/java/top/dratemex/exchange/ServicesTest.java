/*
 * Exercises the profile page's service sheets (fee tier, watch wallets, check-in and tasks,
 * activities, support chat and announcements) against the stub backend. UI tests log in, open a
 * sheet by its label, and check rendered text, toasts and stub state. Rule tests skip the UI: they
 * send requests through the app's own Http client via call() and compare only the returned code.
 * Stub state is read and changed under Stub.LOCK. Amounts are integers at 10^8 units per USDT, so
 * 0.10 USDT is 10,000,000.
 */
package top.dratemex.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import stub.Db;
import stub.Growth;
import stub.Services;
import stub.Stub;

/** 我的 页的服务：费率等级、观察钱包、签到与任务、活动、客服、公告，都从 我的 页点开真实的弹窗，对着桩后端。 */
public class ServicesTest extends AppTest {

    /**
     * A mixed-case address used as valid input and, lowercased, to check duplicate detection.
     */
    private static final String ETH = "0x5aAeb6053F3E94C9b9A09f33669435E7Ef1BeAed";

    private Db.User user(String email) {
        synchronized (Stub.LOCK) { return Db.byEmail(email); }
    }

    private long usdt(Db.User u) {
        // Reads element 0 of the array Db.bal returns for USDT.
        synchronized (Stub.LOCK) { return Db.bal(u, "USDT")[0]; }
    }

    /** 登录后在 我的 页点开 label 那一项（菜单行或快捷入口） */
    private void open(String email, String password, String label) {
        launch();
        login(email, password);
        // Waits for the label so the profile page has rendered before the click.
        waitFor(() -> findText(label) != null);
        click(findText(label));
    }

    /** 经 App 的 Http 调一个接口：成功回 "OK"，失败回错误码 */
    private String call(String path, JSONObject body) {
        // The one-element array lets the anonymous callback hand back its result, and waitFor
        // polls until either branch has set it.
        String[] out = new String[1];
        Http.Cb cb = new Http.Cb() {
            @Override public void ok(Object data) { out[0] = "OK"; }
            @Override public void err(String code, String message, int status) { out[0] = code; }
        };
        if (body == null) Http.get(path, cb);
        else Http.post(path, body, cb);
        waitFor(() -> out[0] != null);
        return out[0];
    }

    private static JSONObject body(Object... kv) { return Stub.obj(kv); }

    @Test
    public void vipShowsLevelAndRatesFromTurnover() {
        Db.User alice = user("alice@example.com");
        // Adds one turnover entry dated a day ago: 600,000 USDT, which is 600,000 × 10^8 units.
        synchronized (Stub.LOCK) { alice.turnover.add(new long[] {Stub.now() - 86400_000L, 600_000_00000000L}); }
        open("alice@example.com", "alice123", "费率等级");
        waitFor(() -> findText("600000 USDT") != null);
        assertNotNull(findText("0.060%"));
        // 600,000 already traded plus 1,400,000 still needed gives a 2,000,000 USDT threshold for
        // Lv3.
        assertNotNull(findText("再成交 1400000 USDT 升到 Lv3（挂单 0.040% / 吃单 0.060%）"));
    }

    @Test
    public void watchAddListAndRemove() {
        open("alice@example.com", "alice123", "观察钱包");
        type(findHint("0x… 或 T…"), "0x1234");
        click(findText("添加观察地址"));
        // A too-short address is refused with a toast and nothing is stored.
        waitFor(() -> String.valueOf(toast()).startsWith("地址格式不对"));
        type(findHint("0x… 或 T…"), ETH);
        type(findHint("备注（选填，如 我的冷钱包）"), "冷钱包");
        click(findText("添加观察地址"));
        // Waiting for both the label and the balance makes sure the balance lookup has finished.
        waitFor(() -> findText("冷钱包") != null && findText("3520.45") != null);
        assertNotNull(findText("1.25"));
        assertNotNull(findText("以太坊 ETH · 0x5aAe…eAed"));
        click(findText("删除"));
        waitFor(() -> findText("还没有观察地址。填一个公开地址即可读余额") != null);
        synchronized (Stub.LOCK) { assertTrue(Services.watches.isEmpty()); }
    }

    @Test
    public void checkinCreditsOnceAndIsDisabledAfter() {
        Db.User alice = user("alice@example.com");
        long before = usdt(alice);
        open("alice@example.com", "alice123", "签到与任务");
        waitFor(() -> findText("签到 +0.10") != null);
        click(findText("签到 +0.10"));
        waitFor(() -> findText("明天再来") != null);
        assertEquals("签到成功，+0.10 USDT", toast());
        assertFalse(findText("明天再来").isEnabled());
        assertNotNull(findText("连续 1 天"));
        // The 0.10 USDT credit is 10,000,000 units, and it is added once.
        assertEquals(before + 10_000_000L, usdt(alice));
    }

    @Test
    public void claimTaskCreditsReward() {
        Db.User alice = user("alice@example.com");
        long before = usdt(alice);
        open("alice@example.com", "alice123", "签到与任务");
        // 已实名：可领，显示的奖励与未完成的任务同一单位
        waitFor(() -> findText("领 2.00") != null);
        assertNotNull(findText("5.00 U"));
        click(findText("领 2.00"));
        waitFor(() -> findText("已领取") != null);
        assertEquals("奖励已到账", toast());
        // The 2.00 USDT reward is 200,000,000 units.
        assertEquals(before + 200_000_000L, usdt(alice));
    }

    @Test
    public void joinActivityAndSeeMyRewards() {
        open("alice@example.com", "alice123", "活动");
        waitFor(() -> findText("报名有礼 · 限时") != null);
        assertNotNull(findText("未开始"));
        click(findText("立即报名"));
        waitFor(() -> findText("活动奖励：报名有礼") != null);
        assertEquals("报名成功，按规则完成即可获得奖励", toast());
        assertNotNull(findText("+1.00 U"));
        assertNotNull(findText("累计已领 1.00 U"));
        assertNotNull(findText("已报名"));
    }

    @Test
    public void supportSendAndRead() {
        Db.User alice = user("alice@example.com");
        open("alice@example.com", "alice123", "客服");
        waitFor(() -> findText("您好，我是客服小助手") != null);
        EditText input = findHint("描述你的问题，客服会尽快回复");
        type(input, "提现多久到账？我的还没到");
        click(findText("发送"));
        // 发出后输入框清空，再看到的就是会话里的气泡
        waitFor(() -> input.length() == 0 && findText("提现多久到账？我的还没到") != null);
        synchronized (Stub.LOCK) {
            List<Services.Msg> msgs = Services.threads.get(alice.id);
            // The newest message in alice's thread is her own.
            assertEquals("user", msgs.get(msgs.size() - 1).sender);
            // No read marker exists while the chat is still open.
            assertNull(Services.readUpTo.get(alice.id));
        }
        click(findText("×"));
        waitFor(() -> {
            // Closing the chat moves alice's read marker to at least 3.
            synchronized (Stub.LOCK) { return Services.readUpTo.getOrDefault(alice.id, 0L) >= 3; }
        });
    }

    @Test
    public void announcementsPinnedFirstThenNewest() {
        open("alice@example.com", "alice123", "公告");
        waitFor(() -> findText("关于防范电信诈骗的提醒") != null);
        List<View> tvs = all(v -> v instanceof TextView);
        int last = -1;
        for (String t : new String[] {"关于防范电信诈骗的提醒", "系统维护通知", "SOL/USDT 现货交易已开放", "签到与任务上线"}) {
            // Positions come from the view order. Each title must come after the one before it,
            // which puts the pinned item first and then the newest.
            int at = tvs.indexOf(findText(t));
            assertTrue(t, at > last);
            last = at;
        }
        assertNotNull(findText("置顶"));
        View sheet = findText("置顶").getRootView(); // 底部弹窗占满屏宽
        // Waits for layout before comparing the sheet's width with the screen width.
        waitFor(() -> sheet.getWidth() == sheet.getResources().getDisplayMetrics().widthPixels);
    }

    @Test
    public void checkinRules() {
        launch();
        login("bob@example.com", "bob12345");
        Db.User bob = user("bob@example.com");
        assertEquals("OK", call("/api/growth/checkin", body()));
        // A second check-in on the same day is refused.
        assertEquals("ALREADY_SIGNED", call("/api/growth/checkin", body()));
        long before = usdt(bob);
        // 昨天签过：连上，第 2 天的奖励
        synchronized (Stub.LOCK) { Growth.signs.get(bob.id).lastDay--; }
        assertEquals("OK", call("/api/growth/checkin", body()));
        assertEquals(before + 20_000_000L, usdt(bob));
        // 断了一天：从第 1 天重来
        synchronized (Stub.LOCK) { Growth.signs.get(bob.id).lastDay -= 2; }
        assertEquals("OK", call("/api/growth/checkin", body()));
        assertEquals(before + 30_000_000L, usdt(bob));
        synchronized (Stub.LOCK) { assertEquals(1, Growth.signs.get(bob.id).streak); }
    }

    @Test
    public void claimAndJoinRules() {
        launch();
        login("bob@example.com", "bob12345");
        // For bob the kyc task is not claimable, while deposit can be claimed exactly once.
        assertEquals("NOT_CLAIMABLE", call("/api/growth/claim", body("code", "kyc")));
        assertEquals("OK", call("/api/growth/claim", body("code", "deposit")));
        assertEquals("ALREADY_CLAIMED", call("/api/growth/claim", body("code", "deposit")));
        // Activities 3 and 4 are not running; activity 2 can be joined once.
        assertEquals("NOT_RUNNING", call("/api/activities/join", body("id", 3)));
        assertEquals("NOT_RUNNING", call("/api/activities/join", body("id", 4)));
        assertEquals("OK", call("/api/activities/join", body("id", 2)));
        assertEquals("ALREADY_JOINED", call("/api/activities/join", body("id", 2)));
    }

    @Test
    public void watchRules() {
        launch();
        login("bob@example.com", "bob12345");
        assertEquals("BAD_CHAIN", call("/api/watch/add", body("chain", "SOL", "address", ETH, "label", "")));
        assertEquals("BAD_ADDRESS", call("/api/watch/add", body("chain", "TRON", "address", ETH, "label", "")));
        assertEquals("OK", call("/api/watch/add", body("chain", "ETH", "address", ETH, "label", "")));
        // The lowercase form counts as the same address, so the duplicate check ignores case.
        assertEquals("ALREADY_EXISTS", call("/api/watch/add", body("chain", "ETH", "address", ETH.toLowerCase(), "label", "")));
        for (int i = 1; i < 10; i++) {
            // Formats i as 40 hex digits after 0x; for example, i = 1 gives 0x, then 39 zeros,
            // then 1.
            String a = String.format("0x%040x", i);
            assertEquals("OK", call("/api/watch/add", body("chain", "BSC", "address", a, "label", "")));
        }
        // The ETH entry plus nine BSC entries make ten watches, so an eleventh is refused.
        assertEquals("LIMIT_REACHED", call("/api/watch/add", body("chain", "TRON", "address", "TXYZabcdefghijkmnopqrstuvwxyz12345", "label", "")));
    }
}
