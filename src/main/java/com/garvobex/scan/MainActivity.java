/*
 * Collects shipment codes with a remark and a timestamp into mList, shows them in a RecyclerView
 * and saves them to preferences as Gson JSON after each change. Codes come from the confirm
 * button, from typing in input mode (type 2) after a 300 ms pause or an editor action, or from the
 * scanner activity under request code 600. All entries are posted to step22api.php in one form
 * field, either through doPost or automatically once three minutes pass with no interaction. Every
 * touch, key, click and text change restarts that Handler timer. Both submit paths share the
 * static cookieStore, and a not-logged-in reply triggers reLoginAndRetry, which logs in again and
 * reruns the work.
 */
package com.garvobex.scan;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 主扫描页面 - 带自动提交功能和重复检测
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

	/**
	 * Extra key that parseScanResult reads the scanned text from in the Intent the scanner
	 * returns.
	 */
	public static String SCAN_RESULT = "SCAN_RESULT";
	/**
	 * 1 is set by rb_one, 2 by rb_two; 2 turns on auto-add after typing, add on editor action,
	 * bouncing focus back from the remark field, and a new scan after each scan result.
	 */
	private int type = 1;
	private TextView tv_total_count;
	private EditText et_no, tv_num, et_mark;
	private RadioGroup rg_choose;
	/**
	 * Working list, newest entry at index 0; the adapter is refilled from it by clear-and-add, and
	 * it is saved under PreferencesUtils.ReturnList after each edit.
	 */
	private List<ReturnModel> mList;
	private ReturnAdapter adapter;
	private RecyclerView rlv_content;
	/**
	 * noBuilder holds the request payload and copyBuilder the clipboard text; each is emptied
	 * before it is rebuilt.
	 */
	private StringBuilder noBuilder, copyBuilder;
	private Disposable disposable;

	// 清空按钮连续点击计数
	private int clearClickCount = 0;
	/**
	 * Posts the task that sets clearClickCount back to 0 two seconds after the latest clear click.
	 */
	private Handler clearHandler = new Handler();

	/**
	 * Read once in initView and only tested for emptiness, to decide whether to go to
	 * LoginActivity.
	 */
	private String sessionId;
	private TextView tv_txt0;

	// 输入优化相关
	private Handler inputHandler = new Handler();
	/**
	 * Pending debounce task from afterTextChanged; each keystroke cancels it and posts a new one,
	 * so only the last one runs.
	 */
	private Runnable inputRunnable;
	private Handler focusHandler = new Handler();
	/**
	 * Pending task that moves focus from et_mark back to et_no in input mode.
	 */
	private Runnable focusRunnable;

	// 自动提交相关变量
	private static final long AUTO_SUBMIT_DELAY = 3 * 60 * 1000;
	private Handler autoSubmitHandler = new Handler();
	private Runnable autoSubmitRunnable;
	/**
	 * The timer runnable compares now minus this value with AUTO_SUBMIT_DELAY (180000 ms). It
	 * starts at construction time, so the first idle period counts from when the activity was
	 * created.
	 */
	private long lastInteractionTime = System.currentTimeMillis();
	/**
	 * True from the start of performAutoSubmit until its callback runs on the UI thread; while it
	 * is set, a timer firing re-arms instead of posting again.
	 */
	private boolean isAutoSubmitting = false;

	// 会话保持相关
	private static final long COOKIE_EXPIRY_EXTENSION = 7 * 24 * 60 * 60;

	// Cookie存储
	private static final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();

	@Override
	protected int getLayoutId() {
		return R.layout.activity_main;
	}

	/**
	 * Wires every view, restores the saved list and arms the auto-submit timer, but only after a
	 * stored session id is found.
	 */
	@Override
	protected void initView() {
		super.initView();

		find(R.id.tv_modify).setOnClickListener(this);

		// 获取登录信息
		sessionId = PreferencesUtils.getString(context, PreferencesUtils.ASPSESSIONID, "");
		// With no stored session, the return skips all setup below, so no listeners, list or timer
		// exist before finish.
		if (sessionId.isEmpty()) {
			Toast.makeText(context, "请登录后再使用", Toast.LENGTH_SHORT).show();
			startActivity(new Intent(context, LoginActivity.class));
			finish();
			return;
		} else {
			((TextView) find(R.id.tv_username)).setText(PreferencesUtils.getString(context, PreferencesUtils.LoginID, ""));
		}

		// 初始化各个视图组件
		noBuilder = new StringBuilder();
		copyBuilder = new StringBuilder();
		find(R.id.tv_post).setOnClickListener(this);
		find(R.id.iv_scan).setOnClickListener(this);
		find(R.id.tv_confirm).setOnClickListener(this);
		find(R.id.tv_clear).setOnClickListener(this);
		find(R.id.tv_copy).setOnClickListener(this);
		find(R.id.tv_list).setOnClickListener(this);
		et_no = find(R.id.et_no);
		tv_num = find(R.id.tv_num);
		et_mark = find(R.id.et_mark);
		rg_choose = find(R.id.rg_choose);
		tv_txt0 = find(R.id.tv_txt0);
		// Same view as tv_num; it is locked against focus and clicks so it only shows the entry
		// count.
		tv_total_count = find(R.id.tv_num);

		// 设置tv_num为只读状态（不可编辑）
		tv_total_count.setFocusable(false);
		tv_total_count.setClickable(false);
		tv_total_count.setCursorVisible(false);
		tv_total_count.setBackgroundResource(android.R.color.transparent);

		// Switching to rb_two empties and focuses et_no so the next typed or scanned code starts
		// in a blank field; any mode change counts as interaction.
		rg_choose.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_one:
					type = 1;
					break;
				case R.id.rb_two:
					type = 2;
					et_no.setText("");
					et_no.requestFocus();
					break;
				default:
					break;
				}
				resetAutoSubmitTimer();
			}
		});

		// 输入所有单号时，根据模式自动添加到列表
		et_no.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// Clearing et_no after an add runs this again with empty text, which posts nothing, so
			// adding does not loop. For example, typing four characters quickly posts four
			// runnables, each cancelling the one before; only the last fires, 300 ms after the
			// final keystroke. The runnable checks the text and the mode again because either may
			// change during the wait.
			@Override
			public void afterTextChanged(Editable s) {
				resetAutoSubmitTimer();
				// 输入模式下：输入停顿后自动添加
				if (type == 2) {
					String inputText = s.toString().trim();
					if (!inputText.isEmpty()) {
						if (inputRunnable != null) {
							inputHandler.removeCallbacks(inputRunnable);
						}
						inputRunnable = new Runnable() {
							@Override
							public void run() {
								String currentText = et_no.getText().toString().trim();
								if (!currentText.isEmpty() && type == 2) {
									addToAutoList();
								}
							}
						};
						inputHandler.postDelayed(inputRunnable, 300);
					}
				}
			}
		});

		// 监听输入法完成动作
		et_no.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			// Cancels the pending debounce before adding, so the same code is not added twice. It
			// returns true whenever the text is non-empty in input mode; otherwise false lets the
			// IME do its default action.
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				resetAutoSubmitTimer();
				// 输入模式下：点击完成按钮添加单号
				if (type == 2) {
					String inputText = et_no.getText().toString().trim();
					if (!inputText.isEmpty()) {
						if (inputRunnable != null) {
							inputHandler.removeCallbacks(inputRunnable);
						}
						addToAutoList();
						return true;
					}
				}
				return false;
			}
		});

		// 备注输入框焦点处理
		et_mark.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			// In input mode et_mark loses focus to et_no 100 ms after gaining it, so typing keeps
			// going to the code field.
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					resetAutoSubmitTimer();
					// 输入模式下：当备注输入框获得焦点后，延迟将焦点返回到单号输入框
					if (type == 2) {
						if (focusRunnable != null) {
							focusHandler.removeCallbacks(focusRunnable);
						}
						focusRunnable = new Runnable() {
							@Override
							public void run() {
								if (type == 2) {
									et_no.requestFocus();
								}
							}
						};
						focusHandler.postDelayed(focusRunnable, 100);
					}
				}
			}
		});

		rlv_content = find(R.id.rlv_content);
		adapter = new ReturnAdapter(R.layout.item_return_layout);
		rlv_content.setLayoutManager(new LinearLayoutManager(context));
		rlv_content.setAdapter(adapter);
		mList = new ArrayList<>();
		// The catch covers any parse or addAll failure, so a missing, empty or malformed saved
		// value leaves mList empty instead of stopping setup.
		try {
			String json = PreferencesUtils.getString(context, PreferencesUtils.ReturnList, "");
			Gson gson = new Gson();
			List<ReturnModel> returnList = gson.fromJson(json, new TypeToken<List<ReturnModel>>() {
			}.getType());
			mList.addAll(returnList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		adapter.addData(mList);
		updateCountDisplay();
		// position is an index into mList; this works because the adapter data is rebuilt from
		// mList in the same order.
		adapter.setDelNotice(new ReturnAdapter.DelNotice() {
			@Override
			public void index(int position) {
				try {
					mList.remove(position);
					adapter.getData().clear();
					adapter.addData(mList);
					PreferencesUtils.putString(context, PreferencesUtils.ReturnList, new Gson().toJson(mList));
					updateCountDisplay();
					resetAutoSubmitTimer();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Each listener must be attached before the timer starts; startAutoSubmitTimer returns
		// early when the restored list is empty.
		setupUserInteractionDetection();
		startAutoSubmitTimer();
	}

	// ========== 用户交互检测 ==========
	private void setupUserInteractionDetection() {
		// Returns false so the touch is still delivered to the views; dispatchTouchEvent also
		// resets the timer for every event.
		View rootView = findViewById(android.R.id.content);
		if (rootView != null) {
			rootView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					resetAutoSubmitTimer();
					return false;
				}
			});
		}
	}

	// ========== 自动提交计时器相关方法 ==========
	private void startAutoSubmitTimer() {
		// Removing the old runnable first keeps at most one auto-submit runnable pending, because
		// every post goes through this method. If the list is empty or the activity is destroyed,
		// the timer is left stopped.
		stopAutoSubmitTimer();
		if (mList == null || mList.isEmpty() || isDestroyed()) {
			return;
		}
		autoSubmitRunnable = new Runnable() {
			@Override
			public void run() {
				long currentTime = System.currentTimeMillis();
				// If the idle check fails, or a submit is already in flight, the runnable re-arms
				// for a further full delay instead of posting.
				if (currentTime - lastInteractionTime >= AUTO_SUBMIT_DELAY) {
					if (mList != null && !mList.isEmpty() && !isAutoSubmitting) {
						performAutoSubmit();
					} else {
						startAutoSubmitTimer();
					}
				} else {
					startAutoSubmitTimer();
				}
			}
		};
		autoSubmitHandler.postDelayed(autoSubmitRunnable, AUTO_SUBMIT_DELAY);
	}

	private void stopAutoSubmitTimer() {
		if (autoSubmitRunnable != null) {
			autoSubmitHandler.removeCallbacks(autoSubmitRunnable);
		}
	}

	/**
	 * Called from nearly every event; it restarts the full three-minute delay, so an auto submit
	 * needs three quiet minutes. With an empty list it only cancels.
	 */
	private void resetAutoSubmitTimer() {
		lastInteractionTime = System.currentTimeMillis();
		if (mList != null && !mList.isEmpty()) {
			startAutoSubmitTimer();
		} else {
			stopAutoSubmitTimer();
		}
	}

	/**
	 * Builds a fresh client whose cookie jar shares the static cookieStore, so cookies outlive
	 * each call and each activity instance. saveFromResponse replaces the whole list for a host.
	 * loadForRequest uses savedSession only when that host has no entry yet.
	 */
	private void performAutoSubmit() {
		if (mList == null || mList.isEmpty()) {
			startAutoSubmitTimer();
			return;
		}

		isAutoSubmitting = true;
		OkHttpClient httpClient = new OkHttpClient.Builder()
				.cookieJar(new CookieJar() {
					@Override
					public void saveFromResponse(@NonNull HttpUrl url, @NonNull List<Cookie> cookies) {
						cookieStore.put(url.host(), cookies);
					}

					@Override
					public List<Cookie> loadForRequest(@NonNull HttpUrl url) {
						List<Cookie> cookies = cookieStore.get(url.host());
						return cookies != null ? cookies : savedSession(url);
					}
				})
				.build();

		// Example: entries (A1, 无, T1) then (B2, box, T2) give "A1@,无@,T1@;B2@,box@,T2@;", in
		// mList order, newest first, ending with "@;".
		noBuilder.delete(0, noBuilder.length());
		for (ReturnModel model : mList) {
			noBuilder.append(model.getCom_name())
					.append("@,")
					.append(model.getContent())
					.append("@,")
					.append(model.getTime())
					.append("@;");
		}

		String mclass = PreferencesUtils.getString(context, PreferencesUtils.mClass, "");
		Log.d("MainActivity", "自动提交 - 分类ID: " + mclass);
		Log.d("MainActivity", "自动提交 - 数据: " + noBuilder.toString());

		try {
			// Values are URL-encoded here and then added with addEncoded, so FormBody does not
			// encode them a second time.
			String encodedMclass = URLEncoder.encode(mclass, "UTF-8");
			String encodedComName = URLEncoder.encode(noBuilder.toString(), "UTF-8");

			FormBody formBody = new FormBody.Builder()
					.addEncoded("mclass", encodedMclass)
					.addEncoded("com_name", encodedComName)
					.build();

			Request request = new Request.Builder()
					.url(serverUrl("step22api.php"))
					.post(formBody)
					.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
					.addHeader("Accept", "application/json")
					.build();

			httpClient.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(@NonNull Call call, @NonNull IOException e) {
					runOnUiThread(() -> {
						isAutoSubmitting = false;
						Toast.makeText(context, "自动提交失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
						startAutoSubmitTimer();
					});
				}

				@Override
				public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
					// The body is read on OkHttp's worker thread; all UI and field changes happen
					// inside runOnUiThread.
					final String responseData = response.body().string();
					runOnUiThread(() -> {
						isAutoSubmitting = false;

						if (response.isSuccessful()) {
							try {
								JSONObject jsonResponse = new JSONObject(responseData);
								String status = jsonResponse.optString("status");

								if (status.equals("success")) {
									int insertedCount = jsonResponse.optInt("inserted_count", 0);
									int duplicateCount = jsonResponse.optInt("duplicate_count", 0);
									int totalSubmitted = jsonResponse.optInt("total_submitted", 0);

									// The auto path clears the list only when nothing was inserted
									// and the duplicates equal the total. For example 0 inserted,
									// 5 duplicate, 5 total clears it, and so do all zeros. With 3
									// inserted and 0 duplicate the list is kept.
									if (insertedCount == 0 && duplicateCount == totalSubmitted) {
										mList.clear();
										adapter.getData().clear();
										adapter.notifyDataSetChanged();
										PreferencesUtils.putString(context, PreferencesUtils.ReturnList, "");
										updateCountDisplay();
										Toast.makeText(context, "自动提交：所有单号已存在，列表已清空", Toast.LENGTH_LONG).show();
									} else if (insertedCount > 0 && duplicateCount == 0) {
										Toast.makeText(context, "自动提交成功" + insertedCount + "个", Toast.LENGTH_SHORT).show();
									} else if (insertedCount > 0 && duplicateCount > 0) {
										Toast.makeText(context, "成功" + insertedCount + "个，重复" + duplicateCount + "个", Toast.LENGTH_SHORT).show();
									}
								} else {
									// Login loss is detected by a substring of the raw reply;
									// after re-login the timer is reset rather than resubmitting
									// at once.
									if (responseData.contains("未登录") || responseData.contains("login")) {
										handleSessionExpiredForAuto();
									} else {
										String message = jsonResponse.optString("message", "未知错误");
										Toast.makeText(context, "自动提交失败: " + message, Toast.LENGTH_SHORT).show();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(context, "自动提交响应解析失败", Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(context, "自动提交失败，错误码: " + response.code(), Toast.LENGTH_SHORT).show();
						}

						// Re-arms only while entries remain, so a cleared list ends the cycle.
						if (mList != null && !mList.isEmpty()) {
							startAutoSubmitTimer();
						}
					});
				}
			});
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support; this branch only restores the
			// flag and the timer.
			e.printStackTrace();
			isAutoSubmitting = false;
			Toast.makeText(context, "自动提交编码错误", Toast.LENGTH_SHORT).show();
			startAutoSubmitTimer();
		}
	}

	/**
	 * After a successful re-login the next auto attempt waits another three idle minutes.
	 */
	private void handleSessionExpiredForAuto() {
		Toast.makeText(context, "会话已过期，正在重新登录...", Toast.LENGTH_SHORT).show();
		reLoginAndRetry(() -> {
			resetAutoSubmitTimer();
		});
	}

	// ========== 重复检测方法 ==========
	private boolean isComNameExists(String comName) {
		// Exact, case-sensitive linear match against stored codes, which are stored already
		// cleaned, so callers pass the cleaned form.
		if (mList == null || mList.isEmpty()) {
			return false;
		}

		for (ReturnModel model : mList) {
			if (model.getCom_name().equals(comName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 更新数量显示
	 */
	private void updateCountDisplay() {
		// Writes the same count to both labels; each is null-checked.
		int count = (mList != null) ? mList.size() : 0;

		if (tv_txt0 != null) {
			tv_txt0.setText("数量 " + count);
		}

		if (tv_total_count != null) {
			tv_total_count.setText(String.valueOf(count));
		}
	}

	// ========== 单号清理方法 ==========
	private String cleanTrackingNumber(String comName) {
		// Each replace removes every occurrence of a marker anywhere in the code, then the result
		// is trimmed. For example "AB-1-1-123" becomes "AB123" and "r02tXY9" becomes "XY9".
		// Mixed-case forms such as "R02t" are not matched. If nothing is left, as with "R02Z"
		// alone, the original is returned, so an entry is not blank.
		if (comName == null || comName.isEmpty()) {
			return comName;
		}

		String cleaned = comName;
		cleaned = cleaned.replace("-1-1-", "");
		cleaned = cleaned.replace(" -1-1-", "");
		cleaned = cleaned.replace("-1-1- ", "");
		cleaned = cleaned.replace("R02Z", "");
		cleaned = cleaned.replace(" R02Z", "");
		cleaned = cleaned.replace("R02Z ", "");
		cleaned = cleaned.replace("r02z", "");
		cleaned = cleaned.replace(" r02z", "");
		cleaned = cleaned.replace("r02z ", "");
		cleaned = cleaned.replace("R02T", "");
		cleaned = cleaned.replace(" R02T", "");
		cleaned = cleaned.replace("R02T ", "");
		cleaned = cleaned.replace("r02t", "");
		cleaned = cleaned.replace(" r02t", "");
		cleaned = cleaned.replace("r02t ", "");
		cleaned = cleaned.trim();

		if (cleaned.isEmpty()) {
			return comName;
		}

		return cleaned;
	}

	// ========== 添加到自动提交列表 ==========
	private void addToAutoList() {
		// Input-mode add. Unlike the confirm button it trims the remark and does not clear
		// et_mark, so the same remark carries over to later codes.
		String comName = et_no.getText().toString().trim();
		if (comName.isEmpty()) {
			return;
		}

		String cleanedComName = cleanTrackingNumber(comName);

		if (!cleanedComName.equals(comName)) {
			Toast.makeText(context, "单号已清理: " + comName + " → " + cleanedComName,
					Toast.LENGTH_SHORT).show();
		}

		// A duplicate only empties the field; the list and preferences are left unchanged.
		if (isComNameExists(cleanedComName)) {
			Toast.makeText(context, "单号重复，不添加此单号: " + cleanedComName, Toast.LENGTH_SHORT).show();
			et_no.setText("");
			if (type == 2) {
				et_no.requestFocus();
			}
			return;
		}

		String mark = et_mark.getText().toString().trim();
		if (mark.isEmpty()) {
			mark = "无";
		}

		String time = DateFormatUtils.long2Str(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");

		ReturnModel returnModel = new ReturnModel();
		returnModel.setCom_name(cleanedComName);
		returnModel.setZy("1");
		returnModel.setContent(mark);
		returnModel.setTime(time);

		if (mList.size() > 0) {
			mList.add(0, returnModel);
		} else {
			mList.add(returnModel);
		}

		adapter.getData().clear();
		adapter.addData(mList);
		updateCountDisplay();

		// Clearing here runs afterTextChanged with empty text, which does not schedule a new add.
		et_no.setText("");

		PreferencesUtils.putString(context, PreferencesUtils.ReturnList, new Gson().toJson(mList));

		// 输入模式下，确保焦点在单号输入框
		if (type == 2) {
			// The 100 ms delay lets focus changes caused by the add finish before et_no takes
			// focus back.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					et_no.requestFocus();
				}
			}, 100);
		}

		Toast.makeText(context, "已添加: " + cleanedComName, Toast.LENGTH_SHORT).show();
	}

	// ========== 提交数据到服务器 ==========
	public void doPost() throws UnsupportedEncodingException {
		// Public entry for a manual submit; it only forwards to doPostAfterLoginCheck.
		doPostAfterLoginCheck();
	}

	/**
	 * Sends the same payload as the auto path, but it does not clear the list; results go to a
	 * dialog. It also runs as the retry after re-login.
	 */
	private void doPostAfterLoginCheck() throws UnsupportedEncodingException {
		if (mList == null || mList.isEmpty()) {
			runOnUiThread(() -> Toast.makeText(context, "没有可提交的单号", Toast.LENGTH_SHORT).show());
			return;
		}

		LoadingDialog.getInstance(context).show();

		OkHttpClient httpClient = new OkHttpClient.Builder()
				.cookieJar(new CookieJar() {
					@Override
					public void saveFromResponse(@NonNull HttpUrl url, @NonNull List<Cookie> cookies) {
						cookieStore.put(url.host(), cookies);
					}

					@Override
					public List<Cookie> loadForRequest(@NonNull HttpUrl url) {
						List<Cookie> cookies = cookieStore.get(url.host());
						return cookies != null ? cookies : savedSession(url);
					}
				})
				.build();

		noBuilder.delete(0, noBuilder.length());
		for (ReturnModel model : mList) {
			noBuilder.append(model.getCom_name())
					.append("@,")
					.append(model.getContent())
					.append("@,")
					.append(model.getTime())
					.append("@;");
		}

		String mclass = PreferencesUtils.getString(context, PreferencesUtils.mClass, "");

		Log.d("MainActivity", "提交分类ID: " + mclass);
		Log.d("MainActivity", "提交数据: " + noBuilder.toString());

		String encodedMclass = URLEncoder.encode(mclass, "UTF-8");
		String encodedComName = URLEncoder.encode(noBuilder.toString(), "UTF-8");

		FormBody formBody = new FormBody.Builder()
				.addEncoded("mclass", encodedMclass)
				.addEncoded("com_name", encodedComName)
				.build();

		Request request = new Request.Builder()
				.url(serverUrl("step22api.php"))
				.post(formBody)
				.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
				.addHeader("Accept", "application/json")
				.build();

		httpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(@NonNull Call call, @NonNull IOException e) {
				runOnUiThread(() -> {
					LoadingDialog.getInstance(context).dismiss();
					Toast.makeText(context, "连接服务器失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
				});
			}

			@Override
			public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
				final String responseData = response.body().string();
				runOnUiThread(() -> {
					LoadingDialog.getInstance(context).dismiss();
					if (response.isSuccessful()) {
						try {
							JSONObject jsonResponse = new JSONObject(responseData);
							String status = jsonResponse.optString("status");

							if (status.equals("success")) {
								// optJSONArray gives null when a key is missing, leaving that list
								// empty for the dialog.
								JSONArray insertedEntries = jsonResponse.optJSONArray("inserted_entries");
								JSONArray duplicateEntries = jsonResponse.optJSONArray("duplicate_entries");
								int insertedCount = jsonResponse.optInt("inserted_count", 0);
								int duplicateCount = jsonResponse.optInt("duplicate_count", 0);

								List<String> insertedList = new ArrayList<>();
								List<String> duplicateList = new ArrayList<>();

								if (insertedEntries != null) {
									for (int i = 0; i < insertedEntries.length(); i++) {
										insertedList.add(insertedEntries.getString(i));
									}
								}

								if (duplicateEntries != null) {
									for (int i = 0; i < duplicateEntries.length(); i++) {
										duplicateList.add(duplicateEntries.getString(i));
									}
								}

								showSubmitResultDialog(insertedList, duplicateList, insertedCount, duplicateCount);
							} else {
								if (responseData.contains("未登录") || responseData.contains("login")) {
									handleSessionExpired();
								} else {
									String message = jsonResponse.optString("message", "未知错误");
									Toast.makeText(context, "提交失败: " + message, Toast.LENGTH_SHORT).show();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// If the reply is not JSON, a raw substring check still reports
							// success.
							if (responseData.contains("\"status\":\"success\"")) {
								Toast.makeText(context, "提交成功，数据已保存", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context, "提交失败: " + responseData, Toast.LENGTH_LONG).show();
							}
						}
					} else {
						Toast.makeText(context, "提交失败，错误码: " + response.code(), Toast.LENGTH_LONG).show();
					}
				});
			}
		});

		// Runs right after enqueue, not after the reply, so the idle countdown restarts from the
		// moment of sending.
		resetAutoSubmitTimer();
	}

	/**
	 * Headers use the server counts and overflow lines use list sizes, and the two can differ.
	 * Each list shows at most 10 items; with 13 inserted codes it shows items 1 to 10, then "...
	 * 共13个". The dialog must be closed with its button.
	 */
	private void showSubmitResultDialog(List<String> insertedList, List<String> duplicateList,
										int insertedCount, int duplicateCount) {
		StringBuilder resultMessage = new StringBuilder();

		if (insertedCount > 0) {
			resultMessage.append("✅ 成功提交 ").append(insertedCount).append(" 个单号：\n");
			int showCount = Math.min(insertedList.size(), 10);
			for (int i = 0; i < showCount; i++) {
				resultMessage.append("  ").append(i + 1).append(". ").append(insertedList.get(i)).append("\n");
			}
			if (insertedList.size() > 10) {
				resultMessage.append("  ... 共").append(insertedList.size()).append("个\n");
			}
			resultMessage.append("\n");
		} else {
			resultMessage.append("✅ 成功提交 0 个单号\n\n");
		}

		if (duplicateCount > 0) {
			resultMessage.append("⚠️ 重复跳过 ").append(duplicateCount).append(" 个单号：\n");
			int showCount = Math.min(duplicateList.size(), 10);
			for (int i = 0; i < showCount; i++) {
				resultMessage.append("  ").append(i + 1).append(". ").append(duplicateList.get(i)).append("\n");
			}
			if (duplicateList.size() > 10) {
				resultMessage.append("  ... 共").append(duplicateList.size()).append("个\n");
			}
		}

		if (insertedCount == 0 && duplicateCount == 0) {
			resultMessage.append("没有提交任何单号");
		}

		new AlertDialog.Builder(context)
				.setTitle("提交结果")
				.setMessage(resultMessage.toString())
				.setPositiveButton("确定", (dialog, which) -> dialog.dismiss())
				.setCancelable(false)
				.show();

		String quickSummary = "✅ 成功: " + insertedCount + "个, ⚠️ 重复: " + duplicateCount + "个";
		Toast.makeText(context, quickSummary, Toast.LENGTH_LONG).show();
	}

	/**
	 * The retry reruns the whole manual submit, loading dialog included, with the cookies set up
	 * by re-login.
	 */
	private void handleSessionExpired() {
		Toast.makeText(context, "会话已过期，正在尝试重新登录...", Toast.LENGTH_SHORT).show();
		reLoginAndRetry(() -> {
			try {
				doPostAfterLoginCheck();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		});
	}

	// ========== 按钮点击事件处理 ==========
	@Override
	public void onClick(View v) {
		resetAutoSubmitTimer();

		switch (v.getId()) {
		case R.id.iv_scan:
			if (EasyPermissions.hasPermissions(context, Manifest.permission.CAMERA)) {
				startActivityForResult(new Intent(context, ExpressCaptureActivity.class), 600);
			} else {
				// Request code 600 matches the check in onPermissionsGranted, which opens the
				// scanner once the camera is granted.
				EasyPermissions.requestPermissions(context, "\"" + getString(R.string.app_name) + "\"需要获取相关权限才能正常使用,请确认", 600, Manifest.permission.CAMERA);
			}
			break;
		case R.id.tv_list:
			startActivity(new Intent().setClass(context, ReturnActivity.class));
			break;
		case R.id.tv_modify:
			et_no.setText("");
			et_mark.setText("");
			break;
		case R.id.tv_post:
			if (mList.size() == 0) {
				Toast.makeText(context, "请添加单号", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				doPost();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;
		// Manual add works in both modes; it stores the remark untrimmed (only its trimmed form is
		// tested), then clears both fields and hides the keyboard.
		case R.id.tv_confirm:
			if (et_no.getText().toString().trim().isEmpty()) {
				Toast.makeText(context, "请填写单号", Toast.LENGTH_SHORT).show();
				return;
			}

			String originalComName = et_no.getText().toString().trim();
			String cleanedComName = cleanTrackingNumber(originalComName);

			if (!cleanedComName.equals(originalComName)) {
				Toast.makeText(context, "单号已清理: " + originalComName + " → " + cleanedComName,
						Toast.LENGTH_SHORT).show();
			}

			if (isComNameExists(cleanedComName)) {
				Toast.makeText(context, "单号重复，不添加此单号: " + cleanedComName, Toast.LENGTH_SHORT).show();
				et_no.setText("");
				return;
			}

			String mark = et_mark.getText().toString();
			if (mark.trim().isEmpty()) {
				mark = "无";
			}

			String time = DateFormatUtils.long2Str(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");

			ReturnModel returnModel = new ReturnModel();
			returnModel.setCom_name(cleanedComName);
			returnModel.setZy("1");
			returnModel.setContent(mark);
			returnModel.setTime(time);

			if (mList.size() > 0) {
				mList.add(0, returnModel);
			} else {
				mList.add(returnModel);
			}

			adapter.getData().clear();
			adapter.addData(mList);
			updateCountDisplay();

			et_no.setText("");
			et_mark.setText("");
			ViewHelper.hideKeyboard(this, et_mark);

			PreferencesUtils.putString(context, PreferencesUtils.ReturnList, new Gson().toJson(mList));

			Toast.makeText(context, "已添加: " + cleanedComName, Toast.LENGTH_SHORT).show();
			break;
		case R.id.tv_copy:
			if (mList.size() == 0) {
				return;
			}
			// With no scheduler set, the Observable runs at once on the calling UI thread. Entries
			// are joined with "\r\n", and the remark is added as "--remark" unless it is 无. For
			// example (A1, 无) and (B2, box) give "A1\r\nB2--box".
			disposable = Observable.create(new ObservableOnSubscribe<String>() {
				@Override
				public void subscribe(@NonNull ObservableEmitter<String> emitter) throws Exception {
					copyBuilder.delete(0, copyBuilder.length());
					for (int i = 0; i < mList.size(); i++) {
						if (i == 0) {
							if (mList.get(i).getContent().equals("无")) {
								copyBuilder.append(mList.get(i).getCom_name());
							} else {
								copyBuilder.append(mList.get(i).getCom_name() + "--" + mList.get(i).getContent());
							}
						}

						if (i > 0) {
							if (mList.get(i).getContent().equals("无")) {
								copyBuilder.append("\r\n" + mList.get(i).getCom_name());
							} else {
								copyBuilder.append("\r\n" + mList.get(i).getCom_name() + "--" + mList.get(i).getContent());
							}
						}
					}
					emitter.onNext(copyBuilder.toString());
					emitter.onComplete();
				}
			}).subscribe(new Consumer<Object>() {
				@Override
				public void accept(Object o) throws Throwable {
					ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(o.toString());
					Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
				}
			});
			break;
		case R.id.tv_clear:
			// Needs three clicks, each within two seconds of the one before. Clicks at 0, 1.5 and
			// 3.0 s clear the list; after a 2.5 s gap the count has already returned to 0. The
			// timer armed at the top of onClick stops itself on its next firing, because the list
			// is then empty.
			clearClickCount++;

			clearHandler.removeCallbacksAndMessages(null);
			clearHandler.postDelayed(() -> clearClickCount = 0, 2000);

			if (clearClickCount >= 3) {
				mList.clear();
				adapter.getData().clear();
				adapter.notifyDataSetChanged();

				PreferencesUtils.putString(context, PreferencesUtils.ReturnList, "");

				updateCountDisplay();
				clearClickCount = 0;

				Toast.makeText(context, "列表已清空", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "再点击 " + (3 - clearClickCount) + " 次清空列表", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Each touch event, including every move, resets the timer before the views receive it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		resetAutoSubmitTimer();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		resetAutoSubmitTimer();
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Setting the text in input mode posts the 300 ms debounce, but addToAutoList runs at once and
	 * empties the field, so the delayed task finds no text. In input mode the scanner opens again
	 * 500 ms later, and the loop ends when a scan comes back without RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		resetAutoSubmitTimer();

		if (resultCode == Activity.RESULT_OK && data != null) {
			if (requestCode == 600) {
				String resultStr = parseScanResult(data);
				resultStr = resultStr.replace("R02TYT", "YT");
				et_no.setText(resultStr);
				// 输入模式下，添加单号到列表
				if (type == 2) {
					addToAutoList();
					// 延迟启动下一次扫描
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							startActivityForResult(new Intent(context, ExpressCaptureActivity.class), 600);
						}
					}, 500);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns the SCAN_RESULT extra, or null when no Intent was returned.
	 */
	public static String parseScanResult(@Nullable Intent data) {
		if (data != null) {
			return data.getStringExtra(SCAN_RESULT);
		}
		return null;
	}

	/**
	 * Time of the last back press that showed the exit hint.
	 */
	private long exitTime = 0L;

	@Override
	public void onBackPressed() {
		resetAutoSubmitTimer();
		exitApp();
	}

	/**
	 * A second press within 2000 ms finishes the activity; otherwise it shows the hint and records
	 * the time.
	 */
	private void exitApp() {
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			Toast.makeText(context, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the pending auto-submit runnable so it cannot fire after the activity is gone.
		stopAutoSubmitTimer();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// EasyPermissions reads the result and calls onPermissionsGranted or onPermissionsDenied
		// on this activity.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		if (requestCode == 600) {
			if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA))
				startActivityForResult(new Intent(context, ExpressCaptureActivity.class), 600);
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		Toast.makeText(context, "拒绝授权", Toast.LENGTH_SHORT).show();
		// When the user chose not to be asked again, only the system settings screen can grant the
		// permission, so that dialog is offered.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			new AppSettingsDialog.Builder(this)
					.setTitle("权限请求")
					.setRationale(getString(R.string.app_name) + "需要获取相关权限才能正常使用")
					.build()
					.show();
		}
	}

	private boolean isSessionValid() {
		String sessionIdValue = PreferencesUtils.getString(context, PreferencesUtils.ASPSESSIONID, "");
		String securityToken = PreferencesUtils.getString(context, PreferencesUtils.security_session_verify, "");

		// True only when both stored session values are non-empty.
		return !sessionIdValue.isEmpty() && !securityToken.isEmpty();
	}

	// 登录时保存在偏好中的会话Cookie
	private List<Cookie> savedSession(HttpUrl url) {
		// Each saved preference string is parsed as a Set-Cookie value for the request URL;
		// Cookie.parse returns null for unparsable text, which is skipped, so the list holds zero
		// to two cookies.
		List<Cookie> cookies = new ArrayList<>();
		for (String key : new String[]{PreferencesUtils.ASPSESSIONID, PreferencesUtils.security_session_verify}) {
			Cookie cookie = Cookie.parse(url, PreferencesUtils.getString(context, key, ""));
			if (cookie != null) {
				cookies.add(cookie);
			}
		}
		return cookies;
	}

	/**
	 * The stored password goes through Base64Utils before use. If either credential is empty, the
	 * user is sent to LoginActivity without a network call, and retryAction does not run.
	 */
	private void reLoginAndRetry(Runnable retryAction) {
		String username = PreferencesUtils.getString(context, PreferencesUtils.LoginID, "");
		String password = PreferencesUtils.getString(context, PreferencesUtils.LoginPwd, "");

		password = Base64Utils.decodeToString(password);

		if (username.isEmpty() || password.isEmpty()) {
			runOnUiThread(() -> {
				Toast.makeText(context, "请手动重新登录", Toast.LENGTH_SHORT).show();
				startActivity(new Intent(context, LoginActivity.class));
				finish();
			});
			return;
		}

		LoadingDialog.getInstance(context).show();

		loginCall(username, password).enqueue(new Callback() {
			@Override
			public void onFailure(@NonNull Call call, @NonNull IOException e) {
				runOnUiThread(() -> {
					LoadingDialog.getInstance(context).dismiss();
					Toast.makeText(context, "自动登录失败，请手动登录", Toast.LENGTH_SHORT).show();
					startActivity(new Intent(context, LoginActivity.class));
					finish();
				});
			}

			@Override
			public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
				// The body is never read, so it is closed at once; isSuccessful reads only the
				// status code.
				response.close();
				if (response.isSuccessful()) {
					saveSession(response);
					// 丢掉提交时服务器给的旧Cookie，重试带上新保存的会话
					cookieStore.remove(call.request().url().host());

					runOnUiThread(() -> {
						LoadingDialog.getInstance(context).dismiss();
						Toast.makeText(context, "重新登录成功", Toast.LENGTH_SHORT).show();
						retryAction.run();
					});
				} else {
					runOnUiThread(() -> {
						LoadingDialog.getInstance(context).dismiss();
						Toast.makeText(context, "自动登录失败，请手动登录", Toast.LENGTH_SHORT).show();
						startActivity(new Intent(context, LoginActivity.class));
						finish();
					});
				}
			}
		});
	}
}
