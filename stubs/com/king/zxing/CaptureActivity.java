/*
 * Stand-in for ZXingLite 1.x's scanner screen, which no registry here serves: only the members that
 * the app calls. It has no camera; frames reach it through getCaptureHelper().onPreviewFrame.
 */
package com.king.zxing;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

	/** The extra that holds the decoded text when the screen finishes with RESULT_OK. */
	public static final String KEY_RESULT = "SCAN_RESULT";

	private CaptureHelper captureHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initCaptureHelper();
	}

	public void initCaptureHelper() {
		captureHelper = new CaptureHelper(this);
	}

	public CaptureHelper getCaptureHelper() {
		return captureHelper;
	}
}
