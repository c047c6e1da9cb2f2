/*
 * Runs login, submit, re-login, automatic submit and connection failure against ReturnsServer. Its
 * URL reaches the app through the returns.server property. Network callbacks arrive on OkHttp
 * threads, so await alternates sleeping with draining the main looper until a condition holds.
 */
package com.garvobex.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import returns.ReturnsServer;

/**
 * 登录、提交、重新登录和自动提交，连本机的退货服务器替身
 */
// 应用代码的 System.currentTimeMillis 只在被插桩时跟随 Robolectric 的时钟
@Config(instrumentedPackages = "com.garvobex.scan")
@RunWith(RobolectricTestRunner.class)
public class ReturnsServerTest {

	private ReturnsServer server;

	@Before
	public void startServer() throws Exception {
		// The server is created with port 0 and one clerk/returns account. serverUrl reads the
		// property on every call, so setting it here redirects all later requests.
		server = new ReturnsServer(0, Collections.singletonMap("clerk", "returns"));
		System.setProperty("returns.server", server.url());
		// 提交用的Cookie存在静态表里，每个用例从空表开始
		Field cookieStore = MainActivity.class.getDeclaredField("cookieStore");
		cookieStore.setAccessible(true);
		((Map<?, ?>) cookieStore.get(null)).clear();
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("returns.server");
	}

	/** 网络回调在 OkHttp 的线程上，结果投递到主线程 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds. The final assertion fails the test
		// if the condition never held.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static boolean toastStartsWith(String text) {
		// Null is checked first because no toast may have been shown yet.
		return ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(text);
	}

	private static LoginActivity login(String name, String password) throws InterruptedException {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_name)).setText(name);
		((EditText) login.findViewById(R.id.et_pass)).setText(password);
		// Resetting lets the callers tell this attempt's toast from an earlier one.
		ShadowToast.reset();
		login.findViewById(R.id.tv_login).performClick();
		return login;
	}

	private static MainActivity loggedIn() throws InterruptedException {
		LoginActivity login = login("clerk", "returns");
		// LoginActivity finishes only on the success path, and the intent it started is used to
		// build MainActivity.
		await(login::isFinishing);
		return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	private static void add(MainActivity main, String number) {
		((EditText) main.findViewById(R.id.et_no)).setText(number);
		main.findViewById(R.id.tv_confirm).performClick();
	}

	private static String submit(MainActivity main) throws InterruptedException {
		// Resetting lets the await see only this submit's result. The loading dialog is a plain
		// Dialog rather than an AlertDialog, so it is not mistaken for that result.
		ShadowDialog.reset();
		main.findViewById(R.id.tv_post).performClick();
		await(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void loginSavesSessionAndOpensMain() throws Exception {
		// An empty password is refused locally without a request. A wrong one gets a non-success
		// status, and the login screen stays open.
		LoginActivity login = login("clerk", "");
		assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());
		login = login("clerk", "wrong");
		await(() -> toastStartsWith("登录失败"));
		assertFalse(login.isFinishing());

		MainActivity main = loggedIn();
		assertEquals("clerk", ((TextView) main.findViewById(R.id.tv_username)).getText().toString());
		// The password is stored in Base64, and the session pair starts with its cookie name.
		assertEquals("returns", Base64Utils.decodeToString(PreferencesUtils.getString(main, PreferencesUtils.LoginPwd, "")));
		assertTrue(PreferencesUtils.getString(main, PreferencesUtils.ASPSESSIONID, "").startsWith("ASPSESSIONID"));
	}

	@Test
	public void submitShowsTakenAndDuplicateNumbers() throws Exception {
		MainActivity main = loggedIn();
		add(main, "SF1");
		add(main, "SF2");
		String first = submit(main);
		// The result dialog is expected to count the submitted numbers and list each one.
		assertTrue(first, first.contains("成功提交 2 个单号") && first.contains("SF1") && first.contains("SF2"));
		add(main, "SF3");
		String second = submit(main);
		// The list is kept after a submit, so the second run sends SF3, SF2 and SF1. The server
		// takes only SF3 and skips the other two in list order, numbered from 1.
		assertTrue(second, second.contains("成功提交 1 个单号：\n  1. SF3"));
		assertTrue(second, second.contains("重复跳过 2 个单号：\n  1. SF2\n  2. SF1"));
	}

	@Test
	public void expiredSessionLogsInAgainAndRetries() throws Exception {
		MainActivity main = loggedIn();
		String oldSession = PreferencesUtils.getString(main, PreferencesUtils.ASPSESSIONID, "");
		// Dropping the server's sessions makes the stored cookie stale. The app is expected to log
		// in again with the saved credentials, retry the submit, and store a new session.
		server.dropSessions();
		add(main, "SF1");
		assertTrue(submit(main).contains("成功提交 1 个单号"));
		assertNotEquals(oldSession, PreferencesUtils.getString(main, PreferencesUtils.ASPSESSIONID, ""));
	}

	@Test
	public void expiredSessionWithoutCredentialsOpensLogin() throws Exception {
		// Only a cookie is stored, with no saved name or password. The server does not know this
		// cookie, so the submit is expected to end on the login screen.
		PreferencesUtils.putString(RuntimeEnvironment.getApplication(), PreferencesUtils.ASPSESSIONID, "ASPSESSIONIDQSTRA=1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		add(main, "SF1");
		main.findViewById(R.id.tv_post).performClick();
		await(main::isFinishing);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void autoSubmitAfterThreeIdleMinutesClearsAllDuplicates() throws Exception {
		MainActivity main = loggedIn();
		add(main, "SF1");
		// Three idle minutes trigger an automatic submit, and the accepted number stays in the
		// list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		await(() -> toastStartsWith("自动提交成功1个"));
		assertEquals("数量 1", ((TextView) main.findViewById(R.id.tv_txt0)).getText().toString());

		// In the next idle round every number is already taken, and the list is expected to be
		// emptied.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		await(() -> toastStartsWith("自动提交：所有单号已存在"));
		assertEquals("数量 0", ((TextView) main.findViewById(R.id.tv_txt0)).getText().toString());
	}

	@Test
	public void noServerEndsInFailureToast() throws Exception {
		MainActivity main = loggedIn();
		// Stopping the server makes the connection fail, which is expected to end in the
		// connection-failure toast.
		server.stop();
		add(main, "SF1");
		main.findViewById(R.id.tv_post).performClick();
		await(() -> toastStartsWith("连接服务器失败"));
	}
}
