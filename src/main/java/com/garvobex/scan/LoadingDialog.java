/*
 * Caches one non-cancelable progress dialog. getInstance compares the owner by identity and
 * replaces the cached dialog when a different context asks, so show and dismiss calls from one
 * activity reach the same dialog.
 */
package com.garvobex.scan;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * 加载中对话框，同一页面共用一个
 */
public class LoadingDialog extends Dialog {

	private static LoadingDialog instance;
	private final Context owner;

	private LoadingDialog(Context context) {
		super(context);
		owner = context;
		setContentView(new ProgressBar(context));
		setCancelable(false);
	}

	public static LoadingDialog getInstance(Context context) {
		if (instance == null || instance.owner != context) {
			instance = new LoadingDialog(context);
		}
		return instance;
	}
}
