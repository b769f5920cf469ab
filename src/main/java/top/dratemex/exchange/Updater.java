/*
 * Checks a version endpoint for a newer build, offers it in a full-screen card dialog, streams the
 * APK into a per-app update folder, checks its length and SHA-256, then hands it to the system
 * installer through ApkProvider. check sends the request and filters the answer: missing fields, a
 * version that isn't newer, or a non-https or foreign host all stop it before an UpdateDialog is
 * built. The dialog then runs the rest as a state machine of idle, downloading, ready and failed.
 * OkHttp callbacks run off the main thread, so every UI change is posted to MAIN. The checking
 * flag and the shared download client are the only state that outlives one dialog.
 */
package top.dratemex.exchange;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 应用内更新检查 + 下载 + 安装：
 *  - 接口 /api/app/version 返回的数据含 {versionCode, versionName, apkUrl, sha256, size, notes, force}
 *  - 下载到 app 外部私有 update 目录，完成后校验 size + SHA256，经 ApkProvider 拉起系统安装器
 *  - 自动检查的失败全部静默，不打扰用户
 */
public final class Updater {
    private static final String TAG = "DrateMex-UPDATE";
    private static final String API = "/api/app/version";
    /**
     * Together these give one fixed path per app, so each download replaces the previous package,
     * and the constructor's resume check can find a leftover one.
     */
    private static final String DIR = "update";
    private static final String FILE_NAME = "dratemex.apk";

    /**
     * Handler on the UI looper; OkHttp callbacks use it to hand every view change back to the main
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set before the request and cleared in both ok and err, so a second check started while one
     * is in flight is dropped without feedback.
     */
    private static volatile boolean checking = false;
    /** 专用于大包下载：无读超时（慢网也不中断），连接超时保留 */
    private static OkHttpClient dlClient;

    private Updater() {}

    // ================= 版本号工具 =================

    public static String selfVersionName(Context c) {
        // Gives "1.0" when the package has no versionName, and an empty string if the lookup
        // throws; check uses it only in the up-to-date toast.
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return pi.versionName == null ? "1.0" : pi.versionName;
        } catch (Exception e) { return ""; }
    }

    /**
     * Reads the installed version code. On P and later the long code is cast to int, so only its
     * low 32 bits are kept. A failed lookup gives 0, which makes any positive server code look
     * newer.
     */
    public static int selfVersionCode(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (int) pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) { return 0; }
    }

    // ================= 检查 =================

    /**
     * 检查更新。manual=true：用户主动检查，失败/无新版/解析错误都给出用户可见反馈；
     * manual=false：自动检查，全程静默，只在真的拿到高版本时弹窗。
     */
    public static void check(final Activity act, final boolean manual) {
        // A finishing activity can't host a toast or a dialog, so nothing is started.
        if (act == null || act.isFinishing()) return;
        if (checking) return;
        checking = true;
        Http.get(API, new Http.Cb() {
            @Override public void ok(Object dataObj) {
                // Cleared first so that a later check can run, whichever branch below returns.
                checking = false;
                // The activity may have finished while the request was in flight.
                if (act.isFinishing()) return;
                // A payload that isn't an object becomes an empty one, so every field takes its
                // default and the completeness check below rejects it.
                JSONObject d = dataObj instanceof JSONObject ? (JSONObject) dataObj : new JSONObject();
                int vc = d.optInt("versionCode", 0);
                String vn = d.optString("versionName", "");
                String url = d.optString("apkUrl", "");
                String sha = d.optString("sha256", "");
                long size = d.optLong("size", 0);
                String notes = d.optString("notes", "");
                boolean force = d.optBoolean("force", false);

                // Needs both a positive code and a URL; a payload carrying only versionName stops
                // here.
                if (vc <= 0 || url.isEmpty()) {
                    if (manual) toast(act, "版本信息不完整，请稍后再试");
                    return;
                }
                int cur = selfVersionCode(act);
                // Equal codes count as current: server 12 against installed 12 stops here, and
                // only 13 or higher reaches the dialog.
                if (vc <= cur) {
                    if (manual) toast(act, "已是最新版本 v" + selfVersionName(act));
                    return;
                }
                // 只信任本站直链：拒绝任何非 https / 非本站的地址（按下载所用的解析取主机名比对）
                HttpUrl hu = HttpUrl.parse(url);
                // hu is null for a string OkHttp can't parse, which leaves host empty so the host
                // test below fails.
                String host = hu == null ? "" : hu.host();
                // Both tests must pass. The host must equal the allowed name or end with a dot
                // followed by it, so a host that only ends in the same letters without the dot is
                // refused.
                if (!url.startsWith("https://")
                        || !(host.equals("downloads.example") || host.endsWith(".downloads.example"))) {
                    Log.w(TAG, "拒绝非本站更新地址: " + url);
                    if (manual) toast(act, "更新地址异常，已取消");
                    return;
                }
                showDialog(act, vn, vc, url, sha, size, notes, force);
            }

            @Override public void err(String code, String message, int status) {
                // Cleared before the manual test, so an automatic failure also frees the guard.
                checking = false;
                // 自动检查失败：全部静默，不弹提示
                if (!manual || act.isFinishing()) return;
                // Uses a fixed text when the server message is empty.
                toast(act, message.isEmpty() ? "检查更新失败" : message);
            }
        });
    }

    private static void toast(Context c, String s) {
        Toast.makeText(c, s, Toast.LENGTH_SHORT).show();
    }

    // ================= 弹窗（卡片样式） =================

    private static void showDialog(Activity act, String vn, int vc, String url, String sha,
                                   long size, String notes, boolean force) {
        new UpdateDialog(act, vn, url, sha, size, notes, force).show();
    }

    /** 更新弹窗：下载 → 安装 的状态机 */
    static final class UpdateDialog extends Dialog {
        /**
         * IDLE means nothing has started or the download was cancelled. DOWNLOADING lasts while
         * the call runs. READY means a verified file is at the final path. FAILED follows any
         * error. onPrimary treats IDLE and FAILED the same way.
         */
        private static final int ST_IDLE = 0, ST_DOWNLOADING = 1, ST_READY = 2, ST_FAILED = 3;

        private final Activity act;
        private final String url, sha;
        private final long size;
        private int state = ST_IDLE;
        /**
         * The running download; cancelDownload cancels it and sets it to null.
         */
        private Call call;
        private int lastPct = -1;
        /**
         * The verified package that install prefers; set on resume or after a successful download.
         */
        private File apkFile;
        /**
         * Remembers the previous focus so that onWindowFocusChanged can tell a return from another
         * screen apart from the dialog's first focus; starting at true stops that first focus from
         * counting as a return.
         */
        private boolean wasFocused = true;
        /**
         * doDownload or install, saved when install permission is missing; it runs once, when
         * focus comes back and permission is granted.
         */
        private Runnable pendingAfterGrant;

        private final TextView stateText, primary, secondary;
        private final ProgressBar bar;

        UpdateDialog(Activity ctx, String vn, String url, String sha, long size,
                     String notes, boolean force) {
            super(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
            this.act = ctx;
            this.url = url; this.sha = sha; this.size = size;
            Window w = getWindow();
            if (w != null) {
                // A transparent window background plus full-screen size lets root's dim overlay
                // cover the whole screen, with the card centred on it.
                w.setBackgroundDrawable(new ColorDrawable(0x00000000));
                WindowManager.LayoutParams lp = w.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                w.setAttributes(lp);
            }
            FrameLayout root = new FrameLayout(ctx);
            root.setBackgroundColor(0x66000000);
            LinearLayout card = Ui.col(ctx);
            card.setBackground(Ui.card(ctx, 14, 0xFFF7F8FA));
            card.setPadding(Ui.dpI(ctx, 20), Ui.dpI(ctx, 20), Ui.dpI(ctx, 20), Ui.dpI(ctx, 18));

            // 头部：标题 + 版本 + 关闭
            LinearLayout head = Ui.row(ctx);
            LinearLayout titleCol = Ui.col(ctx);
            titleCol.addView(Ui.tvBold(ctx, "发现新版本", 17, 0xFF11161C));
            LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            vp.topMargin = Ui.dpI(ctx, 5);
            // The size suffix is added only when size is positive; mb would return an empty string
            // otherwise.
            titleCol.addView(Ui.tv(ctx, "v" + vn + (size > 0 ? "  ·  " + mb(size) : ""), 12.5f, 0xFF5D6673), vp);
            head.addView(titleCol, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // A forced update gets no close button. With setCancelable(!force) as well, the two
            // buttons are the only way out.
            if (!force) {
                TextView x = Ui.tv(ctx, "×", 20, 0xFF5D6673);
                x.setGravity(Gravity.CENTER);
                x.setOnClickListener(v -> dismiss());
                head.addView(x, new LinearLayout.LayoutParams(Ui.dpI(ctx, 40), Ui.dpI(ctx, 40)));
            }
            card.addView(head);

            // 更新说明：高度受屏高限制，超出可滚动，并显示滑动提示
            if (!notes.isEmpty()) {
                TextView nb = Ui.tv(ctx, notes, 12.5f, 0xFF5D6673);
                nb.setLineSpacing(Ui.dp(ctx, 3), 1.0f);
                ScrollView sv = new ScrollView(ctx);
                sv.setFillViewport(false);
                sv.setClipToPadding(false);
                sv.setVerticalScrollBarEnabled(false);
                sv.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
                int pad = Ui.dpI(ctx, 20);
                sv.addView(nb, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                // 自适应高度：先按弹窗内容宽度测出说明文字真实高度
                android.util.DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
                // Screen width minus the card's 22dp side margins and its 20dp padding on each
                // side, floored at 1 pixel so the measure spec is never zero or negative.
                int textW = Math.max(1, dm.widthPixels - Ui.dpI(ctx, 22) * 2 - pad * 2);
                // AT_MOST width with UNSPECIFIED height makes the TextView report its full wrapped
                // height.
                nb.measure(View.MeasureSpec.makeMeasureSpec(textW, View.MeasureSpec.AT_MOST),
                           View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int textH = nb.getMeasuredHeight();
                // The cap is 34% of screen height, but no more than screen height minus 320dp and
                // never under 120dp. On a 2400 px screen, if 320dp is 960 px and 120dp is 360 px:
                // 816 vs 1440 gives 816, and 816 vs 360 keeps 816.
                int hMax = Math.max(Math.min(Math.round(dm.heightPixels * 0.34f),
                    dm.heightPixels - Ui.dpI(ctx, 320)), Ui.dpI(ctx, 120));
                // Notes shorter than the cap get exactly their own height, so they don't scroll.
                int scrollH = Math.min(textH, hMax);
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, scrollH);
                sp.topMargin = Ui.dpI(ctx, 14);
                card.addView(sv, sp);
                // The hint appears only when the notes were cut by the cap.
                if (textH > hMax) {
                    TextView tip = Ui.tv(ctx, "↕ 上下滑动可查看全部更新说明", 10.5f, 0xFF8F98A3);
                    tip.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tp.topMargin = Ui.dpI(ctx, 6);
                    card.addView(tip, tp);
                }
            }

            // 进度说明 + 进度条
            stateText = Ui.tv(ctx, "下载完成后会拉起系统安装，点「安装」即可覆盖升级。", 11.5f, 0xFF8F98A3);
            stateText.setLineSpacing(Ui.dp(ctx, 2), 1.0f);
            LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            sp2.topMargin = Ui.dpI(ctx, 12);
            card.addView(stateText, sp2);

            bar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(100);
            bar.setProgress(0);
            bar.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFF16C784));
            bar.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFFE4E7EC));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 3));
            bp.topMargin = Ui.dpI(ctx, 14);
            card.addView(bar, bp);
            // INVISIBLE rather than GONE keeps the bar's space, so the card doesn't change height
            // when the bar appears.
            bar.setVisibility(View.INVISIBLE);

            // 主按钮：下载 → 取消 → 安装
            primary = button("立即更新", 0xFF11161C, 0xFFFFFFFF, 46);
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 46));
            pp.topMargin = Ui.dpI(ctx, 18);
            card.addView(primary, pp);
            primary.setOnClickListener(v -> onPrimary());

            // 次按钮：强制更新时是「退出应用」，否则是「稍后再说」
            secondary = button(force ? "退出应用" : "稍后再说", 0xFFEFF1F4, 0xFF5D6673, 42);
            LinearLayout.LayoutParams spb = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dpI(ctx, 42));
            spb.topMargin = Ui.dpI(ctx, 10);
            card.addView(secondary, spb);
            // A running download is cancelled before closing. A forced update finishes the whole
            // activity instead of only closing the dialog.
            secondary.setOnClickListener(v -> {
                if (state == ST_DOWNLOADING) cancelDownload();
                if (force) ctx.finish(); else dismiss();
            });

            FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            cp.gravity = Gravity.CENTER;
            cp.leftMargin = Ui.dpI(ctx, 22); cp.rightMargin = Ui.dpI(ctx, 22);
            root.addView(card, cp);
            setContentView(root);
            // Back and outside touches close the dialog only for optional updates; the cancel
            // listener also stops a running download.
            setCancelable(!force);
            setOnCancelListener(d -> { if (state == ST_DOWNLOADING) cancelDownload(); });

            // 恢复：上次下载残留且与本版本的 sha256 相符时，直接进入"可安装"状态
            File existing = file();
            // Reuses a leftover file only when an expected hash is given and matches, so with an
            // empty sha nothing is reused. The whole file is hashed on the main thread while the
            // dialog is built.
            if (existing.exists() && existing.length() > 0 && !sha.isEmpty() && sha.equalsIgnoreCase(sha256(existing))) {
                this.apkFile = existing;
                state = ST_READY;
                stateText.setText("安装包已就绪，点「安装」完成升级。");
                primary.setText("安装");
            }
        }

        private TextView button(String text, int bgColor, int textColor, int h) {
            TextView b = Ui.tvBold(act, text, 15, textColor);
            b.setGravity(Gravity.CENTER);
            b.setBackground(Ui.round(bgColor, act, 8));
            return b;
        }

        /**
         * App-specific external storage, falling back to internal files when external storage is
         * unavailable and getExternalFilesDir returns null.
         */
        private File dir() {
            File d = act.getExternalFilesDir(null);
            if (d == null) d = act.getFilesDir();
            return new File(d, DIR);
        }

        private File file() { return new File(dir(), FILE_NAME); }

        // ---------- 按钮流程 ----------

        private void onPrimary() {
            // The same button cancels while downloading, installs when ready, and starts a
            // download from idle or failed.
            if (state == ST_DOWNLOADING) { cancelDownload(); return; }
            if (state == ST_READY) { install(); return; }
            startDownload();
        }

        /**
         * A negative pct leaves the bar untouched, so callers can change only the texts.
         */
        private void setBusyUI(String text, int pct, String btn) {
            stateText.setText(text);
            if (pct >= 0) { bar.setVisibility(View.VISIBLE); bar.setProgress(pct); }
            primary.setText(btn);
        }

        // ---------- 下载：直链 + 流式落盘 + size/SHA256 校验 ----------

        private void startDownload() {
            // Without permission, the download is saved for onWindowFocusChanged to run once the
            // user returns from settings.
            if (!canInstall()) {
                pendingAfterGrant = this::doDownload;
                stateText.setText("请在上方开关里打开「允许来自此来源的应用」，返回后会自动开始下载。");
                bar.setVisibility(View.INVISIBLE);
                primary.setText("去授权");
                openInstallSettings();
                return;
            }
            doDownload();
        }

        /**
         * Below O there is no per-app permission to ask for, so it is always true; a throwing
         * query is also treated as allowed.
         */
        private boolean canInstall() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    return act.getPackageManager().canRequestPackageInstalls();
                } catch (Exception e) {
                    return true;
                }
            }
            return true;
        }

        /**
         * Opens the per-app unknown-sources screen. NEW_TASK is added to the intent, and a toast
         * is shown if the screen can't be opened.
         */
        private void openInstallSettings() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    Intent in = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                        Uri.parse("package:" + act.getPackageName()));
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    act.startActivity(in);
                    return;
                } catch (Exception e) {
                    // 打不开设置页时退回到下方的文字提示
                }
            }
            toast(act, "请在系统设置中允许安装未知来源应用");
        }

        private void doDownload() {
            // Built lazily from the shared Http client and reused by every dialog. A read timeout
            // of 0 means no read timeout in OkHttp, so slow large downloads aren't cut off.
            if (dlClient == null) {
                dlClient = Http.client().newBuilder()
                    .readTimeout(0, java.util.concurrent.TimeUnit.MILLISECONDS)
                    .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                    .build();
            }
            state = ST_DOWNLOADING;
            lastPct = -1;
            setBusyUI("正在下载… 0%", 0, "取消");
            bar.setVisibility(View.VISIBLE);

            // Bytes go to a .part file and are moved onto dest only after the checks, so dest only
            // ever holds a verified package.
            final File dest = file();
            final File part = new File(dir(), FILE_NAME + ".part");
            File parent = dir();
            if (!parent.exists() && !parent.mkdirs()) {
                fail("无法创建下载目录");
                return;
            }
            Request.Builder rb = new Request.Builder().url(url);
            String t = Store.token();
            // The bearer token is sent only when Store holds one.
            if (!t.isEmpty()) rb.header("Authorization", "Bearer " + t);
            call = dlClient.newCall(rb.build());
            call.enqueue(new Callback() {
                @Override public void onFailure(Call c, IOException e) {
                    // A cancelled call also lands in onFailure, so it is reported as a cancel
                    // instead of an error.
                    if (c.isCanceled()) { MAIN.post(() -> resetIdle("已取消下载")); return; }
                    Log.w(TAG, "下载失败: " + e);
                    MAIN.post(() -> fail("下载失败，请检查网络后重试"));
                }
                @Override public void onResponse(Call c, Response resp) {
                    if (resp.code() != 200 || resp.body() == null) {
                        MAIN.post(() -> fail("服务器返回 " + resp.code()));
                        return;
                    }
                    // Uses Content-Length when positive, otherwise the size from the version
                    // answer; when both are 0 no percentage can be shown.
                    long total = resp.body().contentLength() > 0 ? resp.body().contentLength() : size;
                    long got = 0;
                    try (java.io.InputStream is = resp.body().byteStream();
                         java.io.FileOutputStream fos = new java.io.FileOutputStream(part)) {
                        byte[] buf = new byte[8192];
                        int n;
                        int shownPct = -1;
                        // read returns -1 at end of stream. Cancellation is checked before each
                        // write, so a cancel stops writing within one 8 KB buffer.
                        while ((n = is.read(buf)) > 0) {
                            if (c.isCanceled()) break;
                            fos.write(buf, 0, n);
                            got += n;
                            // Capped at 100 in case the body is longer than the expected total.
                            int pct = total > 0 ? (int) Math.min(100, got * 100 / total) : -1;
                            // Posts only when pct/3 changes. Java division truncates, so the start
                            // value -1 shares bucket 0 with 0..2. Updates go out at 3, 6, 9 … 99,
                            // and 100 shares bucket 33 with 99; the ready step shows 100 later.
                            if (pct >= 0 && pct != shownPct && (pct / 3) != (shownPct / 3)) {
                                // The state test drops progress updates that arrive after a cancel
                                // or failure has already changed the UI.
                                MAIN.post(() -> {
                                    if (state == ST_DOWNLOADING) setBusyUI("正在下载… " + pct + "%", pct, "取消");
                                });
                                shownPct = pct;
                            }
                        }
                        fos.flush();
                    } catch (IOException ioe) {
                        // Cancelling makes the stream throw, so the partial file is removed first
                        // and the cause is then told apart.
                        part.delete();
                        // 取消会让读流抛错：按取消处理
                        if (c.isCanceled()) { MAIN.post(() -> resetIdle("已取消下载")); return; }
                        MAIN.post(() -> fail("写入失败，请重试"));
                        return;
                    }
                    // Reached when the loop broke on a cancel.
                    if (c.isCanceled()) {
                        part.delete();
                        MAIN.post(() -> resetIdle("已取消下载"));
                        return;
                    }
                    // A body shorter than the known total is rejected; with an unknown total this
                    // check is skipped.
                    if (total > 0 && got < total) {
                        part.delete();
                        MAIN.post(() -> fail("下载不完整，请重试"));
                        return;
                    }
                    // 校验
                    final String actualSha = sha256(part);
                    final long gotF = got;
                    MAIN.post(() -> {
                        // Rejects only when an expected hash was given, a hash could be computed,
                        // and the two differ ignoring case.
                        if (!sha.isEmpty() && actualSha != null && !sha.equalsIgnoreCase(actualSha)) {
                            part.delete();
                            Log.w(TAG, "SHA256 不匹配 expected=" + sha + " got=" + actualSha);
                            fail("安装包校验失败，已丢弃，请重试");
                            return;
                        }
                        // Removes the old package so the rename lands on a free path.
                        if (dest.exists()) dest.delete();
                        if (!part.renameTo(dest)) {
                            fail("安装包保存失败");
                            return;
                        }
                        apkFile = dest;
                        state = ST_READY;
                        setBusyUI("下载完成 · " + mb(gotF) + "，点「安装」完成升级", 100, "安装");
                    });
                }
            });
        }

        private void cancelDownload() {
            // Setting call to null makes later cancels, such as the one in dismiss, do nothing.
            if (call != null) { call.cancel(); call = null; }
        }

        /**
         * Used for cancels: back to IDLE with a retry label, so the primary button starts a fresh
         * download.
         */
        private void resetIdle(String msg) {
            state = ST_IDLE;
            bar.setVisibility(View.INVISIBLE);
            primary.setText("重试");
            stateText.setText(msg);
            primary.setOnClickListener(v -> onPrimary());
        }

        /**
         * FAILED behaves like IDLE in onPrimary; only the label differs.
         */
        private void fail(String msg) {
            state = ST_FAILED;
            bar.setVisibility(View.INVISIBLE);
            stateText.setText(msg);
            primary.setText("重新下载");
            primary.setOnClickListener(v -> onPrimary());
        }

        // ---------- 安装 ----------

        private void install() {
            // Uses the file of the verified download or resume, or the fixed path if neither set
            // it.
            File f = apkFile != null ? apkFile : file();
            if (!f.exists()) { fail("安装包不存在，请重新下载"); return; }
            // Permission may have been revoked since the download, so it is checked again and
            // install is saved to rerun when the user returns.
            if (!canInstall()) {
                pendingAfterGrant = this::install;
                stateText.setText("请在上方开关里打开「允许来自此来源的应用」，返回后会自动拉起安装。");
                primary.setText("去授权");
                openInstallSettings();
                return;
            }
            try {
                // The installer gets a content URI from ApkProvider plus a read grant, not a raw
                // file path.
                Uri uri = ApkProvider.uriFor(act, FILE_NAME);
                Intent in = new Intent(Intent.ACTION_VIEW);
                in.setDataAndType(uri, "application/vnd.android.package-archive");
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                act.startActivity(in);
                stateText.setText("已交给系统安装器，按提示点「安装」即可覆盖升级。");
            } catch (Exception e) {
                Log.w(TAG, "拉起安装器失败: " + e);
                fail("无法拉起系统安装器：" + e.getMessage());
            }
        }

        @Override public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            // Acts only on focus coming back after a loss, such as returning from the settings
            // screen, and only while an action is waiting.
            if (hasFocus && !wasFocused && pendingAfterGrant != null) {
                if (canInstall()) {
                    Runnable r = pendingAfterGrant;
                    pendingAfterGrant = null;
                    stateText.setText("已获得安装权限，继续。");
                    primary.setText("立即更新");
                    primary.setOnClickListener(v -> onPrimary());
                    // Posted rather than run inline, so it runs after the focus callback has
                    // returned.
                    MAIN.post(r);
                } else {
                    stateText.setText("还没有打开开关：「允许来自此来源的应用」打开后返回即可继续。");
                }
            }
            wasFocused = hasFocus;
        }

        /**
         * Every way of closing the dialog also stops a running download.
         */
        @Override public void dismiss() {
            cancelDownload();
            super.dismiss();
        }

        // ---------- 工具 ----------

        private static String mb(long bytes) {
            // 0 or less gives "", 1572864 gives "1.50 MB", and 500 gives "1 KB" because of the
            // floor of 1.
            if (bytes <= 0) return "";
            if (bytes >= 1048576) return String.format(java.util.Locale.US, "%.2f MB", bytes / 1048576.0);
            return String.format(java.util.Locale.US, "%d KB", Math.max(1, bytes / 1024));
        }

        /** 计算文件 SHA256（小写 hex）；IO 失败返回 null（null 按"未提供"处理，不误杀） */
        private static String sha256(File f) {
            // Streams the file in 8 KB blocks and returns lowercase hex; callers compare ignoring
            // case. Any exception, such as a missing file, gives null.
            try (java.io.InputStream is = new java.io.FileInputStream(f)) {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) > 0) md.update(buf, 0, n);
                byte[] d = md.digest();
                StringBuilder sb = new StringBuilder(d.length * 2);
                for (byte b : d) sb.append(String.format("%02x", b));
                return sb.toString();
            } catch (Exception e) {
                return null;
            }
        }
    }
}
