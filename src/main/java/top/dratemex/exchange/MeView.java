/*
 * Builds the scrolling account screen: a header with avatar, name, UID and verification badge,
 * three stat cards, a 2x4 grid of quick entries, and a grouped menu. All displayed values come
 * from the shared `user` JSONObject. `renderMe` fills it from `Store` and repaints the header and
 * cards, then rebuilds the menu so its rows read the same data. `loadMe` fetches the profile from
 * the server, stores it and calls `renderMe` again. The phone-binding and identity-verification
 * bottom sheets post to the server and call `loadMe` on success, so the screen reflects the new
 * state without a manual refresh.
 */
package top.dratemex.exchange;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/** 「我的」页：头部资料 + 带图标的快速入口 + 分组菜单。 */
public class MeView extends LinearLayout {
    /**
     * Bound to the main looper so that `countdown` ticks run on the UI thread, where the TextView
     * can be changed.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Current profile as parsed JSON. It is an empty object while logged out, and every `Json.s`
     * lookup then yields an empty string. It is replaced only by `renderMe` (from `Store`) and by
     * a successful `loadMe`.
     */
    private JSONObject user = new JSONObject();
    private final AvatarView avatar;
    private final TextView nameText;
    private final TextView subText;
    private final TextView badge;
    /**
     * The three stat values are bare TextViews. Each one's label travels in its tag until
     * `cellWrap` draws it, and `renderMe` rewrites their text on every refresh.
     */
    private final TextView gridKyc;
    private final TextView gridInvite;
    private final TextView gridSafe;
    /**
     * Holds section headers and their cards. `buildMenu` empties and refills it on every render.
     */
    private final LinearLayout menuBox;
    /**
     * Set by `addSection` and appended to by `addMenuRow` and `addUidRow`. Rows therefore land in
     * whichever section was added last.
     */
    private LinearLayout cardBox;          // 当前分组的卡片容器

    /**
     * Every field that `renderMe` touches must be assigned before the call at the end, which is
     * why rendering and loading come last.
     */
    public MeView(Context ctx) {
        super(ctx);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFFFFFFF);      // 统一白色底

        ScrollView sv = new ScrollView(ctx);
        LinearLayout content = Ui.col(ctx);
        // fillViewport stretches the content to at least the screen height when the profile is
        // short, so the white background fills the screen.
        sv.setFillViewport(true);
        sv.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Height 0 with weight 1 makes the scroll view take all the height this vertical layout
        // has left.
        addView(sv, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // 头部：头像 + 昵称 + UID(可复制) + 实名徽章
        LinearLayout head = Ui.row(ctx);
        head.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFEFF1F4, 0xFFFFFFFF}));
        head.setPadding(Ui.dpI(ctx, 16), Ui.dpI(ctx, 22),
                Ui.dpI(ctx, 16), Ui.dpI(ctx, 20));
        avatar = new AvatarView(ctx);
        int av = Ui.dpI(ctx, 60);
        head.addView(avatar, new LinearLayout.LayoutParams(av, av));

        LinearLayout info = Ui.col(ctx);
        LinearLayout.LayoutParams iLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        iLp.leftMargin = Ui.dpI(ctx, 14);
        nameText = Ui.tvBold(ctx, "未登录", 18, 0xFF11161C);
        subText = Ui.tv(ctx, "点击登录 / 注册", 11.5f, 0xFF5D6673);   // UID 在这里，可点击复制
        // Reads `user` at tap time, not at build time. While logged out the uid is empty and
        // `copyText` shows its sign-in toast instead of copying.
        subText.setOnClickListener(v -> copyText(Json.s(user, "uid"), "UID 已复制"));
        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sLp.topMargin = Ui.dpI(ctx, 7);
        info.addView(nameText);
        info.addView(subText, sLp);
        head.addView(info, iLp);

        // Only the starting label. `renderMe` resets its text, color and background on every
        // refresh.
        badge = Ui.pill(ctx, L("\u672a\u5b9e\u540d", "Unverified"), 0xFFB8860B, 0x1AE2B04A, 10, 3, 8);
        head.addView(badge);

        // The header reacts only while logged out. After a successful login the callback
        // re-renders so the new profile appears.
        head.setOnClickListener(v -> {
            if (!Store.loggedIn() && MainActivity.inst != null) {
                MainActivity.inst.requireLogin(() -> renderMe());
            }
        });
        content.addView(head);

        // 统计格（点进对应功能）
        gridKyc = gridCell(ctx, "实名认证", "—");
        gridInvite = gridCell(ctx, "邀请码", "—");
        gridSafe = gridCell(ctx, "账号安全", L("正常", "Normal"));
        gridKyc.setOnClickListener(v -> showKycSheet());
        gridInvite.setOnClickListener(v -> showInvite());
        gridSafe.setOnClickListener(v -> Toast.makeText(ctx, "登录密码建议定期更换，勿与他人共享验证码", Toast.LENGTH_SHORT).show());
        LinearLayout stats = Ui.row(ctx);
        // The three cards get equal weight and 4dp side margins, so they split the row evenly with
        // 8dp gaps between them.
        for (TextView t : new TextView[] {gridKyc, gridInvite, gridSafe}) {
            LayoutParams clp = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            clp.leftMargin = clp.rightMargin = Ui.dpI(ctx, 4);
            stats.addView(cellWrap(ctx, t), clp);
        }
        LayoutParams stp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        stp.leftMargin = stp.rightMargin = Ui.dpI(ctx, 12);
        content.addView(stats, stp);
        // 快捷入口：2x4 网格，每行四格等分
        LinearLayout grid = Ui.col(ctx);
        // Index r * 4 + c numbers the cells 0 to 7 row by row. For example, r = 1 and c = 2 gives
        // 6, which selects the seventh label, glyph and action.
        for (int r = 0; r < 2; r++) {
            LinearLayout row = Ui.row(ctx);
            for (int c = 0; c < 4; c++) {
                row.addView(quickCell(ctx, r * 4 + c), new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            LinearLayout.LayoutParams rlp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only the second row gets a top margin, so the grid starts flush under the stats.
            if (r > 0) rlp.topMargin = Ui.dpI(ctx, 6);
            grid.addView(row, rlp);
        }
        LinearLayout.LayoutParams gp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gp.leftMargin = gp.rightMargin = Ui.dpI(ctx, 8);
        gp.topMargin = Ui.dpI(ctx, 10);
        content.addView(grid, gp);

        // 分组菜单
        menuBox = Ui.col(ctx);
        LinearLayout.LayoutParams mgp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mgp.topMargin = Ui.dpI(ctx, 14);
        mgp.leftMargin = mgp.rightMargin = Ui.dpI(ctx, 14);
        content.addView(menuBox, mgp);
        // Builds the menu from the empty `user` first. `renderMe` rebuilds it right after with
        // real values.
        buildMenu();

        content.setPadding(0, 0, 0, Ui.dpI(ctx, 28));

        // The cached profile from `Store` is shown at once. `loadMe` then replaces it when the
        // server answers, and does nothing while logged out.
        renderMe();
        loadMe();
    }

    // ---------- 快速入口：浅灰圆角方块 + 图标 + 字 ----------
    private View quickCell(Context ctx, int idx) {
        String[] labels = {L("\u5145\u503c", "Deposit"), L("\u63d0\u73b0", "Withdraw"), L("\u95ea\u5151", "Convert"), L("\u4f59\u5e01\u5b9d", "Yield"),
                L("\u9080\u8bf7", "Invite"), L("\u6d3b\u52a8", "Campaigns"), L("\u5ba2\u670d", "Support"), L("\u8bbe\u7f6e", "Settings")};
        LinearLayout cell = Ui.col(ctx);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(0, Ui.dpI(ctx, 6), 0, Ui.dpI(ctx, 6));
        // 浅灰方形底 + 图标
        LinearLayout box = Ui.col(ctx); box.setGravity(Gravity.CENTER);
        int box40 = Ui.dpI(ctx, 40);
        box.setBackground(Ui.round(0xFFEFF1F4, ctx, 13));
        GlyphView g = new GlyphView(ctx, idx, 0xFF11161C);
        int gd = Ui.dpI(ctx, 20);
        box.addView(g, new LayoutParams(gd, gd));
        cell.addView(box, new LayoutParams(box40, box40));
        TextView tLabel = Ui.tv(ctx, labels[idx], 11, 0xFF5D6673);
        tLabel.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.topMargin = Ui.dpI(ctx, 7);
        cell.addView(tLabel, tlp);
        // Nothing happens if no activity instance is registered. Most entries are wrapped in
        // `requireLogin`, but invite and settings run directly; invite then copes with an empty
        // code by toasting.
        cell.setOnClickListener(v -> {
            if (MainActivity.inst == null) return;
            switch (idx) {
                case GlyphView.DEPOSIT: MainActivity.inst.requireLogin(() -> new TransferSheet(getContext(), TransferSheet.MODE_DEPOSIT).show()); break;
                case GlyphView.WITHDRAW: MainActivity.inst.requireLogin(() -> new TransferSheet(getContext(), TransferSheet.MODE_WITHDRAW).show()); break;
                case GlyphView.CONVERT: MainActivity.inst.requireLogin(() -> new ConvertSheet(getContext()).show()); break;
                case GlyphView.YIELD: MainActivity.inst.requireLogin(() -> new EarnSheet(getContext()).show()); break;
                case GlyphView.INVITE: showInvite(); break;
                case GlyphView.CAMPAIGN: MainActivity.inst.requireLogin(() -> new ActivitySheet(getContext()).show()); break;
                case GlyphView.SUPPORT: MainActivity.inst.requireLogin(() -> new SupportSheet(getContext()).show()); break;
                default: openSettings(); break;
            }
        });
        Ui.press(cell);
        return cell;
    }

    /**
     * The label is stashed in the view's tag rather than shown. This means `gridCell` must run
     * before `cellWrap`, which reads the tag back.
     */
    private TextView gridCell(Context ctx, String name, String val) {
        TextView v = Ui.tvBold(ctx, val, 15.5f, 0xFF11161C);
        v.setGravity(Gravity.CENTER);
        v.setPadding(0, Ui.dpI(ctx, 8), 0, 0);
        v.setTag(name);            // 标签存在 tag 里，由 cellWrap 单独画一行
        return v;
    }

    /** 把 标签 + 值(大号) 装进一张浅灰卡片，点卡片等同点值 */
    private View cellWrap(Context ctx, TextView val) {
        LinearLayout w = Ui.col(ctx);
        w.setBackground(Ui.card(ctx, 12, 0xFFF7F8FA));     // 内卡片：灰白底
        w.setPadding(0, Ui.dpI(ctx, 14), 0, Ui.dpI(ctx, 14));
        // `String.valueOf` turns a missing tag into the text "null" instead of throwing.
        TextView n = Ui.tv(ctx, String.valueOf(val.getTag()), 10.5f, 0xFF5D6673);
        n.setGravity(Gravity.CENTER);
        n.setLetterSpacing(0.04f);
        w.addView(n);
        w.addView(val);
        w.setOnClickListener(v -> val.performClick());
        Ui.press(w);
        return w;
    }

    // ---------- 分组菜单 ----------
    private void buildMenu() {
        Context ctx = getContext();
        menuBox.removeAllViews();
        // The first `addSection` creates a fresh `cardBox`. Because `menuBox` was just emptied,
        // its header gets the small 2dp top margin.
        addSection("\u8d26\u6237\u4e0e\u5b89\u5168");
        addMenuRow("\u5b9e\u540d\u8ba4\u8bc1", kycValue(), false, this::showKycSheet);
        addMenuRow("\u624b\u673a\u53f7\u7ed1\u5b9a", phoneValue(), false, this::showPhoneSheet);
        addMenuRow("\u8d26\u53f7\u5b89\u5168", "2FA / \u8bbe\u5907 / \u5bc6\u7801", false, () -> SecuritySheet.show(ctx));
        // `addMenuRow` already routes logged-out taps through login before running this action.
        // The inner `requireLogin` runs after that.
        addMenuRow("\u8d39\u7387\u7b49\u7ea7", "VIP \u00b7 \u6210\u4ea4\u8d8a\u591a\u8d39\u7387\u8d8a\u4f4e", false, () -> {
            if (MainActivity.inst != null) MainActivity.inst.requireLogin(() -> new VipSheet(getContext()).show());
        });
        addMenuRow("\u89c2\u5bdf\u94b1\u5305", "\u53ea\u8bfb \u00b7 \u586b\u516c\u5f00\u5730\u5740", false, () -> {
            if (MainActivity.inst != null) MainActivity.inst.requireLogin(() -> new WatchSheet(getContext()).show());
        });
        addSection("\u66f4\u591a\u670d\u52a1");
        addMenuRow("\u7ad9\u5185\u8f6c\u8d26", "\u6309\u7528\u6237\u53f7\u8f6c", false, () -> WalletSheet.showTransfer(ctx));
        addMenuRow("\u7b7e\u5230\u4e0e\u4efb\u52a1", "\u6bcf\u65e5\u7b7e\u5230\u9886 USDT \u00b7 \u5468\u4ea4\u6613\u8d5b", false, () -> {
            if (MainActivity.inst != null) MainActivity.inst.requireLogin(() -> new GrowthSheet(getContext()).show());
        });
        addMenuRow("\u516c\u544a",     "\u5e73\u53f0\u901a\u77e5",   false, () -> new AnnouncementSheet(getContext()).show());
        addUidRow();                  // UID + 复制按钮
    }

    /**
     * Each call adds a header and starts a new card. All rows added afterwards go into that card
     * until the next section. The top margin is 20dp when something already precedes it, and 2dp
     * for the first section.
     */
    private void addSection(String title) {
        Context ctx = getContext();
        TextView h = Ui.tv(ctx, title, 11.5f, 0xFF8F98A3);
        h.setTypeface(Ui.FONT_BOLD);
        h.setLetterSpacing(0.08f);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.topMargin = Ui.dpI(ctx, menuBox.getChildCount() > 0 ? 20 : 2);
        hp.bottomMargin = Ui.dpI(ctx, 8);
        hp.leftMargin = Ui.dpI(ctx, 4);
        menuBox.addView(h, hp);
        cardBox = new LinearLayout(ctx);
        cardBox.setOrientation(VERTICAL);
        cardBox.setBackground(Ui.card(ctx));
        // Clips child rows to the card background's outline, so the row press effects stay inside
        // its shape.
        cardBox.setClipToOutline(true);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        menuBox.addView(cardBox, cp);
    }

    /**
     * The activity does the picking and returns the image as a data URL string. Success goes
     * straight to upload; failure only shows the message.
     */
    private void pickAvatar() {
        Context ctx = getContext();
        if (MainActivity.inst == null) return;
        MainActivity.inst.pickAvatar(new MainActivity.AvatarSink() {
            @Override public void onBase64(String dataUrl) { uploadAvatar(dataUrl); }
            @Override public void onError(String msg) { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show(); }
        });
    }

    /** 打开设置弹层，点完回调到对应功能。 */
    private void openSettings() {
        Context ctx = getContext();
        String uid = Json.s(user, "uid");
        new SettingsSheet(ctx, uid, new SettingsSheet.Actions() {
            @Override public void onChangeAvatar() { pickAvatar(); }
            @Override public void onColdWallet() { WalletSheet.showAddresses(ctx); }
            @Override public void onPriceAlert() {
                if (MainActivity.inst != null) MainActivity.inst.requireLogin(() -> new AlertSheet(ctx).show());
            }
            @Override public void onCheckUpdate() {
                if (MainActivity.inst != null) MainActivity.inst.checkUpdateManually();
            }
            @Override public void onAbout() {
                Toast.makeText(ctx, "drateMex \u73b0\u8d27\u4ea4\u6613 \u00b7 \u539f\u751f\u5ba2\u6237\u7aef v" + Updater.selfVersionName(ctx), Toast.LENGTH_SHORT).show();
            }
            @Override public void onCopyUid(String uid) { copyText(uid, "UID \u5df2\u590d\u5236"); }
            @Override public void onLogout() { confirmLogout(); }
            // Preference changes take effect only by recreating the whole activity. This view is
            // rebuilt along with it.
            @Override public void onPrefsChanged() {
                // 偏好变更后重建 Activity 生效
                if (MainActivity.inst != null) MainActivity.inst.recreate();
            }
        }).show();
    }

    /**
     * Rows are 56dp high and separated by hairlines. A hairline is inserted only when the card
     * already has a row, so none appears above the first. `destructive` paints the title red and
     * drops the chevron.
     */
    private void addMenuRow(String title, String value, boolean destructive, Runnable onClick) {
        Context ctx = getContext();
        // Guards the case where no section was added yet by opening an untitled one.
        if (cardBox == null) addSection("");
        if (cardBox.getChildCount() > 0) cardBox.addView(Ui.hairline(ctx));
        LinearLayout row = Ui.row(ctx);
        row.setPadding(Ui.dpI(ctx, 16), 0, Ui.dpI(ctx, 16), 0);
        TextView t = Ui.tvBold(ctx, title, 15, destructive ? 0xFFF6465D : 0xFF11161C);
        Ui.ellipsize(t);                 // 标题过长截断，不挤压右侧箭头
        row.addView(t, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (!destructive) {
            View chev = Ui.chevron(ctx, 0xFF8F98A3, 14);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dpI(ctx, 14), Ui.dpI(ctx, 14));
            lp.leftMargin = Ui.dpI(ctx, 8);
            row.addView(chev, lp);
        }
        // While logged out, a tap first asks for login. After login the screen re-renders with the
        // new profile and then the row's action runs, so the user lands where they tapped.
        row.setOnClickListener(v -> {
            if (!Store.loggedIn()) {
                if (MainActivity.inst != null) MainActivity.inst.requireLogin(() -> { renderMe(); onClick.run(); });
                return;
            }
            onClick.run();
        });
        Ui.press(row);
        cardBox.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 56)));
    }

    /**
     * The UID shown is read when the menu is built. The copy button and the row tap read `user`
     * again at click time.
     */
    private void addUidRow() {
        Context ctx = getContext();
        if (cardBox == null) addSection("");
        if (cardBox.getChildCount() > 0) cardBox.addView(Ui.hairline(ctx));
        String uid = Json.s(user, "uid");
        LinearLayout row = Ui.row(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dpI(ctx, 16), 0, Ui.dpI(ctx, 16), 0);
        TextView t = Ui.tvBold(ctx, "\u6211\u7684 UID", 15, 0xFF11161C);
        Ui.ellipsize(t);
        row.addView(t, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // An empty uid, which is the logged-out case, shows a placeholder label instead.
        TextView val = Ui.tvNum(ctx, uid.isEmpty() ? "\u672a\u767b\u5f55" : uid, 12.5f, 0xFF5D6673);
        row.addView(val);
        TextView cp = Ui.tvBold(ctx, "\u590d\u5236", 11, 0xFFFFFFFF);
        cp.setGravity(Gravity.CENTER);
        cp.setBackground(Ui.round(0xFF11161C, ctx, 6));
        cp.setPadding(Ui.dpI(ctx, 10), Ui.dpI(ctx, 5), Ui.dpI(ctx, 10), Ui.dpI(ctx, 5));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = Ui.dpI(ctx, 10);
        // The button has its own listener, so it skips the row's login gate. `copyText` still
        // refuses an empty uid.
        cp.setOnClickListener(v -> copyText(Json.s(user, "uid"), "UID \u5df2\u590d\u5236"));
        row.addView(cp, lp);
        LinearLayout.LayoutParams chlp = new LinearLayout.LayoutParams(Ui.dpI(ctx, 14), Ui.dpI(ctx, 14));
        chlp.leftMargin = Ui.dpI(ctx, 8);
        row.addView(Ui.chevron(ctx, 0xFF8F98A3, 14), chlp);
        row.setOnClickListener(v -> {
            // Logged-out taps go to login and only re-render. Copying happens on the next tap,
            // once a uid exists.
            if (!Store.loggedIn()) { if (MainActivity.inst != null) MainActivity.inst.requireLogin(() -> renderMe()); return; }
            copyText(Json.s(user, "uid"), "UID \u5df2\u590d\u5236");
        });
        Ui.press(row);
        cardBox.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 56)));
    }

    /**
     * A null or empty text only shows the sign-in toast and leaves the clipboard untouched. If the
     * clipboard service is missing, the confirmation toast still appears.
     */
    private void copyText(String text, String msg) {
        Context ctx = getContext();
        if (text == null || text.isEmpty()) { Toast.makeText(ctx, "请先登录后再复制 UID", Toast.LENGTH_SHORT).show(); return; }
        ClipboardManager cm = (ClipboardManager)
                ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("drateMex-uid", text));
        Toast.makeText(ctx, msg + "：" + text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the Chinese or English string according to `I18n.t` for this view's context.
     */
    private String L(String zh, String en) { return I18n.t(getContext(), zh, en); }

    /**
     * Returns "Not bound" for an empty phone. Otherwise it appends a verified suffix only when
     * `phoneVerified` is true. For example, phone "123" with `phoneVerified` true gives "123
     * verified" in English.
     */
    private String phoneValue() {
        String p = Json.s(user, "phone");
        if (p.isEmpty()) return L("未绑定", "Not bound");
        boolean v = user.optBoolean("phoneVerified", false);
        return p + (v ? L(" 已验证", " verified") : "");
    }

    /**
     * An empty status or "none" maps to unverified, and "pending" maps to under review. Any other
     * non-empty status is shown as verified.
     */
    private String kycValue() {
        String s = Json.s(user, "kycStatus");
        if (s.isEmpty() || "none".equals(s)) return L("未认证", "Unverified");
        if ("pending".equals(s)) return L("审核中", "Under review");
        return L("已认证", "Verified");
    }

    /** 按登录状态刷新头部 + 统计格 */
    public void renderMe() {
        Context ctx = getContext();
        if (!Store.loggedIn()) {
            user = new JSONObject();
            avatar.setBitmap(null);
            nameText.setText(L("\u672a\u767b\u5f55", "Not signed in"));
            subText.setText(L("\u70b9\u51fb\u767b\u5f55 / \u6ce8\u518c", "Tap to sign in / sign up"));
            badge.setText(L("\u672a\u5b9e\u540d", "Unverified"));
            // All three cards show a dash while logged out, including the safety card that reads
            // "Normal" when signed in.
            gridKyc.setText("—"); gridInvite.setText("—"); gridSafe.setText("—");
            // The menu is rebuilt as well, so its rows drop the previous user's UID and statuses.
            buildMenu();                            // 未登录也重建，UID 显示"未登录"
            return;
        }
        String s = Store.userJson();
        // A missing or unparsable stored profile leaves the previous `user` in place rather than
        // clearing it.
        if (s != null && !s.isEmpty()) { try { user = new JSONObject(s); } catch (Exception ignored) { } }
        String nick = Json.s(user, "nickname");
        String email = Json.s(user, "email");
        // The name falls back to the part of the email before the first "@", then to a generic
        // "User" label when there is no email either.
        if (nick.isEmpty()) nick = email.isEmpty() ? L("\u7528\u6237", "User") : email.split("@")[0];
        nameText.setText(nick);
        subText.setText("UID " + Json.s(user, "uid") + (email.isEmpty() ? "" : " · " + email));
        String kyc = Json.s(user, "kycStatus");
        // "Verified" here means any non-empty status other than "none", so "pending" also gets the
        // green color below while its text says under review.
        boolean verified = !kyc.isEmpty() && !"none".equals(kyc);
        badge.setText("pending".equals(kyc) ? L("审核中", "Under review") : (verified ? L("已实名", "Verified") : L("未实名", "Unverified")));
        badge.setTextColor(verified ? 0xFF16C784 : 0xFFB8860B);
        // `Ui.alpha` with 26 gives a faint tint of the same green or amber as the text, used as
        // the pill background.
        badge.setBackground(Ui.round(Ui.alpha(verified ? 0xFF16C784 : 0xFFB8860B, 26), ctx, 4));
        gridKyc.setText(kycValue());
        gridKyc.setTextColor(verified ? 0xFF16C784 : 0xFF11161C);
        String inv = Json.s(user, "inviteCode");
        gridInvite.setText(inv.isEmpty() ? "—" : inv);
        gridSafe.setText(L("\u6b63\u5e38", "Normal"));
        String av = Json.s(user, "avatarUrl");
        // The avatar loads asynchronously and `setBitmap` is the callback. An empty URL clears any
        // earlier image at once.
        if (!av.isEmpty()) ImageLoader.load(av, avatar::setBitmap);
        else avatar.setBitmap(null);
        // Rebuilt last so the menu rows read the `user` just parsed above.
        buildMenu();
    }

    /**
     * Nothing is requested while logged out. A non-empty reply is saved to `Store` before
     * `renderMe`, because `renderMe` re-reads the profile from `Store`.
     */
    private void loadMe() {
        if (!Store.loggedIn()) return;
        Http.get("/api/auth/me", new Http.Cb() {
            @Override public void ok(Object data) {
                JSONObject res = Json.obj(data);
                // An empty reply is ignored, so the cached profile stays on screen.
                if (res.length() == 0) return;
                user = res;
                Store.setUserJson(res.toString());
                renderMe();
            }
            @Override public void err(String code, String message, int httpStatus) {
                // Only an auth failure, either the `UNAUTHORIZED` code or HTTP 401, clears the
                // token and cached profile and switches the screen to logged out. Other errors are
                // ignored.
                if ("UNAUTHORIZED".equals(code) || httpStatus == 401) {
                    Store.setToken(""); Store.setUserJson(""); renderMe();
                }
            }
        });
    }

    /**
     * Sends the picked image as `{"dataUrl": ...}`. On success `loadMe` fetches the profile again,
     * which carries the new `avatarUrl`.
     */
    private void uploadAvatar(String dataUrl) {
        JSONObject body = new JSONObject();
        try { body.put("dataUrl", dataUrl); } catch (Exception ignored) { }
        Http.post("/api/account/avatar", body, new Http.Cb() {
            @Override public void ok(Object d) { Toast.makeText(getContext(), "头像已更新", Toast.LENGTH_SHORT).show(); loadMe(); }
            @Override public void err(String code, String m, int s) { Toast.makeText(getContext(), m, Toast.LENGTH_LONG).show(); }
        });
    }

    /**
     * After confirmation the activity logs out, and then `renderMe` repaints this view in the
     * logged-out state.
     */
    private void confirmLogout() {
        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setTitle("\u9000\u51fa\u767b\u5f55");
        b.setMessage("\u786e\u5b9a\u8981\u9000\u51fa\u5f53\u524d\u8d26\u53f7\u5417\uff1f");
        b.setPositiveButton("\u9000\u51fa", (d, w) -> { if (MainActivity.inst != null) MainActivity.inst.logout(); renderMe(); });
        b.setNegativeButton("\u53d6\u6d88", null);
        b.show();
    }

    /**
     * With no invite code, which is also the logged-out case, this only toasts. Otherwise it shows
     * the code in a plain dialog.
     */
    private void showInvite() {
        String code = Json.s(user, "inviteCode");
        if (code.isEmpty()) { Toast.makeText(getContext(), "\u6682\u65e0\u9080\u8bf7\u7801", Toast.LENGTH_SHORT).show(); return; }
        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setTitle("我的邀请码");
        b.setMessage(code + "\n\n好友注册时填写此码，可统计邀请关系。");
        b.setPositiveButton("知道了", null);
        b.show();
    }

    // ---------- 绑定手机号（底部弹层） ----------
    private void showPhoneSheet() {
        Context ctx = getContext();
        Dialog d = new Dialog(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0));
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT; lp.gravity = Gravity.BOTTOM; w.setAttributes(lp);
        }
        LinearLayout root = Ui.col(ctx);
        root.setBackground(Ui.card(ctx, 16, 0xFFF7F8FA));
        root.setPadding(Ui.dpI(ctx, 16), Ui.dpI(ctx, 16), Ui.dpI(ctx, 16), Ui.dpI(ctx, 20));

        LinearLayout head = Ui.row(ctx);
        head.addView(Ui.tvBold(ctx, "绑定手机号", 15, 0xFF11161C), new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView x = Ui.tv(ctx, "×", 20, 0xFF8F98A3);
        x.setOnClickListener(v -> d.dismiss());
        head.addView(x);
        root.addView(head);

        TextView hint = Ui.tv(ctx, "验证码发送到你的注册邮箱；未配置邮件通道时，可由管理员在后台「邮件发件箱」取出。", 11, 0xFF8F98A3);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hlp.topMargin = Ui.dpI(ctx, 8); hint.setLineSpacing(Ui.dp(ctx, 3), 1);
        root.addView(hint, hlp);

        EditText phone = Ui.input(ctx, "手机号", 13);
        phone.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        phone.setBackground(Ui.stroke(0xFFEFF1F4, 0x0A000000, ctx, 10, 0.5f));
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        plp.topMargin = Ui.dpI(ctx, 14);
        root.addView(phone, plp);

        LinearLayout codeRow = Ui.row(ctx);
        LinearLayout.LayoutParams crlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        crlp.topMargin = Ui.dpI(ctx, 10);
        EditText code = Ui.input(ctx, "6 位验证码", 13);
        code.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        code.setBackground(Ui.stroke(0xFFEFF1F4, 0x0A000000, ctx, 10, 0.5f));
        codeRow.addView(code, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView send = Ui.tvBold(ctx, "获取验证码", 12, 0xFF16C784);
        send.setGravity(Gravity.CENTER);
        send.setBackground(Ui.stroke(0, 0xFF16C784, ctx, 6, 1));
        send.setPadding(Ui.dpI(ctx, 10), Ui.dpI(ctx, 10), Ui.dpI(ctx, 10), Ui.dpI(ctx, 10));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.leftMargin = Ui.dpI(ctx, 8);
        codeRow.addView(send, slp);
        root.addView(codeRow, crlp);
        // The button is disabled before the request so repeated taps cannot send several codes. It
        // is re-enabled on error right away, and on success only when the countdown ends.
        send.setOnClickListener(v -> {
            send.setEnabled(false); send.setAlpha(0.6f);
            Http.post("/api/account/phone/code", new JSONObject(), new Http.Cb() {
                // Starts a 60-second lockout during which the button shows the remaining seconds.
                @Override public void ok(Object data) { Toast.makeText(ctx, "验证码已发送", Toast.LENGTH_SHORT).show(); countdown(send, 60); }
                @Override public void err(String code2, String message, int httpStatus) {
                    send.setEnabled(true); send.setAlpha(1f);
                    Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
                }
            });
        });

        TextView ok = Ui.button(ctx, "确认绑定", 0xFF11161C, 0xFFFFFFFF, 44, 14);
        LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 44));
        olp.topMargin = Ui.dpI(ctx, 16);
        root.addView(ok, olp);
        ok.setOnClickListener(v -> {
            String p = phone.getText().toString().trim();
            String c = code.getText().toString().trim();
            // The phone must be exactly 11 digits, starting with 1 and then a digit from 3 to 9.
            // For example, a number starting "15" followed by nine digits passes, while one
            // starting "12" is rejected.
            if (!p.matches("^1[3-9]\\d{9}$")) { Toast.makeText(ctx, "请输入 11 位手机号", Toast.LENGTH_SHORT).show(); return; }
            // Any trimmed code of 4 or more characters is accepted here. The server decides
            // whether it is valid.
            if (c.length() < 4) { Toast.makeText(ctx, "请输入验证码", Toast.LENGTH_SHORT).show(); return; }
            JSONObject body = new JSONObject();
            try { body.put("phone", p).put("code", c); } catch (Exception ignored) { }
            // Disabled to block double submission. It is re-enabled only on error; success closes
            // the sheet and reloads the profile so the phone row updates.
            ok.setEnabled(false);
            Http.post("/api/account/phone/bind", body, new Http.Cb() {
                @Override public void ok(Object data) { Toast.makeText(ctx, "手机号绑定成功", Toast.LENGTH_SHORT).show(); d.dismiss(); loadMe(); }
                @Override public void err(String code2, String message, int httpStatus) {
                    ok.setEnabled(true); Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
                }
            });
        });

        d.setContentView(root); d.show();
    }

    /**
     * Shows "Ns" and re-posts itself every 1000ms with one second less. From 60 it shows 60s, 59s
     * and so on down to 1s. At 0 it re-enables the button and restores its label.
     */
    private void countdown(TextView t, int left) {
        if (left <= 0) { t.setEnabled(true); t.setAlpha(1f); t.setText("获取验证码"); return; }
        t.setText(left + "s");
        mainHandler.postDelayed(() -> countdown(t, left - 1), 1000);
    }

    // ---------- 实名认证（底部弹层） ----------
    private void showKycSheet() {
        Context ctx = getContext();
        Dialog d = new Dialog(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0));
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT; lp.gravity = Gravity.BOTTOM; w.setAttributes(lp);
        }
        LinearLayout root = Ui.col(ctx);
        root.setBackground(Ui.card(ctx, 16, 0xFFF7F8FA));
        root.setPadding(Ui.dpI(ctx, 16), Ui.dpI(ctx, 16), Ui.dpI(ctx, 16), Ui.dpI(ctx, 20));

        LinearLayout head = Ui.row(ctx);
        head.addView(Ui.tvBold(ctx, "实名认证", 15, 0xFF11161C), new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView x = Ui.tv(ctx, "×", 20, 0xFF8F98A3);
        x.setOnClickListener(v -> d.dismiss());
        head.addView(x);
        root.addView(head);

        TextView hint = Ui.tv(ctx, "仅在提现时需要实名。姓名与证件号请与本人一致，提交后不可修改。", 11, 0xFF8F98A3);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hlp.topMargin = Ui.dpI(ctx, 8); hint.setLineSpacing(Ui.dp(ctx, 3), 1);
        root.addView(hint, hlp);

        EditText realName = Ui.input(ctx, "真实姓名", 13);
        realName.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        realName.setBackground(Ui.stroke(0xFFEFF1F4, 0x0A000000, ctx, 10, 0.5f));
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nlp.topMargin = Ui.dpI(ctx, 14);
        root.addView(realName, nlp);

        EditText idNumber = Ui.input(ctx, "身份证号", 13);
        idNumber.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        idNumber.setBackground(Ui.stroke(0xFFEFF1F4, 0x0A000000, ctx, 10, 0.5f));
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ilp.topMargin = Ui.dpI(ctx, 10);
        root.addView(idNumber, ilp);

        TextView ok = Ui.button(ctx, "提交认证", 0xFF11161C, 0xFFFFFFFF, 44, 14);
        LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 44));
        olp.topMargin = Ui.dpI(ctx, 16);
        root.addView(ok, olp);
        ok.setOnClickListener(v -> {
            String n = realName.getText().toString().trim();
            String idNo = idNumber.getText().toString().trim();
            // Only length is checked: at least 2 characters for the name and 6 for the ID number
            // after trimming. Format checking is left to the server.
            if (n.length() < 2) { Toast.makeText(ctx, "请填写真实姓名", Toast.LENGTH_SHORT).show(); return; }
            if (idNo.length() < 6) { Toast.makeText(ctx, "请填写证件号码", Toast.LENGTH_SHORT).show(); return; }
            JSONObject body = new JSONObject();
            try { body.put("realName", n).put("idNumber", idNo); } catch (Exception ignored) { }
            // Disabled while the request is in flight and re-enabled only on error. On success
            // `loadMe` picks up the new status for the badge and the verification card.
            ok.setEnabled(false);
            Http.post("/api/kyc", body, new Http.Cb() {
                @Override public void ok(Object data) { Toast.makeText(ctx, "实名信息已提交", Toast.LENGTH_SHORT).show(); d.dismiss(); loadMe(); }
                @Override public void err(String code2, String message, int httpStatus) {
                    ok.setEnabled(true); Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
                }
            });
        });

        d.setContentView(root); d.show();
    }
}
