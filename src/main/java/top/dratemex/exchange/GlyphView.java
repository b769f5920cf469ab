/*
 * A custom View that draws one of eight small icons, chosen by the type passed at construction,
 * with one Paint in the given color. onDraw derives a unit u from the view's shorter side and
 * places every point on a 22-by-22 unit grid anchored at the top-left corner. The shared Paint
 * switches between stroke and fill as each shape needs.
 */
package top.dratemex.exchange;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/** 圆形按钮线条图标：按 type 画不同图形，坐标按 22 单位画布计算。 */
public class GlyphView extends View {
    /**
     * Any type other than 0 to 6, SETTINGS included, falls through to the default branch and draws
     * the sliders.
     */
    public static final int DEPOSIT = 0, WITHDRAW = 1, CONVERT = 2,
            YIELD = 3, INVITE = 4, CAMPAIGN = 5, SUPPORT = 6, SETTINGS = 7;

    private final int type, color;
    /**
     * Reused for every shape, so each case sets its own style before it draws.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GlyphView(Context context, int type, int color) {
        super(context);
        this.type = type;
        this.color = color;
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        // A 44 px square view gives u = 2 and a 4 px stroke. The grid is not centred, so in a
        // non-square view the icon sits in the top-left square.
        float u = Math.min(getWidth(), getHeight()) / 22f; // 20 单位画布 + 1 单位边距
        // Set on every draw because the settings case narrows the width and u changes with the
        // view size.
        paint.setStrokeWidth(2 * u);
        switch (type) {
            case DEPOSIT: { // ↓ 充值：竖线 + 下三角（对称落在画布中心）
                paint.setStyle(Paint.Style.STROKE);
                // The line stops at 15, inside the triangle that spans 12.6 to 18.6, so its round
                // cap is hidden under the fill.
                c.drawLine(11 * u, 3.4f * u, 11 * u, 15 * u, paint);
                paint.setStyle(Paint.Style.FILL);
                Path arr = new Path();
                arr.moveTo(6.6f * u, 12.6f * u);
                arr.lineTo(15.4f * u, 12.6f * u);
                arr.lineTo(11 * u, 18.6f * u);
                arr.close();
                c.drawPath(arr, paint);
                break;
            }
            case WITHDRAW: { // ↑ 提现：上三角 + 竖线
                paint.setStyle(Paint.Style.FILL);
                Path arr = new Path();
                arr.moveTo(6.6f * u, 9.4f * u);
                arr.lineTo(15.4f * u, 9.4f * u);
                arr.lineTo(11 * u, 3.4f * u);
                arr.close();
                c.drawPath(arr, paint);
                paint.setStyle(Paint.Style.STROKE);
                // The shaft starts at 7.4, two units inside the triangle that spans 3.4 to 9.4, so
                // head and shaft join without a gap.
                c.drawLine(11 * u, 7.4f * u, 11 * u, 18.6f * u, paint);
                break;
            }
            case CONVERT: { // ⇄ 兑换：两道横线 + 两个实心箭头
                paint.setStyle(Paint.Style.STROKE);
                c.drawLine(3.4f * u, 7.6f * u, 16 * u, 7.6f * u, paint);
                c.drawLine(6 * u, 14.4f * u, 18.6f * u, 14.4f * u, paint);
                paint.setStyle(Paint.Style.FILL);
                Path head = new Path();
                // Each head starts where its line ends, at x 16 and x 6, and its tip points
                // outward to 20.4 or 1.6.
                head.moveTo(16 * u, 4.6f * u);
                head.lineTo(20.4f * u, 7.6f * u);
                head.lineTo(16 * u, 10.6f * u);
                head.close();
                c.drawPath(head, paint);
                Path head2 = new Path();
                head2.moveTo(6 * u, 11.4f * u);
                head2.lineTo(1.6f * u, 14.4f * u);
                head2.lineTo(6 * u, 17.4f * u);
                head2.close();
                c.drawPath(head2, paint);
                break;
            }
            case YIELD: { // 📈 理财：折线 + 终点圆点
                paint.setStyle(Paint.Style.STROKE);
                c.drawLine(3.6f * u, 18.4f * u, 18.4f * u, 18.4f * u, paint);
                Path trend = new Path();
                trend.moveTo(4.6f * u, 14.6f * u);
                trend.lineTo(9.4f * u, 9.4f * u);
                trend.lineTo(13.4f * u, 12.4f * u);
                trend.lineTo(18.4f * u, 5.6f * u);
                c.drawPath(trend, paint);
                paint.setStyle(Paint.Style.FILL);
                c.drawCircle(18.4f * u, 5.6f * u, 1.9f * u, paint);
                break;
            }
            case INVITE: { // 👥 邀请：人头 + 肩
                paint.setStyle(Paint.Style.STROKE);
                c.drawCircle(9.4f * u, 7.4f * u, 3.3f * u, paint);
                Path shoulders = new Path();
                float L = 3.4f * u, R = 15.4f * u, T = 12.2f * u, B = 26 * u;
                // This is the top half of an oval whose vertical centre is (12.2+26)/2 = 19.1. The
                // 180 to 360 degree arc rises from y 19.1 to 12.2, so it stays inside the grid
                // even though B is 26.
                shoulders.addArc(new RectF(L, T, R, B), 180, 180);
                c.drawPath(shoulders, paint);
                paint.setStyle(Paint.Style.FILL);
                // Both bars are 1.6 units thick and centred on (17.9, 10.4).
                c.drawRect(15.4f * u, 9.6f * u, 20.4f * u, 11.2f * u, paint); // 加号横
                c.drawRect(17.1f * u, 7.9f * u, 18.7f * u, 12.9f * u, paint); // 加号竖
                break;
            }
            case CAMPAIGN: { // ✦ 活动：五角星
                paint.setStyle(Paint.Style.FILL);
                Path star = new Path();
                float cx = 11 * u, cy = 11.2f * u, outer = 8.2f * u, inner = 3.6f * u;
                // Ten vertices sit 36 degrees apart, starting straight up at -90. Even indices use
                // the outer radius and odd ones the inner, so i=0 is the top tip at y 11.2-8.2 =
                // 3.
                for (int i = 0; i < 10; i++) {
                    double a = Math.toRadians(-90 + i * 36);
                    float r = i % 2 == 0 ? outer : inner;
                    float x = cx + (float) Math.cos(a) * r, y = cy + (float) Math.sin(a) * r;
                    if (i == 0) star.moveTo(x, y); else star.lineTo(x, y);
                }
                star.close();
                c.drawPath(star, paint);
                break;
            }
            case SUPPORT: { // 💬 客服：对话气泡
                paint.setStyle(Paint.Style.STROKE);
                RectF bubble = new RectF(2.6f * u, 4.4f * u, 19.4f * u, 15.4f * u);
                c.drawRoundRect(bubble, 3.6f * u, 3.6f * u, paint);
                Path tail = new Path(); // 空心气泡尾巴
                // The closed tail's top edge lies on the bubble's bottom edge at y 15.4, from x
                // 7.4 to 11.6.
                tail.moveTo(7.4f * u, 15.4f * u);
                tail.lineTo(7.4f * u, 19.4f * u);
                tail.lineTo(11.6f * u, 15.4f * u);
                tail.close();
                c.drawPath(tail, paint);
                break;
            }
            default: // ⚙ 设置：滑块
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.9f * u);
                c.drawLine(3.2f * u, 6.4f * u, 18.8f * u, 6.4f * u, paint);
                c.drawLine(3.2f * u, 11 * u, 18.8f * u, 11 * u, paint);
                c.drawLine(3.2f * u, 15.6f * u, 18.8f * u, 15.6f * u, paint);
                paint.setStyle(Paint.Style.FILL);
                float kr = 2.5f * u; // 三道滑轨上的滑块圆点，落点错开
                // The knob radius of 2.5 is larger than half the 1.9 stroke, so each knob covers
                // its track.
                c.drawCircle(8 * u, 6.4f * u, kr, paint);
                c.drawCircle(14.4f * u, 11 * u, kr, paint);
                c.drawCircle(9.6f * u, 15.6f * u, kr, paint);
        }
    }
}
