/*
 * Builds the assets screen: a header with a hide toggle, a total-value card with four action
 * buttons, a per-coin list inside a scroll view, and a risk note. load fetches tickers into
 * priceUsdt and then calls loadBalances whether the tickers request succeeds or fails.
 * loadBalances fills balances and redraws both the total and the list. Both renderers read the
 * shared hide flag, priceUsdt and balances. Feed messages of type "ticker" update prices and
 * recompute only the total, while "tick" messages refetch balances when the view is visible and
 * the user is signed in.
 */
package top.dratemex.exchange;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// "资产" 页：USDT 总资产估值, 充值/提现/转账/流水 操作键, 分隔线列表, 每币折合 USDT
public class AssetsView extends LinearLayout implements MainActivity.Feed {
    /**
     * USDT price of one unit of each base asset, as a double after dividing the server's integer
     * "last" by 1e8; any asset missing from the map is valued at 0.
     */
    private final Map<String, Double> priceUsdt = new HashMap<>();
    /**
     * Raw balance objects from the last successful balances fetch; emptied by clear() on a fetch
     * failure or when signed out.
     */
    private final List<JSONObject> balances = new ArrayList<>();
    private final TextView totalText, subText;
    private final LinearLayout listBox;
    /**
     * When true, the total, quantities and row values show "****"; the eye icon flips it and
     * re-renders from cached data without refetching.
     */
    private boolean hide = false;

    public AssetsView(Context c) {
        super(c);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFFFFFFF);

        LinearLayout head = Ui.row(c);
        head.setPadding(Ui.dpI(c, 18), Ui.dpI(c, 18), Ui.dpI(c, 18), Ui.dpI(c, 2));
        TextView t = Ui.tvBold(c, "资产", 17, 0xFF11161C);
        t.setLetterSpacing(0.02f);
        head.addView(t, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView eye = Ui.tv(c, "◉", 14, 0xFF8F98A3);
        eye.setOnClickListener(v -> {
            hide = !hide;
            eye.setTextColor(hide ? 0xFF8F98A3 : 0xFF5D6673);
            renderTotal();
            renderList();
        });
        head.addView(eye);
        addView(head);

        // 总资产卡：小标签 · 总额 · 折合；下面 充值/提现/转账/流水 操作键
        LinearLayout card = Ui.col(c);
        card.setBackground(Ui.card(c, 14, 0xFFF7F8FA));
        card.setPadding(Ui.dpI(c, 18), Ui.dpI(c, 18), Ui.dpI(c, 18), Ui.dpI(c, 16));
        LayoutParams cp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        cp.leftMargin = cp.rightMargin = Ui.dpI(c, 16);
        cp.topMargin = Ui.dpI(c, 8);

        TextView lb = Ui.tv(c, "总资产估值 (USDT)", 11.5f, 0xFF5D6673);
        lb.setLetterSpacing(0.02f);
        totalText = Ui.tvNum(c, "—", 30, 0xFF11161C);
        totalText.setTypeface(Ui.FONT_BOLD);
        LayoutParams tp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); tp.topMargin = Ui.dpI(c, 8);
        subText = Ui.tv(c, "", 12, 0xFF5D6673);
        LayoutParams sp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        sp.topMargin = Ui.dpI(c, 4);
        card.addView(lb); card.addView(totalText, tp); card.addView(subText, sp);

        LinearLayout ops = Ui.row(c);
        LayoutParams op = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); op.topMargin = Ui.dpI(c, 14);
        card.addView(ops, op);
        // Buttons appear in the order deposit, withdraw, transfer, ledger, but their which codes
        // are 0, 1, 3, 2, and actionBtn dispatches on the code, not the position.
        ops.addView(actionBtn(c, "充值", 0), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        LayoutParams wp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1); wp.leftMargin = Ui.dpI(c, 8);
        ops.addView(actionBtn(c, "提现", 1), wp);
        LayoutParams ap = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1); ap.leftMargin = Ui.dpI(c, 8);
        ops.addView(actionBtn(c, "转账", 3), ap);
        LayoutParams lp2 = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1); lp2.leftMargin = Ui.dpI(c, 8);
        ops.addView(actionBtn(c, "流水", 2), lp2);
        addView(card, cp);

        // 资产列表头（左 币种 · 右 折合 USDT）
        LinearLayout lh = Ui.row(c);
        LayoutParams lhp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lhp.leftMargin = lhp.rightMargin = Ui.dpI(c, 18); lhp.topMargin = Ui.dpI(c, 18); lhp.bottomMargin = Ui.dpI(c, 8);
        TextView a = Ui.tvBold(c, "币种", 12, 0xFF5D6673);
        TextView b = Ui.tv(c, "折合 USDT", 11, 0xFF8F98A3); b.setGravity(Gravity.END);
        lh.addView(a, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        lh.addView(b, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(lh, lhp);

        ScrollView sc = new ScrollView(c);
        listBox = Ui.col(c); listBox.setPadding(Ui.dpI(c, 14), 0, Ui.dpI(c, 14), Ui.dpI(c, 18));
        // Fill-viewport stretches listBox to the scroll view's height, so a short empty state
        // still occupies the whole area.
        sc.setFillViewport(true); sc.addView(listBox, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Zero height with weight 1 gives the scroll view all the space left after the header,
        // card, list header and bottom note.
        addView(sc, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        // 底部风险提示
        addView(Ui.bottomNote(c, I18n.t(c,
                "数字资产价格波动较大，请自行评估风险并谨慎决策。",
                "Crypto assets are volatile. Assess the risk and trade carefully.")),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Data loads immediately, but the view only joins the live feed if MainActivity.inst
        // already exists; otherwise it gets no ticker or tick updates.
        load();
        MainActivity inst = MainActivity.inst;
        if (inst != null) inst.addFeed(this);
    }

    /**
     * which selects the sheet: 0 deposit, 1 withdraw, 3 transfer, any other value the ledger. The
     * sheet opens inside requireLogin's callback, and the tap does nothing if MainActivity.inst is
     * null.
     */
    private TextView actionBtn(Context c, String text, int which) {
        TextView b = Ui.tvBold(c, text, 13, 0xFF11161C);
        b.setGravity(Gravity.CENTER);
        b.setMinimumHeight(Ui.dpI(c, 44));
        b.setPadding(0, Ui.dpI(c, 12), 0, Ui.dpI(c, 12));
        b.setBackground(Ui.stroke(0xFFEFF1F4, 0x14000000, c, 10, 0.5f));
        b.setOnClickListener(v -> {
            MainActivity inst = MainActivity.inst;
            if (inst == null) return;
            inst.requireLogin(() -> {
                if (which == 0) new TransferSheet(getContext(), TransferSheet.MODE_DEPOSIT).show();
                else if (which == 1) new TransferSheet(getContext(), TransferSheet.MODE_WITHDRAW).show();
                else if (which == 3) WalletSheet.showTransfer(getContext());
                else new LedgerSheet(getContext()).show();
            });
        });
        return b;
    }

    public void load() { // 拉 tickers 算每币 USDT 价，再拉余额
        // When signed out, this shows the sign-in prompt without making any network call.
        if (!Store.loggedIn()) { clear(); return; }
        Http.get("/api/market/tickers", new Http.Cb() {
            @Override public void ok(Object data) {
                JSONArray arr = Json.arr(data);
                priceUsdt.clear(); priceUsdt.put("USDT", 1.0);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject t = arr.optJSONObject(i); if (t == null) continue;
                    String sym = Json.s(t, "symbol");
                    // When base is empty, the base is derived from the symbol, e.g. "BTCUSDT"
                    // becomes "BTC".
                    String base = Json.s(t, "base"); if (base.isEmpty()) base = sym.replace("USDT", "");
                    // "last" is fixed-point with 8 decimals, e.g. 6500000000000 becomes 65000.0.
                    priceUsdt.put(base, Json.l(t, "last") / 1e8);
                }
                loadBalances();
            }
            // A tickers failure still loads balances with the previous prices; on a first load the
            // map is empty, so every coin, USDT included, is valued at 0.
            @Override public void err(String e, String m, int s) { loadBalances(); }
        });
    }

    private void loadBalances() {
        Http.get("/api/account/balances", new Http.Cb() {
            @Override public void ok(Object data) {
                balances.clear();
                JSONArray arr = Json.arr(data);
                // Non-object entries are skipped, so the list and the coin count cover only
                // well-formed balances.
                for (int i = 0; i < arr.length(); i++) { JSONObject b = arr.optJSONObject(i); if (b != null) balances.add(b); }
                renderTotal(); renderList();
            }
            // Any balances error discards the cached balances and falls back to the placeholder
            // state.
            @Override public void err(String c, String m, int s) { clear(); }
        });
    }

    /**
     * Signed out, this shows a login button whose callback reloads and switches to the "assets"
     * tab. Signed in, it shows an empty placeholder.
     */
    public void clear() {
        balances.clear();
        totalText.setText("—");
        subText.setText(Store.loggedIn() ? I18n.t(getContext(), "暂无资产", "No assets") : I18n.t(getContext(), "登录后查看资产", "Sign in to see your assets"));
        listBox.removeAllViews();
        if (!Store.loggedIn()) {
            TextView b = Ui.button(getContext(), "登录 / 注册", 0xFF11161C, 0xFFFFFFFF, 42, 14);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dpI(getContext(), 42));
            lp.topMargin = Ui.dpI(getContext(), 14);
            b.setOnClickListener(v -> {
                MainActivity inst = MainActivity.inst;
                if (inst != null) inst.requireLogin(() -> { load(); inst.show("assets"); });
            });
            listBox.addView(b, lp);
        } else listBox.addView(Ui.empty(getContext(), "暂无资产"));
    }

    /**
     * Sums quantity × price over all balances, using "total" so frozen funds count. For example, a
     * total of 150000000 (1.5) at 60000.0 adds 90000.0.
     */
    private void renderTotal() {
        double sum = 0;
        for (JSONObject b : balances) {
            String a = Json.s(b, "asset");
            double p = priceUsdt.containsKey(a) ? priceUsdt.get(a) : 0;
            double qty = Json.l(b, "total") / 1e8;
            sum += qty * p;
        }
        // Scales back to 8-decimal fixed point for Fmt.money, truncating toward zero.
        long usdt = (long) (sum * 1e8);
        Context c = getContext();
        String money = Fmt.money(usdt);
        totalText.setText(hide ? "****" : money);
        String count = I18n.t(c, "共 " + balances.size() + " 种币 · 现货账户", balances.size() + " coins · spot account");
        // The converted fiat figure appears only when the preferred fiat is not USDT, and it is
        // not masked by hide.
        if (!"USDT".equals(Prefs.fiat(c))) {
            subText.setText(I18n.fiat(usdt, c) + " · " + count);
        } else {
            subText.setText(count);
        }
    }

    /**
     * Rebuilds every row from balances on each call. The quantity line shows available and, only
     * when above 0, frozen, both to 6 decimals; the right column values the whole "total".
     */
    private void renderList() {
        Context c = getContext(); listBox.removeAllViews();
        if (balances.isEmpty()) { listBox.addView(Ui.empty(c, "暂无资产")); return; }
        for (JSONObject b : balances) {
            String asset = Json.s(b, "asset");
            long avail = Json.l(b, "available");
            long frozen = Json.l(b, "frozen");
            double p = priceUsdt.containsKey(asset) ? priceUsdt.get(asset) : 0;
            // Uses the same valuation as renderTotal: total/1e8 × price, rescaled by 1e8 and
            // truncated, so the rows add up to the card figure apart from rounding.
            long usdt = (long) (Json.l(b, "total") / 1e8 * p * 1e8);

            LinearLayout row = Ui.row(c);
            row.setPadding(0, Ui.dpI(c, 16), 0, Ui.dpI(c, 16));
            row.addView(Ui.coinBadge(c, asset, 28));
            row.addView(Ui.hSpace(c, 12));
            LinearLayout left = Ui.col(c);
            left.addView(Ui.tvBold(c, asset, 13.5f, 0xFF11161C));
            TextView qt = Ui.tv(c, hide ? "****" : Fmt.amount(avail, 6) + (frozen > 0 ? " 冻结 " + Fmt.amount(frozen, 6) : ""), 10.5f, 0xFF8F98A3);
            LayoutParams qp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); qp.topMargin = Ui.dpI(c, 3);
            left.addView(qt, qp);
            row.addView(left, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

            LinearLayout right = Ui.col(c); right.setGravity(Gravity.END);
            TextView v = Ui.tvNum(c, hide ? "****" : Fmt.money(usdt), 13, 0xFF11161C); v.setGravity(Gravity.END);
            right.addView(v);
            // The withdraw chip has no listener of its own; a tap on it reaches the row's
            // listener, which opens a withdraw sheet preset to this asset.
            TextView wd = Ui.tv(c, "提现", 10.5f, 0xFF5D6673); wd.setGravity(Gravity.CENTER);
            wd.setBackground(Ui.stroke(0xFFEFF1F4, 0x14000000, c, 6, 0.5f));
            wd.setPadding(Ui.dpI(c, 9), Ui.dpI(c, 4), Ui.dpI(c, 9), Ui.dpI(c, 4));
            LayoutParams wp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            wp.topMargin = Ui.dpI(c, 5);
            right.addView(wd, wp);
            row.addView(right, new LayoutParams(Ui.dpI(c, 98), LayoutParams.WRAP_CONTENT));
            row.setOnClickListener(v0 -> new TransferSheet(getContext(), TransferSheet.MODE_WITHDRAW, asset).show());
            listBox.addView(row);
            // A hairline divider follows every row, including the last. The 40dp inset equals the
            // 28dp badge plus the 12dp gap, so the line starts under the text.
            View d = new View(c); d.setBackgroundColor(0x0F000000);
            LayoutParams dp2 = new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dpI(c, 0.5f)); dp2.leftMargin = Ui.dpI(c, 40);
            listBox.addView(d, dp2);
        }
    }

    /**
     * "tick" only refetches balances, not prices. "ticker" merges prices, skipping entries without
     * a base (no symbol fallback here), and redraws only the total, so list values stay stale
     * until the next renderList.
     */
    @Override public void onFeed(String type, JSONObject data) {
        if ("tick".equals(type)) { if (isShown() && Store.loggedIn()) loadBalances(); return; }
        if (!"ticker".equals(type)) return;
        JSONArray arr = data.optJSONArray("data");
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject t = arr.optJSONObject(i); if (t == null) continue;
            String base = Json.s(t, "base"); if (base.isEmpty()) continue;
            priceUsdt.put(base, Json.l(t, "last") / 1e8);
        }
        if (!balances.isEmpty()) renderTotal();
    }
}
