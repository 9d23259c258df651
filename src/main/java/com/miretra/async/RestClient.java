/*
 * Collects parameters and headers; Execute then performs one blocking HttpURLConnection exchange
 * and leaves the code, message and body in fields for the getters. The parameters are encoded into
 * one form string, which is the query for GET and the body for POST. Each Execute clears all three
 * results first, so they always describe the latest call.
 */
package com.miretra.async;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

/**
 * Makes one HTTP request to the app's server: GET with URL-encoded query parameters or POST with
 * form parameters, plus the headers added, and keeps the reply's code and body.
 */
public class RestClient {

	public enum RequestMethod { GET, POST }

	private String url;
	private ArrayList<String[]> params = new ArrayList<String[]>();
	private ArrayList<String[]> headers = new ArrayList<String[]>();

	private int responseCode;		// 0 when no reply came
	private String response;
	private String errorMessage;

	public RestClient(String url) {
		this.url = url;
	}

	public void AddParam(String name, String value) {
		// A null value is sent as empty; for example, ("q", null) becomes q=.
		params.add(new String[] { name, value == null ? "" : value });
	}

	public void AddHeader(String name, String value) {
		headers.add(new String[] { name, value });
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponse() {
		return response;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Sends the request. An I/O failure is kept as the error message with response code 0.
	 */
	public void Execute(RequestMethod method) {
		responseCode = 0;
		response = null;
		errorMessage = null;
		HttpURLConnection conn = null;
		try {
			StringBuilder form = new StringBuilder();
			for (String[] p : params) {
				if (form.length() > 0) form.append("&");
				// For example, name "a b" with value "x&y" gives a+b=x%26y.
				form.append(URLEncoder.encode(p[0], "UTF-8")).append("=").append(URLEncoder.encode(p[1], "UTF-8"));
			}
			String reqUrl = url;
			if (method == RequestMethod.GET && form.length() > 0) {
				// Appends with & when the URL already has a query, so "/list?x=1" plus "p=2"
				// becomes "/list?x=1&p=2".
				reqUrl += (url.contains("?") ? "&" : "?") + form;
			}
			conn = (HttpURLConnection) new URL(reqUrl).openConnection();
			conn.setRequestMethod(method.name());
			for (String[] h : headers) {
				conn.setRequestProperty(h[0], h[1]);
			}
			if (method == RequestMethod.POST) {
				byte[] body = form.toString().getBytes("UTF-8");
				conn.setDoOutput(true);
				// This is set after the caller's headers, so it replaces any Content-Type added
				// with AddHeader.
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}
			responseCode = conn.getResponseCode();
			// On success this holds the status text, such as "OK", not null.
			errorMessage = conn.getResponseMessage();
			// For codes of 400 and above the body comes from the error stream. That stream can be
			// null when the server sent no body, which leaves response null.
			InputStream is = (responseCode < 400) ? conn.getInputStream() : conn.getErrorStream();
			if (is != null) {
				if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
					is = new GZIPInputStream(is);
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = is.read(buf)) != -1; ) {
					bytes.write(buf, 0, n);
				}
				is.close();
				// The body is decoded as UTF-8 whatever charset the reply declares.
				response = bytes.toString("UTF-8");
			}
		} catch (IOException e) {
			// The code is reset because the failure may come after the code was read, for example
			// while reading the body.
			responseCode = 0;
			errorMessage = e.toString();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
