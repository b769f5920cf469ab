/*
 * Builds a bottom-sheet dialog that converts one asset balance into another, backed by server
 * endpoints for the asset list, a quote, the conversion itself and recent history. The constructor
 * lays out the views and then starts the asset and history loads. loadAssets fills the parallel
 * asset lists, rebuilds the from and to chip rows and asks for a quote. Amount edits and chip taps
 * go through scheduleQuote, which debounces them and numbers each request, so only the reply for
 * the latest input updates the result text and expectOut. submit sends that expected output with
 * the order and, on success, reloads balances and history.
 */
package top.dratemex.exchange;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 闪兑（即时兑换），底部弹层。
 */
public class ConvertSheet extends Dialog {

    /**
     * Parallel lists: index i in assets, precs and avail describes the same asset. loadAssets
     * clears and refills them together, and precOf and availOf look up by that shared index.
     */
    private final List<String> assets = new ArrayList<>();
    private final List<Integer> precs = new ArrayList<>();
    private final List<Long> avail = new ArrayList<>();
    /**
     * The current pair. These defaults apply until loadAssets runs, and after that buildChips
     * keeps to different from from whenever another asset exists.
     */
    private String from = "USDT", to = "BTC";
    /**
     * Expected output of the quote for the current input. 0 means no valid quote is known, and it
     * is reset on every input change.
     */
    private long expectOut = 0;
    /**
     * A fraction shown as the fee percentage. The default 0.001 prints as 0.10% until the server
     * sends its own feeRate.
     */
    private double feeRate = 0.001;
    /**
     * Request counter. Each quote reply compares it with the value captured when the request left,
     * so stale replies are ignored.
     */
    private int quoteSeq = 0;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The pending debounced quote, kept so the next change can cancel it on the main-thread
     * handler.
     */
    private Runnable quoteTask;

    private LinearLayout fromRow, toRow, histBox;
    private TextView availText, outText, rateText, feeText;
    private EditText amountInput;

    public ConvertSheet(Context ctx) {
        // Uses a dialog theme without an action bar. The window background is made transparent so
        // only the root's own background shows.
        super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        Window w = getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Height is 84% of the screen, so on a 2400 px tall display the sheet is 2016 px,
            // anchored to the bottom.
            lp.height = (int) (ctx.getResources().getDisplayMetrics().heightPixels * 0.84f);
            lp.gravity = Gravity.BOTTOM;
            w.setAttributes(lp);
            // Resizes the window when the keyboard opens, so the weighted history list shrinks
            // instead of the keyboard covering the amount field.
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        LinearLayout root = Ui.col(ctx);
        root.setBackground(Ui.card(ctx, 16, 0xFFF7F8FA));
        root.setPadding(Ui.dpI(ctx, 14), Ui.dpI(ctx, 12), Ui.dpI(ctx, 14), Ui.dpI(ctx, 10));

        LinearLayout head = Ui.row(ctx);
        head.addView(Ui.tvBold(ctx, "闪兑", 15, 0xFF11161C));
        // A zero-width spacer with weight 1 pushes the close button to the right edge.
        head.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
        TextView close = Ui.tv(ctx, "×", 20, 0xFF8F98A3);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> dismiss());
        head.addView(close, new LinearLayout.LayoutParams(Ui.dpI(ctx, 40), Ui.dpI(ctx, 40)));
        root.addView(head);
        root.addView(Ui.tv(ctx, "按盘口最新价即时成交，不挂单、不占委托；手续费从换得的币里扣。", 10, 0xFF8F98A3));

        // 从
        root.addView(sectLabel(ctx, "从", Ui.dpI(ctx, 10)));
        fromRow = Ui.row(ctx);
        root.addView(hscroll(fromRow));
        availText = Ui.tv(ctx, "可用 0", 10, 0xFF8F98A3);
        LinearLayout.LayoutParams avl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        avl.topMargin = Ui.dpI(ctx, 8);
        root.addView(availText, avl);

        amountInput = Ui.input(ctx, "输入数量", 13);
        amountInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amountInput.setOnClickListener(v -> showIme());
        amountInput.setOnFocusChangeListener((v, has) -> { if (has) showIme(); });
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 44));
        ilp.topMargin = Ui.dpI(ctx, 6);
        root.addView(amountInput, ilp);
        // Every edit restarts the debounced quote, including clearing the field after a successful
        // conversion.
        amountInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { scheduleQuote(); }
        });

        // 到（换成什么）
        root.addView(sectLabel(ctx, "到", Ui.dpI(ctx, 12)));
        toRow = Ui.row(ctx);
        root.addView(hscroll(toRow));
        outText = Ui.tvNum(ctx, "—", 22, 0xFF11161C);
        LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        olp.topMargin = Ui.dpI(ctx, 10);
        root.addView(outText, olp);
        rateText = Ui.tv(ctx, "参考价 —", 10, 0xFF8F98A3);
        feeText = Ui.tv(ctx, "", 10, 0xFF8F98A3);
        LinearLayout.LayoutParams miniLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        miniLp.topMargin = Ui.dpI(ctx, 4);
        root.addView(rateText, miniLp);
        root.addView(feeText, miniLp);

        TextView btn = Ui.button(ctx, "立即兑换", 0xFF11161C, 0xFFFFFFFF, 44, 13);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 44));
        blp.topMargin = Ui.dpI(ctx, 12);
        btn.setOnClickListener(v -> submit());
        root.addView(btn, blp);

        // 最近
        LinearLayout ht = Ui.row(ctx);
        LinearLayout.LayoutParams htLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        htLp.topMargin = Ui.dpI(ctx, 14);
        ht.addView(Ui.tvBold(ctx, "最近兑换", 11.5f, 0xFF11161C));
        root.addView(ht, htLp);
        ScrollView histScroll = new ScrollView(ctx);
        histBox = Ui.col(ctx);
        histBox.setPadding(0, Ui.dpI(ctx, 6), 0, 0);
        histScroll.addView(histBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the history list whatever vertical space remains below the
        // button.
        root.addView(histScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);

        // Both loads start after setContentView because their callbacks write into the views built
        // above.
        loadAssets();
        loadHistory();
    }

    /**
     * Re-applies the sheet size after the window is shown, using the display width in pixels and
     * the same 84% height as the constructor.
     */
    @Override public void show() {
        super.show();
        Window w = getWindow();
        if (w != null) {
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            w.setLayout(dm.widthPixels, (int) (dm.heightPixels * 0.84f));
        }
    }

    private TextView sectLabel(Context ctx, String s, int top) {
        TextView t = Ui.tvBold(ctx, s, 11.5f, 0xFF5D6673);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = top;
        t.setLayoutParams(lp);
        return t;
    }

    private void showIme() {
        amountInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(amountInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Linear scan of assets. An unknown asset or a null entry falls back to 8 decimals.
     */
    private int precOf(String asset) {
        for (int i = 0; i < assets.size(); i++)
            if (assets.get(i).equals(asset)) return precs.get(i) != null ? precs.get(i) : 8;
        return 8;
    }
    /**
     * Same lookup as precOf but over avail, returning 0 for an unknown asset or a null entry.
     */
    private long availOf(String asset) {
        for (int i = 0; i < assets.size(); i++)
            if (assets.get(i).equals(asset)) return avail.get(i) != null ? avail.get(i) : 0;
        return 0;
    }

    /**
     * Fetches the fee rate, assets and balances, then refreshes every view that depends on them.
     * It runs at construction and again after each successful conversion.
     */
    private void loadAssets() {
        Http.get("/api/convert/assets", new Http.Cb() {
            @Override public void ok(Object r) {
                JSONObject d = Json.obj(r);
                if (d == null) return;
                feeRate = d.optDouble("feeRate", 0.001);
                // All three lists are cleared together so their indexes stay aligned as items are
                // added. Entries that are not objects are skipped for all three.
                assets.clear(); precs.clear(); avail.clear();
                JSONArray items = d.optJSONArray("items");
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject a = items.optJSONObject(i);
                        if (a == null) continue;
                        assets.add(Json.s(a, "asset"));
                        precs.add(Json.i(a, "precision", 2));
                        avail.add(Json.l(a, "available"));
                    }
                }
                // USDT is always offered, and it is placed first when the server omits it.
                if (!assets.contains("USDT")) assets.add(0, "USDT");
                // When BTC is missing, the default target becomes the second asset: for [USDT,
                // ETH, SOL], to becomes ETH.
                if (!assets.contains("BTC") && assets.size() > 1) to = assets.get(1);
                buildChips();
                refreshAvail();
                scheduleQuote();
                // History is reloaded here so its amounts are formatted with the server precisions
                // rather than the 8-decimal fallback.
                loadHistory();
            }
            @Override public void err(String c, String m, int s) {
                Toast.makeText(getContext(), m, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Chips are recreated on every selection because their active color and typeface are fixed
     * when they are created. The to row leaves out the current from asset.
     */
    private void buildChips() {
        Context ctx = getContext();
        fromRow.removeAllViews(); toRow.removeAllViews();
        for (int i = 0; i < assets.size(); i++) {
            String a = assets.get(i);
            View ch = chip(ctx, a, a.equals(from), () -> {
                from = a;
                // Keeps the pair distinct. With [USDT, BTC, ETH], from USDT and to BTC, tapping
                // BTC in the from row sets to to USDT, the first asset other than BTC.
                if (from.equals(to)) to = firstOther(from);
                buildChips(); refreshAvail(); scheduleQuote();
            });
            fromRow.addView(ch, chipLp(ctx, i));
        }
        for (int i = 0; i < assets.size(); i++) {
            String a = assets.get(i);
            if (a.equals(from)) continue;
            // Changing only the target leaves the from balance unchanged, so refreshAvail is not
            // called here.
            View ch = chip(ctx, a, a.equals(to), () -> {
                to = a; buildChips(); scheduleQuote();
            });
            toRow.addView(ch, chipLp(ctx, i));
        }
    }

    /**
     * idx is the position in the asset list, and any chip with idx above 0 gets a left gap.
     */
    private LinearLayout.LayoutParams chipLp(Context ctx, int idx) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (idx > 0) lp.leftMargin = Ui.dpI(ctx, 6);
        return lp;
    }

    private HorizontalScrollView hscroll(View child) {
        HorizontalScrollView hs = new HorizontalScrollView(getContext());
        hs.setHorizontalScrollBarEnabled(false);
        hs.addView(child, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return hs;
    }

    private TextView chip(Context ctx, String a, boolean active, Runnable onTap) {
        TextView chip = Ui.tv(ctx, a, 10.5f, active ? 0xFFB8860B : 0xFF8F98A3);
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        chip.setMinWidth(Ui.dpI(ctx, 52));
        chip.setTypeface(active ? Ui.FONT_BOLD : Ui.FONT);
        chip.setBackground(Ui.round(active ? Ui.alpha(0xFFB8860B, 0x24) : 0xFFEFF1F4, ctx, 6));
        chip.setPadding(Ui.dpI(ctx, 10), Ui.dpI(ctx, 7), Ui.dpI(ctx, 10), Ui.dpI(ctx, 7));
        chip.setOnClickListener(v -> onTap.run());
        return chip;
    }

    /**
     * Returns the first asset different from a, or a itself when no other asset exists. With a
     * single asset, from and to can end up equal, and doQuote and submit then refuse to proceed.
     */
    private String firstOther(String a) { for (String x : assets) if (!x.equals(a)) return x; return a; }

    /**
     * Formats the from balance with that asset's precision.
     */
    private void refreshAvail() {
        long a = availOf(from);
        availText.setText("可用 " + Fmt.units(a, precOf(from)) + " " + from);
    }

    private void scheduleQuote() {
        // Debounce: every keystroke or chip tap cancels the pending quote and starts a new 400 ms
        // wait. Only the last change in a burst reaches the server. The shown quote no longer fits
        // the input: expectOut drops to 0 and a reply still in flight is dropped.
        ++quoteSeq; expectOut = 0;
        if (quoteTask != null) ui.removeCallbacks(quoteTask);
        quoteTask = this::doQuote;
        ui.postDelayed(quoteTask, 400);
    }

    /**
     * Runs after the debounce delay. It clears the result views first, so input that cannot be
     * quoted shows dashes rather than an older result.
     */
    private void doQuote() {
        String amt = amountInput.getText().toString().trim();
        outText.setText("—"); feeText.setText(""); rateText.setText("参考价 —"); expectOut = 0;
        // No request is sent for an empty, unparsable or non-positive amount, or when both sides
        // name the same asset.
        if (amt.isEmpty() || !Fmt.isValidNumber(amt) || Fmt.parse(amt) <= 0 || from.equals(to)) return;
        // The counter advances with every change (scheduleQuote). Each reply checks its own copy
        // against the current value.
        final int mySeq = quoteSeq;
        Http.get("/api/convert/quote?from=" + from + "&to=" + to + "&amount=" + amt, new Http.Cb() {
            @Override public void ok(Object r) {
                // A newer change has advanced quoteSeq since this request left, so these numbers
                // describe an old input and are dropped.
                if (mySeq != quoteSeq) return;
                JSONObject d = Json.obj(r);
                if (d == null) return;
                expectOut = Json.l(d, "toAmount");
                double price = Json.d(d, "price");
                long fee = Json.l(d, "feeAmount");
                outText.setText("≈ " + Fmt.units(expectOut, precOf(to)) + " " + to);
                // trimNum strips trailing zeros, so a price of 0.000025 prints as 0.000025 rather
                // than 0.00002500.
                rateText.setText(String.format(Locale.US, "参考价 1 %s ≈ %s %s", from, trimNum(price), to));
                // The percent comes from the fraction: 0.001 times 100 gives 0.10%. The fee amount
                // is formatted with 2 decimals and labelled USDT.
                feeText.setText(String.format(Locale.US, "手续费 %.2f%%（约 %s USDT）", feeRate * 100, Fmt.units(fee, 2)));
            }
            @Override public void err(String c, String m, int s) {
                if (mySeq != quoteSeq) return;
                outText.setText("—"); feeText.setText(m);
            }
        });
    }

    /**
     * Prints 8 decimals, then drops trailing zeros and a bare dot: 3.0 becomes 3.00000000, then
     * 3., then 3.
     */
    private String trimNum(double v) {
        return String.format(Locale.US, "%.8f", v).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * Validates locally and shows a toast for the first failed check before any request is made.
     * The amount is sent as the trimmed text.
     */
    private void submit() {
        String amt = amountInput.getText().toString().trim();
        if (amt.isEmpty() || !Fmt.isValidNumber(amt) || Fmt.parse(amt) <= 0) {
            Toast.makeText(getContext(), "请输入兑换数量", Toast.LENGTH_SHORT).show(); return;
        }
        if (from.equals(to)) { Toast.makeText(getContext(), "请选择两个不同的币种", Toast.LENGTH_SHORT).show(); return; }
        if (Fmt.parse(amt) > availOf(from)) { Toast.makeText(getContext(), from + " 可用余额不足", Toast.LENGTH_SHORT).show(); return; }
        JSONObject body = new JSONObject();
        // expectToAmount is the output of the quote for the current input, or 0 when none has
        // arrived yet.
        try { body.put("from", from); body.put("to", to); body.put("amount", amt); body.put("expectToAmount", expectOut);} catch (Exception ignored) {}
        Http.post("/api/convert", body, new Http.Cb() {
            @Override public void ok(Object r) {
                JSONObject d = Json.obj(r);
                // A missing or unreadable response body shows 0 as the received amount but still
                // counts as success.
                long received = d == null ? 0 : Json.l(d, "toAmount");
                Toast.makeText(getContext(), "兑换成功：" + amt + " " + from + " → " + Fmt.units(received, precOf(to)) + " " + to, Toast.LENGTH_SHORT).show();
                // Clearing the field fires the text watcher, which bumps quoteSeq, so any quote
                // still in flight is ignored.
                amountInput.setText("");
                outText.setText("—"); feeText.setText(""); expectOut = 0;
                // Reloads balances and chips. When that load succeeds it starts another history
                // load, so history is fetched twice here.
                loadAssets();
                loadHistory();
            }
            @Override public void err(String c, String m, int s) {
                Toast.makeText(getContext(), m, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows up to 10 latest conversions and replaces the list on each reply. An empty or missing
     * list shows a placeholder, and an error shows the server message in its place.
     */
    private void loadHistory() {
        Http.get("/api/convert/history?limit=10", new Http.Cb() {
            @Override public void ok(Object r) {
                JSONObject d = Json.obj(r);
                JSONArray arr = d == null ? null : d.optJSONArray("items");
                Context ctx = getContext();
                histBox.removeAllViews();
                if (arr == null || arr.length() == 0) {
                    histBox.addView(Ui.empty(ctx, "还没有兑换记录"));
                    return;
                }
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject h = arr.optJSONObject(i);
                    // Entries that are not objects are skipped without adding a row.
                    if (h == null) continue;
                    String fromAsset = Json.s(h, "from"), toAsset = Json.s(h, "to");
                    long fa = Json.l(h, "fromAmount"), ta = Json.l(h, "toAmount");
                    LinearLayout row = Ui.row(ctx);
                    row.setPadding(0, Ui.dpI(ctx, 7), 0, Ui.dpI(ctx, 7));
                    row.addView(Ui.tv(ctx, Fmt.units(fa, precOf(fromAsset)) + " " + fromAsset + " → " + Fmt.units(ta, precOf(toAsset)) + " " + toAsset, 10.5f, 0xFF11161C),
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    long ts = Json.l(h, "createdAt");
                    row.addView(Ui.tv(ctx, timeText(ts), 9.5f, 0xFF8F98A3));
                    histBox.addView(row);
                }
            }
            @Override public void err(String c, String m, int s) {
                histBox.removeAllViews();
                histBox.addView(Ui.empty(getContext(), m));
            }
        });
    }

    /**
     * ts is read as epoch milliseconds. 0 or a negative value gives an empty label; otherwise the
     * label is month-day followed by 24-hour hour and minute.
     */
    private String timeText(long ts) {
        if (ts <= 0) return "";
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(ts));
    }
}
