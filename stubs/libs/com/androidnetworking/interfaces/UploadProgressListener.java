// Stand-in for Fast Android Networking (com.androidnetworking), on OkHttp 3: called on the main
// thread as a multipart body is sent.
package com.androidnetworking.interfaces;

public interface UploadProgressListener {
    void onProgress(long bytesUploaded, long totalBytes);
}
