/*
 * Sends asynchronous HTTP requests through one static AsyncHttpClient shared by all calls. Any
 * setting a method changes, such as redirects, timeout or user agent, stays in effect for every
 * later request until another method changes it.
 */
package me.targa.iptvbr.utils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class HttpUtil {

    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void downloadFile(String url, FileAsyncHttpResponseHandler responseHandler) {
        // The timeout and user agent set here persist for later get and getWithoutRedirects calls.
        // post swaps the user agent, and only this method sets it back.
        client.setLoggingEnabled(true);
        client.setEnableRedirects(true, true, true);
        client.setTimeout(5000);
        client.setUserAgent("Dalvik/1.6.0 (Linux; U; PlaylisTV Beta 0.1)");
        client.get(url, responseHandler);
    }

    public static void get(String url, AsyncHttpResponseHandler responseHandler) {
        // Re-enables redirects that a getWithoutRedirects call turned off.
        client.setEnableRedirects(true, true, true);
        client.get(url, responseHandler);
    }

    public static void getWithoutRedirects(String url, AsyncHttpResponseHandler responseHandler) {
        // Leaves redirects disabled until the next get() or downloadFile call.
        client.setEnableRedirects(false);
        client.get(url, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.setUserAgent("PlaylisTV");
        client.post(url, params, responseHandler);
    }

    /**
     * Cancels every pending request on the shared client, including ones already running, no
     * matter which screen started them.
     */
    public static void cancelRequests(Context context) {
        client.cancelAllRequests(true);
    }
}
