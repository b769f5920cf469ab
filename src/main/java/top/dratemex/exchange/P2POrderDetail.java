/*
 * Shows one P2P order as a bottom-anchored dialog, with its status, countdown, amounts, the
 * payee's account, any dispute, action buttons and a chat thread. Every refresh goes through load,
 * which fetches the order from the server, stores it in order and remainSec, and calls render.
 * render rebuilds the body only when a signature of the key fields changes, and rebuilds the chat
 * only when the message signature changes. A one-second tick, an eight-second poll and matching
 * feed events all run on the main thread until dismiss sets closed, clears the handler and
 * unregisters the feed.
 */
package top.dratemex.exchange;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// P2P 单笔订单的完整交互看板：对方收款账户、计时、订单聊天。
// 状态:
// pending_payment(等买付款) → paid(等卖放币) → completed/canceled。
public class P2POrderDetail extends Dialog implements MainActivity.Feed {

    /**
     * Order id, used in the fetch URL, in every POST body, in the order line and to match feed
     * events.
     */
    private final String oid;
    /**
     * Bound to the main looper, so tick and poll run on the UI thread and may touch views; dismiss
     * removes every callback on it.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Latest server response, replaced wholesale on each successful load; every render step reads
     * from it and never changes it.
     */
    private JSONObject order = new JSONObject();
    /**
     * Seconds left for payment. Every load resets it from the server and tick counts it down
     * locally, so drift is corrected at most one poll later.
     */
    private long remainSec = 0;
    /**
     * Set only in dismiss; the runnables, the scroll callbacks, the image-pick result and onFeed
     * all check it and stop once it is true.
     */
    private boolean closed = false;

    private final TextView statusText, countdown;
    private final LinearLayout body;
    private ScrollView scroll;
    private final EditText msgInput;
    private final LinearLayout msgBox;

    // 渲染去抖:轮询/事件回来时内容没变就不整块重建 body
    private String lastBodySig = "";
    /**
     * The message signature starts with the count and a "|", so it never equals "" either and the
     * first renderMessages always builds.
     */
    private String lastMsgSig = "";
    // 上次渲染时已展示的消息数;消息数增加(自己发出或收到新消息)
    // 才滚到底部,普通详情轮询不打断查看
    private int shownMsgCount = -1;
    private boolean pendingScroll = false;

    public P2POrderDetail(Context context, String oid) {
        super(context, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        this.oid = oid;

        // 外框: 贴底的圆角卡片,高度为屏幕的 92%
        Window w = getWindow();
        // Computed once from the screen height, for example 2400 px gives 2208 px; the show
        // listener captures and reuses this value.
        int h = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.92f);
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = h;
            lp.gravity = Gravity.BOTTOM;
            w.setAttributes(lp);
        }
        // Applies the same full-width size again once the dialog is showing, then scrolls so the
        // newest content is visible.
        setOnShowListener(d -> {
            Window sw = getWindow();
            if (sw != null) sw.setLayout(WindowManager.LayoutParams.MATCH_PARENT, h);
            scrollToLatest();
        });

        LinearLayout root = Ui.col(context);
        root.setBackground(Ui.card(context, 16, 0xFFF7F8FA));
        root.setPadding(Ui.dpI(context, 16), Ui.dpI(context, 14),
                Ui.dpI(context, 16), Ui.dpI(context, 12));

        LinearLayout head = Ui.row(context);
        head.addView(Ui.tvBold(context, "订单详情", 15, 0xFF11161C),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView close = Ui.tv(context, "×", 20, 0xFF8F98A3);
        close.setOnClickListener(v -> dismiss());
        head.addView(close);
        root.addView(head);

        LinearLayout statusRow = Ui.row(context);
        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        sLp.topMargin = Ui.dpI(context, 8);
        statusText = Ui.tvBold(context, "加载中…", 11.5f, 0xFF5D6673);
        statusRow.addView(statusText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        countdown = Ui.tvNum(context, "", 11.5f, 0xFFB8860B);
        countdown.setGravity(Gravity.END);
        statusRow.addView(countdown);
        root.addView(statusRow, sLp);

        // The scroll view holds body, and body in turn holds the order sections and, last, msgBox.
        scroll = new ScrollView(context);
        body = Ui.col(context);
        body.setPadding(0, Ui.dpI(context, 4), 0, Ui.dpI(context, 6));
        scroll.addView(body, new android.widget.FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Zero height with weight 1 lets the scroll area take all the space between the status row
        // and the input bar.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // 聊天输入栏
        LinearLayout inputRow = Ui.row(context);
        LinearLayout.LayoutParams iLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        iLp.topMargin = Ui.dpI(context, 8);
        msgInput = Ui.input(context, "发消息给对方…（最多 500 字）", 12.5f);
        msgInput.setInputType(InputType.TYPE_CLASS_TEXT);
        msgInput.setSingleLine(true);
        TextView imgBtn = Ui.tvBold(context, "图片", 11, 0xFF5D6673);
        imgBtn.setGravity(Gravity.CENTER);
        imgBtn.setBackground(Ui.round(0xFFE4E7EC, context, 7));
        LinearLayout.LayoutParams ibLp = new LinearLayout.LayoutParams(
                Ui.dpI(context, 46), Ui.dpI(context, 38));
        ibLp.leftMargin = Ui.dpI(context, 8);
        imgBtn.setOnClickListener(v -> pickChatImage());
        inputRow.addView(imgBtn, ibLp);
        inputRow.addView(msgInput, new LinearLayout.LayoutParams(0, Ui.dpI(context, 38), 1));
        TextView send = Ui.tvBold(context, "发送", 12, 0xFF04110C);
        send.setGravity(Gravity.CENTER);
        send.setBackground(Ui.round(0xFF16C784, context, 7));
        LinearLayout.LayoutParams sdLp = new LinearLayout.LayoutParams(
                Ui.dpI(context, 56), Ui.dpI(context, 38));
        sdLp.leftMargin = Ui.dpI(context, 8);
        send.setOnClickListener(v -> sendMessage());
        inputRow.addView(send, sdLp);
        root.addView(inputRow, iLp);

        // Created once and kept for the dialog's lifetime; body.removeAllViews detaches it, and
        // renderMessages attaches it again.
        msgBox = Ui.col(context);

        setContentView(root);

        // Attached early so msgBox has a parent; the first render rebuilds body and detaches it,
        // after which renderMessages adds it back at the end.
        body.addView(msgBox, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        MainActivity a = MainActivity.inst;
        // Registers for pushed events handled in onFeed; dismiss removes it again.
        if (a != null) a.addFeed(this);

        // The first load is not silent, so a failure shows a toast; later polls and refreshes pass
        // true and stay quiet.
        load(false);
        // Each runnable reschedules itself, so posting each one once here starts a loop that ends
        // only when closed is set or the handler is cleared.
        timer.postDelayed(tick, 1000);
        // 定时轮询刷新订单,与推送并行
        timer.postDelayed(poll, 8000);
    }

    /**
     * Counts down locally between polls and stops changing the text at zero. For example 61
     * becomes 60 and shows "剩余 01:00"; going from 1 to 0 makes renderCountdown show the timed-out
     * text.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (closed) return;
            if (remainSec > 0) { remainSec--; renderCountdown(); }
            timer.postDelayed(this, 1000);
        }
    };

    /**
     * Reloads silently every 8 s, so a failed poll gives no toast and the next poll still runs.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (closed) return;
            load(true);
            timer.postDelayed(this, 8000);
        }
    };

    /**
     * On success, replaces the whole order and remainSec and re-renders. On failure, keeps the old
     * order on screen and shows a toast only when not silent.
     */
    private void load(boolean silent) {
        Http.get("/api/p2p/order?oid=" + oid, new Http.Cb() {
            @Override
            public void ok(Object data) {
                order = Json.obj(data);
                remainSec = Json.l(order, "remainSec");
                render();
            }

            @Override
            public void err(String code, String msg, int status) {
                if (!silent) Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Status text, colour and countdown update on every call, but the body is rebuilt only when
     * its signature changes. renderMessages must run after buildBody, because the rebuild detaches
     * msgBox and renderMessages detects that through its null parent.
     */
    private void render() {
        Context c = getContext();
        String st = Json.s(order, "statusText");
        statusText.setText(st);
        statusText.setTextColor(colorOf(Json.s(order, "status")));
        renderCountdown();
        // 订单字段没变就不重建整个 body,不再重复加载二维码
        String sig = bodySig();
        if (!sig.equals(lastBodySig)) {
            lastBodySig = sig;
            body.removeAllViews();
            buildBody(c);
        }
        renderMessages(c);
    }

    // 订单核心字段、can 权限与收款方式的签名,变了才重建 body;仅剩余时间变化只走 renderCountdown
    private String bodySig() {
        // The payment-method fields are joined without separators, so any change in them alters
        // the signature and triggers a rebuild, which also loads the QR image again.
        JSONObject pm = order.optJSONObject("paymethod");
        return Json.s(order, "status") + "|"
                + Json.s(order, "role") + "|"
                + Json.s(order, "cny") + "|"
                + Json.s(order, "usdt") + "|"
                + Json.s(order, "price") + "|"
                + Json.s(order, "fee") + "|"
                + Json.s(order, "receive") + "|"
                + Json.s(order, "disputeReason") + "|"
                + Json.s(order, "arbitrateNote") + "|"
                + Json.s(order, "can") + "|"
                + (pm == null ? "" : Json.s(pm, "kind") + Json.s(pm, "bankName")
                + Json.s(pm, "accountName") + Json.s(pm, "accountNo")
                + Json.s(pm, "qrUrl"));
    }

    /**
     * Appends, in order, the role and order line, the amount box, the optional payment box, the
     * optional dispute box and the actions; any role other than "buyer" is shown as seller.
     */
    private void buildBody(Context c) {
        // 角色 + 订单号
        String roleText = Json.s(order, "role").equals("buyer") ? "我是买家" : "我是卖家";
        TextView orderLine = Ui.tv(c, roleText + " · 订单号 " + oid, 11, 0xFF8F98A3);
        LinearLayout.LayoutParams olLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        olLp.bottomMargin = Ui.dpI(c, 8);
        body.addView(orderLine, olLp);

        // 金额盒子
        LinearLayout box = Ui.col(c);
        box.setBackground(Ui.round(0xFFEFF1F4, c, 12));
        box.setPadding(Ui.dpI(c, 14), Ui.dpI(c, 12), Ui.dpI(c, 14), Ui.dpI(c, 12));
        LinearLayout top = Ui.row(c);
        top.addView(Ui.tv(c, "买入数量", 11, 0xFF8F98A3),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        top.addView(Ui.tvNum(c, Json.s(order, "usdt") + " USDT", 14, 0xFF11161C));
        box.addView(top);
        kv(c, box, "单价", "¥" + Json.s(order, "price") + " / USDT");
        kv(c, box, "应付金额", "¥" + Json.s(order, "cny"), 0xFFB8860B, 14);
        // The fee rate falls back to 10 bps when absent; trimPct(10) gives "0.1", so the label
        // reads 手续费（0.1%）.
        kv(c, box, "手续费（" + trimPct(Json.i(order, "feeBps", 10)) + "%）",
                Json.s(order, "fee") + " USDT");
        // 实际到账
        kv(c, box, "实际到账", Json.s(order, "receive") + " USDT", 0xFF16C784, 13);
        LinearLayout.LayoutParams boxLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        boxLp.topMargin = Ui.dpI(c, 10);
        body.addView(box, boxLp);

        // 收款账户：订单带有 paymethod 时显示
        JSONObject pm = order.optJSONObject("paymethod");
        // The payment box appears only when the order carries a paymethod object. Its heading
        // depends on role first; for the seller it then depends on status, with paid,
        // pending_payment and any other value each getting their own text.
        if (pm != null) {
            LinearLayout pbox = Ui.col(c);
            pbox.setBackground(Ui.round(0xFFEFF1F4, c, 12));
            pbox.setPadding(Ui.dpI(c, 14), Ui.dpI(c, 12), Ui.dpI(c, 14), Ui.dpI(c, 12));
            boolean isBuyer = Json.s(order, "role").equals("buyer");
            pbox.addView(Ui.tvBold(c, isBuyer ? "向卖家付款"
                    : ("paid".equals(Json.s(order, "status")) ? "买家已标记支付，请核对到账"
                    : ("pending_payment".equals(Json.s(order, "status")) ? "等待买家付款到以下账户" : "本次交易的收款信息")), 12, 0xFF11161C));
            TextView kind = Ui.tv(c, Json.s(pm, "kindText")
                    + (Json.s(pm, "bankName").isEmpty() ? "" : " · " + Json.s(pm, "bankName")), 10.5f, 0xFF8F98A3);
            LinearLayout.LayoutParams klp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            klp.topMargin = Ui.dpI(c, 4);
            pbox.addView(kind, klp);

            payRow(c, pbox, "收款人", Json.s(pm, "accountName"));
            // 账号 + 复制
            String accNo = Json.s(pm, "accountNo");
            LinearLayout acRow = Ui.row(c);
            LinearLayout.LayoutParams acLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            acLp.topMargin = Ui.dpI(c, 8);
            acRow.addView(Ui.tv(c, "账号", 11, 0xFF8F98A3), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            acRow.addView(Ui.tvNum(c, accNo, 12.5f, 0xFF11161C));
            TextView copy = Ui.tv(c, "复制", 10.5f, 0xFF16C784);
            copy.setPadding(Ui.dpI(c, 8), Ui.dpI(c, 2), 0, Ui.dpI(c, 2));
            // The handler captures the account number from when the body was built; accountNo is
            // part of bodySig, so a change rebuilds the body and the handler with it.
            copy.setOnClickListener(v -> {
                ClipboardManager cm = (ClipboardManager) getContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("p2p", accNo));
                Toast.makeText(getContext(), "账号已复制", Toast.LENGTH_SHORT).show();
            });
            acRow.addView(copy);
            pbox.addView(acRow, acLp);
            // 收款二维码：有图就展示
            String qrUrl = Json.s(pm, "qrUrl");
            if (!qrUrl.isEmpty()) {
                LinearLayout qRow = Ui.row(c);
                qRow.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams qLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                qLp.topMargin = Ui.dpI(c, 10);
                ImageView qv = new ImageView(c);
                qv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                qv.setBackgroundColor(0xFFFFFFFF);
                LinearLayout.LayoutParams qvLp = new LinearLayout.LayoutParams(
                        Ui.dpI(c, 84), Ui.dpI(c, 84));
                qRow.addView(qv, qvLp);
                // Loads the image asynchronously into this view; since the body is rebuilt only on
                // a signature change, routine polls do not fetch the QR image again.
                ImageLoader.load(qrUrl, bmp -> { if (bmp != null) qv.setImageBitmap(bmp); });
                LinearLayout side = Ui.col(c);
                LinearLayout.LayoutParams sLp2 = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                sLp2.leftMargin = Ui.dpI(c, 10);
                side.addView(Ui.tvBold(c, "收款二维码", 11.5f, 0xFF11161C));
                TextView qtip = Ui.tv(c, "点击放大后可直接扫码付款", 10f, 0xFF8F98A3);
                LinearLayout.LayoutParams qtLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                qtLp.topMargin = Ui.dpI(c, 3);
                side.addView(qtip, qtLp);
                qRow.addView(side, sLp2);
                // Tapping anywhere in the row, on the thumbnail or the tip text, opens the large
                // QR view for the same URL.
                qRow.setOnClickListener(v -> P2PSheets.showQrLarge(qrUrl));
                pbox.addView(qRow, qLp);
            }
            // Four statuses get their own hint text; canceled and any unknown status fall to the
            // last branch, which reads as cancelled.
            String st = Json.s(order, "status");
            String hintMsg;
            if ("pending_payment".equals(st)) {
                hintMsg = isBuyer
                        ? ("请按 ¥" + Json.s(order, "cny") + " 付款，转账备注填订单号 " + oid + "，付款后回到本页点「我已支付」。")
                        : "等待买家付款到你的账户，请留意银行到账通知，切勿提前放币。";
            } else if ("paid".equals(st)) {
                hintMsg = isBuyer
                        ? "已标记支付，请等待卖家核对到账后放币，切勿重复转账。"
                        : "买家已点「我已支付」，请核对银行到账后再点「我已收到」放币。";
            } else if ("completed".equals(st)) {
                hintMsg = isBuyer ? "交易已完成，USDT 已放币到你的账户。" : "交易已完成，USDT 已从托管放币给买家。";
            } else if ("disputed".equals(st)) {
                hintMsg = "已提交申诉，平台客服正在介入处理，请保持沟通。";
            } else {
                hintMsg = "订单已取消，此收款信息不再有效。";
            }
            TextView hint = Ui.tv(c, hintMsg, 10.5f, 0xFF8F98A3);
            LinearLayout.LayoutParams hLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            hLp.topMargin = Ui.dpI(c, 10);
            hint.setLineSpacing(Ui.dp(c, 3), 1f);
            pbox.addView(hint, hLp);
            LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            pbLp.topMargin = Ui.dpI(c, 10);
            body.addView(pbox, pbLp);
        }

        // 申诉信息：有申诉原因就显示,完结后附平台结论
        String disputeReason = Json.s(order, "disputeReason");
        // Shown only when a dispute reason exists. It counts as resolved when the status is
        // completed or canceled, and only then is a non-empty arbitration note added.
        if (!disputeReason.isEmpty()) {
            LinearLayout rbox = Ui.col(c);
            boolean resolved = "completed".equals(Json.s(order, "status"))
                    || "canceled".equals(Json.s(order, "status"));
            rbox.setBackground(Ui.round(resolved ? 0xFFEAF7F0 : 0xFFFDECEE, c, 10));
            rbox.setPadding(Ui.dpI(c, 12), Ui.dpI(c, 10), Ui.dpI(c, 12), Ui.dpI(c, 10));
            rbox.addView(Ui.tvBold(c, resolved ? "平台已处理该申诉" : "已提交申诉",
                    11, resolved ? 0xFF16C784 : 0xFFF6465D));
            TextView rt = Ui.tv(c, disputeReason, 10.5f, 0xFF5D6673);
            rt.setLineSpacing(Ui.dp(c, 3), 1f);
            LinearLayout.LayoutParams rtLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            rtLp.topMargin = Ui.dpI(c, 4);
            rbox.addView(rt, rtLp);
            String note = Json.s(order, "arbitrateNote");
            if (resolved && !note.isEmpty()) {
                TextView nt = Ui.tv(c, "处理结论：" + note, 10.5f, 0xFF8F98A3);
                nt.setLineSpacing(Ui.dp(c, 3), 1f);
                LinearLayout.LayoutParams ntLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                ntLp.topMargin = Ui.dpI(c, 4);
                rbox.addView(nt, ntLp);
            }
            LinearLayout.LayoutParams rbLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            rbLp.topMargin = Ui.dpI(c, 8);
            body.addView(rbox, rbLp);
        }

        renderActions(c);
    }

    /**
     * Shortcut that uses the default value colour and the 11.5 text size.
     */
    private void kv(Context c, LinearLayout parent, String label, String value) {
        kv(c, parent, label, value, 0xFF5D6673, 11.5f);
    }

    private void kv(Context c, LinearLayout parent, String label, String value,
                    int color, float size) {
        LinearLayout r = Ui.row(c);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = Ui.dpI(c, 7);
        r.addView(Ui.tv(c, label, 11, 0xFF8F98A3), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        r.addView(Ui.tvNum(c, value, size, color));
        parent.addView(r, lp);
    }

    /**
     * Like kv, but the value is bold and the top margin is slightly larger; used for the payee's
     * name.
     */
    private void payRow(Context c, LinearLayout parent, String label, String value) {
        LinearLayout r = Ui.row(c);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = Ui.dpI(c, 8);
        r.addView(Ui.tv(c, label, 11, 0xFF8F98A3), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        r.addView(Ui.tvBold(c, value, 12.5f, 0xFF11161C));
        parent.addView(r, lp);
    }

    // 动作区：按服务端给出的 can 权限显示按钮
    private void renderActions(Context c) {
        JSONObject can = order.optJSONObject("can");
        boolean canPay = can != null && can.optBoolean("pay", false);
        boolean canRelease = can != null && can.optBoolean("release", false);
        boolean canCancel = can != null && can.optBoolean("cancel", false);
        boolean canDispute = can != null && can.optBoolean("dispute", false);
        if (!canPay && !canRelease && !canCancel && !canDispute) return;

        LinearLayout act = Ui.col(c);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        alp.topMargin = Ui.dpI(c, 12);

        if (canPay) {
            TextView b = Ui.button(c, "我已支付 ¥" + Json.s(order, "cny"),
                    0xFF11161C, 0xFFFFFFFF, 46, 14);
            setBtnLp(b, c);
            // Both the oid and the PIN entered go in the request body; the order is reloaded only
            // after the server answers, through postAction.
            b.setOnClickListener(v -> P2PSheets.askPin(getContext(), "确认已支付",
                    "确认已向卖家转账完成付款？", pin -> {
                        JSONObject d = new JSONObject();
                        try { d.put("oid", oid); d.put("pin", pin); } catch (Exception ignore) {}
                        postAction("/api/p2p/order/paid", d, "已标记支付，等待卖家放币");
                    }));
            act.addView(b);
        }
        if (canRelease) {
            TextView b = Ui.button(c, "我已收到，确认放币", 0xFF11161C, 0xFFFFFFFF, 46, 14);
            setBtnLp(b, c);
            b.setOnClickListener(v -> P2PSheets.askPin(getContext(), "确认放币",
                    "确认已收到买家付款？放币后不可撤销。", pin -> {
                        JSONObject d = new JSONObject();
                        try { d.put("oid", oid); d.put("pin", pin); } catch (Exception ignore) {}
                        postAction("/api/p2p/order/release", d, "已放币，订单完成");
                    }));
            act.addView(b);
        }
        if (canCancel || canDispute) {
            LinearLayout link = Ui.row(c);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            llp.topMargin = Ui.dpI(c, 8);
            if (canCancel) {
                TextView cancel = Ui.tvBold(c, "取消订单", 12.5f, 0xFF5D6673);
                cancel.setGravity(Gravity.CENTER);
                cancel.setBackground(Ui.stroke(0, 0x1F000000, c, 8, 1));
                cancel.setPadding(0, Ui.dpI(c, 12), 0, Ui.dpI(c, 12));
                // No confirmation or PIN is asked for here; the tap posts straight away with a
                // fixed reason text.
                cancel.setOnClickListener(v -> {
                    JSONObject cd = new JSONObject();
                    try { cd.put("oid", oid); cd.put("reason", "买家主动取消"); } catch (Exception ignore) {}
                    postAction("/api/p2p/order/cancel", cd, "订单已取消");
                });
                link.addView(cancel, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            }
            if (canDispute) {
                TextView dispute = Ui.tvBold(c, "申诉", 12.5f, 0xFFF6465D);
                dispute.setGravity(Gravity.CENTER);
                dispute.setBackground(Ui.stroke(0, 0xFFF6465D, c, 8, 1));
                dispute.setPadding(0, Ui.dpI(c, 12), 0, Ui.dpI(c, 12));
                dispute.setOnClickListener(v -> new P2PSheets.ReasonDialog(getContext(),
                        "提交申诉", "请说明未收到款/未放币的情况", reason -> {
                            JSONObject d = new JSONObject();
                            try { d.put("oid", oid); d.put("reason", reason); } catch (Exception ignore) {}
                            postAction("/api/p2p/order/dispute", d, "申诉已提交，平台将介入处理");
                        }).show());
                LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                dLp.leftMargin = Ui.dpI(c, 8);
                link.addView(dispute, dLp);
            }
            // 只有一个按钮时补一个占位,保持半宽
            if ((canCancel ? 1 : 0) + (canDispute ? 1 : 0) == 1) {
                View spacer = new View(c);
                link.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
            }
            act.addView(link, llp);
        }
        body.addView(act, alp);
    }

    private void setBtnLp(TextView b, Context c) {
        // Full width and 46 dp high, replacing whatever layout params Ui.button set.
        b.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dpI(c, 46)));
    }

    // 订单对话:在订单详情底部重建
    // 系统消息渲染成居中事件卡片,聊天内容是气泡
    private void renderMessages(Context c) {
        // Rebuilds the chat into msgBox when its signature changes or msgBox has been detached.
        // Image messages get a fixed 132 dp box; text and system messages get bubbles. Each
        // message is aligned by sender and followed by its time.
        JSONArray msgs = order.optJSONArray("messages");
        int count = msgs == null ? 0 : msgs.length();
        // 签名用最新一条的 ts+内容:消息数没变但末条变了也要重渲
        JSONObject last = count > 0 ? msgs.optJSONObject(count - 1) : null;
        // Count plus the last message's ts, body and image URL; for example three messages whose
        // last has ts 12345 and body "ok" give "3|12345|ok|".
        String sig = count + "|" + (last == null ? "" :
                Json.l(last, "ts") + "|" + Json.s(last, "body")
                + "|" + Json.s(last, "imageUrl"));
        // 消息没变且仍挂在 body 上就不重建;
        // body 重建后 msgBox 已被移除(parent==null),即使签名一致也要重建并重新挂上。
        if (sig.equals(lastMsgSig) && msgBox.getParent() != null) return;
        lastMsgSig = sig;
        msgBox.removeAllViews();
        LinearLayout inner = Ui.col(c);
        TextView head = Ui.tvBold(c, "订单对话", 11.5f, 0xFF5D6673);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        hlp.topMargin = Ui.dpI(c, 14);
        hlp.bottomMargin = Ui.dpI(c, 6);
        inner.addView(head, hlp);
        if (msgs == null || msgs.length() == 0) {
            inner.addView(Ui.tv(c, "还没有消息，有问题可以直接在这里沟通", 10.5f, 0xFF8F98A3));
        } else {
            // 图片消息渲染成固定框图片,点击放大;data: 开头的在本地解码 base64,否则交给 ImageLoader
            for (int i = 0; i < msgs.length(); i++) {
                JSONObject m = msgs.optJSONObject(i);
                // Entries that are not objects are skipped, but they still count in count and in
                // the signature.
                if (m == null) continue;
                boolean system = m.optBoolean("system", false);
                boolean mine = m.optBoolean("mine", false);
                String rawImg = Json.s(m, "imageUrl");
                // A message counts as an image if its kind is "image" or it has any imageUrl, but
                // system messages are always drawn as text even when they carry an image.
                boolean isImg = "image".equals(Json.s(m, "kind")) || !rawImg.isEmpty();
                View bubble;
                if (isImg && !system) {
                    ImageView iv = new ImageView(c);
                    bubble = iv;
                    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    iv.setBackground(Ui.round(0xFFFFFFFF, c, 8));
                    iv.setPadding(Ui.dpI(c, 3), Ui.dpI(c, 3), Ui.dpI(c, 3), Ui.dpI(c, 3));
                    int px = Ui.dpI(c, 132); // 固定框,图片统一缩放成一致大小
                    iv.setLayoutParams(new LinearLayout.LayoutParams(px, px));
                    // Inline data: URLs are decoded on the spot by b64Bitmap; any other URL is
                    // loaded asynchronously by ImageLoader. A failed decode or load leaves only
                    // the white framed box.
                    if (rawImg.startsWith("data:")) {
                        Bitmap local = b64Bitmap(rawImg);
                        if (local != null) iv.setImageBitmap(local);
                    } else {
                        ImageLoader.load(rawImg, bmp -> { if (bmp != null) iv.setImageBitmap(bmp); });
                    }
                    iv.setOnClickListener(v -> P2PSheets.showImageLarge(rawImg, "订单聊天图片"));
                } else {
                    TextView bubbleText = Ui.tv(c, Json.s(m, "body"),
                            system ? 10.5f : 11.5f,
                            system ? 0xFF8F98A3 : mine ? 0xFF11161C : 0xFF5D6673);
                    bubble = bubbleText;
                    bubbleText.setLineSpacing(Ui.dp(c, 3), 1f);
                    if (system) {
                        bubbleText.setPadding(Ui.dpI(c, 10), Ui.dpI(c, 7),
                                Ui.dpI(c, 10), Ui.dpI(c, 7));
                        bubbleText.setBackground(Ui.card(c, 14, 0xFFF7F8FA));
                    } else {
                        bubbleText.setPadding(Ui.dpI(c, 10), Ui.dpI(c, 8),
                                Ui.dpI(c, 10), Ui.dpI(c, 8));
                        bubbleText.setBackground(mine ? Ui.round(0xFFEAF7F0, c, 8)
                                : Ui.round(0xFFE4E7EC, c, 8));
                    }
                    // Caps text bubbles at 72% of the screen width, for example 777 px on a 1080
                    // px screen, so long messages wrap.
                    bubbleText.setMaxWidth((int) (c.getResources().getDisplayMetrics().widthPixels * 0.72f));
                }
                TextView time = Ui.tv(c, Fmt.time(Json.l(m, "ts")), 9.5f, 0xFF8F98A3);
                LinearLayout line = Ui.col(c);
                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                ll.topMargin = Ui.dpI(c, 6);
                // System lines are centred, the user's own messages sit on the right and the other
                // party's on the left.
                line.setGravity(system ? Gravity.CENTER_HORIZONTAL
                        : mine ? Gravity.END : Gravity.START);
                line.addView(bubble, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
                LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                tl.topMargin = Ui.dpI(c, 3);
                line.addView(time, tl);
                inner.addView(line, ll);
            }
        }
        msgBox.addView(inner, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Re-attaches msgBox at the end of body after a rebuild, so the chat always stays below
        // the actions.
        if (msgBox.getParent() == null) {
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            blp.topMargin = Ui.dpI(c, 6);
            blp.bottomMargin = Ui.dpI(c, 6);
            body.addView(msgBox, blp);
        }
        // 首次渲染或消息数增加时(自己发出 / 收到新消息)才滚到底,状态轮询不打断查看
        boolean grew = shownMsgCount < 0 || count > shownMsgCount;
        shownMsgCount = count;
        if (grew) scrollToLatest();
    }

    /**
     * Scrolls in two steps: after 400 ms it jumps to the child's height if the view has been laid
     * out, then 200 ms later it calls fullScroll. Each step returns early if the dialog has closed
     * in the meantime.
     */
    private void scrollToLatest() {
        // 延后两拍:先等布局完成后滚到底,再补一次 fullScroll
        pendingScroll = false;
        scroll.postDelayed(() -> {
            if (closed) return;
            View child = scroll.getChildAt(0);
            if (child != null && scroll.getHeight() > 0) scroll.scrollTo(0, child.getHeight());
            scroll.postDelayed(() -> {
                if (!closed) scroll.fullScroll(View.FOCUS_DOWN);
            }, 200);
        }, 400);
    }

    /**
     * Only pending_payment shows a timer: 125 s gives "剩余 02:05", and under 300 s the text turns
     * red. At zero it shows the timed-out text. Paid shows a waiting text that depends on role,
     * and every other status clears the text.
     */
    private void renderCountdown() {
        String st = Json.s(order, "status");
        if ("pending_payment".equals(st) && remainSec > 0) {
            countdown.setText(String.format(Locale.US, "剩余 %02d:%02d",
                    (int) (remainSec / 60), (int) (remainSec % 60)));
            countdown.setTextColor(remainSec < 300 ? 0xFFF6465D : 0xFFB8860B);
        } else if ("pending_payment".equals(st)) {
            countdown.setText("已超时");
            countdown.setTextColor(0xFFF6465D);
        } else if ("paid".equals(st)) {
            boolean buyer = Json.s(order, "role").equals("buyer");
            countdown.setText(buyer ? "待卖家放币" : "等待你放币");
            countdown.setTextColor(0xFFB8860B);
        } else {
            countdown.setText("");
        }
    }

    /**
     * Pending and paid share the amber colour; unknown statuses fall back to grey.
     */
    private int colorOf(String status) {
        switch (status) {
            case "pending_payment": return 0xFFB8860B;
            case "paid": return 0xFFB8860B;
            case "completed": return 0xFF16C784;
            case "canceled": return 0xFF8F98A3;
            case "disputed": return 0xFFF6465D;
            default: return 0xFF5D6673;
        }
    }

    /**
     * Empty or whitespace-only input is ignored. The field is cleared before the request, and a
     * success reloads silently and scrolls to the bottom; a failure only shows the server's
     * message.
     */
    private void sendMessage() {
        String text = msgInput.getText().toString().trim();
        if (text.isEmpty()) return;
        msgInput.setText("");
        JSONObject d = new JSONObject();
        try { d.put("oid", oid); d.put("body", text); } catch (Exception ignore) {}
        Http.post("/api/p2p/message", d, new Http.Cb() {
            @Override
            public void ok(Object data) { load(true); scrollToLatest(); }

            @Override
            public void err(String code, String msg, int status) {
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // 选图 → base64 发给服务端;「已取消」不算错误,其它失败弹出原因
    private void pickChatImage() {
        MainActivity a = MainActivity.inst;
        if (a == null) return;
        a.pickImage(new MainActivity.AvatarSink() {
            @Override
            public void onBase64(String dataUrl) {
                // The picker can return after the dialog is dismissed, so a closed dialog drops
                // the image without posting.
                if (closed) return;
                JSONObject d = new JSONObject();
                try {
                    d.put("oid", oid);
                    // The whole data URL is sent as the image field of the same message endpoint
                    // used for text.
                    d.put("image", dataUrl);
                } catch (Exception ignore) {}
                Http.post("/api/p2p/message", d, new Http.Cb() {
                    @Override
                    public void ok(Object data) { load(true); scrollToLatest(); }

                    @Override
                    public void err(String code, String msg, int status) {
                        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onError(String msg) {
                // The "已取消" message is treated as a normal cancel and stays silent; every other
                // picker error is shown.
                if (!"已取消".equals(msg)) Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        }, "选择要发送的图片");
    }

    /**
     * Decodes everything after the first comma. With no comma, indexOf gives -1, so the whole
     * string is decoded. A Base64 exception gives null, and BitmapFactory also returns null when
     * the bytes are not an image.
     */
    private Bitmap b64Bitmap(String value) {
        try {
            int comma = value.indexOf(',');
            byte[] bytes = Base64.decode(value.substring(comma + 1), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shared by pay, release, cancel and dispute. On success it shows okMsg, reloads the order and
     * asks the main activity to refresh funds. On failure it shows the server message and reloads
     * only for the state and expiry codes, so the buttons catch up with the server's view.
     */
    private void postAction(String path, JSONObject data, String okMsg) {
        Http.post(path, data, new Http.Cb() {
            @Override
            public void ok(Object result) {
                Toast.makeText(getContext(), okMsg, Toast.LENGTH_SHORT).show();
                load(true);
                MainActivity a = MainActivity.inst;
                if (a != null) a.refreshFunds();
            }

            @Override
            public void err(String code, String msg, int status) {
                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                if ("P2P_ORDER_STATE".equals(code) || "P2P_ORDER_EXPIRED".equals(code))
                    load(true);
            }
        });
    }

    /**
     * Turns basis points into a percent with two decimals, then strips trailing zeros and a bare
     * dot: 10 gives "0.10", then "0.1"; 150 gives "1.5"; 100 gives "1"; 0 gives "0.00", then "0.",
     * then "0".
     */
    private String trimPct(int bps) {
        String s = String.format(Locale.US, "%.2f", bps / 100.0);
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s;
    }

    @Override
    public void dismiss() {
        // Set first, so callbacks already queued elsewhere, such as the scroll posts or a late
        // image pick, see the dialog as closed.
        closed = true;
        // Passing null removes every pending tick and poll on this handler, which ends both loops.
        timer.removeCallbacksAndMessages(null);
        MainActivity a = MainActivity.inst;
        if (a != null) a.removeFeed(this);
        super.dismiss();
    }

    @Override
    public void onFeed(String event, JSONObject d) {
        if (closed) return;
        JSONObject data = d.optJSONObject("data");
        String orderId = data == null ? "" : Json.s(data, "oid");
        if (oid.equals(orderId)) load(true);
    }
}
