/*
 * Base class for UI tests that drive the real MainActivity against an in-process stub backend.
 * Before each test, the stub is started on the port taken from the dratemex.base system property
 * and reset. After each test, the activity is torn down. Tests call launch first, which sets
 * controller. roots, all and the finders then search only shown windows, newest dialog first and
 * the activity last, so a match in the top dialog wins over the page beneath. waitFor alternates
 * paused-looper idling with real sleeps, because the stub answers in real time.
 */
package top.dratemex.exchange;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Db;
import stub.Stub;
import stub.Totp;

/**
 * 测试基类：整个 JVM 只起一次桩后端（端口取自 dratemex.base），每个测试前 reset；
 * 再加上驱动真实界面的小工具（按文字找控件、点击、输入、切 tab、登录）。
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {

    /**
     * STEP_MS is both the looper time advanced and the real sleep in each round, so roughly 333
     * rounds fit in the 10 000 ms timeout.
     */
    private static final long STEP_MS = 30, TIMEOUT_MS = 10_000;
    protected ActivityController<MainActivity> controller;

    @Before
    public void stubUp() throws Exception {
        // Only the port of the URI is used. A property value without an explicit port would give
        // -1.
        Stub.start(URI.create(System.getProperty("dratemex.base", "http://127.0.0.1:18089")).getPort());
        Stub.reset();
    }

    /**
     * controller is null when a test never called launch, so nothing is torn down in that case.
     */
    @After
    public void closeApp() {
        // 关掉 Activity 以关闭它的 WebSocket，免得旧连接收推送
        if (controller != null) controller.pause().stop().destroy();
    }

    /** 启动 MainActivity，并让 700 ms 的启动页过去 */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // 800 ms of looper time is 100 ms past the 700 ms splash delay, so the first page is
        // already showing when this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        return controller.get();
    }

    /** 让主线程时间随真实时间流动，直到条件成立；10 秒（真实时间）不成立则测试失败 */
    protected boolean waitFor(BooleanSupplier cond) {
        // The deadline uses Stub.now instead of the looper clock, because idleFor pushes the
        // looper clock forward and would not measure real waiting.
        long end = Stub.now() + TIMEOUT_MS;
        while (true) {
            // The looper advances before each check, so even a condition that is already true
            // costs one 30 ms step. The real sleep that follows lets background work make
            // progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            if (cond.getAsBoolean()) return true;
            // fail throws, so the loop never returns false. The method either returns true or ends
            // the test.
            if (Stub.now() > end) fail("10 秒内没有等到预期的界面或状态");
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** 正在显示的窗口根视图：新弹窗在前，Activity 在最后 */
    protected List<View> roots() {
        List<View> out = new ArrayList<>();
        List<Dialog> ds = ShadowDialog.getShownDialogs();
        // Iterating backwards puts the newest dialog first. Dismissed dialogs stay in the shown
        // list and are skipped by isShowing.
        for (int i = ds.size() - 1; i >= 0; i--) {
            if (ds.get(i).isShowing()) out.add(ds.get(i).getWindow().getDecorView());
        }
        // The activity window always comes last, so dialog content takes precedence over page
        // content with the same text.
        if (controller != null) out.add(controller.get().getWindow().getDecorView());
        return out;
    }

    /** 可见视图里满足条件的，按窗口顺序、树的先序 */
    protected List<View> all(Predicate<View> p) {
        List<View> out = new ArrayList<>();
        for (View r : roots()) collect(r, p, out);
        return out;
    }

    private static void collect(View v, Predicate<View> p, List<View> out) {
        // A hidden view prunes its whole subtree, so invisible pages and tabs never produce
        // matches.
        if (!v.isShown()) return;
        if (p.test(v)) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), p, out);
        }
    }

    /** 先找文字完全相同的，再找包含的；没有为 null */
    protected View findText(String text) {
        List<View> hit = all(v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
        // Substring matching is only a fallback. For example, findText("BTC") returns "BTC/USDT"
        // only when no visible view reads exactly "BTC".
        if (hit.isEmpty()) hit = all(v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text));
        return hit.isEmpty() ? null : hit.get(0);
    }

    /** 提示文字为 hint 的输入框 */
    protected EditText findHint(String hint) {
        // String.valueOf turns a null hint into "null", so fields without a hint never match a
        // real hint text.
        List<View> hit = all(v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())));
        return hit.isEmpty() ? null : (EditText) hit.get(0);
    }

    /** 点在控件上：交给它或最近的可点父级 */
    protected void click(View v) {
        // fail throws, so v is non-null from here on.
        if (v == null) fail("要点的控件不存在");
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        // The loop above climbs to the nearest clickable ancestor (or the root), which lets tests
        // click a label inside a clickable row. The idle then runs what the click posted.
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void type(EditText e, String s) {
        if (e == null) fail("输入框不存在");
        // Only setText is called and the looper is not idled. Work this posts runs at the next
        // click or waitFor.
        e.setText(s);
    }

    /** 底部导航的 tab：文字旁边是 TabIconView 的那个 */
    protected void tapTab(String label) {
        // Only labels whose sibling 0 is a TabIconView count, which separates bottom-bar tabs from
        // page text such as 我的. Every matching label is assumed to have a ViewGroup parent.
        List<View> hit = all(v -> v instanceof TextView && label.equals(((TextView) v).getText().toString())
                && ((ViewGroup) v.getParent()).getChildAt(0) instanceof TabIconView);
        if (hit.isEmpty()) fail("没有 tab：" + label);
        click(hit.get(0));
    }

    /** 经真实的登录框登录：我的 tab → 填邮箱密码 → 登录（开了两步验证的再填动态码） */
    protected void login(String email, String password) {
        tapTab("我的");
        waitFor(() -> findHint("邮箱地址") != null);
        type(findHint("邮箱地址"), email);
        type(findHint("密码"), password);
        List<View> btn = all(v -> v instanceof TextView && "登录".equals(((TextView) v).getText().toString()));
        // The last match is taken because the dialog shows a 登录 label before the submit button.
        click(btn.get(btn.size() - 1)); // 标签「登录」在前，提交按钮在后
        // Either the login completes or the two-factor field appears. Checking loggedIn first
        // skips the TOTP step for accounts that don't use it.
        waitFor(() -> Store.loggedIn() || findHint("6 位动态码 / 备用恢复码") != null);
        if (Store.loggedIn()) return;
        // 开了两步验证的账号（种子里的 bob）：填当前的 TOTP 动态码
        String secret;
        // Stub data is read under Stub.LOCK, the same lock every helper takes before touching stub
        // state.
        synchronized (Stub.LOCK) { secret = Db.byEmail(email).totp; }
        // The code is computed from the stored secret at the stub's current time, which is the
        // clock the stub checks against.
        type(findHint("6 位动态码 / 备用恢复码"), Totp.code(secret, Stub.now()));
        click(findText("验证并登录"));
        waitFor(Store::loggedIn);
    }

    /** 最近一条 Toast 的文字 */
    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
