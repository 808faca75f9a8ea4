/*
 * Downloads a list of photo or video files one after another to local paths and reports overall
 * progress, completion or failure through a Listener. start calls processDownload, which advances
 * fileIndex and starts one request; that request's completion callback calls processDownload again
 * for the next file, so only one request runs at a time. shouldStop is checked at the top of each
 * step and each callback, so once it is true no further file starts and the listener hears nothing
 * more. On a request error, or when no file is left to start, every target path in the list is
 * deleted and failure is reported.
 */
package ir.brabetix.madyar.Activities.Exam.Downloader;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import ir.brabetix.madyar.Entities.PhotoVideo;
import ir.brabetix.madyar.WebServices.Base.APIHelper;

import java.io.File;
import java.util.List;

public class PhotoVideoDownloader {

    /**
     * Files to fetch, in order; fileIndex indexes into this list, and removeDownloads deletes
     * every path in it.
     */
    public List<Download> downloads;

    public ANRequest currentDownload;

    /**
     * Index of the file being downloaded; it starts at -1 so the first processDownload moves it to
     * 0.
     */
    public int fileIndex = -1;
    public boolean shouldStop;

    public Listener listener;

    public PhotoVideoDownloader(List<Download> downloads) {
        this.downloads = downloads;
    }

    public void start() {
        processDownload();
    }

    public final void processDownload() {
        if (shouldStop)
            return;

        fileIndex++;
        // Reached on the first call when the list is empty (index 0 >= size 0), so an empty list
        // reports failure rather than completion.
        if (fileIndex >= downloads.size()) {
            if (listener != null)
                listener.onDownloadFailed();

            removeDownloads();
            return;
        }

        Download download = downloads.get(fileIndex);

        // Kind 2 selects the video URL and any other kind takes the photo URL, both relative to
        // the API base URL.
        String url = APIHelper.getBaseUrl() + (download.photoVideo.getKind() == 2 ? download.photoVideo.getVideoUrl() : download.photoVideo.getPhotoUrl());

        // downloadPath holds the full target path: split it into directory and file name
        currentDownload = AndroidNetworking.download(url, download.downloadPath.substring(0, download.downloadPath.lastIndexOf("/") + 1), download.downloadPath.substring(download.downloadPath.lastIndexOf("/") + 1))
                .setPriority(Priority.HIGH)
                .addQueryParameter("Token", APIHelper.getToken())
                .build();
        // The token goes as a query parameter, and currentDownload holds only the latest request,
        // since each next file overwrites it.
        currentDownload
                .setDownloadProgressListener(new DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long totalBytes) {
                        if (shouldStop)
                            return;

                        if (listener != null) {
                            // Overall progress is (finished files + fraction of the current file)
                            // / file count. For example, with 4 files, fileIndex 1 and 50 of 100
                            // bytes, this gives (1 + 0.5) / 4 = 0.375. An unknown length counts
                            // the current file as not begun.
                            float progress = (fileIndex + (totalBytes > 0 ? (float) bytesDownloaded / totalBytes : 0)) / downloads.size();
                            listener.onDownloadProgress(progress);
                        }
                    }
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        if (shouldStop)
                            return;

                        // Only the last index reports completion; earlier ones chain into
                        // processDownload, which increments fileIndex before starting the next
                        // file.
                        if (fileIndex == downloads.size() - 1) {
                            if (listener != null)
                                listener.onDownloadComplete();
                        } else
                            processDownload();
                    }

                    @Override
                    public void onError(ANError anError) {
                        if (shouldStop)
                            return;

                        // Files that finished earlier in the list are deleted too, so a failure
                        // also removes the completed part of the set.
                        removeDownloads();
                        if (listener != null)
                            listener.onDownloadFailed();
                    }
                });
    }

    public final void removeDownloads() {
        // Each path is checked and deleted on its own and exceptions are swallowed, so one failing
        // path does not stop the rest.
        for (Download download : downloads) {
            try {
                File file = new File(download.downloadPath);
                if (file.exists())
                    file.delete();
            } catch (Exception ignored) {
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onDownloadComplete();

        void onDownloadProgress(float progress);

        void onDownloadFailed();
    }

    /**
     * downloadPath holds the full target path, including the file name; processDownload splits it
     * at the last "/".
     */
    public static class Download {

        public PhotoVideo photoVideo;
        public String downloadPath;

        public Download(PhotoVideo photoVideo, String downloadPath) {
            this.photoVideo = photoVideo;
            this.downloadPath = downloadPath;
        }
    }
}
