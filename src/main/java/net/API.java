/*
 * Fetches a URL with HTTP basic authentication built from the stored user and password, and
 * returns the whole response body as UTF-8 text, logging each call and each failure.
 */
package net;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import logging.Logger;

public class API {

	private String user;
	private String password;
	
	public API(String user, String password){
		this.user = user;
		this.password = password;
	}
	
	/**
	 * GETs the url with basic authentication and returns the body, or null on any failure
	 */
	public String makeCall(String url){
		try{
			Logger.log("Calling API", url);
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// The header value is the user and password joined by a colon, UTF-8 encoded, then
			// Base64 encoded.
			String credentials = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
			connection.setRequestProperty("Authorization", "Basic " + credentials);
			
			// An error status such as 404 makes getInputStream throw, which also ends in the null
			// return.
			try (InputStream input = connection.getInputStream()) {
				return new String(input.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e){
			Logger.log("Error calling API", url);
			e.printStackTrace();
			return null;
		}
	}
}
