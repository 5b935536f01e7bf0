/*
 * Backs a ListView with a flat list of mixed record objects and picks one of three row layouts for
 * each item by its class. Day headers show date, count, flow and an arrow that turns when the day
 * is open. Torrent rows show name, size and time. Every other item uses the transaction layout,
 * filled from either a RewardBean or a RecordTransactionBean. The list is replaced as a whole
 * through updateItems, and recordType only decides which index a transaction row shows.
 */
package com.qualato.tianti.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualato.tianti.AppResources;
import com.qualato.tianti.activity.RecordActivity;
import com.qualato.tianti.bean.RecordBean;
import com.qualato.tianti.bean.RecordItemBean;
import com.qualato.tianti.bean.RecordTransactionBean;
import com.qualato.tianti.bean.RewardBean;
import com.qualato.tianti.storage.SizeFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of RecordActivity: day headers (RecordItemBean) and, under an open header, that day's
 * torrent (RecordBean), transaction (RecordTransactionBean) or invite (RewardBean) records.
 */
public class RecordAdapter extends BaseAdapter {
	private static final int TYPE_DAY = 0;
	private static final int TYPE_TORRENT = 1;
	private static final int TYPE_TRANSACTION = 2;

	private LayoutInflater inflater;
	/**
	 * The adapter's own copy, so changes to the caller's list appear only after updateItems.
	 */
	private List<Object> items = new ArrayList<>();
	// 0 torrents, 1 usable transactions, 2 invites, 3 locked transactions
	private int recordType;

	public RecordAdapter(Context context, ArrayList<Object> items, int recordType) {
		inflater = LayoutInflater.from(context);
		this.items.addAll(items);
		this.recordType = recordType;
	}

	public void updateItems(List<Object> items) {
		this.items.clear();
		this.items.addAll(items);
		// Makes the list read the count and rows again; without it the view keeps showing the old
		// items.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the items are replaced.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType returns, so that ListView hands
		// a recycled view back only to a row with the same layout.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		Object item = items.get(position);
		if (item instanceof RecordItemBean) return TYPE_DAY;
		if (item instanceof RecordBean) return TYPE_TORRENT;
		// Any other class lands here and must be a RewardBean or a RecordTransactionBean, the two
		// casts the default branch makes.
		return TYPE_TRANSACTION;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = items.get(position);
		switch (getItemViewType(position)) {
			case TYPE_DAY: {
				if (convertView == null) {
					convertView = inflater.inflate(AppResources.LayoutRes.item_record_info, parent, false);
				}
				// A recycled view already has this layout, but every text and the arrow's rotation
				// (90 when open, 0 when closed) are set again, so no value from an earlier row
				// remains.
				RecordItemBean day = (RecordItemBean) item;
				((TextView) convertView.findViewById(AppResources.IdRes.item_record_info_time)).setText(day.getRecordDay());
				((TextView) convertView.findViewById(AppResources.IdRes.item_record_count)).setText(String.valueOf(day.getRecordItemCount()));
				((TextView) convertView.findViewById(AppResources.IdRes.item_record_flow)).setText(SizeFormatter.formatSize(day.getRecordFlow()));
				((ImageView) convertView.findViewById(AppResources.IdRes.item_record_right)).setRotation(day.isOpen() ? 90 : 0);
				break;
			}
			case TYPE_TORRENT: {
				if (convertView == null) {
					convertView = inflater.inflate(AppResources.LayoutRes.item_record_listview, parent, false);
				}
				RecordBean torrent = (RecordBean) item;
				((TextView) convertView.findViewById(AppResources.IdRes.item_record_torrent_name)).setText(torrent.getTorrentName());
				((TextView) convertView.findViewById(AppResources.IdRes.item_record_torrent_size)).setText(SizeFormatter.formatSize(torrent.getTorrentFileSize()));
				((TextView) convertView.findViewById(AppResources.IdRes.item_record_time)).setText(RecordActivity.formatTime(torrent.getTorrentTime()));
				break;
			}
			default: {
				if (convertView == null) {
					convertView = inflater.inflate(AppResources.LayoutRes.item_record_transaction, parent, false);
				}
				String time;
				long flow;
				int index;
				if (item instanceof RewardBean) {
					RewardBean reward = (RewardBean) item;
					time = reward.getCreateTimeString();
					flow = reward.getRewardParent();
					index = reward.getBlockIndex();
				} else {
					RecordTransactionBean transaction = (RecordTransactionBean) item;
					time = transaction.getTime();
					flow = transaction.getFlow();
					// Locked transactions (recordType 3) show their lock index, and every other
					// record type shows the block index.
					index = recordType == 3 ? transaction.getLockIndex() : transaction.getBlockIndex();
				}
				((TextView) convertView.findViewById(AppResources.IdRes.item_record_transaction_time)).setText(time);
				((TextView) convertView.findViewById(AppResources.IdRes.item_record_transaction_flow)).setText(SizeFormatter.formatSize(flow));
				((TextView) convertView.findViewById(AppResources.IdRes.item_record_transaction_index)).setText(String.valueOf(index));
				break;
			}
		}
		return convertView;
	}
}
