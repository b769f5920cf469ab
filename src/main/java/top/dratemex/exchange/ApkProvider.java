package top.dratemex.exchange;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 把 Updater 下载好的安装包以 content:// 交给系统安装器：只读，文件取自 update 目录。
 * authority 与清单里的 provider 一致：包名 + ".apk"。
 */
public class ApkProvider extends ContentProvider {
    private static final String MIME = "application/vnd.android.package-archive";

    /**
     * The authority must match the provider entry in the manifest, or the installer cannot resolve
     * the URI.
     */
    public static Uri uriFor(Context c, String fileName) {
        return new Uri.Builder().scheme("content").authority(c.getPackageName() + ".apk")
                .appendPath(fileName).build();
    }

    /** 与 Updater.dir() 相同：外部私有目录/update，取不到时内部目录/update */
    private File file(Uri uri) throws FileNotFoundException {
        Context c = getContext();
        String name = uri.getLastPathSegment();
        // 只取最后一段作文件名
        if (c == null || name == null) throw new FileNotFoundException(String.valueOf(uri));
        // External app-specific storage is tried first; when it is unavailable it comes back null
        // and internal storage is used instead.
        File d = c.getExternalFilesDir(null);
        if (d == null) d = c.getFilesDir();
        File f = new File(new File(d, "update"), name);
        if (!f.isFile()) throw new FileNotFoundException(f.getPath());
        return f;
    }

    /**
     * Nothing to prepare here, because every call looks the file up afresh.
     */
    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return MIME; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** 安装器会查显示名和大小 */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File f;
        // A missing file yields a null cursor instead of an exception.
        try { f = file(uri); } catch (FileNotFoundException e) { return null; }
        // With no projection the cursor carries display name and size. Any requested column other
        // than those two stays null in the single row.
        String[] cols = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cur = new MatrixCursor(cols, 1);
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = f.length();
        }
        cur.addRow(row);
        return cur;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("read-only"); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("read-only"); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("read-only"); }
}
