/*
 * Tests scanning without a camera by handing ExpressCaptureActivity's capture helper synthetic
 * grey frames with a barcode drawn in the middle. It covers the scan button opening the scanner
 * for a result, and MainActivity filling or directly adding the scanned number. It also covers the
 * refused camera permission, which barcode formats are accepted, and continuous scanning stopped
 * by a listener.
 */
package com.garvobex.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	/**
	 * Side length of the square frame in pixels, with one byte per pixel.
	 */
	private static final int SIZE = 400;

	/** 相机预览帧的替身：把条码画在 400x400 灰度帧的中间 */
	private static byte[] frame(String text, BarcodeFormat format) throws Exception {
		// The matrix is centred. For example, a matrix 300 wide and 120 tall starts at x = 50 and
		// y = 140, and every pixel outside it stays white.
		BitMatrix code = new MultiFormatWriter().encode(text, format, 300, 120);
		byte[] frame = new byte[SIZE * SIZE];
		for (int y = 0; y < SIZE; y++) {
			for (int x = 0; x < SIZE; x++) {
				int cx = x - (SIZE - code.getWidth()) / 2;
				int cy = y - (SIZE - code.getHeight()) / 2;
				boolean dark = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
				// Dark modules become 0 and every other pixel 255, so the buffer holds one grey
				// level per pixel.
				frame[y * SIZE + x] = (byte) (dark ? 0 : 255);
			}
		}
		return frame;
	}

	private static ExpressCaptureActivity scanner(Intent intent) {
		return Robolectric.buildActivity(ExpressCaptureActivity.class, intent).setup().get();
	}

	/** 已登录的主页面 */
	private static MainActivity main() {
		// The tests treat a stored session cookie as enough for MainActivity to start logged in.
		PreferencesUtils.putString(RuntimeEnvironment.getApplication(), PreferencesUtils.ASPSESSIONID, "ASPSESSIONIDQSTRA=1");
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void scanFillsNumberAndInInputModeAddsAndScansAgain() throws Exception {
		// With the camera permission granted, the scan button is expected to open the scanner for
		// a result.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		MainActivity main = main();
		main.findViewById(R.id.iv_scan).performClick();
		ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ExpressCaptureActivity.class.getName(), opened.intent.getComponent().getClassName());

		ExpressCaptureActivity scanner = scanner(opened.intent);
		// The decoded text is returned, and the scanner finishes with RESULT_OK and the number in
		// its result.
		assertEquals("SF123", scanner.getCaptureHelper().onPreviewFrame(frame("SF123", BarcodeFormat.CODE_128), SIZE, SIZE));
		assertTrue(scanner.isFinishing());
		Intent result = shadowOf(scanner).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, result);
		assertEquals("SF123", ((EditText) main.findViewById(R.id.et_no)).getText().toString());

		// In input mode the same result is added at once, and after 500 ms the scanner is opened
		// again.
		main.findViewById(R.id.rb_two).performClick();
		shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, result);
		assertEquals("已添加: SF123", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(ExpressCaptureActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void deniedCameraToastsAndOffersSettings() {
		MainActivity main = main();
		main.findViewById(R.id.iv_scan).performClick();
		assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		// Delivering a denial is expected to show a toast and open easypermissions' settings
		// prompt activity.
		main.onRequestPermissionsResult(600, new String[]{Manifest.permission.CAMERA},
				new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals("拒绝授权", ShadowToast.getTextOfLatestToast());
		assertEquals(AppSettingsDialogHolderActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void scannerReadsOnlyItsFormats() throws Exception {
		ExpressCaptureActivity scanner = scanner(new Intent());
		// A QR code is ignored and the scanner keeps running, while an EAN-13 code is read.
		assertNull(scanner.getCaptureHelper().onPreviewFrame(frame("SF123", BarcodeFormat.QR_CODE), SIZE, SIZE));
		assertFalse(scanner.isFinishing());
		assertEquals("6901234567892", scanner.getCaptureHelper().onPreviewFrame(frame("6901234567892", BarcodeFormat.EAN_13), SIZE, SIZE));
	}

	@Test
	public void continuousScanFeedsListenerUntilItStops() throws Exception {
		List<String> heard = new ArrayList<>();
		// Returning true stops the scan: the listener returns false after SF1 and true after SF2.
		ExpressCaptureActivity.setOnExpressScanListener(result -> {
			heard.add(result);
			return heard.size() == 2;
		});
		ExpressCaptureActivity scanner = scanner(new Intent().putExtra(ExpressCaptureActivity.EXTRA_CONTINUOUS_SCAN, true));
		scanner.getCaptureHelper().onPreviewFrame(frame("SF1", BarcodeFormat.CODE_128), SIZE, SIZE);
		assertFalse(scanner.isFinishing());
		scanner.getCaptureHelper().onPreviewFrame(frame("SF2", BarcodeFormat.CODE_39), SIZE, SIZE);
		assertTrue(scanner.isFinishing());
		Intent result = shadowOf(scanner).getResultIntent();
		// A stop by the listener is flagged in the result together with the text that caused it.
		assertTrue(result.getBooleanExtra(ExpressCaptureActivity.EXTRA_STOPPED_BY_INTERCEPT, false));
		assertEquals("SF2", result.getStringExtra(ExpressCaptureActivity.EXTRA_INTERCEPT_RESULT));
		assertEquals("[SF1, SF2]", heard.toString());
		// The listener is static, so it is cleared here to keep it out of other tests.
		ExpressCaptureActivity.setOnExpressScanListener(null);
	}
}
