/*
 * Shortens a URL through the bitly v3 shorten API. It posts form-encoded parameters, reads the
 * whole reply into one string, parses it as JSON, and returns data.url when status_txt is OK. Any
 * other status, and any exception from the network or from parsing, yields null.
 */
package com.miretra.api;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

public class BitlyShortener {
	private BitlyShortener(){
		
	}
	
	/**
	 * longURL must be non-null, because trim runs before the try and a null throws to the caller.
	 */
	public static String shorten(String longURL) {
		String res = null;

		// build the request parameters
		String urlParameters =
			"format=json" +
			"&domain=j.mp" +
			"&login=example_user" +
			"&apiKey=YOUR_BITLY_API_KEY" +
			"&longUrl=" + URLEncoder.encode(longURL.trim());

		try {
			URL url;

			// Send data
			url = new URL("http://api.bitly.com/v3/shorten");
			URLConnection conn = url.openConnection();
			conn.setDoInput(true);
			// On an HTTP connection, enabling output makes the request a POST that carries
			// urlParameters as its body.
			conn.setDoOutput(true);

			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(urlParameters);
			wr.flush();
			// Get the response
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuilder finalResponse = new StringBuilder();
			String line;

			while ((line = rd.readLine()) != null) {
				finalResponse.append(line);
			}
			wr.close();
			rd.close();
			JSONObject bitlyResponse = new JSONObject(finalResponse.toString());
			if (bitlyResponse.has("status_txt") && bitlyResponse.get("status_txt").equals("OK")) {
				res = bitlyResponse.getJSONObject("data").getString("url");
			}
		} catch (Exception e) {
		}
		return res;
	}
}
