/*
 * Shows a bottom sheet dialog listing activities and the user's reward entries, loading both from
 * the server in two chained requests. The constructor builds the fixed frame and calls refresh,
 * which fetches the activity list; on success render rebuilds the scrollable body with standing
 * cards, promo cards and an empty mineBox placeholder, then loadMine fetches reward entries into
 * that box and updates the header total. Joining a promo posts the id and on success reruns
 * refresh, so the whole body is rebuilt. Fields body, totalChip and mineBox are the view handles
 * these callbacks write into.
 */
package top.dratemex.exchange;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Activity Center + My Rewards. */
public class ActivitySheet extends Dialog {

    /**
     * Shared by every sheet; two fixed decimals with grouping, so 1234.5 formats as 1,234.50.
     */
    private static final DecimalFormat MONEY = new DecimalFormat("#,##0.00");
    private static final SimpleDateFormat TIME = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);

    /**
     * Scrollable container that refresh and render clear and refill; built once in the
     * constructor.
     */
    private final LinearLayout body;
    /**
     * Header label for the cumulative reward total; set by renderMine and left blank when the
     * total is not positive.
     */
    private TextView totalChip;
    /**
     * Box inside body that receives the reward list; null between refresh and render, and stays
     * null if the activity response is not an object.
     */
    private LinearLayout mineBox;

    /**
     * Window attributes are applied before content is set: full width, 86% of screen height,
     * pinned to the bottom.
     */
    public ActivitySheet(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        Window w = getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0));
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.86f);
            lp.gravity = Gravity.BOTTOM;
            w.setAttributes(lp);
        }

        LinearLayout root = Ui.col(context);
        root.setBackground(Ui.card(context, 16, -526086));
        root.setPadding(Ui.dpI(context, 14), Ui.dpI(context, 12),
                Ui.dpI(context, 14), Ui.dpI(context, 10));

        LinearLayout top = Ui.row(context);
        top.addView(Ui.tvBold(context, "活动中心", 15, -15657444));
        totalChip = Ui.tv(context, "", 10.5f, -4684277);
        totalChip.setPadding(Ui.dpI(context, 10), 0, Ui.dpI(context, 8), 0);
        // Zero width with weight 1 lets the total chip take the free space, pushing the close
        // button to the right edge.
        top.addView(totalChip, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView close = Ui.tv(context, "×", 20, -7366493);
        close.setPadding(Ui.dpI(context, 14), 0, 0, 0);
        close.setOnClickListener(v -> dismiss());
        top.addView(close);
        root.addView(top, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        body = Ui.col(context);
        ScrollView sv = new ScrollView(context);
        sv.addView(body, new android.widget.FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 makes the scroll view fill what remains below the header
        // inside the fixed-height window.
        LinearLayout.LayoutParams svLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        svLp.topMargin = Ui.dpI(context, 8);
        root.addView(sv, svLp);

        setContentView(root);
        // Loading starts as soon as the dialog is built, before show is called.
        refresh();
    }

    private static String money(double v) { return MONEY.format(v); }

    /**
     * Turns an end time in epoch milliseconds into a countdown; zero or negative means no end. For
     * 90 minutes left, diff is 5,400,000, days is 0, hours is 1, giving one hour.
     */
    private static String leftText(long endAt) {
        if (endAt <= 0) return "长期有效";
        long diff = endAt - System.currentTimeMillis();
        if (diff <= 0) return "已结束";
        long days = diff / 86400000L;
        if (days >= 1) return "剩 " + days + " 天";
        long hrs = diff / 3600000L;
        if (hrs >= 1) return "剩 " + hrs + " 小时";
        // Under one minute still shows 1 minute, so a live activity never reads 0 minutes.
        return "剩 " + Math.max(1, diff / 60000L) + " 分钟";
    }

    /**
     * Builds a start to end range; a non-positive start reads as immediate and a non-positive end
     * as long term, and both non-positive collapse to one label.
     */
    private static String window(long startAt, long endAt) {
        if (startAt <= 0 && endAt <= 0) return "长期活动";
        String s = startAt <= 0 ? "立即" : TIME.format(new Date(startAt));
        String e = endAt <= 0 ? "长期" : TIME.format(new Date(endAt));
        return s + " → " + e;
    }

    /**
     * Resets the body to a loading placeholder and clears mineBox so a late reward response has no
     * stale box to fill.
     */
    private void refresh() {
        final Context ctx = getContext();
        body.removeAllViews();
        body.addView(Ui.empty(ctx, "加载中…"));
        mineBox = null;
        Http.get("/api/activities", new Http.Cb() {
            @Override public void ok(Object data) {
                // A non-object payload leaves the body empty, and loadMine still runs so the
                // header total can update.
                if (data instanceof JSONObject) render((JSONObject) data);
                else body.removeAllViews();
                // Called only after render so mineBox exists when the reward response arrives; the
                // error path below never loads rewards.
                loadMine();
            }

            // Replaces the loading placeholder with the server message.
            @Override public void err(String c, String m, int s) {
                body.removeAllViews();
                body.addView(Ui.empty(ctx, m));
            }
        });
    }

    /**
     * Rebuilds the body in fixed order: standing activities, limited promos, then the reward
     * section header and its box.
     */
    private void render(JSONObject d) {
        Context c = getContext();
        body.removeAllViews();

        // The standing section, header included, is left out entirely when the array is missing or
        // empty.
        JSONArray builtin = d.optJSONArray("builtin");
        if (builtin != null && builtin.length() > 0) {
            body.addView(Ui.tvBold(c, "常驻活动", 12, -15657444));
            body.addView(Ui.tv(c, "每天可参与，奖励自动入账", 9.5f, -7366493),
                    margin(c, 2));
            for (int i = 0; i < builtin.length(); i++) {
                JSONObject b = builtin.optJSONObject(i);
                if (b == null) continue;
                body.addView(builtinCard(c, b), margin(c, 8));
            }
        }

        JSONArray promos = d.optJSONArray("promos");
        LinearLayout.LayoutParams mt16 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mt16.topMargin = Ui.dpI(c, 16);
        // Unlike the standing section, the promo header is always shown, with a fallback hint when
        // there are no promos.
        body.addView(Ui.tvBold(c, "限时活动", 12, -15657444), mt16);
        if (promos == null || promos.length() == 0) {
            body.addView(Ui.empty(c, "暂时没有限时活动，先做常驻任务，奖励一样到账"), margin(c, 8));
        } else {
            for (int i = 0; i < promos.length(); i++) {
                JSONObject p = promos.optJSONObject(i);
                // Non-object entries are skipped rather than failing the whole list.
                if (p == null) continue;
                body.addView(promoCard(c, p), margin(c, 8));
            }
        }

        LinearLayout.LayoutParams mt18 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mt18.topMargin = Ui.dpI(c, 18);
        body.addView(Ui.tvBold(c, "我的奖励", 12, -15657444), mt18);
        // Created fresh on each render; loadMine later swaps its loading text for the entries.
        mineBox = Ui.col(c);
        LinearLayout.LayoutParams mineLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mineLp.topMargin = Ui.dpI(c, 8);
        body.addView(mineBox, mineLp);
        mineBox.addView(Ui.empty(c, "加载中…"));
    }

    /**
     * Full-width, wrap-height params with only a top margin in dp; a new instance per call, since
     * params are not shared between views.
     */
    private LinearLayout.LayoutParams margin(Context c, int dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dpI(c, dp);
        return lp;
    }

    /**
     * Standing activity card; the badge, reward and call-to-action lines appear only when their
     * fields are non-empty.
     */
    private LinearLayout builtinCard(Context c, JSONObject b) {
        LinearLayout card = Ui.col(c);
        card.setBackground(Ui.stroke(-1052172, 167772160, c, 10, 0.5f));
        card.setPadding(Ui.dpI(c, 12), Ui.dpI(c, 11), Ui.dpI(c, 12), Ui.dpI(c, 11));
        String badge = Json.s(b, "badge");
        LinearLayout head = Ui.row(c);
        head.addView(Ui.tvBold(c, Json.s(b, "title"), 12.5f, -15657444),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        if (!badge.isEmpty()) {
            TextView badgeView = Ui.tv(c, badge, 9, -4684277);
            badgeView.setBackground(Ui.round(534949962, c, 4));
            badgeView.setPadding(Ui.dpI(c, 6), Ui.dpI(c, 2), Ui.dpI(c, 6), Ui.dpI(c, 2));
            head.addView(badgeView);
        }
        card.addView(head);
        card.addView(Ui.tv(c, Json.s(b, "subtitle"), 9.5f, -7366493), margin(c, 4));
        String reward = Json.s(b, "rewardDesc");
        if (!reward.isEmpty()) {
            card.addView(Ui.tv(c, reward, 10.5f, -4684277), margin(c, 6));
        }
        String cta = Json.s(b, "cta");
        if (!cta.isEmpty()) {
            card.addView(Ui.tv(c, cta, 9, -7366493), margin(c, 6));
        }
        return card;
    }

    /**
     * Promo card; state strings other than running or upcoming are all shown as ended.
     */
    private LinearLayout promoCard(Context c, JSONObject p) {
        LinearLayout card = Ui.col(c);
        card.setBackground(Ui.stroke(-1052172, 167772160, c, 10, 0.5f));
        card.setPadding(Ui.dpI(c, 12), Ui.dpI(c, 11), Ui.dpI(c, 12), Ui.dpI(c, 11));

        String state = Json.s(p, "state");
        boolean running = "running".equals(state);
        boolean upcoming = "upcoming".equals(state);
        // A missing joined flag counts as not joined.
        boolean joined = p.optBoolean("joined", false);
        long endAt = Json.l(p, "endAt");

        LinearLayout head = Ui.row(c);
        LinearLayout col = Ui.col(c);
        String title = Json.s(p, "title");
        String badge = Json.s(p, "badge");
        // The badge is appended to the title with a separator instead of getting its own chip, as
        // standing cards do.
        col.addView(Ui.tvBold(c, badge.isEmpty() ? title : (title + " · " + badge), 12.5f, -15657444));
        col.addView(Ui.tv(c, Json.s(p, "subtitle"), 9.5f, -7366493), margin(c, 3));
        head.addView(col, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView stateLabel = Ui.tv(c,
                running ? "进行中" : (upcoming ? "未开始" : "已结束"),
                9.5f, running ? -15284348 : (upcoming ? -4684277 : -7366493));
        stateLabel.setPadding(Ui.dpI(c, 8), 0, 0, 0);
        head.addView(stateLabel);
        card.addView(head);

        String reward = Json.s(p, "rewardDesc");
        if (!reward.isEmpty()) {
            card.addView(Ui.tv(c, "奖励：" + reward, 10.5f, -4684277), margin(c, 7));
        }
        String rules = Json.s(p, "rules");
        if (!rules.isEmpty()) {
            card.addView(Ui.tv(c, rules, 9.5f, -7366493), margin(c, 7));
        }

        LinearLayout foot = Ui.row(c);
        foot.addView(Ui.tv(c, leftText(endAt) + " · " + window(Json.l(p, "startAt"), endAt), 9, -7366493),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        // Button text ranks joined first, so a joined promo reads as signed up whatever its state;
        // only the unjoined running case gets the larger text and highlighted colours.
        TextView btn = Ui.tv(c, joined ? "已报名" : (running ? "立即报名" : (upcoming ? "未开始" : "已结束")),
                (!joined && running) ? 11 : 10, (!joined && running) ? -16510708 : -7366493);
        btn.setBackground(Ui.round((!joined && running) ? -4684277 : -1775636, c, 6));
        btn.setPadding(Ui.dpI(c, 14), Ui.dpI(c, 7), Ui.dpI(c, 14), Ui.dpI(c, 7));
        // Missing id reads as 0, and a non-positive id leaves the button disabled even when
        // joinable.
        final int pid = p.optInt("id", 0);
        if (joinable(running, joined) && pid > 0) {
            btn.setOnClickListener(v -> doJoin(pid, btn));
        } else {
            btn.setEnabled(false);
        }
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnLp.gravity = Gravity.CENTER_VERTICAL;
        foot.addView(btn, btnLp);
        LinearLayout.LayoutParams footLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        footLp.topMargin = Ui.dpI(c, 9);
        card.addView(foot, footLp);
        return card;
    }

    /**
     * Disables the button first so repeat taps cannot send duplicate join requests while one is
     * pending.
     */
    private void doJoin(int id, final TextView btn) {
        btn.setEnabled(false);
        final Context c = getContext();
        JSONObject body = new JSONObject();
        // Putting an int under a fixed key is not expected to fail, so the exception is ignored.
        try { body.put("id", id); } catch (Exception ignored) {}
        Http.post("/api/activities/join", body, new Http.Cb() {
            @Override public void ok(Object data) {
                Toast.makeText(c, "报名成功，按规则完成即可获得奖励", Toast.LENGTH_SHORT).show();
                // Success rebuilds the whole sheet, replacing this button, so it is not re-enabled
                // here.
                refresh();
            }

            @Override public void err(String cd, String m, int s) {
                Toast.makeText(c, m, Toast.LENGTH_SHORT).show();
                // On failure the same button is re-enabled so the user can retry.
                btn.setEnabled(true);
            }
        });
    }

    private void loadMine() {
        final Context c = getContext();
        Http.get("/api/activities/mine?limit=10", new Http.Cb() {
            @Override public void ok(Object data) {
                // The same response is handed over in two views, one read for the total and one
                // used as the entry list.
                renderMine(c, Json.obj(data), Json.arr(data));
            }

            @Override public void err(String cd, String m, int s) {
                // The box can be null if refresh ran again or the activity payload was not an
                // object.
                if (mineBox != null) {
                    mineBox.removeAllViews();
                    mineBox.addView(Ui.empty(c, "奖励流水加载失败：" + m));
                }
            }
        });
    }

    /**
     * Updates the header total first, so it changes even when there is no box to fill.
     */
    private void renderMine(Context c, JSONObject d, JSONArray entries) {
        if (totalChip != null) {
            double total = Json.d(d, "total");
            // A zero, negative or missing total clears the chip text instead of showing 0.00.
            totalChip.setText(total > 0 ? ("累计已领 " + money(total) + " U") : "");
        }
        // Without a box there is nowhere to show entries, so nothing else is drawn.
        if (mineBox == null) return;
        mineBox.removeAllViews();
        if (entries == null || entries.length() == 0) {
            mineBox.addView(Ui.empty(c, "还没有奖励记录，去签到或做任务试试"));
            return;
        }
        LinearLayout list = Ui.col(c);
        list.setBackground(Ui.stroke(-1052172, 167772160, c, 10, 0.5f));
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.optJSONObject(i);
            // Non-object entries are skipped; every other entry gets a row with its title and a
            // plus-signed amount.
            if (e == null) continue;
            LinearLayout row = Ui.row(c);
            row.setPadding(Ui.dpI(c, 11), Ui.dpI(c, 8), Ui.dpI(c, 11), Ui.dpI(c, 8));
            row.addView(Ui.tv(c, Json.s(e, "title"), 10.5f, -15657444),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(Ui.tv(c, "+" + money(Json.d(e, "amount")) + " U", 10.5f, -4684277));
            list.addView(row);
        }
        mineBox.addView(list);
    }

    /** A promo can be joined only while running and not yet joined. */
    private static boolean joinable(boolean running, boolean joined) {
        // promoCard also requires a positive id, so a joinable promo with id 0 still gets a
        // disabled button.
        return running && !joined;
    }
}
