/*
 * Builds a password-reset dialog pinned to the bottom of the screen and wires its two network
 * steps. The send button posts the email to request a code, and the reset button posts the email,
 * code and new password together. Nothing is kept between the steps: both handlers read the fields
 * at click time, so the reset uses whatever email the field holds then. Each step validates
 * locally first and returns early with a toast, shows the server's message on error, and only a
 * successful reset closes the dialog.
 */
package top.dratemex.exchange;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * 找回密码（用户自助）。两步：
 *   1. 输邮箱，POST /api/auth/forgot/send → 邮件发 6 位验证码
 *   2. 输验证码 + 新密码，POST /api/auth/forgot/reset → 重置成功
 * 重置后所有设备下线、24h 不能提现。
 */
public class ForgotDialog extends Dialog {

    public ForgotDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);

        Window w = getWindow();
        if (w != null) {
            // A transparent window background leaves the background set on root as the only
            // visible one. MATCH_PARENT width with BOTTOM gravity spans the dialog across the
            // bottom edge; if getWindow returns null, the default layout stays.
            w.setBackgroundDrawable(new ColorDrawable(0));
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.BOTTOM;
            w.setAttributes(lp);
        }

        LinearLayout root = Ui.col(context);
        root.setBackground(Ui.card(context, 16, 0xFFF7F8FA));
        root.setPadding(Ui.dpI(context, 16), Ui.dpI(context, 14),
                Ui.dpI(context, 16), Ui.dpI(context, 16));

        TextView head = Ui.tvBold(context, "找回密码", 15, 0xFF11161C);
        root.addView(head);

        // The dialog only states these consequences; no code here applies them.
        TextView hint = Ui.tv(context,
                "输入注册邮箱，我们会发一封带验证码的邮件。重置后所有设备下线，24 小时内不能提现。",
                10.5f, 0xFF8F98A3);
        hint.setLineSpacing(Ui.dp(context, 3), 1.0f);
        LinearLayout.LayoutParams hLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hLp.topMargin = Ui.dpI(context, 6);
        root.addView(hint, hLp);

        EditText emailInput = Ui.input(context, "注册邮箱", 14);
        // The email keyboard is only a hint; the sole client-side email check is the "@" test in
        // the handlers.
        emailInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setPadding(Ui.dpI(context, 12), Ui.dpI(context, 12),
                Ui.dpI(context, 12), Ui.dpI(context, 12));
        emailInput.setBackground(Ui.stroke(0xFFEFF1F4, 0x0A000000, context, 10, 0.5f));
        LinearLayout.LayoutParams eLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        eLp.topMargin = Ui.dpI(context, 10);
        root.addView(emailInput, eLp);

        // [发送验证码] 按钮
        TextView sendBtn = Ui.tv(context, "发送验证码", 11.5f, 0xFF5D6673);
        sendBtn.setGravity(Gravity.CENTER);
        sendBtn.setPadding(0, Ui.dpI(context, 9), 0, Ui.dpI(context, 9));
        sendBtn.setBackground(Ui.stroke(0x00000000, 0x1F000000, context, 7, 1f));
        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sLp.topMargin = Ui.dpI(context, 8);
        root.addView(sendBtn, sLp);

        EditText codeInput = Ui.input(context, "邮箱验证码", 14);
        // Numeric keyboard; the exact length of 6 is checked only when resetting.
        codeInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        codeInput.setPadding(Ui.dpI(context, 12), Ui.dpI(context, 12),
                Ui.dpI(context, 12), Ui.dpI(context, 12));
        codeInput.setBackground(Ui.stroke(0xFFEFF1F4, 0x0A000000, context, 10, 0.5f));
        LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cLp.topMargin = Ui.dpI(context, 8);
        root.addView(codeInput, cLp);

        EditText newPwd = Ui.input(context, "新密码（至少 8 位）", 14);
        // The password variation masks the typed characters.
        newPwd.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPwd.setPadding(Ui.dpI(context, 12), Ui.dpI(context, 12),
                Ui.dpI(context, 12), Ui.dpI(context, 12));
        newPwd.setBackground(Ui.stroke(0xFFEFF1F4, 0x0A000000, context, 10, 0.5f));
        LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pLp.topMargin = Ui.dpI(context, 8);
        root.addView(newPwd, pLp);

        TextView go = Ui.button(context, "重置密码", 0xFF11161C, 0xFFFFFFFF, 44, 14);
        LinearLayout.LayoutParams gLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpI(context, 44));
        gLp.topMargin = Ui.dpI(context, 12);
        root.addView(go, gLp);

        TextView cancel = Ui.tv(context, "取消", 12, 0xFF8F98A3);
        cancel.setGravity(Gravity.CENTER);
        cancel.setPadding(0, Ui.dpI(context, 10), 0, Ui.dpI(context, 4));
        // Cancel only dismisses; a request already posted is not cancelled here.
        cancel.setOnClickListener(v -> dismiss());
        root.addView(cancel);

        sendBtn.setOnClickListener(v -> {
            String em = emailInput.getText().toString().trim();
            // The only email check is that the text contains "@", so "a@" passes and goes to the
            // server.
            if (!em.contains("@")) { Toast.makeText(context, "请输入正确的邮箱", Toast.LENGTH_SHORT).show(); return; }
            JSONObject b = new JSONObject();
            // put with a string key and a string value does not fail; the catch exists only
            // because JSONException is checked.
            try { b.put("email", em); } catch (Exception ignored) {}
            Http.post("/api/auth/forgot/send", b, new Http.Cb() {
                @Override public void ok(Object result) {
                    // The toast is the same whether or not the address is registered, and the
                    // dialog stays open for entering the code.
                    Toast.makeText(context, "如果该邮箱已注册，验证码会在一分钟内送达", Toast.LENGTH_LONG).show();
                }
                @Override public void err(String code, String msg, int httpStatus) {
                    // Only msg is shown; the error code and HTTP status are ignored. Pressing send
                    // again simply posts another request.
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        });
        go.setOnClickListener(v -> {
            String em = emailInput.getText().toString().trim();
            String cd = codeInput.getText().toString().trim();
            // The password is trimmed before both the length check and sending, so "  abcdefg "
            // counts as 7 characters and is rejected.
            String pw = newPwd.getText().toString().trim();
            // Checks run in the order email, code, password, and only the first failure is
            // reported.
            if (!em.contains("@")) { Toast.makeText(context, "请输入正确的邮箱", Toast.LENGTH_SHORT).show(); return; }
            if (cd.length() != 6) { Toast.makeText(context, "请输入 6 位验证码", Toast.LENGTH_SHORT).show(); return; }
            if (pw.length() < 8) { Toast.makeText(context, "密码至少 8 位", Toast.LENGTH_SHORT).show(); return; }
            JSONObject b = new JSONObject();
            try { b.put("email", em); b.put("code", cd); b.put("password", pw); } catch (Exception ignored) {}
            Http.post("/api/auth/forgot/reset", b, new Http.Cb() {
                @Override public void ok(Object result) {
                    Toast.makeText(context, "密码已重置，请用新密码登录", Toast.LENGTH_LONG).show();
                    // ForgotDialog.this is needed because this code runs inside the anonymous
                    // Http.Cb. On error nothing closes, so the entered values stay for another
                    // try.
                    ForgotDialog.this.dismiss();
                }
                @Override public void err(String code, String msg, int httpStatus) {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        });

        setContentView(root);
    }
}
