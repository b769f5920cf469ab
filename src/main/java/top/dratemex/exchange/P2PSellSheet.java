/*
 * Shows a dialog anchored to the bottom of the screen in which the user sells USDT to one buy ad.
 * It previews the fiat amount and the fee, then posts an order. The constructor parses the ad's
 * price, limits and remaining amount into long fields and builds the views. Presets and typing
 * both run recalc, which refreshes the summary. loadMe fetches the fee rate and the approved
 * payment methods, runs recalc again and fills the chip row whose selection lives in pmId.
 * doSubmit repeats the limit checks, posts the order and on success opens the order detail.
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** Quick-sell sheet: take a buy ad as the seller. */
public class P2PSellSheet extends Dialog {
    /**
     * Holds every ad value the sheet shows or sends: price, minCny, maxCny, remain, seller,
     * payLimitMin and aid.
     */
    private final JSONObject ad;
    private final EditText usdtInput;
    private final TextView cnyText;
    private final TextView feeText;
    private final TextView remainText;
    private final LinearLayout pmRow;
    private final TextView submit;
    private long priceCents;       // USDT price in ¥ cents
    /**
     * Fee rate in basis points. The default of 10 (0.1%) holds until loadMe replaces it with the
     * server's feeBps, which also defaults to 10 when absent.
     */
    private int bps = 10;
    /**
     * A limit of 0 means no bound: the preset filter and doSubmit check a limit only when it is
     * positive.
     */
    private long minCents;
    private long maxCents;
    /**
     * Kept in parsed units, not cents, so it compares directly with the parsed input. A value of 0
     * or less turns the remaining-amount check off.
     */
    private long remainUnits;      // requester still needs (1e8 units)
    /**
     * Empty means nothing is selected, and doSubmit refuses. loadMe picks the first approved
     * method, and tapping a chip replaces the choice.
     */
    private String pmId = "";      // selected received payment-method id

    public P2PSellSheet(Context context, JSONObject ad) {
        super(context, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        this.ad = ad;
        // Dividing by 1e6 turns a parsed value into cents when parse scales one unit to 1e8, as
        // the remainUnits note says. For example, "7.25" gives 725,000,000, which becomes 725
        // cents.
        priceCents = Math.round(Fmt.parse(Json.s(ad, "price")) / 1E06);
        minCents = Math.round(Fmt.parse(Json.s(ad, "minCny")) / 1E06);
        maxCents = Math.round(Fmt.parse(Json.s(ad, "maxCny")) / 1E06);
        remainUnits = Fmt.parse(Json.s(ad, "remain"));

        // The transparent window background lets the panel's own card background show. Full width
        // with bottom gravity makes the dialog sit as a sheet along the bottom edge of the screen.
        Window w = getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.BOTTOM;
            w.setAttributes(lp);
        }
        // The same width and height are applied again once the dialog is on screen, so the sheet
        // keeps its full width after showing.
        setOnShowListener(x -> {
            Window win = getWindow();
            if (win != null) win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        });

        LinearLayout panel = Ui.col(context);
        panel.setBackground(Ui.card(context, 16, -526086));
        panel.setPadding(Ui.dpI(context, 16), Ui.dpI(context, 14),
                Ui.dpI(context, 16), Ui.dpI(context, 14));

        // Header
        LinearLayout head = Ui.row(context);
        head.addView(Ui.tvBold(context, "出售 USDT", 15, -15657444),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = Ui.tv(context, "×", 20, -7366493);
        close.setOnClickListener(v -> dismiss());
        head.addView(close);
        panel.addView(head);

        // The requester to receive the payment.
        JSONObject seller = ad.optJSONObject("seller");
        // The name comes from the ad's seller object. A missing object, or a merchantName that is
        // null or empty, falls back to the generic requester label.
        String requesterName = seller == null ? "求购方" : Json.s(seller, "merchantName");
        if (requesterName == null || requesterName.isEmpty()) requesterName = "求购方";
        LinearLayout sub = Ui.row(context);
        LinearLayout.LayoutParams subP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subP.topMargin = Ui.dpI(context, 10);
        TextView sn = Ui.tvBold(context, requesterName, 12.5f, -15657444);
        Ui.ellipsize(sn);
        sub.addView(sn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The price is shown as the ad's raw string, not as the rounded priceCents used in the
        // sums.
        sub.addView(Ui.tvNum(context, "¥" + Json.s(ad, "price") + " / USDT",
                11, -10656141));
        panel.addView(sub, subP);

        // Only the body scrolls. The header above it and the submit button added after it stay in
        // view when the content is long.
        ScrollView sc = new ScrollView(context);
        LinearLayout body = Ui.col(context);
        sc.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Input
        TextView lab1 = Ui.tv(context, "出售数量（USDT）", 11, -7366493);
        LinearLayout.LayoutParams labP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labP.topMargin = Ui.dpI(context, 14);
        body.addView(lab1, labP);
        usdtInput = Ui.input(context, "输入数量，如 500", 15);
        usdtInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        usdtInput.setPadding(Ui.dpI(context, 12), Ui.dpI(context, 12),
                Ui.dpI(context, 12), Ui.dpI(context, 12));
        LinearLayout.LayoutParams inP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inP.topMargin = Ui.dpI(context, 6);
        body.addView(usdtInput, inP);

        // Preset buttons
        LinearLayout presetRow = Ui.row(context);
        LinearLayout.LayoutParams prP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        prP.topMargin = Ui.dpI(context, 8);
        // Presets are whole USDT, so the loop can multiply priceCents by q directly instead of
        // dividing by the scale.
        long[] presets = {100, 300, 500, 1000, 2000};
        int shown = 0;
        for (long q : presets) {
            long cny = priceCents * q; // q is whole USDT, so this is cents like the limits
            // Presets outside the ad's limits are hidden. At 725 cents per USDT and a ¥1000
            // minimum (100,000 cents), 100 gives 72,500 and is skipped, while 300 gives 217,500
            // and is kept.
            if (minCents > 0 && cny < minCents) continue;
            if (maxCents > 0 && cny > maxCents) continue;
            // Multiplying by Fmt.SCALE moves q into the parsed unit of remainUnits before the
            // comparison.
            if (remainUnits > 0 && q * Fmt.SCALE > remainUnits) continue;
            TextView b = Ui.tv(context, String.valueOf(q), 11, -10656141);
            b.setGravity(Gravity.CENTER);
            b.setPadding(0, Ui.dpI(context, 7), 0, Ui.dpI(context, 7));
            b.setBackground(Ui.stroke(-1052172, 167772160, context, 10, .5f));
            b.setOnClickListener(v -> { usdtInput.setText(String.valueOf(q)); recalc(); });
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (shown > 0) bp.leftMargin = Ui.dpI(context, 6);
            presetRow.addView(b, bp);
            shown++;
        }
        // The preset row is left out entirely when no preset fits the limits.
        if (shown > 0) body.addView(presetRow, prP);

        // Summary
        LinearLayout sumBox = Ui.col(context);
        sumBox.setBackground(Ui.stroke(-1052172, 167772160, context, 10, .5f));
        sumBox.setPadding(Ui.dpI(context, 12), Ui.dpI(context, 10),
                Ui.dpI(context, 12), Ui.dpI(context, 10));
        LinearLayout.LayoutParams sbP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sbP.topMargin = Ui.dpI(context, 12);
        // The returned value views are kept in fields so recalc can rewrite them. The remaining
        // amount is set once from the ad and never updated.
        cnyText = bigValue(context, sumBox, "应收到款", "¥0.00");
        feeText = smallRow(context, sumBox, "买家手续费（不影响你收款）", "—");
        remainText = smallRow(context, sumBox, "求购方还需", Json.s(ad, "remain") + " USDT");
        body.addView(sumBox, sbP);

        // Limit + confirm hint
        TextView limit = Ui.tv(context, "单笔限额 ¥" + Json.s(ad, "minCny")
                        + " ~ ¥" + Json.s(ad, "maxCny")
                        + " · 买家需在 " + Json.i(ad, "payLimitMin", 15) + " 分钟内付款",
                10.5f, -7366493);
        LinearLayout.LayoutParams liP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        liP.topMargin = Ui.dpI(context, 10);
        limit.setLineSpacing(Ui.dp(context, 3), 1);
        body.addView(limit, liP);

        TextView lab2 = Ui.tv(context, "我的收款方式（买家付到这里）", 11, -7366493);
        LinearLayout.LayoutParams l2P = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        l2P.topMargin = Ui.dpI(context, 12);
        body.addView(lab2, l2P);

        pmRow = Ui.row(context);
        LinearLayout.LayoutParams prr = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        prr.topMargin = Ui.dpI(context, 8);
        body.addView(pmRow, prr);
        // Placeholder until loadMe answers. Both its success path and its error path clear the row
        // first.
        pmRow.addView(Ui.tv(context, "加载中…", 10.5f, -7366493));

        TextView tip = Ui.tv(context, "接单后你的 USDT 立即由平台托管，买家付款并确认后，你点「确认已收款」放币，法币直接到你填的收款账户。",
                10.5f, -7366493);
        LinearLayout.LayoutParams tipP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tipP.topMargin = Ui.dpI(context, 12);
        tip.setLineSpacing(Ui.dp(context, 3), 1);
        body.addView(tip, tipP);

        panel.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        submit = Ui.button(context, "确认接单并托管", -15657444, Color.WHITE, 46, 14.5f);
        LinearLayout.LayoutParams smP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpI(context, 46));
        smP.topMargin = Ui.dpI(context, 10);
        panel.addView(submit, smP);
        submit.setOnClickListener(v -> doSubmit());

        usdtInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { recalc(); }
        });

        setContentView(panel);
        // Payment methods and the fee rate arrive asynchronously. recalc runs now with the default
        // bps so the summary starts filled, and again once the rate arrives.
        loadMe();
        recalc();
    }

    /**
     * Adds one row to parent with a label, which takes the spare width, and a bold value. Returns
     * the value view so it can be updated later.
     */
    private TextView bigValue(Context c, LinearLayout parent, String label, String value) {
        LinearLayout row = Ui.row(c);
        row.addView(Ui.tv(c, label, 11, -7366493),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView v = Ui.tvBold(c, value, 14, -15657444);
        row.addView(v);
        parent.addView(row);
        return v;
    }

    /**
     * Works like bigValue but uses smaller text and a 7dp top gap, for the secondary summary
     * lines.
     */
    private TextView smallRow(Context c, LinearLayout parent, String label, String value) {
        LinearLayout row = Ui.row(c);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = Ui.dpI(c, 7);
        row.addView(Ui.tv(c, label, 10.5f, -7366493),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView v = Ui.tv(c, value, 10.5f, -10656141);
        row.addView(v);
        parent.addView(row, p);
        return v;
    }

    /**
     * Fetches the user's fee rate and payment methods. The results arrive in the Http.Cb
     * callbacks, which update pmRow and the summary views.
     */
    private void loadMe() {
        Http.get("/api/p2p/me", new Http.Cb() {
            @Override public void ok(Object data) {
                JSONObject me = Json.obj(data);
                me.optJSONObject("rules");
                bps = Json.i(me, "feeBps", 10);
                recalc(); // an amount typed before the answer gets its fee at this rate
                JSONArray pms = me.optJSONArray("paymethods");
                pmRow.removeAllViews();
                int n = 0;
                if (pms != null) for (int i = 0; i < pms.length(); i++) {
                    JSONObject m = pms.optJSONObject(i);
                    // Only methods whose status is approved become chips. Null entries and entries
                    // in any other status are skipped.
                    if (m == null || !"approved".equals(Json.s(m, "status"))) continue;
                    // The id becomes a string so it can match pmId and the chip tag in stylePms. A
                    // missing id yields "0".
                    final String id = String.valueOf(Json.i(m, "id", 0));
                    String label = Json.s(m, "kindText")
                            + (Json.s(m, "bankName").isEmpty() ? "" : "·" + Json.s(m, "bankName"));
                    TextView chip = Ui.tv(getContext(), label, 10.5f, -7366493);
                    chip.setGravity(Gravity.CENTER);
                    chip.setPadding(Ui.dpI(getContext(), 8), Ui.dpI(getContext(), 7),
                            Ui.dpI(getContext(), 8), Ui.dpI(getContext(), 7));
                    chip.setBackground(Ui.round(-1052172, getContext(), 6));
                    chip.setTag(id);
                    chip.setOnClickListener(v -> { pmId = id; stylePms(); });
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (n > 0) lp.leftMargin = Ui.dpI(getContext(), 6);
                    pmRow.addView(chip, lp);
                    // The first approved method is selected automatically only when none is chosen
                    // yet, so an existing choice is kept.
                    if (pmId.isEmpty()) pmId = id;
                    n++;
                }
                // With no approved method, a hint replaces the chips and pmId stays empty, so
                // doSubmit blocks.
                if (n == 0) {
                    pmRow.addView(Ui.tv(getContext(), "还没有审核通过的收款方式，请先到「收款方式」添加",
                            10.5f, -637347));
                }
                stylePms();
            }
            @Override public void err(String code, String msg, int st) {
                // On failure the server message takes the row's place, and no method can be
                // picked.
                pmRow.removeAllViews();
                pmRow.addView(Ui.tv(getContext(), msg, 10.5f, -637347));
            }
        });
    }

    /**
     * Colours each child of pmRow by whether its tag equals pmId. Views without a tag, such as the
     * hint text, get the unselected look.
     */
    private void stylePms() {
        for (int i = 0; i < pmRow.getChildCount(); i++) {
            View c = pmRow.getChildAt(i);
            if (!(c instanceof TextView)) continue;
            TextView t = (TextView) c;
            boolean on = t.getTag() != null && String.valueOf(t.getTag()).equals(pmId);
            t.setTextColor(on ? -16510708 : -7366493);
            t.setBackground(Ui.round(on ? -4684277 : -1052172, getContext(), 6));
        }
    }

    /**
     * Recomputes the fiat total and the fee from the current input and writes them to cnyText and
     * feeText. It runs on every edit and again after loadMe sets bps.
     */
    private void recalc() {
        String q = usdtInput.getText().toString().trim();
        // Empty, malformed or non-positive input resets both lines instead of showing partial
        // values.
        if (!Fmt.isValidNumber(q) || Fmt.parse(q) <= 0) {
            cnyText.setText("¥0.00");
            feeText.setText("—");
            return;
        }
        long usdt = Fmt.parse(q);
        // Price in cents times parsed USDT, divided by the scale, gives cents. With a 1e8 scale,
        // 725 × 50,000,000,000 (500 USDT) / 100,000,000 = 362,500 cents. A non-positive price
        // gives 0.
        long cny = priceCents <= 0 ? 0 : (priceCents * usdt) / Fmt.SCALE;
        // Multiplying by 1,000,000 brings the cents back to the parsed scale before formatting,
        // reversing the constructor's division.
        cnyText.setText("¥" + Fmt.money(cny * 1000000L));
        // The fee is computed on the USDT amount in parsed units. For 500 USDT at 10 bps:
        // 50,000,000,000 × 10 / 10,000 = 50,000,000, which is 0.5 USDT at a 1e8 scale. A zero rate
        // gives no fee.
        long fee = bps > 0 ? Math.round((double) usdt * bps / 10000.0) : 0;
        feeText.setText(Fmt.amount(fee, 6) + " USDT");
    }

    /**
     * Checks the input against the ad in a fixed order and stops with a toast at the first
     * failure. Only a request that passes every check reaches the network.
     */
    private void doSubmit() {
        String q = usdtInput.getText().toString().trim();
        if (!Fmt.isValidNumber(q) || Fmt.parse(q) <= 0) {
            Toast.makeText(getContext(), "请输入要出售的 USDT 数量", Toast.LENGTH_SHORT).show();
            return;
        }
        long usdt = Fmt.parse(q);
        // Uses the same formula as recalc, so the limit checks judge the same total the user sees.
        long cny = priceCents <= 0 ? 0 : (priceCents * usdt) / Fmt.SCALE;
        if (minCents > 0 && cny < minCents) {
            Toast.makeText(getContext(), "单笔最低 ¥" + Json.s(ad, "minCny"),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (maxCents > 0 && cny > maxCents) {
            Toast.makeText(getContext(), "单笔最高 ¥" + Json.s(ad, "maxCny"),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Both sides are in parsed units, so no conversion is needed.
        if (remainUnits > 0 && usdt > remainUnits) {
            Toast.makeText(getContext(), "超过求购方还需的 " + Json.s(ad, "remain") + " USDT",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // pmId is empty while loadMe is pending, after it fails, or when it found no approved
        // method.
        if (pmId.isEmpty()) {
            Toast.makeText(getContext(), "请先添加一个审核通过的收款方式", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("adId", Json.s(ad, "aid"));
            // The amount is sent as the trimmed text the user typed, not as the parsed long.
            body.put("usdt", q);
            body.put("paymethodId", Integer.parseInt(pmId));
        } catch (Exception ignored) {}
        // The button stays disabled until the callback answers, so repeated taps cannot post a
        // second order. Both callback paths re-enable it.
        submit.setEnabled(false);
        submit.setAlpha(0.6f);
        Http.post("/api/p2p/order", body, new Http.Cb() {
            @Override public void ok(Object data) {
                submit.setEnabled(true);
                submit.setAlpha(1f);
                String oid = Json.s(Json.obj(data), "oid");
                dismiss();
                Toast.makeText(getContext(), "接单成功，USDT 已托管", Toast.LENGTH_LONG).show();
                // The order detail opens only when the response carries an order id.
                if (!oid.isEmpty()) new P2POrderDetail(getContext(), oid).show();
            }
            @Override public void err(String code, String msg, int st) {
                submit.setEnabled(true);
                submit.setAlpha(1f);
                // A missing trade password closes this sheet and opens the trade-password sheet
                // instead. Any other error leaves the sheet open and shows the message.
                if ("TRADE_PWD_REQUIRED".equals(code)) {
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                    dismiss();
                    P2PSheets.showTradePwd(getContext());
                } else if ("P2P_SELL_LOCKED".equals(code)) {
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
