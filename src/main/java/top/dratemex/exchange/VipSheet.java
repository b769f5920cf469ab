/*
 * A bottom sheet dialog that shows the user's fee tier as read-only data. The constructor sizes
 * the window, builds a fixed header and a scrolling body, and immediately calls load(), so the
 * request starts before show(). load() fetches the tier data and passes the result to render() or
 * shows an error message. render() fills tableBox with a current-tier card, a tier table and a
 * footnote, and uses nextMakerPct/nextTakerPct to find the next tier's rates in the same payload.
 * Every path clears tableBox first, so it holds exactly one state: loading, error or data.
 */
package top.dratemex.exchange;

import static top.dratemex.exchange.Ui.card;
import static top.dratemex.exchange.Ui.col;
import static top.dratemex.exchange.Ui.dpI;
import static top.dratemex.exchange.Ui.empty;
import static top.dratemex.exchange.Ui.pill;
import static top.dratemex.exchange.Ui.round;
import static top.dratemex.exchange.Ui.row;
import static top.dratemex.exchange.Ui.tv;
import static top.dratemex.exchange.Ui.tvBold;
import static top.dratemex.exchange.Ui.tvNum;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 会员等级：等级按 30 天成交额自动评定，这里只读展示当前等级、30 天成交额、
 * 挂单/吃单费率、邀请返佣比例以及各档阶梯费率。
 */
public class VipSheet extends Dialog {

    private LinearLayout root;
    /**
     * Inner column of the scroll view and the only container that load() and render() rewrite; the
     * header above it never changes.
     */
    private LinearLayout tableBox;

    public VipSheet(Context c) {
        super(c, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        Window w = getWindow();
        if (w != null) {
            // Transparent window background, so only the rounded card drawn by root is visible.
            w.setBackgroundDrawable(new ColorDrawable(0));
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // The sheet is 80% of the display height; on a 2400 px tall screen that is 1920 px.
            lp.height = (int)(c.getResources().getDisplayMetrics().heightPixels * 0.80f);
            lp.gravity = Gravity.BOTTOM;
            w.setAttributes(lp);
        }
        root = col(c);
        root.setBackground(card(c, 16, 0xFFF7F8FA));
        root.setPadding(dpI(c, 14), dpI(c, 12), dpI(c, 14), dpI(c, 10));

        // header
        LinearLayout head = row(c);
        head.addView(tvBold(c, "费率等级", 15, 0xFF11161C));
        // Zero-width spacer with weight 1 takes the free space and pushes the close button to the
        // right edge.
        head.addView(new View(c), new LinearLayout.LayoutParams(0, 1, 1));
        TextView close = tv(c, "×", 20, 0xFF8F98A3);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> dismiss());
        head.addView(close, new LinearLayout.LayoutParams(dpI(c, 40), dpI(c, 40)));
        root.addView(head);

        root.addView(tv(c, "按近 30 天成交额自动评定，成交越多费率越低；不做手工调级。",
            10, 0xFF8F98A3));

        // body
        ScrollView scroll = new ScrollView(c);
        scroll.setVerticalScrollBarEnabled(false);
        tableBox = col(c);
        // Height 0 with weight 1 makes the scroll view fill whatever height of root the header and
        // subtitle leave.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        sp.topMargin = dpI(c, 8);
        root.addView(scroll, sp);
        scroll.addView(tableBox);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        root.setLayoutParams(rp);
        setContentView(root);
        // The fetch starts during construction, so a slow response can arrive before or after the
        // dialog becomes visible.
        load();
    }

    @Override
    public void show() {
        super.show();
        Window w = getWindow();
        if (w != null) {
            // Applies the full-width, 80%-height size again once the window is showing, matching
            // the values set in the constructor.
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                (int)(getContext().getResources().getDisplayMetrics().heightPixels * 0.80f));
        }
    }

    private void load() {
        tableBox.removeAllViews();
        // The placeholder stays until ok or err replaces it.
        tableBox.addView(empty(getContext(), "读取中…"));
        // refresh=1 is sent with every request, and nothing is cached here, so each new sheet
        // fetches fresh data.
        Http.get("/api/vip/me?refresh=1", new Http.Cb() {
            @Override public void ok(Object data) {
                // Expects the payload to be a JSON object; render() handles a null one.
                render((JSONObject) data);
            }
            @Override public void err(String code, String msg, int status) {
                tableBox.removeAllViews();
                Log.w("VipSheet", "load fail code=" + code + " status=" + status + " msg=" + msg);
                String shown;
                // The auth check comes first, so a 401 always shows the re-login message. A status
                // of 0, for example, shows the network message, and any other failure shows the
                // generic one.
                if ("UNAUTHORIZED".equals(code) || status == 401) {
                    shown = "登录状态已失效，请重新登录";
                } else if (status == 0) {
                    shown = "网络连接不稳定，请稍后重试";
                } else {
                    shown = "暂时无法获取费率等级，请稍后重试";
                }
                tableBox.addView(empty(getContext(), shown));
            }
        });
    }

    private void render(JSONObject d) {
        final Context c = getContext();
        tableBox.removeAllViews();
        // tableBox was already cleared above, so a null payload leaves the body empty and only the
        // toast explains why.
        if (d == null) { Toast.makeText(c, "数据为空", Toast.LENGTH_SHORT).show(); return; }
        // Each field has a default, so a missing key shows Lv0 with zero volume and zero rates.
        int level = d.optInt("level", 0);
        String levelName = d.optString("levelName", "Lv0");
        String volume30d = d.optString("volume30d", "0");
        String makerPct = d.optString("makerPct", "0.000");
        String takerPct = d.optString("takerPct", "0.000");
        String rebatePct = d.optString("rebatePct", "0.0");

        // 当前等级卡
        LinearLayout cur = col(c);
        cur.setBackground(round(0xFFEFF1F4, c, 12));
        cur.setPadding(dpI(c, 14), dpI(c, 12), dpI(c, 14), dpI(c, 12));
        LinearLayout ch = row(c);
        ch.addView(tvBold(c, levelName, 16, 0xFFB8860B),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ch.addView(pill(c, "Lv" + level, 0xFFB8860B, 0xFFFDF3D6, 11, 4, 9));
        cur.addView(ch);
        // Rows from line() carry their own layout params, so they are added here without explicit
        // params.
        cur.addView(line(c, "近 30 天成交额", volume30d + " USDT", 6));
        cur.addView(line(c, "挂单费率 maker", makerPct + "%", 4));
        cur.addView(line(c, "吃单费率 taker", takerPct + "%", 4));
        cur.addView(line(c, "邀请返佣（返给邀请人）", rebatePct + "%", 4));
        JSONObject next = d.optJSONObject("next");
        TextView nextT = tv(c, "", 10.5f, 0xFF8F98A3);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        np.topMargin = dpI(c, 8);
        // The hint depends only on whether "next" is present. need and name come from next, and
        // the rates are looked up in tiers by next's level.
        if (next != null) {
            nextT.setText("再成交 " + next.optString("need", "0") + " USDT 升到 "
                + next.optString("name", "") + "（挂单 " + nextMakerPct(d)
                + " / 吃单 " + nextTakerPct(d) + "）");
        } else {
            // This text is fixed and is not derived from the tiers array.
            nextT.setText("已达到最高等级 Lv5，挂单 0.010% / 吃单 0.040%");
        }
        cur.addView(nextT, np);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tableBox.addView(cur, cp);

        // 阶梯表
        TextView lab = tv(c, "阶梯费率", 11, 0xFF8F98A3);
        LinearLayout.LayoutParams labLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labLp.topMargin = dpI(c, 14);
        tableBox.addView(lab, labLp);
        TextView head = tv(c, "等级            30 天成交额门槛            maker    taker", 10,
            0xFF8F98A3);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.topMargin = dpI(c, 6);
        tableBox.addView(head, hp);

        JSONArray tiers = d.optJSONArray("tiers");
        if (tiers != null) {
            for (int i = 0; i < tiers.length(); i++) {
                JSONObject t = tiers.optJSONObject(i);
                if (t == null) continue;
                int tlv = t.optInt("level", 0);
                // Only the row whose level equals the user's level is highlighted. With level 2,
                // the tier with level 2 gets the gold background and name colour.
                boolean isCur = (tlv == level);
                LinearLayout r = row(c);
                r.setBackground(round(isCur ? 0xFFFDF3D6 : 0xFFEFF1F4, c, 8));
                r.setPadding(dpI(c, 10), dpI(c, 8), dpI(c, 10), dpI(c, 8));
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rp.topMargin = dpI(c, 4);
                // Column widths follow the weights 1.35 : 1 : 0.8 : 0.8, out of a total of 3.95.
                // The name column gets about 34% of the row width and each rate column about 20%,
                // roughly matching the spaced-out header text.
                r.addView(tv(c, t.optString("name", ""), 11.5f,
                        isCur ? 0xFFB8860B : 0xFF11161C),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.35f));
                r.addView(tv(c, t.optString("minVolume", "0"), 10.5f, 0xFF8F98A3),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                r.addView(tv(c, t.optString("makerPct", "") + "%", 10.5f, 0xFF5D6673),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f));
                r.addView(tv(c, t.optString("takerPct", "") + "%", 10.5f, 0xFF5D6673),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f));
                tableBox.addView(r, rp);
            }
        }

        TextView tip = tv(c,
            "手续费从你实际收到的那一侧资产里扣（买币扣币、卖币扣 USDT）；"
                + "等级只影响成交费率，不影响提现固定手续费。"
                + "等级由成交额自动评定，无人可手工调整。",
            9.5f, 0xFF8F98A3);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.topMargin = dpI(c, 12);
        tableBox.addView(tip, tp);
    }

    private String nextMakerPct(JSONObject d) {
        JSONArray tiers = d.optJSONArray("tiers");
        JSONObject next = d.optJSONObject("next");
        // Returns an empty string when the payload has no tiers or no next tier, which leaves a
        // blank rate inside the upgrade hint.
        if (tiers == null || next == null) return "";
        for (int i = 0; i < tiers.length(); i++) {
            JSONObject t = tiers.optJSONObject(i);
            // The defaults differ (-1 against -2), so a tier without a level never matches a next
            // object without a level. The first matching tier wins.
            if (t != null && t.optInt("level", -1) == next.optInt("level", -2))
                return t.optString("makerPct", "") + "%";
        }
        return "";
    }
    private String nextTakerPct(JSONObject d) {
        JSONArray tiers = d.optJSONArray("tiers");
        JSONObject next = d.optJSONObject("next");
        // Same lookup as nextMakerPct, reading takerPct from the matched tier instead.
        if (tiers == null || next == null) return "";
        for (int i = 0; i < tiers.length(); i++) {
            JSONObject t = tiers.optJSONObject(i);
            if (t != null && t.optInt("level", -1) == next.optInt("level", -2))
                return t.optString("takerPct", "") + "%";
        }
        return "";
    }

    /**
     * Builds one label/value row: the label takes all free width through weight 1 and the value
     * sits at the right edge. topDp sets the gap above the row.
     */
    private View line(Context c, String label, String value, int topDp) {
        LinearLayout l = row(c);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dpI(c, topDp);
        l.addView(tv(c, label, 11, 0xFF8F98A3),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        l.addView(tvNum(c, value, 12, 0xFF11161C));
        // The params are stored on the row itself, so a parent's plain addView(view) uses this top
        // margin.
        l.setLayoutParams(lp);
        return l;
    }
}
