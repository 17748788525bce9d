package com.bralalia.framework.web.core;

/**
 * The back end's data service, reached at its data URL.
 */
public class HttpService {
	private String dataURL;

	public HttpService(String dataURL) {
		// Stored exactly as given; no slash is added or trimmed.
		this.dataURL = dataURL;
	}

	public String getDataURL() {
		return dataURL;
	}
}
