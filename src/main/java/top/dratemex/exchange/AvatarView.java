/*
 * Draws a circular avatar. With a bitmap, a shader scales it to cover the view, centres it and
 * paints it as a circle; without one, it paints a grey disc with the app mark. Both cases finish
 * with a 1dp translucent ring. The mark is decoded lazily into a static field shared by all
 * instances, and a failed decode leaves it null and is retried on the next draw.
 */
package top.dratemex.exchange;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

// 头像视图：有 bitmap 则居中裁切圆形绘制，无则画圆底 + 标志；都加 1dp 描边。
public class AvatarView extends View {
    private static Bitmap sMark;
    private Bitmap bmp;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AvatarView(Context c) {
        super(c); paint.setFilterBitmap(true);
        ring.setStyle(Paint.Style.STROKE); ring.setStrokeWidth(Ui.dp(c, 1)); ring.setColor(0x1F000000);
    }

    /**
     * Setting null returns the view to the placeholder on the next draw.
     */
    public void setBitmap(Bitmap b) { bmp = b; invalidate(); }
    public Bitmap getBitmap() { return bmp; }

    @Override protected void onDraw(Canvas cv) {
        // The radius is half the shorter side, so the circle fits a non-square view.
        float w = getWidth(), h = getHeight(), r = Math.min(w, h) / 2f, cx = w / 2f, cy = h / 2f;
        if (bmp == null) {
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG); bg.setColor(0xFFEFF1F4);
            cv.drawCircle(cx, cy, r, bg);
            Bitmap mark = markBitmap(getContext());
            if (mark != null) {
                // The mark is 1.3r wide, with its height keeping the aspect ratio; for example,
                // r=20 and a 200×100 mark give 26×13.
                float s = r * 1.3f, mh = s * mark.getHeight() / mark.getWidth();
                cv.drawBitmap(mark, null, new RectF(cx - s / 2, cy - mh / 2, cx + s / 2, cy + mh / 2), paint);
            }
        } else {
            BitmapShader sh = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Uses the larger ratio so the image covers the circle. For example, a 48×48 view and
            // a 200×100 bitmap give sc=0.48, an image of 96×48, shifted −24 horizontally.
            float sc = Math.max(w / bmp.getWidth(), h / bmp.getHeight()); Matrix m = new Matrix();
            m.setScale(sc, sc);
            m.postTranslate((w - bmp.getWidth() * sc) / 2f, (h - bmp.getHeight() * sc) / 2f);
            // The shader is cleared so the shared paint draws the placeholder mark without the
            // image on later frames.
            sh.setLocalMatrix(m); paint.setShader(sh); cv.drawCircle(cx, cy, r, paint); paint.setShader(null);
        }
        cv.drawCircle(cx, cy, r, ring);
    }

    private static Bitmap markBitmap(Context c) {
        if (sMark == null) { try { sMark = BitmapFactory.decodeResource(c.getResources(), R.drawable.dratemex_mark); } catch (Throwable ig) { sMark = null; } }
        return sMark;
    }
}
