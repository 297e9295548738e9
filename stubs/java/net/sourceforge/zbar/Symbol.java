// Stand-in for the zbar barcode library's Symbol (Android-only native code, which cannot run
// here): one decoded barcode.
package net.sourceforge.zbar;

public class Symbol {
	private final String mData;

	Symbol(String data) {
		mData = data;
	}

	public String getData() {
		return mData;
	}
}
