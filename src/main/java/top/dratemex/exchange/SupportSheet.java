/*
 * Shows a bottom-anchored support chat dialog whose whole layout is built in the constructor,
 * which then loads the thread once and starts a 6-second polling loop on the main-looper handler.
 * load fetches the thread, updates the status label and passes the message array to render. render
 * rebuilds the entire message list and scrolls to the bottom. send checks the input, posts it, and
 * on success clears the field and reloads. msgCount lets polls skip redraws, sending blocks
 * overlapping posts, and dismiss stops polling and posts a read marker before closing.
 */
package top.dratemex.exchange;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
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

/** 站内客服 —— 底部弹出的内置 IM，短轮询刷新。 */
public class SupportSheet extends Dialog {
    /**
     * Runs pollTask; within this class only dismiss removes its callbacks, so polling continues
     * until the dialog is dismissed through that override.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView state;
    private ScrollView sv;
    private LinearLayout msgBox;
    private EditText input;
    private TextView sendBtn;
    /**
     * True while a send request is pending; send returns early while it is set, and both send
     * callbacks clear it.
     */
    private boolean sending = false;
    /**
     * Highest message id seen by render; it is only ever raised, never reset.
     */
    private long lastMaxId = 0;
    /**
     * Message count at the last render. Starting at -1 means it can never equal a real array
     * length, so if the first load fails, the first successful poll still renders.
     */
    private int msgCount = -1;

    /**
     * Canned questions shown as chips; tapping one only fills the input and does not send it.
     */
    private static final String[] QUICK = {
            "充值没到账怎么办？", "提现多久到账？", "实名认证需要什么材料？",
            "交易手续费是多少？", "账号被盗/异常登录怎么办？"
    };

    /**
     * Reloads without the first-load behaviour, then reschedules itself 6000 ms later.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            load(false);
            handler.postDelayed(this, 6000);
        }
    };

    public SupportSheet(Context ctx) {
        super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            // On a display 2000 px tall this gives (int)(2000 * 0.86f) = 1720 px, anchored to the
            // bottom by the gravity below.
            lp.height = (int) (ctx.getResources().getDisplayMetrics().heightPixels * 0.86f);
            lp.gravity = android.view.Gravity.BOTTOM;
            window.setAttributes(lp);
            // Resize mode shrinks the window when the keyboard opens, so the weighted message list
            // gives up height and the input row stays visible.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        LinearLayout box = Ui.col(ctx);
        box.setBackground(Ui.card(ctx, 16, 0xFFF7F8FA));
        box.setPadding(Ui.dpI(ctx, 14), Ui.dpI(ctx, 12), Ui.dpI(ctx, 14), Ui.dpI(ctx, 10));

        // 顶栏
        LinearLayout top = Ui.row(ctx);
        top.addView(Ui.tvBold(ctx, "在线客服", 15, 0xFF11161C));
        top.addView(Ui.hSpace(ctx, 8));
        state = Ui.tv(ctx, "● 在线", 10.5f, 0xFF16C784);
        top.addView(state);
        top.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
        TextView close = Ui.tv(ctx, "×", 20, 0xFF8F98A3);
        close.setPadding(Ui.dpI(ctx, 14), 0, 0, 0);
        close.setOnClickListener(v -> dismiss());
        top.addView(close);
        box.addView(top);
        TextView note = Ui.tv(ctx,
                "客服在线时间 09:00–24:00（UTC+8）；非在线时段留言也会收到，处理后会在这里回复。 请勿发送私钥、助记词或短信验证码。",
                10, 0xFF8F98A3);
        note.setLineSpacing(Ui.dp(ctx, 2), 1.0f);
        LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        nl.topMargin = Ui.dpI(ctx, 6);
        box.addView(note, nl);

        // 消息列表
        sv = new ScrollView(ctx);
        sv.setFillViewport(false);
        msgBox = Ui.col(ctx);
        msgBox.setPadding(0, Ui.dpI(ctx, 6), 0, Ui.dpI(ctx, 6));
        sv.addView(msgBox, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        box.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // 快捷问题
        LinearLayout quick = Ui.col(ctx);
        for (String q : QUICK) {
            TextView qt = Ui.tv(ctx, q, 10.5f, 0xFF5D6673);
            qt.setPadding(Ui.dpI(ctx, 10), Ui.dpI(ctx, 6), Ui.dpI(ctx, 10), Ui.dpI(ctx, 6));
            qt.setBackground(Ui.stroke(0, 0x1F000000, ctx, 14, 1));
            LinearLayout.LayoutParams qlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            qlp.topMargin = Ui.dpI(ctx, 5);
            // input is assigned later in the constructor, but before any click can fire; the
            // cursor is placed after the copied text.
            qt.setOnClickListener(v -> {
                input.setText(q);
                input.setSelection(q.length());
            });
            quick.addView(qt, qlp);
        }
        box.addView(quick, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // 输入行
        LinearLayout row = Ui.row(ctx);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rlp.topMargin = Ui.dpI(ctx, 8);
        input = Ui.input(ctx, "描述你的问题，客服会尽快回复", 12);
        // Allows up to three visible lines, and the multi-line flag makes Enter insert a newline.
        input.setSingleLine(false);
        input.setMaxLines(3);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMinHeight(Ui.dpI(ctx, 40));
        row.addView(input, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        sendBtn = Ui.button(ctx, "发送", 0xFF11161C, 0xFFFFFFFF, 40, 13);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(Ui.dpI(ctx, 74), Ui.dpI(ctx, 40));
        slp.leftMargin = Ui.dpI(ctx, 8);
        sendBtn.setLayoutParams(slp);
        sendBtn.setOnClickListener(v -> send());
        row.addView(sendBtn);
        box.addView(row, rlp);

        setContentView(box);
        // The first load always renders and shows an error placeholder on failure; the first poll
        // follows 6 s after construction, not after show.
        load(true);
        handler.postDelayed(pollTask, 6000);
    }

    @Override
    public void dismiss() {
        handler.removeCallbacks(pollTask);
        // 关闭即标记已读
        Http.post("/api/support/read", new JSONObject(), new Http.Cb() {
            @Override
            public void ok(Object data) {
            }

            @Override
            public void err(String code, String message, int http) {
            }
        });
        super.dismiss();
    }

    /**
     * first separates the initial load, which always renders and shows errors, from polls, which
     * render only on a count change and ignore errors.
     */
    private void load(boolean first) {
        Context ctx = getContext();
        Http.get("/api/support/thread", new Http.Cb() {
            @Override
            public void ok(Object data) {
                JSONObject o = Json.obj(data);
                JSONObject thread = o.optJSONObject("thread");
                JSONArray msgs = o.optJSONArray("messages");
                if (msgs == null) msgs = new JSONArray();
                int unread = thread != null ? thread.optInt("unread", 0) : 0;
                if (thread != null) {
                    String st = thread.optString("status", "open");
                    // Any status other than exactly "open" shows the grey ended label; a thread
                    // without a status counts as open.
                    state.setText("open".equals(st) ? "● 在线" : "● 会话已结束，可继续留言");
                    state.setTextColor("open".equals(st) ? 0xFF16C784 : 0xFF8F98A3);
                }
                // Polls compare only the count. For example, with msgCount 5 and 5 returned
                // messages, this returns before render, so content changes at an unchanged count
                // are not redrawn.
                if (!first && msgs.length() == msgCount) return;
                render(msgs);
            }

            @Override
            public void err(String code, String message, int http) {
                if (first) {
                    // Poll failures leave the current list on screen; only the first load replaces
                    // it with the error message.
                    msgBox.removeAllViews();
                    msgBox.addView(Ui.empty(ctx, message));
                }
            }
        });
    }

    private void render(JSONArray msgs) {
        Context ctx = getContext();
        // Every render discards all existing rows and rebuilds from the array rather than
        // appending.
        msgBox.removeAllViews();
        // Counts every array entry, including null entries skipped below, so it matches the length
        // that load compares against.
        msgCount = msgs.length();
        for (int i = 0; i < msgs.length(); i++) {
            JSONObject m = msgs.optJSONObject(i);
            if (m == null) continue;
            long id = Json.l(m, "id");
            if (id > lastMaxId) lastMaxId = id;
            String sender = Json.s(m, "sender");
            String body = Json.s(m, "body");
            long created = Json.l(m, "created_at");
            boolean sys = "system".equals(sender);
            boolean admin = "admin".equals(sender);

            LinearLayout row = Ui.row(ctx);
            // System messages are centred, admin replies sit at the end, and any other sender at
            // the start.
            row.setGravity(sys ? android.view.Gravity.CENTER
                    : (admin ? android.view.Gravity.END : android.view.Gravity.START));
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            rlp.topMargin = Ui.dpI(ctx, 6);
            LinearLayout bubble = Ui.col(ctx);
            bubble.setPadding(Ui.dpI(ctx, 10), Ui.dpI(ctx, 8), Ui.dpI(ctx, 10), Ui.dpI(ctx, 7));
            if (sys) {
                bubble.setBackground(Ui.stroke(0xFFEFF1F4, 0x0A000000, ctx, 10, 0.5f));
            } else if (admin) {
                bubble.setBackground(Ui.stroke(Ui.alpha(0xFF16C784, 36), Ui.alpha(0xFF16C784, 120), ctx, 10, 0.8f));
            } else {
                bubble.setBackground(Ui.round(0xFFEFF1F4, ctx, 10));
            }
            TextView bt = Ui.tv(ctx, body, 12.5f, sys ? 0xFF8F98A3 : 0xFF11161C);
            bt.setLineSpacing(Ui.dp(ctx, 2), 1.0f);
            bubble.addView(bt);
            LinearLayout meta = Ui.row(ctx);
            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            mlp.topMargin = Ui.dpI(ctx, 4);
            meta.addView(Ui.tv(ctx,
                    (sys ? "系统消息" : (admin ? "客服小助手" : "我")) + " · " + Fmt.time(created),
                    9.5f, 0xFF8F98A3), mlp);
            bubble.addView(meta);
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            // System bubbles get a fixed width of 86% of the screen; others wrap their content
            // within 40 dp side margins.
            if (sys) {
                blp.width = (int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.86f);
            } else {
                blp.leftMargin = Ui.dpI(ctx, 40);
                blp.rightMargin = Ui.dpI(ctx, 40);
            }
            row.addView(bubble, blp);
            msgBox.addView(row, rlp);
        }
        // Depends on the array length, so an array holding only null entries shows neither rows
        // nor the placeholder.
        if (msgs.length() == 0) {
            msgBox.addView(Ui.empty(ctx, "还没有消息，直接提问即可"));
        }
        // Posted so the scroll runs after the new rows are laid out and measured.
        sv.post(() -> sv.fullScroll(View.FOCUS_DOWN));
    }

    private void send() {
        if (sending) return;
        Context ctx = getContext();
        // The trimmed text is both validated and sent.
        String text = input.getText().toString().trim();
        if (text.isEmpty()) {
            Toast.makeText(ctx, "请输入要咨询的问题", Toast.LENGTH_SHORT).show();
            return;
        }
        // Length counts Java chars, so a character outside the Basic Multilingual Plane counts as
        // two toward 1000.
        if (text.length() > 1000) {
            Toast.makeText(ctx, "单条消息最多 1000 字", Toast.LENGTH_SHORT).show();
            return;
        }
        // Dimming is only visual; the sending flag is what blocks repeat clicks.
        sending = true;
        sendBtn.setAlpha(0.5f);
        JSONObject body = new JSONObject();
        try {
            body.put("body", text);
        } catch (Exception ignored) {
        }
        Http.post("/api/support/send", body, new Http.Cb() {
            @Override
            public void ok(Object data) {
                sending = false;
                sendBtn.setAlpha(1f);
                // The field is cleared only on success, so text survives a failed send.
                input.setText("");
                // Once the server's thread includes the new message, the count differs from
                // msgCount and the list re-renders.
                load(false);
            }

            @Override
            public void err(String code, String message, int http) {
                sending = false;
                sendBtn.setAlpha(1f);
                Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
