/*
 * Turns an image picked by Uri into a JPEG data-URI string, off the calling thread, and reports
 * the result or a user-facing error message through Consumer callbacks passed via Http.main. Each
 * public entry decodes with a coarse power-of-two subsample, rotates by the EXIF orientation,
 * scales the long edge down to a cap, flattens the image onto an opaque background and compresses
 * it. Intermediate bitmaps are recycled as soon as the next stage has produced a distinct copy.
 * The stream is opened three times (bounds, pixels, EXIF), so the Uri must be readable repeatedly.
 */
package top.dratemex.exchange;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.function.Consumer;

public final class ImageUtil {
    private ImageUtil() {}

    /** 头像用：长边压到 512，JPEG 82。 */
    private static final int MAX_EDGE = 512;
    private static final int QUALITY = 82;

    /**
     * Avatar variant with the fixed MAX_EDGE and QUALITY and a black background; exactly one of
     * the two callbacks is invoked.
     */
    public static void toAvatarBase64(Context ctx, Uri uri, Consumer<String> onSuccess, Consumer<String> onError) {
        // Decoding and compressing happen on a new plain thread per call, so callers must not
        // touch the result until a callback runs.
        new Thread(() -> {
            try {
                Bitmap src = decode(ctx, uri);
                if (src == null) {
                    Http.main(() -> onError.accept("这张图片读不出来，换一张试试"));
                    return;
                }
                int rot = readOrientation(ctx, uri);
                Bitmap oriented = rotate(src, rot);
                // rotate returns the same instance when no rotation is needed, so the source is
                // recycled only if a new bitmap replaced it.
                if (oriented != src) src.recycle();
                Bitmap scaled = scale(oriented);
                if (scaled != oriented) oriented.recycle();
                // 黑底铺满，透明像素变黑
                Bitmap out = Bitmap.createBitmap(scaled.getWidth(), scaled.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(out);
                c.drawColor(0xff000000);
                c.drawBitmap(scaled, 0f, 0f, null);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                out.compress(Bitmap.CompressFormat.JPEG, QUALITY, bos);
                // NO_WRAP keeps the Base64 body on one line, so the whole data URI is a single
                // unbroken string.
                String b64 = "data:image/jpeg;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
                out.recycle();
                scaled.recycle();
                Http.main(() -> onSuccess.accept(b64));
            } catch (OutOfMemoryError e) {
                Http.main(() -> onError.accept("图片太大，换一张小一点的"));
            } catch (Exception e) {
                Http.main(() -> onError.accept("图片处理失败，换一张试试"));
            }
        }).start();
    }

    /**
     * Same pipeline as the avatar path, but with a caller-chosen long-edge cap and JPEG quality
     * and a white background.
     */
    public static void toImageBase64(Context ctx, Uri uri, int maxEdge, int quality,
                              Consumer<String> onSuccess, Consumer<String> onError) {
        new Thread(() -> {
            try {
                Bitmap src = decode(ctx, uri);
                if (src == null) {
                    Http.main(() -> onError.accept("这张图片读不出来，换一张试试"));
                    return;
                }
                int rot = readOrientation(ctx, uri);
                Bitmap oriented = rotate(src, rot);
                if (oriented != src) src.recycle();
                Bitmap scaled = scale(oriented, maxEdge);
                if (scaled != oriented) oriented.recycle();
                Bitmap out = Bitmap.createBitmap(scaled.getWidth(), scaled.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(out);
                // JPEG has no alpha, so transparent pixels take this white fill instead of black.
                c.drawColor(0xffffffff);
                c.drawBitmap(scaled, 0f, 0f, null);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                out.compress(Bitmap.CompressFormat.JPEG, quality, bos);
                String b64 = "data:image/jpeg;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
                out.recycle();
                scaled.recycle();
                Http.main(() -> onSuccess.accept(b64));
            } catch (OutOfMemoryError e) {
                Http.main(() -> onError.accept("图片太大，换一张小一点的"));
            } catch (Exception e) {
                Http.main(() -> onError.accept("图片处理失败，换一张试试"));
            }
        }).start();
    }

    /**
     * Returns null when the bounds pass yields no positive size; the pixel decode itself may also
     * return null.
     */
    private static Bitmap decode(Context ctx, Uri uri) throws Exception {
        // 第一次只量边
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int w = bounds.outWidth, h = bounds.outHeight;
        if (w <= 0 || h <= 0) return null;
        // 粗略 sample size：长边压到 ~1600 再精修
        int sample = 1;
        // Example: a 4000-pixel long edge gives 4000/2 = 2000 > 1600, so sample becomes 2; then
        // 4000/4 = 1000 stops the loop and decodes at about 2000.
        int longEdge = Math.max(w, h);
        while (longEdge / (sample * 2) > 1600) sample *= 2;
        // The bounds pass consumed the first stream, so the pixel decode opens a fresh one.
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeStream(in, null, opts);
        }
    }

    /**
     * Maps EXIF rotation tags to degrees; any other tag, including the mirrored ones, or any read
     * failure yields 0.
     */
    private static int readOrientation(Context ctx, Uri uri) {
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            ExifInterface exif = new ExifInterface(in);
            int o = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (o) {
                case ExifInterface.ORIENTATION_ROTATE_90:  return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (Exception e) { return 0; }
    }

    private static Bitmap rotate(Bitmap src, int deg) {
        if (deg == 0) return src;
        Matrix m = new Matrix();
        m.postRotate(deg);
        // filter=true smooths the resampled pixels; width and height swap for 90 and 270.
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
    }

    private static Bitmap scale(Bitmap src) {
        return scale(src, MAX_EDGE);
    }

    private static Bitmap scale(Bitmap src, int cap) {
        int w = src.getWidth(), h = src.getHeight();
        int longEdge = Math.max(w, h);
        // Images already within the cap are returned unchanged, never enlarged.
        if (longEdge <= cap) return src;
        // Example: 2000x1500 with cap 512 gives k = 0.256 and a 512x384 result; Math.max keeps
        // each side at least 1.
        float k = cap / (float) longEdge;
        return Bitmap.createScaledBitmap(src,
            Math.max(1, Math.round(w * k)),
            Math.max(1, Math.round(h * k)),
            true);
    }
}
