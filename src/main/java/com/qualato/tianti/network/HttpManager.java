/*
 * Holds one shared OkHttp client and posts signed JSON with it. getHttpClient builds the client on
 * first use under the class lock, with a 10-second connect timeout and 20-second read and write
 * timeouts. postJson and BlockFileDownloader both enqueue their calls on this client.
 */
package com.qualato.tianti.network;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;

import android.os.Handler;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

public class HttpManager {
	private static Logger logger = LogManager.getLogger(HttpManager.class);
	private static HttpManager instance;
	private static OkHttpClient client;
	private static Handler mainHandler;

	private HttpManager() {
	}

	public static HttpManager getInstance() {
		// Double-checked lazy creation: the inner check stops two threads that both passed the
		// outer check from creating two instances.
		if (instance == null) {
			synchronized (HttpManager.class) {
				if (instance == null) {
					instance = new HttpManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Synchronized on the class, so concurrent first calls build only one client.
	 */
	public static synchronized OkHttpClient getHttpClient() {
		if (client == null) {
			HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
				@Override
				public void log(String message) {
					logger.debug(message);
				}
			});
			loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

			client = new OkHttpClient.Builder()
					.connectTimeout(10, TimeUnit.SECONDS)
					.writeTimeout(20, TimeUnit.SECONDS)
					.readTimeout(20, TimeUnit.SECONDS)
					.build();
		}
		return client;
	}

	public void postJson(String url, String json, String sign, Callback callback) {
		// The sign value travels in a header named sign, separate from the JSON body it was
		// computed over.
		RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
		Request request = new Request.Builder()
				.url(url)
				.post(body)
				.addHeader("sign", sign)
				.build();
		// Asynchronous: the callback runs later on an OkHttp worker thread.
		getHttpClient().newCall(request).enqueue(callback);
	}
}
