package com.qualato.search.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.qualato.tianti.abs.AbstractApplication;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Requests to the search server. Its address is a setting in the "server_config" preferences
 * (search_server_host / search_server_port), next to protocol_server_host / protocol_server_port.
 */
public class HttpManager {

    private static OkHttpClient client;

    public static void init() {
        // Must run before request, or client is null.
        client = com.qualato.tianti.network.HttpManager.getHttpClient();
    }

    /**
     * Fetches the hot search terms; the callback runs on OkHttp's thread.
     */
    public static void request(Callback callback) {
        Request request = new Request.Builder()
                .url(getServerUrl() + "/front/search/hot")
                .build();
        // enqueue returns at once; the response arrives only through the callback.
        client.newCall(request).enqueue(callback);
    }

    public static String getServerUrl() {
        // Read on every call, so a changed setting takes effect on the next request.
        SharedPreferences prefs = AbstractApplication.getInstance().getSharedPreferences("server_config", Context.MODE_PRIVATE);
        // Plain http, built from the stored host and port, or from these defaults when no setting
        // is stored.
        return "http://" + prefs.getString("search_server_host", "203.0.113.10") + ":" + prefs.getInt("search_server_port", 9999);
    }
}
