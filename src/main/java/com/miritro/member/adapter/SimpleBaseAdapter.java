/*
 * getView inflates a row only when no recycled view is offered and attaches a ViewHolder as its
 * tag; recycled rows reuse that holder, whose per-id cache spares repeated findViewById calls.
 * Subclasses supply the layout and fill the row.
 */
package com.miritro.member.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter over items of T: a row inflates getItemResurce() once and getItemView fills it,
 * finding its views through the row's ViewHolder.
 */
public abstract class SimpleBaseAdapter<T> extends BaseAdapter {

	protected Context context;
	protected List<T> data;

	public SimpleBaseAdapter(Context context, List<T> data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return data == null ? 0 : data.size();
	}

	@Override
	public T getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public abstract int getItemResurce();

	public abstract View getItemView(int position, View convertView, ViewHolder holder);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// attachToRoot false lets the list add the row itself, while parent still supplies the
			// layout params.
			convertView = LayoutInflater.from(context).inflate(getItemResurce(), parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		return getItemView(position, convertView, holder);
	}

	public class ViewHolder {
		private SparseArray<View> views = new SparseArray<View>();
		private View convertView;

		public ViewHolder(View convertView) {
			this.convertView = convertView;
		}

		@SuppressWarnings("unchecked")
		public <V extends View> V getView(int id) {
			View view = views.get(id);
			if (view == null) {
				view = convertView.findViewById(id);
				// The lookup result is cached even when null, but a null entry reads back as
				// missing and is searched again.
				views.put(id, view);
			}
			return (V) view;
		}
	}
}
