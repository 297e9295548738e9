// Stand-in for the ShareSDK share service (a third-party service that cannot be had here): the
// only call the app makes before sharing.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	/**
	 * Does nothing here, while ShareSDK's own initSDK sets the SDK up for sharing.
	 */
	public static void initSDK(Context context) {
	}
}
