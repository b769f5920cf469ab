/*
 * Runs sign-in and sign-up as a two-step modal. doSubmit is the single click entry point. While
 * ticket is empty it validates email and password and posts to the login or register endpoint
 * chosen by registerMode. A reply carrying a token dismisses the dialog and calls OnSuccess. A
 * reply with need2fa stores the ticket and calls showSecondStep; from then on every submit goes to
 * submitSecond, which posts the code and ticket. busy blocks repeated submits while a request is
 * in flight, and idle clears it and restores the button label from ticket and registerMode.
 */
package top.dratemex.exchange;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * 登录 / 注册弹窗（邮箱 + 密码）：
 *   · 邮箱 + 密码 登录；注册模式叠加昵称；
 *   · 账号开了两步验证（{@code need2fa}）时，{@link #showSecondStep} 切换到第二步，
 *     让用户填 6 位动态码（或备用恢复码）—— 调 {@code POST /api/auth/2fa}；
 *   · 成功回调 {@link OnSuccess}（token + user）；
 *   · 底部「忘记密码？」走 {@link ForgotDialog}。
 */
public class LoginDialog extends Dialog {

    /**
     * Called only after dismiss; the user argument is never null because an empty object replaces
     * a missing one.
     */
    public interface OnSuccess { void onSuccess(String token, JSONObject user); }

    private final OnSuccess cb;
    private boolean registerMode = false;
    /**
     * Set just before each request and cleared by idle in every callback path, success or error.
     */
    private boolean busy = false;
    /** 第二步（2FA）暂存的二步凭证；空 = 不在第二步。 */
    private String ticket = "";

    // 头部 Tab
    private final LinearLayout tabsBox;
    private final TextView tabLogin;
    private final TextView tabRegister;
    // 第一步
    private final EditText email;
    private final EditText password;
    /**
     * Wraps the nickname field so setMode can show or hide it as one block.
     */
    private final LinearLayout nickBox;
    private final EditText nickname;
    /**
     * Hidden for good once the second step is shown; nothing in the dialog makes it visible again.
     */
    private final LinearLayout step1Box;
    // 第二步（2FA）
    private final LinearLayout step2Box;
    private final TextView step2Tip;
    private final EditText otp;
    // 底
    private final TextView err;
    private final TextView submit;
    private final TextView tip;

    public LoginDialog(Context ctx, OnSuccess cb) {
        super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        this.cb = cb;
        Window w = getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0x00000000));
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Full-screen window, so the translucent root covers the whole screen as a backdrop
            // and the card can be centred in it.
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            w.setAttributes(lp);
        }

        FrameLayout root = new FrameLayout(ctx);
        root.setBackgroundColor(0x66000000); // 半透明遮罩

        LinearLayout card = Ui.col(ctx);
        card.setBackground(Ui.card(ctx, 14, -526086));
        card.setPadding(Ui.dpI(ctx, 20), Ui.dpI(ctx, 20),
                Ui.dpI(ctx, 20), Ui.dpI(ctx, 20));

        card.addView(Ui.tvBold(ctx, "登录 drateMex", 17, -15657444));

        // Tab：登录 / 注册
        tabsBox = Ui.row(ctx);
        LinearLayout.LayoutParams tabsLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tabsLp.topMargin = Ui.dpI(ctx, 16);
        card.addView(tabsBox, tabsLp);
        // Login starts as the active tab, matching registerMode's initial false and the hidden
        // nickname block.
        tabLogin = tab(ctx, "登录", true);
        tabRegister = tab(ctx, "注册", false);
        tabsBox.addView(tabLogin, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tabsBox.addView(tabRegister, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tabLogin.setOnClickListener(v -> setMode(false));
        tabRegister.setOnClickListener(v -> setMode(true));

        email = field(ctx, "邮箱地址", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        password = field(ctx, "密码", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        nickBox = Ui.col(ctx);
        nickname = field(ctx, "昵称（可不填）", InputType.TYPE_CLASS_TEXT);
        nickBox.addView(nickname, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        nickBox.setVisibility(View.GONE);

        // 第一步容器：邮箱 + 密码 + 昵称
        step1Box = Ui.col(ctx);
        step1Box.addView(email, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        step1Box.addView(password, fieldLp(ctx));
        step1Box.addView(nickBox, fieldLp(ctx));
        card.addView(step1Box, fieldLp(ctx));

        // 第二步容器（默认隐藏）：提示 + 动态码输入
        step2Box = Ui.col(ctx);
        step2Tip = Ui.tv(ctx, "", 11.5f, -10656141);
        step2Tip.setLineSpacing(Ui.dp(ctx, 3), 1f);
        step2Box.addView(step2Tip);
        otp = field(ctx, "6 位动态码 / 备用恢复码", InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams otpLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        otpLp.topMargin = Ui.dpI(ctx, 12);
        step2Box.addView(otp, otpLp);
        step2Box.setVisibility(View.GONE);
        card.addView(step2Box, fieldLp(ctx));

        err = Ui.tv(ctx, "", 12, -38037);
        LinearLayout.LayoutParams errLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        errLp.topMargin = Ui.dpI(ctx, 8);
        card.addView(err, errLp);

        submit = Ui.button(ctx, "登录", -15657444, 0xFFFFFFFF, 46, 15);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 46));
        btnLp.topMargin = Ui.dpI(ctx, 14);
        card.addView(submit, btnLp);
        // The same handler serves both steps; doSubmit decides which step runs from ticket.
        submit.setOnClickListener(v -> doSubmit());

        tip = Ui.tv(ctx, "登录即表示同意平台服务条款；"
                + "提现需完成实名认证。", 11, -7366493);
        tip.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tipLp.topMargin = Ui.dpI(ctx, 12);
        card.addView(tip, tipLp);

        // 「忘记密码？」—— 走邮箱验证码重置（ForgotDialog）
        TextView forgot = Ui.tv(ctx, "忘记密码？用邮箱验证码重置", 11.5f, -4684277);
        forgot.setGravity(Gravity.CENTER);
        forgot.setPadding(0, Ui.dpI(ctx, 12), 0, 0);
        // Opens the reset dialog on top; this dialog stays open underneath.
        forgot.setOnClickListener(v -> new ForgotDialog(getContext()).show());
        card.addView(forgot, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.gravity = Gravity.CENTER;
        cardLp.leftMargin = Ui.dpI(ctx, 22);
        cardLp.rightMargin = Ui.dpI(ctx, 22);
        root.addView(card, cardLp);

        TextView close = Ui.tv(ctx, "×", 20, -10656141);
        close.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(
                Ui.dpI(ctx, 44), Ui.dpI(ctx, 44));
        closeLp.gravity = Gravity.END | Gravity.TOP;
        closeLp.topMargin = Ui.dpI(ctx, 30);
        closeLp.rightMargin = Ui.dpI(ctx, 16);
        close.setOnClickListener(v -> dismiss());
        root.addView(close, closeLp);

        setContentView(root);
        // The back key closes the dialog without calling OnSuccess.
        setCancelable(true);
    }

    /**
     * active only sets the starting colour; setMode recolours both tabs afterwards.
     */
    private TextView tab(Context ctx, String label, boolean active) {
        TextView t = Ui.tvBold(ctx, label, 14, active ? -15657444 : -7366493);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, Ui.dpI(ctx, 10), 0, Ui.dpI(ctx, 10));
        return t;
    }

    private EditText field(Context ctx, String hint, int type) {
        EditText e = Ui.input(ctx, hint, 14);
        e.setInputType(type);
        e.setPadding(Ui.dpI(ctx, 12), Ui.dpI(ctx, 13),
                Ui.dpI(ctx, 12), Ui.dpI(ctx, 13));
        e.setBackground(Ui.card(ctx, 10, -1052172));
        return e;
    }

    /**
     * Returns a new instance on each call because every child view needs its own layout params.
     */
    private LinearLayout.LayoutParams fieldLp(Context ctx) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dpI(ctx, 10);
        return lp;
    }

    /**
     * Switching tabs keeps the typed values and clears any error message.
     */
    private void setMode(boolean reg) {
        registerMode = reg;
        tabLogin.setTextColor(reg ? -7366493 : -15657444);
        tabRegister.setTextColor(reg ? -15657444 : -7366493);
        nickBox.setVisibility(reg ? View.VISIBLE : View.GONE);
        submit.setText(reg ? "注册并登录" : "登录");
        err.setText("");
    }

    private void doSubmit() {
        // Stops a second click from sending a duplicate request while one is pending.
        if (busy) return;
        // 第二步：提交动态码 / 恢复码
        if (!ticket.isEmpty()) {
            submitSecond();
            return;
        }
        String em = email.getText().toString().trim();
        // The password is trimmed before the length check, so "  12345 " becomes "12345" and is
        // rejected as too short.
        String pw = password.getText().toString().trim();
        // Only checks for an "@": "a@b" passes, while "ab" and an empty field are rejected.
        if (em.isEmpty() || !em.contains("@")) { err.setText("请填写正确的邮箱地址"); return; }
        if (pw.length() < 6) { err.setText("密码至少 6 位"); return; }
        // Set only after validation passes, so a validation error leaves the button usable.
        busy = true;
        submit.setText("处理中…");
        submit.setAlpha(0.7f);
        JSONObject body = new JSONObject();
        try {
            body.put("email", em);
            body.put("password", pw);
            if (registerMode) {
                String nk = nickname.getText().toString().trim();
                if (!nk.isEmpty()) body.put("nickname", nk);
            }
        } catch (Exception ignored) {}
        Http.post(registerMode ? "/api/auth/register" : "/api/auth/login", body,
                new Http.Cb() {
                    @Override
                    public void ok(Object data) {
                        // Called first so the button is restored on every outcome, including the
                        // early returns below.
                        idle();
                        try {
                            JSONObject r = (JSONObject) data;
                            // need2fa without a ticket keeps the user on the first step with an
                            // error.
                            if (r.optBoolean("need2fa", false)) {
                                // 账号开了两步验证：切到第二步，填动态码
                                String tk = r.optString("ticket", "");
                                if (tk.isEmpty()) {
                                    err.setText("验证会话异常，请重新登录");
                                    return;
                                }
                                // The ticket must be stored before the switch; every later submit
                                // and idle() depend on it being non-empty.
                                ticket = tk;
                                showSecondStep(r);
                                return;
                            }
                            String token = r.optString("token", "");
                            JSONObject user = r.optJSONObject("user");
                            // A reply with no token leaves the dialog open so the user can retry.
                            if (token.isEmpty()) { err.setText("登录失败，请重试"); return; }
                            dismiss();
                            cb.onSuccess(token, user != null ? user : new JSONObject());
                        } catch (Exception e) { err.setText("返回数据异常"); }
                    }

                    @Override
                    public void err(String code, String message, int status) {
                        idle();
                        err.setText(message);
                    }
                });
    }

    private void idle() {
        busy = false;
        // Three labels: verify once a ticket exists, otherwise register or login depending on
        // registerMode.
        submit.setText(ticket.isEmpty() ? (registerMode ? "注册并登录" : "登录") : "验证并登录");
        submit.setAlpha(1f);
    }

    /** 切到第二步：隐藏账号密码输入，显示动态码输入 + 说明文字。 */
    private void showSecondStep(JSONObject r) {
        // Leaves register mode, since the tabs that could change it are hidden from here on.
        registerMode = false;
        step1Box.setVisibility(View.GONE);
        tabsBox.setVisibility(View.GONE);
        step2Box.setVisibility(View.VISIBLE);
        String hint = r.optString("hint", "");
        boolean newDev = r.optBoolean("deviceNew", false);
        // A server hint replaces the default prompt; the new-device line is added only when
        // flagged, and the recovery-code line is always added.
        StringBuilder sb = new StringBuilder(hint.isEmpty() ? "请输入验证器上的 6 位动态码" : hint);
        if (newDev) sb.append("\n这是一台新设备，登录成功后会给你发一封提醒邮件。");
        sb.append("\n验证器丢了？输入当初抄下的备用恢复码也能登录。");
        step2Tip.setText(sb.toString());
        otp.setText("");
        otp.requestFocus();
        submit.setText("验证并登录");
        tip.setText("5 分钟内有效；超过时间请返回到登录页重新输密码。");
        err.setText("");
    }

    /** 第二步提交：POST /api/auth/2fa，成功后回调。 */
    private void submitSecond() {
        String code = otp.getText().toString().trim();
        // Accepts any code of 6 or more characters, so longer recovery codes pass the same check
        // as 6-digit codes.
        if (code.length() < 6) { err.setText("请输入 6 位动态码或备用恢复码"); return; }
        busy = true;
        submit.setText("验证中…");
        submit.setAlpha(0.7f);
        JSONObject body = new JSONObject();
        try {
            body.put("ticket", ticket);
            body.put("code", code);
        } catch (Exception ignored) {}
        Http.post("/api/auth/2fa", body, new Http.Cb() {
            @Override
            public void ok(Object data) {
                idle();
                try {
                    JSONObject r = (JSONObject) data;
                    String token = r.optString("token", "");
                    JSONObject user = r.optJSONObject("user");
                    // An empty token keeps the second step and the stored ticket, so another code
                    // can be tried.
                    if (token.isEmpty()) { err.setText("验证失败，请重试"); return; }
                    dismiss();
                    cb.onSuccess(token, user != null ? user : new JSONObject());
                } catch (Exception e) { err.setText("返回数据异常"); }
            }

            @Override
            public void err(String code2, String message, int status) {
                idle(); // idle() 内 busy=false 并恢复「验证并登录」按钮，可重试
                err.setText(message);
            }
        });
    }
}
