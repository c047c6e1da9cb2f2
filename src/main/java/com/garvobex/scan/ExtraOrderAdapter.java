/*
 * Binds extra order records to list rows and forwards edit and delete taps to two optional
 * callbacks set by the owner. Each row shows a one-based index, the order number, the description
 * and a shortened input time.
 */
package com.garvobex.scan;

import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class ExtraOrderAdapter extends BaseQuickAdapter<ExtraOrderRecord, BaseViewHolder> {

    private EditNotice editNotice;
    private DeleteNotice deleteNotice;

    public ExtraOrderAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseViewHolder helper, ExtraOrderRecord item) {
        // The one-based display number comes from the holder's current adapter position.
        helper.setText(R.id.tv_extra_index, String.valueOf(helper.getAdapterPosition() + 1));
        helper.setText(R.id.tv_extra_order_no, item.getOrderNo());
        helper.setText(R.id.tv_extra_return_desc, item.getReturnDesc());
        helper.setText(R.id.tv_extra_input_time, formatInputTime(item.getInputTime()));

        TextView edit = helper.getView(R.id.tv_extra_edit);
        TextView delete = helper.getView(R.id.tv_extra_delete);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not at bind time, so it follows later inserts
                // or removals; with no callback set, the tap does nothing.
                if (editNotice != null) {
                    editNotice.index(helper.getAdapterPosition(), item);
                }
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteNotice != null) {
                    deleteNotice.index(helper.getAdapterPosition(), item);
                }
            }
        });
    }

    /**
     * Drops the leading year and dash from full timestamps, so a 19-character value shaped
     * yyyy-MM-dd HH:mm:ss becomes MM-dd HH:mm:ss; shorter or differently shaped strings pass
     * through unchanged, and null becomes empty.
     */
    private String formatInputTime(String time) {
        if (time == null) return "";
        if (time.length() >= 19 && time.charAt(4) == '-') {
            return time.substring(5);
        }
        return time;
    }

    public void setEditNotice(EditNotice editNotice) {
        this.editNotice = editNotice;
    }

    public void setDeleteNotice(DeleteNotice deleteNotice) {
        this.deleteNotice = deleteNotice;
    }

    public interface EditNotice {
        void index(int position, ExtraOrderRecord item);
    }

    public interface DeleteNotice {
        void index(int position, ExtraOrderRecord item);
    }
}
