/*
 * Checks ReturnDatabaseHelper against Robolectric's SQLite. It covers the order of return records,
 * matching on update and delete, the one-time move of the preference list, extra-order search and
 * duplicate checks, and upgrades from schema versions 1 and 2. Every test resets the static
 * instance first, so the helper opens the database of the current test's application.
 */
package com.garvobex.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReturnDatabaseHelperTest {

	private Context context;

	/** 单例会带着上一个测试的应用留下来，每个测试重新取 */
	static void forgetInstance() throws Exception {
		// Depends on a private static field named instance, so renaming that field breaks these
		// tests at runtime.
		Field instance = ReturnDatabaseHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Before
	public void setUp() throws Exception {
		forgetInstance();
		context = RuntimeEnvironment.getApplication();
	}

	private static ReturnModel model(String number) {
		ReturnModel model = new ReturnModel();
		model.setCom_name(number);
		model.setContent("无");
		return model;
	}

	private static ExtraOrderRecord extra(String number, String desc) {
		ExtraOrderRecord record = new ExtraOrderRecord();
		record.setOrderNo(number);
		record.setReturnDesc(desc);
		return record;
	}

	private static List<String> numbers(List<ReturnModel> models) {
		List<String> numbers = new ArrayList<>();
		for (ReturnModel model : models) {
			numbers.add(model.getCom_name());
		}
		return numbers;
	}

	@Test
	public void returnRecordsKeepOrderAndFallBackToOrderNo() {
		ReturnDatabaseHelper helper = ReturnDatabaseHelper.getInstance(context);
		// replaceAll is expected to keep the given order, and queryAll to return rows in that same
		// order.
		helper.replaceAll(Arrays.asList(model("SF3"), model("SF2"), model("SF1")));
		assertEquals(Arrays.asList("SF3", "SF2", "SF1"), numbers(helper.queryAll()));
		// A second SF2 is accepted and placed on top, giving SF2, SF3, SF2, SF1.
		helper.insert(model("SF2"));
		assertTrue(helper.existsOrderNo("SF2"));

		ReturnModel changed = model("SF2");
		changed.setContent("破损");
		// changed has no id (0), so update falls back to the order number and changes both SF2
		// rows. That is why the count is 2 and the older SF2 at index 2 carries "破损".
		assertEquals(2, helper.update(changed));
		assertEquals("破损", helper.queryAll().get(2).getContent());
		// Only one of the two SF2 rows goes, so delete is expected to use the row's id. Removing
		// the newer one restores the original three.
		assertEquals(1, helper.delete(helper.queryAll().get(0)));
		assertEquals(Arrays.asList("SF3", "SF2", "SF1"), numbers(helper.queryAll()));
	}

	@Test
	public void migrationRunsOnceEvenAfterBadJson() {
		ReturnDatabaseHelper helper = ReturnDatabaseHelper.getInstance(context);
		// Bad JSON still marks the migration as done. The valid list written next is therefore
		// never moved, and the table stays empty.
		PreferencesUtils.putString(context, PreferencesUtils.ReturnList, "[{bad");
		helper.migrateFromPreferencesIfNeeded(context);
		PreferencesUtils.putString(context, PreferencesUtils.ReturnList, "[{\"com_name\":\"SF1\"}]");
		helper.migrateFromPreferencesIfNeeded(context);
		assertTrue(helper.queryAll().isEmpty());
	}

	@Test
	public void migrationMovesPreferencesList() {
		ReturnDatabaseHelper helper = ReturnDatabaseHelper.getInstance(context);
		// The preference order is kept during migration.
		PreferencesUtils.putString(context, PreferencesUtils.ReturnList, "[{\"com_name\":\"SF2\"},{\"com_name\":\"SF1\"}]");
		helper.migrateFromPreferencesIfNeeded(context);
		assertEquals(Arrays.asList("SF2", "SF1"), numbers(helper.queryAll()));
	}

	@Test
	public void extraOrdersSearchExistUpdateAndDelete() {
		ReturnDatabaseHelper helper = ReturnDatabaseHelper.getInstance(context);
		ExtraOrderRecord first = extra("YT100", "破损");
		// insertExtraOrder is expected to write the new row id back into first, and the id-based
		// checks below use it.
		helper.insertExtraOrder(first);
		helper.insertExtraOrder(extra("SF200", "少件 YT"));
		// The term is trimmed and matched against both number and description. "YT" hits YT100 by
		// number and SF200 by its description.
		assertEquals(2, helper.queryExtraOrders(" YT ").size());
		// "破" matches only YT100's description.
		assertEquals("YT100", helper.queryExtraOrders("破").get(0).getOrderNo());
		// Without a term, every extra order is returned.
		assertEquals(2, helper.queryExtraOrders().size());

		assertTrue(helper.existsExtraOrderNo("YT100"));
		// Excluding a record's own id hides its own number, while another record's number still
		// counts.
		assertFalse(helper.existsExtraOrderNoExceptId("YT100", first.getId()));
		assertTrue(helper.existsExtraOrderNoExceptId("SF200", first.getId()));

		first.setSource(ExtraOrderRecord.SOURCE_SERVER);
		helper.updateExtraOrder(first);
		// queryServerExtraOrders returns only records whose source is the server.
		assertEquals("YT100", helper.queryServerExtraOrders().get(0).getOrderNo());
		assertEquals(1, helper.deleteExtraOrder(first.getId()));
		assertFalse(helper.existsExtraOrderNo("YT100"));
	}

	@Test
	public void upgradeFromVersionOneAddsExtraOrders() {
		// Builds a version-1 file by hand that has only return_record. Opening the helper then
		// runs the upgrade, and the existing SF1 row must survive it.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("dxtd_local.db"), null);
		old.execSQL("CREATE TABLE return_record (id INTEGER PRIMARY KEY AUTOINCREMENT, order_no TEXT NOT NULL,"
				+ " return_desc TEXT, input_time TEXT, zy TEXT, name TEXT, image_path TEXT, created_at INTEGER DEFAULT 0)");
		old.execSQL("INSERT INTO return_record (order_no) VALUES ('SF1')");
		old.setVersion(1);
		old.close();

		ReturnDatabaseHelper helper = ReturnDatabaseHelper.getInstance(context);
		assertEquals("SF1", helper.queryAll().get(0).getCom_name());
		helper.insertExtraOrder(extra("YT1", ""));
		// Rows inserted after the upgrade are expected to default to the local source.
		assertEquals(ExtraOrderRecord.SOURCE_LOCAL, helper.queryExtraOrderByOrderNo("YT1").getSource());
	}

	@Test
	public void upgradeFromVersionTwoAddsSource() {
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("dxtd_local.db"), null);
		old.execSQL("CREATE TABLE return_record (id INTEGER PRIMARY KEY AUTOINCREMENT, order_no TEXT NOT NULL,"
				+ " return_desc TEXT, input_time TEXT, zy TEXT, name TEXT, image_path TEXT, created_at INTEGER DEFAULT 0)");
		// Version 2 already has extra_order_record but no source column. The upgrade must add that
		// column, and the old YT1 row should read as local.
		old.execSQL("CREATE TABLE extra_order_record (id INTEGER PRIMARY KEY AUTOINCREMENT, order_no TEXT NOT NULL,"
				+ " return_desc TEXT, input_time TEXT, created_at INTEGER DEFAULT 0)");
		old.execSQL("INSERT INTO extra_order_record (order_no) VALUES ('YT1')");
		old.setVersion(2);
		old.close();

		ReturnDatabaseHelper helper = ReturnDatabaseHelper.getInstance(context);
		assertEquals(ExtraOrderRecord.SOURCE_LOCAL, helper.queryExtraOrderByOrderNo("YT1").getSource());
		assertTrue(helper.queryServerExtraOrders().isEmpty());
	}
}
