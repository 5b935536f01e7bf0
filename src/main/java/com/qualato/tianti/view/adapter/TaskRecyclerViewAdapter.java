/*
 * Shows dig task rows in a RecyclerView, numbered from 1, with node, hit, return and time text.
 * The adapter keeps its own copy of the list, and null entries are allowed: they render with empty
 * values. clearItems nulls every entry without removing any, so the row count stays the same.
 * updateDigInfos replaces the list and then either refreshes every row or notifies only the rows
 * in a range that have a task node.
 */
package com.qualato.tianti.view.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualato.tianti.AppResources;
import com.qualato.tianti.bean.DigInfoBean;

import java.util.ArrayList;
import java.util.List;

public class TaskRecyclerViewAdapter extends RecyclerView.Adapter<TaskRecyclerViewAdapter.DigInfoViewHolder> {
	
	
	private LayoutInflater inflater;
	private List<DigInfoBean> digInfos;
	
	private Context context;
	
	public TaskRecyclerViewAdapter(LayoutInflater inflater, List<DigInfoBean> digInfos) {
		this.digInfos = new ArrayList<DigInfoBean>();
		
		this.digInfos.addAll(digInfos);
		this.inflater = inflater;
		// The context is taken from the inflater and is used only to format row strings.
		context = inflater.getContext();
	}	
	
	@Override
	public int getItemCount() {
		return digInfos.size();
	}
	
	@Override
	public void onBindViewHolder(DigInfoViewHolder digInfoViewHolder, int position) {
		bindItem(digInfoViewHolder, position);
	}
	
	@Override
	public void onBindViewHolder(DigInfoViewHolder digInfoViewHolder,
			int position, List<Object> payloads) {
		// Both branches end in bindItem; the payload, a task node string from updateDigInfos, is
		// not read.
		if (payloads.isEmpty()) {
			onBindViewHolder(digInfoViewHolder, position);
		} else {
			bindItem(digInfoViewHolder, position);
		}
	}
	
	private void bindItem(DigInfoViewHolder digInfoViewHolder, int position) {
		DigInfoBean digInfoBean = digInfos.get(position);
		
		// The number is 1-based: position 0 is formatted with 1.
		digInfoViewHolder.nameText.setText(context.getString(AppResources.StringRes.dig_task_info_name_format, position + 1));
		if (digInfoBean != null) {
			digInfoViewHolder.nodeText.setText(context.getString(AppResources.StringRes.dig_task_info_node_format, digInfoBean.getTaskNode()));
			digInfoViewHolder.hitText.setText(context.getString(AppResources.StringRes.dig_task_info_hit_format, digInfoBean.getTaskHit()));
			digInfoViewHolder.returnText.setText(context.getString(AppResources.StringRes.dig_task_info_return_format, digInfoBean.getTaskReturn()));
			digInfoViewHolder.timeText.setText(context.getString(AppResources.StringRes.dig_task_info_time_format, digInfoBean.getTaskTime()));
		} else {
			// Null entries, such as those left by clearItems, show each format with an empty
			// argument.
			digInfoViewHolder.nodeText.setText(context.getString(AppResources.StringRes.dig_task_info_node_format, ""));
			digInfoViewHolder.hitText.setText(context.getString(AppResources.StringRes.dig_task_info_hit_format, ""));
			digInfoViewHolder.returnText.setText(context.getString(AppResources.StringRes.dig_task_info_return_format, ""));
			digInfoViewHolder.timeText.setText(context.getString(AppResources.StringRes.dig_task_info_time_format, ""));
		}
	}
	
	public void updateDigInfos(List<DigInfoBean> newDigInfos, int from, int to) {
		long time = System.currentTimeMillis();
		digInfos.clear();
		
		digInfos.addAll(newDigInfos);
		
		// Example: from == -1 refreshes everything, as does a non-null entry at from with an empty
		// node. Otherwise rows from..to inclusive are notified one by one, skipping null or
		// empty-node rows. Both bounds must be valid indexes into the new list.
		if (from == -1 || (from >= 0 && digInfos.get(from) != null && TextUtils.isEmpty(digInfos.get(from).getTaskNode()))) {
			notifyDataSetChanged();
		} else {
			for (int i = from; i <= to; i++) {
				if (digInfos.get(i) == null || TextUtils.isEmpty(digInfos.get(i).getTaskNode())) {
					continue;
				}
				
				// The node string is passed as the payload, so the row goes through the payload
				// onBindViewHolder.
				notifyItemChanged(i, digInfos.get(i).getTaskNode());
			}
		}
	}
	
	/**
	 * Looks up the five row views once, when the holder is created.
	 */
	class DigInfoViewHolder extends RecyclerView.ViewHolder {
		TextView nameText;
		TextView nodeText;
		TextView hitText;
		TextView returnText;
		TextView timeText;
		
		private DigInfoViewHolder(View itemView) {
			super(itemView);
			nameText = (TextView) itemView.findViewById(AppResources.IdRes.item_dig_info_name_text);
			nodeText = (TextView) itemView.findViewById(AppResources.IdRes.item_dig_info_node_text);
			hitText = (TextView) itemView.findViewById(AppResources.IdRes.item_dig_info_hit_text);
			returnText = (TextView) itemView.findViewById(AppResources.IdRes.item_dig_info_return_text);
			timeText = (TextView) itemView.findViewById(AppResources.IdRes.item_dig_info_time_text);
		}
	}

	@Override
	public DigInfoViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		// There is a single view type, so viewType is not used.
		return new DigInfoViewHolder(inflater.inflate(AppResources.LayoutRes.item_dig_info, viewGroup, false));
	}
	
	public void clearItems() {
		for (int i = 0; i < digInfos.size(); i++) {
			// Nulling entries instead of removing them keeps each row's number and makes it draw
			// through the null branch of bindItem.
			digInfos.set(i, null);
		}
		notifyDataSetChanged();
	}
}
