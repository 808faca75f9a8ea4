package ir.brabetix.madyar.WebServices;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Finds a readable file path for a picked Uri.
 */
public class FileUtils {

    /**
     * A file Uri gives its own path; a content Uri gives its _data column when the provider has
     * one, else its content is copied into the cache and that copy's path is returned. Null when
     * nothing can be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                if (path != null && new File(path).exists()) return path;
            }
        } catch (Exception ignored) {
        }
        String name = ir.brabetix.madyar.utils.FileUtils.getFileNameFromUri(context, uri);
        File copy = new File(context.getCacheDir(), name == null ? "picked" : name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) return null;
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
            return copy.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
