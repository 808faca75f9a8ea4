// Stand-in for Fast Android Networking (com.androidnetworking), on OkHttp 3: the raw OkHttp
// response (any HTTP status), on the main thread.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import okhttp3.Response;

public interface OkHttpResponseListener {
    void onResponse(Response response);

    void onError(ANError anError);
}
