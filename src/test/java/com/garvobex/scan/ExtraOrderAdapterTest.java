/*
 * Binds two extra-order records into a real RecyclerView under Robolectric, lays it out, and
 * checks the row texts and the edit and delete callbacks. The second row is expected to show the
 * index "2" and its short time unchanged, while a full timestamp loses its year.
 */
package com.garvobex.scan;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExtraOrderAdapterTest {

	/**
	 * Every record gets the same description, so only the number and the time differ between rows.
	 */
	private static ExtraOrderRecord record(String number, String time) {
		ExtraOrderRecord record = new ExtraOrderRecord();
		record.setOrderNo(number);
		record.setReturnDesc("破损");
		record.setInputTime(time);
		return record;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void bindsRowsAndReportsEditAndDelete() {
		ExtraOrderAdapter adapter = new ExtraOrderAdapter(R.layout.item_extra_order_layout);
		ExtraOrderRecord second = record("YT2", "12:30");
		adapter.addData(Arrays.asList(record("YT1", "2026-12-01 10:00:00"), second));
		RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
		list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
		list.setAdapter(adapter);
		// Rows are created and bound only during layout, so measure and layout must run before
		// getChildAt returns anything.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		View row = list.getChildAt(1);
		assertEquals("2", text(row, R.id.tv_extra_index));
		assertEquals("YT2", text(row, R.id.tv_extra_order_no));
		assertEquals("破损", text(row, R.id.tv_extra_return_desc));
		assertEquals("12:30", text(row, R.id.tv_extra_input_time));
		// The first row's full timestamp is expected to lose its year prefix, while the short
		// "12:30" above stays as it is.
		assertEquals("12-01 10:00:00", text(list.getChildAt(0), R.id.tv_extra_input_time));

		List<String> notices = new ArrayList<>();
		// The notices are set after the rows were bound, so the adapter must look them up at click
		// time for these clicks to be heard.
		adapter.setEditNotice((position, item) -> notices.add("edit " + position + " " + item.getOrderNo()));
		adapter.setDeleteNotice((position, item) -> notices.add("delete " + position + " " + item.getOrderNo()));
		row.findViewById(R.id.tv_extra_edit).performClick();
		row.findViewById(R.id.tv_extra_delete).performClick();
		// Both callbacks are expected to receive the zero-based position 1 together with the
		// record itself.
		assertEquals(Arrays.asList("edit 1 YT2", "delete 1 YT2"), notices);
	}
}
