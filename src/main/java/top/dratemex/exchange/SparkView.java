/*
 * Draws a small line chart of a list of long values with no axes. setData keeps its own copy of
 * the values and picks green or red by comparing the last value with the first. onDraw spreads the
 * points evenly across the width and scales them between their minimum and maximum into the
 * height. It then fills the area under the line with a vertical fade of the same colour.
 */
package top.dratemex.exchange;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** 行情迷你走势线（无坐标轴）；涨绿跌红。 */
public class SparkView extends View {

    private final List<Long> pts = new ArrayList<>();
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = 0xFF5D6673;

    public SparkView(Context c) {
        super(c);
        line.setStrokeWidth(Ui.dp(c, 1.2f));
        line.setStyle(Paint.Style.STROKE);
        fill.setStyle(Paint.Style.FILL);
    }

    public void setData(List<Long> p) {
        pts.clear();
        if (p != null) pts.addAll(p);
        if (!pts.isEmpty()) {
            // A series that ends equal to where it started counts as rising and is drawn green.
            boolean up = pts.get(pts.size() - 1) >= pts.get(0);
            color = up ? 0xFF16C784 : 0xFFF6465D;
            line.setColor(color);
        }
        invalidate();
    }

    /**
     * A later setData with data replaces this colour.
     */
    public void setColor(int c) { color = c; line.setColor(c); invalidate(); }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        int n = pts.size();
        // With fewer than two points there is no line to draw, and the n - 1 divisor below stays
        // nonzero.
        if (n < 2) return;
        float w = getWidth(), h = getHeight();
        long lo = Long.MAX_VALUE, hi = Long.MIN_VALUE;
        for (long v : pts) { if (v < lo) lo = v; if (v > hi) hi = v; }
        // The floor stops a division by zero on a flat series, which is then drawn along the top
        // padding.
        double range = Math.max(1e-9, hi - lo);
        float pad = Ui.dp(getContext(), 2);
        Path linePath = new Path();
        for (int i = 0; i < n; i++) {
            float x = i * (w / (n - 1));
            // Higher values sit nearer the top: for values 100, 150, 200 with h=100 and pad=2, y
            // is 98, 50 and 2.
            float y = (float) ((hi - pts.get(i)) / range) * (h - pad * 2) + pad;
            if (i == 0) linePath.moveTo(x, y); else linePath.lineTo(x, y);
        }
        c.drawPath(linePath, line);
        // 半透明填充
        Path fp = new Path(linePath);
        // Closing the path along the bottom edge turns the line into a fillable area.
        fp.lineTo(w, h);
        fp.lineTo(0, h);
        fill.setShader(new android.graphics.LinearGradient(0, 0, 0, h,
                Ui.alpha(color, 40), Ui.alpha(color, 0), android.graphics.Shader.TileMode.CLAMP));
        c.drawPath(fp, fill);
        // The shader is cleared after drawing, and a new gradient is built on the next draw.
        fill.setShader(null);
    }
}
