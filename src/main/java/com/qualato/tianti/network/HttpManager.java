package com.qualato.tianti.network;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;

import android.os.Handler;

import java.util.concurrent.TimeUnit;

import a.aa;
import a.ab;
import a.v;
import a.x;

public class HttpManager {
	private static Logger logger = LogManager.getLogger(HttpManager.class);
	private static HttpManager instance;
	private static x client;
	private static Handler mainHandler;

	private HttpManager() {
	}

	public static HttpManager getInstance() {
		if (instance == null) {
			synchronized (HttpManager.class) {
				if (instance == null) {
					instance = new HttpManager();
				}
			}
		}
		return instance;
	}

	public static synchronized x getHttpClient() {
		if (client == null) {
			a.b.a_2 loggingInterceptor = new a.b.a_2(new a.b.a_2.b_2() {
				@Override
				public void a(String message) {
					logger.debug(message.toString());
				}
			});
			loggingInterceptor.a(a.b.a_2.a_3.BODY);

			client = new x.a_2()
					.a(10, TimeUnit.SECONDS)
					.c(20, TimeUnit.SECONDS)
					.b(20, TimeUnit.SECONDS)
					.a();
		}
		return client;
	}

	public void postJson(String url, String json, String sign, a.f callback) {
		ab body = ab.a(v.a("application/json; charset=utf-8"), json);
		aa request = new aa.a_2()
				.a(url)
				.a(body)
				.b("sign", sign)
				.a();
		getHttpClient().a(request).a(callback);
	}
}
