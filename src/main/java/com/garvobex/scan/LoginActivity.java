/*
 * Validates the entered name and password, sends them with loginCall, and on an HTTP success saves
 * the cookies, the name and the Base64 password, then opens MainActivity. The loading dialog is
 * shown before the request and dismissed in each of the three outcomes. OkHttp callbacks arrive
 * off the main thread, so every UI change is posted through runOnUiThread.
 */
package com.garvobex.scan;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 登录页面（启动页）
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private EditText et_name, et_pass;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_login;
	}

	@Override
	protected void initView() {
		super.initView();
		et_name = find(R.id.et_name);
		et_pass = find(R.id.et_pass);
		find(R.id.tv_login).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the name is trimmed. A password made of spaces passes the empty check and is sent
		// as typed.
		String username = et_name.getText().toString().trim();
		String password = et_pass.getText().toString();
		if (username.isEmpty() || password.isEmpty()) {
			Toast.makeText(context, "请输入用户名和密码", Toast.LENGTH_SHORT).show();
			return;
		}

		LoadingDialog.getInstance(context).show();

		loginCall(username, password).enqueue(new Callback() {
			@Override
			public void onFailure(@NonNull Call call, @NonNull IOException e) {
				runOnUiThread(() -> {
					LoadingDialog.getInstance(context).dismiss();
					Toast.makeText(context, "连接服务器失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
				});
			}

			@Override
			public void onResponse(@NonNull Call call, @NonNull Response response) {
				// The body is never read, so closing it here is enough; the status code and
				// headers used below stay readable after close.
				response.close();
				if (!response.isSuccessful()) {
					runOnUiThread(() -> {
						LoadingDialog.getInstance(context).dismiss();
						Toast.makeText(context, "登录失败，错误码: " + response.code(), Toast.LENGTH_SHORT).show();
					});
					return;
				}
				saveSession(response);
				// Preferences are written from the network thread. apply makes the values readable
				// at once and writes them to disk later.
				PreferencesUtils.putString(context, PreferencesUtils.LoginID, username);
				PreferencesUtils.putString(context, PreferencesUtils.LoginPwd, Base64Utils.encodeToString(password));

				runOnUiThread(() -> {
					LoadingDialog.getInstance(context).dismiss();
					startActivity(new Intent(context, MainActivity.class));
					// Finishing removes the login screen, so pressing back in MainActivity does
					// not return to it.
					finish();
				});
			}
		});
	}
}
