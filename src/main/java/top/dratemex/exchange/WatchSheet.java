/*
 * Bottom-sheet dialog for watching public wallet addresses read-only. The user picks a chain chip,
 * enters an address and an optional label, and the sheet posts them to the server. It then
 * re-fetches and renders the saved list with each address's on-chain balances. The constructor
 * builds the whole view tree and keeps references to the chip row, inputs, tip line and list
 * container, which the later methods redraw in place. The chips write the selected chain into one
 * field, and doAdd reads it. Each successful add or remove calls loadList, which shows a loading
 * placeholder and then either cards or an error tip.
 */
package top.dratemex.exchange;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WatchSheet extends Dialog {
    private final List<String> chainKeys = new ArrayList<>();
    private final List<String> chainLabels = new ArrayList<>();
    /**
     * Starts on the first chip key, so that chip is highlighted before the user taps anything.
     */
    private String chain = "ETH";

    private LinearLayout chipRow;
    private EditText addrInput;
    private EditText labelInput;
    private TextView tipText;
    private LinearLayout listBox;

    public WatchSheet(Context ctx) {
        super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        Window win = getWindow();
        if (win != null) {
            // The transparent window background lets the rounded card drawn on root show its
            // corners. The window spans the full width and is anchored to the bottom at 88% of
            // screen height, so a 2400 px tall display gives 2112 px.
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = win.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = (int) (ctx.getResources().getDisplayMetrics().heightPixels * 0.88f);
            lp.gravity = Gravity.BOTTOM;
            win.setAttributes(lp);
            // Resize mode makes the sheet shrink while the keyboard is up, so the inputs and add
            // button stay reachable.
            win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        LinearLayout root = Ui.col(ctx);
        root.setBackground(Ui.card(ctx, 16.0f, -526086));
        root.setPadding(Ui.dpI(ctx, 14), Ui.dpI(ctx, 12), Ui.dpI(ctx, 14), Ui.dpI(ctx, 10));
        LinearLayout title = Ui.row(ctx);
        title.addView(Ui.tvBold(ctx, "观察钱包（只读）", 15, -15657444));
        // A zero-width spacer with weight 1 takes the free space and pushes the close button to
        // the right edge.
        title.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
        TextView close = Ui.tv(ctx, "×", 20, -7366493);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> dismiss());
        title.addView(close, new LinearLayout.LayoutParams(Ui.dpI(ctx, 40), Ui.dpI(ctx, 40)));
        root.addView(title);
        root.addView(Ui.tv(ctx, "只填公开地址，平台不保存私钥或助记词；余额直接读链上，不经平台账户。", 10, -7366493));
        root.addView(sectLabel(ctx, "链", 10));
        chipRow = Ui.row(ctx);
        root.addView(hscroll(chipRow));
        root.addView(sectLabel(ctx, "公开地址", 8));
        addrInput = Ui.input(ctx, "0x… 或 T…", 12);
        // The visible-password variation plus no-suggestions keeps the keyboard from
        // autocorrecting or capitalising a pasted address while still showing the text.
        addrInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        addrInput.setSingleLine(true);
        LinearLayout.LayoutParams addrLp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dpI(ctx, 42));
        root.addView(addrInput, addrLp);
        labelInput = Ui.input(ctx, "备注（选填，如 我的冷钱包）", 12);
        labelInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        labelInput.setSingleLine(true);
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dpI(ctx, 42));
        labelLp.topMargin = Ui.dpI(ctx, 6);
        root.addView(labelInput, labelLp);
        TextView addBtn = Ui.button(ctx, "添加观察地址", -15657444, Color.WHITE, 42, 13.5f);
        addBtn.setOnClickListener(v -> doAdd());
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dpI(ctx, 42));
        alp.topMargin = Ui.dpI(ctx, 8);
        root.addView(addBtn, alp);
        tipText = Ui.tv(ctx, "", 10, -7366493);
        LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        tipLp.topMargin = Ui.dpI(ctx, 6);
        root.addView(tipText, tipLp);
        root.addView(Ui.vSpace(ctx, 8));
        root.addView(sectLabel(ctx, "我的观察地址", 0));
        listBox = Ui.col(ctx);
        ScrollView scroll = new ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(listBox);
        // Height 0 with weight 1 gives the list whatever height the form above leaves, so only the
        // list scrolls.
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
        slp.topMargin = Ui.dpI(ctx, 4);
        root.addView(scroll, slp);
        setContentView(root);
        // These run after the views exist because both write into chipRow and listBox; the list
        // request starts as soon as the sheet is constructed, not when it is shown.
        buildChips();
        loadList();
    }

    @Override
    public void show() {
        super.show();
        Window win = getWindow();
        if (win != null) {
            // Reapplies the same full-width, 88% height after showing, so the size set in the
            // constructor is what the shown window uses.
            win.setLayout(MATCH_PARENT, (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.88f));
        }
    }

    private TextView sectLabel(Context c, String t, int top) {
        TextView v = Ui.tv(c, t, 10.5f, -7366493);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.topMargin = Ui.dpI(c, top);
        v.setLayoutParams(lp);
        return v;
    }

    private HorizontalScrollView hscroll(View child) {
        HorizontalScrollView sv = new HorizontalScrollView(getContext());
        sv.setHorizontalScrollBarEnabled(false);
        sv.addView(child);
        return sv;
    }

    /**
     * Rebuilds every chip from scratch so the highlight follows the current chain. The key and
     * label lists are filled only while empty, so repeated rebuilds do not duplicate entries, and
     * the two lists stay index-aligned.
     */
    private void buildChips() {
        Context ctx = getContext();
        chipRow.removeAllViews();
        if (chainKeys.isEmpty()) {
            chainKeys.add("ETH");
            chainLabels.add("以太坊 ETH");
            chainKeys.add("BSC");
            chainLabels.add("BNB Chain");
            chainKeys.add("TRON");
            chainLabels.add("波场 TRON");
        }
        for (int i = 0; i < chainKeys.size(); i++) {
            String key = chainKeys.get(i);
            String label = chainLabels.get(i);
            boolean on = key.equals(chain);
            TextView chip = Ui.pill(ctx, label, on ? -4684277 : -10656141, on ? -134186 : -1052172, 11.5f, 7, 12);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            lp.rightMargin = Ui.dpI(ctx, 6);
            chip.setLayoutParams(lp);
            chip.setSingleLine(true);
            chip.setOnClickListener(v -> {
                // Each listener captures its own key. A tap stores it, redraws all chips to move
                // the highlight and clears any stale tip.
                chain = key;
                buildChips();
                tipText.setText("");
            });
            chipRow.addView(chip);
        }
    }

    private void doAdd() {
        String addr = addrInput.getText().toString().trim();
        // Only a blank address is rejected locally; format and chain checks are left to the
        // server, whose error codes are handled below.
        if (addr.isEmpty()) {
            Toast.makeText(getContext(), "请先填公开地址", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("chain", chain);
            body.put("address", addr);
            // The label is sent as an empty string when left blank. The put failures are ignored,
            // so the request still goes out with whatever fields were set.
            body.put("label", labelInput.getText().toString().trim());
        } catch (Exception ignored) {
        }
        // The progress text stays until either callback clears it.
        tipText.setText("查询链上余额…");
        Http.post("/api/watch/add", body, new Http.Cb() {
            @Override
            public void ok(Object data) {
                tipText.setText("");
                addrInput.setText("");
                labelInput.setText("");
                hideIme();
                Toast.makeText(getContext(), "已添加，余额已从链上读取", Toast.LENGTH_SHORT).show();
                // Inputs are cleared and the keyboard hidden before reloading, so the form is
                // ready for the next address.
                loadList();
            }

            @Override
            public void err(String code, String message, int http) {
                tipText.setText("");
                Log.w("WatchSheet", "add fail code=" + code + " status=" + http + " msg=" + message);
                String toast;
                // For these four codes the server's own message is shown as is, since it names the
                // specific problem. A 401 status counts as a lost login even when the code
                // differs, and anything else gets a generic retry message.
                if ("BAD_ADDRESS".equals(code) || "BAD_CHAIN".equals(code) || "ALREADY_EXISTS".equals(code)
                        || "LIMIT_REACHED".equals(code)) {
                    toast = message;
                } else if ("UNAUTHORIZED".equals(code) || http == 401) {
                    toast = "登录状态已失效，请重新登录";
                } else {
                    toast = "添加失败，请稍后重试";
                }
                Toast.makeText(getContext(), toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadList() {
        listBox.removeAllViews();
        listBox.addView(Ui.empty(getContext(), "读取中…"));
        // The data is expected to be a JSON object with an items array. A missing array arrives as
        // null, which render treats as an empty list.
        Http.get("/api/watch/list?refresh=1", new Http.Cb() {
            @Override
            public void ok(Object data) {
                JSONArray items = ((JSONObject) data).optJSONArray("items");
                render(items);
            }

            @Override
            public void err(String code, String message, int http) {
                listBox.removeAllViews();
                Log.w("WatchSheet", "load fail code=" + code + " status=" + http + " msg=" + message);
                String tip;
                if ("UNAUTHORIZED".equals(code) || http == 401) {
                    tip = "登录状态已失效，请重新登录";
                } else if (http == 0) {
                    tip = "网络连接不稳定，请稍后重试";
                } else {
                    tip = "暂时无法读取观察钱包，请稍后重试";
                }
                listBox.addView(Ui.empty(getContext(), tip));
            }
        });
    }

    private void render(JSONArray items) {
        Context ctx = getContext();
        listBox.removeAllViews();
        // Null and empty both show the call-to-action placeholder; entries that are not JSON
        // objects are skipped, so a list of only such entries renders nothing.
        if (items == null || items.length() == 0) {
            listBox.addView(Ui.empty(ctx, "还没有观察地址。填一个公开地址即可读余额"));
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o != null) {
                listBox.addView(card(ctx, o));
            }
        }
    }

    private View card(Context ctx, JSONObject o) {
        LinearLayout c = Ui.col(ctx);
        c.setBackground(Ui.round(-1052172, ctx, 10));
        c.setPadding(Ui.dpI(ctx, 12), Ui.dpI(ctx, 10), Ui.dpI(ctx, 12), Ui.dpI(ctx, 10));
        LinearLayout head = Ui.row(ctx);
        String label = o.optString("label", "");
        String addr = o.optString("address", "");
        // Falls back to the raw chain field when the server sends no display label for it.
        String chainLabel = o.optString("chainLabel", o.optString("chain"));
        head.addView(Ui.tvBold(ctx, label.isEmpty() ? shortAddr(addr) : label, 13, -15657444), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView rm = Ui.tv(ctx, "删除", 11, -7366493);
        rm.setPadding(Ui.dpI(ctx, 8), Ui.dpI(ctx, 4), 0, Ui.dpI(ctx, 4));
        // A missing id becomes 0, which remove rejects, so such a card's delete does nothing.
        rm.setOnClickListener(v -> remove(o.optInt("id", 0)));
        head.addView(rm);
        c.addView(head);
        // Without a label the title already shows the shortened address, so the subtitle shows
        // only the chain. With a label both chain and address appear, for example "chain ·
        // 0x1234…abcd".
        String desc = label.isEmpty() ? chainLabel : chainLabel + " · " + shortAddr(addr);
        TextView sub = Ui.tv(ctx, desc, 10, -7366493);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        slp.topMargin = Ui.dpI(ctx, 3);
        c.addView(sub, slp);
        JSONArray items = o.optJSONArray("items");
        if (items != null && items.length() != 0) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) {
                    continue;
                }
                String asset = it.optString("asset", "");
                // Raw integer amounts in the smallest unit. Missing fields default to zero units
                // and 6 decimals before formatting.
                String units = it.optString("units", "0");
                int dec = it.optInt("dec", 6);
                LinearLayout row = Ui.row(ctx);
                row.setPadding(0, Ui.dpI(ctx, 6), 0, 0);
                row.addView(Ui.tv(ctx, asset, 11.5f, -10656141), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                row.addView(Ui.tvNum(ctx, fmtUnits(units, dec), 12, -15657444));
                c.addView(row);
            }
        } else {
            // Shown when the address came back without any balance entries.
            TextView hint = Ui.tv(ctx, "余额：链上查询失败或暂无数据，稍后下拉重试", 10.5f, -7366493);
            LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            hlp.topMargin = Ui.dpI(ctx, 6);
            c.addView(hint, hlp);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = Ui.dpI(ctx, 8);
        c.setLayoutParams(lp);
        return c;
    }

    private void remove(int id) {
        // Ids of 0 or below never reach the server.
        if (id <= 0) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("id", id);
        } catch (Exception ignored) {
        }
        Http.post("/api/watch/remove", body, new Http.Cb() {
            @Override
            public void ok(Object data) {
                // Success redraws the list from the server instead of removing the card locally.
                loadList();
            }

            @Override
            public void err(String code, String message, int http) {
                Log.w("WatchSheet", "remove fail code=" + code + " status=" + http + " msg=" + message);
                Toast.makeText(getContext(), "删除失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void hideIme() {
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Uses the address field's window token, so the keyboard closes regardless of
                // which input had focus. Any error here is swallowed, since hiding the keyboard is
                // cosmetic.
                imm.hideSoftInputFromWindow(addrInput.getWindowToken(), 0);
            }
            addrInput.clearFocus();
        } catch (Exception ignored) {
        }
    }

    private String shortAddr(String a) {
        // Only addresses longer than 12 characters are shortened, to the first 6 and last 4 around
        // an ellipsis: a 42-character address becomes 11 characters. Null gives an empty string.
        return a != null && a.length() > 12 ? a.substring(0, 6) + "…" + a.substring(a.length() - 4) : (a == null ? "" : a);
    }

    private String fmtUnits(String units, int dec) {
        try {
            // Divides by 10^dec, keeps at most 8 decimals and truncates rather than rounds, then
            // drops trailing zeros. For example "1234567891234567890" with dec 18 gives
            // 1.23456789, and "1500000" with dec 6 gives "1.5".
            return new BigDecimal(units).divide(BigDecimal.TEN.pow(dec), Math.min(dec, 8),
                    RoundingMode.DOWN).stripTrailingZeros().toPlainString();
        } catch (Exception e) {
            // A non-numeric units string or a negative dec, which makes pow throw, both display as
            // "0".
            return "0";
        }
    }
}
