package com.bralalia.framework.web.context.request;

import com.bralalia.framework.web.core.HttpService;

/**
 * The HttpService of the current request thread, set by the web layer.
 */
public class HttpServiceHolder {
	/**
	 * Each thread sees only its own value, and nothing here ever clears it.
	 */
	private static final ThreadLocal<HttpService> holder = new ThreadLocal<>();

	public static HttpService getHttpService() {
		return holder.get();
	}

	public static void setHttpService(HttpService service) {
		holder.set(service);
	}
}
