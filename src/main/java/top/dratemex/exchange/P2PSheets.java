/*
 * Builds the peer-to-peer trading sheets as bottom-anchored dialogs assembled in code. They cover
 * PIN and text prompts, trade password setup, the payout method list and form, orders, merchant
 * onboarding, the user's own ads with sell and buy ad forms, and completed-trade bills. Every
 * dialog uses frame, shellRoot and header for window size, card background and the title row with
 * its close button. It then fills its body from an Http call to a /api/p2p endpoint and rebuilds
 * its views inside that Http.Cb's ok or err branch. Child dialogs report back through PinCb,
 * TextCb or a Runnable, usually the parent's own load method, so lists reload after a submit.
 */
package top.dratemex.exchange;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * P2P 辅助弹框集合：交易密码、收款方式、商家入驻、我的挂单、发布弹框、订单、对账单。
 *
 * 每层 Dialog 皆"半屏底部弹框 + 圆角 + 关闭按钮 + 底部主按钮"。
 * 每层都独立类，互不依赖；通过 Callback / Runnable 把结果回灌给父层。
 */
public final class P2PSheets {

  /**
   * Private constructor: the class only groups static helpers and nested dialog classes, and is
   * never instantiated.
   */
  private P2PSheets() {}

  // ============ 共享：Dialog frame / 内容容器 / 顶栏 ============

  private static void frame(Dialog dlg, Context ctx, float heightRatio) {
    // Sizes a dialog's window to a share of the screen height and pins it to the bottom edge; when
    // the dialog has no window there is nothing to size and the call returns without changes.
    Window win = dlg.getWindow();
    if (win == null) return;
    // A transparent window background lets the rounded card drawn by shellRoot show, instead of
    // the theme's own frame around it.
    win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    // Height is the display height in pixels times the ratio, truncated to int: with heightPixels
    // 2000 and ratio 0.42 the window is 840 px tall.
    int h = (int) (ctx.getResources().getDisplayMetrics().heightPixels * heightRatio);
    WindowManager.LayoutParams lp = win.getAttributes();
    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
    lp.height = h;
    lp.gravity = Gravity.BOTTOM;
    win.setAttributes(lp);
    // The same width and height are applied again once the dialog is shown, so the size holds
    // after show as well as before it; h is captured so both passes use one value.
    dlg.setOnShowListener(d -> {
      Window w = dlg.getWindow();
      if (w != null) w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, h);
    });
  }

  /**
   * Shared root of every sheet: a vertical column with the rounded card background and 16/14 dp
   * padding, into which header and content go before setContentView.
   */
  private static LinearLayout shellRoot(Context ctx) {
    LinearLayout root = Ui.col(ctx);
    root.setBackground(Ui.card(ctx, 16, 0xFFF7F8FA));
    root.setPadding(Ui.dpI(ctx, 16), Ui.dpI(ctx, 14), Ui.dpI(ctx, 16), Ui.dpI(ctx, 14));
    return root;
  }

  /**
   * Title row: the title takes all spare width through weight 1, pushing the close glyph to the
   * right edge. Tapping the glyph dismisses the dialog passed in, so each caller must pass the
   * dialog that owns this header.
   */
  private static LinearLayout header(Context ctx, Dialog dlg, String title) {
    LinearLayout h = Ui.row(ctx);
    h.addView(Ui.tvBold(ctx, title, 15, 0xFF11161C), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    TextView close = Ui.tv(ctx, "×", 20, 0xFF8F98A3);
    close.setOnClickListener(v -> dlg.dismiss());
    h.addView(close);
    return h;
  }

  /**
   * Bordered input used by every form here. An inputType of 0 keeps whatever type Ui.input set,
   * and any other value replaces it.
   */
  private static EditText field(Context ctx, String hint, int inputType) {
    EditText et = Ui.input(ctx, hint, 13);
    if (inputType != 0) et.setInputType(inputType);
    et.setPadding(Ui.dpI(ctx, 12), Ui.dpI(ctx, 12), Ui.dpI(ctx, 12), Ui.dpI(ctx, 12));
    et.setBackground(Ui.stroke(0xFFEFF1F4, 0x0A000000, ctx, 10, 0.5f));
    return et;
  }

  /**
   * Full-width, wrap-height params with an 8 dp top gap; a fresh object is built per call so no
   * two views share one params object.
   */
  private static LinearLayout.LayoutParams fieldLp(Context ctx) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = Ui.dpI(ctx, 8);
    return lp;
  }

  // ============ 通用：PIN 输入弹框 ============

  public interface PinCb { void onPin(String pin); }

  /** 6 位交易密码输入弹框，回调成功后把用户输入的 PIN 字符串回灌 */
  public static class PinDialog extends Dialog {
    /**
     * Receives the checked six-digit PIN. No request is made in this dialog, so verifying the PIN
     * itself is left to whatever the callback does with it.
     */
    private final PinCb cb;
    private final EditText pin;
    private final TextView err;
    public PinDialog(Context ctx, String title, String hintText, PinCb cb) {
      super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
      this.cb = cb;
      // Sheet heights are fractions of the screen, from 0.4 for the price prompt up to 0.92 for
      // the sell ad form.
      frame(this, ctx, 0.42f);
      LinearLayout root = shellRoot(ctx);
      root.addView(header(ctx, this, title));
      TextView tip = Ui.tv(ctx, hintText == null ? "" : hintText, 11, 0xFF8F98A3);
      LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      tipLp.topMargin = Ui.dpI(ctx, 10);
      tip.setLineSpacing(Ui.dp(ctx, 3), 1f);
      root.addView(tip, tipLp);

      // Numeric password input hides the digits; the length filter stops typing after six
      // characters, and the click check below rejects anything shorter.
      pin = field(ctx, "请输入 6 位交易密码", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
      pin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
      pin.setTextSize(18);
      pin.setGravity(Gravity.CENTER);
      // Uses the local fieldLp2 for a 16 dp gap instead of the shared 8 dp one.
      root.addView(pin, fieldLp2(ctx, 16));

      // Error line is empty until a failed check writes the format message into it.
      err = Ui.tv(ctx, "", 10.5f, 0xFFF6465D);
      LinearLayout.LayoutParams erLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      erLp.topMargin = Ui.dpI(ctx, 6);
      root.addView(err, erLp);

      TextView ok = Ui.button(ctx, "确认", 0xFF11161C, 0xffffffff, 46, 14f);
      LinearLayout.LayoutParams oLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 46));
      oLp.topMargin = Ui.dpI(ctx, 12);
      ok.setOnClickListener(v -> {
        // The trimmed text must be exactly six digits: "12345" fails the regex and shows the
        // error, while "123456" goes to the callback and the dialog closes.
        String p = pin.getText().toString().trim();
        if (!p.matches("\\d{6}")) { err.setText("交易密码为 6 位数字"); return; }
        cb.onPin(p);
        dismiss();
      });
      root.addView(ok, oLp);
      setContentView(root);
    }
    /**
     * Same shape as fieldLp but with a caller-chosen top margin in dp.
     */
    private LinearLayout.LayoutParams fieldLp2(Context ctx, float topDp) {
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.topMargin = Ui.dpI(ctx, topDp);
      return lp;
    }
  }

  /** 简弹框 Prompt：单一文本输入 + 回调 */
  public interface TextCb { void onText(String text); }

  public static class Prompt extends Dialog {
    /**
     * Single numeric prompt prefilled with initial when that is non-null; AdsDialog uses it to
     * edit an ad's price.
     */
    public Prompt(Context ctx, String title, String hintText, String initial, TextCb cb) {
      super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
      frame(this, ctx, 0.4f);
      LinearLayout root = shellRoot(ctx);
      root.addView(header(ctx, this, title));
      // The input type is fixed to decimal numbers whatever the hint says, so this prompt only
      // accepts digits and a decimal point.
      EditText et = field(ctx, hintText, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      if (initial != null) et.setText(initial);
      root.addView(et, fieldLp(ctx));
      TextView ok = Ui.button(ctx, "确定", 0xFF11161C, 0xffffffff, 44, 14f);
      LinearLayout.LayoutParams oLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 44));
      oLp.topMargin = Ui.dpI(ctx, 12);
      ok.setOnClickListener(v -> {
        String s = et.getText().toString().trim();
        // Only emptiness is checked; the trimmed text goes to the callback as typed, without
        // parsing, so any range check belongs to the receiver or the server.
        if (s.isEmpty()) { Toast.makeText(getContext(), "请输入内容", Toast.LENGTH_SHORT).show(); return; }
        cb.onText(s);
        dismiss();
      });
      root.addView(ok, oLp);
      setContentView(root);
    }
  }

  /** 多行原因输入框 */
  public static class ReasonDialog extends Dialog {
    /**
     * Free-text dialog with an explanatory body above the input; it accepts at least 2 and at most
     * 200 characters and hands the trimmed text to the callback.
     */
    public ReasonDialog(Context ctx, String title, String body, TextCb cb) {
      super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
      frame(this, ctx, 0.52f);
      LinearLayout root = shellRoot(ctx);
      root.addView(header(ctx, this, title));
      TextView tip = Ui.tv(ctx, body == null ? "" : body, 10.5f, 0xFF8F98A3);
      LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      tipLp.topMargin = Ui.dpI(ctx, 8);
      root.addView(tip, tipLp);
      EditText et = field(ctx, "请填写说明（不超过 200 字）", InputType.TYPE_CLASS_TEXT);
      // Multi-line input with at least three lines; top gravity starts the text at the top of the
      // fixed 88 dp box.
      et.setSingleLine(false);
      et.setMinLines(3);
      et.setGravity(Gravity.TOP);
      // The filter caps input at 200 chars while typing, so the submit check only needs the lower
      // bound.
      et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
      LinearLayout.LayoutParams etLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 88));
      etLp.topMargin = Ui.dpI(ctx, 10);
      root.addView(et, etLp);
      TextView ok = Ui.button(ctx, "提交", 0xFF11161C, 0xffffffff, 44, 14f);
      LinearLayout.LayoutParams oLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 44));
      oLp.topMargin = Ui.dpI(ctx, 12);
      ok.setOnClickListener(v -> {
        String s = et.getText().toString().trim();
        // Length counts chars after trim: "  a " trims to "a", length 1, and is refused, while
        // "ab" passes.
        if (s.length() < 2) {
          Toast.makeText(getContext(), "请至少填写 2 个字", Toast.LENGTH_SHORT).show();
          return;
        }
        cb.onText(s);
        dismiss();
      });
      root.addView(ok, oLp);
      setContentView(root);
    }
  }

  // ============ P2P · 交易密码 ============

  public static void showTradePwd(Context ctx) {
    // Entry point that opens the trade password sheet; the dialog loads its own state.
    new TradePwdDialog(ctx).show();
  }

  /**
   * Trade password form: login password, optional old PIN and the new PIN twice, posted to
   * /api/p2p/trade-password.
   */
  public static class TradePwdDialog extends Dialog {
    private final EditText loginPwd, oldPin, newPin, newPin2;
    private final TextView tip;
    /**
     * Set from tradePwdSet in /api/p2p/me by loadState. It only changes the tip text; save sends
     * the same fields either way.
     */
    private boolean hasPin = false;
    public TradePwdDialog(Context ctx) {
      super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
      // At 0.74 of the screen height, the four inputs and the rule text sit in a ScrollView so the
      // save button below stays reachable.
      frame(this, ctx, 0.74f);
      LinearLayout root = shellRoot(ctx);
      root.addView(header(ctx, this, "交易密码"));

      tip = Ui.tv(ctx, "交易密码独立于登录密码，用于下单、付款确认与放币。", 11, 0xFF8F98A3);
      LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      tipLp.topMargin = Ui.dpI(ctx, 8);
      tip.setLineSpacing(Ui.dp(ctx, 3), 1f);
      root.addView(tip, tipLp);

      ScrollView sv = new ScrollView(ctx);
      LinearLayout in = Ui.col(ctx);
      sv.addView(in, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

      loginPwd = field(ctx, "登录密码", InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      in.addView(loginPwd, fieldLp(ctx));

      // Optional field; save sends oldPin only when it has text, so first-time setup can leave it
      // empty.
      oldPin = field(ctx, "原交易密码（首次设置可留空）", InputType.TYPE_CLASS_NUMBER);
      oldPin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
      in.addView(oldPin, fieldLp(ctx));

      newPin = field(ctx, "新交易密码（6 位数字）", InputType.TYPE_CLASS_NUMBER);
      newPin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
      in.addView(newPin, fieldLp(ctx));

      newPin2 = field(ctx, "确认新交易密码", InputType.TYPE_CLASS_NUMBER);
      newPin2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
      in.addView(newPin2, fieldLp(ctx));

      TextView rule = Ui.tv(ctx, "规则：6 位数字，不能 6 位相同、不能连续递增/递减；连续输错 5 次锁定 30 分钟。",
        10.5f, 0xFF8F98A3);
      LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      rLp.topMargin = Ui.dpI(ctx, 8);
      rule.setLineSpacing(Ui.dp(ctx, 3), 1f);
      in.addView(rule, rLp);

      // Zero height with weight 1 makes the scroll area fill whatever header, tip and button leave
      // over.
      root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

      TextView save = Ui.button(ctx, "保存交易密码", 0xFF11161C, 0xffffffff, 46, 14f);
      LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 46));
      sLp.topMargin = Ui.dpI(ctx, 10);
      save.setOnClickListener(v -> save());
      root.addView(save, sLp);
      setContentView(root);

      // State loads after setContentView, so the callback can update tip, which exists by then.
      loadState();
    }
    /**
     * Reads tradePwdSet and swaps the tip text; on error nothing changes and the default tip
     * stays.
     */
    private void loadState() {
      Http.get("/api/p2p/me", new Http.Cb() {
        @Override public void ok(Object data) {
          JSONObject me = Json.obj(data);
          hasPin = me.optBoolean("tradePwdSet", false);
          tip.setText(hasPin
            ? "已设置交易密码，修改后立即生效。"
            : "首次设置：需要输入登录密码验证身份。");
        }
        @Override public void err(String c, String m, int h) {}
      });
    }
    private void save() {
      // Local checks run in order: login password present, new PIN six digits, confirmation equal.
      // The first failing check shows a toast and returns before any request is made.
      String pw = loginPwd.getText().toString().trim();
      String oPin = oldPin.getText().toString().trim();
      String nPin = newPin.getText().toString().trim();
      String nPin2 = newPin2.getText().toString().trim();
      if (pw.isEmpty()) { Toast.makeText(getContext(), "请输入登录密码", Toast.LENGTH_SHORT).show(); return; }
      if (!nPin.matches("\\d{6}")) { Toast.makeText(getContext(), "新交易密码需为 6 位数字", Toast.LENGTH_SHORT).show(); return; }
      // Equality is tested after the format check, so the mismatch message only appears for a
      // well-formed new PIN.
      if (!nPin.equals(nPin2)) { Toast.makeText(getContext(), "两次输入不一致", Toast.LENGTH_SHORT).show(); return; }
      JSONObject body = new JSONObject();
      // JSONObject.put throws only for a null key or a non-finite number, and neither occurs with
      // these string fields; the catch only satisfies the checked JSONException.
      try {
        body.put("password", pw);
        body.put("pin", nPin);
        // A blank old PIN is left out of the body, not sent as an empty string.
        if (!oPin.isEmpty()) body.put("oldPin", oPin);
      } catch (Exception ignored) {}
      // On success the sheet closes; on failure the server message shows as a toast and the form
      // stays open with its input.
      Http.post("/api/p2p/trade-password", body, new Http.Cb() {
        @Override public void ok(Object data) {
          Toast.makeText(getContext(), "交易密码已设置", Toast.LENGTH_SHORT).show();
          dismiss();
        }
        @Override public void err(String c, String m, int h) {
          Toast.makeText(getContext(), m, Toast.LENGTH_LONG).show();
        }
      });
    }
  }

  // ============ P2P · 收款方式 ============

  public static void showPaymethods(Context ctx) {
    // Entry point for the payout method list; the dialog fetches its own data.
    new PaymethodsDialog(ctx).show();
  }

  /**
   * Lists the user's payout methods with review status, QR thumbnail and a delete action, and
   * opens PaymethodForm to add one.
   */
  public static class PaymethodsDialog extends Dialog {
    private final LinearLayout listBox;
    private final TextView hint;
    public PaymethodsDialog(Context ctx) {
      super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
      frame(this, ctx, 0.78f);
      LinearLayout root = shellRoot(ctx);
      root.addView(header(ctx, this, "收款方式"));
      hint = Ui.tv(ctx, "收款方式需平台审核通过后，才能用于挂单或交易。", 11, 0xFF8F98A3);
      LinearLayout.LayoutParams hLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      hLp.topMargin = Ui.dpI(ctx, 8);
      root.addView(hint, hLp);
      ScrollView sv = new ScrollView(ctx);
      listBox = Ui.col(ctx);
      listBox.setPadding(0, Ui.dpI(ctx, 6), 0, Ui.dpI(ctx, 6));
      sv.addView(listBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
      TextView add = Ui.button(ctx, "添加收款方式", 0xFF11161C, 0xffffffff, 46, 14f);
      LinearLayout.LayoutParams aLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 46));
      aLp.topMargin = Ui.dpI(ctx, 8);
      // The form gets this::load, so after a successful submit this list reloads from the server.
      add.setOnClickListener(v -> new PaymethodForm(getContext(), this::load).show());
      root.addView(add, aLp);
      setContentView(root);
      load();
    }
    /**
     * Fetches /api/p2p/me and hands its paymethods array to render; on error the list is replaced
     * by the server message.
     */
    void load() {
      Http.get("/api/p2p/me", new Http.Cb() {
        @Override public void ok(Object data) {
          JSONObject me = Json.obj(data);
          render(me.optJSONArray("paymethods"));
        }
        @Override public void err(String c, String m, int h) {
          listBox.removeAllViews();
          listBox.addView(Ui.empty(getContext(), m));
        }
      });
    }
    /**
     * Rebuilds the list from scratch: removeAllViews comes first, so repeated loads never stack
     * duplicate cards.
     */
    private void render(JSONArray pms) {
      Context ctx = getContext();
      listBox.removeAllViews();
      // A missing array and an empty one both show the same empty-state hint.
      if (pms == null || pms.length() == 0) {
        listBox.addView(Ui.empty(ctx, "还没有收款方式，先添加一个"));
        return;
      }
      for (int i = 0; i < pms.length(); i++) {
        JSONObject pm = pms.optJSONObject(i);
        // Entries that are not JSON objects are skipped instead of failing the whole render.
        if (pm == null) continue;
        LinearLayout card = Ui.col(ctx);
        card.setBackground(Ui.round(0xFFF7F8FA, ctx, 10));
        card.setPadding(Ui.dpI(ctx, 12), Ui.dpI(ctx, 10), Ui.dpI(ctx, 12), Ui.dpI(ctx, 10));
        LinearLayout r1 = Ui.row(ctx);
        r1.addView(Ui.tvBold(ctx, Json.s(pm, "kindText"), 12.5f, 0xFF11161C));
        r1.addView(Ui.hSpace(ctx, 8));
        String st = Json.s(pm, "status");
        // Status picks the pill color: approved and rejected each have their own, and any other
        // value, including empty, falls back to the pending color.
        int stClr = "approved".equals(st) ? 0xFF16C784 : "rejected".equals(st) ? 0xFFF6465D : 0xFFB8860B;
        r1.addView(statusPill(ctx, Json.s(pm, "statusText"), stClr));
        // A zero-width spacer with weight 1 pushes the delete button to the right end of the row.
        r1.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
        TextView deleteBtn = Ui.tv(ctx, "删除", 10.5f, 0xFF8F98A3);
        // The id defaults to 0 when the field is absent, and delete then posts id 0.
        final int pid = Json.i(pm, "id", 0);
        deleteBtn.setOnClickListener(v -> delete(pid));
        r1.addView(deleteBtn);
        card.addView(r1);
        TextView acc = Ui.tv(ctx,
          Json.s(pm, "accountName") + " · " + Json.s(pm, "accountNo"),
          11, 0xFF5D6673);
        LinearLayout.LayoutParams accLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        accLp.topMargin = Ui.dpI(ctx, 5);
        card.addView(acc, accLp);
        // Bank name and, further down, the reject reason lines are added only when their field is
        // non-empty.
        if (!Json.s(pm, "bankName").isEmpty()) {
          card.addView(Ui.tv(ctx, Json.s(pm, "bankName"), 10.5f, 0xFF8F98A3));
        }
        // A QR row appears only with a non-empty qrUrl. The 44 dp thumbnail is filled
        // asynchronously by ImageLoader and keeps its white background when the bitmap comes back
        // null.
        String qr = Json.s(pm, "qrUrl");
        if (!qr.isEmpty()) {
          LinearLayout r2 = Ui.row(ctx);
          r2.setGravity(Gravity.CENTER_VERTICAL);
          LinearLayout.LayoutParams r2Lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          r2Lp.topMargin = Ui.dpI(ctx, 6);
          ImageView iv = new ImageView(ctx);
          iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
          iv.setBackgroundColor(0xffffffff);
          r2.addView(iv, new LinearLayout.LayoutParams(Ui.dpI(ctx, 44), Ui.dpI(ctx, 44)));
          ImageLoader.load(qr, bmp -> { if (bmp != null) iv.setImageBitmap(bmp); });
          TextView lb = Ui.tv(ctx, "收款码 · 点击查看大图", 10f, 0xFF8F98A3);
          LinearLayout.LayoutParams lbLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          lbLp.leftMargin = Ui.dpI(ctx, 8);
          r2.addView(lb, lbLp);
          // Tapping the row opens the same URL full size through showQrLarge, which does nothing
          // without a live MainActivity.
          r2.setOnClickListener(v -> P2PSheets.showQrLarge(qr));
          card.addView(r2, r2Lp);
        }
        if (!Json.s(pm, "rejectReason").isEmpty()) {
          card.addView(Ui.tv(ctx, "驳回原因：" + Json.s(pm, "rejectReason"), 10.5f, 0xFFF6465D));
        }
        LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cLp.topMargin = Ui.dpI(ctx, 8);
        listBox.addView(card, cLp);
      }
    }
    /**
     * Posts the id without asking for confirmation; success reloads the list so the removed card
     * disappears.
     */
    private void delete(int pid) {
      JSONObject body = new JSONObject();
      try { body.put("id", pid); } catch (Exception ignored) {}
      Http.post("/api/p2p/paymethod/delete", body, new Http.Cb() {
        @Override public void ok(Object data) {
          Toast.makeText(getContext(), "已删除", Toast.LENGTH_SHORT).show();
          load();
        }
        @Override public void err(String c, String m, int h) {
          Toast.makeText(getContext(), m, Toast.LENGTH_LONG).show();
        }
      });
    }
  }

  // ============ P2P · 收款方式表单 ============

  public static class PaymethodForm extends Dialog {
    /**
     * Add-payout-method form; kind and qrData hold the choices made outside the text fields until
     * save reads them.
     */
    private final LinearLayout kindRow, qrBox;
    private final EditText bankInput, nameInput, accInput;
    /**
     * Selected kind id, one of the three ids in the table below. It starts as bank to match the
     * bank hint on accInput and the visible bank field.
     */
    private String kind = "bank";
    /**
     * Image string delivered by pickImage; empty means none picked, and then no qr field is sent.
     */
    private String qrData = "";
    private final Runnable onDone;
    public PaymethodForm(Context ctx, Runnable onDone) {
      super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
      this.onDone = onDone;
      frame(this, ctx, 0.70f);
      LinearLayout root = shellRoot(ctx);
      root.addView(header(ctx, this, "添加收款方式"));

      // Inputs are built before the kind buttons because the button handlers use bankInput and
      // accInput; they are added to the layout later, below the kind row.
      nameInput = field(ctx, "开户人真实姓名", InputType.TYPE_CLASS_TEXT);
      bankInput = field(ctx, "开户银行（如 招商银行）", InputType.TYPE_CLASS_TEXT);
      accInput  = field(ctx, "银行卡号（10-25 位数字）", InputType.TYPE_CLASS_TEXT);

      kindRow = Ui.row(ctx);
      LinearLayout.LayoutParams krLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      krLp.topMargin = Ui.dpI(ctx, 12);
      String[] kinds = {"银行卡", "支付宝", "微信"};
      String[] ids = {"bank", "alipay", "wechat"};
      // Three equal-width kind buttons, each tagged with its id so styleKinds can highlight the
      // one matching kind.
      for (int i = 0; i < 3; i++) {
        TextView b = Ui.tv(ctx, kinds[i], 11, 0xFF8F98A3);
        b.setGravity(Gravity.CENTER);
        b.setPadding(0, Ui.dpI(ctx, 8), 0, Ui.dpI(ctx, 8));
        b.setBackground(Ui.stroke(0xFFEFF1F4, 0x0A000000, ctx, 8, 0.5f));
        final int k = i;
        b.setTag(ids[i]);
        // Choosing a kind hides the bank name field for the two non-bank kinds and swaps the
        // account hint; text already typed in each field is kept.
        b.setOnClickListener(v -> {
          kind = ids[k];
          styleKinds();
          bankInput.setVisibility("bank".equals(kind) ? View.VISIBLE : View.GONE);
          accInput.setHint(
            "bank".equals(kind) ? "银行卡号（10-25 位数字）"
              : "alipay".equals(kind) ? "支付宝账号（手机号或邮箱）" : "微信号");
        });
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // A 6 dp gap goes before every button except the first.
        if (i > 0) blp.leftMargin = Ui.dpI(ctx, 6);
        kindRow.addView(b, blp);
      }
      root.addView(kindRow, krLp);
      // Initial styling so the bank button shows as selected before any tap.
      styleKinds();

      root.addView(nameInput, fieldLp(ctx));
      root.addView(bankInput, fieldLp(ctx));
      root.addView(accInput, fieldLp(ctx));

      TextView qLab = Ui.tv(ctx, "收款二维码（选填，支付宝 / 微信收款码建议上传）", 11, 0xFF8F98A3);
      LinearLayout.LayoutParams ql = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      ql.topMargin = Ui.dpI(ctx, 12);
      root.addView(qLab, ql);
      qrBox = Ui.row(ctx);
      qrBox.setGravity(Gravity.CENTER);
      qrBox.setBackground(Ui.stroke(0, 0x1F000000, ctx, 8, 1));
      LinearLayout.LayoutParams qrBoxLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 96));
      qrBoxLp.topMargin = Ui.dpI(ctx, 8);
      // Tapping the box opens the image picker; its content switches between the empty placeholder
      // and the preview of the picked image.
      qrBox.setOnClickListener(v -> pickQr());
      root.addView(qrBox, qrBoxLp);
      renderQrEmpty();

      TextView sub = Ui.tv(ctx, "提交后由平台审核，审核通过才可用于挂单与收款。姓名需与账号实名一致。", 10.5f, 0xFF8F98A3);
      LinearLayout.LayoutParams sub2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      sub2.topMargin = Ui.dpI(ctx, 8);
      sub.setLineSpacing(Ui.dp(ctx, 3), 1f);
      root.addView(sub, sub2);

      TextView ok = Ui.button(ctx, "提交审核", 0xFF11161C, 0xffffffff, 46, 14f);
      LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 46));
      okLp.topMargin = Ui.dpI(ctx, 12);
      ok.setOnClickListener(v -> save());
      root.addView(ok, okLp);
      setContentView(root);
    }
    /**
     * Colors every kind button as on when its tag equals kind and off otherwise; String.valueOf
     * turns a missing tag into "null", which matches no id.
     */
    private void styleKinds() {
      Context ctx = getContext();
      for (int i = 0; i < kindRow.getChildCount(); i++) {
        TextView c = (TextView) kindRow.getChildAt(i);
        boolean on = String.valueOf(c.getTag()).equals(kind);
        c.setTextColor(on ? 0xFF04110C : 0xFF5D6673);
        c.setBackground(Ui.round(on ? 0xFF16C784 : 0xFFEFF1F4, ctx, 7));
      }
    }
    /**
     * Placeholder content for the QR box: a plus glyph over an upload hint, replacing whatever the
     * box held.
     */
    private void renderQrEmpty() {
      Context ctx = getContext();
      qrBox.removeAllViews();
      LinearLayout cl = Ui.col(ctx);
      cl.setGravity(Gravity.CENTER);
      TextView plus = Ui.tv(ctx, "＋", 20, 0xFF8F98A3);
      plus.setGravity(Gravity.CENTER);
      cl.addView(plus);
      TextView lt = Ui.tv(ctx, "上传收款二维码照片", 10.5f, 0xFF8F98A3);
      lt.setGravity(Gravity.CENTER);
      LinearLayout.LayoutParams ltLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      ltLp.topMargin = Ui.dpI(ctx, 2);
      cl.addView(lt, ltLp);
      qrBox.addView(cl);
    }
    /**
     * Replaces the box content with a 76 dp preview of qrData and a change hint. If decoding fails
     * the image view stays blank but the labels still show.
     */
    private void renderQrImage() {
      Context ctx = getContext();
      qrBox.removeAllViews();
      LinearLayout r = Ui.row(ctx);
      r.setGravity(Gravity.CENTER_VERTICAL);
      r.setPadding(Ui.dpI(ctx, 10), 0, Ui.dpI(ctx, 10), 0);
      ImageView iv = new ImageView(ctx);
      Bitmap bmp = decodeQr();
      if (bmp != null) iv.setImageBitmap(bmp);
      iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
      r.addView(iv, new LinearLayout.LayoutParams(Ui.dpI(ctx, 76), Ui.dpI(ctx, 76)));
      LinearLayout mid = Ui.col(ctx);
      LinearLayout.LayoutParams lblLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lblLp.leftMargin = Ui.dpI(ctx, 12);
      mid.addView(Ui.tv(ctx, "已选择收款码", 11, 0xFF16C784));
      TextView tip = Ui.tv(ctx, "点击更换 · 买家可在订单里扫码付款", 10, 0xFF8F98A3);
      LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      tipLp.topMargin = Ui.dpI(ctx, 3);
      mid.addView(tip, tipLp);
      r.addView(mid, lblLp);
      qrBox.addView(r);
    }
    /**
     * Cuts everything up to the first comma to drop a data-URL prefix:
     * "data:image/png;base64,AAAA" leaves "AAAA". With no comma, indexOf gives -1, so substring(0)
     * keeps the whole string.
     */
    private Bitmap decodeQr() {
      try {
        String b64 = qrData.substring(qrData.indexOf(',') + 1);
        // Bad base64 throws IllegalArgumentException, and bytes that are not an image make
        // decodeByteArray return null; either way the caller gets null.
        byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
      } catch (Exception e) { return null; }
    }
    /**
     * The image picker lives on MainActivity, so without a live instance a toast is shown and
     * nothing opens.
     */
    private void pickQr() {
      MainActivity ma = MainActivity.inst;
      if (ma == null) {
        Toast.makeText(getContext(), "暂时无法打开相册，请重试", Toast.LENGTH_SHORT).show();
        return;
      }
      ma.pickImage(new MainActivity.AvatarSink() {
        // A new pick replaces any earlier image, and the box redraws at once.
        @Override public void onBase64(String b64) { qrData = b64; renderQrImage(); }
        @Override public void onError(String msg) {
          // A cancelled pick reports the cancel text, which is not toasted; any other error
          // message is.
          if (!"已取消".equals(msg)) Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
      }, "选择收款二维码");
    }
    /**
     * Requires a name of at least two chars, a non-empty account and, for the bank kind only, a
     * bank name. The account format described in the hint is not checked here.
     */
    private void save() {
      String nm = nameInput.getText().toString().trim();
      String ac = accInput.getText().toString().trim();
      String bk = bankInput.getText().toString().trim();
      if (nm.length() < 2) { Toast.makeText(getContext(), "请填写开户人姓名", Toast.LENGTH_SHORT).show(); return; }
      if (ac.isEmpty()) { Toast.makeText(getContext(), "请填写收款账号", Toast.LENGTH_SHORT).show(); return; }
      if ("bank".equals(kind) && bk.isEmpty()) { Toast.makeText(getContext(), "请填写开户银行", Toast.LENGTH_SHORT).show(); return; }
      JSONObject body = new JSONObject();
      try {
        body.put("kind", kind);
        body.put("accountName", nm);
        body.put("accountNo", ac);
        // bankName is sent whenever its field has text, whatever the kind, and qr only when an
        // image was picked.
        if (!bk.isEmpty()) body.put("bankName", bk);
        if (!qrData.isEmpty()) body.put("qr", qrData);
      } catch (Exception ignored) {}
      Http.post("/api/p2p/paymethod/add", body, new Http.Cb() {
        @Override public void ok(Object data) {
          Toast.makeText(getContext(), "已提交，等待平台审核", Toast.LENGTH_LONG).show();
          // Dismiss first, then onDone, so the parent list reloads after this sheet is gone.
          dismiss();
          if (onDone != null) onDone.run();
        }
        @Override public void err(String c, String m, int h) {
          Toast.makeText(getContext(), m, Toast.LENGTH_LONG).show();
        }
      });
    }
  }

  // ============ P2P · 我的订单 ============

  public static void showOrders(Context ctx) {
    // Entry point for the order list, opened with the all-roles, active-status filter.
    new OrdersDialog(ctx).show();
  }

  /**
   * Order list with two chip rows, role and status, whose selections build the query for
   * /api/p2p/orders.
   */
  public static class OrdersDialog extends Dialog {
    private final LinearLayout roleRow, statusRow, listBox;
    /**
     * An empty role means both sides; status starts as active. Both are read into the query string
     * on every load.
     */
    private String role = "";
    private String status = "active";
    public OrdersDialog(Context ctx) {
      super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
      frame(this, ctx, 0.88f);
      LinearLayout root = shellRoot(ctx);
      root.addView(header(ctx, this, "我的 P2P 订单"));

      roleRow = Ui.row(ctx);
      LinearLayout.LayoutParams rrLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      rrLp.topMargin = Ui.dpI(ctx, 10);
      String[] roleNames = {"全部", "我买入", "我卖出"};
      String[] roleIds = {"", "buyer", "seller"};
      // Each role chip carries its id as a tag; a tap sets role, restyles this row and reloads.
      for (int i = 0; i < 3; i++) {
        TextView b = Ui.tv(ctx, roleNames[i], 11, 0xFF8F98A3);
        b.setGravity(Gravity.CENTER);
        b.setPadding(0, Ui.dpI(ctx, 7), 0, Ui.dpI(ctx, 7));
        b.setBackground(Ui.stroke(0xFFEFF1F4, 0x0A000000, ctx, 8, 0.5f));
        b.setTag(roleIds[i]);
        final String id = roleIds[i];
        b.setOnClickListener(v -> {
          role = id;
          styleRow(roleRow, id);
          load();
        });
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (i > 0) blp.leftMargin = Ui.dpI(ctx, 6);
        roleRow.addView(b, blp);
      }
      root.addView(roleRow, rrLp);

      statusRow = Ui.row(ctx);
      LinearLayout.LayoutParams srLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      srLp.topMargin = Ui.dpI(ctx, 6);
      String[] statusNames = {"进行中", "已完成", "全部"};
      // The status ids use "" for all, placed last, while in the role row "" comes first.
      String[] statusIds = {"active", "completed", ""};
      for (int i = 0; i < 3; i++) {
        TextView b = Ui.tv(ctx, statusNames[i], 11, 0xFF8F98A3);
        b.setGravity(Gravity.CENTER);
        b.setPadding(0, Ui.dpI(ctx, 7), 0, Ui.dpI(ctx, 7));
        b.setBackground(Ui.stroke(0xFFEFF1F4, 0x0A000000, ctx, 8, 0.5f));
        b.setTag(statusIds[i]);
        final String id = statusIds[i];
        b.setOnClickListener(v -> {
          status = id;
          styleRow(statusRow, id);
          load();
        });
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (i > 0) blp.leftMargin = Ui.dpI(ctx, 6);
        statusRow.addView(b, blp);
      }
      root.addView(statusRow, srLp);

      ScrollView sv = new ScrollView(ctx);
      listBox = Ui.col(ctx);
      listBox.setPadding(0, Ui.dpI(ctx, 8), 0, Ui.dpI(ctx, 8));
      sv.addView(listBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
      // Both rows are styled from the current state before the first load, so the defaults show
      // highlighted.
      setContentView(root);
      styleRow(roleRow, role);
      styleRow(statusRow, status);
      load();
    }
    /**
     * Shared chip styling: compares each child's tag string with current, so the "" tag of an all
     * chip matches an empty filter.
     */
    private void styleRow(LinearLayout row, String current) {
      for (int i = 0; i < row.getChildCount(); i++) {
        TextView c = (TextView) row.getChildAt(i);
        boolean on = String.valueOf(c.getTag()).equals(current);
        c.setTextColor(on ? 0xFF04110C : 0xFF5D6673);
        c.setBackground(Ui.round(on ? 0xFF16C784 : 0xFFEFF1F4, getContext(), 6));
      }
    }
    /**
     * Empty filters are left out of the query: role buyer with status active gives
     * /api/p2p/orders?limit=30&role=buyer&status=active, while both empty gives only ?limit=30.
     */
    private void load() {
      String path = "/api/p2p/orders?limit=30"
        + (role.isEmpty() ? "" : "&role=" + role)
        + (!status.isEmpty() ? "&status=" + status : "");
      Http.get(path, new Http.Cb() {
        // Response data goes through Json.arr before rendering; the query caps the list at 30
        // orders.
        @Override public void ok(Object data) { render(Json.arr(data)); }
        @Override public void err(String c, String m, int h) {
          listBox.removeAllViews();
          listBox.addView(Ui.empty(getContext(), m));
        }
      });
    }
    private void render(JSONArray arr) {
      Context ctx = getContext();
      listBox.removeAllViews();
      if (arr.length() == 0) { listBox.addView(Ui.empty(ctx, "暂无订单")); return; }
      for (int i = 0; i < arr.length(); i++) {
        JSONObject o = arr.optJSONObject(i); if (o == null) continue;
        String st = Json.s(o, "status");
        // Completed, disputed and canceled each get their own color; every other status uses the
        // pending color.
        int stClr = "completed".equals(st) ? 0xFF16C784
          : "disputed".equals(st) ? 0xFFF6465D : "canceled".equals(st) ? 0xFF8F98A3 : 0xFFB8860B;
        LinearLayout card = Ui.col(ctx);
        card.setBackground(Ui.round(0xFFF7F8FA, ctx, 10));
        card.setPadding(Ui.dpI(ctx, 12), Ui.dpI(ctx, 10), Ui.dpI(ctx, 12), Ui.dpI(ctx, 10));
        // The order's role field picks the wording and which party is named: as buyer the seller's
        // merchantName shows, otherwise the buyer's nickname.
        boolean isBuyer = "buyer".equals(Json.s(o, "role"));
        LinearLayout r1 = Ui.row(ctx);
        r1.addView(Ui.tvBold(ctx, isBuyer ? "买入 USDT" : "卖出 USDT", 11.5f, 0xFF5D6673));
        r1.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
        r1.addView(Ui.tvBold(ctx, Json.s(o, "statusText"), 11f, stClr));
        card.addView(r1);
        LinearLayout r2 = Ui.row(ctx);
        LinearLayout.LayoutParams r2Lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        r2Lp.topMargin = Ui.dpI(ctx, 6);
        r2.addView(Ui.tvNum(ctx, Json.s(o, "cny"), 16f, 0xFF11161C));
        r2.addView(Ui.tv(ctx, "  ¥  ·  " + Json.s(o, "usdt") + " USDT", 10.5f, 0xFF8F98A3),
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(r2, r2Lp);
        // Info line joins the counterparty, formatted createdAt and order id, and is passed to
        // Ui.ellipsize.
        TextView info = Ui.tv(ctx,
          (isBuyer
            ? "卖家 " + Json.s(o.optJSONObject("seller"), "merchantName")
            : "买家 " + Json.s(o.optJSONObject("buyer"), "nickname"))
          + " · " + Fmt.time(Json.l(o, "createdAt")) + " · " + Json.s(o, "oid"),
          10f, 0xFF8F98A3);
        Ui.ellipsize(info);
        LinearLayout.LayoutParams iLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        iLp.topMargin = Ui.dpI(ctx, 4);
        card.addView(info, iLp);
        // Opening a detail dismisses this list first, so closing the detail does not bring the
        // list back.
        card.setOnClickListener(v -> {
          dismiss();
          new P2POrderDetail(getContext(), Json.s(o, "oid")).show();
        });
        LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cLp.topMargin = Ui.dpI(ctx, 8);
        listBox.addView(card, cLp);
      }
    }
  }

  // ============ P2P · 商家入驻 ============

  public static void showMerchant(Context ctx) {
    // Entry point for merchant onboarding; state comes from /api/p2p/me.
    new MerchantDialog(ctx).show();
  }

  /**
   * Merchant onboarding and status sheet: a summary, requirement checks, rules, and one action
   * block that depends on the merchant status.
   */
  public static class MerchantDialog extends Dialog {
    private final LinearLayout body;
    /**
     * Last /api/p2p/me payload; starts as an empty object and is replaced on each successful load
     * before render runs.
     */
    private JSONObject me = new JSONObject();
    public MerchantDialog(Context ctx) {
      super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
      frame(this, ctx, 0.82f);
      LinearLayout root = shellRoot(ctx);
      root.addView(header(ctx, this, "商家入驻"));
      ScrollView sv = new ScrollView(ctx);
      body = Ui.col(ctx);
      body.setPadding(0, Ui.dpI(ctx, 8), 0, Ui.dpI(ctx, 8));
      sv.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
      setContentView(root);
      load();
    }
    private void load() {
      Http.get("/api/p2p/me", new Http.Cb() {
        @Override public void ok(Object data) { me = Json.obj(data); render(); }
        @Override public void err(String c, String m, int h) {
          body.removeAllViews();
          body.addView(Ui.empty(getContext(), m));
        }
      });
    }
    /**
     * Asks for confirmation before posting to the quit endpoint; the cancel button only closes the
     * alert.
     */
    private void confirmQuit(Context ctx) {
      new AlertDialog.Builder(ctx,
        android.R.style.Theme_DeviceDefault_Dialog_Alert)
        .setTitle("确认退出商家？")
        .setMessage("退出后：\n· 你的广告立即下架，广告占用的 USDT 立即解冻；\n"
          + "· 保证金 2000 USDT 进入 72 小时冷却，冷却期满且无未结订单才解冻；\n"
          + "· 冷却期内不能重新挂单，可随时撤销退出。\n\n如还有进行中的订单或争议，请先处理完再退出。")
        .setNegativeButton("取消", null)
        .setPositiveButton("确认退出", (dlg, w) -> {
          // Quit is posted with an empty body. On success the sheet reloads its own state and
          // MainActivity refreshes funds when an instance exists.
          Http.post("/api/p2p/merchant/quit", new JSONObject(), new Http.Cb() {
            @Override public void ok(Object data) {
              Toast.makeText(getContext(), "已提交退出，保证金 72 小时后解冻", Toast.LENGTH_LONG).show();
              load();
              MainActivity ma = MainActivity.inst;
              if (ma != null) ma.refreshFunds();
            }
            @Override public void err(String c, String m, int h) {
              Toast.makeText(getContext(), m, Toast.LENGTH_LONG).show();
            }
          });
        })
        .show();
    }
    /**
     * Redraws everything from me in a fixed order: summary card, requirement list, rules text,
     * then one action block chosen by merchant status.
     */
    private void render() {
      Context ctx = getContext();
      body.removeAllViews();
      JSONObject m = me.optJSONObject("merchant");
      // No merchant object means status "", which falls through to the not-joined label and the
      // apply button.
      String status = m == null ? "" : Json.s(m, "status");
      String dep = Json.s(me, "deposit");
      String avail = Json.s(me, "usdtAvailable");

      LinearLayout sumCard = Ui.col(ctx);
      sumCard.setBackground(Ui.round(0xFFEFF1F4, ctx, 12));
      sumCard.setPadding(Ui.dpI(ctx, 14), Ui.dpI(ctx, 12), Ui.dpI(ctx, 14), Ui.dpI(ctx, 12));

      LinearLayout ttl = Ui.row(ctx);
      ttl.addView(Ui.tvBold(ctx, "认证商家", 14, 0xFF11161C), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      String stText;
      int stColor;
      // Maps status to label and pill color; any value not listed is shown as not joined.
      if ("approved".equals(status)) { stText = "已认证"; stColor = 0xFFB8860B; }
      else if ("pending".equals(status)) { stText = "审核中"; stColor = 0xFFB8860B; }
      else if ("quitting".equals(status)) { stText = "退出冷却中"; stColor = 0xFFB8860B; }
      else if ("rejected".equals(status)) { stText = "未通过"; stColor = 0xFFF6465D; }
      else if ("quit".equals(status)) { stText = I18n.t(ctx, "已退出", "Exited"); stColor = 0xFF8F98A3; }
      else { stText = "未入驻"; stColor = 0xFF8F98A3; }
      ttl.addView(statusPill(ctx, stText, stColor));
      sumCard.addView(ttl);

      kv(ctx, sumCard, "保证金", dep + " USDT（从可用 USDT 冻结，退出可全额解冻）");
      kv(ctx, sumCard, "我的可用 USDT", avail);
      if (m != null) {
        kv(ctx, sumCard, "商家昵称", Json.s(m, "nickname"));
        // Shown as completed / total with 0 for missing counts: 12 and 15 give "12 / 15 笔".
        kv(ctx, sumCard, "累计成交", Json.i(m, "totalComplete", 0) + " / " + Json.i(m, "totalOrders", 0) + " 笔");
        long cd = Json.l(m, "cooldownRemainSec");
        // The unlock estimate appears only while quitting and with time left; cooldownRemainSec
        // 90000 reads "约 1 天 1 小时后".
        if ("quitting".equals(status) && cd > 0) {
          kv(ctx, sumCard, "预计解冻", "约 " + fmtHours(cd) + "后（保证金 " + dep + " USDT 仍冻结中）");
        }
        String rejectReason = Json.s(m, "rejectReason");
        if (!rejectReason.isEmpty()) kv(ctx, sumCard, "驳回原因", rejectReason);
      }
      LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      sLp.topMargin = Ui.dpI(ctx, 10);
      body.addView(sumCard, sLp);

      // Three requirement flags read from me; each one missing from the payload counts as unmet.
      boolean tradePwdSet = me.optBoolean("tradePwdSet", false);
      boolean phoneVerified = me.optBoolean("phoneVerified", false);
      int approvedPmCnt = Json.i(me, "approvedPaymethods", 0);

      LinearLayout req = Ui.col(ctx);
      req.setBackground(Ui.round(0xFFF7F8FA, ctx, 10));
      req.setPadding(Ui.dpI(ctx, 14), Ui.dpI(ctx, 10), Ui.dpI(ctx, 14), Ui.dpI(ctx, 10));
      req.addView(Ui.tvBold(ctx, "入驻条件", 11.5f, 0xFF5D6673));
      req.addView(reqRow(ctx, tradePwdSet, "已设置交易密码",
        () -> P2PSheets.showTradePwd(ctx)));
      // The phone row gets no target, so it never shows a go link.
      req.addView(reqRow(ctx, phoneVerified, "手机号已验证", null));
      req.addView(reqRow(ctx, approvedPmCnt > 0, "至少 1 个收款方式审核通过",
        () -> P2PSheets.showPaymethods(ctx)));
      LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      rLp.topMargin = Ui.dpI(ctx, 10);
      body.addView(req, rLp);

      TextView rule = Ui.tv(ctx,
        "· 缴 " + dep + " USDT 保证金后获得平台认证标识，并可在交易大厅挂卖单。\n"
        + "· 保证金只是从可用余额冻结，不是扣除；退出商家且无未结订单/申诉时全额解冻。\n"
        + "· 发生纠纷且裁决赔付时，才会从保证金中扣除相应金额。", 10.5f, 0xFF8F98A3);
      rule.setLineSpacing(Ui.dp(ctx, 4), 1f);
      LinearLayout.LayoutParams rLp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      rLp2.topMargin = Ui.dpI(ctx, 12);
      body.addView(rule, rLp2);

      // Action block: approved gets manage-ads and quit, quitting gets the cooldown card with
      // cancel, pending gets withdraw, and every other status gets apply.
      if ("approved".equals(status)) {
        TextView go = Ui.button(ctx, "发布挂单 / 管理广告", 0xFF11161C, 0xffffffff, 46, 14f);
        LinearLayout.LayoutParams gLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 46));
        gLp.topMargin = Ui.dpI(ctx, 14);
        // Closes this sheet and opens the ads sheet in its place.
        go.setOnClickListener(v -> { dismiss(); P2PSheets.showMyAds(ctx); });
        body.addView(go, gLp);
        TextView quit = Ui.tvBold(ctx, "退出商家（72 小时后解冻保证金）", 12.5f, 0xFF5D6673);
        quit.setGravity(Gravity.CENTER);
        quit.setBackground(Ui.stroke(0, 0x1F000000, ctx, 8, 1));
        quit.setPadding(0, Ui.dpI(ctx, 12), 0, Ui.dpI(ctx, 12));
        LinearLayout.LayoutParams qLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        qLp.topMargin = Ui.dpI(ctx, 8);
        quit.setOnClickListener(v -> confirmQuit(ctx));
        body.addView(quit, qLp);
      } else if ("quitting".equals(status)) {
        // status is read from m, so it can only be quitting when m is non-null here.
        long cd = Json.l(m, "cooldownRemainSec");
        LinearLayout coolCard = Ui.col(ctx);
        coolCard.setBackground(Ui.round(0x1AF0B90B, ctx, 10));
        coolCard.setPadding(Ui.dpI(ctx, 12), Ui.dpI(ctx, 10), Ui.dpI(ctx, 12), Ui.dpI(ctx, 10));
        coolCard.addView(Ui.tvBold(ctx, "退出冷却中，保证金暂时冻结", 11.5f, 0xFFB8860B));
        TextView ct = Ui.tv(ctx,
          "预计约 " + fmtHours(cd) + "后解冻（" + dep + " USDT）。冷却期内不能重新挂单，也不能再发新广告；"
          + "如想继续经营，可撤销退出。", 10.5f, 0xFF5D6673);
        ct.setLineSpacing(Ui.dp(ctx, 3), 1f);
        LinearLayout.LayoutParams ctLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ctLp.topMargin = Ui.dpI(ctx, 4);
        coolCard.addView(ct, ctLp);
        LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cLp.topMargin = Ui.dpI(ctx, 12);
        body.addView(coolCard, cLp);
        TextView cancelQuit = Ui.button(ctx, "撤销退出，继续经营", 0xFF11161C, 0xffffffff, 46, 14f);
        LinearLayout.LayoutParams cqLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 46));
        cqLp.topMargin = Ui.dpI(ctx, 10);
        // Cancel-quit posts to quit/cancel and reloads this sheet on success so the approved block
        // returns.
        cancelQuit.setOnClickListener(v -> {
          Http.post("/api/p2p/merchant/quit/cancel", new JSONObject(),
            new Http.Cb() {
              @Override public void ok(Object d) {
                Toast.makeText(getContext(), "已撤销退出，商家状态恢复", Toast.LENGTH_SHORT).show();
                load();
              }
              @Override public void err(String c, String m, int h) {
                Toast.makeText(getContext(), m, Toast.LENGTH_LONG).show();
              }
            });
        });
        body.addView(cancelQuit, cqLp);
      } else if ("pending".equals(status)) {
        TextView pd = Ui.tv(ctx, "审核中，请等待平台审核；审核期间保证金已冻结。", 11, 0xFFB8860B);
        LinearLayout.LayoutParams pdLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pdLp.topMargin = Ui.dpI(ctx, 14);
        body.addView(pd, pdLp);
        TextView rev = Ui.tvBold(ctx, "撤回申请（解冻保证金）", 12.5f, 0xFF5D6673);
        rev.setGravity(Gravity.CENTER);
        rev.setBackground(Ui.stroke(0, 0x1F000000, ctx, 8, 1));
        rev.setPadding(0, Ui.dpI(ctx, 12), 0, Ui.dpI(ctx, 12));
        LinearLayout.LayoutParams rLp3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rLp3.topMargin = Ui.dpI(ctx, 10);
        // Withdrawing a pending application posts to the same quit endpoint as leaving, with the
        // same empty body.
        rev.setOnClickListener(v -> Http.post("/api/p2p/merchant/quit", new JSONObject(),
          new Http.Cb() {
            @Override public void ok(Object d) { Toast.makeText(getContext(), "已撤回申请", Toast.LENGTH_SHORT).show(); load(); }
            @Override public void err(String c, String m, int h) { Toast.makeText(getContext(), m, Toast.LENGTH_LONG).show(); }
          }));
        body.addView(rev, rLp3);
      } else {
        TextView applyBtn = Ui.button(ctx, "申请成为商家（冻结 " + dep + " USDT）",
          0xFF11161C, 0xffffffff, 46, 13.5f);
        LinearLayout.LayoutParams aLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 46));
        aLp.topMargin = Ui.dpI(ctx, 14);
        // The apply form gets this::load, so this sheet reloads and shows the new status once the
        // application is submitted.
        applyBtn.setOnClickListener(v -> new MerchantApply(getContext(), this::load).show());
        body.addView(applyBtn, aLp);
      }
    }
    /**
     * Check mark in one color when ok, a hollow circle otherwise. The go link shows only when
     * unmet and a target is given. It dismisses this sheet before running the target, so this
     * sheet shows new state only when reopened.
     */
    private LinearLayout reqRow(Context ctx, boolean ok, String label, Runnable onGo) {
      LinearLayout r = Ui.row(ctx);
      LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      rLp.topMargin = Ui.dpI(ctx, 7);
      r.addView(Ui.tv(ctx, ok ? "✓" : "○", 11, ok ? 0xFF16C784 : 0xFF8F98A3));
      r.addView(Ui.hSpace(ctx, 6));
      r.addView(Ui.tv(ctx, label, 11, ok ? 0xFF11161C : 0xFF8F98A3), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      if (!ok && onGo != null) {
        TextView go = Ui.tv(ctx, "去设置", 10.5f, 0xFF16C784);
        go.setOnClickListener(v -> { dismiss(); onGo.run(); });
        r.addView(go);
      }
      return r;
    }
    /**
     * Label on the left taking spare width through weight 1, value right-aligned at the end.
     */
    private void kv(Context ctx, LinearLayout parent, String k, String v) {
      LinearLayout r = Ui.row(ctx);
      LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      rLp.topMargin = Ui.dpI(ctx, 7);
      r.addView(Ui.tv(ctx, k, 11, 0xFF8F98A3), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      TextView vv = Ui.tv(ctx, v, 11, 0xFF5D6673);
      vv.setGravity(Gravity.END);
      r.addView(vv);
      parent.addView(r, rLp);
    }
  }

  // ============ P2P · 商家申请表单 ============

  public static class MerchantApply extends Dialog {
    private final EditText nick, intro;
    private final Runnable onDone;
    /**
     * Application form posting nickname and intro to /api/p2p/merchant/apply; onDone lets the
     * parent reload afterwards.
     */
    public MerchantApply(Context ctx, Runnable onDone) {
      super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
      this.onDone = onDone;
      frame(this, ctx, 0.62f);
      LinearLayout root = shellRoot(ctx);
      root.addView(header(ctx, this, "申请成为商家"));
      TextView tip = Ui.tv(ctx, "填写商家展示名称与简介，提交后保证金立即从可用 USDT 冻结，由平台审核。",
        11, 0xFF8F98A3);
      LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      tipLp.topMargin = Ui.dpI(ctx, 8);
      tip.setLineSpacing(Ui.dp(ctx, 3), 1f);
      root.addView(tip, tipLp);
      nick = field(ctx, "商家名称（如 老张 USDT）", InputType.TYPE_CLASS_TEXT);
      root.addView(nick, fieldLp(ctx));
      intro = field(ctx, "商家简介（如 5 年 OTC 经验 · 5 分钟放币）", InputType.TYPE_CLASS_TEXT);
      root.addView(intro, fieldLp(ctx));
      TextView ok = Ui.button(ctx, "提交申请并冻结保证金", 0xFF11161C, 0xffffffff, 46, 13.5f);
      LinearLayout.LayoutParams oLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 46));
      oLp.topMargin = Ui.dpI(ctx, 14);
      ok.setOnClickListener(v -> {
        String n = nick.getText().toString().trim();
        // Only the name is required; an empty intro is still sent, as "".
        if (n.isEmpty()) { Toast.makeText(getContext(), "请填写商家名称", Toast.LENGTH_SHORT).show(); return; }
        JSONObject body = new JSONObject();
        try { body.put("nickname", n); body.put("intro", intro.getText().toString().trim()); }
        catch (Exception ignored) {}
        Http.post("/api/p2p/merchant/apply", body, new Http.Cb() {
          @Override public void ok(Object data) {
            Toast.makeText(getContext(), "申请已提交，等待平台审核", Toast.LENGTH_LONG).show();
            dismiss();
            // On success: close, let the parent reload, then ask MainActivity to refresh funds,
            // since the tip says the deposit is frozen on submit.
            if (onDone != null) onDone.run();
            MainActivity ma = MainActivity.inst;
            if (ma != null) ma.refreshFunds();
          }
          @Override public void err(String c, String m, int h) {
            Toast.makeText(getContext(), m, Toast.LENGTH_LONG).show();
          }
        });
      });
      root.addView(ok, oLp);
      setContentView(root);
    }
  }

  // ============ P2P · 我的挂单 ============

  public static void showMyAds(Context ctx) {
    // Entry point for the user's own ads; also reached from the merchant sheet.
    new AdsDialog(ctx).show();
  }

  /**
   * Lists the user's ads with price edit and online/offline toggle, and opens the sell and buy ad
   * forms.
   */
  public static class AdsDialog extends Dialog {
    private final LinearLayout listBox;
    public AdsDialog(Context ctx) {
      super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
      frame(this, ctx, 0.86f);
      LinearLayout root = shellRoot(ctx);
      root.addView(header(ctx, this, "我的挂单"));
      ScrollView sv = new ScrollView(ctx);
      listBox = Ui.col(ctx);
      listBox.setPadding(0, Ui.dpI(ctx, 8), 0, Ui.dpI(ctx, 8));
      sv.addView(listBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
      TextView add = Ui.button(ctx, "发布新挂单（卖出 USDT）", 0xFF11161C, 0xffffffff, 46, 14f);
      LinearLayout.LayoutParams aLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 46));
      aLp.topMargin = Ui.dpI(ctx, 8);
      // Both forms get this::load, so a newly published ad appears in this list.
      add.setOnClickListener(v -> new AdForm(getContext(), this::load).show());
      root.addView(add, aLp);
      // 发布"求购单"（买入 USDT）
      TextView addBuy = Ui.button(ctx, "发布求购（买入 USDT）", 0xFF11161C, 0xffffffff, 42, 13.5f);
      LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 42));
      bLp.topMargin = Ui.dpI(ctx, 8);
      addBuy.setOnClickListener(v -> new BuyAdForm(getContext(), this::load).show());
      root.addView(addBuy, bLp);
      setContentView(root);
      load();
    }
    /**
     * Loads /api/p2p/ad/mine into render; on error the list is replaced by the server message.
     */
    void load() {
      Http.get("/api/p2p/ad/mine", new Http.Cb() {
        @Override public void ok(Object data) { render(Json.arr(data)); }
        @Override public void err(String c, String m, int h) {
          listBox.removeAllViews();
          listBox.addView(Ui.empty(getContext(), m));
        }
      });
    }
    /**
     * Rebuilds all cards; an empty array shows a hint pointing at the buttons below.
     */
    private void render(JSONArray arr) {
      Context ctx = getContext();
      listBox.removeAllViews();
      if (arr.length() == 0) { listBox.addView(Ui.empty(ctx, "还没有挂单，点下方按钮发布")); return; }
      for (int i = 0; i < arr.length(); i++) {
        JSONObject a = arr.optJSONObject(i); if (a == null) continue;
        String st = Json.s(a, "status");
        LinearLayout card = Ui.col(ctx);
        card.setBackground(Ui.round(0xFFF7F8FA, ctx, 10));
        card.setPadding(Ui.dpI(ctx, 12), Ui.dpI(ctx, 10), Ui.dpI(ctx, 12), Ui.dpI(ctx, 10));
        LinearLayout r1 = Ui.row(ctx);
        r1.addView(Ui.tvNum(ctx, "¥" + Json.s(a, "price"), 15f, 0xFF16C784));
        r1.addView(Ui.hSpace(ctx, 8));
        r1.addView(Ui.tv(ctx, Json.s(a, "statusText"), 10.5f,
          "online".equals(st) ? 0xFF16C784 : 0xFF8F98A3));
        r1.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
        r1.addView(Ui.tvNum(ctx, Json.s(a, "aid"), 9.5f, 0xFF8F98A3));
        card.addView(r1);
        // An ad whose side is buy gets a prefix on its info line; sell ads get none.
        boolean isBuy = "buy".equals(Json.s(a, "side"));
        // Info line example: amount 100, remain 40, limits 10 and 500, no payLimitMin gives "总额
        // 100 USDT · 剩余 40 USDT · 限额 ¥10~¥500 · 15 分钟付款", since the limit defaults to 15.
        TextView info = Ui.tv(ctx,
          (isBuy ? "求购单 · " : "")
          + "总额 " + Json.s(a, "amount")
          + " USDT · 剩余 " + Json.s(a, "remain") + " USDT · "
          + "限额 ¥" + Json.s(a, "minCny") + "~¥" + Json.s(a, "maxCny")
          + " · " + Json.i(a, "payLimitMin", 15) + " 分钟付款",
          10.5f, 0xFF8F98A3);
        LinearLayout.LayoutParams iLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        iLp.topMargin = Ui.dpI(ctx, 5);
        card.addView(info, iLp);
        // 操作区：改价 / 上下架
        LinearLayout ops = Ui.row(ctx);
        LinearLayout.LayoutParams opLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        opLp.topMargin = Ui.dpI(ctx, 8);
        // The ad id is captured once per card and used by both action handlers.
        final String aid = Json.s(a, "aid");
        TextView editBtn = Ui.tv(ctx, "改价", 10.5f, 0xFF5D6673);
        editBtn.setPadding(Ui.dpI(ctx, 8), Ui.dpI(ctx, 4), Ui.dpI(ctx, 8), Ui.dpI(ctx, 4));
        editBtn.setBackground(Ui.stroke(0, 0x1F000000, ctx, 6, 1));
        // Price edit opens a Prompt prefilled with the current price; the new text is sent as a
        // string without parsing.
        editBtn.setOnClickListener(v -> new Prompt(ctx, "修改单价", "新的单价（¥/USDT）",
          Json.s(a, "price"),
          newPrice -> {
            JSONObject b = new JSONObject();
            try { b.put("aid", aid); b.put("price", newPrice); } catch (Exception ignored) {}
            post(b, "/api/p2p/ad/update", "价格已更新");
          }).show());
        ops.addView(editBtn);
        // Label, color and target of the toggle follow the status at render time: an online ad
        // offers take-down, and any other status offers bring-back.
        TextView toggle = Ui.tv(ctx,
          "online".equals(st) ? "下架" : "上架", 10.5f, "online".equals(st) ? 0xFF5D6673 : 0xFF16C784);
        toggle.setPadding(Ui.dpI(ctx, 8), Ui.dpI(ctx, 4), Ui.dpI(ctx, 8), Ui.dpI(ctx, 4));
        toggle.setBackground(Ui.stroke(0, 0x1F000000, ctx, 6, 1));
        LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tLp.leftMargin = Ui.dpI(ctx, 8);
        toggle.setOnClickListener(v -> {
          JSONObject b = new JSONObject();
          // The posted status is the opposite of the rendered one, so a stale list would send the
          // target computed from the old status.
          try { b.put("aid", aid); b.put("status", "online".equals(st) ? "offline" : "online"); } catch (Exception ignored) {}
          post(b, "/api/p2p/ad/status",
            "online".equals(st) ? "已下架，余量已解冻" : "已重新上架，数量已冻结");
        });
        ops.addView(toggle, tLp);
        card.addView(ops, opLp);
        LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cLp.topMargin = Ui.dpI(ctx, 8);
        listBox.addView(card, cLp);
      }
    }
    /**
     * Shared poster for card actions: on success it toasts the given message, reloads the list and
     * refreshes funds in MainActivity, since the messages say status changes freeze or release
     * coins.
     */
    private void post(JSONObject body, String path, String okMsg) {
      Http.post(path, body, new Http.Cb() {
        @Override public void ok(Object d) {
          Toast.makeText(getContext(), okMsg, Toast.LENGTH_SHORT).show();
          load(); MainActivity ma = MainActivity.inst; if (ma != null) ma.refreshFunds();
        }
        @Override public void err(String c, String m, int h) { Toast.makeText(getContext(), m, Toast.LENGTH_LONG).show(); }
      });
    }
  }

  // ============ P2P · 卖币广告表单 ============

  public static class AdForm extends Dialog {
    /**
     * Sell ad form: numeric inputs, optional terms and a chip row of approved payment methods,
     * posted to /api/p2p/ad/create.
     */
    private final EditText priceInput, amountInput, minInput, maxInput, limitInput, termsInput;
    private final LinearLayout pmRow, form;
    /**
     * Ids of chosen approved payment methods; filled with all approved ids when they load, then
     * edited by chip taps.
     */
    private final List<Integer> selected = new ArrayList<>();
    private final Runnable onDone;
    /**
     * Set by showLockTip so at most one lock card is ever inserted into the form.
     */
    private boolean lockShown = false;
    public AdForm(Context ctx, Runnable onDone) {
      super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
      this.onDone = onDone;
      frame(this, ctx, 0.92f);
      LinearLayout root = shellRoot(ctx);
      root.addView(header(ctx, this, "发布卖单"));
      ScrollView sv = new ScrollView(ctx);
      form = Ui.col(ctx);
      form.setPadding(0, Ui.dpI(ctx, 6), 0, Ui.dpI(ctx, 6));
      sv.addView(form, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      priceInput = field(ctx, "单价（¥/USDT，如 7.25）",
        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      form.addView(priceInput, fieldLp(ctx));
      amountInput = field(ctx, "卖出数量（USDT，至少 1）",
        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      form.addView(amountInput, fieldLp(ctx));
      minInput = field(ctx, "单笔最低金额 ¥（默认 10）",
        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      form.addView(minInput, fieldLp(ctx));
      maxInput = field(ctx, "单笔最高金额 ¥（默认全部）",
        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      form.addView(maxInput, fieldLp(ctx));
      limitInput = field(ctx, "付款时限（分钟，5-120，默认 15）", InputType.TYPE_CLASS_NUMBER);
      form.addView(limitInput, fieldLp(ctx));
      termsInput = field(ctx, "交易条款（可选，如「只收同名转账」）", InputType.TYPE_CLASS_TEXT);
      form.addView(termsInput, fieldLp(ctx));

      TextView pmLab = Ui.tv(ctx, "选择收款方式（已审核通过的才会显示）", 11, 0xFF8F98A3);
      LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      plp.topMargin = Ui.dpI(ctx, 12);
      form.addView(pmLab, plp);
      pmRow = Ui.row(ctx);
      LinearLayout.LayoutParams prp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      prp.topMargin = Ui.dpI(ctx, 6);
      form.addView(pmRow, prp);

      TextView sub = Ui.tv(ctx, "发布后会把对应 USDT 从可用余额冻结到广告，卖出成交后从托管放币；下架即解冻余量。", 10.5f, 0xFF8F98A3);
      sub.setLineSpacing(Ui.dp(ctx, 3), 1f);
      LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      slp.topMargin = Ui.dpI(ctx, 10);
      form.addView(sub, slp);

      root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
      TextView ok = Ui.button(ctx, "确认发布", 0xFF11161C, 0xffffffff, 46, 14f);
      LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 46));
      olp.topMargin = Ui.dpI(ctx, 8);
      ok.setOnClickListener(v -> save());
      root.addView(ok, olp);
      setContentView(root);
      // Loaded after setContentView so both the chip row and the form exist when the callback
      // fills them.
      loadPaymethods();
    }
    /**
     * One /api/p2p/me call drives both the sell-lock card and the payment chips; errors are
     * ignored and leave the row empty.
     */
    private void loadPaymethods() {
      Http.get("/api/p2p/me", new Http.Cb() {
        @Override public void ok(Object data) {
          JSONObject me = Json.obj(data);
          JSONObject sl = me.optJSONObject("sellLock");
          // The lock card is added only when sellLock exists and its locked flag is true.
          if (sl != null && sl.optBoolean("locked", false)) {
            showLockTip(Json.l(sl, "hours"), Json.l(sl, "remainSec"));
          }
          JSONArray arr = me.optJSONArray("paymethods");
          pmRow.removeAllViews();
          if (arr == null) return;
          for (int i = 0; i < arr.length(); i++) {
            JSONObject pm = arr.optJSONObject(i);
            if (pm == null) continue;
            // Only approved methods become chips; others are skipped silently.
            if (!"approved".equals(Json.s(pm, "status"))) continue;
            final int id = Json.i(pm, "id", 0);
            TextView chip = Ui.tv(getContext(),
              Json.s(pm, "kindText"), 10.5f, 0xFF8F98A3);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(Ui.dpI(getContext(), 10), Ui.dpI(getContext(), 7),
              Ui.dpI(getContext(), 10), Ui.dpI(getContext(), 7));
            chip.setBackground(Ui.stroke(0xFFEFF1F4, 0x0A000000, getContext(), 8, 0.5f));
            chip.setOnClickListener(v -> {
              // remove(Integer.valueOf(id)) removes by value; remove(id) with an int would pick
              // the List.remove(int index) overload and drop the element at that position.
              if (selected.contains(id)) selected.remove(Integer.valueOf(id));
              else selected.add(id);
              stylePms();
            });
            chip.setTag(id);
            // Every approved method starts selected; the contains check avoids a duplicate id if
            // chips are built again.
            if (!selected.contains(id)) selected.add(id);
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A left gap goes before every chip except the first one in the row.
            if (pmRow.getChildCount() > 0) clp.leftMargin = Ui.dpI(getContext(), 6);
            pmRow.addView(chip, clp);
          }
          // When no chip was added, a warning label takes the row, and save then refuses because
          // selected is empty.
          if (pmRow.getChildCount() == 0) {
            pmRow.addView(Ui.tv(getContext(), "没有已通过审核的收款方式", 10.5f, 0xFFF6465D));
          }
          stylePms();
        }
        @Override public void err(String c, String m, int h) {}
      });
    }
    /**
     * Inserts the warning at index 0 of the form so it sits above the price input. hours and
     * remaining seconds come from sellLock; 7200 s remaining reads "2 小时 ".
     */
    private void showLockTip(long hours, long remain) {
      if (lockShown) return;
      lockShown = true;
      Context ctx = getContext();
      LinearLayout card = Ui.col(ctx);
      card.setBackground(Ui.round(0x1FF6465D, ctx, 10));
      card.setPadding(Ui.dpI(ctx, 12), Ui.dpI(ctx, 10), Ui.dpI(ctx, 12), Ui.dpI(ctx, 10));
      card.addView(Ui.tvBold(ctx, "新账号卖币限制", 11.5f, 0xFFF6465D));
      TextView tip = Ui.tv(ctx,
        "平台规则：账号注册满 " + hours + " 小时才能卖出 USDT（买入不受限制）。\n当前还需等待约 "
        + fmtHours(remain) + "，到期后即可正常挂单。", 10.5f, 0xFF5D6673);
      tip.setLineSpacing(Ui.dp(ctx, 3), 1f);
      LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      tipLp.topMargin = Ui.dpI(ctx, 4);
      card.addView(tip, tipLp);
      form.addView(card, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    /**
     * Highlights chips whose Integer tag is in selected; a child with a different tag, like the
     * no-methods label, is styled as unselected.
     */
    private void stylePms() {
      for (int i = 0; i < pmRow.getChildCount(); i++) {
        View v = pmRow.getChildAt(i);
        if (!(v instanceof TextView)) continue;
        TextView c = (TextView) v;
        Object tag = c.getTag();
        boolean on = tag instanceof Integer && selected.contains((Integer) tag);
        c.setTextColor(on ? 0xFF04110C : 0xFF5D6673);
        c.setBackground(Ui.round(on ? 0xFF16C784 : 0xFFEFF1F4, getContext(), 6));
      }
    }
    private void save() {
      String priceS = priceInput.getText().toString().trim();
      String amountS = amountInput.getText().toString().trim();
      // Price must pass Fmt.isValidNumber and parse above zero; the amount must parse to at least
      // Fmt.SCALE, which the message presents as 1.
      if (!Fmt.isValidNumber(priceS) || Fmt.parse(priceS) <= 0) {
        Toast.makeText(getContext(), "请填写有效单价", Toast.LENGTH_SHORT).show(); return;
      }
      if (!Fmt.isValidNumber(amountS) || Fmt.parse(amountS) < Fmt.SCALE) {
        Toast.makeText(getContext(), "卖出数量至少 1 USDT", Toast.LENGTH_SHORT).show(); return;
      }
      // At least one payment method is required before anything is sent.
      if (selected.isEmpty()) {
        Toast.makeText(getContext(), "请选择至少一个收款方式", Toast.LENGTH_SHORT).show(); return;
      }
      String minS = minInput.getText().toString().trim();
      String maxS = maxInput.getText().toString().trim();
      String limS = limitInput.getText().toString().trim();
      JSONObject body = new JSONObject();
      try {
        body.put("price", priceS);
        body.put("amount", amountS);
        // Optional fields are left out when blank; the input hints name the defaults used then.
        if (!minS.isEmpty()) body.put("minCny", minS);
        if (!maxS.isEmpty()) body.put("maxCny", maxS);
        if (!limS.isEmpty()) body.put("payLimitMin", Integer.parseInt(limS));
        body.put("terms", termsInput.getText().toString().trim());
        JSONArray pmArr = new JSONArray();
        // The ids are sent in the order they were selected, as a JSON array of ints.
        for (Integer id : selected) pmArr.put(id);
        body.put("paymethods", pmArr);
      } catch (NumberFormatException e) { // 付款时限大到 int 装不下：提示，不发残缺的单
        Toast.makeText(getContext(), "付款时限需在 5-120 分钟之间", Toast.LENGTH_SHORT).show(); return;
      } catch (Exception ignored) {}
      Http.post("/api/p2p/ad/create", body, new Http.Cb() {
        @Override public void ok(Object data) {
          Toast.makeText(getContext(), "挂单已发布", Toast.LENGTH_SHORT).show();
          dismiss();
          if (onDone != null) onDone.run();
          MainActivity ma = MainActivity.inst; if (ma != null) ma.refreshFunds();
        }
        @Override public void err(String c, String m, int h) {
          Toast.makeText(getContext(), m, Toast.LENGTH_LONG).show();
        }
      });
    }
  }

  // ============ P2P · 求购单发布（买入 USDT） ============

  public static void showCreateBuy(Context ctx) { new BuyAdForm(ctx).show(); }

  /**
   * Buy ad form: the same inputs as the sell form but without payment method chips or the sell
   * lock, posting side buy to the same create endpoint.
   */
  public static class BuyAdForm extends Dialog {
    private final EditText priceInput, amountInput, minInput, maxInput, limitInput, termsInput;
    private final Runnable onDone;
    /**
     * Without onDone, as from showCreateBuy, save skips the reload step after success.
     */
    public BuyAdForm(Context ctx) { this(ctx, null); }
    public BuyAdForm(Context ctx, Runnable onDone) {
      super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
      this.onDone = onDone;
      frame(this, ctx, 0.90f);
      LinearLayout root = shellRoot(ctx);
      root.addView(header(ctx, this, "发布求购"));
      ScrollView sv = new ScrollView(ctx);
      LinearLayout form = Ui.col(ctx);
      form.setPadding(0, Ui.dpI(ctx, 6), 0, Ui.dpI(ctx, 6));
      sv.addView(form, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      priceInput = field(ctx, "求购单价（¥/USDT，如 7.20）",
        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      form.addView(priceInput, fieldLp(ctx));
      amountInput = field(ctx, "求购数量（USDT，至少 1）",
        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      form.addView(amountInput, fieldLp(ctx));
      minInput = field(ctx, "单笔最低金额 ¥（默认 10）",
        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      form.addView(minInput, fieldLp(ctx));
      maxInput = field(ctx, "单笔最高金额 ¥（默认全部）",
        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      form.addView(maxInput, fieldLp(ctx));
      limitInput = field(ctx, "付款时限（分钟，5-120，默认 15）", InputType.TYPE_CLASS_NUMBER);
      form.addView(limitInput, fieldLp(ctx));
      termsInput = field(ctx, "备注（可选，如「只接受同名转账」）", InputType.TYPE_CLASS_TEXT);
      form.addView(termsInput, fieldLp(ctx));

      TextView note = Ui.tv(ctx,
        "发布后展示在「我要卖」列表，卖家接单时才托管 USDT；你按页面显示的方式付款，"
        + "确认收款后卖家放币。\n买家手续费 0.1% 在到账时扣除，不额外加价。", 10.5f, 0xFF8F98A3);
      note.setLineSpacing(Ui.dp(ctx, 3), 1f);
      LinearLayout.LayoutParams nLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      nLp.topMargin = Ui.dpI(ctx, 10);
      form.addView(note, nLp);

      root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
      TextView ok = Ui.button(ctx, "确认发布求购", 0xFF11161C, 0xffffffff, 46, 14f);
      LinearLayout.LayoutParams oLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 46));
      oLp.topMargin = Ui.dpI(ctx, 8);
      ok.setOnClickListener(v -> save());
      root.addView(ok, oLp);
      setContentView(root);
    }
    private void save() {
      String priceS = priceInput.getText().toString().trim();
      String amountS = amountInput.getText().toString().trim();
      if (!Fmt.isValidNumber(priceS) || Fmt.parse(priceS) <= 0) {
        Toast.makeText(getContext(), "请填写有效单价", Toast.LENGTH_SHORT).show(); return;
      }
      // Same price and minimum amount checks as the sell form, with a buy-side message.
      if (!Fmt.isValidNumber(amountS) || Fmt.parse(amountS) < Fmt.SCALE) {
        Toast.makeText(getContext(), "求购数量至少 1 USDT", Toast.LENGTH_SHORT).show(); return;
      }
      String minS = minInput.getText().toString().trim();
      String maxS = maxInput.getText().toString().trim();
      String limS = limitInput.getText().toString().trim();
      JSONObject body = new JSONObject();
      try {
        // side buy is what tells the shared create endpoint that this is a buy ad rather than a
        // sell one.
        body.put("side", "buy");
        body.put("price", priceS);
        body.put("amount", amountS);
        if (!minS.isEmpty()) body.put("minCny", minS);
        if (!maxS.isEmpty()) body.put("maxCny", maxS);
        if (!limS.isEmpty()) body.put("payLimitMin", Integer.parseInt(limS));
        body.put("terms", termsInput.getText().toString().trim());
      } catch (NumberFormatException e) { // 付款时限大到 int 装不下：提示，不发残缺的单
        Toast.makeText(getContext(), "付款时限需在 5-120 分钟之间", Toast.LENGTH_SHORT).show(); return;
      } catch (Exception ignored) {}
      // Success closes the form, runs onDone if set and refreshes funds in MainActivity.
      Http.post("/api/p2p/ad/create", body, new Http.Cb() {
        @Override public void ok(Object data) {
          Toast.makeText(getContext(), "求购已发布，等待卖家接单", Toast.LENGTH_SHORT).show();
          dismiss();
          if (onDone != null) onDone.run();
          MainActivity ma = MainActivity.inst; if (ma != null) ma.refreshFunds();
        }
        @Override public void err(String c, String m, int h) {
          Toast.makeText(getContext(), m, Toast.LENGTH_LONG).show();
        }
      });
    }
  }

  // ============ P2P · 我的成交账单 ============

  public static void showBills(Context ctx) {
    // Entry point for the completed-trade bills sheet.
    new BillsDialog(ctx).show();
  }

  /**
   * Bill sheet: a summary box above a scrolling list, both filled from one call.
   */
  public static class BillsDialog extends Dialog {
    private final LinearLayout listBox, sumBox;
    public BillsDialog(Context ctx) {
      super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
      frame(this, ctx, 0.86f);
      LinearLayout root = shellRoot(ctx);
      root.addView(header(ctx, this, "交易账单"));
      sumBox = Ui.col(ctx);
      sumBox.setBackground(Ui.round(0xFFEFF1F4, ctx, 12));
      sumBox.setPadding(Ui.dpI(ctx, 14), Ui.dpI(ctx, 10), Ui.dpI(ctx, 14), Ui.dpI(ctx, 10));
      LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      slp.topMargin = Ui.dpI(ctx, 10);
      root.addView(sumBox, slp);
      ScrollView sv = new ScrollView(ctx);
      listBox = Ui.col(ctx);
      listBox.setPadding(0, Ui.dpI(ctx, 8), 0, Ui.dpI(ctx, 8));
      sv.addView(listBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
      setContentView(root);
      load();
    }
    private void load() {
      // One call returns both the stat summary and the list, capped at 30 entries.
      Http.get("/api/p2p/bills?limit=30", new Http.Cb() {
        @Override public void ok(Object data) {
          JSONObject r = Json.obj(data);
          renderStat(r.optJSONObject("stat"));
          renderList(r.optJSONArray("list"));
        }
        // On error only the list shows the message; the summary box keeps what it had, which is
        // empty on first load.
        @Override public void err(String c, String m, int h) {
          listBox.removeAllViews();
          listBox.addView(Ui.empty(getContext(), m));
        }
      });
    }
    /**
     * The title always shows; the buy row, sell row and count line are added only when stat
     * exists.
     */
    private void renderStat(JSONObject s) {
      Context ctx = getContext();
      sumBox.removeAllViews();
      sumBox.addView(Ui.tvBold(ctx, "累计成交", 11.5f, 0xFF5D6673));
      if (s == null) return;
      LinearLayout r1 = Ui.row(ctx);
      LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      ll.topMargin = Ui.dpI(ctx, 6);
      r1.addView(Ui.tv(ctx, "买入 " + Json.s(s, "buyUsdt") + " USDT", 11.5f, 0xFF11161C));
      r1.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
      r1.addView(Ui.tvNum(ctx, "¥" + Json.s(s, "buyCny"), 11.5f, 0xFF5D6673));
      sumBox.addView(r1, ll);
      LinearLayout r2 = Ui.row(ctx);
      LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      l2.topMargin = Ui.dpI(ctx, 6);
      r2.addView(Ui.tv(ctx, "卖出 " + Json.s(s, "sellUsdt") + " USDT", 11.5f, 0xFF11161C));
      r2.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
      r2.addView(Ui.tvNum(ctx, "¥" + Json.s(s, "sellCny"), 11.5f, 0xFF5D6673));
      sumBox.addView(r2, l2);
      TextView v3 = Ui.tv(ctx, "共 " + Json.i(s, "count", 0) + " 笔 · 累计手续费 "
        + Json.s(s, "fee") + " USDT", 10.5f, 0xFF8F98A3);
      LinearLayout.LayoutParams l3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      l3.topMargin = Ui.dpI(ctx, 6);
      sumBox.addView(v3, l3);
    }
    /**
     * Rebuilds the list; a null or empty array shows the no-completed-orders hint.
     */
    private void renderList(JSONArray arr) {
      Context ctx = getContext();
      listBox.removeAllViews();
      if (arr == null || arr.length() == 0) {
        listBox.addView(Ui.empty(ctx, "还没有已完成的 P2P 订单"));
        return;
      }
      for (int i = 0; i < arr.length(); i++) {
        JSONObject b = arr.optJSONObject(i); if (b == null) continue;
        // role picks the buy or sell label and its color, while the separate side field decides
        // whether the fee appears.
        boolean buy = "buyer".equals(Json.s(b, "role"));
        LinearLayout card = Ui.col(ctx);
        card.setPadding(0, Ui.dpI(ctx, 10), 0, Ui.dpI(ctx, 10));
        LinearLayout r1 = Ui.row(ctx);
        r1.addView(Ui.tvBold(ctx, buy ? "买入" : "卖出", 11.5f, buy ? 0xFF16C784 : 0xFFB8860B));
        r1.addView(Ui.tv(ctx, "  " + Json.s(b, "usdt") + " USDT", 12f, 0xFF11161C));
        r1.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
        r1.addView(Ui.tvNum(ctx, "¥" + Json.s(b, "cny"), 12.5f, 0xFF11161C));
        card.addView(r1);
        LinearLayout r2 = Ui.row(ctx);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.topMargin = Ui.dpI(ctx, 3);
        // Example: price 7.2 on a buy-side bill with fee 0.1 gives "单价 ¥7.2 · 手续费 0.1 · " plus the
        // formatted completedAt.
        TextView v1 = Ui.tv(ctx, "单价 ¥" + Json.s(b, "price")
          + ("buy".equals(Json.s(b, "side")) ? " · 手续费 " + Json.s(b, "fee") : "")
          + " · " + Fmt.time(Json.l(b, "completedAt")),
          10f, 0xFF8F98A3);
        // Weight 1 lets the text take the space left of the order id and be shortened there.
        v1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Ui.ellipsize(v1);
        r2.addView(v1);
        r2.addView(Ui.tvNum(ctx, Json.s(b, "oid"), 9.5f, 0xFF8F98A3));
        card.addView(r2, ll);
        // Opening a bill's order detail dismisses this sheet first.
        card.setOnClickListener(v -> {
          dismiss();
          new P2POrderDetail(getContext(), Json.s(b, "oid")).show();
        });
        // Cards are separated by dividers instead of margins, and a divider follows the last card
        // too.
        listBox.addView(card);
        listBox.addView(Ui.divider(ctx));
      }
    }
  }

  // ============ 通用：状态胶囊 ============

  private static TextView statusPill(Context ctx, String text, int color) {
    // Small rounded label: fill is the color with alpha 30 via Ui.alpha, while border and text use
    // the full color.
    TextView pill = Ui.tvBold(ctx, text, 9.5f, color);
    pill.setGravity(Gravity.CENTER);
    pill.setPadding(Ui.dpI(ctx, 5), Ui.dpI(ctx, 2), Ui.dpI(ctx, 5), Ui.dpI(ctx, 2));
    pill.setBackground(Ui.stroke(Ui.alpha(color, 30), color, ctx, 4, 0.8f));
    return pill;
  }

  /**
   * Turns seconds into a short remaining-time text. Examples: 90000 gives "1 天 1 小时", 3700 gives
   * "1 小时 1 分", 30 gives "1 分钟", 0 or less gives "已到期".
   */
  static String fmtHours(long sec) {
    if (sec <= 0) return "已到期";
    long h = sec / 3600;
    long m = (sec % 3600) / 60;
    // From 24 hours up, minutes are dropped: 86460 s is 24 h 1 min and reads "1 天 ", with the hour
    // part left empty.
    if (h >= 24) {
      long d = h / 24, rh = h % 24;
      return d + " 天 " + (rh > 0 ? rh + " 小时" : "");
    }
    // Below a day, minutes are shown only when non-zero: 3600 s reads "1 小时 ".
    if (h > 0) return h + " 小时 " + (m > 0 ? m + " 分" : "");
    // Under an hour the value is at least 1 minute, so 30 s shows as 1 rather than 0.
    return Math.max(1, m) + " 分钟";
  }

  /** 放大查看收款码二维码 */
  public static void showQrLarge(String qrSrc) {
    // Large QR view with a fixed warning line, built on showImageLarge.
    showImageLarge(qrSrc, "请核对收款人与金额后再扫码付款，勿付给陌生账户");
  }

  /** 通用图片大图 Dialog（依附当前 MainActivity，没有则不显示） */
  public static void showImageLarge(String url, String tip) {
    // Attaches to MainActivity.inst rather than a passed context; with no live instance the call
    // shows nothing.
    MainActivity ctx = MainActivity.inst;
    if (ctx == null) return;
    Dialog dlg = new Dialog(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
    frame(dlg, ctx, 0.62f);
    LinearLayout root = shellRoot(ctx);
    root.addView(header(ctx, dlg, "查看图片"));
    ImageView iv = new ImageView(ctx);
    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
    iv.setBackgroundColor(0xffffffff);
    LinearLayout.LayoutParams li = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
    li.topMargin = Ui.dpI(ctx, 12);
    root.addView(iv, li);
    // The image loads asynchronously; the view stays white when the loader returns null.
    ImageLoader.load(url, bmp -> { if (bmp != null) iv.setImageBitmap(bmp); });
    TextView tv = Ui.tv(ctx, tip, 10.5f, 0xFF8F98A3);
    tv.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    tLp.topMargin = Ui.dpI(ctx, 10);
    root.addView(tv, tLp);
    dlg.setContentView(root);
    dlg.show();
  }

  // ============ 工厂方法（UI 入口） ============

  public static void askPin(Context ctx, String title, String hint, PinCb cb) {
    // Entry point that shows the PIN dialog; cb receives the six-digit string only after it passes
    // the format check.
    new PinDialog(ctx, title, hint, cb).show();
  }
}
