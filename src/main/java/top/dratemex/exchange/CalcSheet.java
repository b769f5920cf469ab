/*
 * Builds a dialog anchored to the bottom of the screen that estimates spot trade profit and loss
 * from an entry price, an exit price and a quantity. The constructor lays out the views once and
 * keeps references to the four tabs, three inputs and the result text, while two booleans hold the
 * chosen side and fee rate. Each tab tap sets one boolean, restyles all four tabs and reruns the
 * calculation; the button only reruns it. The calculation rereads the input text every time, so
 * the result follows the current text and selections.
 */
package top.dratemex.exchange;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

/**
 * 交易计算器（底部弹出的 Dialog）。
 * 输入开仓价 / 平仓价 / 数量 + 多空 + 费率（挂单 0.10%、吃单 0.15%），
 * 算出 开仓 / 平仓名义价值、毛盈亏、双边手续费、净盈亏、收益率。
 */
public class CalcSheet extends Dialog {

    /**
     * Together with isMaker this sets the initial selection of long side and taker rate, which
     * updateTabStyles paints at the end of the constructor.
     */
    private boolean isLong = true;
    /**
     * True selects the 0.10% rate and false the 0.15% rate; calc charges that one rate on both the
     * opening and the closing notional.
     */
    private boolean isMaker = false;

    private TextView longTab;
    private TextView shortTab;
    private TextView makerTab;
    private TextView takerTab;
    private EditText openInput;
    private EditText closeInput;
    private EditText amountInput;
    private TextView resultBox;

    public CalcSheet(Context ctx) {
        super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        // The window is configured before any content is set: full width, wrap-content height,
        // bottom gravity, and a transparent ColorDrawable so that only the root layout's own
        // background is drawn.
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
            android.view.WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = android.view.Gravity.BOTTOM;
            window.setAttributes(lp);
            // ADJUST_RESIZE lets the window shrink when the soft keyboard opens, so the inputs
            // near the bottom edge stay visible.
            window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        android.widget.LinearLayout root = Ui.col(ctx);
        root.setBackground(Ui.card(ctx, 16f, 0xFFF7F8FA));
        root.setPadding(Ui.dpI(ctx, 14f), Ui.dpI(ctx, 12f),
                        Ui.dpI(ctx, 14f), Ui.dpI(ctx, 14f));

        android.widget.LinearLayout header = Ui.row(ctx);
        header.addView(Ui.tvBold(ctx, "交易计算器", 15f, 0xFF11161C));
        View spacer = new View(ctx);
        header.addView(spacer, new android.widget.LinearLayout.LayoutParams(0, 1, 1f));
        TextView close = Ui.tv(ctx, "×", 20f, 0xFF8F98A3);
        close.setPadding(Ui.dpI(ctx, 14f), 0, 0, 0);
        close.setOnClickListener(v -> dismiss());
        header.addView(close);
        root.addView(header);

        TextView hint = Ui.tv(ctx, "现货盈亏试算，手续费按平台标准费率扣除。", 10f, 0xFF8F98A3);
        root.addView(hint);

        android.widget.LinearLayout tabs = Ui.row(ctx);
        android.widget.LinearLayout.LayoutParams tabsLp = new android.widget.LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        tabsLp.topMargin = Ui.dpI(ctx, 10f);
        longTab = dirTab(ctx, "做多（买入）", true);
        shortTab = dirTab(ctx, "做空（卖出）", false);
        android.widget.LinearLayout.LayoutParams lLp = new android.widget.LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        android.widget.LinearLayout.LayoutParams sLp = new android.widget.LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        sLp.leftMargin = Ui.dpI(ctx, 6f);
        tabs.addView(longTab, lLp);
        tabs.addView(shortTab, sLp);
        root.addView(tabs, tabsLp);

        openInput = numInput(ctx, "开仓价 (USDT)");
        closeInput = numInput(ctx, "平仓价 (USDT)");
        amountInput = numInput(ctx, "数量");
        root.addView(openInput, inputLp(ctx, 10));
        root.addView(closeInput, inputLp(ctx, 8));
        root.addView(amountInput, inputLp(ctx, 8));

        android.widget.LinearLayout feeRow = Ui.row(ctx);
        android.widget.LinearLayout.LayoutParams feLp = new android.widget.LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        feLp.topMargin = Ui.dpI(ctx, 10f);
        feeRow.addView(Ui.tv(ctx, "费率", 10.5f, 0xFF8F98A3));
        feeRow.addView(Ui.hSpace(ctx, 10f));
        makerTab = Ui.tv(ctx, "挂单 0.10%", 10.5f, 0xFF8F98A3);
        takerTab = Ui.tv(ctx, "吃单 0.15%", 10.5f, 0xFF8F98A3);
        makerTab.setPadding(Ui.dpI(ctx, 10f), Ui.dpI(ctx, 5f),
                            Ui.dpI(ctx, 10f), Ui.dpI(ctx, 5f));
        takerTab.setPadding(Ui.dpI(ctx, 10f), Ui.dpI(ctx, 5f),
                            Ui.dpI(ctx, 10f), Ui.dpI(ctx, 5f));
        makerTab.setOnClickListener(v -> { isMaker = true; updateTabStyles(); calc(); });
        takerTab.setOnClickListener(v -> { isMaker = false; updateTabStyles(); calc(); });
        feeRow.addView(makerTab);
        feeRow.addView(Ui.hSpace(ctx, 6f));
        feeRow.addView(takerTab);
        root.addView(feeRow, feLp);

        TextView calcBtn = Ui.button(ctx, "计算", 0xFF11161C, 0xFFFFFFFF, 42, 14f);
        android.widget.LinearLayout.LayoutParams btnLp = new android.widget.LinearLayout.LayoutParams(MATCH_PARENT, Ui.dpI(ctx, 42f));
        btnLp.topMargin = Ui.dpI(ctx, 12f);
        calcBtn.setOnClickListener(v -> calc());
        root.addView(calcBtn, btnLp);

        resultBox = Ui.tv(ctx, "填入价格与数量后点「计算」", 11.5f, 0xFF8F98A3);
        resultBox.setLineSpacing(Ui.dp(ctx, 4f), 1f);
        android.widget.LinearLayout.LayoutParams rLp = new android.widget.LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rLp.topMargin = Ui.dpI(ctx, 12f);
        root.addView(resultBox, rLp);

        TextView footnote = Ui.tv(ctx, "现货无强平机制；永续合约的强平价与资金费率不在此计算。", 9.5f, 0xFF8F98A3);
        root.addView(footnote);

        setContentView(root);
        // This must run after all four tab fields are assigned, because it dereferences each of
        // them; called any earlier, it would throw a NullPointerException.
        updateTabStyles();
    }

    /**
     * Each tab's lambda captures a fixed side, so tapping the already selected tab just
     * recomputes. Because calc also runs, a tap made before all inputs are filled swaps the
     * initial hint for the validation prompt.
     */
    private TextView dirTab(Context ctx, String title, boolean longSide) {
        TextView t = Ui.tv(ctx, title, 11.5f, 0xFF8F98A3);
        t.setGravity(android.view.Gravity.CENTER);
        t.setPadding(0, Ui.dpI(ctx, 9f), 0, Ui.dpI(ctx, 9f));
        t.setOnClickListener(v -> { isLong = longSide; updateTabStyles(); calc(); });
        return t;
    }

    private EditText numInput(Context ctx, String hint) {
        EditText e = Ui.input(ctx, hint, 12f);
        // No signed flag is set, so the numeric keyboard offers no minus key; anything that still
        // parses to zero or below is rejected by calc.
        e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        return e;
    }

    /**
     * Gives every input the same fixed 40dp height; only the top margin, in dp, differs between
     * the first field and the ones after it.
     */
    private android.widget.LinearLayout.LayoutParams inputLp(Context ctx, int topDp) {
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(MATCH_PARENT, Ui.dpI(ctx, 40f));
        lp.topMargin = Ui.dpI(ctx, topDp);
        return lp;
    }

    /**
     * Rebuilds the background and text colour of every tab from the two booleans, so exactly one
     * direction tab and one fee tab look selected after any change.
     */
    private void updateTabStyles() {
        Context ctx = getContext();
        longTab.setBackground(isLong ? Ui.round(Ui.alpha(0xFF16C784, 0x28), ctx, 6f)
                                     : Ui.card(ctx, 14f, 0xFFF7F8FA));
        longTab.setTextColor(isLong ? 0xFF16C784 : 0xFF8F98A3);
        shortTab.setBackground(!isLong ? Ui.round(Ui.alpha(0xFFF6465D, 0x28), ctx, 6f)
                                       : Ui.card(ctx, 14f, 0xFFF7F8FA));
        shortTab.setTextColor(!isLong ? 0xFFF6465D : 0xFF8F98A3);
        makerTab.setBackground(isMaker ? Ui.round(0x1AE2B04A, ctx, 5f)
                                       : Ui.round(0, ctx, 5f));
        makerTab.setTextColor(isMaker ? 0xFFB8860B : 0xFF8F98A3);
        takerTab.setBackground(!isMaker ? Ui.round(0x1AE2B04A, ctx, 5f)
                                        : Ui.round(0, ctx, 5f));
        takerTab.setTextColor(!isMaker ? 0xFFB8860B : 0xFF8F98A3);
    }

    /**
     * Unparseable, empty or non-positive input yields a prompt in the neutral colour instead of
     * numbers. Example, long at maker rate with open 100, close 110 and quantity 2: entry 200,
     * exit 220, gross (110-100)*2*1 = +20, fees (200+220)*0.001 = 0.42, net +19.58, yield
     * 19.58/200*100 = +9.79%. The same trade as a short gives gross -20 and net -20.42.
     */
    private void calc() {
        double open = parseDouble(openInput.getText().toString());
        double close = parseDouble(closeInput.getText().toString());
        double qty = parseDouble(amountInput.getText().toString());
        if (open <= 0 || close <= 0 || qty <= 0) {
            resultBox.setText("请填写开仓价、平仓价与数量（均需大于 0）");
            resultBox.setTextColor(0xFF8F98A3);
            return;
        }

        double fee = isMaker ? 0.0010 : 0.0015;
        double entry = open * qty;
        double exit = close * qty;
        // The sign flip makes a falling price profitable for a short without a separate formula.
        double direction = isLong ? 1 : -1;
        double gross = (close - open) * qty * direction;
        double feeCost = (entry + exit) * fee;
        double net = gross - feeCost;
        // Yield is measured against the entry notional and not against any margin.
        double yieldPct = entry > 0 ? net / entry * 100 : 0;

        StringBuilder sb = new StringBuilder();
        // Locale.US keeps the decimal separator a dot whatever the device locale is.
        sb.append(String.format(Locale.US, "开仓名义价值  %.2f USDT\n", entry));
        sb.append(String.format(Locale.US, "平仓名义价值  %.2f USDT\n", exit));
        // Negative values already carry a minus sign from the format, so a plus is added only for
        // zero or positive values.
        sb.append(String.format(Locale.US, "毛盈亏  %s%.2f USDT\n", gross >= 0 ? "+" : "", gross));
        sb.append(String.format(Locale.US, "手续费（双边 %.2f%%）  -%.2f USDT\n", fee * 100, feeCost));
        sb.append(String.format(Locale.US, "净盈亏  %s%.2f USDT\n", net >= 0 ? "+" : "", net));
        sb.append(String.format(Locale.US, "收益率  %s%.2f%%", yieldPct >= 0 ? "+" : "", yieldPct));
        resultBox.setText(sb.toString());
        // Zero net counts as a gain and is shown in the long colour, matching its "+0.00" text.
        resultBox.setTextColor(net >= 0 ? 0xFF16C784 : 0xFFF6465D);
    }

    /**
     * Treats null, blank and malformed text as 0, so calc's positivity check turns every one of
     * them into the same prompt rather than an exception.
     */
    private double parseDouble(String s) {
        try {
            if (s == null) return 0;
            s = s.trim();
            if (s.isEmpty()) return 0;
            return Double.parseDouble(s);
        } catch (Exception ignored) {
            return 0;
        }
    }
}
