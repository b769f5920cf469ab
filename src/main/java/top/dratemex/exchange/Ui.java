/*
 * Static factories that build views in code instead of XML layouts. Most text factories go through
 * tv, so the caller's text passes through I18n.tr and gets the regular font before bold or tabular
 * digits are layered on. button, pill and input add backgrounds from round or stroke. Every size
 * argument is in dp or sp and is converted using the current display metrics. bottomNote is the
 * one text factory that sets its text exactly as given.
 */
package top.dratemex.exchange;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 纯代码界面的工具箱：尺寸换算、文字、行列容器、圆角/描边背景、按钮、输入框、胶囊、分隔线、币种图标。
 * 文字类工厂（tv / tvBold / tvNum / button / input 提示 / pill / empty）都经 I18n.tr，调用方只写中文。
 */
public final class Ui {
    /**
     * Shared by every factory and created once, when the class loads.
     */
    public static final Typeface FONT = Typeface.create("sans-serif", Typeface.NORMAL);
    public static final Typeface FONT_BOLD = Typeface.create("sans-serif", Typeface.BOLD);

    /** 涨绿跌红，与各页面写死的颜色一致 */
    private static final int UP = 0xFF16C784, DOWN = 0xFFF6465D;

    private Ui() {}

    // ---------- 尺寸 ----------
    public static float dp(Context c, float v) { return v * c.getResources().getDisplayMetrics().density; }
    /** 四舍五入到整像素：0.5dp 的细线在低密度屏上也有 1px */
    public static int dpI(Context c, float v) { return (int) (dp(c, v) + 0.5f); }
    /**
     * Unlike dp, which applies only screen density, this also follows the user's font-scale
     * setting.
     */
    public static float sp(Context c, float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, c.getResources().getDisplayMetrics());
    }

    // ---------- 文字 ----------
    public static TextView tv(Context c, String s, float sp, int color) {
        TextView t = new TextView(c);
        // Translation happens here, so callers pass the Chinese source text and every wrapper
        // built on tv inherits it.
        t.setText(I18n.tr(c, s));
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setTypeface(FONT);
        return t;
    }
    public static TextView tvBold(Context c, String s, float sp, int color) {
        TextView t = tv(c, s, sp, color);
        t.setTypeface(FONT_BOLD);
        return t;
    }
    /** 数字：等宽数字，跳价时不抖 */
    public static TextView tvNum(Context c, String s, float sp, int color) {
        TextView t = tv(c, s, sp, color);
        // Turns on the OpenType tabular-figures feature, so every digit takes the same width.
        t.setFontFeatureSettings("tnum");
        return t;
    }
    /** 单行，超长尾部省略 */
    public static void ellipsize(TextView t) {
        t.setSingleLine(true);
        t.setMaxLines(1);
        t.setEllipsize(TextUtils.TruncateAt.END);
    }

    // ---------- 容器 ----------
    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        // Rows centre their children vertically, so texts of different sizes line up on their
        // middle.
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }
    public static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    // ---------- 背景 ----------
    public static Drawable round(int color, Context c, float radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(c, radiusDp));
        return g;
    }
    public static Drawable stroke(int fill, int strokeColor, Context c, float radiusDp, float widthDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(c, radiusDp));
        // The width is rounded to whole pixels but never below 1: a 0.5dp stroke at density 1
        // gives 0.5 + 0.5 = 1px, not 0.
        g.setStroke(Math.max(1, dpI(c, widthDp)), strokeColor);
        return g;
    }
    public static Drawable card(Context c, float radiusDp, int color) { return round(color, c, radiusDp); }
    /** 默认卡片：浅灰底 14dp 圆角 */
    public static Drawable card(Context c) { return card(c, 14, 0xFFF7F8FA); }
    public static Drawable circle(int color, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(color);
        return g;
    }

    // ---------- 颜色 ----------
    /** 换掉 alpha 通道（0..255） */
    public static int alpha(int color, int a) { return (color & 0x00FFFFFF) | ((a & 0xFF) << 24); }
    /**
     * Zero counts as up, so an unchanged value gets the up colour.
     */
    public static int upDown(double v) { return v >= 0 ? UP : DOWN; }

    // ---------- 控件 ----------
    public static TextView button(Context c, String s, int bg, int fg, float heightDp, float sp) {
        TextView b = tvBold(c, s, sp, fg);
        b.setGravity(Gravity.CENTER);
        // A minimum height rather than a fixed one lets larger text make the button taller.
        b.setMinHeight(dpI(c, heightDp));
        b.setPadding(dpI(c, 16), 0, dpI(c, 16), 0);
        b.setBackground(round(bg, c, 8));
        press(b);
        return b;
    }
    public static EditText input(Context c, String hint, float sp) {
        EditText e = new EditText(c);
        e.setHint(I18n.tr(c, hint));
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        e.setTextColor(0xFF11161C);
        e.setHintTextColor(0xFF8F98A3);
        e.setTypeface(FONT);
        e.setSingleLine(true);
        // Plain text by default; callers such as the alert price field override this afterwards
        // with setInputType.
        e.setInputType(InputType.TYPE_CLASS_TEXT);
        e.setGravity(Gravity.CENTER_VERTICAL);
        e.setBackground(stroke(0xFFEFF1F4, 0x0A000000, c, 10, 0.5f));
        e.setPadding(dpI(c, 12), dpI(c, 10), dpI(c, 12), dpI(c, 10));
        return e;
    }
    public static TextView pill(Context c, String s, int fg, int bg, float sp, int padVdp, int padHdp) {
        TextView p = tv(c, s, sp, fg);
        p.setGravity(Gravity.CENTER);
        p.setPadding(dpI(c, padHdp), dpI(c, padVdp), dpI(c, padHdp), dpI(c, padVdp));
        // A 999dp radius is far beyond any pill's height, so both ends come out fully rounded.
        p.setBackground(round(bg, c, 999));
        return p;
    }
    /** 列表空态 / 加载中 / 失败提示 */
    public static View empty(Context c, String s) {
        TextView t = tv(c, s, 12, 0xFF8F98A3);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dpI(c, 16), dpI(c, 28), dpI(c, 16), dpI(c, 28));
        return t;
    }
    /** 页面底部的风险提示小字（调用方已按语言给出文案） */
    public static View bottomNote(Context c, String s) {
        TextView t = new TextView(c);
        // Set directly without I18n.tr, so the text appears exactly as the caller passed it.
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        t.setTextColor(0xFF8F98A3);
        t.setTypeface(FONT);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dpI(c, 24), dpI(c, 16), dpI(c, 24), dpI(c, 24));
        return t;
    }

    // ---------- 间距与分隔 ----------
    public static View hSpace(Context c, float w) {
        View v = new View(c);
        // The height is a token 1px; inside a horizontal row only the width matters.
        v.setLayoutParams(new LinearLayout.LayoutParams(dpI(c, w), 1));
        return v;
    }
    public static View vSpace(Context c, float h) {
        View v = new View(c);
        // The width is a token 1px; inside a vertical column only the height matters.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dpI(c, h)));
        return v;
    }
    /** 卡片内行间细线，左侧与行文字对齐 */
    public static View hairline(Context c) {
        View v = new View(c);
        v.setBackgroundColor(0x0F000000);
        // 0.5dp goes through dpI, so the line is at least 1px tall on any density.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dpI(c, 0.5f));
        lp.leftMargin = dpI(c, 16);
        v.setLayoutParams(lp);
        return v;
    }
    /** 通栏分隔线 */
    public static View divider(Context c) {
        View v = new View(c);
        v.setBackgroundColor(0x14000000);
        v.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dpI(c, 0.5f)));
        return v;
    }

    // ---------- 图形 ----------
    /** 朝右的 › 箭头，调用方可旋转 */
    public static View chevron(Context c, int color, float sizeDp) {
        View v = new View(c) {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path path = new Path();
            @Override protected void onDraw(Canvas cv) {
                // Sizes come from the smaller side so the glyph stays in proportion in a
                // non-square view. For a 20px square, a is 4.4px, the stroke is 2.8px, and the tip
                // sits 3.96px right of centre.
                float w = getWidth(), h = getHeight(), s = Math.min(w, h);
                p.setColor(color);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Math.max(1f, s * 0.14f));
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeJoin(Paint.Join.ROUND);
                float cx = w / 2f, cy = h / 2f, a = s * 0.22f;
                path.reset();
                path.moveTo(cx - a * 0.6f, cy - a * 1.5f);
                path.lineTo(cx + a * 0.9f, cy);
                path.lineTo(cx - a * 0.6f, cy + a * 1.5f);
                cv.drawPath(path, p);
            }
        };
        v.setLayoutParams(new LinearLayout.LayoutParams(dpI(c, sizeDp), dpI(c, sizeDp)));
        return v;
    }

    /** 币种图标：内置的几枚用 coin_xxx，其他币用灰圆 + 首字母 */
    public static View coinBadge(Context c, String asset, float sizeDp) {
        // Null becomes an empty string, which the fallback branch shows as a question mark.
        String a = asset == null ? "" : asset.toUpperCase();
        int res;
        switch (a) {
            case "BTC": res = R.drawable.coin_btc; break;
            case "ETH": res = R.drawable.coin_eth; break;
            case "BNB": res = R.drawable.coin_bnb; break;
            case "SOL": res = R.drawable.coin_sol; break;
            case "TRX": res = R.drawable.coin_trx; break;
            case "USDT": res = R.drawable.coin_usdt; break;
            case "DOGE": res = R.drawable.coin_doge; break;
            // 0 means there is no bundled drawable; the branch below checks for that value.
            default: res = 0;
        }
        int size = dpI(c, sizeDp);
        View v;
        if (res != 0) {
            ImageView iv = new ImageView(c);
            iv.setImageResource(res);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            v = iv;
        } else {
            TextView t = new TextView(c);
            t.setText(a.isEmpty() ? "?" : a.substring(0, 1));
            // Letter size is 45% of the badge in pixels: a 24px badge gets 10.8px text.
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.45f);
            t.setTextColor(0xFF5D6673);
            t.setTypeface(FONT_BOLD);
            t.setGravity(Gravity.CENTER);
            // Dropping font padding keeps the extra space above and below the glyph out of the
            // centring.
            t.setIncludeFontPadding(false);
            t.setBackground(circle(0xFFE4E7EC, c));
            v = t;
        }
        v.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        return v;
    }

    // ---------- 交互 ----------
    /** 按下时在前景叠一层浅灰，不动原背景 */
    public static void press(View v) {
        StateListDrawable fg = new StateListDrawable();
        fg.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0x14000000));
        // A state list takes the first state that matches, so the catch-all empty state must come
        // after pressed.
        fg.addState(new int[0], new ColorDrawable(0));
        v.setForeground(fg);
    }
}
