// Stand-in for the zbar barcode library's ImageScanner (Android-only native code, which cannot
// run here): it hands the decoding of the grey frame on to ZXing.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

public class ImageScanner {
	private final MultiFormatReader mReader = new MultiFormatReader();
	private SymbolSet mResults = new SymbolSet();

	public ImageScanner() {
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		mReader.setHints(hints);
	}

	/**
	 * ZXing picks its own sampling, so the density settings are accepted and not needed.
	 */
	public int setConfig(int symbology, int config, int value) {
		return 0;
	}

	/**
	 * Returns the number of barcodes found; getResults then holds them.
	 */
	public int scanImage(Image image) {
		mResults = new SymbolSet();
		// Reads the data as a grey plane whatever the format, and finds at most one barcode, while
		// zbar can report several in a frame.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getData(), image.getWidth(),
				image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
		try {
			Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			mResults.add(new Symbol(result.getText()));
		} catch (NotFoundException e) {
			// no barcode in this frame
		} finally {
			mReader.reset();
		}
		return mResults.size();
	}

	public SymbolSet getResults() {
		return mResults;
	}
}
