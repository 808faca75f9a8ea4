/*
 * Helpers for Uris and files: working out a display name for a Uri, testing its MIME type for
 * video or image, and copying one file's bytes into another. None of them keeps state between
 * calls.
 */
package ir.brabetix.madyar.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    public static String getFileNameFromUri(Context context, Uri uri) {
        String result = null;
        if (uri.getScheme() != null && uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // Any exception here, such as a missing column, is swallowed and result stays
                    // null, which sends control to the path fallback.
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        if (result == null) {
            // If getPath returns null, lastIndexOf throws; the catch swallows it and the method
            // returns null.
            result = uri.getPath();
            try {
                int cut = result.lastIndexOf('/');
                if (cut != -1) {
                    result = result.substring(cut + 1);
                }
            } catch (Exception ex) {
            }
        }
        return result;
    }

    public static boolean isMediaUri(Context context, Uri uri) {
        return isVideoUri(context, uri) || isImageUri(context, uri);
    }

    public static boolean isVideoUri(Context context, Uri uri) {
        ContentResolver cR = context.getContentResolver();
        String type = cR.getType(uri);
        // The type is a MIME string such as video/mp4, and contains() matches "video" anywhere in
        // it. When the resolver knows no type, the result is false.
        return type != null && type.toLowerCase().contains("video");
    }

    public static boolean isImageUri(Context context, Uri uri) {
        ContentResolver cR = context.getContentResolver();
        String type = cR.getType(uri);
        return type != null && type.toLowerCase().contains("image");
    }


    /**
     * dst is overwritten. Both streams are closed, output before input, even when read or write
     * throws. The loop ends when read returns -1 at the end of the file.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
