/*
 * Shows the user's open orders in a bottom dialog and lets them cancel one order or all of them.
 * The constructor builds a header and a scrollable list, then calls load. load fetches the orders
 * and hands them to render, which rebuilds one row per order. cancel and cancelAll post to the
 * server; on success they show a toast, ask MainActivity to refresh funds and call load again.
 * listBox is the shared state: each load, render or error fully replaces its children.
 */
package top.dratemex.exchange;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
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

import org.json.JSONArray;
import org.json.JSONObject;

/** 当前委托 — 列表 + 单笔/全部撤单。 */
public class OrderSheet extends Dialog {
    /**
     * Holds only the current list contents, whether a loading placeholder, an error message, the
     * empty message, or the order rows with their dividers.
     */
    private final LinearLayout listBox;

    public OrderSheet(Context ctx) {
        super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        Window w = getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            // Fixes the dialog at two thirds of the screen height, so a 2400 px tall display gives
            // a 1584 px dialog.
            lp.height = (int) (ctx.getResources().getDisplayMetrics().heightPixels * 0.66F);
            lp.gravity = Gravity.BOTTOM;
            w.setAttributes(lp);
        }

        LinearLayout root = Ui.col(ctx);
        root.setBackground(Ui.card(ctx, 16, 0xFFF7F8FA));
        root.setPadding(Ui.dpI(ctx, 14), Ui.dpI(ctx, 12), Ui.dpI(ctx, 14), Ui.dpI(ctx, 10));

        LinearLayout head = Ui.row(ctx);
        TextView title = Ui.tvBold(ctx, "当前委托", 15, 0xFF11161C);
        Ui.ellipsize(title);
        // Zero width with weight 1 gives the title all leftover width, keeping the cancel-all and
        // close buttons pinned to the right.
        head.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView all = Ui.tv(ctx, "全部撤销", 12, 0xFF5D6673);
        all.setPadding(Ui.dpI(ctx, 14), 0, Ui.dpI(ctx, 6), 0);
        all.setOnClickListener(v -> cancelAll());
        head.addView(all);
        TextView close = Ui.tv(ctx, "×", 20, 0xFF8F98A3);
        close.setPadding(Ui.dpI(ctx, 14), 0, 0, 0);
        close.setOnClickListener(v -> dismiss());
        head.addView(close);
        root.addView(head);

        ScrollView scroll = new ScrollView(ctx);
        listBox = Ui.col(ctx);
        listBox.setPadding(0, Ui.dpI(ctx, 8), 0, 0);
        scroll.addView(listBox, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Zero height with weight 1 makes the scroll view fill whatever the fixed dialog height
        // leaves below the header.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(root);
        // Starts the fetch during construction, before the dialog is shown.
        load();
    }

    private void load() {
        // The placeholder stays until either render or the error callback clears the list.
        listBox.removeAllViews();
        listBox.addView(Ui.empty(getContext(), "加载中…"));
        Http.get("/api/order/open", new Http.Cb() {
            @Override public void ok(Object d) { render(Json.arr(d)); }
            @Override public void err(String code, String msg, int status) {
                listBox.removeAllViews();
                listBox.addView(Ui.empty(getContext(), msg));
            }
        });
    }

    private void render(JSONArray list) {
        Context ctx = getContext();
        listBox.removeAllViews();
        // An empty array shows a message and returns before any rows are built.
        if (list.length() == 0) {
            listBox.addView(Ui.empty(ctx, "暂无未完成委托"));
            return;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            // Array entries that are not objects are skipped silently.
            if (o == null) continue;
            String sym = Json.s(o, "symbol");
            // Strips a trailing USDT so that "BTCUSDT" becomes "BTC" and is shown as "BTC/USDT". A
            // symbol without that suffix still gets "/USDT" appended.
            if (sym.endsWith("USDT")) sym = sym.substring(0, sym.length() - 4);
            String side = Json.s(o, "side");
            String type = Json.s(o, "type");
            // Any side other than exactly "buy" is drawn as a sell, in red.
            boolean buy = "buy".equals(side);
            // These digit counts are passed to Fmt.price and Fmt.amount. 2 and 5 are given to
            // Json.i as the third argument.
            int pp = Json.i(o, "pricePrecision", 2);
            int ap = Json.i(o, "amountPrecision", 5);

            LinearLayout box = Ui.col(ctx);
            box.setPadding(0, Ui.dpI(ctx, 9), 0, Ui.dpI(ctx, 9));

            LinearLayout r1 = Ui.row(ctx);
            r1.addView(Ui.pill(ctx, buy ? "买入" : "卖出", buy ? 0xFF16C784 : 0xFFF6465D,
                    0x1A1A1A1A, 10, 2, 5));
            r1.addView(Ui.hSpace(ctx, 6));
            r1.addView(Ui.tvBold(ctx, sym + "/USDT", 13, 0xFF11161C));
            r1.addView(Ui.hSpace(ctx, 6));
            // Types other than limit and stop_market are shown as received.
            String tl = "limit".equals(type) ? "限价" : ("stop_market".equals(type) ? "止损" : type);
            r1.addView(Ui.tv(ctx, tl, 10.5f, 0xFF8F98A3));
            // An empty weighted spacer pushes the price to the right edge of the row.
            r1.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
            // A price of zero or less is shown as "市价" rather than formatted.
            long px = Json.l(o, "price");
            r1.addView(Ui.tvNum(ctx, px > 0 ? Fmt.price(px, pp) : "市价", 13,
                    buy ? 0xFF16C784 : 0xFFF6465D));
            box.addView(r1);

            LinearLayout r2 = Ui.row(ctx);
            LinearLayout.LayoutParams r2lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            r2lp.topMargin = Ui.dpI(ctx, 5);
            long amt = Json.l(o, "amount");
            long filled = Json.l(o, "filled");
            r2.addView(Ui.tv(ctx, "数量 " + Fmt.amount(amt, ap) + " · 已成交 "
                    + Fmt.amount(filled, ap), 10.5f, 0xFF8F98A3), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            TextView cancel = Ui.tv(ctx, "撤单", 11, 0xFF04110C);
            cancel.setGravity(Gravity.CENTER);
            cancel.setBackground(Ui.round(0xFFE2E2E2, ctx, 5));
            cancel.setPadding(Ui.dpI(ctx, 12), Ui.dpI(ctx, 4), Ui.dpI(ctx, 12), Ui.dpI(ctx, 4));
            // Captured per row so each button cancels its own order.
            final String oid = Json.s(o, "oid");
            cancel.setOnClickListener(v -> cancel(oid));
            r2.addView(cancel);
            box.addView(r2, r2lp);

            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            blp.topMargin = Ui.dpI(ctx, 2);
            listBox.addView(box, blp);
            View line = new View(ctx);
            line.setBackgroundColor(0x0F000000);
            // A half-dp divider follows every row, including the last.
            listBox.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dpI(ctx, 0.5F)));
        }
    }

    /** 撤单成功后立即刷新资金。 */
    private void refreshFunds() {
        // If no MainActivity instance is set, the funds are simply not refreshed.
        if (MainActivity.inst != null) MainActivity.inst.refreshFunds();
    }

    private void cancel(String oid) {
        JSONObject b = new JSONObject();
        try { b.put("oid", oid); } catch (Exception ignored) {}
        Http.post("/api/order/cancel", b, new Http.Cb() {
            @Override public void ok(Object d) {
                Toast.makeText(getContext(), "已撤单", Toast.LENGTH_SHORT).show();
                refreshFunds();
                // Reloading removes the cancelled order. On failure the list is left as is and
                // only a toast appears.
                load();
            }
            @Override public void err(String code, String msg, int status) {
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void cancelAll() {
        // Posts an empty JSON object as the body.
        Http.post("/api/order/cancelAll", new JSONObject(), new Http.Cb() {
            @Override public void ok(Object d) {
                // The count is the length of the "canceled" array in the response, so
                // {"canceled":[a,b]} produces "已撤销 2 笔". A non-object response or a missing array
                // reports 0.
                int n = (d instanceof JSONObject && ((JSONObject) d).optJSONArray("canceled") != null)
                        ? ((JSONObject) d).optJSONArray("canceled").length() : 0;
                Toast.makeText(getContext(), "已撤销 " + n + " 笔", Toast.LENGTH_SHORT).show();
                refreshFunds();
                load();
            }
            @Override public void err(String code, String msg, int status) {
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
