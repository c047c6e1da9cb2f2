/*
 * Stand-in for ZXingLite 1.x's capture helper: decodes for real with zxing core, limited to the
 * formats set. The camera is a device and is not rebuilt: a preview frame (luminance bytes, width,
 * height) is handed in through onPreviewFrame. Vibration and the result bitmap need a device too,
 * and frames are read as they come: those three setters are accepted without effect.
 */
package com.king.zxing;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

public class CaptureHelper {

	private final Activity activity;
	private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
	private boolean fullScreenScan = true;
	private float framingRectRatio = 1f;
	private boolean supportLuminanceInvert;
	private boolean continuousScan;
	private boolean stopped;
	private OnCaptureCallback onCaptureCallback;

	public CaptureHelper(Activity activity) {
		this.activity = activity;
	}

	public CaptureHelper decodeFormats(Collection<BarcodeFormat> formats) {
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		return this;
	}

	/** false: only the centred square of framingRectRatio times the frame's shorter side is read */
	public CaptureHelper fullScreenScan(boolean fullScreenScan) {
		this.fullScreenScan = fullScreenScan;
		return this;
	}

	public CaptureHelper framingRectRatio(float framingRectRatio) {
		this.framingRectRatio = framingRectRatio;
		return this;
	}

	public CaptureHelper supportVerticalCode(boolean supportVerticalCode) {
		return this;
	}

	/** true: a frame that does not decode is tried again with light and dark swapped */
	public CaptureHelper supportLuminanceInvert(boolean supportLuminanceInvert) {
		this.supportLuminanceInvert = supportLuminanceInvert;
		return this;
	}

	public CaptureHelper returnBitmap(boolean returnBitmap) {
		return this;
	}

	public CaptureHelper vibrate(boolean vibrate) {
		return this;
	}

	/** false: scanning stops after the first result */
	public CaptureHelper continuousScan(boolean continuousScan) {
		this.continuousScan = continuousScan;
		return this;
	}

	public CaptureHelper setOnCaptureCallback(OnCaptureCallback onCaptureCallback) {
		this.onCaptureCallback = onCaptureCallback;
		return this;
	}

	/**
	 * Hands the helper one preview frame. A decoded result goes to the callback; when the callback
	 * does not consume it, the screen finishes with RESULT_OK and the text in CaptureActivity.KEY_RESULT.
	 *
	 * @return the decoded text, or null when nothing of the formats set was found
	 */
	public String onPreviewFrame(byte[] data, int width, int height) {
		if (stopped) {
			return null;
		}
		String text = decode(data, width, height);
		if (text == null) {
			return null;
		}
		stopped = !continuousScan;
		if (onCaptureCallback == null || !onCaptureCallback.onResultCallback(text)) {
			stopped = true;
			activity.setResult(Activity.RESULT_OK, new Intent().putExtra(CaptureActivity.KEY_RESULT, text));
			activity.finish();
		}
		return text;
	}

	private String decode(byte[] data, int width, int height) {
		int size = (int) (Math.min(width, height) * framingRectRatio);
		LuminanceSource source = fullScreenScan
				? new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
				: new PlanarYUVLuminanceSource(data, width, height, (width - size) / 2, (height - size) / 2, size, size, false);
		String text = decode(source);
		return text == null && supportLuminanceInvert ? decode(source.invert()) : text;
	}

	private String decode(LuminanceSource source) {
		try {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
		} catch (ReaderException e) {
			return null;
		}
	}
}
