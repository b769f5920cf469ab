/*
 * Shows a bottom-sheet dialog for a flexible savings product, where the user picks an asset,
 * subscribes an amount, and views or redeems positions. The constructor builds the layout and
 * immediately calls load. load fetches the catalog and positions, refills three index-aligned
 * lists, keeps or replaces the selected asset, then rebuilds the chips, the available-balance line
 * and the position cards. subscribe and redeem each post a request and, on success, call load
 * again, so every piece of displayed data comes from one fresh fetch. The selected asset and the
 * cached lists are shared by all of these steps.
 */
package top.dratemex.exchange;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 余币宝（活期理财）底部弹层：选币种 / 看年化 / 申购 / 看收益 / 赎回。
 * 申购、赎回成功后原地刷新收益与余额，关闭由用户决定。
 */
public class EarnSheet extends Dialog {

    /** 品种目录：币种、年化、可用余额。 */
    private final List<String> assets = new ArrayList<>();
    /**
     * apys and avail stay aligned by index with assets. load clears and refills all three
     * together, and a skipped item is added to none of them.
     */
    private final List<Double> apys = new ArrayList<>();
    private final List<Long> avail = new ArrayList<>();
    /**
     * The initial selection. load keeps it only if the catalog contains it, and otherwise switches
     * to the first asset listed.
     */
    private String asset = "USDT";

    private LinearLayout chipRow, posBox;
    private TextView availText;
    private EditText amountInput;

    public EarnSheet(Context ctx) {
        super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        Window w = getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0));
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Fills the whole width and 82% of the screen height, anchored to the bottom.
            // ADJUST_RESIZE lets the window shrink when the keyboard opens.
            lp.height = (int) (ctx.getResources().getDisplayMetrics().heightPixels * 0.82f);
            lp.gravity = Gravity.BOTTOM;
            w.setAttributes(lp);
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        LinearLayout root = Ui.col(ctx);
        root.setBackground(Ui.card(ctx, 16f, -526086));
        root.setPadding(Ui.dpI(ctx, 14), Ui.dpI(ctx, 12), Ui.dpI(ctx, 14), Ui.dpI(ctx, 10));

        // 标题
        LinearLayout head = Ui.row(ctx);
        head.addView(Ui.tvBold(ctx, "余币宝", 15, -15657444));
        // This spacer has weight 1 and takes the spare width, which pushes the close button to the
        // far right.
        head.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
        TextView close = Ui.tv(ctx, "×", 20, -7366493);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> dismiss());
        head.addView(close, new LinearLayout.LayoutParams(Ui.dpI(ctx, 40), Ui.dpI(ctx, 40)));
        root.addView(head);
        root.addView(Ui.tv(ctx, "活期理财：申购后按年化逐秒计息，随时赎回，本金与利息一起回到可用余额。",
                10, -7366493));

        // 品种条（动态构建，顺序来自接口）
        chipRow = Ui.row(ctx);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cp.topMargin = Ui.dpI(ctx, 12);
        HorizontalScrollView hs = new HorizontalScrollView(ctx);
        hs.setHorizontalScrollBarEnabled(false);
        hs.addView(chipRow, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        root.addView(hs, cp);
        availText = Ui.tv(ctx, "可用 0", 10, -7366493);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        ap.topMargin = Ui.dpI(ctx, 8);
        root.addView(availText, ap);

        // 申购输入 + 申购按钮
        amountInput = Ui.input(ctx, "申购数量", 13);
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The keyboard is requested both on tap and on gaining focus, so either way of entering
        // the field opens it.
        amountInput.setOnClickListener(v -> showIme());
        amountInput.setOnFocusChangeListener((v, has) -> {
            if (has) showIme();
        });
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dpI(ctx, 44));
        ip.topMargin = Ui.dpI(ctx, 6);
        root.addView(amountInput, ip);
        TextView buy = Ui.button(ctx, "申购", -15657444, 0xFFFFFFFF, 44, 13);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dpI(ctx, 44));
        bp.topMargin = Ui.dpI(ctx, 10);
        buy.setOnClickListener(v -> subscribe());
        root.addView(buy, bp);

        // 持仓
        TextView pt = Ui.tvBold(ctx, "我的持仓", 11.5f, -15657444);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        hp.topMargin = Ui.dpI(ctx, 14);
        root.addView(pt, hp);
        ScrollView sv = new ScrollView(ctx);
        posBox = Ui.col(ctx);
        posBox.setPadding(0, Ui.dpI(ctx, 6), 0, 0);
        sv.addView(posBox, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Height 0 with weight 1 gives the position list whatever height is left after the fixed
        // rows, and that part scrolls.
        root.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        setContentView(root);
        load();
    }

    @Override
    public void show() {
        super.show();
        Window w = getWindow();
        if (w != null) {
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            // Re-applies full width and 82% height after the window is shown, so the displayed
            // sheet keeps the size set in the constructor.
            w.setLayout(dm.widthPixels, (int) (dm.heightPixels * 0.82f));
        }
    }

    private void showIme() {
        amountInput.requestFocus();
        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(amountInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Looks up the asset by a linear search over the parallel lists. It returns 0 when the asset
     * is absent or its entry is null, so an unloaded catalog reads as zero balance.
     */
    private long availOf(String a) {
        for (int i = 0; i < assets.size(); i++)
            if (assets.get(i).equals(a)) return avail.get(i) == null ? 0 : avail.get(i);
        return 0;
    }

    /**
     * Works the same way as availOf but reads the APY list, with 0 for unknown assets.
     */
    private double apyOf(String a) {
        for (int i = 0; i < assets.size(); i++)
            if (assets.get(i).equals(a)) return apys.get(i) == null ? 0 : apys.get(i);
        return 0;
    }

    /** 拉产品目录 + 持仓。 */
    private void load() {
        Http.get("/api/earn/products", new Http.Cb() {
            @Override public void ok(Object d) {
                JSONObject j = Json.obj(d);
                // Clears the lists before refilling so a reload replaces the catalog instead of
                // appending to it.
                assets.clear();
                apys.clear();
                avail.clear();
                JSONArray items = j.optJSONArray("items");
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject it = items.optJSONObject(i);
                        if (it == null) continue;
                        assets.add(Json.s(it, "asset"));
                        apys.add(Json.d(it, "apy"));
                        avail.add(Json.l(it, "available"));
                    }
                }
                // If the catalog is empty, the current asset is kept as is. buildChips and
                // refreshAvail both read asset, so they must run after this choice.
                if (!assets.contains(asset) && !assets.isEmpty()) asset = assets.get(0);
                buildChips();
                refreshAvail();
                renderPositions(j.optJSONArray("positions"));
            }

            // On failure, only a toast is shown, and the previous lists and views stay on screen.
            @Override public void err(String code, String msg, int status) {
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** 品种条：当前币高亮，文字附带年化。 */
    private void buildChips() {
        Context ctx = getContext();
        // The whole row is rebuilt each time, so the highlight always follows asset.
        chipRow.removeAllViews();
        for (int i = 0; i < assets.size(); i++) {
            String a = assets.get(i);
            boolean act = a.equals(asset);
            TextView chip = Ui.tv(ctx, a + "  " + trimApy(apys.get(i)) + "%", 10.5f,
                    act ? -4684277 : -7366493);
            chip.setGravity(Gravity.CENTER);
            chip.setSingleLine(true);
            chip.setMinWidth(Ui.dpI(ctx, 62));
            chip.setTypeface(act ? Ui.FONT_BOLD : Ui.FONT);
            chip.setBackground(Ui.round(act ? Ui.alpha(-4684277, 36) : -1052172, ctx, 6));
            chip.setPadding(Ui.dpI(ctx, 10), Ui.dpI(ctx, 7), Ui.dpI(ctx, 10), Ui.dpI(ctx, 7));
            chip.setOnClickListener(v -> {
                // Each listener captures its own asset name. A tap selects that asset, then
                // redraws the chips and the balance line without fetching again.
                asset = a;
                buildChips();
                refreshAvail();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            // Only chips after the first get a left gap, so the row starts flush.
            if (i > 0) lp.leftMargin = Ui.dpI(ctx, 6);
            chipRow.addView(chip, lp);
        }
    }

    /** 年化去掉多余的尾随零（0.00 → 0，3.50 → 3.5）。 */
    private String trimApy(Double v) {
        double x = v == null ? 0 : v;
        // A whole value prints with no decimal point. For example, 3.0 gives "3" and 0.0 gives
        // "0".
        if (Math.abs(x - Math.rint(x)) < 1e-9) return String.valueOf((long) Math.rint(x));
        // Otherwise the value is formatted to two decimals, then trailing zeros and a bare
        // trailing dot are stripped. For example, 3.5 goes to "3.50" and then "3.5", and 2.25
        // stays "2.25".
        return String.format(Locale.US, "%.2f", x).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    private void refreshAvail() {
        availText.setText(String.format(Locale.US, "可用 %s %s · 年化 %.2f%%",
                Fmt.units(availOf(asset), 4), asset, apyOf(asset)));
    }

    private void subscribe() {
        String amt = amountInput.getText().toString().trim();
        // Rejects an empty, non-numeric, zero or negative amount before any request is made.
        if (amt.isEmpty() || !Fmt.isValidNumber(amt) || Fmt.parse(amt) <= 0) {
            Toast.makeText(getContext(), "请输入申购数量", Toast.LENGTH_SHORT).show();
            return;
        }
        // Checks the amount against the cached balance of the selected asset, which is only as
        // fresh as the last load.
        if (Fmt.parse(amt) > availOf(asset)) {
            Toast.makeText(getContext(), asset + " 可用余额不足", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject p = new JSONObject();
        try {
            p.put("asset", asset);
            // The amount is sent as the trimmed text the user typed, not as the parsed value.
            p.put("amount", amt);
        } catch (Exception ignored) {
        }
        Http.post("/api/earn/subscribe", p, new Http.Cb() {
            @Override public void ok(Object d) {
                Toast.makeText(getContext(), "申购成功，已开始计息", Toast.LENGTH_SHORT).show();
                // Clearing the input and calling load refreshes the balance, the chips and the
                // positions after a subscription.
                amountInput.setText("");
                load();
            }

            @Override public void err(String code, String msg, int status) {
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void renderPositions(JSONArray positions) {
        Context ctx = getContext();
        // Old cards are removed first so a reload never shows duplicate positions.
        posBox.removeAllViews();
        // With no positions, a hint is shown in place of the list.
        if (positions == null || positions.length() == 0) {
            posBox.addView(Ui.empty(ctx, "还没有持仓。选币种、填数量后点「申购」"));
            return;
        }
        for (int i = 0; i < positions.length(); i++) {
            JSONObject p = positions.optJSONObject(i);
            // A non-object entry is skipped. The remaining cards are still drawn.
            if (p == null) continue;
            long id = Json.l(p, "id");
            String a = Json.s(p, "asset");
            long principal = Json.l(p, "principal"), accrued = Json.l(p, "accrued");
            double apy = Json.d(p, "apy");

            LinearLayout card = Ui.col(ctx);
            card.setBackground(Ui.round(-1052172, ctx, 8));
            card.setPadding(Ui.dpI(ctx, 10), Ui.dpI(ctx, 9), Ui.dpI(ctx, 10), Ui.dpI(ctx, 9));

            LinearLayout line = Ui.row(ctx);
            line.addView(Ui.tvBold(ctx, a, 12.5f, -15657444));
            line.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
            line.addView(Ui.tv(ctx, String.format(Locale.US, "年化 %.2f%%", apy), 10, -4684277));
            card.addView(line);

            LinearLayout nums = Ui.row(ctx);
            nums.addView(Ui.tv(ctx, "本金 " + Fmt.units(principal, 6), 10.5f, -10656141),
                    new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            nums.addView(Ui.tv(ctx, "利息 " + Fmt.units(accrued, 8), 10.5f, -15284348));
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            np.topMargin = Ui.dpI(ctx, 4);
            card.addView(nums, np);

            TextView redeem = Ui.tv(ctx, "赎回", 10.5f, -4684277);
            redeem.setGravity(Gravity.CENTER);
            redeem.setBackground(Ui.round(Ui.alpha(-4684277, 32), ctx, 6));
            redeem.setPadding(Ui.dpI(ctx, 12), Ui.dpI(ctx, 5), Ui.dpI(ctx, 12), Ui.dpI(ctx, 5));
            // Each card's redeem button captures that position's own id.
            redeem.setOnClickListener(v -> redeem(id));
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            rp.topMargin = Ui.dpI(ctx, 7);
            card.addView(redeem, rp);

            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            cp.topMargin = Ui.dpI(ctx, 8);
            posBox.addView(card, cp);
        }
    }

    private void redeem(long id) {
        JSONObject p = new JSONObject();
        try {
            p.put("id", id);
        } catch (Exception ignored) {
        }
        Http.post("/api/earn/redeem", p, new Http.Cb() {
            @Override public void ok(Object d) {
                JSONObject j = Json.obj(d);
                // The toast uses the payout and asset from the response, not from the card that
                // was tapped.
                long payout = Json.l(j, "payout");
                String a = Json.s(j, "asset");
                Toast.makeText(getContext(), "赎回成功：" + Fmt.units(payout, 6) + " " + a + " 已回到可用",
                        Toast.LENGTH_SHORT).show();
                // Reloads so the balance and the position list match the server after the
                // redemption.
                load();
            }

            @Override public void err(String code, String msg, int status) {
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
