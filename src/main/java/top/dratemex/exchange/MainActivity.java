/*
 * Runs the trading app's single activity: a full-screen white frame holding a stacked page area
 * and a self-drawn five-tab bar, both sized from window insets. The first show call builds every
 * page, and each show afterwards only switches which page is visible. A WebSocket client created
 * here forwards every push, every connection change and a foreground "tick" every five seconds to
 * registered Feed listeners, and one listener's exception does not stop the others. Login and
 * logout both replace the socket with a fresh one subscribed to "ticker", then refresh whichever
 * pages exist. Gallery picks keep the caller's sink in a pending field until onActivityResult
 * returns the chosen image as base64.
 */
package top.dratemex.exchange;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * App 壳：5 个 tab 的底部导航，页面懒加载。
 * WebSocket 推送：收到 topic 就广播给所有已注册的 Feed，Feed 侧自行刷新 UI。
 */
public class MainActivity extends Activity implements Ws.Listener {

    /**
     * Callback for gallery picks; the activity itself calls onError when the picker cannot start
     * or returns no image, and otherwise hands both methods to ImageUtil.
     */
    public interface AvatarSink {
        void onBase64(String b64);

        void onError(String msg);
    }

    /**
     * Besides server topics, listeners also get "tick" from the heartbeat and "conn:up" or
     * "conn:down" from onState, each with an empty JSONObject.
     */
    public interface Feed {
        void onFeed(String topic, JSONObject payload);
    }

    /**
     * Set in onCreate and cleared in onDestroy, so callers must null-check it.
     */
    public static MainActivity inst;

    private FrameLayout root;
    private FrameLayout pages;
    private LinearLayout bar;
    /**
     * Id of the selected tab, matched against PAGES; it starts at "market", so updateTabs
     * highlights that tab first.
     */
    private String page = "market";
    private String lastMarketSymbol = "";
    /**
     * Each page stays null until pageView builds it; the refresh methods skip nulls, which only
     * matters before the splash calls show for the first time.
     */
    private MarketView marketView;
    private TradeView tradeView;
    private AssetsView assetsView;
    private P2PView p2pView;
    private MeView meView;
    private Ws ws;
    /**
     * Copy-on-write lets a feed add or remove itself inside onFeed, because each broadcast loop
     * iterates over a snapshot.
     */
    private final CopyOnWriteArrayList<Feed> feeds = new CopyOnWriteArrayList<>();
    /**
     * Bound to the main looper, so heartbeat broadcasts run on the UI thread, like page code.
     */
    private final Handler beat = new Handler(Looper.getMainLooper());
    /**
     * Cleared in onPause, so a heartbeat that still runs returns without posting itself again.
     */
    private boolean beating = false;
    /** 最近一次 onState：页面晚于连接建好时据此补上连接状态 */
    private boolean wsUp;
    /**
     * The request code tells onActivityResult which pending sink the result belongs to.
     */
    public static final int REQ_PICK_AVATAR = 1001;
    public static final int REQ_PICK_IMAGE = 1002;
    /**
     * Cleared before use in onActivityResult, so a result that arrives with no pending sink is
     * ignored.
     */
    private AvatarSink pendingAvatarSink;
    private AvatarSink pendingImageSink;
    /**
     * Filled by buildTabBar at the same indices as PAGES; updateTabs assumes all five slots are
     * set.
     */
    private final TabIconView[] icons = new TabIconView[5];
    private final TextView[] labels = new TextView[5];
    private static final String[] TAB_NAMES = {"行情", "交易", "法币", "资产", "我的"};
    /**
     * The order here sets the tab order; index i pairs with TAB_NAMES[i], icons[i], labels[i] and
     * the TabIconView index.
     */
    private static final String[] PAGES = {"market", "trade", "p2p", "assets", "me"};
    static final int TAB_BAR_BG = 0xFFFFFFFF;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published first, so code reached during setup can already find the activity.
        inst = this;
        // Store is initialised before I18n and before any page reads login state or the symbol.
        Store.init(this);
        I18n.reset();
        I18n.loadRates();
        // The transparent bars and the layout flags below let content draw under the system bars;
        // the insets listener then keeps the pages clear of them.
        getWindow().setStatusBarColor(0x00000000);
        getWindow().setNavigationBarColor(0x00000000);
        // 全屏布局 + 深色状态栏图标；Android 8.0+ 导航栏图标也变深色
        int deco = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            deco |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(deco);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Lets the window extend into a short-edge display cutout; the top inset then keeps
            // the pages below it.
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        pages = new FrameLayout(this);
        root.addView(pages, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        bar = buildTabBar();
        int barContentH = Ui.dpI(this, 56);
        // The first height uses the framework navigation bar dimension because real insets are not
        // known yet; the listener later replaces it with the actual bottom inset.
        FrameLayout.LayoutParams blp =
                new FrameLayout.LayoutParams(MATCH_PARENT, navBarHeight() + barContentH);
        blp.gravity = Gravity.BOTTOM;
        root.addView(bar, blp);
        // Runs on every inset dispatch. Example at density 3 with top 72px and bottom 48px: pages
        // get top margin 72 and bottom margin 168+48=216, the bar becomes 216 tall, and its bottom
        // padding is 48-12=36.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int top = insets.getSystemWindowInsetTop();
            int bot = insets.getSystemWindowInsetBottom();
            // 左/右 inset 用 padding 避让，顶部不留 padding
            v.setPadding(insets.getSystemWindowInsetLeft(), 0,
                    insets.getSystemWindowInsetRight(), 0);
            int targetBarH = barContentH + bot;
            // pages 上下分别避让状态栏 / 自绘 TabBar
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) pages.getLayoutParams();
            p.topMargin = top;
            p.bottomMargin = targetBarH;
            pages.setLayoutParams(p);
            // TabBar 自身高度 = 56dp 内容区 + bot
            FrameLayout.LayoutParams bp = (FrameLayout.LayoutParams) bar.getLayoutParams();
            bp.height = targetBarH;
            bar.setLayoutParams(bp);
            // TabBar 顶部留 1dp 给描边；底部 padding 比系统 inset 少 4dp
            int botPad = Math.max(0, bot - Ui.dpI(this, 4));
            bar.setPadding(0, Ui.dpI(this, 1), 0, botPad);
            return insets;
        });
        setContentView(root);
        // Forces an inset dispatch now that root is the content view, so the listener runs.
        root.requestApplyInsets();

        // The splash is added after the bar, so it covers the whole UI until it is removed.
        showSplash();

        // The activity is the socket's listener; the same new, sub("ticker"), connect sequence
        // appears again in requireLogin and logout.
        ws = new Ws(this);
        ws.sub("ticker");
        ws.connect();
        // 启动版本检测：延后执行
        root.postDelayed(() -> {
            if (!isFinishing()) Updater.check(this, false);
        }, 2200);
    }

    /** 用户主动点"检查更新" */
    public void checkUpdateManually() {
        Updater.check(this, true);
    }

    private int navBarHeight() {
        // Looks up a framework dimension by name; getIdentifier returns 0 when the name is absent,
        // and then the height falls back to 0.
        int id = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Covers the UI with a logo for 700ms; its removal triggers the first show("market"), which
     * builds all pages.
     */
    private void showSplash() {
        FrameLayout s = new FrameLayout(this);
        s.setBackgroundColor(Color.WHITE);
        LinearLayout col = Ui.col(this);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        // App 图标，白色圆形底
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.dratemex_mark);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int pad = Ui.dpI(this, 10);
        logo.setPadding(pad, pad, pad, pad);
        logo.setBackground(Ui.circle(Color.WHITE, this));
        int logoSize = Ui.dpI(this, 76);
        col.addView(logo, new LinearLayout.LayoutParams(logoSize, logoSize));
        TextView brand = Ui.tvBold(this, "drateMex", 16, -15657444);
        brand.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        blp.topMargin = Ui.dpI(this, 16);
        col.addView(brand, blp);
        TextView slogan = Ui.tv(this, "现货交易 · 原生客户端", 11.5f, -7366493);
        slogan.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        slp.topMargin = Ui.dpI(this, 6);
        col.addView(slogan, slp);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        flp.gravity = Gravity.CENTER;
        s.addView(col, flp);
        root.addView(s, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        s.postDelayed(() -> {
            root.removeView(s);
            show("market");
        }, 700);
    }

    /**
     * Builds five equal-weight columns, each with an icon and a label, and keeps references to
     * both so updateTabs can recolor them.
     */
    private LinearLayout buildTabBar() {
        LinearLayout bar = Ui.row(this);
        // 背景 + 上边一条浅描边（LayerDrawable：白底 + 顶部 0.5dp 半透明黑）
        GradientDrawable bgShapeBar = new GradientDrawable();
        bgShapeBar.setColor(TAB_BAR_BG);
        GradientDrawable lineShape = new GradientDrawable();
        lineShape.setColor(0x14000000);
        LayerDrawable border = new LayerDrawable(new Drawable[]{bgShapeBar, lineShape});
        // Math.max keeps the top line at least 1px when 0.5dp converts to 0px on low-density
        // screens.
        border.setLayerHeight(1, Math.max(1, Ui.dpI(this, 0.5f)));
        border.setLayerGravity(1, Gravity.TOP);
        bar.setBackground(border);
        // 内容区 56dp，系统底部导航栏高度通过 padding 补上
        bar.setPadding(0, Ui.dpI(this, 1), 0, navBarHeight());
        for (int i = 0; i < PAGES.length; i++) {
            LinearLayout it = Ui.col(this);
            it.setGravity(Gravity.CENTER);
            int vpad = Ui.dpI(this, 7);
            int bottomPad = Ui.dpI(this, 5);
            it.setPadding(0, vpad, 0, bottomPad);
            TabIconView iv = new TabIconView(this, i);
            int iconSize = Ui.dpI(this, 22);
            it.addView(iv, new LinearLayout.LayoutParams(iconSize, iconSize));
            TextView lb = Ui.tv(this, TAB_NAMES[i], 11, -10656141);
            LinearLayout.LayoutParams lbLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            lbLp.topMargin = Ui.dpI(this, 4);
            it.addView(lb, lbLp);
            icons[i] = iv;
            labels[i] = lb;
            final String pid = PAGES[i];
            it.setOnClickListener(v -> {
                // "资产""我的"需要登录，未登录时弹登录框
                if (("assets".equals(pid) || "me".equals(pid)) && !Store.loggedIn()) {
                    requireLogin(() -> show(pid));
                    return;
                }
                show(pid);
            });
            // Width 0 with weight 1 splits the bar's width equally among the five items.
            bar.addView(it, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        }
        return bar;
    }

    /** 切页：懒加载页面并切换可见性。 */
    public void show(String id) {
        if (!id.equals(page)) {
            page = id;
        }
        // Recolors the tabs before the views switch; an id not in PAGES leaves no tab highlighted
        // and every page hidden.
        updateTabs();
        for (int i = 0; i < PAGES.length; i++) {
            // pageView builds any page that is missing, so this loop creates all five pages on the
            // first call.
            View pv = pageView(PAGES[i]);
            if (pv != null) pv.setVisibility(PAGES[i].equals(id) ? View.VISIBLE : View.GONE);
        }
    }

    private void updateTabs() {
        for (int i = 0; i < PAGES.length; i++) {
            boolean on = PAGES[i].equals(page);
            icons[i].setColor(on ? -15807615 : -10656141);
            labels[i].setTextColor(on ? -15657444 : -10656141);
            labels[i].setTypeface(on ? Ui.FONT_BOLD : Ui.FONT);
        }
    }

    /**
     * Returns the cached view for a page id, building it and adding it full-size to pages on first
     * request; an unknown id returns null.
     */
    private View pageView(String id) {
        switch (id) {
            case "market":
                if (marketView == null) {
                    marketView = new MarketView(this);
                    pages.addView(marketView, match());
                }
                return marketView;
            case "trade":
                if (tradeView == null) {
                    tradeView = new TradeView(this);
                    pages.addView(tradeView, match());
                    // A freshly built trade page starts on the symbol saved in Store.
                    tradeView.setSymbol(Store.symbol());
                }
                return tradeView;
            case "assets":
                if (assetsView == null) {
                    assetsView = new AssetsView(this);
                    pages.addView(assetsView, match());
                }
                return assetsView;
            case "p2p":
                if (p2pView == null) {
                    p2pView = new P2PView(this);
                    pages.addView(p2pView, match());
                }
                return p2pView;
            case "me":
                if (meView == null) {
                    meView = new MeView(this);
                    pages.addView(meView, match());
                }
                return meView;
        }
        return null;
    }

    private FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
    }

    /** 外部跳转入口：打开某个交易对的交易页 */
    public void openMarket(String symbol) {
        // The symbol goes into Store before pageView, so a trade page built here starts on it;
        // setSymbol then updates a page that already existed.
        lastMarketSymbol = symbol;
        Store.setSymbol(symbol);
        pageView("trade");
        if (tradeView != null) tradeView.setSymbol(symbol);
        show("trade");
    }

    /** 弹登录框；登录成功后 run 继续回调，并把相关页签刷新一下 */
    public void requireLogin(Runnable onLogged) {
        // When a session already exists, the callback runs at once and no dialog or refresh
        // happens.
        if (Store.loggedIn()) {
            onLogged.run();
            return;
        }
        new LoginDialog(this, (token, user) -> {
            // The token and user are saved before the socket is rebuilt, then onLogged runs and
            // the existing pages refresh.
            Store.setToken(token);
            Store.setUserJson(user.toString());
            // A fresh socket carries the token, so pushes meant for this user reach it.
            if (ws != null) ws.close();
            ws = new Ws(this);
            ws.sub("ticker");
            ws.connect();
            onLogged.run();
            refreshAfterLogin();
        }).show();
    }

    /** 依赖登录状态的页签都在这里收到一次 refresh 调用 */
    public void refreshAfterLogin() {
        // A login reloads assets, while logout calls clear on the same view instead.
        if (assetsView != null) assetsView.load();
        if (meView != null) meView.renderMe();
        if (tradeView != null) tradeView.onLoginChanged();
        if (p2pView != null) p2pView.refresh();
    }

    /** 退出登录：清 token / user，重连 WebSocket，并重置所有依赖登录态的 tab */
    public void logout() {
        // Credentials are reset first, then the socket is rebuilt, then pages are reset, and
        // finally the UI returns to market so a login-only tab is not left showing.
        Store.setToken("");
        Store.setUserJson("");
        if (ws != null) ws.close();
        ws = new Ws(this);
        ws.sub("ticker");
        ws.connect();
        if (assetsView != null) assetsView.clear();
        if (meView != null) meView.renderMe();
        if (tradeView != null) tradeView.onLoginChanged();
        if (p2pView != null) p2pView.refresh();
        show("market");
    }

    public void addFeed(Feed f) {
        // Null and duplicate registrations are ignored, so a feed added twice still gets each
        // broadcast once.
        if (f != null && !feeds.contains(f)) feeds.add(f);
    }

    public void removeFeed(Feed f) {
        // Removing a feed that was never added is a no-op for the list.
        feeds.remove(f);
    }

    /** 余额变动后调用，让 tradeView + assetsView 各自 reload */
    public void refreshFunds() {
        // Only pages that already exist reload; a page built later loads its own data.
        if (tradeView != null) tradeView.loadBalances();
        if (assetsView != null) assetsView.load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 前台心跳：3s 后开始，之后每 5s 广播 tick，各 Feed 用于数据兜底刷新
        beating = true;
        // Clearing before posting keeps repeated onResume calls from starting two heartbeat
        // chains.
        beat.removeCallbacks(heartbeat);
        beat.postDelayed(heartbeat, 3000L);
        // Asks the socket to connect on every resume; what happens when it is already connected is
        // up to Ws.
        if (ws != null) ws.connect();
    }

    @Override
    protected void onPause() {
        beating = false;
        beat.removeCallbacks(heartbeat);
        super.onPause();
    }

    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            if (!beating) return;
            for (Feed f : feeds) {
                try {
                    // Each feed gets its own empty object, so one feed changing it cannot affect
                    // the next.
                    f.onFeed("tick", new JSONObject());
                } catch (Exception e) {
                }
            }
            // Posts again only after the broadcast finishes, so the 5s gap is measured from the
            // end of the loop.
            beat.postDelayed(this, 5000L);
        }
    };

    public Ws ws() {
        return ws;
    }

    public boolean wsUp() {
        return wsUp;
    }

    // ===== Ws.Listener：把推送广播给所有 Feed =====

    @Override
    public void onMsg(String topic, JSONObject data) {
        for (Feed f : feeds) {
            try {
                // Every feed receives the same data instance for a push.
                f.onFeed(topic, data);
            } catch (Exception e) {
                /* 单个 Feed 异常隔离 */
            }
        }
    }

    @Override
    public void onState(boolean connected) {
        // Stored before broadcasting, so wsUp() already shows the new state inside onFeed calls.
        wsUp = connected;
        // 连接状态变化也广播给 Feed
        for (Feed f : feeds) {
            try {
                f.onFeed(connected ? "conn:up" : "conn:down", new JSONObject());
            } catch (Exception ignored) {
            }
        }
    }

    /** 从相册选头像；选完后压缩成 base64 交给 sink */
    public void pickAvatar(AvatarSink sink) {
        // Saved before the launch; a second pick before the result replaces this sink, and the
        // first caller then hears nothing.
        pendingAvatarSink = sink;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // If the chooser cannot start, the pending sink is cleared and the caller gets an error
        // instead of waiting.
        try {
            startActivityForResult(Intent.createChooser(intent, "选择头像"), REQ_PICK_AVATAR);
        } catch (Exception e) {
            pendingAvatarSink = null;
            if (sink != null) sink.onError("无法打开相册");
        }
    }

    /** 通用：从相册选单张图，压缩后转成 base64 交给 sink */
    public void pickImage(AvatarSink sink, String title) {
        pendingImageSink = sink;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // A null title falls back to the default chooser text.
            startActivityForResult(Intent.createChooser(intent, title == null ? "选择图片" : title),
                    REQ_PICK_IMAGE);
        } catch (Exception e) {
            pendingImageSink = null;
            if (sink != null) sink.onError("无法打开相册");
        }
    }

    /**
     * Prefers getData and falls back to the first ClipData item; a cancelled result, missing data
     * or empty clip gives null.
     */
    private Uri pickUri(int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null) return null;
        Uri uri = data.getData();
        if (uri != null) return uri;
        ClipData clip = data.getClipData();
        if (clip != null && clip.getItemCount() > 0) return clip.getItemAt(0).getUri();
        return null;
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (reqCode == REQ_PICK_AVATAR) {
            AvatarSink sink = pendingAvatarSink;
            pendingAvatarSink = null;
            if (sink == null) return;
            Uri uri = pickUri(resultCode, data);
            if (uri == null) { sink.onError("已取消"); return; }
            // Avatars go through ImageUtil's avatar encoder, while general images below use
            // toImageBase64 with the arguments 1080 and 90.
            ImageUtil.toAvatarBase64(this, uri, sink::onBase64, sink::onError);
        } else if (reqCode == REQ_PICK_IMAGE) {
            AvatarSink sink = pendingImageSink;
            pendingImageSink = null;
            if (sink == null) return;
            Uri uri = pickUri(resultCode, data);
            if (uri == null) { sink.onError("已取消"); return; }
            ImageUtil.toImageBase64(this, uri, 1080, 90, sink::onBase64, sink::onError);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 返回键：非行情页 → 回行情页；行情页 → 交给系统处理
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!"market".equals(page)) {
                show("market");
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // inst is cleared and the socket closed before the superclass tears the activity down.
        inst = null;
        if (ws != null) ws.close();
        super.onDestroy();
    }
}
