/*
 * Draws a depth chart on a Canvas, with price on the horizontal axis and cumulative quantity on
 * the vertical axis. setData turns the bid and ask rows into one set of parallel arrays (price,
 * running total, side), stores the precision and mid price, and requests a redraw. onDraw scans
 * those arrays for the price range and the largest total, draws the grid, calls drawSide once per
 * side, then adds the mid line, axis labels and legend. The arrays are shared state that only
 * setData writes, and n marks how many entries are valid.
 */
package top.dratemex.exchange;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.json.JSONArray;

/**
 * 最小深度图（累计深度面积曲线）—— 手写 Canvas。横轴价格、纵轴累计量；
 * 竖线标中间价，买盘绿面、卖盘红面体现挂单支撑/压力的量级。
 */
public class DepthView extends View {

    /**
     * Cap on rows taken from each side, so the arrays, sized at twice this value, can hold both
     * sides with no bounds check.
     */
    private static final int MAX_LEVELS = 22;

    /**
     * Count of valid entries in px, cum and isBid. Bid entries come first, then ask entries.
     */
    private int n = 0;
    private int prec = 2, amountPrec = 5;
    private double[] px = new double[MAX_LEVELS * 2];
    private double[] cum = new double[MAX_LEVELS * 2];
    private boolean[] isBid = new boolean[MAX_LEVELS * 2];
    private long midPrice = 0;

    private final Paint pGrid = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pAxis = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pBidFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pAskFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pBidLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pAskLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pMid = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DepthView(Context ctx) {
        super(ctx);
        setBackgroundColor(Color.WHITE);
        pGrid.setColor(0x12000000);
        pGrid.setStrokeWidth(Ui.dp(ctx, 0.5f));
        pAxis.setColor(-7366493);
        pAxis.setTextSize(Ui.sp(ctx, 9.5f));
        pBidFill.setColor(Ui.alpha(-15284348, 46));
        pBidFill.setStyle(Paint.Style.FILL);
        pAskFill.setColor(Ui.alpha(-637347, 46));
        pAskFill.setStyle(Paint.Style.FILL);
        pBidLine.setColor(-15284348);
        pBidLine.setStrokeWidth(Ui.dp(ctx, 1.2f));
        pBidLine.setStyle(Paint.Style.STROKE);
        pAskLine.setColor(-637347);
        pAskLine.setStrokeWidth(Ui.dp(ctx, 1.2f));
        pAskLine.setStyle(Paint.Style.STROKE);
        pBidLine.setTextSize(pAxis.getTextSize());
        pAskLine.setTextSize(pAxis.getTextSize());
        pMid.setColor(-10656141);
        pMid.setStrokeWidth(Ui.dp(ctx, 0.9f));
        pMid.setStyle(Paint.Style.STROKE);
        pMid.setPathEffect(new DashPathEffect(new float[]{Ui.dp(ctx, 3), Ui.dp(ctx, 3)}, 0));
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /** bids/asks 为 [[p,q],...]；prec 价格小数；amountPrec 数量小数；mid 中间价。 */
    public void setData(JSONArray bids, JSONArray asks, int prec, int amountPrec, long mid) {
        // A precision of zero or less falls back to the default, so zero itself can never be
        // stored.
        this.prec = prec > 0 ? prec : 2;
        this.amountPrec = amountPrec > 0 ? amountPrec : 5;
        this.midPrice = mid;
        // Resets the count so the arrays are overwritten from index 0. Leftover values past n are
        // never read.
        n = 0;
        double bidCum = 0;
        int bc = Math.min(MAX_LEVELS, bids == null ? 0 : bids.length());
        for (int i = 0; i < bc; i++) {
            JSONArray row = bids.optJSONArray(i);
            // A row that is not an array is skipped, but it still counts toward the MAX_LEVELS
            // cap.
            if (row == null) continue;
            // Quantities accumulate in row order, so each point holds the total of itself and
            // every earlier row on that side. For example, quantities 2, 3 and 5 give totals 2, 5
            // and 10. A missing quantity adds 0.
            bidCum += row.optDouble(1, 0.0);
            px[n] = row.optDouble(0, 0.0);
            cum[n] = bidCum;
            isBid[n] = true;
            n++;
        }
        // The ask total starts again from zero, so each side's curve rises independently.
        double askCum = 0;
        int ac = Math.min(MAX_LEVELS, asks == null ? 0 : asks.length());
        for (int i = 0; i < ac; i++) {
            JSONArray row = asks.optJSONArray(i);
            if (row == null) continue;
            askCum += row.optDouble(1, 0.0);
            px[n] = row.optDouble(0, 0.0);
            cum[n] = askCum;
            isBid[n] = false;
            n++;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas cv) {
        super.onDraw(cv);
        float W = getWidth(), H = getHeight();
        if (n == 0 || W <= 0 || H <= 0) {
            cv.drawText("暂无深度数据", 0, Ui.dp(getContext(), 14), pAxis);
            return;
        }
        Context ctx = getContext();
        // Inner padding around the plot. The right side is widest to leave room for the quantity
        // labels.
        float pl = Ui.dp(ctx, 6), pr = Ui.dp(ctx, 52), pt = Ui.dp(ctx, 14), pb = Ui.dp(ctx, 18);
        float w = W - pl - pr, h = H - pt - pb;

        // maxC starts at 1, so the division by maxC cannot be by zero even when every total is 0.
        double minP = Double.MAX_VALUE, maxP = -Double.MAX_VALUE, maxC = 1;
        for (int i = 0; i < n; i++) {
            minP = Math.min(minP, px[i]);
            maxP = Math.max(maxP, px[i]);
            maxC = Math.max(maxC, cum[i]);
        }
        // Forces a span of at least 1 so the x mapping never divides by zero. For example, a
        // single level at price 100 gives minP 100, maxP 101 and pspan 1.
        if (maxP - minP < 1) maxP = minP + 1;
        double pspan = maxP - minP;

        // Three horizontal grid lines, at the top, middle and bottom of the plot.
        for (int g = 0; g <= 2; g++) {
            float y = pt + h * g / 2f;
            cv.drawLine(pl, y, pl + w, y, pGrid);
        }
        drawSide(cv, true, pl, pt, w, h, minP, pspan, maxC);
        drawSide(cv, false, pl, pt, w, h, minP, pspan, maxC);
        if (midPrice > 0) {
            float x = pl + (float) ((midPrice - minP) / pspan) * w;
            cv.drawLine(x, pt, x, pt + h, pMid);
        }
        // 纵轴累计量 2 档
        pAxis.setTextAlign(Paint.Align.RIGHT);
        for (int g = 1; g <= 2; g++) {
            // Labels sit at 50% and 100% of maxC. The 50% label lands on the middle grid line, and
            // the extra 3 dp lowers the baseline to roughly centre the text on the line.
            double c = maxC * (g * 0.5);
            cv.drawText(Fmt.abbr(c / 1e8), W - Ui.dp(ctx, 4), pt + h * (1 - (float) (c / maxC)) + Ui.dp(ctx, 3), pAxis);
        }
        // 横轴两端价格
        pAxis.setTextAlign(Paint.Align.LEFT);
        cv.drawText(Fmt.price((long) minP, prec), pl, H - Ui.dp(ctx, 4), pAxis);
        pAxis.setTextAlign(Paint.Align.RIGHT);
        cv.drawText(Fmt.price((long) maxP, prec), pl + w, H - Ui.dp(ctx, 4), pAxis);
        // 图例
        pBidLine.setTextAlign(Paint.Align.LEFT);
        // The legend uses the curve paints so its colors match the sides, filled for the text.
        pBidLine.setStyle(Paint.Style.FILL);
        pAskLine.setStyle(Paint.Style.FILL);
        cv.drawText("买盘", pl, pt - Ui.dp(ctx, 4), pBidLine);
        pAskLine.setTextAlign(Paint.Align.RIGHT);
        cv.drawText("卖盘", pl + w, pt - Ui.dp(ctx, 4), pAskLine);
        // Restores the stroke style that drawSide needs for the curves on the next draw.
        pBidLine.setStyle(Paint.Style.STROKE);
        pAskLine.setStyle(Paint.Style.STROKE);
        // Puts the alignment back to LEFT, which the no-data message at the top of onDraw relies
        // on.
        pAxis.setTextAlign(Paint.Align.LEFT);
    }

    /** 画一侧累计深度面积曲线。 */
    private void drawSide(Canvas cv, boolean bid, float pl, float pt, float w, float h,
                          double minP, double pspan, double maxC) {
        // line traces the curve. fill is the same curve plus its base, so it can be closed into a
        // filled area.
        Path line = new Path(), fill = new Path();
        boolean empty = true;
        for (int i = 0; i < n; i++) {
            if (isBid[i] != bid) continue;
            // Points are joined in the order they were stored, not sorted by price, so each side's
            // row order decides the shape of the curve.
            float x = pl + (float) ((px[i] - minP) / pspan) * w;
            float y = pt + h - (float) (cum[i] / maxC) * h;
            if (empty) {
                line.moveTo(x, y);
                // The fill begins on the baseline under the first point and rises to it, so the
                // area has a vertical left or right edge there.
                fill.moveTo(x, pt + h);
                fill.lineTo(x, y);
                empty = false;
            } else {
                line.lineTo(x, y);
                fill.lineTo(x, y);
            }
        }
        if (empty) return;
        // 面积闭合到图区边（买盘到左边、卖盘到右边）
        fill.lineTo(bid ? pl : pl + w, pt + h);
        fill.close();
        cv.drawPath(fill, bid ? pBidFill : pAskFill);
        cv.drawPath(line, bid ? pBidLine : pAskLine);
    }
}
