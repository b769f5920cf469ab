/*
 * Tests the update flow: a version check (automatic after launch or manual from settings), a
 * download with progress, checksum rejection, host rejection, install through the content
 * provider, and a forced update. publish changes the stub's release fields under Stub.LOCK before
 * a check runs. The download posts progress to the main looper, which the progress test pumps one
 * task at a time to see each step. Later assertions read the files the download leaves in the
 * app's "update" directory.
 */
package top.dratemex.exchange;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stub.Release;
import stub.Stub;

/** 应用更新：版本检查（启动后 2.2 秒自动、设置里手动）、HTTPS 下载与校验、经 ApkProvider 安装、强制更新。 */
public class UpdateTest extends AppTest {

    /** 桩后端发布一个新版本 */
    private static void publish(boolean force, boolean damaged) {
        synchronized (Stub.LOCK) {
            // 113 / "1.13" must read as newer than the installed build; with nothing published,
            // the manual check reports v1.12.
            Release.versionCode = 113;
            Release.versionName = "1.13";
            Release.force = force;
            // force makes the dialog impossible to dismiss. damaged makes the served bytes fail
            // the SHA check.
            Release.damaged = damaged;
        }
    }

    /** 我的 → 设置 → 检查更新 */
    private void checkFromSettings() {
        login("alice@example.com", "alice123");
        waitFor(() -> findText("设置") != null);
        click(findText("设置"));
        click(findText("检查更新"));
    }

    /** 启动后等自动检查（2.2 秒）弹出更新窗 */
    private MainActivity launchUntilDialog() {
        MainActivity act = launch();
        // Moving the main looper clock on by 2300 ms passes the 2.2 s auto-check delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
        waitFor(() -> findText("发现新版本") != null);
        return act;
    }

    private static String text(View v) { return ((TextView) v).getText().toString(); }

    @Test
    public void manualCheckSaysUpToDateWhenNotNewer() {
        launch();
        checkFromSettings();
        // The toast may still be missing or be a different one, so the wait checks the prefix
        // before the exact text is asserted.
        waitFor(() -> toast() != null && toast().startsWith("已是最新版本"));
        assertEquals("已是最新版本 v1.12", toast());
        assertNull(findText("发现新版本"));
    }

    @Test
    public void newerReleaseDownloadsWithProgressAndInstallsThroughProvider() throws Exception {
        MainActivity act = launch();
        // With installs from this app allowed, the install step goes straight to the system
        // installer.
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true); // 用户在系统设置里允许了安装
        publish(false, false);
        checkFromSettings();
        waitFor(() -> findText("发现新版本") != null);
        assertNotNull(findText("v1.13  ·  256 KB"));

        findText("立即更新").performClick();
        // The label reads 0% as soon as the download starts, before any progress is posted.
        assertEquals("正在下载… 0%", text(findText("正在下载…")));
        assertNotNull(findText("取消"));
        // 逐个执行下载线程投递到主线程的进度更新，记下显示过的进度
        List<String> seen = new ArrayList<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = Stub.now() + 10_000;
        // This loop runs main-thread tasks one at a time and sleeps while the queue is empty so
        // the download thread can post. It records each distinct progress label and fails after 10
        // s of stub time.
        while (findText("下载完成 · ") == null) {
            if (Stub.now() > end) fail("下载没有完成：" + seen);
            if (main.isIdle()) Thread.sleep(10);
            else main.runOneTask();
            View t = findText("正在下载…");
            if (t != null && !seen.contains(text(t))) seen.add(text(t));
        }
        // More than three distinct labels, with the middle one past 0%, shows progress moved in
        // steps rather than jumping to the end.
        assertTrue(seen.toString(), seen.size() > 3 && !seen.get(seen.size() / 2).endsWith(" 0%"));
        assertEquals("下载完成 · 256 KB，点「安装」完成升级", text(findText("下载完成 · ")));
        List<View> bars = all(v -> v instanceof ProgressBar);
        assertEquals(100, ((ProgressBar) bars.get(0)).getProgress());

        click(findText("安装"));
        Intent in = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, in.getAction());
        assertEquals("application/vnd.android.package-archive", in.getType());
        // The package is served through the app's own content authority rather than a file path.
        assertEquals("content://top.dratemex.exchange.apk/dratemex.apk", in.getData().toString());
        try (InputStream is = act.getContentResolver().openInputStream(in.getData())) {
            // Reading the URI back must give exactly the bytes the stub published.
            assertArrayEquals(Release.apk, is.readAllBytes());
        }
        assertNotNull(findText("已交给系统安装器"));
    }

    @Test
    public void manualCheckRefusesAPackageOnAnotherHost() {
        launch();
        publish(false, false);
        // The mirror URL points at a different host from the release's own, so the check must
        // cancel with a toast and show no dialog.
        synchronized (Stub.LOCK) { Release.mirror = "https://mirror.test/downloads.example/dratemex-1.13.apk"; }
        checkFromSettings();
        waitFor(() -> "更新地址异常，已取消".equals(toast()));
        assertNull(findText("发现新版本"));
    }

    @Test
    public void leftoverOldPackageIsNotOfferedWhenTheReplyHasNoChecksum() throws Exception {
        MainActivity act = launch();
        File dir = new File(act.getExternalFilesDir(null), "update");
        dir.mkdirs();
        // A stale package sits in the update directory. Without a checksum in the reply it cannot
        // be verified, so it must not be offered as ready.
        Files.write(new File(dir, "dratemex.apk").toPath(), new byte[] {1, 2, 3}); // 上次升级留下的旧包
        publish(false, false);
        synchronized (Stub.LOCK) { Release.noSha = true; }
        checkFromSettings();
        waitFor(() -> findText("发现新版本") != null);
        assertNull(findText("安装包已就绪"));
        assertNotNull(findText("立即更新"));
    }

    @Test
    public void damagedDownloadFailsTheShaCheck() {
        publish(false, true);
        MainActivity act = launchUntilDialog();
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
        click(findText("立即更新"));
        waitFor(() -> findText("安装包校验失败，已丢弃，请重试") != null);
        assertNotNull(findText("重新下载"));
        File dir = new File(act.getExternalFilesDir(null), "update");
        // A failed check deletes both the finished file and the partial download.
        assertFalse(new File(dir, "dratemex.apk").exists());
        assertFalse(new File(dir, "dratemex.apk.part").exists());
    }

    @Test
    public void forcedUpdateCannotBeDismissedAndQuitsTheApp() {
        publish(true, false);
        MainActivity act = launchUntilDialog();
        Dialog d = ShadowDialog.getLatestDialog();
        View win = d.getWindow().getDecorView();
        // No "×" exists inside the forced dialog's window, so there is nothing to close it with.
        assertTrue(all(v -> v.getRootView() == win && v instanceof TextView && "×".equals(text(v))).isEmpty());
        // Back leaves the dialog showing; the only way out is quitting the app.
        d.onBackPressed();
        assertTrue(d.isShowing());
        click(findText("退出应用"));
        assertTrue(act.isFinishing());
    }
}
