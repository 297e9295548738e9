/*
 * Sends the app's requests as UTF-8 JSON POSTs to the single address in SERVER_URL, and saves
 * downloaded files. Both paths go through open(), which sets 15-second connect and read timeouts,
 * and read(), which drains a stream into memory. doPostJson never throws: any failure leaves the
 * returned wrapper's obj null. downloadFile instead throws IOException, including for any status
 * other than 200. SERVER_URL must be set before the first request, because init only records the
 * context and publishes the instance in inst.
 */
package cn.dortalor.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts the app's JSON requests to SERVER_URL and downloads files.
 */
public class HttpConnectionManager {
	private static final String TAG = "HttpConnectionManager";
	private static final int TIMEOUT = 15000;

	public static HttpConnectionManager inst = null;
	public static String SERVER_URL;

	private Context mContext;

	public static class MyJsonResponse {
		/** The parsed reply, or null when none came. */
		public JSONObject obj;
	}

	public void init(Context context) {
		mContext = context;
		inst = this;
	}

	public static MyJsonResponse doPostJson(JSONObject jso) {
		MyJsonResponse response = new MyJsonResponse();
		HttpURLConnection conn = null;
		try {
			conn = open(SERVER_URL);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream os = conn.getOutputStream();
			os.write(jso.toString().getBytes("UTF-8"));
			os.close();
			// The whole body is read before parsing, so a reply that is not a JSON object throws
			// JSONException and ends like a network error, with obj left null.
			response.obj = new JSONObject(new String(read(conn.getInputStream()), "UTF-8"));
		} catch (Exception e) {
			xUtil.log(TAG, "doPostJson failed: " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return response;
	}

	/**
	 * Saves the file at url as dir + fileName. Nothing is kept when the download fails.
	 */
	public static void downloadFile(String url, String dir, String fileName) throws IOException {
		HttpURLConnection conn = open(url);
		try {
			// Only 200 is accepted, so an error reply's body is never written to the file.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			// The body is read fully before the file is opened, so a failed read creates no file.
			byte[] data = read(conn.getInputStream());
			FileOutputStream fos = new FileOutputStream(new File(dir, fileName));
			fos.write(data);
			fos.close();
		} finally {
			conn.disconnect();
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static byte[] read(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// The loop copies each chunk until read returns no more bytes, so the whole body ends up
		// in memory before anything uses it.
		while ((n = is.read(buffer)) > 0) {
			bos.write(buffer, 0, n);
		}
		is.close();
		return bos.toByteArray();
	}
}
