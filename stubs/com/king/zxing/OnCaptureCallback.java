/*
 * Stand-in for ZXingLite 1.x's result callback (see CaptureHelper).
 */
package com.king.zxing;

public interface OnCaptureCallback {

	/**
	 * @return true when the result is consumed here; false leaves it to the capture screen, which
	 * then finishes with the result
	 */
	boolean onResultCallback(String result);
}
