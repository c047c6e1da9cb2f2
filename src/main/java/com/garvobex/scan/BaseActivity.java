package com.garvobex.scan;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 页面基类：加载布局后调用 initView
 */
public abstract class BaseActivity extends AppCompatActivity {

	protected Activity context;

	/**
	 * 退货服务器接口地址，服务器地址可由系统属性 returns.server 指定
	 */
	public static String serverUrl(String api) {
		return System.getProperty("returns.server", "https://www.returns-service.example/") + api;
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
