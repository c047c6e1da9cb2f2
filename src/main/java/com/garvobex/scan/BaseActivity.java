/*
 * Shared base for activities. onCreate stores the activity in context before initView runs, so
 * subclasses can use context and find for their views there. It also builds the login request and
 * writes the session cookies from a response into preferences, which LoginActivity relies on.
 */
package com.garvobex.scan;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 页面基类：加载布局后调用 initView
 */
public abstract class BaseActivity extends AppCompatActivity {

	/**
	 * Assigned in onCreate. saveSession writes preferences through it, so saveSession must not run
	 * before onCreate.
	 */
	protected Activity context;

	/**
	 * 退货服务器接口地址，服务器地址可由系统属性 returns.server 指定
	 */
	public static String serverUrl(String api) {
		// The property is read on every call, so setting it at runtime redirects later requests,
		// as the tests do. api is appended as given: "loginsaveapi.php" yields the default base
		// followed directly by that name.
		return System.getProperty("returns.server", "https://www.returns-service.example/") + api;
	}

	/**
	 * 登录请求：用户名和密码提交到 loginsaveapi.php
	 */
	protected Call loginCall(String username, String password) {
		// A new client is made per login. The returned Call has not run yet, so the caller chooses
		// enqueue or execute.
		OkHttpClient httpClient = new OkHttpClient();
		FormBody formBody = new FormBody.Builder()
				.add("name", username)
				.add("pass", password)
				.build();

		Request request = new Request.Builder()
				.post(formBody)
				.url(serverUrl("loginsaveapi.php"))
				.addHeader("Content-Type", "application/x-www-form-urlencoded")
				.build();

		return httpClient.newCall(request);
	}

	/**
	 * 保存登录返回的会话Cookie
	 */
	protected void saveSession(Response response) {
		// Only the name=value part before the first semicolon is kept. For example,
		// "ASPSESSIONIDQSTRA=1; path=/" is stored as "ASPSESSIONIDQSTRA=1". If several headers
		// match the same key, the last one wins.
		List<String> cookies = response.headers("Set-Cookie");
		for (String cookie : cookies) {
			if (cookie.contains("ASPSESSIONID")) {
				PreferencesUtils.putString(context, PreferencesUtils.ASPSESSIONID, cookie.split(";")[0]);
			}
			if (cookie.contains("security_session_verify")) {
				PreferencesUtils.putString(context, PreferencesUtils.security_session_verify, cookie.split(";")[0]);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(getLayoutId());
		initView();
	}

	protected abstract int getLayoutId();

	protected void initView() {
	}

	protected <T extends View> T find(int id) {
		return findViewById(id);
	}
}
