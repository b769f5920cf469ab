/*
 * Bottom sheet that fetches announcements once, when it is constructed, and shows them as cards
 * with pinned ones first. load puts a loading placeholder into listBox. The response callback then
 * either renders the cards or swaps in the error message. Each body starts clamped to BODY_LINES
 * and gets an expand toggle only if layout shows the text was cut.
 */
package top.dratemex.exchange;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 公告底部弹窗：GET /api/announcements，置顶在前，正文默认收起几行，可 展开全文 / 收起。 */
public class AnnouncementSheet extends Dialog {
    /**
     * Lines shown while a card is collapsed; the toggle switches between this limit and no limit.
     */
    private static final int BODY_LINES = 3;

    private final LinearLayout listBox;

    public AnnouncementSheet(Context ctx) {
        super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        Window win = getWindow();
        if (win != null) {
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = win.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            // 80% of the screen height, the same fraction that show applies again.
            lp.height = (int) (ctx.getResources().getDisplayMetrics().heightPixels * 0.8f);
            lp.gravity = Gravity.BOTTOM;
            win.setAttributes(lp);
        }
        LinearLayout root = Ui.col(ctx);
        root.setBackground(Ui.card(ctx, 16.0f, -526086));
        root.setPadding(Ui.dpI(ctx, 14), Ui.dpI(ctx, 12), Ui.dpI(ctx, 14), Ui.dpI(ctx, 10));
        LinearLayout title = Ui.row(ctx);
        title.addView(Ui.tvBold(ctx, "公告", 15, -15657444));
        title.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
        TextView close = Ui.tv(ctx, "×", 20, -7366493);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> dismiss());
        title.addView(close, new LinearLayout.LayoutParams(Ui.dpI(ctx, 40), Ui.dpI(ctx, 40)));
        root.addView(title);
        listBox = Ui.col(ctx);
        ScrollView scroll = new ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(listBox);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(root);
        load();
    }

    @Override
    public void show() {
        super.show();
        Window win = getWindow();
        // setContentView 会把浮动窗口改回包裹内容：显示后再设一次底部弹窗的尺寸
        if (win != null) win.setLayout(MATCH_PARENT, (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.8f));
    }

    private void load() {
        // The placeholder stays until one of the two callbacks clears listBox.
        listBox.addView(Ui.empty(getContext(), "加载中…"));
        Http.get("/api/announcements", new Http.Cb() {
            @Override
            public void ok(Object data) { render(Json.arr(data)); }

            @Override
            public void err(String code, String message, int http) {
                listBox.removeAllViews();
                listBox.addView(Ui.empty(getContext(), message));
            }
        });
    }

    private void render(JSONArray items) {
        Context ctx = getContext();
        listBox.removeAllViews();
        // 置顶在前，其余保持服务端顺序
        List<JSONObject> pinned = new ArrayList<>(), rest = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            // Splitting into two lists keeps server order within each group: [A, B pinned, C, D
            // pinned] becomes [B, D, A, C]. Entries that aren't objects are dropped.
            if (o != null) (o.optBoolean("pinned") ? pinned : rest).add(o);
        }
        // pinned now holds the whole ordered list, so its size also decides the empty case.
        pinned.addAll(rest);
        if (pinned.isEmpty()) {
            listBox.addView(Ui.empty(ctx, "暂无公告"));
            return;
        }
        for (JSONObject o : pinned) listBox.addView(card(ctx, o));
    }

    private View card(Context ctx, JSONObject o) {
        LinearLayout c = Ui.col(ctx);
        c.setBackground(Ui.round(-1052172, ctx, 10));
        c.setPadding(Ui.dpI(ctx, 12), Ui.dpI(ctx, 10), Ui.dpI(ctx, 12), Ui.dpI(ctx, 10));
        LinearLayout head = Ui.row(ctx);
        if (o.optBoolean("pinned")) {
            head.addView(Ui.pill(ctx, "置顶", 0xFFB8860B, 0x1AE2B04A, 9.5f, 2, 6));
            head.addView(Ui.hSpace(ctx, 6));
        }
        TextView t = Ui.tvBold(ctx, Json.s(o, "title"), 13, -15657444);
        head.addView(t, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // A missing or non-positive createdAt leaves the time label empty instead of formatting
        // zero.
        long ts = Json.l(o, "createdAt");
        head.addView(Ui.tv(ctx, ts > 0 ? Fmt.time(ts) : "", 10, -7366493));
        c.addView(head);

        TextView body = Ui.tv(ctx, Json.s(o, "body"), 11.5f, 0xFF5D6673);
        body.setLineSpacing(0, 1.2f);
        body.setMaxLines(BODY_LINES);
        body.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        blp.topMargin = Ui.dpI(ctx, 6);
        c.addView(body, blp);
        TextView more = Ui.tv(ctx, "展开全文", 11, 0xFFB8860B);
        more.setPadding(0, Ui.dpI(ctx, 6), 0, 0);
        more.setVisibility(View.GONE);
        // A one-element array is used because the click lambda can only capture effectively final
        // locals, yet it must flip this state on each tap.
        final boolean[] open = { false };
        more.setOnClickListener(v -> {
            open[0] = !open[0];
            body.setMaxLines(open[0] ? Integer.MAX_VALUE : BODY_LINES);
            more.setText(I18n.tr(ctx, open[0] ? "收起" : "展开全文"));
        });
        c.addView(more);
        // 排版后才知道是否被截断：截断了才给 展开全文
        body.post(() -> {
            Layout l = body.getLayout();
            // When maxLines cuts the text, only the last laid-out line reports an ellipsis count,
            // so a body that fits in three lines never shows the toggle. A layout that is still
            // null also leaves the toggle hidden.
            if (l != null && l.getLineCount() > 0 && l.getEllipsisCount(l.getLineCount() - 1) > 0) more.setVisibility(View.VISIBLE);
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = Ui.dpI(ctx, 8);
        // Margins are set on the card itself because render adds the card without layout params.
        c.setLayoutParams(lp);
        return c;
    }
}
