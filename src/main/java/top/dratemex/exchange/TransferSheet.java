/*
 * Shows a bottom dialog for filing a deposit or withdrawal request, depending on the mode passed
 * in. The constructor builds the form from top to bottom and then starts one network load: deposit
 * mode fetches the platform's receiving channels, and withdraw mode fetches the user's bound
 * addresses to prefill the form. Coin and network chips write the shared `asset` and `chain`
 * fields, then restyle their row, which rebuilds the channel card for the new pair. `doSubmit`
 * checks the inputs, posts a JSON body, and re-enables the button in either callback; on success
 * it dismisses the dialog and asks the main activity to refresh funds.
 */
package top.dratemex.exchange;

import static top.dratemex.exchange.Ui.dp;
import static top.dratemex.exchange.Ui.dpI;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** 充值 / 提现申请 弹窗。币种大按钮 + 网络卡 + 充值渠道 + 数量/地址/txid */
public class TransferSheet extends Dialog {
    /**
     * Screen text picks the deposit wording only when the mode equals MODE_DEPOSIT and the
     * withdrawal wording for any other value, but each mode-specific load and field runs only on
     * an exact match.
     */
    public static final int MODE_DEPOSIT = 0, MODE_WITHDRAW = 1;

    private final int mode;
    /**
     * Holds the current selection, which chip styling, channel matching and the submitted body all
     * read; a withdraw prefill can overwrite `chain`.
     */
    private String asset = "USDT", chain = "TRC20";
    private final LinearLayout coinRow, netRow;
    /**
     * Created only in deposit mode; while it is null, `renderChannel` does nothing.
     */
    private LinearLayout chCard;
    private final EditText amountInput, addressInput, txidInput;
    private final TextView submit;
    private final TextView addrTip;
    /**
     * Null means the channel request has not answered yet, and the card then shows a loading line.
     * After a failure or a reply with no `items`, this becomes an empty array.
     */
    private JSONArray channels;
    /**
     * Holds 0 when no channel matches the current pair. It is reset on every render, and
     * `doSubmit` sends it only when it is greater than 0.
     */
    private int channelId = 0;

    public TransferSheet(Context ctx, int mode) { this(ctx, mode, "USDT"); }

    public TransferSheet(Context ctx, int mode, String defaultAsset) {
        super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        this.mode = mode;
        // A null or empty default falls back to USDT. A code not among the chips leaves every coin
        // chip unhighlighted.
        this.asset = (defaultAsset == null || defaultAsset.isEmpty()) ? "USDT" : defaultAsset;
        Window w = getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Takes 78% of the screen height, so a 2400 px tall display gives a 1872 px sheet
            // anchored to the bottom.
            lp.height = (int) (ctx.getResources().getDisplayMetrics().heightPixels * 0.78f);
            lp.gravity = Gravity.BOTTOM;
            w.setAttributes(lp);
        }

        LinearLayout body = Ui.col(ctx);
        body.setBackground(Ui.card(ctx, 16, 0xFFF7F8FA));
        body.setPadding(dpI(ctx, 16), dpI(ctx, 14), dpI(ctx, 16), dpI(ctx, 16));

        // 标题
        LinearLayout head = Ui.row(ctx);
        head.addView(Ui.tvBold(ctx, mode == MODE_DEPOSIT ? "充值申请" : "提现申请", 15, 0xFF11161C),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView closeBtn = Ui.tv(ctx, "×", 20, 0xFF8F98A3);
        closeBtn.setOnClickListener(v -> dismiss());
        head.addView(closeBtn);
        body.addView(head);

        TextView tip = Ui.tv(ctx, mode == MODE_DEPOSIT
                        ? "先按下方平台收款地址完成转账，再回填交易哈希；运营核对链上记录后入账（一般 10-30 分钟）。"
                        : "提现由运营人工审核后出款，需完成实名认证；到账时间以链上确认为准。",
                11, 0xFF8F98A3);
        LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tipLp.topMargin = dpI(ctx, 8);
        tip.setLineSpacing(dp(ctx, 3), 1f);
        body.addView(tip, tipLp);

        // 币种选择
        coinRow = Ui.row(ctx);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = dpI(ctx, 14);
        body.addView(coinRow, rowLp);
        String[] codes = {"USDT", "BTC", "ETH", "BNB", "SOL", "TRX", "DOGE"};
        for (String code : codes) {
            TextView chip = Ui.tv(ctx, code, 10.5f, 0xFF8F98A3);
            chip.setGravity(Gravity.CENTER);
            chip.setBackground(Ui.stroke(0xFFEFF1F4, 0x0A000000, ctx, 8, 0.5f));
            chip.setPadding(0, dpI(ctx, 6), 0, dpI(ctx, 6));
            // The lambda captures this chip's code. `styleCoins` then rebuilds the channel card,
            // because the receiving address depends on the coin.
            chip.setOnClickListener(v -> { asset = code; styleCoins(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // Only chips after the first get a left margin, which gives the equal-weight chips 4
            // dp gaps without a leading gap.
            if (coinRow.getChildCount() > 0) lp.leftMargin = dpI(ctx, 4);
            coinRow.addView(chip, lp);
        }
        // At this point `chCard` is still null, so the `renderChannel` call inside `styleCoins`
        // returns at once.
        styleCoins();

        // 网络选择
        netRow = Ui.row(ctx);
        LinearLayout.LayoutParams netLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        netLp.topMargin = dpI(ctx, 10);
        body.addView(netRow, netLp);
        String[] nets = {"TRC20", "ERC20", "BEP20"};
        for (String net : nets) {
            TextView chip = Ui.tv(ctx, net, 10.5f, 0xFF8F98A3);
            chip.setGravity(Gravity.CENTER);
            chip.setBackground(Ui.stroke(0xFFEFF1F4, 0x0A000000, ctx, 8, 0.5f));
            chip.setPadding(0, dpI(ctx, 6), 0, dpI(ctx, 6));
            // `styleChains` and the prefill match chips by this tag rather than by the visible
            // text.
            chip.setTag(net);
            chip.setOnClickListener(v -> { chain = net; styleChains(netRow); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (netRow.getChildCount() > 0) lp.leftMargin = dpI(ctx, 4);
            netRow.addView(chip, lp);
        }
        styleChains(netRow);

        // 充值渠道卡（平台收款地址与二维码；后端 /api/account/deposit/channels）
        if (mode == MODE_DEPOSIT) {
            chCard = Ui.col(ctx);
            chCard.setBackground(Ui.card(ctx, 10, 0xFFEFF1F4));
            chCard.setPadding(dpI(ctx, 10), dpI(ctx, 9), dpI(ctx, 10), dpI(ctx, 9));
            LinearLayout.LayoutParams chLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            chLp.topMargin = dpI(ctx, 10);
            // The card stays empty until the channel reply arrives or the user taps a chip; a tap
            // before the reply shows the loading line.
            body.addView(chCard, chLp);
        }

        // 数量
        amountInput = field(ctx, "数量", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        body.addView(amountInput, fieldLp(ctx));

        // 地址
        addressInput = field(ctx, mode == MODE_DEPOSIT ? "我的转出地址（可选，便于对账）"
                        : "提现地址（默认自动填入已绑定地址）", InputType.TYPE_CLASS_TEXT);
        body.addView(addressInput, fieldLp(ctx));

        // 已绑定地址提示（后端 GET /api/account/addresses）
        if (mode == MODE_WITHDRAW) {
            addrTip = Ui.tv(ctx, "在「我的 → 冷钱包地址」绑定并通过审核后，提现会自动填入默认地址。", 10, 0xFF8F98A3);
            addrTip.setLineSpacing(dp(ctx, 2), 1f);
            LinearLayout.LayoutParams tipLp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tipLp2.topMargin = dpI(ctx, 6);
            body.addView(addrTip, tipLp2);
        } else {
            addrTip = null;
        }

        // txid（充值）
        txidInput = field(ctx, "交易哈希 txid", InputType.TYPE_CLASS_TEXT);
        if (mode == MODE_DEPOSIT) body.addView(txidInput, fieldLp(ctx));

        // 提交
        submit = Ui.button(ctx, mode == MODE_DEPOSIT ? "提交充值申请" : "提交提现申请", 0xFF11161C, 0xFFFFFFFF, 48, 15);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpI(ctx, 44));
        subLp.topMargin = dpI(ctx, 18);
        body.addView(submit, subLp);
        submit.setOnClickListener(v -> doSubmit());

        setContentView(body);
        // Starts only after the content view is set, because both callbacks update views that must
        // already exist.
        if (mode == MODE_DEPOSIT) loadChannels();
        if (mode == MODE_WITHDRAW) loadDefaultAddress();
    }

    // ── 充值渠道：拉 /api/account/deposit/channels（平台收款地址 + 二维码） ──
    private void loadChannels() {
        Http.get("/api/account/deposit/channels", new Http.Cb() {
            @Override public void ok(Object data) {
                JSONObject res = Json.obj(data);
                // A reply without `items` becomes an empty list, so the card reports that no
                // network is open instead of loading forever.
                channels = res.optJSONArray("items");
                if (channels == null) channels = new JSONArray();
                renderChannel();
            }
            @Override public void err(String code, String msg, int status) {
                // A failed request is shown the same way as a reply with no channels.
                channels = new JSONArray();
                renderChannel();
            }
        });
    }

    private void renderChannel() {
        if (chCard == null) return;
        final Context ctx = getContext();
        chCard.removeAllViews();
        // Clearing the id before matching keeps a channel from an earlier coin or network out of
        // the submitted body.
        channelId = 0;
        if (channels == null) {
            chCard.addView(Ui.tv(ctx, "正在获取平台收款地址…", 11, 0xFF8F98A3));
            return;
        }
        JSONObject ch = null;
        // The first entry whose asset and chain both match the selection, ignoring case, is used;
        // entries that are not objects are skipped.
        for (int i = 0; i < channels.length(); i++) {
            JSONObject item = channels.optJSONObject(i);
            if (item != null && asset.equalsIgnoreCase(Json.s(item, "asset"))
                    && chain.equalsIgnoreCase(Json.s(item, "chain"))) { ch = item; break; }
        }
        if (ch == null) {
            TextView none = Ui.tv(ctx, asset + " · " + chain + " 平台暂未开放该网络充值，请切换网络或联系客服", 11, 0xFFB8860B);
            none.setLineSpacing(dp(ctx, 2), 1f);
            chCard.addView(none);
            return;
        }
        // An entry without an `id` leaves 0, and `doSubmit` then leaves `channelId` out of the
        // body.
        channelId = ch.optInt("id", 0);
        final String address = Json.s(ch, "address");
        final String label = Json.s(ch, "label");

        // 标题行：地址标签 + 复制按钮
        LinearLayout titleRow = Ui.row(ctx);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        // An empty label falls back to a generic receiving-address title that includes the chain.
        titleRow.addView(Ui.tv(ctx, label.isEmpty() ? "平台收款地址 · " + chain : label, 11, 0xFF8F98A3),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView copyBtn = Ui.tvBold(ctx, "复制地址", 11, 0xFF04110C);
        copyBtn.setBackground(Ui.round(0xFF16C784, ctx, 5));
        copyBtn.setPadding(dpI(ctx, 8), dpI(ctx, 4), dpI(ctx, 8), dpI(ctx, 4));
        copyBtn.setOnClickListener(v -> copyText(address, "收款地址已复制"));
        titleRow.addView(copyBtn);
        chCard.addView(titleRow);

        // 地址本体（点击即复制）
        TextView addrTv = Ui.tv(ctx, address, 12.5f, 0xFF11161C);
        addrTv.setTypeface(Typeface.MONOSPACE);
        addrTv.setLineSpacing(dp(ctx, 3), 1f);
        addrTv.setPadding(0, dpI(ctx, 6), 0, 0);
        addrTv.setOnClickListener(v -> copyText(address, "收款地址已复制"));
        chCard.addView(addrTv);

        // 最小入账金额
        double minAmt = ch.optDouble("min_amount", 0) / 1e8;
        if (minAmt > 0) {
            TextView min = Ui.tv(ctx, "单笔最小 " + trimNum(minAmt) + " " + asset + " · " + chain, 10, 0xFF8F98A3);
            min.setPadding(0, dpI(ctx, 4), 0, 0);
            chCard.addView(min);
        }

        // 二维码（按 URL 异步加载）
        final String qr = Json.s(ch, "qr_url");
        if (!qr.isEmpty()) {
            final ImageView iv = new ImageView(ctx);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int size = dpI(ctx, 104);
            LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams(size, size);
            ivLp.topMargin = dpI(ctx, 8);
            ivLp.gravity = Gravity.CENTER_HORIZONTAL;
            chCard.addView(iv, ivLp);
            ImageLoader.load(qr, bmp -> {
                // The parent check skips the bitmap when a later render has already removed this
                // view from the card.
                if (bmp != null && iv.getParent() != null) iv.setImageBitmap(bmp);
            });
        }
    }

    /** 0.30000000 → "0.3"；1 → "1" */
    private static String trimNum(double v) {
        // Formatting with `Locale.US` always uses a dot as the separator. For 1 this gives
        // "1.00000000", then "1." after the zeros are stripped, then "1" after the trailing dot is
        // dropped.
        String s = String.format(Locale.US, "%.8f", v);
        if (s.contains(".")) { s = s.replaceAll("0+$", ""); if (s.endsWith(".")) s = s.substring(0, s.length() - 1); }
        return s;
    }

    private void copyText(String value, String okMsg) {
        // A null or empty value does nothing, so no blank clip or toast appears.
        if (value == null || value.isEmpty()) return;
        Context ctx = getContext();
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("drateMex-address", value));
        Toast.makeText(ctx, okMsg + "：" + value, Toast.LENGTH_LONG).show();
    }

    // ── 已绑定冷钱包地址预填（GET /api/account/addresses） ──
    private void loadDefaultAddress() {
        Http.get("/api/account/addresses", new Http.Cb() {
            @Override public void ok(Object data) {
                JSONArray list = Json.obj(data).optJSONArray("items");
                // No bound addresses leaves the field empty and the default hint unchanged.
                if (list == null || list.length() == 0) return;
                JSONObject chosen = null;
                boolean hasPending = false;
                for (int i = 0; i < list.length(); i++) {
                    JSONObject it = list.optJSONObject(i);
                    if (it == null) continue;
                    String st = Json.s(it, "status");
                    // An entry without a status counts as approved.
                    if (st.isEmpty()) st = "approved";
                    if ("approved".equals(st)) {
                        // The first approved entry is kept as a fallback; an approved entry
                        // flagged `isDefault` replaces it and ends the scan. Pending entries are
                        // only noted, and any other status is ignored.
                        if (chosen == null) chosen = it;
                        if (it.optBoolean("isDefault", false)) { chosen = it; break; }
                    } else if ("pending".equals(st)) {
                        hasPending = true;
                    }
                }
                // With nothing approved, the hint switches to an amber "under review" message, but
                // only if some entry is pending.
                if (chosen == null) {
                    if (hasPending && addrTip != null) {
                        addrTip.setText("你绑定的冷钱包地址正在审核中，通过后才会自动填入；本次请手动填写地址。");
                        addrTip.setTextColor(0xFFB8860B);
                    }
                    return;
                }
                // The address is prefilled only while the field is blank, so a late reply never
                // overwrites what the user typed. The network chips then follow the address's
                // chain.
                if (addressInput.getText().toString().trim().isEmpty()) {
                    addressInput.setText(Json.s(chosen, "address"));
                    String ch = Json.s(chosen, "chain");
                    if (!ch.isEmpty()) { chain = ch; styleChains(netRow); }
                }
            }
            // A failure is ignored, and the user simply types the address by hand.
            @Override public void err(String c, String m, int s) { /* 静默 */ }
        });
    }

    private void styleCoins() {
        Context ctx = getContext();
        for (int i = 0; i < coinRow.getChildCount(); i++) {
            TextView chip = (TextView) coinRow.getChildAt(i);
            // Unlike channel matching, this comparison is case-sensitive, so a lowercase asset
            // highlights no chip.
            boolean on = String.valueOf(chip.getText()).equals(asset);
            chip.setTextColor(on ? 0xFFFFFFFF : 0xFF5D6673);
            chip.setBackground(on ? Ui.round(0xFF11161C, ctx, 8)
                    : Ui.stroke(0xFFEFF1F4, 0x0A000000, ctx, 8, 0.5f));
        }
        renderChannel(); // 地址是币种+网络相关，随选择刷新
    }

    private void styleChains(LinearLayout row) {
        Context ctx = getContext();
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView chip = (TextView) row.getChildAt(i);
            boolean on = String.valueOf(chip.getTag()).equals(chain);
            chip.setTextColor(on ? 0xFFFFFFFF : 0xFF5D6673);
            chip.setBackground(on ? Ui.round(0xFF11161C, ctx, 8)
                    : Ui.stroke(0xFFEFF1F4, 0x0A000000, ctx, 8, 0.5f));
        }
        renderChannel(); // 地址随网络切换
    }

    /**
     * Builds the shared input style: a 13 sp hint, 12 dp padding and a thin outline.
     */
    private EditText field(Context ctx, String hint, int inputType) {
        EditText et = Ui.input(ctx, hint, 13);
        et.setInputType(inputType);
        et.setPadding(dpI(ctx, 12), dpI(ctx, 12), dpI(ctx, 12), dpI(ctx, 12));
        et.setBackground(Ui.stroke(0xFFEFF1F4, 0x0A000000, ctx, 10, 0.5f));
        return et;
    }

    /**
     * Returns a new params object on each call, because a params instance should not be shared
     * between views.
     */
    private LinearLayout.LayoutParams fieldLp(Context ctx) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dpI(ctx, 10);
        return lp;
    }

    private void doSubmit() {
        String amt = amountInput.getText().toString().trim();
        String addr = addressInput.getText().toString().trim();
        String txid = txidInput.getText().toString().trim();
        // Checks run in order (amount, then withdrawal address, then deposit txid), and the first
        // failure shows a toast and stops. The amount is sent as the trimmed text, not as the
        // parsed number.
        if (!Fmt.isValidNumber(amt) || Fmt.parse(amt) <= 0) { Toast.makeText(getContext(), "请输入有效数量", Toast.LENGTH_SHORT).show(); return; }
        if (mode == MODE_WITHDRAW && addr.isEmpty()) { Toast.makeText(getContext(), "请填写提现地址", Toast.LENGTH_SHORT).show(); return; }
        if (mode == MODE_DEPOSIT && txid.isEmpty()) { Toast.makeText(getContext(), "请填写交易哈希", Toast.LENGTH_SHORT).show(); return; }

        JSONObject body = new JSONObject();
        try {
            body.put("asset", asset);
            body.put("amount", amt);
            body.put("chain", chain);
            // The address is optional for deposits and is sent only when the field is filled in.
            if (!addr.isEmpty()) body.put("address", addr);
            if (mode == MODE_DEPOSIT && !txid.isEmpty()) body.put("txid", txid);
            if (mode == MODE_DEPOSIT && channelId > 0) body.put("channelId", channelId);
        } catch (Exception ignored) {}

        // The button is dimmed and disabled so a second tap cannot send a duplicate request; both
        // callbacks restore it.
        submit.setEnabled(false);
        submit.setAlpha(0.6f);
        Http.post(mode == MODE_DEPOSIT ? "/api/account/deposit" : "/api/account/withdraw", body,
                new Http.Cb() {
                    @Override public void ok(Object data) {
                        submit.setEnabled(true); submit.setAlpha(1f);
                        Toast.makeText(getContext(), mode == MODE_DEPOSIT ? "充值申请已提交，等待审核" : "提现申请已提交，等待审核", Toast.LENGTH_LONG).show();
                        // The dialog closes first, and then fund balances are refreshed through
                        // the static activity reference, but only when one is set.
                        dismiss();
                        MainActivity m = MainActivity.inst;
                        if (m != null) m.refreshFunds();
                    }
                    @Override public void err(String c, String msg, int s) {
                        submit.setEnabled(true); submit.setAlpha(1f);
                        // The message from the error callback is shown as it is and the dialog
                        // stays open, so the user can correct the input and resubmit.
                        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                    }
                });
    }
}
