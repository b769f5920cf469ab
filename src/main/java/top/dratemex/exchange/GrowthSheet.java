/*
 * Loads a growth overview from the backend and shows it in a bottom-anchored dialog as a check-in
 * card, an optional task list and an optional weekly contest ranking. The constructor sizes the
 * window and builds a fixed header over a scrollable body container, then calls refresh, which
 * shows a loading placeholder and fetches the overview; render then clears the body and rebuilds
 * it from the returned JSON. Check-in and task-claim taps post to the backend and disable the
 * tapped control while the request is pending. On success they call refresh, so the whole body is
 * rebuilt from fresh server data; on failure they show the message in a toast and re-enable the
 * control. Money values arrive as integer units and are displayed through fmt.
 */
package top.dratemex.exchange;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 成长中心面板：每日签到 + 任务中心 + 本周交易赛排行。
 */
public class GrowthSheet extends Dialog {

    /**
     * Groups thousands and always shows two decimals, so 1234.5 becomes "1,234.50" and 0 becomes
     * "0.00".
     */
    private static final DecimalFormat MONEY = new DecimalFormat("#,##0.00");
    /**
     * The only part of the dialog that changes after construction: refresh and render clear it and
     * refill it, while the header above it stays.
     */
    private final LinearLayout body;

    public GrowthSheet(Context ctx) {
        super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        Window w = getWindow();
        if (w != null) {
            // A transparent window background leaves the root view's own background as the only
            // visible surface.
            w.setBackgroundDrawable(new ColorDrawable(0));
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Full width, 86% of the screen height and bottom gravity make a sheet rising from the
            // bottom; on a 2400 px tall screen the height is (int)(2400 * 0.86) = 2064 px.
            lp.height = (int) (ctx.getResources().getDisplayMetrics().heightPixels * 0.86f);
            lp.gravity = Gravity.BOTTOM;
            w.setAttributes(lp);
        }

        LinearLayout root = Ui.col(ctx);
        root.setBackground(Ui.card(ctx, 16, 0xFFF7F8FA));
        root.setPadding(Ui.dpI(ctx, 14), Ui.dpI(ctx, 12),
                Ui.dpI(ctx, 14), Ui.dpI(ctx, 10));

        LinearLayout head = Ui.row(ctx);
        head.addView(Ui.tvBold(ctx, "签到与任务", 15, 0xFF11161C));
        // A zero-width spacer with weight 1 takes the free width and pushes the close mark to the
        // right edge.
        head.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
        TextView close = Ui.tv(ctx, "×", 20, 0xFF8F98A3);
        close.setPadding(Ui.dpI(ctx, 14), 0, 0, 0);
        close.setOnClickListener(v -> dismiss());
        head.addView(close);
        root.addView(head, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        body = Ui.col(ctx);
        ScrollView sv = new ScrollView(ctx);
        sv.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Zero height with weight 1 gives the scroll view whatever height the header leaves, so
        // long content scrolls inside the fixed-height window instead of growing past it.
        LinearLayout.LayoutParams svLp = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
        svLp.topMargin = Ui.dpI(ctx, 8);
        root.addView(sv, svLp);

        setContentView(root);
        // Runs last because refresh writes into body, which must already be assigned.
        refresh();
    }

    /**
     * Divides the integer units by 10^8 before formatting: 150000000 gives 1.5 and prints "1.50",
     * and 123456789012 gives 1234.56789012 and prints "1,234.57".
     */
    private static String fmt(long u) {
        return MONEY.format(u / 1e8);
    }

    private void refresh() {
        Context ctx = getContext();
        body.removeAllViews();
        body.addView(Ui.empty(ctx, "加载中…"));
        // Http delivers both callbacks on the main thread, so they can change views directly.
        Http.get("/api/growth/overview", new Http.Cb() {
            @Override public void ok(Object data) {
                // Non-object data, such as an array, leaves the body empty. Http turns a missing
                // data field into an empty object, so that case still renders a check-in card with
                // every value at its default.
                if (data instanceof JSONObject) render((JSONObject) data);
                else body.removeAllViews();
            }
            @Override public void err(String code, String message, int status) {
                // Replaces the loading placeholder with the error message.
                body.removeAllViews();
                body.addView(Ui.empty(ctx, message));
            }
        });
    }

    private void render(JSONObject o) {
        Context ctx = getContext();
        body.removeAllViews();

        // ===== 签到卡 =====
        JSONObject ci = o.optJSONObject("checkin");
        // Without a checkin object every value falls back to false or 0, and the card is still
        // drawn with a "签到 +0.00" button.
        boolean signed = ci != null && ci.optBoolean("signedToday");
        int streak = ci == null ? 0 : ci.optInt("streak");
        long nextReward = ci == null ? 0 : ci.optLong("nextReward");
        long totalReward = ci == null ? 0 : ci.optLong("totalReward");
        int totalCount = ci == null ? 0 : ci.optInt("totalCount");

        LinearLayout card = Ui.col(ctx);
        card.setBackground(Ui.stroke(0xFFEFF1F4, 0x0A000000, ctx, 10, 0.5f));
        card.setPadding(Ui.dpI(ctx, 12), Ui.dpI(ctx, 12), Ui.dpI(ctx, 12), Ui.dpI(ctx, 12));

        LinearLayout row1 = Ui.row(ctx);
        LinearLayout left = Ui.col(ctx);
        left.addView(Ui.tv(ctx, signed ? "今日已签到" : "每日签到", 10.5f, 0xFF8F98A3));
        left.addView(Ui.tvBold(ctx, "连续 " + streak + " 天", 17, 0xFF11161C));
        left.addView(Ui.tv(ctx, "累计 " + totalCount + " 次 · " + fmt(totalReward) + " USDT", 10, 0xFF8F98A3));
        row1.addView(left, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView btn = Ui.tv(ctx, signed ? "明天再来" : "签到 +" + fmt(nextReward),
                signed ? 11 : 11.5f, signed ? 0xFF8F98A3 : 0xFF04110C);
        btn.setBackground(Ui.round(signed ? 0xFFE4E7EC : 0xFFB8860B, ctx, 7));
        btn.setPadding(Ui.dpI(ctx, 14), Ui.dpI(ctx, 8), Ui.dpI(ctx, 14), Ui.dpI(ctx, 8));
        // The button is passed to doCheckin so that it can be re-enabled if the request fails; an
        // already-signed day gets no listener at all.
        if (signed) btn.setEnabled(false); else btn.setOnClickListener(v -> doCheckin(btn));
        LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lpBtn.gravity = Gravity.CENTER_VERTICAL;
        row1.addView(btn, lpBtn);
        card.addView(row1, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // 连续签到阶梯
        JSONArray ladder = ci == null ? null : ci.optJSONArray("ladder");
        if (ladder != null) {
            LinearLayout rl = Ui.row(ctx);
            // Maps the streak to a position in a 7-day cycle: 0 gives 0 (nothing reached), 5 gives
            // 5, 9 gives 2, and 7 or 14 give 7 instead of 0, so a finished week shows all seven
            // steps as reached.
            int curDay = streak % 7 == 0 && streak > 0 ? 7 : streak % 7;
            for (int i = 0; i < ladder.length(); i++) {
                JSONObject d = ladder.optJSONObject(i);
                if (d == null) continue;
                // Reached is decided by the array index and not by the entry's "day" field.
                // Because curDay is at most 7, any entry past the seventh is never reached, and
                // skipped null entries still use up an index.
                boolean reached = (i + 1) <= curDay;
                LinearLayout col = Ui.col(ctx);
                col.setBackground(Ui.round(reached ? 0xFFE4E7EC : 0xFFEFF1F4, ctx, 6));
                col.setPadding(0, Ui.dpI(ctx, 6), 0, Ui.dpI(ctx, 6));
                TextView dayText = Ui.tv(ctx, "第" + d.optInt("day") + "天", 9, 0xFF8F98A3);
                dayText.setGravity(Gravity.CENTER);
                // Prefers the integer "rewardUnits"; otherwise the decimal "reward" is scaled by
                // 10^8 and rounded, so a reward of 0.5 becomes 50000000 and displays as "0.50".
                long ru = d.optLong("rewardUnits", Math.round(d.optDouble("reward", 0) * 1e8));
                TextView rewardText = Ui.tv(ctx, fmt(ru), 9.5f, reached ? 0xFFB8860B : 0xFF8F98A3);
                rewardText.setGravity(Gravity.CENTER);
                col.addView(dayText);
                col.addView(rewardText);
                // Equal weights split the row evenly between the steps, with a 4 dp gap before
                // every step except the first.
                LinearLayout.LayoutParams lpc = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                if (i > 0) lpc.leftMargin = Ui.dpI(ctx, 4);
                rl.addView(col, lpc);
            }
            LinearLayout.LayoutParams lpG = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lpG.topMargin = Ui.dpI(ctx, 10);
            card.addView(rl, lpG);
        }
        body.addView(card, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // ===== 任务 =====
        JSONArray tasks = o.optJSONArray("tasks");
        // The heading and list appear only for a non-empty array; null entries are skipped without
        // leaving a gap.
        if (tasks != null && tasks.length() > 0) {
            LinearLayout listWrap = Ui.col(ctx);
            LinearLayout.LayoutParams lpT = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lpT.topMargin = Ui.dpI(ctx, 14);
            body.addView(Ui.tvBold(ctx, "任务中心", 12, 0xFF11161C), lpT);
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject t = tasks.optJSONObject(i);
                if (t != null) listWrap.addView(taskRow(ctx, t));
            }
            body.addView(listWrap, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }

        // ===== 交易赛排行 =====
        JSONObject contest = o.optJSONObject("contest");
        // The whole ranking section, including its heading, is left out when the response has no
        // contest object.
        if (contest != null) {
            LinearLayout.LayoutParams lpC = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lpC.topMargin = Ui.dpI(ctx, 16);
            body.addView(Ui.tvBold(ctx, "本周交易赛", 12, 0xFF11161C), lpC);

            LinearLayout box = Ui.col(ctx);
            box.setBackground(Ui.stroke(0xFFEFF1F4, 0x0A000000, ctx, 10, 0.5f));
            box.setPadding(Ui.dpI(ctx, 12), Ui.dpI(ctx, 10), Ui.dpI(ctx, 12), Ui.dpI(ctx, 10));

            JSONObject me = contest.optJSONObject("me");
            // The personal rank line appears only when the response includes a "me" object.
            if (me != null) {
                box.addView(Ui.tv(ctx, "我的排名 第 " + me.optInt("rank") + " 名 · 成交 "
                        + fmt(me.optLong("vol")) + " USDT", 10.5f, 0xFFB8860B));
            }
            JSONArray items = contest.optJSONArray("items");
            if (items == null || items.length() == 0) {
                box.addView(Ui.tv(ctx, "本周还没有人成交，第一笔就是你的", 10, 0xFF8F98A3));
            } else {
                // At most the first ten array positions are shown. Null entries are skipped but
                // still count toward the ten.
                for (int i = 0; i < Math.min(items.length(), 10); i++) {
                    JSONObject it = items.optJSONObject(i);
                    if (it == null) continue;
                    LinearLayout rw = Ui.row(ctx);
                    rw.setPadding(0, Ui.dpI(ctx, 6), 0, Ui.dpI(ctx, 6));
                    TextView rk = Ui.tv(ctx, String.valueOf(it.optInt("rank")), 10.5f,
                            it.optInt("rank") <= 3 ? 0xFFB8860B : 0xFF8F98A3);
                    rk.setMinWidth(Ui.dpI(ctx, 24));
                    rw.addView(rk);
                    String nick = Json.s(it, "nickname");
                    // Falls back to the uid field when the nickname text is empty.
                    if (nick.isEmpty()) nick = Json.s(it, "uid");
                    // The entry flagged "me" gets the highlight colour, and the weighted name
                    // column pushes the volume to the right edge.
                    rw.addView(Ui.tv(ctx, nick, 11, it.optBoolean("me") ? 0xFFB8860B : 0xFF11161C),
                            new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                    rw.addView(Ui.tv(ctx, fmt(it.optLong("vol")) + " U", 10.5f, 0xFF8F98A3));
                    box.addView(rw);
                }
            }
            // The prize note is added under the ranking whether or not the list was empty.
            box.addView(Ui.tv(ctx, Json.s(contest, "prizeNote"), 9, 0xFF8F98A3));
            body.addView(box, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
    }

    /**
     * Builds one task row in one of three states. A claimed task shows "已领取", disabled. A
     * claimable, unclaimed task shows a highlighted claim button. Any other task shows its reward
     * with "U", disabled. A missing progress counts as 0 and a missing need as 1, so such a task
     * reads "desc · 0/1".
     */
    private LinearLayout taskRow(Context ctx, JSONObject t) {
        String code = Json.s(t, "code");
        String name = Json.s(t, "name");
        String desc = Json.s(t, "desc");
        long reward = Json.l(t, "reward");
        int prog = t.optInt("progress");
        int need = t.optInt("need", 1);
        boolean claimed = t.optBoolean("claimed");
        boolean claimable = t.optBoolean("claimable");

        LinearLayout row = Ui.row(ctx);
        row.setBackground(Ui.stroke(0xFFEFF1F4, 0x0A000000, ctx, 10, 0.5f));
        row.setPadding(Ui.dpI(ctx, 12), Ui.dpI(ctx, 9), Ui.dpI(ctx, 12), Ui.dpI(ctx, 9));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = Ui.dpI(ctx, 6);
        // The margin is set on the row itself because render adds it without layout parameters;
        // the 6 dp top margin spaces the stacked rows apart.
        row.setLayoutParams(lp);

        LinearLayout middle = Ui.col(ctx);
        middle.addView(Ui.tvBold(ctx, name, 11, 0xFF11161C));
        middle.addView(Ui.tv(ctx, desc + " · " + prog + "/" + need, 9, 0xFF8F98A3));
        row.addView(middle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        TextView action = Ui.tv(ctx, claimed ? "已领取" : (claimable ? "领 " + fmt(reward) : fmt(reward) + " U"),
                claimed || !claimable ? 10 : 11, claimed ? 0xFF8F98A3 : (claimable ? 0xFF04110C : 0xFF8F98A3));
        action.setBackground(Ui.round(claimable ? 0xFFB8860B : 0xFFE4E7EC, ctx, 6));
        action.setPadding(Ui.dpI(ctx, 12), Ui.dpI(ctx, 6), Ui.dpI(ctx, 12), Ui.dpI(ctx, 6));
        // Only this branch attaches a listener, and it keeps the task code for the claim request.
        if (claimable && !claimed) action.setOnClickListener(v -> doClaim(code, action));
        else action.setEnabled(false);
        LinearLayout.LayoutParams la = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        la.gravity = Gravity.CENTER_VERTICAL;
        row.addView(action, la);
        return row;
    }

    private void doCheckin(TextView btn) {
        // Disabled before sending so repeated taps cannot post duplicate check-ins while the
        // request is pending.
        btn.setEnabled(false);
        Context ctx = getContext();
        Http.post("/api/growth/checkin", new JSONObject(), new Http.Cb() {
            @Override public void ok(Object data) {
                JSONObject o = data instanceof JSONObject ? (JSONObject) data : null;
                // Http replaces missing data with an empty object, so a success response without a
                // reward field shows "+0.00".
                Toast.makeText(ctx, o == null ? "签到成功" : "签到成功，+" + fmt(o.optLong("reward")) + " USDT",
                        Toast.LENGTH_SHORT).show();
                // Rebuilds the body from the server, which replaces this button rather than
                // re-enabling it.
                refresh();
            }
            @Override public void err(String code, String message, int status) {
                Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
                // Only the failure path re-enables the button, so the user can try again.
                btn.setEnabled(true);
            }
        });
    }

    private void doClaim(String code, TextView btn) {
        btn.setEnabled(false);
        Context ctx = getContext();
        JSONObject req = new JSONObject();
        // JSONObject.put declares a checked JSONException, which is why the call is wrapped.
        try { req.put("code", code); } catch (Exception ignore) {}
        Http.post("/api/growth/claim", req, new Http.Cb() {
            @Override public void ok(Object data) {
                Toast.makeText(ctx, "奖励已到账", Toast.LENGTH_SHORT).show();
                // Refreshing reloads the task state from the server, so the claimed row then shows
                // "已领取".
                refresh();
            }
            @Override public void err(String code, String message, int status) {
                Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
                btn.setEnabled(true);
            }
        });
    }
}
