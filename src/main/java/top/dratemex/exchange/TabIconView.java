/*
 * Draws one of five bottom-tab icons in onDraw, chosen by the type given to the constructor.
 * Coordinates are in units of one twenty-second of the view's smaller side. One shared Paint holds
 * the tint, and setColor changes it and invalidates. Each case sets the paint style it needs
 * before drawing, because a style left by an earlier draw persists.
 */
package top.dratemex.exchange;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/** 底部 tab 的矢量图标（行情 / 交易 / P2P / 资产 / 我）。默认中性灰，可通过 setColor 着色。 */
public class TabIconView extends View {
    public static final int MARKET = 0, TRADE = 1, P2P = 2, ASSETS = 3, ME = 4;
    private final int type;
    /**
     * Reused for every shape; its colour is the tint, while style and stroke width are changed per
     * case.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF tmp = new RectF();

    public TabIconView(Context ctx, int type) {
        super(ctx);
        this.type = type;
        p.setStyle(Paint.Style.FILL);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(0xFF8F98A3);
    }

    public void setColor(int c) {
        p.setColor(c);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        float w = getWidth(), h = getHeight();
        // On a 44 × 44 px view u is 2, so 11 units lands at 22 px, the centre.
        float u = Math.min(w, h) / 22f;       // 按 22 单位栅格缩放
        // With h = 44 and u = 2 the baseline is 36 px; the three market bars rise 7, 11.5 and 16
        // units from it.
        float cy = h - 4f * u;                 // 内容贴底的基线
        switch (type) {
            case MARKET: {
                p.setStyle(Paint.Style.FILL);
                float bu = 1.2f * u, baseY = cy;
                c.drawRoundRect(2.8f * u, baseY - 7f * u, 7.2f * u, baseY, bu, bu, p);
                c.drawRoundRect(8.4f * u, baseY - 11.5f * u, 12.8f * u, baseY, bu, bu, p);
                c.drawRoundRect(14f * u, baseY - 16f * u, 18.4f * u, baseY, bu, bu, p);
                break;
            }
            case TRADE: {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.4f * u);
                Path pa = new Path();
                // The start point uses h instead of a unit value, so on a non-square view the
                // first leg stretches with the height.
                pa.moveTo(3.4f * u, h - 5f * u);
                pa.lineTo(8.2f * u, 9.4f * u);
                pa.lineTo(12.2f * u, 13.0f * u);
                pa.lineTo(18.2f * u, 5.6f * u);
                c.drawPath(pa, p);
                p.setStyle(Paint.Style.FILL);
                c.drawCircle(18.4f * u, 5.4f * u, 2f * u, p);
                break;
            }
            case P2P: {
                // 上下双向箭头
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.2f * u);
                c.drawLine(7.6f * u, 16.6f * u, 7.6f * u, 6.4f * u, p);
                c.drawLine(14.4f * u, 5.4f * u, 14.4f * u, 15.6f * u, p);
                p.setStyle(Paint.Style.FILL);
                Path pa = new Path();
                pa.moveTo(4.6f * u, 9.4f * u);
                pa.lineTo(7.6f * u, 5.2f * u);
                pa.lineTo(10.6f * u, 9.4f * u);
                pa.close();
                c.drawPath(pa, p);
                Path pb = new Path();
                pb.moveTo(11.4f * u, 12.6f * u);
                pb.lineTo(14.4f * u, 16.8f * u);
                pb.lineTo(17.4f * u, 12.6f * u);
                pb.close();
                c.drawPath(pb, p);
                break;
            }
            case ASSETS: {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.2f * u);
                RectF r = tmp;
                // The bottom edge follows h, so the rectangle grows with the view's height.
                r.set(2.8f * u, 5.6f * u, 19.2f * u, h - 4.6f * u);
                c.drawRoundRect(r, 2.6f * u, 2.6f * u, p);
                c.drawLine(2.8f * u, 9.6f * u, 19.2f * u, 9.6f * u, p);
                p.setStyle(Paint.Style.FILL);
                c.drawCircle(15.4f * u, 13.4f * u, 1.7f * u, p);
                break;
            }
            // Any unrecognised type value falls through to the user icon.
            case ME:
            default: {
                // 用户：头部圆 + 肩部弧
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.2f * u);
                float hr = 3.6f * u;
                c.drawCircle(11f * u, 7.6f * u, hr, p);
                Path shoulder = new Path();
                // Starting at 180° and sweeping 180° draws only the oval's upper half, from 12.4u
                // down to its vertical centre; on a 22-unit-high view that centre is (12.4 + 29) /
                // 2 = 20.7 units.
                shoulder.addArc(new RectF(hr, 12.4f * u, 18.4f * u, h + 7f * u), 180, 180);
                c.drawPath(shoulder, p);
                break;
            }
        }
    }
}
