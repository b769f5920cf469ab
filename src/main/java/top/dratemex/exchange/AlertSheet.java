/*
 * Bottom sheet that sets a price alert for the symbol current when it is built, and lists the
 * user's alerts. The constructor builds the whole view tree once, then calls buildChips and
 * loadList. The chosen direction lives in dir: the chips rewrite it and doAdd reads it, so tapping
 * a chip only changes what the next add sends. A successful add clears the input and calls
 * loadList again. Every list load or error replaces the contents of listBox rather than appending
 * to it.
 */
package top.dratemex.exchange;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 价格提醒底部弹窗：给当前币对设 涨破 / 跌破 目标价（POST /api/alert/add），下面列出已设的提醒
 * （GET /api/alert/list），每条标 监控中 / 已触发。
 */
public class AlertSheet extends Dialog {
    /**
     * Read once at construction, so if the current symbol changes while the sheet is open, the
     * header and later adds both keep this value.
     */
    private final String symbol = Store.symbol();
    /**
     * Holds either "above" or "below", the first element of a pair in buildChips; it starts at
     * above, so the first chip is drawn selected.
     */
    private String dir = "above";

    private LinearLayout chipRow;
    private EditText priceInput;
    private LinearLayout listBox;

    public AlertSheet(Context ctx) {
        super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        Window win = getWindow();
        if (win != null) {
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = win.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            // The sheet takes 70% of the screen height: on a display 2000px tall that is 1400px,
            // truncated to int.
            lp.height = (int) (ctx.getResources().getDisplayMetrics().heightPixels * 0.7f);
            lp.gravity = Gravity.BOTTOM;
            win.setAttributes(lp);
            // Resizing for the soft keyboard keeps the price field and the add button above the
            // keyboard instead of under it.
            win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        LinearLayout root = Ui.col(ctx);
        root.setBackground(Ui.card(ctx, 16.0f, -526086));
        root.setPadding(Ui.dpI(ctx, 14), Ui.dpI(ctx, 12), Ui.dpI(ctx, 14), Ui.dpI(ctx, 10));
        LinearLayout head = Ui.row(ctx);
        head.addView(Ui.tvBold(ctx, "价格提醒", 15, -15657444));
        head.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
        TextView close = Ui.tv(ctx, "×", 20, -7366493);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> dismiss());
        head.addView(close, new LinearLayout.LayoutParams(Ui.dpI(ctx, 40), Ui.dpI(ctx, 40)));
        root.addView(head);
        root.addView(Ui.tvNum(ctx, pair(symbol), 13, 0xFF11161C));
        chipRow = Ui.row(ctx);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        clp.topMargin = Ui.dpI(ctx, 10);
        root.addView(chipRow, clp);
        priceInput = Ui.input(ctx, "目标价 (USDT)", 12);
        priceInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dpI(ctx, 42));
        plp.topMargin = Ui.dpI(ctx, 8);
        root.addView(priceInput, plp);
        TextView addBtn = Ui.button(ctx, "添加", -15657444, Color.WHITE, 42, 13.5f);
        addBtn.setOnClickListener(v -> doAdd());
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dpI(ctx, 42));
        alp.topMargin = Ui.dpI(ctx, 8);
        root.addView(addBtn, alp);
        listBox = Ui.col(ctx);
        ScrollView scroll = new ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(listBox);
        // Height 0 with weight 1 lets the list take whatever height the fixed-height sheet has
        // left after the header, chips, input and button, and scroll inside it.
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
        slp.topMargin = Ui.dpI(ctx, 8);
        root.addView(scroll, slp);
        setContentView(root);
        // Both calls use chipRow and listBox, so they must run after those fields are assigned
        // above.
        buildChips();
        loadList();
    }

    @Override
    public void show() {
        super.show();
        Window win = getWindow();
        // setContentView 会把浮动窗口改回包裹内容：显示后再设一次底部弹窗的尺寸
        if (win != null) win.setLayout(WindowManager.LayoutParams.MATCH_PARENT, (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.7f));
    }

    /** BTCUSDT -> BTC/USDT */
    private static String pair(String s) {
        // Only a symbol longer than four characters that ends in USDT is split; "USDT" itself or
        // "ETHBTC" comes back unchanged.
        return s.endsWith("USDT") && s.length() > 4 ? s.substring(0, s.length() - 4) + "/USDT" : s;
    }

    private void buildChips() {
        Context ctx = getContext();
        // The row is rebuilt from scratch on every tap, so the colours of both chips follow the
        // new dir value.
        chipRow.removeAllViews();
        String[][] dirs = { { "above", "涨破" }, { "below", "跌破" } };
        for (String[] d : dirs) {
            boolean on = d[0].equals(dir);
            TextView chip = Ui.pill(ctx, d[1], on ? -4684277 : -10656141, on ? -134186 : -1052172, 11.5f, 7, 14);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            lp.rightMargin = Ui.dpI(ctx, 6);
            // The lambda captures d, so each chip writes its own key into dir and then redraws the
            // whole row.
            chip.setOnClickListener(v -> { dir = d[0]; buildChips(); });
            chipRow.addView(chip, lp);
        }
    }

    private void doAdd() {
        JSONObject body = new JSONObject();
        try {
            body.put("symbol", symbol);
            body.put("dir", dir);
            // The price is sent as the trimmed text with no local check. If the server rejects it,
            // err shows its message as a toast and the input keeps its text.
            body.put("price", priceInput.getText().toString().trim());
        } catch (Exception ignored) {
        }
        Http.post("/api/alert/add", body, new Http.Cb() {
            @Override
            public void ok(Object data) {
                // Clearing only on success lets the user correct a rejected price without retyping
                // it.
                priceInput.setText("");
                Toast.makeText(getContext(), I18n.tr(getContext(), "提醒已设置"), Toast.LENGTH_SHORT).show();
                loadList();
            }

            @Override
            public void err(String code, String message, int http) {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadList() {
        Http.get("/api/alert/list", new Http.Cb() {
            @Override
            public void ok(Object data) { render(Json.arr(data)); }

            @Override
            public void err(String code, String message, int http) {
                // On failure the old rows are dropped and replaced by the server's message.
                listBox.removeAllViews();
                listBox.addView(Ui.empty(getContext(), message));
            }
        });
    }

    private void render(JSONArray items) {
        Context ctx = getContext();
        listBox.removeAllViews();
        // Items that aren't JSON objects are skipped, and an empty array leaves the list blank
        // with no empty-state text.
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o == null) continue;
            // Any dir other than above is drawn as 跌破, and any status other than active is shown
            // as 已触发.
            boolean above = "above".equals(Json.s(o, "dir"));
            boolean active = "active".equals(Json.s(o, "status"));
            LinearLayout r = Ui.row(ctx);
            r.setBackground(Ui.round(-1052172, ctx, 10));
            r.setPadding(Ui.dpI(ctx, 12), Ui.dpI(ctx, 10), Ui.dpI(ctx, 12), Ui.dpI(ctx, 10));
            r.addView(Ui.tvBold(ctx, pair(Json.s(o, "symbol")), 12.5f, -15657444));
            r.addView(Ui.hSpace(ctx, 8));
            r.addView(Ui.tv(ctx, above ? "涨破" : "跌破", 11.5f, above ? 0xFF16C784 : 0xFFF6465D));
            r.addView(Ui.hSpace(ctx, 6));
            // Weight 1 on the price pushes the status pill to the right edge of the row.
            r.addView(Ui.tvNum(ctx, Json.s(o, "price"), 12.5f, 0xFF11161C), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            r.addView(Ui.pill(ctx, active ? "监控中" : "已触发", active ? 0xFF16C784 : -7366493,
                    active ? Ui.alpha(0xFF16C784, 26) : 0x14000000, 10, 3, 8));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lp.topMargin = Ui.dpI(ctx, 8);
            listBox.addView(r, lp);
        }
    }
}
