/*
 * Drives MainActivity under Robolectric starting from a stored session cookie. It checks manual
 * entry, the timed input mode, row delete, copy, the triple-tap clear, modify, the records screen
 * and the double back press. The tall-screen qualifier lets every added row fit, so reading child
 * views covers the whole list.
 */
package com.garvobex.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
// 应用代码的 System.currentTimeMillis 只在被插桩时跟随 Robolectric 的时钟
@Config(qualifiers = "h2000dp", instrumentedPackages = "com.garvobex.scan")
public class MainActivityTest {

	private MainActivity activity;

	private MainActivity start() {
		// The tests treat a stored session cookie as a logged-in state.
		PreferencesUtils.putString(RuntimeEnvironment.getApplication(), PreferencesUtils.ASPSESSIONID, "ASPSESSIONIDQSTRA=1");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		return activity;
	}

	private <T extends android.view.View> T view(int id) {
		return activity.findViewById(id);
	}

	private void add(String number, String mark) {
		((EditText) view(R.id.et_no)).setText(number);
		((EditText) view(R.id.et_mark)).setText(mark);
		view(R.id.tv_confirm).performClick();
	}

	private String listed() {
		// List changes are laid out on the main looper, so it is drained before the rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = view(R.id.rlv_content);
		StringBuilder numbers = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Numbers are joined by single spaces, and an empty list gives "".
			numbers.append(((TextView) list.getChildAt(i).findViewById(R.id.tv_no)).getText()).append(' ');
		}
		return numbers.toString().trim();
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private static ReturnModel model(String number, String mark) {
		ReturnModel model = new ReturnModel();
		model.setCom_name(number);
		model.setContent(mark);
		return model;
	}

	@Test
	public void showsUserCountAndSavedList() {
		Context context = RuntimeEnvironment.getApplication();
		// A JSON list saved before launch is expected to be shown in saved order, and its size to
		// appear in both the count label and the number view.
		PreferencesUtils.putString(context, PreferencesUtils.LoginID, "clerk");
		PreferencesUtils.putString(context, PreferencesUtils.ReturnList,
				new Gson().toJson(Arrays.asList(model("SF2", "无"), model("SF1", "无"))));
		start();
		assertEquals("clerk", text(R.id.tv_username));
		assertEquals("数量 2", text(R.id.tv_txt0));
		assertEquals("2", text(R.id.tv_num));
		assertEquals("SF2 SF1", listed());
	}

	@Test
	public void addByHandCleansRefusesDuplicatesAndSavesNewestFirst() {
		start();
		// By these cases, a leading R02Z or R02T prefix in any case is stripped along with spaces.
		// "R02ZSF1" adds SF1, so "r02t SF1" later counts as a duplicate of it.
		add("R02ZSF1", "");
		// An accepted entry clears the number field, and with the second add the remark field too.
		assertEquals("", text(R.id.et_no));
		add("SF2", "破损");
		assertEquals("", text(R.id.et_mark));
		add("r02t SF1", "");
		assertEquals("单号重复，不添加此单号: SF1", ShadowToast.getTextOfLatestToast());
		add("", "");
		assertEquals("请填写单号", ShadowToast.getTextOfLatestToast());
		// 全是前缀时保留原单号
		add("R02T", "");
		// Newest comes first. The rejected duplicate and the empty input leave the count at 3.
		assertEquals("R02T SF2 SF1", listed());
		assertEquals("数量 3", text(R.id.tv_txt0));
		String saved = PreferencesUtils.getString(activity, PreferencesUtils.ReturnList, "");
		ReturnModel[] models = new Gson().fromJson(saved, ReturnModel[].class);
		assertEquals(3, models.length);
		// An empty remark is expected to be saved as "无". models[2], the oldest entry SF1, carries
		// it, while SF2 keeps the remark it was given.
		assertEquals("无", models[2].getContent());
		assertEquals("破损", models[1].getContent());
	}

	@Test
	public void inputModeAddsAfterPauseOrDoneAndRefocusesNumber() {
		start();
		// rb_two switches to input mode, where a number is added on its own once typing pauses.
		view(R.id.rb_two).performClick();
		EditText number = view(R.id.et_no);
		number.setText("SF1");
		// 299 ms adds nothing and one more millisecond adds SF1, which fixes the pause at 300 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
		assertEquals("", listed());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals("SF1", listed());

		number.setText("SF2");
		// Done adds at once without waiting for the pause.
		number.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("SF2 SF1", listed());

		view(R.id.et_mark).requestFocus();
		// Within 100 ms, focus is expected to return to the number field even after it moved to
		// the remark.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(number.isFocused());
	}

	@Test
	public void deleteRowRemovesIt() {
		start();
		add("SF1", "");
		add("SF2", "");
		listed();
		RecyclerView list = view(R.id.rlv_content);
		// Row 0 is the newest, SF2. Deleting it should update the list, the count and the saved
		// JSON.
		list.getChildAt(0).findViewById(R.id.tv_del).performClick();
		assertEquals("SF1", listed());
		assertEquals("数量 1", text(R.id.tv_txt0));
		assertTrue(PreferencesUtils.getString(activity, PreferencesUtils.ReturnList, "").contains("SF1"));
		assertFalse(PreferencesUtils.getString(activity, PreferencesUtils.ReturnList, "").contains("SF2"));
	}

	@Test
	public void copyJoinsNumbersWithRemarks() {
		start();
		add("SF1", "");
		add("SF2", "破损");
		view(R.id.tv_copy).performClick();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// Expected format: newest first, with "--remark" appended only to rows that were given
		// one, and rows joined by CRLF.
		assertEquals("SF2--破损\r\nSF1", clipboard.getText().toString());
	}

	@Test
	public void clearNeedsThreeTapsWithinTwoSeconds() {
		start();
		add("SF1", "");
		// Two taps, a 2000 ms wait, then a third tap do not clear anything. The three taps that
		// follow come quickly, and they empty the list, the count and the stored value.
		view(R.id.tv_clear).performClick();
		view(R.id.tv_clear).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		view(R.id.tv_clear).performClick();
		assertEquals("SF1", listed());
		view(R.id.tv_clear).performClick();
		view(R.id.tv_clear).performClick();
		assertEquals("", listed());
		assertEquals("数量 0", text(R.id.tv_txt0));
		// Clearing stores an empty string rather than removing the key, which is why the null
		// default is not returned.
		assertEquals("", PreferencesUtils.getString(activity, PreferencesUtils.ReturnList, null));
	}

	@Test
	public void modifyClearsBothFields() {
		start();
		((EditText) view(R.id.et_no)).setText("SF1");
		((EditText) view(R.id.et_mark)).setText("破损");
		// Modify is expected to empty both fields without adding anything.
		view(R.id.tv_modify).performClick();
		assertEquals("", text(R.id.et_no));
		assertEquals("", text(R.id.et_mark));
	}

	@Test
	public void listOpensRecordsWhereARowCanBeDeleted() throws Exception {
		// Drops the helper singleton from earlier tests. ReturnActivity migrates the preference
		// list first, so the two added numbers should appear there with SF2 on top.
		ReturnDatabaseHelperTest.forgetInstance();
		start();
		add("SF1", "");
		add("SF2", "");
		view(R.id.tv_list).performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReturnActivity.class.getName(), opened.getComponent().getClassName());

		ReturnActivity records = Robolectric.buildActivity(ReturnActivity.class, opened).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = records.findViewById(R.id.rlv_content);
		assertEquals("SF2", ((TextView) list.getChildAt(0).findViewById(R.id.tv_no)).getText().toString());
		list.getChildAt(0).findViewById(R.id.tv_del).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getChildCount());
		// After deleting the top row, SF1 is also expected to be first in the database.
		assertEquals("SF1", ReturnDatabaseHelper.getInstance(records).queryAll().get(0).getCom_name());
	}

	@Test
	public void backTwiceWithinTwoSecondsLeaves() {
		start();
		// 测试时钟从开机时间算起，先走过最初的两秒
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
		// The first press only arms the exit. After another 2001 ms the next press arms it again,
		// and an immediate further press finishes the activity.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
