/*
 * Keeps one lazily built MadyarAPI service, and stores the token and base URLs in SharedData under
 * fixed keys. Because of that store, SharedData.init must run before any method here.
 * ServiceGenerator's interceptor reads the token through getToken on every request.
 */
package ir.brabetix.madyar.WebServices.Base;

import ir.brabetix.madyar.WebServices.MadyarAPI;
import ir.brabetix.madyar.utils.SharedData;

public class APIHelper {

    public static MadyarAPI madyarApi;

    public static MadyarAPI getMadyarApi() {
        return getMadyarApi(getBaseUrl());
    }

    public static MadyarAPI getMadyarApi(String serverUrl) {

        // Built only once, so while madyarApi is set a different serverUrl is ignored, including a
        // base URL saved later with setBaseUrl.
        if (madyarApi == null)
            madyarApi = ServiceGenerator.createService(MadyarAPI.class, serverUrl);

        return madyarApi;
    }

    public static String getToken() {
        return SharedData.getInstance().getString("token-key", null);
    }

    /**
     * Example: "a?" gives "a?Token=" followed by the token, and "a?b=1" gives "a?b=1&Token="
     * followed by the token.
     */
    public static String appendTokenAsParam(String url) {
        return url +
                (url.endsWith("?") ? "" : "&") +
                ServiceGenerator.TOKEN_QUERY_PARAM_KEY +
                "=" +
                getToken();
    }

    public static void saveToken(String token) {
        SharedData.getInstance().put("token-key",token);
    }

    public static void setBaseUrl(String baseUrl) {
        SharedData.getInstance().put("base-url", baseUrl);
    }

    public static String getBaseUrl(){
        return SharedData.getInstance().getString("base-url","https://service.example/");
    }


    public static void setOnlineClassBaseUrl(String data){
        SharedData.getInstance().put("base-url-online-class",data);
    }

    public static String getOnlineClassBaseUrl(){
        // Returns the empty string when nothing has been stored.
        return SharedData.getInstance().getString("base-url-online-class","");
    }
}
