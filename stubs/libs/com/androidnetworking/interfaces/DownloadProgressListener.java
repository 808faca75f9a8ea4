// Stand-in for Fast Android Networking (com.androidnetworking), on OkHttp 3: called on the main
// thread as a download's body is written.
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {
    void onProgress(long bytesDownloaded, long totalBytes);
}
