/*
 * Builds the peer-to-peer fiat trading screen as one vertical layout. From top to bottom it holds
 * header links, a collapsible overview card, a buy/sell toggle, an amount search, tool shortcuts,
 * a payment-kind filter and a scrolling ad list. Three fields (side, kind and amount) hold the
 * current filter. Each control's click handler updates one of them, restyles the controls and
 * calls loadAds, which builds the query path and passes the returned JSON array to renderAds.
 * refresh fetches the overview and the ads together; it runs at the end of the constructor and
 * again from onFeed. lastAdsSig and pendingFeedback decide whether a response rebuilds the list
 * and whether it shows a toast.
 */
package top.dratemex.exchange;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class P2PView extends LinearLayout implements MainActivity.Feed {
    /**
     * Display targets filled by loadOverview. dayText, bestText and merchantText are the value
     * views pulled out of statCol columns, so they show the dash placeholder until the first
     * overview response arrives.
     */
    private final TextView dayText, bestText, merchantText, refText, refSrc, refTime, refSub, metaText;
    private final LinearLayout kindRow, listBox;
    /**
     * Assigned in the constructor before styleSide first runs; styleSide still returns early while
     * this is null.
     */
    private LinearLayout sideRow;
    /**
     * Assigned after the side buttons are created, but their handlers only read it on click, by
     * which time the constructor has finished.
     */
    private EditText amountInput;

    /**
     * kind "" means every payment kind, and the parameter is then left out of the request. side
     * "sell" is the default and belongs to the "我要买" button, because a buyer browses sell ads.
     * amount holds the last submitted search text, not the live contents of the input.
     */
    private String kind = "", side = "sell", amount = "";
    /**
     * Wall-clock milliseconds of the last tick-driven refresh. Starting at 0 lets the first
     * visible tick through the 5000 ms throttle.
     */
    private long lastAutoRefresh = 0;
    /**
     * Signature of the ad list currently drawn, built by adsSig. Resetting it to empty makes the
     * next non-empty result differ from it, so that result is redrawn.
     */
    private String lastAdsSig = "";
    /**
     * Set by submitQuery and consumed by the next ads response, success or error. That response
     * shows exactly one toast about the query and clears the flag.
     */
    private boolean pendingFeedback = false;

    public P2PView(Context c) {
        super(c);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);

        // ── 主页标题栏（右上角订单 + 账单）──
        LinearLayout top = Ui.row(c);
        top.setPadding(Ui.dpI(c, 16), Ui.dpI(c, 14), Ui.dpI(c, 16), Ui.dpI(c, 2));
        top.addView(Ui.tvBold(c, "法币交易", 20, 0xFF11161C), new LayoutParams(0, WRAP_CONTENT, 1f));
        TextView orders = Ui.tv(c, "我的订单", 12, 0xFF5D6673);
        orders.setPadding(Ui.dpI(c, 8), Ui.dpI(c, 6), Ui.dpI(c, 8), Ui.dpI(c, 6));
        // The orders sheet opens only through withLogin, so a logged-out user is sent to login
        // first and the action is passed along.
        orders.setOnClickListener(v -> withLogin(() -> P2PSheets.showOrders(getContext())));
        top.addView(orders);
        TextView bills = Ui.tv(c, "账单", 12, 0xFF5D6673);
        bills.setPadding(Ui.dpI(c, 8), Ui.dpI(c, 6), 0, Ui.dpI(c, 6));
        bills.setOnClickListener(v -> withLogin(() -> P2PSheets.showBills(getContext())));
        top.addView(bills);
        addView(top);

        // ── 总览数据卡（一屏总览）──
        LinearLayout dash = Ui.col(c);
        dash.setBackground(Ui.card(c, 14, 0xFFF7F8FA));
        dash.setPadding(Ui.dpI(c, 14), Ui.dpI(c, 12), Ui.dpI(c, 14), Ui.dpI(c, 12));
        LayoutParams dlp = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        dlp.leftMargin = Ui.dpI(c, 14); dlp.rightMargin = Ui.dpI(c, 14); dlp.topMargin = Ui.dpI(c, 10);

        // 摘要行：今日成交 ｜ 最低单价 ｜ 认证商家（位于展开区内）
        LinearLayout summary = Ui.row(c);
        LinearLayout colDay = statCol(c, "今日成交", "—");
        LinearLayout colPrice = statCol(c, "最低单价", "—");
        LinearLayout colMerchant = statCol(c, "认证商家", "—");
        // statCol adds the label at index 0 and the value at index 1, so child 1 is always the
        // value view that loadOverview rewrites.
        dayText = (TextView) colDay.getChildAt(1);
        bestText = (TextView) colPrice.getChildAt(1);
        merchantText = (TextView) colMerchant.getChildAt(1);

        // USDT 参考汇率
        LinearLayout refLine = Ui.row(c);
        LinearLayout refL = Ui.col(c);
        refL.addView(Ui.tv(c, "USDT 参考汇率（CNY）", 10, 0xFF8F98A3));
        refText = Ui.tvNum(c, "—", 22, 0xFF11161C);
        LayoutParams rlp = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT); rlp.topMargin = Ui.dpI(c, 2);
        refL.addView(refText, rlp);
        refLine.addView(refL, new LayoutParams(0, WRAP_CONTENT, 1f));
        LinearLayout refR = Ui.col(c);
        refSrc = Ui.tv(c, "—", 10, 0xFF5D6673); refSrc.setGravity(Gravity.END);
        refR.addView(refSrc, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        refTime = Ui.tv(c, "", 9, 0xFF8F98A3); refTime.setGravity(Gravity.END);
        LayoutParams rt = new LayoutParams(MATCH_PARENT, WRAP_CONTENT); rt.topMargin = Ui.dpI(c, 2);
        refR.addView(refTime, rt);
        LayoutParams rrlp = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT); rrlp.topMargin = Ui.dpI(c, 2);
        refLine.addView(refR, rrlp);
        dash.addView(refLine, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // 规则说明（卖币锁定期、保证金解冻时长）
        refSub = Ui.tv(c, "", 9.5f, 0xFF8F98A3);
        refSub.setLineSpacing(Ui.dp(c, 2), 1f);
        LayoutParams rsub = new LayoutParams(MATCH_PARENT, WRAP_CONTENT); rsub.topMargin = Ui.dpI(c, 6);

        // 分割线 + 下方信息（默认隐藏）
        LinearLayout detailBox = Ui.col(c);
        View line = new View(c); line.setBackgroundColor(0x1F000000);
        LayoutParams llp = new LayoutParams(MATCH_PARENT, 1);
        llp.topMargin = Ui.dpI(c, 10); llp.bottomMargin = Ui.dpI(c, 10);
        if (refSub.getParent() == null) detailBox.addView(refSub, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        detailBox.addView(line, llp);
        summary.addView(colDay, new LayoutParams(0, WRAP_CONTENT, 1f));
        summary.addView(colPrice, new LayoutParams(0, WRAP_CONTENT, 1f));
        summary.addView(colMerchant, new LayoutParams(0, WRAP_CONTENT, 1f));
        detailBox.addView(summary);
        metaText = Ui.tv(c, "买家手续费 0.1% · 商家保证金可退", 10.5f, 0xFF8F98A3);
        LayoutParams mlp = new LayoutParams(MATCH_PARENT, WRAP_CONTENT); mlp.topMargin = Ui.dpI(c, 8);
        detailBox.addView(metaText, mlp);
        // Starts collapsed. The rules text, the three-stat summary and the fee line only appear
        // after the card is tapped.
        detailBox.setVisibility(GONE);
        dash.addView(detailBox);

        // ⌄ 展开按钮
        LinearLayout expRow = Ui.row(c);
        expRow.setGravity(Gravity.END);
        View chev = Ui.chevron(c, 0xFF8F98A3, 9f);
        chev.setRotation(90f);
        expRow.addView(chev, new LayoutParams(Ui.dpI(c, 9), Ui.dpI(c, 9)));
        LayoutParams erlp = new LayoutParams(MATCH_PARENT, WRAP_CONTENT); erlp.topMargin = Ui.dpI(c, 4);
        dash.addView(expRow, erlp);
        // Held in a one-element array so the click lambda can flip it; a captured local must be
        // effectively final. Each tap toggles detailBox between GONE and VISIBLE and switches the
        // chevron between 90° and 270° rotation.
        final boolean[] open = { false };
        dash.setOnClickListener(v -> {
            open[0] = !open[0];
            detailBox.setVisibility(open[0] ? VISIBLE : GONE);
            chev.setRotation(open[0] ? 270f : 90f);
        });
        addView(dash, dlp);

        // ── 买卖块：左分段我要买/我要卖 + 右「发布求购」──
        LinearLayout act = Ui.row(c);
        LayoutParams alp = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        alp.leftMargin = Ui.dpI(c, 14); alp.rightMargin = Ui.dpI(c, 14); alp.topMargin = Ui.dpI(c, 10);
        sideRow = Ui.row(c);
        String[] sideLabels = { "我要买", "我要卖" };
        for (int i = 0; i < 2; i++) {
            // Label index 0 ("我要买") maps to side "sell" and index 1 ("我要卖") maps to "buy". The tag
            // stores this side value so styleSide can compare it with the side field.
            final String sd = i == 0 ? "sell" : "buy";
            TextView t = Ui.tvBold(c, sideLabels[i], 13, 0xFF5D6673);
            t.setGravity(Gravity.CENTER); t.setMinimumHeight(Ui.dpI(c, 44));
            t.setBackground(Ui.card(c, 10, 0xFFF7F8FA)); t.setTag(sd);
            t.setOnClickListener(v -> {
                // Tapping the already active side does nothing, which avoids clearing a typed
                // amount and reloading the same list.
                if (side.equals(sd)) return;
                // Switching side resets both the filter and the input, because an amount typed for
                // one direction is not reused for the other. The hint is then swapped to describe
                // what the amount now filters.
                side = sd; styleSide(); amount = ""; amountInput.setText("");
                amountInput.setHint(I18n.t(getContext(), sd.equals("buy") ? "我要卖（按 ¥ 筛求购单）" : "我要买（¥）", sd.equals("buy") ? "Sell (filter buy ads by ¥)" : "Buy (¥)"));
                loadAds();
            });
            LayoutParams tlp = new LayoutParams(0, WRAP_CONTENT, 1f);
            if (i > 0) tlp.leftMargin = Ui.dpI(c, 8);
            sideRow.addView(t, tlp);
        }
        act.addView(sideRow, new LayoutParams(0, WRAP_CONTENT, 1f));
        TextView postBuy = Ui.tvBold(c, "发布求购", 12, 0xFF11161C);
        postBuy.setGravity(Gravity.CENTER); postBuy.setMinimumHeight(Ui.dpI(c, 44));
        postBuy.setPadding(Ui.dpI(c, 14), Ui.dpI(c, 12), Ui.dpI(c, 14), Ui.dpI(c, 12));
        postBuy.setBackground(Ui.stroke(0xFFEFF1F4, 0x14000000, c, 10, 0.5f));
        Ui.press(postBuy);
        LayoutParams plp = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT); plp.leftMargin = Ui.dpI(c, 8);
        postBuy.setOnClickListener(v -> withLogin(() -> P2PSheets.showCreateBuy(getContext())));
        act.addView(postBuy, plp);
        addView(act, alp);
        // Called once the side buttons exist, so the default side "sell" is highlighted before any
        // tap.
        styleSide();

        // ── 求购/付款金额 + 查询 ──
        LinearLayout qrow = Ui.row(c);
        LayoutParams qlp = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        qlp.leftMargin = Ui.dpI(c, 14); qlp.rightMargin = Ui.dpI(c, 14); qlp.topMargin = Ui.dpI(c, 10);
        amountInput = Ui.input(c, "我要买（¥）", 13);
        amountInput.setSingleLine(true);
        amountInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Any editor action from this single-line field, including the search key set above,
        // submits the query. Returning true consumes the event.
        amountInput.setOnEditorActionListener((v, a, e) -> { submitQuery(); return true; });
        qrow.addView(amountInput, new LayoutParams(0, Ui.dpI(c, 46), 1f));
        TextView q = Ui.tvBold(c, "查询", 13, 0xFFFFFFFF); q.setGravity(Gravity.CENTER);
        q.setBackground(Ui.round(0xFF11161C, c, 10));
        LayoutParams qblp = new LayoutParams(Ui.dpI(c, 66), Ui.dpI(c, 46));
        qblp.leftMargin = Ui.dpI(c, 8);
        q.setOnClickListener(v -> submitQuery());
        q.setTag("p2p-search");
        qrow.addView(q, qblp);
        addView(qrow, qlp);

        // ── 横向工具入口 ──
        HorizontalScrollView toolScroll = new HorizontalScrollView(c);
        toolScroll.setHorizontalScrollBarEnabled(false);
        toolScroll.setOverScrollMode(OVER_SCROLL_NEVER);
        toolScroll.setClipToPadding(false);
        LinearLayout toolRow = Ui.row(c);
        toolRow.setPadding(Ui.dpI(c, 14), 0, Ui.dpI(c, 14), 0);
        String[] toolLabels = { "商家入驻", "收款方式", "交易密码", "我的广告" };
        // The actions line up with toolLabels by index, and the loop below reads both arrays with
        // the same index.
        Runnable[] toolActions = {
            () -> withLogin(() -> P2PSheets.showMerchant(getContext())),
            () -> withLogin(() -> P2PSheets.showPaymethods(getContext())),
            () -> withLogin(() -> P2PSheets.showTradePwd(getContext())),
            () -> withLogin(() -> P2PSheets.showMyAds(getContext())),
        };
        for (int i = 0; i < toolLabels.length; i++) {
            addTool(c, toolRow, toolLabels[i], toolActions[i]);
        }
        toolScroll.addView(toolRow, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        LayoutParams toolLp = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        toolLp.topMargin = Ui.dpI(c, 8);
        addView(toolScroll, toolLp);

        // ── 支付方式 分类 ──
        kindRow = Ui.row(c);
        LayoutParams klp = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        klp.leftMargin = Ui.dpI(c, 14); klp.rightMargin = Ui.dpI(c, 14); klp.topMargin = Ui.dpI(c, 10);
        klp.bottomMargin = Ui.dpI(c, 6);
        String[] kinds = { "全部", "银行卡", "支付宝", "微信" };
        for (int i = 0; i < kinds.length; i++) {
            // "全部" is turned into an empty kind, which matches the initial kind value, so it
            // starts highlighted and sends no kind parameter. The other labels are sent to the
            // server exactly as written.
            final String kv = kinds[i].equals("全部") ? "" : kinds[i];
            TextView t = Ui.tv(c, kinds[i], 12, 0xFF8F98A3);
            t.setGravity(Gravity.CENTER); t.setMinimumHeight(Ui.dpI(c, 38));
            t.setPadding(0, Ui.dpI(c, 9), 0, Ui.dpI(c, 9));
            t.setBackground(Ui.stroke(0xFFF7F8FA, 0x0A000000, c, 9, 0.5f));
            // Selecting a kind keeps the current side and amount and reloads with the new kind
            // added.
            t.setOnClickListener(v -> { kind = kv; styleKinds(); loadAds(); });
            LayoutParams tlp = new LayoutParams(0, WRAP_CONTENT, 1f);
            if (i > 0) tlp.leftMargin = Ui.dpI(c, 6);
            t.setTag(kv);
            kindRow.addView(t, tlp);
        }
        addView(kindRow, klp);
        styleKinds();

        // ── 列表 ──
        ScrollView sv = new ScrollView(c);
        listBox = Ui.col(c);
        listBox.setPadding(Ui.dpI(c, 14), 0, Ui.dpI(c, 14), Ui.dpI(c, 16));
        // fillViewport lets the list area take the full height of the scroll view even when it
        // holds only an empty-state message.
        sv.setFillViewport(true);
        sv.addView(listBox, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Height 0 with weight 1 gives the list all vertical space left after the fixed controls
        // and the bottom note.
        addView(sv, new LayoutParams(MATCH_PARENT, 0, 1f));

        addView(Ui.bottomNote(c, I18n.t(c, "数字资产价格波动较大，请自行评估风险并谨慎决策。", "Crypto assets are volatile. Assess the risk and trade carefully.")),
                new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // The view subscribes to onFeed only if MainActivity.inst exists at construction time.
        // Without it, the view loads once and is never refreshed by pushes.
        if (MainActivity.inst != null) MainActivity.inst.addFeed(this);
        refresh();
    }

    /**
     * Returns a column with the label at child 0 and the value at child 1. The constructor depends
     * on that order when it casts getChildAt(1).
     */
    private LinearLayout statCol(Context c, String name, String val) {
        LinearLayout col = Ui.col(c);
        col.addView(Ui.tv(c, name, 10.5f, 0xFF8F98A3));
        TextView v = Ui.tvBold(c, val, 15, 0xFF11161C);
        LayoutParams lp = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT); lp.topMargin = Ui.dpI(c, 4);
        col.addView(v, lp);
        return col;
    }

    /** 工具入口胶囊（点进对应管理弹层；统一描边样式）。 */
    private void addTool(Context c, LinearLayout parent, String label, Runnable action) {
        TextView t = Ui.tv(c, label, 11.5f, 0xFF5D6673);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        t.setMinimumHeight(Ui.dpI(c, 32));
        t.setPadding(Ui.dpI(c, 12), Ui.dpI(c, 6), Ui.dpI(c, 12), Ui.dpI(c, 6));
        t.setBackground(Ui.stroke(0xFFF7F8FA, 0x0A000000, c, 9, 0.5f));
        Ui.press(t);
        // Each tool passes its own Runnable, which in the constructor always wraps a sheet call in
        // withLogin.
        t.setOnClickListener(v -> action.run());
        LayoutParams lp = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.rightMargin = Ui.dpI(c, 8);
        parent.addView(t, lp);
    }

    /** 带描边的入口按钮。 */
    private TextView entry(Context c, String label, Runnable r) {
        TextView e = Ui.tvBold(c, label, 12.5f, 0xFF11161C);
        e.setGravity(Gravity.CENTER);
        e.setSingleLine(true);
        e.setMinimumHeight(Ui.dpI(c, 44));
        e.setPadding(Ui.dpI(c, 6), Ui.dpI(c, 12), Ui.dpI(c, 6), Ui.dpI(c, 12));
        e.setBackground(Ui.stroke(0xFFF7F8FA, 0x0A000000, c, 10, 0.5f));
        Ui.press(e);
        e.setOnClickListener(v -> r.run());
        return e;
    }

    /**
     * A chip is active when its tag equals kind. String.valueOf turns a missing tag into "null",
     * which never matches a real kind value.
     */
    private void styleKinds() {
        Context c = getContext();
        for (int i = 0; i < kindRow.getChildCount(); i++) {
            TextView t = (TextView) kindRow.getChildAt(i);
            boolean on = String.valueOf(t.getTag()).equals(kind);
            t.setTextColor(on ? 0xFF0ECB81 : 0xFF8F98A3);
            t.setTypeface(on ? Ui.FONT_BOLD : Ui.FONT);
            // Both branches build a fresh background drawable on every call instead of reusing
            // one.
            t.setBackground(on ? Ui.stroke(0x1F0ECB81, 0xFF0ECB81, c, 9, 0.5f)
                    : Ui.stroke(0xFFF7F8FA, 0x0A000000, c, 9, 0.5f));
        }
    }

    private void styleSide() {
        Context c = getContext();
        if (sideRow == null) return;
        for (int i = 0; i < sideRow.getChildCount(); i++) {
            TextView t = (TextView) sideRow.getChildAt(i);
            // Same tag-versus-field rule as styleKinds, comparing against side. Exactly one of the
            // two buttons is active, because side only ever holds "sell" or "buy".
            boolean on = String.valueOf(t.getTag()).equals(side);
            t.setTextColor(on ? 0xFF11161C : 0xFF5D6673);
            t.setTypeface(on ? Ui.FONT_BOLD : Ui.FONT);
            t.setBackground(on ? Ui.stroke(0xFFE4E7EC, 0x14000000, c, 10, 0.5f)
                    : Ui.card(c, 10, 0xFFF7F8FA));
        }
    }

    /** 需登录的入口：未登录时先要求登录。 */
    private void withLogin(Runnable action) {
        // When MainActivity.inst is null the action is dropped without any message.
        MainActivity a = MainActivity.inst;
        if (a == null) return;
        // A logged-in user gets the action right away. Otherwise it is handed to requireLogin,
        // which decides when or whether it runs.
        if (Store.loggedIn()) action.run(); else a.requireLogin(action);
    }

    /**
     * Issues two independent requests. Neither waits for the other, and each writes only its own
     * views.
     */
    public void refresh() {
        loadOverview();
        loadAds();
    }

    private void loadOverview() {
        // Fills the overview card from one JSON object: the trade totals, the best price, the
        // merchant count, the USDT reference price, the rule text and the fee/deposit line.
        Http.get("/api/p2p/overview", new Http.Cb() {
            @Override public void ok(Object data) {
                JSONObject o = Json.obj(data);
                String dayCny = Json.s(o, "dayCny");
                String dayUsdt = Json.s(o, "dayUsdt");
                dayText.setText("¥" + dayCny);
                dayText.setTextColor(0xFF11161C);
                String bp = Json.s(o, "bestPrice");
                // An empty bestPrice shows the dash in grey; otherwise the price is shown with a ¥
                // prefix in the price color.
                bestText.setText(bp.isEmpty() ? "—" : "¥" + bp);
                bestText.setTextColor(bp.isEmpty() ? 0xFF8F98A3 : 0xFF16C784);
                merchantText.setText(String.valueOf(Json.i(o, "merchants", 0)));

                // USDT 参考汇率
                String ref = Json.s(o, "refPrice");
                String refSymbol = Json.s(o, "refSource");
                refText.setText(ref.isEmpty() ? "—" : "¥" + ref);
                refText.setTextColor(ref.isEmpty() ? 0xFF8F98A3 : 0xFF11161C);
                JSONObject rules = o.optJSONObject("rules");
                long refAt = Json.l(o, "refAt");
                refSrc.setText(ref.isEmpty()
                        ? I18n.t(getContext(), "暂无参考价", "No reference price")
                        : I18n.t(getContext(), "参考价 · 24h 均价", "Reference · 24h avg"));
                // A refAt of 0 or less (missing) blanks the time line; otherwise Fmt.time formats
                // it after the "更新" prefix.
                refTime.setText(refAt > 0 ? I18n.t(getContext(), "更新 ", "Updated ") + Fmt.time(refAt) : "");

                // 规则说明：卖币锁定期 + 商家保证金解冻时长
                StringBuilder rs = new StringBuilder();
                // Each rule part is added only when its hour count is above 0, and the separator
                // only when text already exists. For example, sellLockHours 24 with
                // depositCooldownHours 0 yields only the 24-hour selling-lock sentence.
                if (rules != null) {
                    long sellLock = Json.l(rules, "sellLockHours");
                    long dep = Json.l(rules, "depositCooldownHours");
                    if (sellLock > 0) rs.append(I18n.t(getContext(), "新注册满 ", "New accounts wait ")).append(sellLock).append(I18n.t(getContext(), " 小时才可卖币（买入不限）", "h before selling (buying is open)"));
                    if (dep > 0) {
                        if (rs.length() > 0) rs.append(" · ");
                        rs.append(I18n.t(getContext(), "商家退出后 ", "Merchant deposit unfreezes ")).append(dep).append(I18n.t(getContext(), " 小时解冻保证金", "h after exit"));
                    }
                }
                refSub.setText(rs.toString());
                // When neither rule applies, the line is hidden rather than left as blank space
                // inside the expanded card.
                refSub.setVisibility(rs.length() > 0 ? VISIBLE : GONE);
                // 买家手续费与保证金
                int feeBps = Json.i(o, "feeBps", 10);
                String feeLabel = feeBps == 0 ? I18n.t(getContext(), "免手续费", "Fee free") : I18n.t(getContext(), "买家手续费 ", "Buyer fee ") + trimPct(feeBps) + "%";
                String dep = Json.s(o, "deposit");
                metaText.setText(feeLabel + I18n.t(getContext(), " · 保证金 ", " · deposit ") + dep + I18n.t(getContext(), " USDT 可退 · 24h 成交 ¥", " USDT refundable · 24h volume ¥") + dayCny);
                metaText.setTextColor(0xFF8F98A3);
                // enabled defaults to true when absent. An explicit false replaces the fee line
                // with a red notice, after the normal text was already set.
                if (!o.optBoolean("enabled", true)) {
                    metaText.setText("P2P 交易暂未开放，请稍后再试");
                    metaText.setTextColor(0xFFF6465D);
                }
            }
            @Override public void err(String code, String m, int s) {
                // On failure only the meta line shows the error message. The other overview fields
                // keep whatever the last successful response put there.
                metaText.setText(m);
            }
        });
    }

    /**
     * Copies the trimmed input into amount, so typing alone never changes the filter. Clearing
     * lastAdsSig and setting pendingFeedback forces renderAds to rebuild the list and show a
     * result toast even if the ads are unchanged.
     */
    private void submitQuery() {
        if (amountInput == null) return;
        amount = amountInput.getText().toString().trim();
        hideIme();
        lastAdsSig = "";
        pendingFeedback = true;
        loadAds();
    }

    private void hideIme() {
        // Hiding the keyboard and clearing focus are best-effort; any failure is swallowed so the
        // query still runs.
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && amountInput != null) imm.hideSoftInputFromWindow(amountInput.getWindowToken(), 0);
            if (amountInput != null) amountInput.clearFocus();
        } catch (Throwable ignored) {
        }
    }

    private void tip(String msg) {
        try {
            // Uses the application context so the toast does not depend on this view's own
            // context.
            Toast.makeText(getContext().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Converts basis points to a percent string with trailing zeros removed. For example, 10
     * becomes "0.10" and then "0.1"; 250 becomes "2.50" and then "2.5"; 100 becomes "1.00", then
     * "1.", then "1". Locale.US guarantees a '.' separator, which the trimming depends on.
     */
    private String trimPct(int bps) {
        String s = String.format(Locale.US, "%.2f", bps / 100.0);
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s;
    }

    private void loadAds() {
        // kind and amount are URL-encoded because kind holds non-ASCII labels. side is appended as
        // is, since it is only ever "sell" or "buy".
        final String k = kind.isEmpty() ? "" : ("&kind=" + Uri.encode(kind));
        String path = "/api/p2p/ads?side=" + side + "&limit=30"
                + (amount.isEmpty() ? "" : "&amount=" + Uri.encode(amount)) + k;
        Http.get(path, new Http.Cb() {
            @Override public void ok(Object data) {
                JSONArray arr = Json.arr(data);
                renderAds(arr);
            }
            @Override public void err(String code, String m, int s) {
                // Clearing the signature makes the next successful response redraw, replacing the
                // error message. A toast is shown only if this request came from submitQuery.
                lastAdsSig = "";
                if (pendingFeedback) {
                    pendingFeedback = false;
                    tip(I18n.t(getContext(), "查询失败：" + m, "Query failed: " + m));
                }
                listBox.removeAllViews();
                listBox.addView(Ui.empty(getContext(), m));
            }
        });
    }

    /**
     * Rebuilds the ad list unless three things all hold: the request was not user-initiated, the
     * signature matches the last drawn list, and the list is not empty. This keeps periodic
     * refreshes from redrawing an unchanged list.
     */
    private void renderAds(JSONArray arr) {
        Context c = getContext();
        String sig = adsSig(arr);
        if (!pendingFeedback && sig.equals(lastAdsSig) && listBox.getChildCount() > 0) return;
        lastAdsSig = sig;
        listBox.removeAllViews();
        // The toast reports the query result. With no amount it gives the total count; with an
        // amount and zero results it says nothing matched; otherwise it gives the filtered count.
        if (pendingFeedback) {
            pendingFeedback = false;
            if (amount.isEmpty()) {
                tip(I18n.t(c, "已显示全部广告 · 共 " + arr.length() + " 条", "Showing all ads · " + arr.length() + " ads"));
            } else if (arr.length() == 0) {
                tip(I18n.t(c, "没有满足 ¥" + amount + " 的广告", "No ads match ¥" + amount));
            } else {
                tip(I18n.t(c, "已按 ¥" + amount + " 筛选 · 共 " + arr.length() + " 条广告", "Filtered by ¥" + amount + " · " + arr.length() + " ads"));
            }
        }
        // The empty-state text depends on side. The "buy" side invites posting a buy request, and
        // the "sell" side distinguishes "no ads at all" from "none for this amount".
        if (arr.length() == 0) {
            if (side.equals("buy")) {
                listBox.addView(Ui.empty(c, "还没有求购单，点上方「发布求购」自己挂一条"));
            } else {
                listBox.addView(Ui.empty(c, amount.isEmpty() ? "暂无在售广告，稍后再来看看" : ("没有满足 ¥" + amount + " 的广告")));
            }
            return;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i);
            // Non-object entries are skipped. The spacer test below still uses the raw index, so a
            // 10dp gap follows every drawn entry except the one at the last index.
            if (it == null) continue;
            listBox.addView(adRow(c, it));
            if (i < arr.length() - 1) {
                View sp = new View(c);
                sp.setLayoutParams(new LayoutParams(1, Ui.dpI(c, 10)));
                listBox.addView(sp);
            }
        }
    }

    /**
     * Builds a signature from each ad's aid, price, remain and bot flag, joined with ':' and ';'.
     * A change to any other field, such as limits or seller stats, leaves the signature unchanged
     * and does not by itself trigger a redraw.
     */
    private String adsSig(JSONArray arr) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i);
            if (it == null) continue;
            sb.append(Json.s(it, "aid")).append(':')
              .append(Json.s(it, "price")).append(':')
              .append(Json.s(it, "remain")).append(':')
              .append(it.optBoolean("isBot", false) ? 1 : 0).append(';');
        }
        return sb.toString();
    }

    private View adRow(Context c, JSONObject ad) {
        LinearLayout card = Ui.col(c);
        card.setBackground(Ui.card(c, 12, 0xFFF7F8FA));
        card.setPadding(Ui.dpI(c, 12), Ui.dpI(c, 12), Ui.dpI(c, 12), Ui.dpI(c, 12));
        JSONObject s = ad.optJSONObject("seller");
        // With no seller object, the placeholder name "商家" is used and every seller stat falls
        // back to 0 or empty.
        String merchant = s == null ? "商家" : Json.s(s, "merchantName");
        boolean certified = s != null && s.optBoolean("certified", false);
        boolean isBot = ad.optBoolean("isBot", false);
        boolean isBuyAd = "buy".equals(Json.s(ad, "side"));
        int totalOrders = s == null ? 0 : Json.i(s, "totalOrders", 0);
        int totalComplete = s == null ? 0 : Json.i(s, "totalComplete", 0);
        long releaseSecs = s == null ? 0 : Json.l(s, "releaseSecs");
        String sellerUid = s == null ? "" : Json.s(s, "uid");

        LinearLayout top = Ui.row(c);
        // The avatar shows the first character of the merchant name, or "商" when the name is
        // empty.
        TextView av = Ui.tvBold(c, merchant.isEmpty() ? "商" : merchant.substring(0, 1), 12, 0xFFFFFFFF);
        av.setGravity(Gravity.CENTER);
        av.setBackground(Ui.circle(0xFFE4E7EC, c));
        top.addView(av, new LayoutParams(Ui.dpI(c, 26), Ui.dpI(c, 26)));
        top.addView(Ui.hSpace(c, 8));
        LinearLayout name = Ui.col(c);
        LinearLayout nrow = Ui.row(c);
        // 商家名最宽 120dp，超出省略；认证徽标在名字后
        TextView nm = Ui.tvBold(c, merchant, 13, 0xFF11161C);
        Ui.ellipsize(nm);
        nm.setMaxWidth(Ui.dpI(c, 120));
        nrow.addView(nm);
        if (certified) {
            TextView tag = Ui.tvBold(c, "已认证", 9, 0xFF0ECB81);
            tag.setGravity(Gravity.CENTER);
            tag.setBackground(Ui.round(0x1F0ECB81, c, 4));
            tag.setPadding(Ui.dpI(c, 4), Ui.dpI(c, 1), Ui.dpI(c, 4), Ui.dpI(c, 1));
            LayoutParams tlp = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT); tlp.leftMargin = Ui.dpI(c, 6);
            nrow.addView(tag, tlp);
        }
        name.addView(nrow);
        // 副标题：求购单 =「买家求购 · uid」；卖单 =「成交 N 笔 · 平均放币时长」，无成交则显示挂单数
        String sub;
        // The subtitle has three cases. Buy ads show "买家求购" plus the uid when present. Sell ads
        // with completed trades show the trade count and, if releaseSecs is above 0, the average
        // release time. Otherwise the ad count is shown with a new-merchant note.
        if (isBuyAd) {
            sub = "买家求购" + (sellerUid.isEmpty() ? "" : " · " + sellerUid);
        } else if (totalComplete > 0) {
            sub = I18n.t(getContext(), "成交 ", "Trades ") + totalComplete + I18n.t(getContext(), " 笔", "") + (releaseSecs > 0 ? I18n.t(getContext(), " · 平均 ", " · avg ") + fmtSecs(releaseSecs) + I18n.t(getContext(), " 放币", " release") : "");
        } else {
            sub = "挂单 " + totalOrders + " 笔 · 新商家";
        }
        TextView subView = Ui.tv(c, sub, 10, 0xFF8F98A3);
        LayoutParams slp = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT); slp.topMargin = Ui.dpI(c, 3);
        name.addView(subView, slp);
        top.addView(name, new LayoutParams(0, WRAP_CONTENT, 1f));

        LinearLayout priceCol = Ui.col(c);
        priceCol.setGravity(Gravity.END);
        TextView p = Ui.tvNum(c, "¥" + Json.s(ad, "price"), 16, 0xFF16C784);
        p.setGravity(Gravity.END);
        priceCol.addView(p);
        TextView pu = Ui.tv(c, "单价 / USDT", 9.5f, 0xFF8F98A3);
        pu.setGravity(Gravity.END);
        LayoutParams pulp = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT); pulp.topMargin = Ui.dpI(c, 3);
        priceCol.addView(pu, pulp);
        top.addView(priceCol, new LayoutParams(Ui.dpI(c, 90), WRAP_CONTENT));
        card.addView(top);

        LinearLayout bot = Ui.row(c);
        LayoutParams blp = new LayoutParams(MATCH_PARENT, WRAP_CONTENT); blp.topMargin = Ui.dpI(c, 10);
        LinearLayout col1 = Ui.col(c);
        TextView lim = Ui.tv(c, I18n.t(c, "限额 ¥", "Limit ¥") + Json.s(ad, "minCny") + " ~ ¥" + Json.s(ad, "maxCny"), 10.5f, 0xFF5D6673);
        col1.addView(lim);
        // remain is labelled "still needed" on buy ads and "available" on sell ads.
        TextView rem = Ui.tv(c, (isBuyAd ? I18n.t(c, "还需 ", "Needs ") : I18n.t(c, "可用 ", "Avail. ")) + Json.s(ad, "remain") + " USDT", 10.5f, 0xFF8F98A3);
        LayoutParams rlp2 = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT); rlp2.topMargin = Ui.dpI(c, 3);
        col1.addView(rem, rlp2);
        JSONArray pays = ad.optJSONArray("payKinds");
        StringBuilder payText = new StringBuilder();
        if (pays != null) for (int i = 0; i < pays.length(); i++) {
            if (payText.length() > 0) payText.append(" · ");
            payText.append(pays.optString(i));
        }
        if (payText.length() > 0) {
            TextView pk = Ui.tv(c, payText.toString(), 10, 0xFF8F98A3);
            LayoutParams plp2 = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT); plp2.topMargin = Ui.dpI(c, 3);
            col1.addView(pk, plp2);
        }
        bot.addView(col1, new LayoutParams(0, WRAP_CONTENT, 1f));
        TextView act = Ui.tvBold(c, isBuyAd ? "出售" : "购买", 13, isBuyAd ? 0xFFFFFFFF : 0xFF04110C);
        act.setGravity(Gravity.CENTER);
        act.setBackground(Ui.round(isBuyAd ? 0xFFF6465D : 0xFF0ECB81, c, 10));
        LayoutParams albp = new LayoutParams(Ui.dpI(c, 76), Ui.dpI(c, 34));
        // The button and the whole card share the same behavior. Bot ads only show a toast. Buy
        // ads open P2PSellSheet, and other ads open P2POrderSheet with the current amount filter;
        // both go through withLogin.
        act.setOnClickListener(v -> {
            if (isBot) {
                Toast.makeText(c, "该商家暂不接受在线下单，请选择其他商家", Toast.LENGTH_SHORT).show();
                return;
            }
            if (isBuyAd) withLogin(() -> new P2PSellSheet(getContext(), ad).show());
            else withLogin(() -> new P2POrderSheet(getContext(), ad, amount).show());
        });
        bot.addView(act, albp);
        card.addView(bot, blp);
        card.setOnClickListener(v -> {
            if (isBot) {
                Toast.makeText(c, "该商家暂不接受在线下单，请选择其他商家", Toast.LENGTH_SHORT).show();
                return;
            }
            if (isBuyAd) withLogin(() -> new P2PSellSheet(getContext(), ad).show());
            else withLogin(() -> new P2POrderSheet(getContext(), ad, amount).show());
        });
        return card;
    }

    // ── 放币时长：不足一分钟按秒，否则按分钟 ──
    private String fmtSecs(long s) {
        // Under a minute, the time is shown in seconds. Otherwise it is whole minutes from integer
        // division, so 45 gives "45 秒" and 150 gives "2 分钟".
        if (s < 60) return s + " 秒";
        return (s / 60) + I18n.t(getContext(), " 分钟", " min");
    }

    // ── 推送：tick 时仅在可见且距上次刷新满 5s 才刷新；订单/消息推送在可见时立即刷新广告 ──
    @Override public void onFeed(String action, JSONObject d) {
        // A tick refreshes the overview and ads only while the view is shown and at least 5000 ms
        // after the last tick-driven refresh. Taps and searches do not update lastAutoRefresh.
        if ("tick".equals(action)) {
            if (!isShown()) return;
            long now = System.currentTimeMillis();
            if (now - lastAutoRefresh < 5000) return;
            lastAutoRefresh = now;
            refresh();
            return;
        }
        // Order and message pushes reload only the ads, with no throttle, while the view is shown.
        // Any other action is ignored.
        if ("p2p_order".equals(action) || "p2p_msg".equals(action)) {
            if (!isShown()) return;
            loadAds();
        }
    }
}
