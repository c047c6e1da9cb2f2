/*
 * Drives the app inside one Robolectric test against a local returns server stub, and main turns
 * the test's outcome into the exit status. run keeps one current activity: each input line acts on
 * it, the main looper is drained, any newly started activity replaces it, and its view tree is
 * printed recursively.
 */
package com.garvobex.scan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import returns.ReturnsServer;

/**
 * 应用的启动方式（不属于测试）：在 Robolectric 下打开启动页 LoginActivity，并在本机启动退货服务器替身，
 * 用户 clerk，密码 returns。标准输入每行一步："视图id 文字" 填写，"视图id" 点击，"back" 返回；
 * 每步之后打印当前页面的视图 id 和文字、最新的提示和对话框。
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void run() throws Exception {
		// Port 0 takes a free port; the property carries its URL and is set before the first
		// activity is built.
		ReturnsServer server = new ReturnsServer(0, Collections.singletonMap("clerk", "returns"));
		System.setProperty("returns.server", server.url());
		Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		print(activity);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			// The limit of 2 keeps spaces inside the text: "remark a b" gives id remark and text
			// "a b".
			String[] step = line.trim().split(" ", 2);
			if (step[0].equals("back")) {
				activity.onBackPressed();
			} else {
				View view = activity.findViewById(activity.getResources().getIdentifier(step[0], "id", activity.getPackageName()));
				if (view == null) {
					System.out.println("没有视图 " + step[0]);
					continue;
				}
				// A text step needs a TextView or a subclass; any other view throws
				// ClassCastException, which ends the run.
				if (step.length > 1) {
					((TextView) view).setText(step[1]);
				} else {
					view.performClick();
				}
			}
			// 等待网络回调回到主线程
			for (int i = 0; i < 15; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				// The activity is built with the intent itself so its extras reach the new screen;
				// only the latest started activity is followed.
				activity = Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
			}
			print(activity);
		}
		server.stop();
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? "（已结束）" : ""));
		print(activity.getWindow().getDecorView(), "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("-- 对话框");
			print(dialog.getWindow().getDecorView(), "");
		}
		// The latest toast stays the latest until another is shown, so it is printed again after
		// later steps.
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("-- 提示: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static void print(View view, String indent) {
		// Children of an id-less or hidden group are still visited and keep the parent's indent.
		if (view.getId() != View.NO_ID && view.getVisibility() == View.VISIBLE) {
			String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
			System.out.println(indent + view.getResources().getResourceEntryName(view.getId()) + " " + view.getClass().getSimpleName() + text);
			indent += "  ";
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
