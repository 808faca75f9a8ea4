/*
 * Queues a file download with the system DownloadManager, names the file after the URL's last path
 * part, saves it to the public Downloads folder, and shows a fixed Persian notice as description
 * and toast.
 */
package ir.brabetix.madyar;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

public class Download{
    public static Boolean Start(String URL, DownloadManager downloadManager , Context context){
        String fileName;
        fileName = URL.substring(URL.lastIndexOf('/')+1);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(URL));
        request.allowScanningByMediaScanner();
        request.setDescription("در حال دانلود فایل...");
        request.setTitle(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        downloadManager.enqueue(request);
        Toast.makeText(context, "در حال دانلود فایل ...", Toast.LENGTH_LONG).show();
        return true;
    }
}
