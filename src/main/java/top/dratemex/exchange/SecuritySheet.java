/*
 * Builds a bottom-anchored account-security panel. The static entry opens MainDialog, which
 * requests /api/security/overview and rebuilds its scrolling body from the reply's twofa, trade
 * and devices objects. Each row either posts a change directly or opens a smaller input, choice,
 * enrollment or reset dialog that posts it, and the success handlers re-run MainDialog.load so the
 * panel redraws from fresh server state. Enrollment is a chain: a begin request fills in the key,
 * a confirm request posts the typed code, and BackupDialog then shows the recovery codes and runs
 * the reload callback. Every dialog shares frameBottom for window placement and shell for its
 * container.
 */
package top.dratemex.exchange;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 安全中心底部面板：
 * 二步验证（6 位码 + 备用码）、防钓鱼码、登录设备、交易权限 / 冷却 / 提币地址白名单开关、
 * 登录密码与交易密码重置（邮箱验证码）。
 */
public class SecuritySheet {

    /**
     * Shorthand for the layout constants. They are also written into WindowManager.LayoutParams
     * width and height in frameBottom, which works because that class extends
     * ViewGroup.LayoutParams and shares the same sentinel values.
     */
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Each call builds a fresh MainDialog, and its constructor starts the overview request.
     * Nothing is shared between two open panels.
     */
    public static void show(Context ctx) {
        new MainDialog(ctx).show();
    }

    // ===== 主弹窗 =====

    static class MainDialog extends Dialog {
        /**
         * The column inside the scroll view that render and the load error path clear and refill.
         * The header and description above it are built once and survive every reload.
         */
        private final LinearLayout body;

        MainDialog(Context ctx) {
            super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
            // Sizes the window before any content is set. At a fraction of 0.84 on a 2000 px tall
            // display, the panel is 1680 px high.
            frameBottom(this, ctx, 0.84f);
            LinearLayout root = shell(ctx);

            LinearLayout head = Ui.row(ctx);
            head.addView(Ui.tvBold(ctx, "账号安全", 15, -15657444),
                    new LinearLayout.LayoutParams(0, WRAP, 1));
            TextView close = Ui.tv(ctx, "×", 20, -7366493);
            close.setPadding(Ui.dpI(ctx, 8), 0, 0, Ui.dpI(ctx, 8));
            close.setOnClickListener(v -> dismiss());
            head.addView(close);
            root.addView(head);

            TextView desc = Ui.tv(ctx,
                    "二步验证、防钓鱼码、登录设备都是账号被盗时的第一道防线。开启后登录要多输一次验证器上的 6 位码。",
                    10.5f, -7366493);
            desc.setLineSpacing(Ui.dp(ctx, 3), 1f);
            LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(MATCH, WRAP);
            descLp.topMargin = Ui.dpI(ctx, 6);
            root.addView(desc, descLp);

            ScrollView sv = new ScrollView(ctx);
            body = Ui.col(ctx);
            body.setPadding(0, Ui.dpI(ctx, 10), 0, Ui.dpI(ctx, 6));
            sv.addView(body, new FrameLayout.LayoutParams(MATCH, WRAP));
            // Height 0 with weight 1 lets the scroll view take whatever the header and description
            // leave of the fixed panel height, so long content scrolls instead of pushing the
            // panel taller.
            root.addView(sv, new LinearLayout.LayoutParams(MATCH, 0, 1));
            setContentView(root);
            // Runs last, after setContentView, so body is already attached when a response
            // arrives.
            load();
        }

        /**
         * Shows no loading state. Old content stays visible until ok or err replaces it. On
         * failure the whole body becomes an empty-state view carrying the server message m, and
         * the code and status arguments are not used.
         */
        void load() {
            Http.get("/api/security/overview", new Http.Cb() {
                @Override public void ok(Object data) { render(Json.obj(data)); }
                @Override public void err(String c, String m, int s) {
                    body.removeAllViews();
                    body.addView(Ui.empty(getContext(), m));
                }
            });
        }

        /**
         * Clears body and appends the sections in a fixed order: login protection, trade and
         * withdrawal limits, passwords, devices. Each click handler captures the values read here,
         * so an action always reflects the state as rendered, and the reload after success brings
         * it up to date.
         */
        private void render(JSONObject o) {
            final Context ctx = getContext();
            body.removeAllViews();
            JSONObject tfa = o.optJSONObject("twofa");
            // A missing twofa object falls back to an empty one, so the defaults below apply: 2FA
            // off, zero backup codes, no anti-phishing code and no withdrawal lock.
            if (tfa == null) tfa = new JSONObject();
            final boolean enabled = tfa.optBoolean("enabled", false);
            final int backupLeft = tfa.optInt("backupLeft", 0);
            final String anti = tfa.optString("antiphishing", "");
            final long withdrawLock = tfa.optLong("withdrawLockUntil", 0);

            body.addView(sectionTitle(ctx, "登录保护"));
            body.addView(item(ctx, "二步验证（2FA）",
                    enabled ? "已开启 · 备用码剩 " + backupLeft + " 个"
                            : "未开启，开启后登录需再输 6 位动态码",
                    enabled ? "关闭" : "开启", enabled ? -637347 : -15284348, () -> {
                // When 2FA is on, the row opens a code dialog whose callback posts the disable
                // request. CodeDialog dismisses itself before invoking the callback, so a server
                // error shows only a toast, and the user must open the row again to retry.
                if (enabled) {
                    new CodeDialog(ctx, "关闭二步验证",
                            "输入验证器上的 6 位码，或用备用恢复码", "关闭", code ->
                            Http.post("/api/security/2fa/disable", obj("code", code), new Http.Cb() {
                                @Override public void ok(Object d) {
                                    Toast.makeText(ctx, "已关闭二步验证", Toast.LENGTH_SHORT).show();
                                    MainDialog.this.load();
                                }
                                @Override public void err(String c, String m, int s) {
                                    Toast.makeText(ctx, m, Toast.LENGTH_SHORT).show();
                                }
                            })).show();
                } else {
                    // Hands load down as the completion callback. EnrollDialog passes it on to
                    // BackupDialog, so the panel reloads only after the user confirms that the
                    // backup codes are saved.
                    new EnrollDialog(ctx, MainDialog.this::load).show();
                }
            }));

            // The dialog is prefilled with the current code. An empty entry is still posted, and
            // in that case the success toast reports the code as cleared.
            body.addView(item(ctx, "防钓鱼码",
                    anti.isEmpty() ? "未设置（设置后可辨别邮件真伪）" : "已设置：" + anti,
                    anti.isEmpty() ? "设置" : "修改", -15657444, () ->
                    new TextDialog(ctx, "防钓鱼码", "4-8 位字母或数字，会显示在平台安全邮件里", anti, "保存", text ->
                            Http.post("/api/security/antiphishing", obj("code", text), new Http.Cb() {
                                @Override public void ok(Object d) {
                                    Toast.makeText(ctx, text.isEmpty() ? "已清除防钓鱼码" : "防钓鱼码已保存", Toast.LENGTH_SHORT).show();
                                    MainDialog.this.load();
                                }
                                @Override public void err(String c, String m, int s) {
                                    Toast.makeText(ctx, m, Toast.LENGTH_SHORT).show();
                                }
                            })).show()));

            // The cool-down notice appears only while the lock timestamp is still in the future.
            // The hour count comes from hoursLeft, so 90 minutes remaining reads as about 2 hours.
            if (withdrawLock > System.currentTimeMillis()) {
                body.addView(Ui.tv(ctx, "密码重置后的提现冷静期，约 " + hoursLeft(withdrawLock) + " 小时后恢复提现",
                        10.5f, -4684277));
            }

            body.addView(sectionTitle(ctx, "交易与提币限制"));

            JSONObject trade = o.optJSONObject("trade");
            if (trade == null) trade = new JSONObject();
            // With no trade object, mode defaults to "full", lockUntil to 0 and the whitelist to
            // off with zero entries.
            final String mode = trade.optString("mode", "full");
            final long lockUntil = trade.optLong("lockUntil", 0);
            final boolean wlOnly = trade.optBoolean("wlOnly", false);
            JSONArray wl = trade.optJSONArray("whitelist");
            final int wlSize = wl == null ? 0 : wl.length();
            // Order matters. The option index picked in the dialog is mapped back by position: 0 →
            // full, 1 → close_only, 2 → locked.
            final String[] modeLabels = {"恢复正常交易", "仅可卖出平仓", "禁止一切交易"};

            // Any mode other than full or close_only, including values this code does not know, is
            // labelled as trading prohibited.
            String modeText = "full".equals(mode) ? "正常交易" : "close_only".equals(mode) ? "仅可卖出平仓" : "已禁止交易";
            body.addView(item(ctx, "交易权限", modeText, "调整",
                    "full".equals(mode) ? -15657444 : -4684277, () ->
                    new OptionsDialog(ctx, "交易权限", modeLabels, index -> {
                        String code = index == 0 ? "full" : index == 1 ? "close_only" : "locked";
                        // This local named body shadows the panel's body field inside the lambda.
                        // It is the request payload and is never added to the view.
                        JSONObject body = new JSONObject();
                        try { body.put("mode", code); } catch (Exception ignored) {}
                        Http.post("/api/security/trade-mode", body, new Http.Cb() {
                            @Override public void ok(Object d) {
                                Toast.makeText(ctx, "交易权限已更新", Toast.LENGTH_SHORT).show();
                                MainDialog.this.load();
                            }
                            @Override public void err(String c, String m, int s) {
                                Toast.makeText(ctx, m, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }).show()));

            String lockDesc = lockUntil > System.currentTimeMillis()
                    ? "冷却中 · 约 " + hoursLeft(lockUntil) + " 小时后恢复" : "未开启（自锁可防冲动交易）";
            body.addView(item(ctx, "交易冷却", lockDesc, "设置",
                    lockUntil > System.currentTimeMillis() ? -4684277 : -15657444, () -> {
                        // Runs parallel to the option labels below, index by index. Picking "冷却 7
                        // 天" (index 3) posts days 7 and toasts 已进入 7 天冷却. Index 0 posts 0, which
                        // the toast treats as switching the cool-down off.
                        final int[] days = {0, 1, 3, 7, 30};
                        new OptionsDialog(ctx, "交易冷却（期间不能下单）",
                                new String[]{"关闭冷却", "冷却 1 天", "冷却 3 天", "冷却 7 天", "冷却 30 天"}, index -> {
                            JSONObject body = new JSONObject();
                            try { body.put("days", days[index]); } catch (Exception ignored) {}
                            Http.post("/api/security/trade-lock", body, new Http.Cb() {
                                @Override public void ok(Object d) {
                                    Toast.makeText(ctx, days[index] == 0 ? "已关闭交易冷却" : "已进入 " + days[index] + " 天冷却",
                                            Toast.LENGTH_SHORT).show();
                                    MainDialog.this.load();
                                }
                                @Override public void err(String c, String m, int s) {
                                    Toast.makeText(ctx, m, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }).show();
                    }));

            body.addView(item(ctx, "提币地址白名单",
                    wlOnly ? "已开启 · " + wlSize + " 个可信地址" : "未开启（可提到任意地址）",
                    wlOnly ? "关闭" : "开启", wlOnly ? -15284348 : -15657444, () -> {
                // Turning the whitelist on with no whitelisted address stops here with a long
                // toast and sends nothing. Turning it off is always posted, even with zero
                // addresses.
                if (!wlOnly && wlSize == 0) {
                    Toast.makeText(ctx, "先到「冷钱包地址」添加一条地址并通过审核，再开启白名单", Toast.LENGTH_LONG).show();
                    return;
                }
                JSONObject body = new JSONObject();
                // Posts the negation of the rendered state, so the same row toggles in either
                // direction.
                try { body.put("on", !wlOnly); } catch (Exception ignored) {}
                Http.post("/api/security/wl-only", body, new Http.Cb() {
                    @Override public void ok(Object d) {
                        // wlOnly still holds the value from before the toggle, so true here means
                        // the whitelist was just switched off.
                        Toast.makeText(ctx, wlOnly ? "已关闭白名单" : "已开启白名单：只能提到已审核地址", Toast.LENGTH_SHORT).show();
                        MainDialog.this.load();
                    }
                    @Override public void err(String c, String m, int s) {
                        Toast.makeText(ctx, m, Toast.LENGTH_SHORT).show();
                    }
                });
            }));

            body.addView(sectionTitle(ctx, "密码"));

            // Both reset dialogs receive load as their completion callback. It runs only after a
            // successful reset, not when the dialog is merely closed.
            body.addView(item(ctx, "登录密码", "通过邮箱验证码重置，重置后所有设备下线", "重置", -15657444, () ->
                    new ResetPasswordDialog(ctx, MainDialog.this::load).show()));
            body.addView(item(ctx, "交易密码（6 位）", "P2P 下单、站内互转用；不记得可用邮箱验证码重设", "重置", -15657444, () ->
                    new ResetPinDialog(ctx, MainDialog.this::load).show()));

            body.addView(sectionTitle(ctx, "登录设备"));

            JSONArray devices = o.optJSONArray("devices");
            // A missing devices array counts as empty and shows the placeholder. Null entries
            // inside the array are skipped silently. The sign-out-others button below is added
            // either way.
            if (devices == null) devices = new JSONArray();
            if (devices.length() == 0) body.addView(Ui.empty(ctx, "暂无设备记录"));
            for (int i = 0; i < devices.length(); i++) {
                JSONObject d = devices.optJSONObject(i);
                if (d != null) body.addView(deviceRow(ctx, d, MainDialog.this::load));
            }
            TextView ghost = Ui.tv(ctx, "退出其他所有设备", 12, -10656141);
            ghost.setGravity(Gravity.CENTER);
            ghost.setPadding(0, Ui.dpI(ctx, 11), 0, Ui.dpI(ctx, 11));
            ghost.setBackground(Ui.stroke(0, 520093696, ctx, 8, 1));
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(MATCH, WRAP);
            gp.topMargin = Ui.dpI(ctx, 10);
            // Wraps the request in WalletSheet's confirmation dialog, so nothing is posted until
            // the user confirms. On success the reply's revoked count, defaulting to 0, is shown
            // before the reload.
            ghost.setOnClickListener(v -> new WalletSheet.Confirm(ctx, "退出其他设备",
                    "只保留标着「当前」的这台，其余登录设备立即掉线，需要重新输入账号密码和二步验证码。若怀疑账号被盗，建议随后同时重置登录密码。",
                    "确认退出", () -> Http.post("/api/security/devices/revoke-others", new JSONObject(),
                            new Http.Cb() {
                                @Override public void ok(Object d) {
                                    JSONObject r = Json.obj(d);
                                    Toast.makeText(ctx, "已退出 " + r.optInt("revoked", 0) + " 台设备", Toast.LENGTH_SHORT).show();
                                    MainDialog.this.load();
                                }
                                @Override public void err(String c, String m, int s) {
                                    Toast.makeText(ctx, m, Toast.LENGTH_SHORT).show();
                                }
                            })).show());
            body.addView(ghost, gp);
        }

        /**
         * The device marked current gets a suffix and no action. An already-revoked device gets an
         * inert grey label. Every other device gets a kick-out label that posts its id and then
         * runs the callback, which is the panel reload.
         */
        private View deviceRow(Context ctx, JSONObject d, Runnable after) {
            LinearLayout card = Ui.col(ctx);
            card.setPadding(Ui.dpI(ctx, 12), Ui.dpI(ctx, 10), Ui.dpI(ctx, 12), Ui.dpI(ctx, 10));
            card.setBackground(Ui.card(ctx, 10, -1052172));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP);
            lp.topMargin = Ui.dpI(ctx, 8);

            LinearLayout top = Ui.row(ctx);
            String label = Json.s(d, "label");
            boolean current = d.optBoolean("current", false);
            boolean revoked = d.optBoolean("revoked", false);
            top.addView(Ui.tv(ctx, label + (current ? " · 当前" : ""), 12.5f,
                    current ? -15284348 : -15657444),
                    new LinearLayout.LayoutParams(0, WRAP, 1));
            if (!current) {
                TextView rv = Ui.tv(ctx, revoked ? "已退出" : "踢出", 11, revoked ? -7366493 : -637347);
                if (!revoked) {
                    final int id = Json.i(d, "id", 0);
                    rv.setOnClickListener(v -> Http.post("/api/security/devices/revoke", obj("id", id),
                            new Http.Cb() {
                                @Override public void ok(Object r) {
                                    Toast.makeText(ctx, "已踢出该设备", Toast.LENGTH_SHORT).show();
                                    after.run();
                                }
                                @Override public void err(String c, String m, int s) {
                                    Toast.makeText(ctx, m, Toast.LENGTH_SHORT).show();
                                }
                            }));
                }
                top.addView(rv);
            }
            card.addView(top);
            TextView sub = Ui.tv(ctx, Json.s(d, "ip") + " · "
                    + fmtTime(Json.l(d, "lastAt")), 10.5f, -7366493);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH, WRAP);
            sp.topMargin = Ui.dpI(ctx, 3);
            card.addView(sub, sp);
            // The card carries its own layout params, so render's addView with no params keeps the
            // 8 dp top margin. sectionTitle and item use the same approach.
            card.setLayoutParams(lp);
            return card;
        }
    }

    // ===== 开启二步验证 =====

    static class EnrollDialog extends Dialog {
        /**
         * Receives the plain secret from the begin response. The copy action reads its own local
         * copy of the same value.
         */
        private final JSONObject secret = new JSONObject();
        private final EditText code;

        EnrollDialog(Context ctx, Runnable onDone) {
            super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
            frameBottom(this, ctx, 0);
            LinearLayout root = shell(ctx);
            root.addView(Ui.tvBold(ctx, "开启二步验证", 15, -15657444));

            TextView s1 = Ui.tv(ctx, "1. 打开 Google Authenticator / Microsoft Authenticator / 1Password，选择「手动输入密钥」：",
                    11, -10656141);
            s1.setLineSpacing(Ui.dp(ctx, 3), 1f);
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(MATCH, WRAP);
            np.topMargin = Ui.dpI(ctx, 10);
            root.addView(s1, np);

            // This placeholder is replaced once begin answers: with the display string (or the
            // secret if there is no display field), with a failure text if parsing throws, or with
            // the server error message.
            final TextView keyTv = Ui.tvBold(ctx, "获取中…", 15, -4684277);
            keyTv.setPadding(Ui.dpI(ctx, 12), Ui.dpI(ctx, 12), Ui.dpI(ctx, 12), Ui.dpI(ctx, 12));
            keyTv.setBackground(Ui.stroke(-1052172, 167772160, ctx, 10, 0.5f));
            keyTv.setTextIsSelectable(true);
            LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(MATCH, WRAP);
            kp.topMargin = Ui.dpI(ctx, 8);
            root.addView(keyTv, kp);

            // The copy button gets no click listener until begin succeeds, so taps before then, or
            // after a failed begin, do nothing.
            TextView copy = Ui.tv(ctx, "复制密钥", 11.5f, -10656141);
            copy.setGravity(Gravity.CENTER);
            copy.setPadding(0, Ui.dpI(ctx, 9), 0, Ui.dpI(ctx, 9));
            copy.setBackground(Ui.stroke(0, 520093696, ctx, 7, 1));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH, WRAP);
            cp.topMargin = Ui.dpI(ctx, 8);
            root.addView(copy, cp);

            TextView s2 = Ui.tv(ctx, "2. 输入验证器上显示的 6 位数字确认：", 11, -10656141);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH, WRAP);
            sp.topMargin = Ui.dpI(ctx, 14);
            root.addView(s2, sp);
            code = Ui.input(ctx, "6 位动态码", 15);
            code.setInputType(InputType.TYPE_CLASS_NUMBER);
            code.setPadding(Ui.dpI(ctx, 12), Ui.dpI(ctx, 12), Ui.dpI(ctx, 12), Ui.dpI(ctx, 12));
            code.setBackground(Ui.stroke(-1052172, 167772160, ctx, 10, 0.5f));
            root.addView(code, lpTop(ctx, 8, MATCH, WRAP));

            TextView ok = Ui.button(ctx, "确认开启", -15657444, Color.WHITE, 44, 14f);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH, Ui.dpI(ctx, 44));
            bp.topMargin = Ui.dpI(ctx, 12);
            root.addView(ok, bp);
            TextView cancel = Ui.tv(ctx, "取消", 12, -7366493);
            cancel.setGravity(Gravity.CENTER);
            cancel.setPadding(0, Ui.dpI(ctx, 10), 0, Ui.dpI(ctx, 4));
            cancel.setOnClickListener(v -> dismiss());
            root.addView(cancel);
            setContentView(root);

            // Sent from the constructor, so every EnrollDialog created starts a new enrollment
            // request. Its reply only updates views and the copy action of this dialog instance.
            Http.post("/api/security/2fa/begin", new JSONObject(), new Http.Cb() {
                @Override public void ok(Object data) {
                    try {
                        JSONObject o = Json.obj(data);
                        secret.put("secret", o.optString("secret", ""));
                        // The on-screen text prefers the display field, but the clipboard always
                        // receives the raw secret field.
                        keyTv.setText(o.optString("display", o.optString("secret", "")));
                        final String plain = o.optString("secret", "");
                        copy.setOnClickListener(v -> {
                            ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                            if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("app-2fa", plain));
                            Toast.makeText(ctx, "密钥已复制", Toast.LENGTH_SHORT).show();
                        });
                    } catch (Exception e) {
                        keyTv.setText("获取密钥失败");
                    }
                }
                @Override public void err(String c, String m, int s) {
                    keyTv.setText(m);
                }
            });

            // The only client-side check is an exact trimmed length of 6; the field's numeric
            // input type limits what the keyboard offers. On success this dialog closes before
            // BackupDialog opens, and onDone is handed along rather than run here.
            ok.setOnClickListener(v -> {
                String entered = code.getText().toString().trim();
                if (entered.length() != 6) {
                    Toast.makeText(ctx, "请输入 6 位数字", Toast.LENGTH_SHORT).show();
                    return;
                }
                Http.post("/api/security/2fa/confirm", obj("code", entered), new Http.Cb() {
                    @Override public void ok(Object data) {
                        // backupCodes may be missing, in which case null is passed and
                        // BackupDialog shows an empty list.
                        JSONArray backup = Json.obj(data).optJSONArray("backupCodes");
                        EnrollDialog.this.dismiss();
                        new BackupDialog(ctx, backup, onDone).show();
                    }
                    @Override public void err(String c, String m, int s) {
                        Toast.makeText(ctx, m, Toast.LENGTH_LONG).show();
                    }
                });
            });
        }
    }

    // ===== 备用恢复码 =====

    static class BackupDialog extends Dialog {
        /**
         * Two-thirds of the screen height, with the code list in a weighted scroll view between
         * the warning and the buttons. Empty strings are skipped. The copy text joins codes with
         * newlines, adding none only after the array's final index, so ["a","b",""] yields
         * "a\nb\n".
         */
        BackupDialog(Context ctx, JSONArray codes, Runnable onSaved) {
            super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
            frameBottom(this, ctx, 0.66f);
            LinearLayout root = shell(ctx);
            root.addView(Ui.tvBold(ctx, "备用恢复码（只显示这一次）", 14.5f, -15657444));
            TextView warn = Ui.tv(ctx,
                    "验证器丢了或换手机时，用其中任意一个码仍可登录。请抄到纸上或存进离线笔记，不要截图发到聊天软件。",
                    10.5f, -4684277);
            warn.setLineSpacing(Ui.dp(ctx, 3), 1f);
            LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(MATCH, WRAP);
            wp.topMargin = Ui.dpI(ctx, 8);
            root.addView(warn, wp);

            ScrollView sv = new ScrollView(ctx);
            LinearLayout list = Ui.col(ctx);
            list.setPadding(0, Ui.dpI(ctx, 8), 0, Ui.dpI(ctx, 8));
            StringBuilder all = new StringBuilder();
            if (codes != null) {
                for (int i = 0; i < codes.length(); i++) {
                    String c = codes.optString(i, "");
                    if (c.isEmpty()) continue;
                    all.append(c).append(i == codes.length() - 1 ? "" : "\n");
                    TextView line = Ui.tvNum(ctx, c, 13, -15657444);
                    line.setPadding(0, Ui.dpI(ctx, 6), 0, Ui.dpI(ctx, 6));
                    list.addView(line);
                }
            }
            sv.addView(list);
            root.addView(sv, new LinearLayout.LayoutParams(MATCH, 0, 1));
            // The joined text is fixed when the dialog is built, and the copy action reuses it on
            // every tap.
            final String allText = all.toString();
            TextView copyAll = Ui.tv(ctx, "复制全部", 12, -10656141);
            copyAll.setGravity(Gravity.CENTER);
            copyAll.setPadding(0, Ui.dpI(ctx, 10), 0, Ui.dpI(ctx, 10));
            copyAll.setBackground(Ui.stroke(0, 520093696, ctx, 8, 1));
            copyAll.setOnClickListener(v -> {
                ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("app-backup", allText));
                Toast.makeText(ctx, "已复制，请尽快存到安全的地方", Toast.LENGTH_SHORT).show();
            });
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH, WRAP);
            cp.topMargin = Ui.dpI(ctx, 6);
            root.addView(copyAll, cp);

            TextView ok = Ui.button(ctx, "我已保存", -15657444, Color.WHITE, 44, 14f);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH, Ui.dpI(ctx, 44));
            bp.topMargin = Ui.dpI(ctx, 8);
            // Only this button runs onSaved. Closing the dialog any other way, such as with Back,
            // skips it, and the panel behind is then not reloaded.
            ok.setOnClickListener(v -> {
                dismiss();
                if (onSaved != null) onSaved.run();
            });
            root.addView(ok, bp);
            setContentView(root);
        }
    }

    // ===== 输入 / 选择小弹窗 =====

    static class CodeDialog extends Dialog {
        /**
         * Accepts any trimmed text of at least 6 characters, which covers both the 6-digit code
         * and the longer backup code. The input type is plain text so letters can be typed. The
         * dialog closes before cb runs, so the callback owns all error reporting.
         */
        CodeDialog(Context ctx, String title, String desc, String action, TextCb cb) {
            super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
            frameBottom(this, ctx, 0);
            LinearLayout root = shell(ctx);
            root.addView(Ui.tvBold(ctx, title, 14, -15657444));
            TextView d = Ui.tv(ctx, desc, 10.5f, -7366493);
            d.setLineSpacing(Ui.dp(ctx, 3), 1f);
            LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(MATCH, WRAP);
            descLp.topMargin = Ui.dpI(ctx, 6);
            root.addView(d, descLp);
            final EditText input = Ui.input(ctx, "6 位数字或 10 位备用码", 14);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setPadding(Ui.dpI(ctx, 12), Ui.dpI(ctx, 12), Ui.dpI(ctx, 12), Ui.dpI(ctx, 12));
            input.setBackground(Ui.stroke(-1052172, 167772160, ctx, 10, 0.5f));
            root.addView(input, lpTop(ctx, 10, MATCH, WRAP));
            TextView ok = Ui.button(ctx, action, -15657444, Color.WHITE, 44, 14f);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH, Ui.dpI(ctx, 44));
            bp.topMargin = Ui.dpI(ctx, 12);
            ok.setOnClickListener(v -> {
                String t = input.getText().toString().trim();
                if (t.length() < 6) {
                    Toast.makeText(ctx, "请输入 6 位动态码或备用码", Toast.LENGTH_SHORT).show();
                    return;
                }
                dismiss();
                cb.on(t);
            });
            root.addView(ok, bp);
            setContentView(root);
        }
    }

    /**
     * A single-method callback so that callers can pass a lambda receiving the trimmed text.
     */
    interface TextCb { void on(String text); }

    /**
     * Does no validation. A null current value starts as empty, and an empty or unchanged entry is
     * handed to cb just like any other after the dialog closes.
     */
    static class TextDialog extends Dialog {
        TextDialog(Context ctx, String title, String desc, String current, String action, TextCb cb) {
            super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
            frameBottom(this, ctx, 0);
            LinearLayout root = shell(ctx);
            root.addView(Ui.tvBold(ctx, title, 14, -15657444));
            TextView d = Ui.tv(ctx, desc, 10.5f, -7366493);
            LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(MATCH, WRAP);
            descLp.topMargin = Ui.dpI(ctx, 6);
            root.addView(d, descLp);
            final EditText input = Ui.input(ctx, "", 14);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setText(current == null ? "" : current);
            input.setPadding(Ui.dpI(ctx, 12), Ui.dpI(ctx, 12), Ui.dpI(ctx, 12), Ui.dpI(ctx, 12));
            input.setBackground(Ui.stroke(-1052172, 167772160, ctx, 10, 0.5f));
            root.addView(input, lpTop(ctx, 10, MATCH, WRAP));
            TextView ok = Ui.button(ctx, action, -15657444, Color.WHITE, 44, 14f);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH, Ui.dpI(ctx, 44));
            bp.topMargin = Ui.dpI(ctx, 12);
            ok.setOnClickListener(v -> {
                String t = input.getText().toString().trim();
                dismiss();
                cb.on(t);
            });
            root.addView(ok, bp);
            setContentView(root);
        }
    }

    /**
     * Two-step reset: the send button asks for a mail code, then the confirm button posts the
     * code, the new password and the same email payload. Both fields are trimmed first, so the
     * code must be exactly 6 characters and the password at least 8, e.g. "  abcd1234 " passes as
     * 8.
     */
    static class ResetPasswordDialog extends Dialog {
        private final EditText codeIn;
        private final EditText pwdIn;

        ResetPasswordDialog(Context ctx, Runnable onDone) {
            super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
            frameBottom(this, ctx, 0);
            LinearLayout root = shell(ctx);
            root.addView(Ui.tvBold(ctx, "重置登录密码", 14, -15657444));
            TextView d = Ui.tv(ctx, "验证码发到登录邮箱。重置后所有设备会掉线，24 小时内不能提现。",
                    10.5f, -4684277);
            d.setLineSpacing(Ui.dp(ctx, 3), 1f);
            LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(MATCH, WRAP);
            descLp.topMargin = Ui.dpI(ctx, 6);
            root.addView(d, descLp);
            codeIn = Ui.input(ctx, "邮箱验证码", 14);
            codeIn.setInputType(InputType.TYPE_CLASS_NUMBER);
            codeIn.setPadding(Ui.dpI(ctx, 12), Ui.dpI(ctx, 12), Ui.dpI(ctx, 12), Ui.dpI(ctx, 12));
            codeIn.setBackground(Ui.stroke(-1052172, 167772160, ctx, 10, 0.5f));
            root.addView(codeIn, lpTop(ctx, 10, MATCH, WRAP));
            TextView send = Ui.tv(ctx, "发送验证码到邮箱", 11.5f, -10656141);
            send.setGravity(Gravity.CENTER);
            send.setPadding(0, Ui.dpI(ctx, 9), 0, Ui.dpI(ctx, 9));
            send.setBackground(Ui.stroke(0, 520093696, ctx, 7, 1));
            root.addView(send, lpTop(ctx, 8, MATCH, WRAP));
            pwdIn = Ui.input(ctx, "新密码（至少 8 位）", 14);
            pwdIn.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            pwdIn.setPadding(Ui.dpI(ctx, 12), Ui.dpI(ctx, 12), Ui.dpI(ctx, 12), Ui.dpI(ctx, 12));
            pwdIn.setBackground(Ui.stroke(-1052172, 167772160, ctx, 10, 0.5f));
            root.addView(pwdIn, lpTop(ctx, 8, MATCH, WRAP));
            TextView ok = Ui.button(ctx, "确认重置", -15657444, Color.WHITE, 44, 14f);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH, Ui.dpI(ctx, 44));
            bp.topMargin = Ui.dpI(ctx, 12);
            root.addView(ok, bp);
            // Can be tapped repeatedly, and each tap posts again. The button is not disabled while
            // a request is in flight.
            send.setOnClickListener(v -> Http.post("/api/auth/forgot/send", emailBody(), new Http.Cb() {
                @Override public void ok(Object r) { Toast.makeText(ctx, "验证码已发送，请查收邮箱（含垃圾箱）", Toast.LENGTH_SHORT).show(); }
                @Override public void err(String c, String m, int s) { Toast.makeText(ctx, m, Toast.LENGTH_SHORT).show(); }
            }));
            ok.setOnClickListener(v -> {
                String code = codeIn.getText().toString().trim();
                String pwd = pwdIn.getText().toString().trim();
                if (code.length() != 6) { Toast.makeText(ctx, "请输入 6 位验证码", Toast.LENGTH_SHORT).show(); return; }
                if (pwd.length() < 8) { Toast.makeText(ctx, "密码至少 8 位", Toast.LENGTH_SHORT).show(); return; }
                JSONObject b = emailBody();
                // Builds on a fresh emailBody each time, so the email, code and password are all
                // sent together in one object.
                try { b.put("code", code); b.put("password", pwd); } catch (Exception ignored) {}
                Http.post("/api/auth/forgot/reset", b, new Http.Cb() {
                    @Override public void ok(Object r) {
                        Toast.makeText(ctx, "密码已重置，请用新密码重新登录", Toast.LENGTH_LONG).show();
                        ResetPasswordDialog.this.dismiss();
                        // The dialog closes before onDone runs; onDone may be null.
                        if (onDone != null) onDone.run();
                    }
                    @Override public void err(String c, String m, int s) { Toast.makeText(ctx, m, Toast.LENGTH_SHORT).show(); }
                });
            });
            setContentView(root);
        }

        /**
         * Returns a new object on every call. The email key is added only when a non-empty address
         * is returned, and any exception thrown while reading it is swallowed, leaving the payload
         * without an email.
         */
        private JSONObject emailBody() {
            JSONObject b = new JSONObject();
            try { String e = Store.email(); if (e != null && !e.isEmpty()) b.put("email", e); } catch (Exception ignored) {}
            return b;
        }
    }

    /**
     * Same layout as the password reset, but the send request carries an empty body. The client
     * checks only that the code and the PIN each trim to exactly 6 characters.
     */
    static class ResetPinDialog extends Dialog {
        private final EditText codeIn;
        private final EditText pinIn;

        ResetPinDialog(Context ctx, Runnable onDone) {
            super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
            frameBottom(this, ctx, 0);
            LinearLayout root = shell(ctx);
            root.addView(Ui.tvBold(ctx, "重置交易密码", 14, -15657444));
            TextView d = Ui.tv(ctx, "验证码发到登录邮箱。新交易密码为 6 位数字，不能全同、不能顺子。",
                    10.5f, -7366493);
            d.setLineSpacing(Ui.dp(ctx, 3), 1f);
            LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(MATCH, WRAP);
            descLp.topMargin = Ui.dpI(ctx, 6);
            root.addView(d, descLp);
            codeIn = Ui.input(ctx, "邮箱验证码", 14);
            codeIn.setInputType(InputType.TYPE_CLASS_NUMBER);
            codeIn.setPadding(Ui.dpI(ctx, 12), Ui.dpI(ctx, 12), Ui.dpI(ctx, 12), Ui.dpI(ctx, 12));
            codeIn.setBackground(Ui.stroke(-1052172, 167772160, ctx, 10, 0.5f));
            root.addView(codeIn, lpTop(ctx, 10, MATCH, WRAP));
            TextView send = Ui.tv(ctx, "发送验证码到邮箱", 11.5f, -10656141);
            send.setGravity(Gravity.CENTER);
            send.setPadding(0, Ui.dpI(ctx, 9), 0, Ui.dpI(ctx, 9));
            send.setBackground(Ui.stroke(0, 520093696, ctx, 7, 1));
            root.addView(send, lpTop(ctx, 8, MATCH, WRAP));
            pinIn = Ui.input(ctx, "新交易密码（6 位数字）", 14);
            pinIn.setInputType(InputType.TYPE_CLASS_NUMBER);
            pinIn.setPadding(Ui.dpI(ctx, 12), Ui.dpI(ctx, 12), Ui.dpI(ctx, 12), Ui.dpI(ctx, 12));
            pinIn.setBackground(Ui.stroke(-1052172, 167772160, ctx, 10, 0.5f));
            root.addView(pinIn, lpTop(ctx, 8, MATCH, WRAP));
            TextView ok = Ui.button(ctx, "确认重置", -15657444, Color.WHITE, 44, 14f);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH, Ui.dpI(ctx, 44));
            bp.topMargin = Ui.dpI(ctx, 12);
            root.addView(ok, bp);
            send.setOnClickListener(v -> Http.post("/api/account/trade-pwd/send", new JSONObject(),
                    new Http.Cb() {
                        @Override public void ok(Object r) { Toast.makeText(ctx, "验证码已发送", Toast.LENGTH_SHORT).show(); }
                        @Override public void err(String c, String m, int s) { Toast.makeText(ctx, m, Toast.LENGTH_SHORT).show(); }
                    }));
            ok.setOnClickListener(v -> {
                String code = codeIn.getText().toString().trim();
                String pin = pinIn.getText().toString().trim();
                if (code.length() != 6) { Toast.makeText(ctx, "请输入 6 位验证码", Toast.LENGTH_SHORT).show(); return; }
                if (pin.length() != 6) { Toast.makeText(ctx, "交易密码必须是 6 位数字", Toast.LENGTH_SHORT).show(); return; }
                // obj2 puts code first, then pin, into a single request object.
                Http.post("/api/account/trade-pwd/reset", obj2("code", code, "pin", pin),
                        new Http.Cb() {
                            @Override public void ok(Object r) {
                                Toast.makeText(ctx, "交易密码已重置", Toast.LENGTH_SHORT).show();
                                ResetPinDialog.this.dismiss();
                                if (onDone != null) onDone.run();
                            }
                            @Override public void err(String c, String m, int s) { Toast.makeText(ctx, m, Toast.LENGTH_SHORT).show(); }
                        });
            });
            setContentView(root);
        }
    }

    /**
     * Receives the zero-based position of the chosen option in the array given to OptionsDialog.
     */
    interface IntCb { void on(int index); }

    /**
     * One tappable row per option, in array order, each passing its own index. Picking a row
     * closes the dialog before cb runs. Cancel closes without calling cb. An empty array leaves
     * only the title and Cancel.
     */
    static class OptionsDialog extends Dialog {
        OptionsDialog(Context ctx, String title, String[] options, IntCb cb) {
            super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
            frameBottom(this, ctx, 0);
            LinearLayout root = shell(ctx);
            root.addView(Ui.tvBold(ctx, title, 15, -15657444));
            for (int i = 0; i < options.length; i++) {
                TextView opt = Ui.tv(ctx, options[i], 13, -15657444);
                opt.setGravity(Gravity.CENTER_VERTICAL);
                opt.setPadding(Ui.dpI(ctx, 14), Ui.dpI(ctx, 13), Ui.dpI(ctx, 14), Ui.dpI(ctx, 13));
                opt.setBackground(Ui.card(ctx, 10, -1052172));
                LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(MATCH, WRAP);
                op.topMargin = Ui.dpI(ctx, 8);
                final int index = i;
                opt.setOnClickListener(v -> {
                    dismiss();
                    cb.on(index);
                });
                root.addView(opt, op);
            }
            TextView cancel = Ui.tv(ctx, "取消", 12.5f, -7366493);
            cancel.setGravity(Gravity.CENTER);
            cancel.setPadding(0, Ui.dpI(ctx, 13), 0, Ui.dpI(ctx, 6));
            cancel.setOnClickListener(v -> dismiss());
            root.addView(cancel);
            setContentView(root);
        }
    }

    // ===== 共用件 =====

    static LinearLayout sectionTitle(Context ctx, String text) {
        // Wraps the title in a column that carries its own params with a 14 dp top margin, so a
        // plain addView keeps the spacing.
        TextView tv = Ui.tvBold(ctx, text, 12, -10656141);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP);
        lp.topMargin = Ui.dpI(ctx, 14);
        LinearLayout col = Ui.col(ctx);
        col.addView(tv);
        col.setLayoutParams(lp);
        return col;
    }

    /**
     * Builds a card row with a title and description on the left and an action label on the right.
     * Both the row and the label run onClick. The label's own listener takes the tap when it is
     * pressed, so a single tap runs onClick once.
     */
    static View item(Context ctx, String title, String desc, String action, int actionColor, Runnable onClick) {
        LinearLayout row = Ui.row(ctx);
        row.setPadding(Ui.dpI(ctx, 12), Ui.dpI(ctx, 12), Ui.dpI(ctx, 12), Ui.dpI(ctx, 12));
        row.setBackground(Ui.card(ctx, 10, -1052172));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP);
        lp.topMargin = Ui.dpI(ctx, 8);
        row.setLayoutParams(lp);

        LinearLayout left = Ui.col(ctx);
        left.addView(Ui.tv(ctx, title, 12.5f, -15657444));
        TextView s = Ui.tv(ctx, desc, 10.5f, -7366493);
        s.setLineSpacing(Ui.dp(ctx, 2), 1f);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH, WRAP);
        sp.topMargin = Ui.dpI(ctx, 3);
        left.addView(s, sp);
        row.addView(left, new LinearLayout.LayoutParams(0, WRAP, 1));

        TextView btn = Ui.tvBold(ctx, action, 12, actionColor);
        btn.setPadding(Ui.dpI(ctx, 8), Ui.dpI(ctx, 4), 0, Ui.dpI(ctx, 4));
        row.addView(btn);
        row.setOnClickListener(v -> onClick.run());
        btn.setOnClickListener(v -> onClick.run());
        return row;
    }

    /**
     * Fresh params with only a top margin in dp, converted to pixels per call.
     */
    static LinearLayout.LayoutParams lpTop(Context ctx, float dp, int w, int h) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        lp.topMargin = Ui.dpI(ctx, dp);
        return lp;
    }

    /**
     * Builds a one-key JSON body. A failing put is swallowed, and the object comes back without
     * that key.
     */
    static JSONObject obj(String k, Object v) {
        JSONObject o = new JSONObject();
        try { o.put(k, v); } catch (Exception ignored) {}
        return o;
    }

    /**
     * Adds a second key to the object from obj. If both keys are equal, the second value replaces
     * the first.
     */
    static JSONObject obj2(String k1, Object v1, String k2, Object v2) {
        JSONObject o = obj(k1, v1);
        try { o.put(k2, v2); } catch (Exception ignored) {}
        return o;
    }

    /**
     * Rounds the remaining time to the nearest hour, with a floor of 1 while any time remains. 20
     * minutes gives 0.33, which rounds to 0 and is raised to 1. 150 minutes gives 2.5, which
     * rounds to 3. A past or present deadline gives "0".
     */
    static String hoursLeft(long until) {
        long ms = until - System.currentTimeMillis();
        if (ms <= 0) return "0";
        return String.valueOf(Math.max(1, Math.round(ms / 3600000d)));
    }

    /**
     * Zero or negative timestamps give an empty string. Otherwise it formats as month-day
     * hour:minute in the device's default time zone, with a new formatter each call, e.g. 03-07
     * 14:05.
     */
    static String fmtTime(long ts) {
        if (ts <= 0) return "";
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(ts));
    }

    /** 底部面板窗口。heightFrac&gt;0 为屏高比例，否则 WRAP */
    static void frameBottom(Dialog d, Context ctx, float heightFrac) {
        // If the dialog has no window, the sizing is skipped and the dialog keeps its theme
        // defaults. The transparent window background is what lets the shell's rounded card show
        // through. A fraction of 0.66 on a 2400 px display gives a height of 1584 px, truncated to
        // an int.
        Window w = d.getWindow();
        if (w == null) return;
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.width = MATCH;
        if (heightFrac <= 0) lp.height = WRAP;
        else lp.height = (int) (ctx.getResources().getDisplayMetrics().heightPixels * heightFrac);
        lp.gravity = Gravity.BOTTOM;
        w.setAttributes(lp);
    }

    static LinearLayout shell(Context ctx) {
        // The common root for every dialog here: a vertical column with a rounded background and
        // padding of 16 dp sides and bottom and 14 dp top. Callers append their own rows and pass
        // it to setContentView.
        LinearLayout root = Ui.col(ctx);
        root.setBackground(Ui.card(ctx, 16, -526086));
        root.setPadding(Ui.dpI(ctx, 16), Ui.dpI(ctx, 14), Ui.dpI(ctx, 16), Ui.dpI(ctx, 16));
        return root;
    }

    /**
     * Not instantiable. Outside callers use show and the static helpers.
     */
    private SecuritySheet() {}
}
