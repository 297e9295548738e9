/*
 * Static helpers. log sends debug-level messages to Logcat, using the tag xUtil when none is
 * given. isNetworkConnected reports whether there is an active network and it is connected, and it
 * returns false when there is no active network.
 */
package cn.dortalor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class xUtil {
	private static final String TAG = "xUtil";

	public static void log(String msg) {
		log(TAG, msg);
	}

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
