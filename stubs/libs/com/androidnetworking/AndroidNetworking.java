// Stand-in for Fast Android Networking (com.androidnetworking), on OkHttp 3: the entry point.
// Requests run asynchronously on one shared OkHttpClient, created by initialize() or on first use.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public class AndroidNetworking {

    private static OkHttpClient client;

    public static void initialize(Context context) {
        getClient();
    }

    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }

    public static ANRequest.MultiPartBuilder upload(String url) {
        return new ANRequest.MultiPartBuilder(url);
    }

    /** Cancels every queued and running request; each reports the cancellation to its onError. */
    public static void cancelAll() {
        getClient().dispatcher().cancelAll();
    }
}
