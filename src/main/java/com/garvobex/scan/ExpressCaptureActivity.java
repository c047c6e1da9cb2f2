/*
 * Barcode scanning screen that decodes only linear formats such as Code 128, EAN and UPC, and can
 * pass each decoded value to a static listener when continuous scanning is requested in the
 * launching intent. initCaptureHelper reads the continuous flag, configures the capture helper and
 * installs a callback. If the listener asks to stop, the activity finishes with RESULT_OK and an
 * intent carrying the stop flag and the decoded value.
 */
package com.garvobex.scan;

import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.king.zxing.CaptureActivity;

import java.util.Arrays;

public class ExpressCaptureActivity extends CaptureActivity {

    public static final String EXTRA_STOPPED_BY_INTERCEPT = "extra_stopped_by_intercept";
    public static final String EXTRA_INTERCEPT_RESULT = "extra_intercept_result";
    public static final String EXTRA_CONTINUOUS_SCAN = "extra_continuous_scan";

    public interface OnExpressScanListener {
        boolean onExpressScanResult(String result);
    }

    /**
     * Static, so it is shared by every instance of this activity; it must be set before the scan
     * starts and stays set until replaced.
     */
    private static OnExpressScanListener scanListener;

    private boolean continuousScan;

    public static void setOnExpressScanListener(OnExpressScanListener listener) {
        scanListener = listener;
    }

    @Override
    public void initCaptureHelper() {
        super.initCaptureHelper();
        // A missing intent or a missing extra both mean single-shot mode.
        continuousScan = getIntent() != null && getIntent().getBooleanExtra(EXTRA_CONTINUOUS_SCAN, false);
        getCaptureHelper()
                .decodeFormats(Arrays.asList(
                        BarcodeFormat.CODE_128,
                        BarcodeFormat.CODE_39,
                        BarcodeFormat.CODE_93,
                        BarcodeFormat.ITF,
                        BarcodeFormat.CODABAR,
                        BarcodeFormat.EAN_13,
                        BarcodeFormat.EAN_8,
                        BarcodeFormat.UPC_A,
                        BarcodeFormat.UPC_E))
                .fullScreenScan(false)
                .framingRectRatio(0.90f)
                .supportVerticalCode(false)
                .supportLuminanceInvert(false)
                .returnBitmap(false)
                .vibrate(true)
                .continuousScan(continuousScan)
                .setOnCaptureCallback(result -> {
                    // Without continuous mode or without a listener, false leaves the result to
                    // the library's own handling.
                    if (!continuousScan || scanListener == null) {
                        return false;
                    }
                    // A listener answer of true ends the scan with a result; false keeps the
                    // camera open for the next code.
                    boolean needStop = scanListener.onExpressScanResult(result);
                    if (needStop) {
                        Intent data = new Intent();
                        data.putExtra(EXTRA_STOPPED_BY_INTERCEPT, true);
                        data.putExtra(EXTRA_INTERCEPT_RESULT, result);
                        setResult(RESULT_OK, data);
                        finish();
                        return true;
                    }
                    return true;
                });
    }
}
