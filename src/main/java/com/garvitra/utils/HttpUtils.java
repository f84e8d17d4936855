/*
 * Runs a blocking GET with a new OkHttpClient for each call. Any failure, whether a non-2xx
 * status, a missing body or an I/O error, becomes null, so callers cannot tell the causes apart.
 */
package com.garvitra.utils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 同步 GET，在工作线程调用
 */
public class HttpUtils {

    /**
     * 返回响应正文；请求失败时返回 null
     */
    public static String sendGet(String url) {
        Request request = new Request.Builder().url(url).build();
        try {
            Response response = new OkHttpClient().newCall(request).execute();
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                response.close();
                return null;
            }
            // string() reads the whole body into memory and closes the response.
            return body.string();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
