/*
 * Before querying, it moves any record list still stored in preferences into the database. A tap
 * on a row's delete control then removes that record from both the adapter's list and the
 * database.
 */
package com.garvobex.scan;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 退货记录页面：列出本地数据库中的记录，可逐条删除
 */
public class ReturnActivity extends BaseActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_return;
	}

	@Override
	protected void initView() {
		super.initView();
		ReturnDatabaseHelper helper = ReturnDatabaseHelper.getInstance(context);
		helper.migrateFromPreferencesIfNeeded(context);

		ReturnAdapter adapter = new ReturnAdapter(R.layout.item_return_layout);
		RecyclerView rlv_content = find(R.id.rlv_content);
		rlv_content.setLayoutManager(new LinearLayoutManager(context));
		rlv_content.setAdapter(adapter);
		adapter.addData(helper.queryAll());
		adapter.setDelNotice(position -> {
			// remove returns the removed model, which is handed to delete. The full refresh
			// rebinds every row, so the index column is renumbered.
			helper.delete(adapter.getData().remove(position));
			adapter.notifyDataSetChanged();
		});
	}
}
