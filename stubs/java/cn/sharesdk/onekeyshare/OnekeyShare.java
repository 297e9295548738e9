// Stand-in for ShareSDK's one-key share panel (a third-party service that cannot be had here):
// show opens the system share sheet with the title and text.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;

public class OnekeyShare {
	private String mTitle;
	private String mText;

	public void disableSSOWhenAuthorize() {
	}

	public void setNotification(int icon, String title) {
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	/**
	 * Ignored here, like the image, URL, comment and site setters; the real panel keeps these
	 * values for sharing.
	 */
	public void setTitleUrl(String titleUrl) {
	}

	public void setText(String text) {
		mText = text;
	}

	public void setImagePath(String imagePath) {
	}

	public void setUrl(String url) {
	}

	public void setComment(String comment) {
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String siteUrl) {
	}

	public void show(Context context) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, mTitle);
		send.putExtra(Intent.EXTRA_TEXT, mText);
		context.startActivity(Intent.createChooser(send, mTitle));
	}
}
