/*
 * Stand-in for BaseRecyclerViewAdapterHelper 2.x, which no registry here serves: only the members
 * that the app calls, written from its callers. One item layout, one BaseViewHolder a row, and
 * convert(holder, item) to bind it.
 */
package com.chad.library.adapter.base;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

	private final int layoutResId;
	private final List<T> data = new ArrayList<>();

	public BaseQuickAdapter(int layoutResId) {
		this.layoutResId = layoutResId;
	}

	protected abstract void convert(K helper, T item);

	public List<T> getData() {
		return data;
	}

	public void addData(@NonNull Collection<? extends T> newData) {
		data.addAll(newData);
		notifyDataSetChanged();
	}

	@NonNull
	@Override
	@SuppressWarnings("unchecked")
	public K onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return (K) new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull K holder, int position) {
		convert(holder, data.get(position));
	}

	@Override
	public int getItemCount() {
		return data.size();
	}
}
