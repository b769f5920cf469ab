/*
 * Shows a bottom sheet listing the account's recent balance changes. The constructor builds a
 * header and a scrollable list container, then immediately calls load, which puts a loading
 * placeholder in the list and requests the ledger. The success callback hands the array to render,
 * which clears the list and rebuilds it. The error callback clears the list and shows the server
 * message instead. listBox is the only view whose content changes after construction.
 */
package top.dratemex.exchange;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** 资金流水底部弹窗：GET /api/account/ledger。 */
public class LedgerSheet extends Dialog {

    /**
     * Cleared and refilled by both callbacks of load, so it only ever holds one state: the
     * placeholder, the rows, the empty message or the error.
     */
    private final LinearLayout listBox;

    public LedgerSheet(Context ctx) {
        super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        Window w = getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0x00000000));
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Sheet height is 70% of the display height, for example 2400 px gives 1680 px,
            // anchored to the bottom by the gravity below.
            lp.height = (int) (ctx.getResources().getDisplayMetrics().heightPixels * 0.7f);
            lp.gravity = Gravity.BOTTOM;
            w.setAttributes(lp);
        }
        LinearLayout root = Ui.col(ctx);
        root.setBackground(Ui.card(ctx, 16, -526086));
        root.setPadding(Ui.dpI(ctx, 14), Ui.dpI(ctx, 12),
                Ui.dpI(ctx, 14), Ui.dpI(ctx, 10));

        LinearLayout head = Ui.row(ctx);
        head.addView(Ui.tvBold(ctx, "资金流水", 15, -15657444),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView close = Ui.tv(ctx, "×", 20, -7366493);
        close.setOnClickListener(v -> dismiss());
        head.addView(close);
        root.addView(head);

        ScrollView sc = new ScrollView(ctx);
        listBox = Ui.col(ctx);
        listBox.setPadding(0, Ui.dpI(ctx, 8), 0, 0);
        sc.addView(listBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 lets the scroll view take all the space under the header, so long
        // lists scroll inside the fixed-height sheet.
        root.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        // Runs after listBox is assigned, so the request starts as soon as the sheet is
        // constructed, even before show is called.
        load();
    }

    private void load() {
        listBox.addView(Ui.empty(getContext(), "加载中…"));
        // The limit query parameter asks the server for 60 entries; render draws whatever the
        // array holds.
        Http.get("/api/account/ledger?limit=60", new Http.Cb() {
            @Override
            public void ok(Object data) { render(Json.arr(data)); }

            @Override
            public void err(String code, String message, int status) {
                listBox.removeAllViews();
                listBox.addView(Ui.empty(getContext(), message));
            }
        });
    }

    private void render(JSONArray arr) {
        Context ctx = getContext();
        listBox.removeAllViews();
        // An empty array shows a single message instead of rows.
        if (arr.length() == 0) {
            listBox.addView(Ui.empty(ctx, "暂无流水"));
            return;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject r = arr.optJSONObject(i);
            // Elements that are not JSON objects are skipped without a row or divider.
            if (r == null) continue;
            String asset = Json.s(r, "asset");
            long change = Json.l(r, "change");
            String type = Json.s(r, "type");
            String memo = Json.s(r, "memo");
            long ts = Json.l(r, "ts");
            // A ts of 0 falls back to createdAt; if that is also 0, the time part is left out
            // below.
            if (ts == 0) ts = Json.l(r, "createdAt");

            LinearLayout row = Ui.row(ctx);
            row.setPadding(0, Ui.dpI(ctx, 10), 0, Ui.dpI(ctx, 10));
            LinearLayout left = Ui.col(ctx);
            left.addView(Ui.tvBold(ctx, typeLabel(type), 12.5f, -15657444));
            String sub = ts > 0 ? Fmt.time(ts) : "";
            // The subtitle is the time only, the memo only, "time · memo", or empty when both are
            // missing.
            if (!memo.isEmpty()) sub = sub.isEmpty() ? memo : sub + " · " + memo;
            TextView subText = Ui.tv(ctx, sub, 10.5f, -7366493);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tlp.topMargin = Ui.dpI(ctx, 3);
            left.addView(subText, tlp);
            row.addView(left, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            // Only positive changes get an explicit "+"; zero is shown unsigned but uses the same
            // colour as positive amounts.
            TextView amt = Ui.tvNum(ctx,
                    (change > 0 ? "+" : "") + Fmt.amount(change, 6) + " " + asset,
                    12.5f, change >= 0 ? 0xFF16C784 : 0xFFF6465D);
            amt.setGravity(Gravity.END);
            row.addView(amt);
            listBox.addView(row);

            // A hairline divider follows every row, including the last.
            View line = new View(ctx);
            line.setBackgroundColor(0x0F000000);
            listBox.addView(line, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 0.5f)));
        }
    }

    /**
     * A null type gets a generic label; unknown type strings are shown as they are.
     */
    private String typeLabel(String t) {
        if (t == null) return "资金变动";
        switch (t) {
            case "deposit":  return "充值";
            case "withdraw": return "提现";
            case "trade":    return "现货成交";
            case "freeze":   return "冻结";
            case "unfreeze": return "解冻";
            case "fee":      return "手续费";
            case "transfer": return "划转";
            case "refund":   return "退回";
            default:         return t;
        }
    }
}
