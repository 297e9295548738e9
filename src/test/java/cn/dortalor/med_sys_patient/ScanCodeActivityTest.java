/*
 * Tests Med2ScanCodeActivity, which runs the camera preview, looks for a barcode in each preview
 * frame and finishes with the barcode and the requester extra it was started with. frameShowing
 * builds the frames that Robolectric's camera shadow passes to the preview callback, and
 * RegisterActivityTest reuses it. The cancel and manual-entry buttons finish with their own result
 * codes, still echoing the requester. The preview runs again after a pause and resume.
 */
package cn.dortalor.med_sys_patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class ScanCodeActivityTest extends AppTestBase {

	@Test
	public void previewFrameWithABarcodeIsReturnedToTheRequester() {
		Med2ScanCodeActivity activity = startScan("register");
		// The camera is only reachable through the private mCamera field.
		Camera camera = ReflectionHelpers.getField(activity, "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());

		shadowOf(camera).invokePreviewCallback(frameShowing("10000002", camera));

		ShadowActivity scan = shadowOf(activity);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, scan.getResultCode());
		assertEquals("10000002", scan.getResultIntent().getStringExtra("barcode"));
		assertEquals("register", scan.getResultIntent().getStringExtra("requester"));
		// The preview is stopped once a barcode has been found.
		assertFalse(shadowOf(camera).isPreviewing());
	}

	@Test
	public void scanningGoesOnWhenTheScreenComesBackFromAPause() {
		ActivityController<Med2ScanCodeActivity> controller = Robolectric.buildActivity(Med2ScanCodeActivity.class,
				new Intent().putExtra("requester", "labreport")).setup();
		// After pause and resume, mCamera is read again below, and that camera must be previewing.
		controller.pause().resume();
		Camera camera = ReflectionHelpers.getField(controller.get(), "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());

		shadowOf(camera).invokePreviewCallback(frameShowing("10000001", camera));
		assertEquals("10000001", shadowOf(controller.get()).getResultIntent().getStringExtra("barcode"));
	}

	@Test
	public void frameWithoutABarcodeKeepsScanning() {
		Med2ScanCodeActivity activity = startScan("register");
		Camera camera = ReflectionHelpers.getField(activity, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();

		// A frame of the right size with no bars decodes to nothing, so the screen stays and keeps
		// previewing.
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height]);

		assertFalse(activity.isFinishing());
		assertTrue(shadowOf(camera).isPreviewing());
	}

	@Test
	public void cancelAndTypeByHandReturnTheirResultCodes() {
		Med2ScanCodeActivity cancelled = startScan("labreport");
		click(cancelled, R.id.cancel_button);
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		assertEquals("labreport", shadowOf(cancelled).getResultIntent().getStringExtra("requester"));

		Med2ScanCodeActivity manual = startScan("labreport");
		click(manual, R.id.manual_button);
		assertTrue(manual.isFinishing());
		// Manual entry uses the screen's own result code rather than a standard one.
		assertEquals(Med2ScanCodeActivity.RESULT_MANUAL_INPUT, shadowOf(manual).getResultCode());
		assertEquals("labreport", shadowOf(manual).getResultIntent().getStringExtra("requester"));
	}

	private static Med2ScanCodeActivity startScan(String requester) {
		Intent intent = new Intent().putExtra("requester", requester);
		return Robolectric.buildActivity(Med2ScanCodeActivity.class, intent).setup().get();
	}

	/**
	 * A grey (Y800) camera preview frame of the size the camera's parameters report, showing the
	 * text as a Code 128 barcode across its middle.
	 */
	static byte[] frameShowing(String text, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The bars span the full preview width and half its height.
		BitMatrix bars = new Code128Writer().encode(text, BarcodeFormat.CODE_128, size.width, size.height / 2);
		byte[] frame = new byte[size.width * size.height];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Shifts the bars down a quarter of the frame: with a 480-row preview they fill
				// rows 120 to 359 and the rest stays white.
				int barY = y - size.height / 4;
				boolean black = barY >= 0 && barY < bars.getHeight() && bars.get(x, barY);
				// Y800 is one luminance byte per pixel in row order, so pixel (x, y) sits at y *
				// width + x; 255 cast to byte is stored as -1.
				frame[y * size.width + x] = (byte) (black ? 0 : 255);
			}
		}
		return frame;
	}
}
