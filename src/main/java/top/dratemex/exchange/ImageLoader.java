/*
 * Loads bitmaps by URL with a byte-limited in-memory LRU cache and delivers each result to the
 * consumer on the main thread through Http.main. An empty URL or a cache hit is answered without
 * any network access. A miss starts a new background thread that downloads through the shared Http
 * client, decodes at half size, caches only successful decodes and then posts the bitmap or null.
 */
package top.dratemex.exchange;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.util.function.Consumer;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 图片加载器：后台下载 + LruCache 内存缓存，不引入第三方库。
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    // 最多缓存约 12MB 位图
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Measuring entries in bytes makes the 12 MB limit a byte budget, so a 500x500
            // ARGB_8888 bitmap costs 1,000,000 of it.
            return value == null ? 0 : value.getByteCount();
        }
    };

    /** 缓存 key：url 本身（散列会撞，不同图片不能共用一项） */
    private static String keyOf(String url) {
        return url;
    }

    /**
     * 异步加载 url 指向的图片，完成后在主线程回调。
     * url 为空时回调 null。命中缓存时直接投递缓存结果到主线程。
     */
    public static void load(String url, Consumer<Bitmap> cb) {
        if (url == null || url.isEmpty()) {
            Http.main(() -> cb.accept(null));
            return;
        }
        String key = keyOf(url);
        Bitmap hit = CACHE.get(key);
        // A recycled bitmap counts as a miss and is downloaded again.
        if (hit != null && !hit.isRecycled()) {
            Http.main(() -> cb.accept(hit));
            return;
        }
        // 相对路径补全为站点根地址
        final String fullUrl = url.startsWith("http") ? url : Http.BASE + url;
        // Each miss starts its own thread, so two loads of the same uncached URL each download it.
        new Thread(() -> {
            Bitmap bmp = null;
            try {
                // A plain GET built without req, so it carries none of the token or device
                // headers.
                Request r = new Request.Builder().url(fullUrl).get().build();
                try (Response resp = Http.client().newCall(r).execute()) {
                    if (resp.isSuccessful() && resp.body() != null) {
                        byte[] bytes = resp.body().bytes();
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        // A sample size of 2 halves each dimension, so an 800x600 image decodes as
                        // 400x300, a quarter of the pixels.
                        opt.inSampleSize = 2; // 降采样一半，省内存
                        bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
                    }
                }
            } catch (Exception ignore) {
                // 下载失败回调 null
            }
            // Failed loads are not cached, so a later call for the same URL tries the download
            // again.
            if (bmp != null) CACHE.put(key, bmp);
            final Bitmap result = bmp;
            Http.main(() -> cb.accept(result));
        }).start();
    }
}
