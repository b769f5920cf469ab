/*
 * Bottom-sheet dialogs for managing withdrawal addresses and sending in-app transfers, plus a
 * small confirm box. Every sheet is built the same way: frameBottom sizes and docks the window,
 * shell makes the card column, and field and fieldLp make the inputs. AddressDialog fetches the
 * address list, render turns it into cards, and post sends set-default or delete requests and then
 * reloads. AddressForm receives AddressDialog::load as its done callback, so a successful add
 * refreshes the list. TransferDialog validates its input, posts the transfer, and on success asks
 * MainActivity to refresh funds.
 */
package top.dratemex.exchange;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.text.InputType;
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

/** 底部弹层：冷钱包地址管理与站内转账。 */
public class WalletSheet {

    /**
     * Chain codes offered as chips in AddressForm; the chosen one is sent as "chain" when an
     * address is added.
     */
    private static final String[] CHAINS = {"TRC20", "ERC20", "BEP20"};
    /**
     * Coin codes for the transfer chip row, one equal-width chip per entry; the selected code is
     * sent as "asset", and the initial "USDT" is the first entry.
     */
    private static final String[] COINS = {"USDT", "BTC", "ETH", "BNB", "SOL", "TRX", "DOGE"};

    /**
     * No instances; callers use the static entry points or the nested dialog classes.
     */
    private WalletSheet() {}

    /**
     * Each call builds a new dialog, so no input or selection carries over from an earlier
     * opening.
     */
    public static void showAddresses(Context ctx) { new AddressDialog(ctx).show(); }
    public static void showTransfer(Context ctx)  { new TransferDialog(ctx).show(); }

    /**
     * Docks the dialog at the bottom at full width. A positive heightFrac fixes the height to that
     * share of the screen, e.g. 0.62 on a 2000 px tall display gives 1240 px; 0 or less lets the
     * sheet wrap its content. If the window is null it returns and leaves the default framing.
     */
    private static void frameBottom(Dialog d, Context ctx, float heightFrac) {
        Window w = d.getWindow();
        if (w == null) return;
        // A transparent window background lets the rounded card from shell show its corners.
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The cast truncates the pixel height, e.g. 0.62 × 1999 = 1239.38 becomes 1239.
        if (heightFrac > 0f) lp.height = (int) (ctx.getResources().getDisplayMetrics().heightPixels * heightFrac);
        else lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        w.setAttributes(lp);
    }

    /**
     * Creates the vertical root every sheet fills with a header, fields and a button, with 16dp
     * sides, 14dp top and 16dp bottom padding.
     */
    private static LinearLayout shell(Context ctx) {
        LinearLayout sheet = Ui.col(ctx);
        sheet.setBackground(Ui.card(ctx, 16, 0xFFF7F8FA));
        sheet.setPadding(Ui.dpI(ctx, 16), Ui.dpI(ctx, 14), Ui.dpI(ctx, 16),
                Ui.dpI(ctx, 16));
        return sheet;
    }

    /**
     * Builds a text input with the given InputType flags, uniform 12dp padding and an outlined
     * background, so all fields look the same.
     */
    private static EditText field(Context ctx, String hint, int inputType) {
        EditText et = Ui.input(ctx, hint, 13);
        et.setInputType(inputType);
        et.setPadding(Ui.dpI(ctx, 12), Ui.dpI(ctx, 12), Ui.dpI(ctx, 12), Ui.dpI(ctx, 12));
        et.setBackground(Ui.stroke(0xFFEFF1F4, 0x0A000000, ctx, 10, 0.5f));
        return et;
    }

    /**
     * Returns a new params object on each call because one LayoutParams instance belongs to a
     * single view; it gives a 10dp gap above each field.
     */
    private static LinearLayout.LayoutParams fieldLp(Context ctx) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dpI(ctx, 10);
        return lp;
    }

    /**
     * A null address becomes "" and an address of up to 14 chars is returned unchanged. A longer
     * one keeps the first 8 and last 6 chars around an ellipsis, e.g. a 34-char address shows as
     * 15 chars. The length check also keeps both substring calls in range.
     */
    private static String shortAddr(String a) {
        if (a == null || a.length() <= 14) return a == null ? "" : a;
        return a.substring(0, 8) + "…" + a.substring(a.length() - 6);
    }

    /* ---------- 站内转账 ----------
     * 按对方 UID 转账，选择币种并填写数量，需 6 位交易密码授权；
     * 密码错误或锁定时清空密码框等用户重输。 */
    public static class TransferDialog extends Dialog {
        /**
         * Read only in doSubmit; pinInput is also cleared there after a PIN error.
         */
        private final EditText uidInput, amountInput, memoInput, pinInput;
        private final LinearLayout coinRow;
        /**
         * Currently selected coin: starts as "USDT", is changed by chip clicks, and is read by
         * styleCoins for highlighting and by doSubmit for the request.
         */
        private String asset = "USDT";

        public TransferDialog(Context ctx) {
            super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
            // Framing is applied before setContentView; a fraction of 0 makes the sheet wrap its
            // content.
            frameBottom(this, ctx, 0f);
            LinearLayout sheet = shell(ctx);

            LinearLayout head = Ui.row(ctx);
            head.addView(Ui.tvBold(ctx, "站内转账", 15, 0xFF11161C),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView close = Ui.tv(ctx, "×", 20, 0xFF8F98A3);
            // Closing sends nothing; typed values are lost because each opening builds a new
            // dialog.
            close.setOnClickListener(v -> dismiss());
            head.addView(close);
            sheet.addView(head);

            TextView note = Ui.tv(ctx, "填对方用户号（UID），实时到账、不收手续费。为保障资金安全，转账需输入 6 位交易密码。", 10.5f, 0xFF8F98A3);
            note.setLineSpacing(Ui.dp(ctx, 3), 1f);
            LinearLayout.LayoutParams noteLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            noteLp.topMargin = Ui.dpI(ctx, 6);
            sheet.addView(note, noteLp);

            uidInput = field(ctx, "对方用户号 UID（如 UQDAA3HRX）", InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            sheet.addView(uidInput, fieldLp(ctx));

            // 币种选择
            coinRow = Ui.row(ctx);
            LinearLayout.LayoutParams crLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            crLp.topMargin = Ui.dpI(ctx, 10);
            sheet.addView(coinRow, crLp);
            for (int i = 0; i < COINS.length; i++) {
                final String c = COINS[i];
                TextView ct = Ui.tv(ctx, c, 10, 0xFF8F98A3);
                ct.setGravity(Gravity.CENTER);
                ct.setBackground(Ui.stroke(0xFFEFF1F4, 0x0A000000, ctx, 8, 0.5f));
                ct.setPadding(0, Ui.dpI(ctx, 6), 0, Ui.dpI(ctx, 6));
                // The tag stores the coin code so styleCoins can find the selected chip without
                // keeping its own list.
                ct.setTag(c);
                // A click only sets asset and restyles the whole row; nothing is sent until
                // submit.
                ct.setOnClickListener(v -> { asset = c; styleCoins(); });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                // Only chips after the first get a left margin, so 4dp gaps fall between chips and
                // not at the row's edge.
                if (i > 0) lp.leftMargin = Ui.dpI(ctx, 4);
                coinRow.addView(ct, lp);
            }
            // Initial pass so the USDT chip is already highlighted before any click.
            styleCoins();

            amountInput = field(ctx, "转账数量", InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            sheet.addView(amountInput, fieldLp(ctx));

            memoInput = field(ctx, "备注（可选）", InputType.TYPE_CLASS_TEXT);
            sheet.addView(memoInput, fieldLp(ctx));

            pinInput = field(ctx, "交易密码（6 位数字）", InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            // The filter caps input at 6 chars but allows shorter input, so doSubmit still checks
            // for exactly 6 digits.
            pinInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
            sheet.addView(pinInput, fieldLp(ctx));

            TextView warn = Ui.tv(ctx, "确认对方 UID 再转，站内转账实时到账、不可撤回。未设置交易密码请先到「我的 → 交易密码」设置。单日转出上限 200,000 USDT。", 10, 0xFF8F98A3);
            LinearLayout.LayoutParams wLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            wLp.topMargin = Ui.dpI(ctx, 10);
            sheet.addView(warn, wLp);

            TextView go = Ui.button(ctx, "确认转账", 0xFF11161C, 0xFFFFFFFF, 46, 14);
            LinearLayout.LayoutParams gLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 46));
            gLp.topMargin = Ui.dpI(ctx, 14);
            // The button is passed in so doSubmit can disable it while the request is pending.
            go.setOnClickListener(v -> doSubmit(go));
            sheet.addView(go, gLp);

            setContentView(sheet);
        }

        /**
         * Compares each chip's tag with asset. The match gets a green fill with dark text and the
         * others grey, which replaces the outlined backgrounds set when the chips were created.
         */
        private void styleCoins() {
            Context c = getContext();
            for (int i = 0; i < coinRow.getChildCount(); i++) {
                TextView ct = (TextView) coinRow.getChildAt(i);
                boolean on = String.valueOf(ct.getTag()).equals(asset);
                ct.setTextColor(on ? 0xFF04110C : 0xFF5D6673);
                ct.setBackground(Ui.round(on ? 0xFF16C784 : 0xFFEFF1F4, c, 5));
            }
        }

        /**
         * Checks run in order UID, amount, PIN, and the first failure shows a toast and returns
         * without a request. The UID is trimmed and upper-cased, so " uq1 " is sent as "UQ1".
         */
        private void doSubmit(TextView go) {
            String uid = uidInput.getText().toString().trim().toUpperCase();
            String amount = amountInput.getText().toString().trim();
            if (uid.isEmpty()) { Toast.makeText(getContext(), "请填写对方用户号 UID", Toast.LENGTH_SHORT).show(); return; }
            // The amount must pass Fmt.isValidNumber and parse above zero, so "0" fails here. It
            // is then sent as the trimmed string, not the parsed number.
            if (!Fmt.isValidNumber(amount) || Fmt.parse(amount) <= 0) { Toast.makeText(getContext(), "请输入有效数量", Toast.LENGTH_SHORT).show(); return; }
            String pin = pinInput.getText().toString().trim();
            // Exactly six digits are required: "12345" and "12a456" both fail.
            if (!pin.matches("\\d{6}")) { Toast.makeText(getContext(), "请输入 6 位数字交易密码", Toast.LENGTH_SHORT).show(); return; }
            JSONObject body = new JSONObject();
            try { body.put("toUid", uid); body.put("asset", asset); body.put("amount", amount);
                // JSONObject.put declares JSONException, so the puts sit in a try block.
                body.put("memo", memoInput.getText().toString().trim()); body.put("pin", pin); } catch (Exception ignored) {}
            // Disabling and dimming the button blocks a second submit while one is pending; both
            // callbacks restore it.
            go.setEnabled(false); go.setAlpha(0.6f);
            Http.post("/api/account/transfer", body, new Http.Cb() {
                @Override public void ok(Object data) {
                    go.setEnabled(true); go.setAlpha(1f);
                    // toNickname is optional; when it is empty the toast shows a plain success
                    // message without a name.
                    String nick = Json.s(Json.obj(data), "toNickname");
                    Toast.makeText(getContext(), "转账成功" + (nick.isEmpty() ? "" : "，已转给 " + nick), Toast.LENGTH_LONG).show();
                    // The dialog is dismissed first. Funds refresh only if MainActivity.inst is
                    // set, so a null instance just skips the refresh.
                    dismiss();
                    MainActivity a = MainActivity.inst;
                    if (a != null) a.refreshFunds();
                }
                @Override public void err(String code, String msg, int status) {
                    go.setEnabled(true); go.setAlpha(1f);
                    // A wrong or locked trade password clears and refocuses the PIN field so the
                    // user can type it again. Other errors leave every field as entered. The
                    // server message is shown in every error case.
                    if ("TRADE_PWD_WRONG".equals(code) || "TRADE_PWD_LOCKED".equals(code)) {
                        pinInput.setText(""); pinInput.requestFocus();
                    }
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /* ---------- 冷钱包地址（列表，可增删+设默认）---------- */
    public static class AddressDialog extends Dialog {
        /**
         * Holds the address cards; render and the error path in load both clear it before adding.
         */
        private final LinearLayout listBox;

        public AddressDialog(Context ctx) {
            super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
            // A fixed 0.62 screen-height sheet gives the scrolling list a stable area even when
            // few addresses exist.
            frameBottom(this, ctx, 0.62f);
            LinearLayout sheet = shell(ctx);

            LinearLayout head = Ui.row(ctx);
            head.addView(Ui.tvBold(ctx, "冷钱包地址", 15, 0xFF11161C),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView close = Ui.tv(ctx, "×", 20, 0xFF8F98A3);
            close.setOnClickListener(v -> dismiss());
            head.addView(close);
            sheet.addView(head);

            TextView note = Ui.tv(ctx, "绑定后由平台审核，审核通过才能作为提现默认地址（一般 10 分钟内）。只支持 TRC20 / ERC20 / BEP20 地址。", 10.5f, 0xFF8F98A3);
            note.setLineSpacing(Ui.dp(ctx, 3), 1f);
            LinearLayout.LayoutParams noteLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            noteLp.topMargin = Ui.dpI(ctx, 6);
            sheet.addView(note, noteLp);

            ScrollView scroll = new ScrollView(ctx);
            listBox = Ui.col(ctx);
            listBox.setPadding(0, Ui.dpI(ctx, 8), 0, Ui.dpI(ctx, 8));
            scroll.addView(listBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Height 0 with weight 1 lets the scroll view take whatever space remains between the
            // note and the add button.
            sheet.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

            TextView add = Ui.button(ctx, "添加冷钱包地址", 0xFF11161C, 0xFFFFFFFF, 46, 14);
            LinearLayout.LayoutParams aLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 46));
            aLp.topMargin = Ui.dpI(ctx, 8);
            // AddressDialog's own load is passed as the done callback, so the list refetches after
            // a successful add.
            add.setOnClickListener(v -> new AddressForm(getContext(), this::load).show());
            sheet.addView(add, aLp);

            setContentView(sheet);
            // The list stays empty until the first response arrives.
            load();
        }

        /**
         * Fetches the address list. It runs from the constructor, after AddressForm saves, and
         * after a successful post. A response without an "items" array is rendered as an empty
         * list, and a failure replaces the list with the server message.
         */
        void load() {
            Http.get("/api/account/addresses", new Http.Cb() {
                @Override public void ok(Object data) {
                    JSONArray items = Json.obj(data).optJSONArray("items");
                    render(items == null ? new JSONArray() : items);
                }
                @Override public void err(String code, String msg, int status) {
                    listBox.removeAllViews();
                    listBox.addView(Ui.empty(getContext(), msg));
                }
            });
        }

        /**
         * Clears the list, then adds one card per object in items and skips entries that are not
         * objects. An empty array shows a placeholder instead.
         */
        private void render(JSONArray items) {
            Context c = getContext();
            listBox.removeAllViews();
            if (items.length() == 0) {
                listBox.addView(Ui.empty(c, "还没有绑定地址\n添加后提现可直接选用"));
                return;
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                if (o == null) continue;
                // The id defaults to 0 when absent; it is the only value sent by the set-default
                // and delete requests.
                final int id = Json.i(o, "id", 0);
                final boolean isDefault = o.optBoolean("isDefault", false);
                String chain = Json.s(o, "chain");
                String label = Json.s(o, "label");
                String address = Json.s(o, "address");
                String status = Json.s(o, "status");
                // A missing status counts as pending. The code handles "approved", "rejected" and
                // any other value, which is shown as under review.
                if (status.isEmpty()) status = "pending";
                String note = Json.s(o, "reviewNote");
                boolean approved = "approved".equals(status);

                LinearLayout card = Ui.col(c);
                card.setBackground(Ui.round(0xFFF7F8FA, c, 10));
                card.setPadding(Ui.dpI(c, 12), Ui.dpI(c, 10), Ui.dpI(c, 12), Ui.dpI(c, 10));

                LinearLayout top = Ui.row(c);
                TextView chip = Ui.tvBold(c, chain, 10, 0xFF04110C);
                chip.setGravity(Gravity.CENTER);
                chip.setBackground(Ui.round(0xFFB8860B, c, 4));
                chip.setPadding(Ui.dpI(c, 6), Ui.dpI(c, 2), Ui.dpI(c, 6), Ui.dpI(c, 2));
                top.addView(chip);
                if (!label.isEmpty()) {
                    TextView lb = Ui.tv(c, label, 10.5f, 0xFF8F98A3);
                    LinearLayout.LayoutParams lLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lLp.leftMargin = Ui.dpI(c, 6);
                    top.addView(lb, lLp);
                }
                // This weighted spacer pushes the default mark and the status badge to the right
                // edge of the row.
                top.addView(new View(c), new LinearLayout.LayoutParams(0, 1, 1f));
                if (isDefault) {
                    top.addView(Ui.tvBold(c, "默认", 9.5f, 0xFF16C784));
                    top.addView(new View(c), new LinearLayout.LayoutParams(Ui.dpI(c, 6), 1));
                }
                // The badge text, colour and outline tint all come from the same three-way test:
                // approved is green, rejected is red, and anything else is amber.
                TextView st = Ui.tvBold(c, approved ? "已通过"
                        : "rejected".equals(status) ? "已驳回" : "审核中", 9.5f,
                        approved ? 0xFF16C784 : "rejected".equals(status) ? 0xFFF6465D : 0xFFB8860B);
                st.setBackground(Ui.stroke(0, approved ? 0x3300C853
                        : "rejected".equals(status) ? 0x33FF5252 : 0x33E8B44A, c, 4, 1));
                st.setPadding(Ui.dpI(c, 5), Ui.dpI(c, 1), Ui.dpI(c, 5), Ui.dpI(c, 1));
                top.addView(st);
                card.addView(top);

                TextView addrTv = Ui.tvNum(c, shortAddr(address), 10.5f, 0xFF5D6673);
                LinearLayout.LayoutParams adLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                adLp.topMargin = Ui.dpI(c, 6);
                card.addView(addrTv, adLp);

                // A rejected card shows the review note only if there is one. A card still under
                // review shows a hint. Approved cards, and rejected ones without a note, show
                // neither.
                if ("rejected".equals(status) && !note.isEmpty()) {
                    TextView nv = Ui.tv(c, "未通过原因：" + note, 10, 0xFFF6465D);
                    nv.setLineSpacing(Ui.dp(c, 2), 1f);
                    LinearLayout.LayoutParams nLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    nLp.topMargin = Ui.dpI(c, 4);
                    card.addView(nv, nLp);
                } else if (!approved && !"rejected".equals(status)) {
                    TextView nv = Ui.tv(c, "平台审核中，通过后可直接用于提现", 10, 0xFF8F98A3);
                    LinearLayout.LayoutParams nLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    nLp.topMargin = Ui.dpI(c, 4);
                    card.addView(nv, nLp);
                }

                LinearLayout opts = Ui.row(c);
                LinearLayout.LayoutParams oLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                oLp.topMargin = Ui.dpI(c, 8);
                // "Set as default" appears only for approved addresses that are not already
                // default; delete appears on every card.
                if (!isDefault && approved) {
                    TextView setTv = Ui.tv(c, "设为默认", 10.5f, 0xFF5D6673);
                    setTv.setPadding(Ui.dpI(c, 8), Ui.dpI(c, 4), Ui.dpI(c, 8), Ui.dpI(c, 4));
                    setTv.setBackground(Ui.stroke(0, 0x1F000000, c, 6, 1));
                    setTv.setOnClickListener(v -> post("/api/account/address/default", id, "已设为默认"));
                    opts.addView(setTv);
                }
                TextView del = Ui.tv(c, "删除", 10.5f, 0xFFF6465D);
                del.setPadding(Ui.dpI(c, 8), Ui.dpI(c, 4), Ui.dpI(c, 8), Ui.dpI(c, 4));
                del.setBackground(Ui.stroke(0, 0x1F000000, c, 6, 1));
                LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dLp.leftMargin = Ui.dpI(c, 8);
                // Delete goes through Confirm with its default confirm label, and the request is
                // sent only when the user confirms.
                del.setOnClickListener(v -> new Confirm(getContext(), "删除地址", "删除后提现将不能再用它自动填入。",
                        () -> post("/api/account/address/delete", id, "已删除")).show());
                opts.addView(del, dLp);
                card.addView(opts, oLp);

                LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                cLp.topMargin = Ui.dpI(c, 8);
                listBox.addView(card, cLp);
            }
        }

        /**
         * Posts {"id": id} to the given path. Success shows okMsg and reloads the list; failure
         * shows the server message and leaves the list as it was.
         */
        private void post(String path, int id, String okMsg) {
            JSONObject body = new JSONObject();
            try { body.put("id", id); } catch (Exception ignored) {}
            Http.post(path, body, new Http.Cb() {
                @Override public void ok(Object data) {
                    Toast.makeText(getContext(), okMsg, Toast.LENGTH_SHORT).show();
                    load();
                }
                @Override public void err(String code, String msg, int status) {
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /** 添加一个冷钱包地址（提交后由平台审核），保存成功后回调 done。 */
    public static class AddressForm extends Dialog {
        /**
         * Read when saving; addressInput is also null-checked in styleChains because that method
         * first runs before it is assigned.
         */
        private final EditText addressInput, labelInput;
        private final LinearLayout chainRow;
        /**
         * Selected chain, "TRC20" at first; chip clicks change it, and it is sent as "chain" and
         * picks the address hint.
         */
        private String chain = "TRC20";
        /**
         * Starts true to match the checked box first shown, and is sent as "makeDefault".
         */
        private boolean asDefault = true;

        public AddressForm(Context ctx, Runnable done) {
            super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
            frameBottom(this, ctx, 0f);
            LinearLayout sheet = shell(ctx);

            LinearLayout head = Ui.row(ctx);
            head.addView(Ui.tvBold(ctx, "添加冷钱包地址", 15, 0xFF11161C),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView close = Ui.tv(ctx, "×", 20, 0xFF8F98A3);
            close.setOnClickListener(v -> dismiss());
            head.addView(close);
            sheet.addView(head);

            chainRow = Ui.row(ctx);
            LinearLayout.LayoutParams crLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            crLp.topMargin = Ui.dpI(ctx, 14);
            sheet.addView(chainRow, crLp);
            for (int i = 0; i < WalletSheet.CHAINS.length; i++) {
                final String ch = WalletSheet.CHAINS[i];
                TextView ct = Ui.tv(ctx, ch, 10.5f, 0xFF8F98A3);
                ct.setGravity(Gravity.CENTER);
                ct.setBackground(Ui.stroke(0xFFEFF1F4, 0x0A000000, ctx, 8, 0.5f));
                ct.setPadding(0, Ui.dpI(ctx, 7), 0, Ui.dpI(ctx, 7));
                ct.setTag(ch);
                // A click updates chain and restyles, which also swaps the address hint.
                ct.setOnClickListener(v -> { chain = ch; styleChains(); });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                if (i > 0) lp.leftMargin = Ui.dpI(ctx, 6);
                chainRow.addView(ct, lp);
            }
            // This first pass runs while addressInput is still null, so only the chips are styled
            // and the hint is set below instead.
            styleChains();

            // The starting hint follows the initial chain, i.e. the TRC20 wording.
            addressInput = field(ctx, chain.equals("TRC20") ? "钱包地址（T 开头，34 位）" : "钱包地址（0x 开头，42 位）",
                    InputType.TYPE_CLASS_TEXT);
            sheet.addView(addressInput, fieldLp(ctx));

            labelInput = field(ctx, "备注（可选，如「冷钱包 1」）", InputType.TYPE_CLASS_TEXT);
            sheet.addView(labelInput, fieldLp(ctx));

            LinearLayout chk = Ui.row(ctx);
            TextView chkTv = Ui.tv(ctx, "☑ 审核通过后设为默认提现地址", 11, 0xFF16C784);
            chkTv.setPadding(0, Ui.dpI(ctx, 8), 0, Ui.dpI(ctx, 8));
            // Each tap flips asDefault and swaps the box symbol and colour; the label wording
            // stays the same.
            chkTv.setOnClickListener(v -> {
                asDefault = !asDefault;
                chkTv.setText(asDefault ? "☑ 审核通过后设为默认提现地址" : "☐ 审核通过后设为默认提现地址");
                chkTv.setTextColor(asDefault ? 0xFF16C784 : 0xFF8F98A3);
            });
            chk.addView(chkTv);
            LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cLp.topMargin = Ui.dpI(ctx, 8);
            sheet.addView(chk, cLp);

            TextView tip = Ui.tv(ctx, "只填你本人能控制的钱包地址。绑定后由平台审核（一般 10 分钟内），审核通过才能作为提现默认地址；提现会先冻结余额、审核后再打币，平台不保存任何私钥。", 10, 0xFF8F98A3);
            tip.setLineSpacing(Ui.dp(ctx, 3), 1f);
            LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tLp.topMargin = Ui.dpI(ctx, 10);
            sheet.addView(tip, tLp);

            TextView save = Ui.button(ctx, "保存地址", 0xFF11161C, 0xFFFFFFFF, 46, 14);
            LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 46));
            sLp.topMargin = Ui.dpI(ctx, 14);
            // The only client-side check is that the address is not empty; its format is not
            // checked here.
            save.setOnClickListener(v -> {
                String addr = addressInput.getText().toString().trim();
                if (addr.isEmpty()) { Toast.makeText(getContext(), "请填写钱包地址", Toast.LENGTH_SHORT).show(); return; }
                JSONObject body = new JSONObject();
                try {
                    body.put("chain", chain);
                    body.put("address", addr);
                    body.put("label", labelInput.getText().toString().trim());
                    body.put("makeDefault", asDefault);
                } catch (Exception ignored) {}
                // The save button is disabled until a callback runs, so one tap sends one request.
                save.setEnabled(false); save.setAlpha(0.6f);
                Http.post("/api/account/address/add", body, new Http.Cb() {
                    @Override public void ok(Object data) {
                        save.setEnabled(true); save.setAlpha(1f);
                        Toast.makeText(getContext(), "已提交审核，通过后即可用于提现", Toast.LENGTH_LONG).show();
                        dismiss();
                        // The form closes first, then done runs; a null done is allowed.
                        if (done != null) done.run();
                    }
                    @Override public void err(String code, String msg, int status) {
                        save.setEnabled(true); save.setAlpha(1f);
                        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                    }
                });
            });
            sheet.addView(save, sLp);

            setContentView(sheet);
        }

        /**
         * Highlights the chip whose tag equals chain. It then sets the address hint: TRC20 gets
         * the T-prefixed, 34-char wording, and the other chains get the 0x-prefixed, 42-char
         * wording.
         */
        private void styleChains() {
            Context c = getContext();
            for (int i = 0; i < chainRow.getChildCount(); i++) {
                TextView ct = (TextView) chainRow.getChildAt(i);
                boolean on = String.valueOf(ct.getTag()).equals(chain);
                ct.setTextColor(on ? 0xFF04110C : 0xFF5D6673);
                ct.setBackground(Ui.round(on ? 0xFF16C784 : 0xFFEFF1F4, c, 5));
            }
            if (addressInput != null) addressInput.setHint(chain.equals("TRC20") ? "钱包地址（T 开头，34 位）"
                    : "钱包地址（0x 开头，42 位）");
        }
    }

    /** 轻量确认框：title、desc + 取消/确认按钮，点确认先关闭再回调 onConfirm。
     *  重载 (title, desc, confirmText, onConfirm) 可改确认按钮文案。 */
    public static class Confirm extends Dialog {
        /**
         * Uses the delete-confirm label as the default button text, which fits its use in
         * AddressDialog's delete flow.
         */
        public Confirm(Context ctx, String title, String desc, Runnable onConfirm) {
            this(ctx, title, desc, "确认删除", onConfirm);
        }

        /**
         * Unlike the sheets, this box never calls frameBottom, so it keeps the theme's default
         * placement and size; only the window background is made transparent for the rounded card.
         */
        public Confirm(Context ctx, String title, String desc, String confirmText, Runnable onConfirm) {
            super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
            Window w = getWindow();
            if (w != null) w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            LinearLayout box = Ui.col(ctx);
            box.setBackground(Ui.card(ctx, 14, 0xFFF7F8FA));
            box.setPadding(Ui.dpI(ctx, 18), Ui.dpI(ctx, 16),
                    Ui.dpI(ctx, 18), Ui.dpI(ctx, 14));
            box.addView(Ui.tvBold(ctx, title, 14, 0xFF11161C));
            TextView dv = Ui.tv(ctx, desc, 11, 0xFF8F98A3);
            dv.setLineSpacing(Ui.dp(ctx, 3), 1f);
            LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dLp.topMargin = Ui.dpI(ctx, 8);
            box.addView(dv, dLp);
            LinearLayout row = Ui.row(ctx);
            LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rLp.topMargin = Ui.dpI(ctx, 14);
            TextView ca = Ui.tv(ctx, "取消", 11.5f, 0xFF5D6673);
            ca.setGravity(Gravity.CENTER);
            ca.setPadding(0, Ui.dpI(ctx, 9), 0, Ui.dpI(ctx, 9));
            ca.setBackground(Ui.stroke(0, 0x1F000000, ctx, 7, 1));
            TextView confirm = Ui.tvBold(ctx, confirmText, 11.5f, 0xFF04110C);
            confirm.setGravity(Gravity.CENTER);
            confirm.setPadding(0, Ui.dpI(ctx, 9), 0, Ui.dpI(ctx, 9));
            confirm.setBackground(Ui.round(0xFFF6465D, ctx, 7));
            LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            // Cancel and confirm share the row width equally through weight 1; the 8dp left margin
            // on confirm puts the gap between them.
            row.addView(ca, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            cLp.leftMargin = Ui.dpI(ctx, 8);
            row.addView(confirm, cLp);
            box.addView(row, rLp);
            ca.setOnClickListener(v -> dismiss());
            // Confirm closes the box first and then runs onConfirm, so any toast or reload from
            // the callback happens after the box is gone.
            confirm.setOnClickListener(v -> { dismiss(); onConfirm.run(); });
            setContentView(box);
        }
    }
}
