/*
 * Builds Retrofit services on one shared OkHttpClient. Its interceptor adds the stored token as a
 * query parameter and sets Version and OS headers on each request. createService stores the base
 * URL in a static field and then rebuilds Retrofit, so buildRetrofit needs baseUrl to have been
 * set first. Response bodies are offered to NullOnEmptyConverterFactory before Gson.
 */
package ir.brabetix.madyar.WebServices.Base;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGenerator {
    public static final String TOKEN_QUERY_PARAM_KEY = "Token";

    public static String baseUrl;
    public static Retrofit retrofit;
    /**
     * Runs for every call made through client, reading the token afresh each time, so a newly
     * saved token applies at once.
     */
    public static final Interceptor headerInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request original = chain.request();

            // A request that sends the header IgnoreToken with the value 1 goes out without the
            // token; the header itself stays on the request.
            String headerIgnoreToken = chain.request().headers().get("IgnoreToken");
            boolean isIgnoreToken = headerIgnoreToken != null && headerIgnoreToken.equals("1");

            String token = APIHelper.getToken();
            // A missing or empty token leaves the URL as it is.
            if (token != null && !"".equals(token) && !isIgnoreToken){//if exists and not ignoring token

                HttpUrl originalUrl = original.url();
                // addQueryParameter appends rather than replaces, so a URL that already has a
                // Token parameter ends up with two.
                HttpUrl url = originalUrl.newBuilder()
                        .addQueryParameter(TOKEN_QUERY_PARAM_KEY, token)
                        .build();
                original = original.newBuilder()
                        .url(url)
                        .build();
            }

            Request modifiedRequest = original.newBuilder()
                    .method(original.method(), original.body())
                    .build();

            // header() replaces any value of the same name; Version reads "build: 90 version:
            // 2.2.2".
            return chain.proceed(modifiedRequest.newBuilder()
                    .header("Version",String.format("build: %s version: %s",String.valueOf(90),"2.2.2"))
                    .header("OS","Android")
                    .build());
        }
    };

    public static final OkHttpClient client;

    static {
        // Timeouts are 20 s to connect, 60 s to write and 30 s to read. Because it is added with
        // addInterceptor, the header interceptor runs once per call.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(20, TimeUnit.SECONDS);
        builder.writeTimeout(60,TimeUnit.SECONDS);
        builder.readTimeout(30,TimeUnit.SECONDS);

        builder.addInterceptor(getHeaderInterceptor());
        client = builder.build();
    }

    public static Interceptor getHeaderInterceptor() {
        return headerInterceptor;
    }

    public static <S> S createService(Class<S> serviceClass, String baseUrl) {

        // Overwrites the shared base URL and Retrofit instance for every caller.
        ServiceGenerator.baseUrl = baseUrl;
        retrofit = buildRetrofit();
        return retrofit.create(serviceClass);
    }

    public static OkHttpClient getClient() {
        return client;
    }

    public static Retrofit buildRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .client(getClient())
                .build();
    }
}
