/*
 * Builds a bottom-anchored settings dialog covering 80% of the screen height, with a title bar
 * holding a close button above a scrolling list of rows. Each row shows a title, an optional grey
 * value and a chevron; tapping it closes the sheet and then runs its callback. Most rows call
 * straight into the caller's Actions, while the language and pricing rows open a single-choice
 * picker that saves the choice through Prefs and then calls onPrefsChanged. The constructor must
 * create listBox before any addRow call, because addRow adds its views there.
 */
package top.dratemex.exchange;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 「我的」底部设置面板：头像 / 语言 / 计价 / 冷钱包 / 价格提醒 /
 *  检查更新 / 关于 / UID / 退出登录。点击一行时先关闭自己再回调。 */
public class SettingsSheet extends Dialog {

    public interface Actions {
        void onChangeAvatar();
        void onColdWallet();
        void onPriceAlert();
        void onCheckUpdate();
        void onAbout();
        void onCopyUid(String uid);
        void onLogout();
        void onPrefsChanged();   // 语言 / 计价 变了
    }

    private final Actions actions;
    private final LinearLayout listBox;

    public SettingsSheet(Context ctx, String uid, Actions actions) {
        super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        this.actions = actions;
        Window w = getWindow();
        if (w != null) {
            // A transparent window background lets the rounded corners of the card drawn on root
            // show through.
            w.setBackgroundDrawable(new ColorDrawable(0));
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            // The height is a fraction of the display, so a 2400 px tall screen gives a 1920 px
            // sheet.
            lp.height = (int) (ctx.getResources().getDisplayMetrics().heightPixels * 0.80f);
            lp.gravity = Gravity.BOTTOM;
            w.setAttributes(lp);
        }

        LinearLayout root = Ui.col(ctx);
        root.setBackground(Ui.card(ctx, 16, 0xFFF7F8FA));
        root.setPadding(Ui.dpI(ctx, 14), Ui.dpI(ctx, 12), Ui.dpI(ctx, 14), Ui.dpI(ctx, 12));

        // 顶栏：标题 + 关闭
        LinearLayout head = Ui.row(ctx);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.tvBold(ctx, "设置", 15, 0xFF11161C));
        View sp = new View(ctx);
        // This zero-width, weight-1 spacer takes the free width and pushes the close button to the
        // right edge.
        head.addView(sp, new LinearLayout.LayoutParams(0, 1, 1));
        TextView close = Ui.tv(ctx, "×", 20, 0xFF8F98A3);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> dismiss());
        int closeSize = Ui.dpI(ctx, 40);
        head.addView(close, new LinearLayout.LayoutParams(closeSize, closeSize));
        root.addView(head);

        // 分组列表
        ScrollView sv = new ScrollView(ctx);
        listBox = Ui.col(ctx);
        listBox.setBackground(Ui.round(0xFFF7F8FA, ctx, 10));
        listBox.setPadding(0, Ui.dpI(ctx, 2), 0, Ui.dpI(ctx, 2));
        // Zero height with weight 1 makes the ScrollView fill whatever height the header leaves.
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        sl.topMargin = Ui.dpI(ctx, 10);
        // The list wraps its rows so the ScrollView has something taller than itself to scroll.
        sv.addView(listBox, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(sv, sl);

        String ver = "v" + Updater.selfVersionName(ctx);
        // A null uid becomes empty, so the row can show the not-signed-in label and the copy
        // callback receives "" rather than null.
        String myUid = uid == null ? "" : uid;
        addRow("更换头像", "", false, actions::onChangeAvatar);
        addRow("语言", langLabel(), false, this::pickLang);
        addRow("计价货币", Prefs.fiat(ctx), false, this::pickFiat);
        addRow("冷钱包地址", "绑定 / 管理", false, actions::onColdWallet);
        addRow("价格提醒", "到价推送", false, actions::onPriceAlert);
        addRow("检查更新", ver, false, actions::onCheckUpdate);
        addRow("关于 drateMex", I18n.t(ctx, "现货交易 · ", "Spot trading · ") + ver, false, actions::onAbout);
        addRow("我的 UID", myUid.isEmpty() ? I18n.t(ctx, "未登录", "Not signed in") : myUid, false, () -> actions.onCopyUid(myUid));
        addRow("退出登录", "", true, actions::onLogout);

        setContentView(root);
    }

    /**
     * Any stored value other than "en", including none, is labelled as Simplified Chinese.
     */
    private String langLabel() { return "en".equals(Prefs.lang(getContext())) ? "English" : "简体中文"; }

    private void pickLang() {
        Context c = getContext();
        String[] labels = {"简体中文", "English"};
        // The checked index must match the order of labels: 0 is Chinese, 1 is English.
        int checked = "en".equals(Prefs.lang(c)) ? 1 : 0;
        new AlertDialog.Builder(c)
                .setTitle(I18n.tr(c, "语言"))
                .setSingleChoiceItems(labels, checked, (d, which) -> {
                    Prefs.setLang(c, which == 1 ? "en" : "zh");
                    // The language is saved and I18n.reset runs before the picker closes and the
                    // caller is notified.
                    I18n.reset();
                    d.dismiss();
                    // The row tap already closed the sheet before this picker opened, so the
                    // isShowing check avoids a second dismiss.
                    if (isShowing()) dismiss();
                    actions.onPrefsChanged();
                })
                .show();
    }

    private void pickFiat() {
        Context c = getContext();
        String[] codes = {"USDT", "USD", "CNY", "HKD"};
        String cur = Prefs.fiat(c);
        int checked = 0;
        // A stored code that is not in the list leaves USDT (index 0) checked; "HKD", for example,
        // selects index 3.
        for (int i = 0; i < codes.length; i++) if (codes[i].equals(cur)) checked = i;
        new AlertDialog.Builder(c)
                .setTitle(I18n.tr(c, "计价货币"))
                .setSingleChoiceItems(codes, checked, (d, which) -> {
                    Prefs.setFiat(c, codes[which]);
                    d.dismiss();
                    if (isShowing()) dismiss();
                    actions.onPrefsChanged();
                })
                .show();
    }

    private void addRow(String title, String value, boolean danger, Runnable action) {
        Context ctx = getContext();
        // Dividers go only between rows: the first row gets none, and each later one gets a 0.5 dp
        // line inset 14 dp on the left.
        if (listBox.getChildCount() > 0) {
            View div = new View(ctx);
            div.setBackgroundColor(0x0F000000);
            LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 0.5f));
            dl.leftMargin = Ui.dpI(ctx, 14);
            listBox.addView(div, dl);
        }
        LinearLayout r = Ui.row(ctx);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(Ui.dpI(ctx, 14), Ui.dpI(ctx, 15), Ui.dpI(ctx, 14), Ui.dpI(ctx, 15));
        r.addView(Ui.tv(ctx, title, 13.5f, danger ? 0xFFF6465D : 0xFF11161C),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // A null or empty value leaves out both the value text and its 6 dp spacer.
        if (value != null && !value.isEmpty()) {
            r.addView(Ui.tv(ctx, value, 12, 0xFF8F98A3));
            r.addView(Ui.hSpace(ctx, 6));
        }
        // Danger rows, such as logout, get a red title and no chevron.
        if (!danger) r.addView(Ui.tv(ctx, "›", 15, 0xFF8F98A3));
        // The sheet closes before the action runs, so any dialog the action opens appears after
        // the sheet is gone.
        r.setOnClickListener(v -> { dismiss(); action.run(); });
        listBox.addView(r);
    }
}
