/*
 * Lets page JavaScript upload a local file over HTTPS without blocking, with the outcome reported
 * back as web view events. uploadFile's worker thread streams the file as the request body and
 * reads the whole reply as UTF-8. sendResponse then fires "uploadFile.done" with the reply, while
 * any exception goes to sendError as "uploadFile.error". Each helper wraps its text in a one-key
 * JSON object.
 */
package com.norteren.ab;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class JSNetwork {

	private final AdvancedWebView webView;

	/**
	 * The WebView passed in must be an AdvancedWebView, or the cast throws ClassCastException.
	 */
	public JSNetwork(WebView webView) {
		this.webView = (AdvancedWebView) webView;
	}

	/**
	 * Sends {"error": message}; failures while building or firing the event are swallowed so they
	 * cannot escape the upload thread.
	 */
	private void sendError(String eventName, Throwable ex) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("error", ex.getMessage());
			webView.fireEvent(eventName, jo.toString());
		} catch (Throwable ex2) {

		}

	}

	private void sendResponse(String eventName, String response) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("response", response);
			webView.fireEvent(eventName, jo.toString());
		} catch (Throwable ex2) {

		}

	}

	/**
	 * Returns at once. json must be a JSON object; its optional "method" replaces POST and its
	 * optional "headers" maps names to string values. Headers are set after the defaults, so they
	 * can replace Content-type or Content-length.
	 */
	@JavascriptInterface
	public void uploadFile(final String path, final String url,
			final String json) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject parms = new JSONObject(json);
					File file = new File(path);

					// Only https URLs work here: an http URL yields a plain HttpURLConnection, the
					// cast fails and the error event is fired.
					HttpsURLConnection uc = (HttpsURLConnection) new URL(url)
							.openConnection();
					if (parms.has("method"))
						uc.setRequestMethod(parms.getString("method"));
					else
						uc.setRequestMethod("POST");
					uc.setRequestProperty("Content-type",
							"application/octet-stream");
					uc.setDoOutput(true);

					uc.setRequestProperty("Content-length", file.length() + "");

					if (parms.has("headers")) {
						JSONObject headers = parms.getJSONObject("headers");
						for (Iterator<String> i = headers.keys(); i.hasNext();) {
							String key = i.next();
							String value = headers.getString(key);
							uc.setRequestProperty(key, value);
						}
					}

					InputStream is = new FileInputStream(file);
					OutputStream os = uc.getOutputStream();
					IOUtils.copyStream(is, os, true, false);

					// For error status codes getInputStream throws IOException, so such replies
					// arrive as uploadFile.error rather than done.
					InputStream ris = uc.getInputStream();
					ByteArrayOutputStream ros = new ByteArrayOutputStream();
					IOUtils.copyStream(ris, ros, true, true);
					String response = ros.toString("UTF-8");

					uc.disconnect();
					sendResponse("uploadFile.done", response);
				} catch (JSONException ex) {
					sendError("uploadFile.error", ex);
				} catch (FileNotFoundException ex) {
					sendError("uploadFile.error", ex);
				} catch (MalformedURLException ex) {
					sendError("uploadFile.error", ex);
				} catch (IOException ex) {
					sendError("uploadFile.error", ex);
				} catch (Throwable ex) {
					sendError("uploadFile.error", ex);
				}
			}
		}).start();
	}
}
