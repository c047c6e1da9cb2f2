/*
 * Fills each row from a ReturnModel: index, number, remark and time. Delete taps are forwarded to
 * whoever is registered through setDelNotice. No listener means taps are ignored.
 */
package com.garvobex.scan;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

/**
 * 单号列表适配器：序号从1开始，删除时回调点击时的位置
 */
public class ReturnAdapter extends BaseQuickAdapter<ReturnModel, BaseViewHolder> {

	private DelNotice delNotice;

	public ReturnAdapter(int layoutResId) {
		super(layoutResId);
	}

	@Override
	protected void convert(BaseViewHolder helper, ReturnModel item) {
		// The number is computed at bind time, e.g. position 0 shows "1". Rows that are not
		// rebound keep their old numbers after a removal.
		helper.setText(R.id.tv_index, String.valueOf(helper.getAdapterPosition() + 1));
		helper.setText(R.id.tv_no, item.getCom_name());
		helper.setText(R.id.tv_mark, item.getContent());
		helper.setText(R.id.tv_time, item.getTime());
		helper.getView(R.id.tv_del).setOnClickListener(v -> {
			if (delNotice != null) {
				// The position is read when the tap happens, so it reflects earlier removals. It
				// is RecyclerView.NO_POSITION (-1) if the holder is no longer bound.
				delNotice.index(helper.getAdapterPosition());
			}
		});
	}

	public void setDelNotice(DelNotice delNotice) {
		this.delNotice = delNotice;
	}

	public interface DelNotice {
		void index(int position);
	}
}
