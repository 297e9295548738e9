/*
 * Camera activity that reads a barcode with ZBar and returns it to whoever started it. onCreate
 * opens the camera, sets up the scanner and adds a CameraPreview. onResume reopens the camera if
 * needed and starts a preview whose per-frame callback scans each frame. The first symbol with
 * non-blank text ends the activity with RESULT_OK, the trimmed code and the caller's requester
 * tag. The Cancel and Manual buttons return RESULT_CANCELED or RESULT_MANUAL_INPUT with the tag
 * only. Focus relies on continuous focus when the camera supports it, and otherwise on an
 * autofocus loop repeating every second.
 */
package cn.dortalor.med_sys_patient;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.dortalor.util.xUtil;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class Med2ScanCodeActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "Med2ScanCodeActivity";
    static final boolean DEBUG = false;

    /**
     * SCAN_CODE is the request code callers use. RESULT_MANUAL_INPUT is 1, which differs from
     * RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int SCAN_CODE = 1;
    public static final int RESULT_MANUAL_INPUT = 1;

    static {
        // Loaded once when the class loads, before onCreate creates the ImageScanner.
        System.loadLibrary("iconv");
    }

    private Camera mCamera;
    private CameraPreview mPreview;
    private Handler autoFocusHandler;

    TextView tvCancel, tvManual;
    ImageScanner scanner;

    private boolean barcodeScanned = false;
    /**
     * previewing stops the autofocus loop once the preview is stopped or the camera is released.
     */
    private boolean previewing = true;
    /**
     * Becomes true once a camera reports continuous-picture focus and is never reset.
     */
    private boolean hwAutoFocusSupport = false;
    private String mRequester = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.med_scan_code);
       
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        autoFocusHandler = new Handler();
        // Null if the camera could not be opened; the preview is given whatever came back.
        mCamera = getCameraInstance();

        /* Instance barcode scanner */
        scanner = new ImageScanner();
        // Sets the scan density to 3 on both axes for all symbol types.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
        FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
        preview.addView(mPreview);

        tvCancel = (TextView) findViewById(R.id.cancel_button);
        tvCancel.setOnClickListener(this);
        tvCancel.setClickable(true);

        tvManual = (TextView) findViewById(R.id.manual_button);
        tvManual.setOnClickListener(this);
        tvManual.setClickable(true);

        // Echoed back in every result so the caller can tell its own scans apart.
        mRequester = getIntent().getStringExtra("requester");

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera released in onPause is opened again and handed to the preview.
        if (mCamera == null) {
            mCamera = getCameraInstance();
            mPreview.setCamera(mCamera);
        }
        startScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released so other apps can open it; onResume opens it again.
        releaseCamera();
    }


    /**
     * Does nothing without a camera. Otherwise it registers the frame callback, starts the
     * preview, and starts one autofocus call only when continuous-picture focus is not offered;
     * autoFocusCB then keeps the loop going. If reading the parameters or focusing throws, any
     * autofocus is cancelled.
     */
    private void startScan() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(previewCb);
            mCamera.startPreview();
            previewing = true;

            try {
                Camera.Parameters parameters = mCamera.getParameters();

                if (parameters.getSupportedFocusModes() != null) {
                    for (String focusMode : parameters.getSupportedFocusModes()) {
                        if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                            hwAutoFocusSupport = true;
                            break;
                        }
                    }
                }

                // without continuous focus, drive auto focus manually
                if (!hwAutoFocusSupport) {
                    mCamera.autoFocus(autoFocusCB);
                }

            } catch (Exception e) {
                mCamera.cancelAutoFocus();
            }

        }
    }


    /**
     * Camera.open() opens the first back-facing camera; any failure, such as the camera being
     * busy, is swallowed and gives null.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open();
        } catch (Exception e) {
        }
        return c;
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // Clearing previewing first makes a pending doAutoFocus skip the camera that is about
            // to be released.
            previewing = false;
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            // Skips focusing when the preview has stopped, so the loop ends after a scan or a
            // release.
            if (previewing) {
                mCamera.autoFocus(autoFocusCB);
            }
        }
    };

    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Wraps the raw frame as Y800 greyscale at the preview size; in the default NV21
            // preview format, the first width times height bytes are the luminance plane ZBar
            // reads.
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);
            String barcodeResult = null;

            int result = scanner.scanImage(barcode);

            // A nonzero result means at least one symbol was found. The preview and callback are
            // stopped at once, so no further frame is scanned.
            if (result != 0) {
                previewing = false;
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();

                SymbolSet syms = scanner.getResults();
                // Takes the first symbol whose trimmed text is non-empty.
                for (Symbol sym : syms) {
                    barcodeResult = sym.getData();
                    xUtil.log(TAG, "barcode result " + barcodeResult);
                    if (barcodeResult.trim().length() > 0) {
                        barcodeScanned = true;
                        break;
                    }
                }

                if (barcodeScanned) {
                    Intent intent = new Intent();
                    intent.putExtra("barcode", barcodeResult.trim());
                    intent.putExtra("requester", mRequester);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        }
    };

    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // Each completion, successful or not, schedules another focus attempt 1000 ms later
            // through doAutoFocus, which keeps the focus loop running.
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };

    /**
     * Both buttons return the requester tag and finish the activity. The manual button falls
     * through to default, which does nothing more.
     */
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("requester", mRequester);

        switch (v.getId()) {
            case R.id.cancel_button:
                setResult(Activity.RESULT_CANCELED, intent);
                break;
            case R.id.manual_button:
                setResult(RESULT_MANUAL_INPUT, intent);
            default:
                break;
        }
        finish();
    }
}
