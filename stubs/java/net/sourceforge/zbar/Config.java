// Stand-in for the zbar barcode library's Config (Android-only native code, which cannot run
// here): the configuration keys that Med2ScanCodeActivity sets.
package net.sourceforge.zbar;

public class Config {
	public static final int X_DENSITY = 256;
	public static final int Y_DENSITY = 257;
}
