package com.bralalia.framework.web.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.log4j.Logger;

public class RequestUtils {
	private static Logger logger = Logger.getLogger(RequestUtils.class);

	/**
	 * One mapper is shared by every call and every thread.
	 */
	private static ObjectMapper mapper = new ObjectMapper();

	/**
	 * GET when body is null, else POST of body as UTF-8 JSON. Returns the JSON reply, or null when
	 * the request or its parsing fails.
	 */
	public static Map<String, Object> json(String url, Map<String, Object> body) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// With no body, the connection stays at its default method, GET.
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(mapper.writeValueAsBytes(body));
				}
			}
			// This sends the request. A status of 400 or more makes getInputStream throw, so the
			// caller gets null, not the error body.
			try (InputStream in = connection.getInputStream()) {
				// The reply must be a JSON object; an array or plain text fails and gives null.
				return mapper.readValue(in, Map.class);
			}
		} catch (Exception e) {
			logger.error("Request failed : " + url, e);
			return null;
		}
	}
}
