// Stand-in for Fast Android Networking (com.androidnetworking), on OkHttp 3: one request, built by
// DownloadBuilder (a GET whose body is written to a file) or MultiPartBuilder (a
// multipart/form-data POST). It runs asynchronously on OkHttp's threads and posts every callback,
// progress included, to the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.androidnetworking.interfaces.UploadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each builder collects a URL and its query parameters, plus a target file or multipart parts,
 * into an immutable request. One of the three start methods wraps its listener in an Outcome and
 * passes it to enqueue. enqueue adds the query parameters to the parsed URL and sends a POST when
 * there is a multipart body, or a GET otherwise. The OkHttp callback hands each response to the
 * Outcome and then closes it. Errors from a bad URL, a failed call or an IOException raised while
 * reading the response all reach the listener's onError on the main thread.
 */
public class ANRequest {

    private final String url;
    private final Map<String, String> queryParameters;
    private final String dirPath;
    private final String fileName;
    private final MultipartBody multipartBody;
    private final Handler main = new Handler(Looper.getMainLooper());
    private DownloadProgressListener downloadProgressListener;
    private UploadProgressListener uploadProgressListener;

    private ANRequest(String url, Map<String, String> queryParameters, String dirPath, String fileName,
                      MultipartBody multipartBody) {
        this.url = url;
        this.queryParameters = queryParameters;
        this.dirPath = dirPath;
        this.fileName = fileName;
        this.multipartBody = multipartBody;
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        downloadProgressListener = listener;
        return this;
    }

    public ANRequest setUploadProgressListener(UploadProgressListener listener) {
        uploadProgressListener = listener;
        return this;
    }

    /** Writes the body to new File(dirPath, fileName); an HTTP status of 400 or more is an error. */
    public void startDownload(final DownloadListener listener) {
        enqueue(new Outcome() {
            @Override
            void onResponse(Response response) throws IOException {
                if (response.code() >= 400) {
                    error("HTTP " + response.code());
                    return;
                }
                File file = new File(dirPath, fileName);
                if (file.getParentFile() != null) file.getParentFile().mkdirs();
                ResponseBody body = response.body();
                final long total = body.contentLength();
                long done = 0;
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        final long sofar = done;
                        if (downloadProgressListener != null) {
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    downloadProgressListener.onProgress(sofar, total);
                                }
                            });
                        }
                    }
                } catch (IOException e) {
                    file.delete();
                    throw e;
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadComplete();
                    }
                });
            }

            @Override
            void onError(ANError error) {
                listener.onError(error);
            }
        });
    }

    /** A status below 400 and a body that parses as a JSON object give onResponse, all else onError. */
    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        enqueue(new Outcome() {
            @Override
            void onResponse(Response response) throws IOException {
                String text = response.body().string();
                if (response.code() >= 400) {
                    error("HTTP " + response.code() + ": " + text);
                    return;
                }
                final JSONObject json;
                try {
                    json = new JSONObject(text);
                } catch (JSONException e) {
                    error(e.toString());
                    return;
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(json);
                    }
                });
            }

            @Override
            void onError(ANError error) {
                listener.onError(error);
            }
        });
    }

    /** Any HTTP response is handed on (its body read into memory); only failed calls are errors. */
    public void getAsOkHttpResponse(final OkHttpResponseListener listener) {
        enqueue(new Outcome() {
            @Override
            void onResponse(Response response) throws IOException {
                ResponseBody body = response.body();
                final Response buffered = response.newBuilder()
                        .body(ResponseBody.create(body.contentType(), body.bytes()))
                        .build();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(buffered);
                    }
                });
            }

            @Override
            void onError(ANError error) {
                listener.onError(error);
            }
        });
    }

    private void enqueue(final Outcome outcome) {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            outcome.error("Bad URL: " + url);
            return;
        }
        HttpUrl.Builder urlBuilder = parsed.newBuilder();
        for (Map.Entry<String, String> entry : queryParameters.entrySet()) {
            urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        Request.Builder request = new Request.Builder().url(urlBuilder.build());
        if (multipartBody != null) {
            request.post(new ProgressBody(multipartBody));
        }
        AndroidNetworking.getClient().newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                outcome.error(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    outcome.onResponse(response);
                } catch (IOException e) {
                    outcome.error(e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private abstract class Outcome {
        abstract void onResponse(Response response) throws IOException;

        abstract void onError(ANError error);

        final void error(String message) {
            post(new ANError(message));
        }

        final void error(Throwable cause) {
            post(new ANError(cause));
        }

        private void post(final ANError error) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    onError(error);
                }
            });
        }
    }

    /** Reports the bytes written of the wrapped body to the upload progress listener. */
    private final class ProgressBody extends RequestBody {
        private final RequestBody body;

        ProgressBody(RequestBody body) {
            this.body = body;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                long done;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    done += byteCount;
                    final long sofar = done;
                    if (uploadProgressListener != null) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                uploadProgressListener.onProgress(sofar, total);
                            }
                        });
                    }
                }
            });
            body.writeTo(counting);
            counting.flush();
        }
    }

    public static class DownloadBuilder {
        private String url;
        private final String dirPath;
        private final String fileName;
        private final Map<String, String> queryParameters = new LinkedHashMap<>();

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadBuilder addQueryParameter(String key, String value) {
            queryParameters.put(key, value);
            return this;
        }

        /** Puts the value in place of "{key}" in the URL; a URL without it is left as it is. */
        public DownloadBuilder addPathParameter(String key, String value) {
            url = url.replace("{" + key + "}", String.valueOf(value));
            return this;
        }

        /**
         * The priority is ignored in this stub, so requests run in OkHttp's dispatcher order. The
         * library instead uses it to order requests waiting in its executor.
         */
        public DownloadBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, queryParameters, dirPath, fileName, null);
        }
    }

    public static class MultiPartBuilder {
        private final String url;
        private final Map<String, String> queryParameters = new LinkedHashMap<>();
        private final MultipartBody.Builder parts = new MultipartBody.Builder().setType(MultipartBody.FORM);

        public MultiPartBuilder(String url) {
            this.url = url;
        }

        /** A file part named by the file, its MIME type guessed from the name. */
        public MultiPartBuilder addMultipartFile(String key, File file) {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            MediaType mediaType = MediaType.parse(type != null ? type : "application/octet-stream");
            parts.addFormDataPart(key, file.getName(), RequestBody.create(mediaType, file));
            return this;
        }

        public MultiPartBuilder addMultipartParameter(String key, String value) {
            parts.addFormDataPart(key, value);
            return this;
        }

        public MultiPartBuilder addQueryParameter(String key, String value) {
            queryParameters.put(key, value);
            return this;
        }

        /**
         * The priority is ignored in this stub, unlike the library, which uses it to order queued
         * requests.
         */
        public MultiPartBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, queryParameters, null, null, parts.build());
        }
    }
}
