/*
 * Shows a bottom dialog for buying USDT from one P2P advertisement. The user enters a CNY amount,
 * sees the USDT quantity, buyer fee and net amount, picks one of the seller's payment methods, and
 * places the order. The constructor turns the ad's price and limits into cent values and builds
 * the views. It then starts two requests: one for the fee rate and one for the ad detail with its
 * payment methods. Typing, preset chips and the arrival of the fee rate each rerun recalc, which
 * reads the shared priceCents and bps fields. doSubmit checks the limits and the chosen method,
 * posts the order, and on success opens the order detail for the returned id.
 */
package top.dratemex.exchange;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// ===== BUY ORDER SHEET =====
public class P2POrderSheet extends Dialog {
    /**
     * Advertisement JSON passed in by the caller; its aid, price, minCny, maxCny and seller fields
     * feed the header, the limits and the order request.
     */
    private final JSONObject ad;
    private final EditText cnyInput;
    private final TextView qtyText, feeText, recvText, tipText;
    private final TextView submit;
    private final LinearLayout pmRow;

    /**
     * Price and per-order limits in cents, set once in the constructor; zero means the field was
     * missing or unparsable, and doSubmit then skips that limit check.
     */
    private long priceCents = 0;
    private long minCents = 0, maxCents = 0;
    /**
     * Buyer fee in basis points; the default of 10 applies until the overview request returns
     * feeBps, and any failure of that request keeps it.
     */
    private int bps = 10;
    /**
     * Id of the selected payment method as a string, matching each chip's tag; an empty string
     * means nothing is selected yet.
     */
    private String pmId = "";
    /**
     * Set only when the ad detail request succeeds; doSubmit requires a payment method only in
     * that case, so if loading fails the order is sent without paymethodId.
     */
    private boolean loadedDetail = false;

    public P2POrderSheet(Context context, JSONObject ad, String presetCny) {
        super(context, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        this.ad = ad;
        priceCents = toCents(Fmt.parse(Json.s(ad, "price")));
        minCents = toCents(Fmt.parse(Json.s(ad, "minCny")));
        maxCents = toCents(Fmt.parse(Json.s(ad, "maxCny")));

        Window w = getWindow();
        int limitH = (int) (context.getResources().getDisplayMetrics().heightPixels * .86f);
        // Makes the dialog span the full width and 86% of the screen height, anchored to the
        // bottom with a transparent window background so only the rounded card shows.
        if (w != null) { w.setBackgroundDrawable(new ColorDrawable(0x00000000)); WindowManager.LayoutParams lp = w.getAttributes(); lp.width = WindowManager.LayoutParams.MATCH_PARENT; lp.height = limitH; lp.gravity = Gravity.BOTTOM; w.setAttributes(lp); }
        // Sets the same full-width, limitH-tall layout again when the dialog is shown, so the size
        // in effect matches the one chosen above.
        setOnShowListener(d -> { Window ww = getWindow(); if (ww != null) ww.setLayout(WindowManager.LayoutParams.MATCH_PARENT, limitH); });

        LinearLayout root = Ui.col(context);
        root.setBackground(Ui.card(context, 16, -526086));
        root.setPadding(Ui.dpI(context, 16), Ui.dpI(context, 14), Ui.dpI(context, 16), Ui.dpI(context, 14));

        LinearLayout head = Ui.row(context);
        head.addView(Ui.tvBold(context, "购买 USDT", 15, -15657444), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView closeBtn = Ui.tv(context, "×", 20, -7366493);
        closeBtn.setOnClickListener(v -> dismiss());
        head.addView(closeBtn);
        root.addView(head);

        JSONObject seller = ad.optJSONObject("seller");
        String merchantName = seller == null ? "商家" : Json.s(seller, "merchantName");
        boolean certified = seller != null && seller.optBoolean("certified", false);
        
        LinearLayout sellerBar = Ui.row(context);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); sp.topMargin = Ui.dpI(context, 10);
        sellerBar.addView(Ui.tvBold(context, merchantName, 12.5f, -15657444));
        if (certified) {
            TextView badge = Ui.tvBold(context, "已认证", 9, Color.WHITE);
            badge.setGravity(Gravity.CENTER);
            badge.setBackground(Ui.round(-4684277, context, 3));
            badge.setPadding(Ui.dpI(context, 4), Ui.dpI(context, 1), Ui.dpI(context, 4), Ui.dpI(context, 1));
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); clp.leftMargin = Ui.dpI(context, 6);
            sellerBar.addView(badge, clp);
        }
        sellerBar.addView(Ui.hSpace(context, 8));
        sellerBar.addView(Ui.tvNum(context, "¥" + Json.s(ad, "price") + " / USDT", 11, -10656141));
        root.addView(sellerBar, sp);

        ScrollView sv = new ScrollView(context);
        LinearLayout body = Ui.col(context);
        sv.addView(body, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        TextView lbCny = Ui.tv(context, "购买金额（CNY）", 11, -7366493);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); cp.topMargin = Ui.dpI(context, 14);
        body.addView(lbCny, cp);

        cnyInput = Ui.input(context, "输入金额，如 500", 15);
        cnyInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        cnyInput.setPadding(Ui.dpI(context, 12), Ui.dpI(context, 12), Ui.dpI(context, 12), Ui.dpI(context, 12));
        LinearLayout.LayoutParams cip = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); cip.topMargin = Ui.dpI(context, 6);
        body.addView(cnyInput, cip);
        // The text watcher is attached later in the constructor, so setting the preset here fires
        // no recalc; the explicit recalc() at the end fills the summary for it.
        if (presetCny != null && !presetCny.isEmpty()) cnyInput.setText(presetCny);

        LinearLayout chipRow = Ui.row(context);
        LinearLayout.LayoutParams crp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); crp.topMargin = Ui.dpI(context, 8);
        // Quick-amount chips in whole CNY; each is converted to cents and shown only if it lies
        // within the ad's limits. For example, with minCents 30000 and maxCents 150000, only 500
        // (50000) and 1000 (100000) are kept.
        long[] presets = {100, 500, 1000, 2000, 5000};
        int added = 0;
        for (long pv : presets) {
            long cv = 100L * pv;
            if (cv < minCents || cv > maxCents) continue;
            TextView chip = Ui.tv(context, String.valueOf(pv), 11, -10656141);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(0, Ui.dpI(context, 7), 0, Ui.dpI(context, 7));
            chip.setBackground(Ui.stroke(-1052172, 167772160, context, 10, 0.5f));
            // Each chip captures its own pv, because the enhanced-for variable is a fresh
            // effectively-final value on every pass.
            chip.setOnClickListener(v -> { cnyInput.setText(String.valueOf(pv)); recalc(); });
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            if (added > 0) clp.leftMargin = Ui.dpI(context, 6);
            chipRow.addView(chip, clp);
            added++;
        }
        // The row is added only when at least one chip passed the limit filter, so no empty gap is
        // left.
        if (added > 0) body.addView(chipRow, crp);

        LinearLayout box = Ui.col(context);
        box.setBackground(Ui.stroke(-1052172, 167772160, context, 10, 0.5f));
        box.setPadding(Ui.dpI(context, 12), Ui.dpI(context, 10), Ui.dpI(context, 12), Ui.dpI(context, 10));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); bp.topMargin = Ui.dpI(context, 12);

        qtyText = bigValue(context, box, "可得数量", "0 USDT");
        feeText = smallRow(context, box, "买家手续费", "—");
        recvText = smallRow(context, box, "实际到账", "—");
        body.addView(box, bp);

        tipText = Ui.tv(context, "单笔限额 ¥" + Json.s(ad, "minCny") + " ~ ¥" + Json.s(ad, "maxCny") + " · 付款时限 " + Json.i(ad, "payLimitMin", 15) + " 分钟", 10.5f, -7366493);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); tp.topMargin = Ui.dpI(context, 10);
        body.addView(tipText, tp);

        TextView pmTitle = Ui.tv(context, "卖家支持的收款方式", 11, -7366493);
        LinearLayout.LayoutParams pmtp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); pmtp.topMargin = Ui.dpI(context, 12);
        body.addView(pmTitle, pmtp);
        pmRow = Ui.row(context);
        LinearLayout.LayoutParams pmrp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); pmrp.topMargin = Ui.dpI(context, 8);
        body.addView(pmRow, pmrp);
        // Placeholder that stays until the ad detail request replaces it with payment chips or an
        // error text.
        pmRow.addView(Ui.tv(context, "加载中…", 10.5f, -7366493));

        TextView note = Ui.tv(context, "下单后卖家 USDT 立即由平台托管，你先付款再点「已支付」，卖家核对到账后才放币。", 10.5f, -7366493);
        LinearLayout.LayoutParams notep = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); notep.topMargin = Ui.dpI(context, 12);
        note.setLineSpacing(Ui.dp(context, 3), 1f);
        body.addView(note, notep);

        root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        submit = Ui.button(context, "确认下单", -15657444, Color.WHITE, 46, 14.5f);
        LinearLayout.LayoutParams sbp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dpI(context, 46)); sbp.topMargin = Ui.dpI(context, 10);
        root.addView(submit, sbp);
        submit.setOnClickListener(v -> doSubmit());

        cnyInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { recalc(); }
        });

        setContentView(root);
        // Both requests run asynchronously and may finish in either order; each one updates only
        // its own part, so the order does not matter.
        loadDetail();
        recalc();
    }

    private TextView bigValue(Context context, LinearLayout parent, String label, String value) {
        LinearLayout row = Ui.row(context);
        row.addView(Ui.tv(context, label, 11, -7366493), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView tv = Ui.tvBold(context, value, 14, -15657444);
        row.addView(tv);
        parent.addView(row);
        return tv;
    }

    private TextView smallRow(Context context, LinearLayout parent, String label, String value) {
        LinearLayout row = Ui.row(context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); p.topMargin = Ui.dpI(context, 7);
        row.addView(Ui.tv(context, label, 10.5f, -7366493), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView tv = Ui.tv(context, value, 10.5f, -10656141);
        row.addView(tv);
        parent.addView(row, p);
        return tv;
    }

    // Parsed amounts carry 8 decimals; dividing by 1e6 gives cents.
    private long toCents(long l) {
        return Math.round(l / 1E06);
    }

    private void loadDetail() {
        Http.get("/api/p2p/overview", new Http.Cb() {
            // The new fee rate changes only the fee and net rows, so recalc runs again with the
            // current input.
            @Override public void ok(Object d) { bps = Json.i(Json.obj(d), "feeBps", 10); recalc(); }
            @Override public void err(String c, String m, int s) {}
        });
        Http.get("/api/p2p/ad?id=" + Json.s(ad, "aid"), new Http.Cb() {
            @Override public void ok(Object d) {
                loadedDetail = true;
                JSONArray pms = Json.obj(d).optJSONArray("paymethods");
                // Clears the loading placeholder before adding chips or the empty-state message.
                pmRow.removeAllViews();
                if (pms == null || pms.length() == 0) { pmRow.addView(Ui.tv(getContext(), "该广告未配置收款方式", 10.5f, -637347)); return; }
                for (int i = 0; i < pms.length(); i++) {
                    JSONObject pm = pms.optJSONObject(i);
                    if (pm == null) continue;
                    // A missing id becomes "0", which is still parsed as a number and sent as
                    // paymethodId.
                    String id = String.valueOf(Json.i(pm, "id", 0));
                    String name = Json.s(pm, "kindText") + (Json.s(pm, "bankName").isEmpty() ? "" : "·" + Json.s(pm, "bankName"));
                    TextView chip = Ui.tv(ctx(), name, 10.5f, -7366493);
                    chip.setGravity(Gravity.CENTER);
                    chip.setPadding(Ui.dpI(ctx(), 8), Ui.dpI(ctx(), 7), Ui.dpI(ctx(), 8), Ui.dpI(ctx(), 7));
                    chip.setBackground(Ui.round(-1052172, ctx(), 6));
                    // The tag holds the method id, and stylePms compares it with pmId to highlight
                    // the selected chip.
                    chip.setTag(id);
                    chip.setOnClickListener(v -> { pmId = id; stylePms(); });
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    if (i > 0) lp.leftMargin = Ui.dpI(ctx(), 6);
                    pmRow.addView(chip, lp);
                    // The first method is preselected, so the user can order without tapping a
                    // chip.
                    if (i == 0) pmId = id;
                }
                stylePms();
            }
            // On failure the server message replaces the placeholder; loadedDetail stays false, so
            // submitting is not blocked for lack of a method.
            @Override public void err(String c, String m, int s) { pmRow.removeAllViews(); pmRow.addView(Ui.tv(getContext(), m, 10.5f, -637347)); }
        });
    }

    private Context ctx() { return getContext(); }

    private void stylePms() {
        for (int i = 0; i < pmRow.getChildCount(); i++) {
            View child = pmRow.getChildAt(i);
            if (!(child instanceof TextView)) continue;
            TextView t = (TextView) child;
            // Views without a tag, such as the placeholder or the error text, give "null" from
            // String.valueOf, and the null check keeps them unhighlighted.
            boolean on = String.valueOf(t.getTag()).equals(pmId) && t.getTag() != null;
            t.setTextColor(on ? -16510708 : -7366493);
            t.setBackground(Ui.round(on ? -15284348 : -1052172, ctx(), 6));
        }
    }

    private void recalc() {
        String s = cnyInput.getText().toString().trim();
        // Empty, malformed or non-positive input resets the summary to zero instead of leaving
        // stale figures.
        if (!Fmt.isValidNumber(s) || Fmt.parse(s) <= 0) { qtyText.setText("0 USDT"); feeText.setText("—"); recvText.setText("0 USDT"); return; }
        long cents = toCents(Fmt.parse(s));
        // Skips the update when the ad had no usable price; this avoids dividing by zero and
        // leaves the earlier text on screen.
        if (priceCents <= 0) return;
        // Cents over price cents gives the USDT count, kept at Fmt.SCALE precision. For example,
        // 50000 cents at a price of 720 cents gives about 69.44 USDT.
        long q = cents * Fmt.SCALE / priceCents;
        // The fee is q times bps over 10000. With the default 10 bps, q of 69.44 USDT gives about
        // 0.0694 USDT, which is 0.1%.
        long fee = bps > 0 ? Math.round(q * (double) bps / 10000.0) : 0;
        // Caps the fee at the quantity, so a rate above 10000 bps can never make the net amount
        // negative.
        if (fee > q) fee = q;
        qtyText.setText(Fmt.amount(q, 4) + " USDT");
        feeText.setText(Fmt.amount(fee, 6) + " USDT（" + trimPct(bps) + "%）");
        recvText.setText(Fmt.amount(q - fee, 6) + " USDT");
    }

    /**
     * Turns basis points into a percent text without trailing zeros. For example, 10 becomes
     * "0.10" and then "0.1", 100 becomes "1.00" and then "1", and 0 becomes "0".
     */
    private String trimPct(int b) {
        // Locale.US ensures a '.' decimal separator, which the trimming below depends on.
        String raw = String.format(Locale.US, "%.2f", b / 100.0);
        while (raw.endsWith("0")) raw = raw.substring(0, raw.length() - 1);
        return raw.endsWith(".") ? raw.substring(0, raw.length() - 1) : raw;
    }

    private void doSubmit() {
        String s = cnyInput.getText().toString().trim();
        if (!Fmt.isValidNumber(s) || Fmt.parse(s) <= 0) { Toast.makeText(getContext(), "请输入有效金额", Toast.LENGTH_SHORT).show(); return; }
        long cents = toCents(Fmt.parse(s));
        // The limits are checked in cents, while the toast shows the ad's original text for the
        // limit.
        if (minCents > 0 && cents < minCents) { Toast.makeText(getContext(), "单笔最低 ¥" + Json.s(ad, "minCny"), Toast.LENGTH_SHORT).show(); return; }
        if (maxCents > 0 && cents > maxCents) { Toast.makeText(getContext(), "单笔最高 ¥" + Json.s(ad, "maxCny"), Toast.LENGTH_SHORT).show(); return; }
        if (loadedDetail && pmId.isEmpty()) { Toast.makeText(getContext(), "请选择收款方式", Toast.LENGTH_SHORT).show(); return; }
        JSONObject body = new JSONObject();
        // The trimmed input string is sent as cny rather than the cent value. paymethodId is
        // included only when a method is selected, and its numeric id is parsed from the tag
        // string.
        try { body.put("adId", Json.s(ad, "aid")); body.put("cny", s); if (!pmId.isEmpty()) body.put("paymethodId", Integer.parseInt(pmId)); } catch (Exception ignored) {}
        // Disables and dims the button while the request is in flight, which blocks repeated taps
        // from creating duplicate orders.
        submit.setEnabled(false); submit.setAlpha(0.6f);
        Http.post("/api/p2p/order", body, new Http.Cb() {
            @Override public void ok(Object d) {
                // Re-enables the button before dismissing, so a reused instance is not left
                // disabled.
                submit.setEnabled(true); submit.setAlpha(1f);
                String oid = Json.s(Json.obj(d), "oid");
                dismiss();
                Toast.makeText(getContext(), "下单成功，请按提示付款", Toast.LENGTH_LONG).show();
                // The order detail view opens only if the response carried an order id; otherwise
                // only the success toast is shown.
                if (!oid.isEmpty()) new P2POrderDetail(getContext(), oid).show();
            }
            @Override public void err(String c, String m, int s) {
                submit.setEnabled(true); submit.setAlpha(1f);
                // When a trade password is needed, the sheet closes and the password sheet opens
                // instead; the user has to start the order again afterwards.
                if ("TRADE_PWD_REQUIRED".equals(c)) {
                    Toast.makeText(getContext(), m, Toast.LENGTH_SHORT).show();
                    dismiss();
                    P2PSheets.showTradePwd(getContext());
                    return;
                }
                // Phone binding is handled on another page, so the sheet stays open with the
                // amount kept.
                if ("P2P_PHONE_REQUIRED".equals(c)) {
                    Toast.makeText(getContext(), "请先在「我的」页绑定手机号后再交易", Toast.LENGTH_LONG).show();
                    return;
                }
                // Any other error shows the server's message, and the sheet stays open for another
                // try.
                Toast.makeText(getContext(), m, Toast.LENGTH_LONG).show();
            }
        });
    }
}
