// Stand-in for the zbar barcode library's Image (Android-only native code, which cannot run
// here): a camera frame of the given size and format; only the 8-bit grey "Y800" format (or the
// grey plane at the start of an NV21 preview frame) is read.
package net.sourceforge.zbar;

public class Image {
	private final int mWidth;
	private final int mHeight;
	private final String mFormat;
	private byte[] mData;

	public Image(int width, int height, String format) {
		mWidth = width;
		mHeight = height;
		mFormat = format;
	}

	public void setData(byte[] data) {
		mData = data;
	}

	int getWidth() {
		return mWidth;
	}

	int getHeight() {
		return mHeight;
	}

	String getFormat() {
		return mFormat;
	}

	byte[] getData() {
		return mData;
	}
}
