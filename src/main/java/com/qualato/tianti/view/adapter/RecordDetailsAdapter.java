/*
 * Fills a ListView with RecordDetailsBean rows, each showing an icon, title, source, time and flow
 * amount. The adapter keeps its own copy of the records, so changes to the caller's list show only
 * after setRecords. getView reuses recycled rows through a view holder stored as the row's tag,
 * then picks the icon, title and flow text color from the record's detail type.
 */
package com.qualato.tianti.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualato.tianti.AppResources;
import com.qualato.tianti.bean.RecordDetailsBean;

import java.util.ArrayList;
import java.util.List;

public class RecordDetailsAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<RecordDetailsBean> records;
	private Context context;
	
	/**
	 * Color for the flow text of the two income types; expenseColor is used for the three expense
	 * types. Both are parsed once in the constructor.
	 */
	private int incomeColor;
	private int expenseColor;
	
	public RecordDetailsAdapter(Context context, List<RecordDetailsBean> records) {
		incomeColor = Color.parseColor("#FFFFA94D");
		expenseColor = Color.parseColor("#FF222222");
		
		this.context = context;
		inflater = LayoutInflater.from(context);
		// Copy of the given list; this field is assigned only here, so it is non-null after
		// construction. A null argument throws at addAll.
		this.records = new ArrayList<RecordDetailsBean>();
		this.records.addAll(records);
	}
	
	public void clear() {
		records.clear();
		// Redraws the list as empty.
		notifyDataSetChanged();
	}
	
	public void setRecords(List<RecordDetailsBean> records) {
		// Replaces the contents of the owned list in place instead of keeping the caller's list.
		this.records.clear();
		this.records.addAll(records);
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return records == null ? 0 : records.size();
	}

	@Override
	public Object getItem(int position) {
		// A position outside 0..getCount()-1 throws from List.get.
		return records == null ? null : records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecordDetailsViewHolder recordDetailsViewHolder;
		// A row is inflated only when there is no recycled view, and its holder is kept as the tag
		// so that reused rows skip findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(AppResources.LayoutRes.item_new_record_details, parent, false);
			
			recordDetailsViewHolder = new RecordDetailsViewHolder();
			recordDetailsViewHolder.iconImage = (ImageView) convertView.findViewById(AppResources.IdRes.record_details_icon_image);
			recordDetailsViewHolder.titleText = (TextView) convertView.findViewById(AppResources.IdRes.record_details_title_text);
			recordDetailsViewHolder.sourceText = (TextView) convertView.findViewById(AppResources.IdRes.record_details_source_text);
			recordDetailsViewHolder.timeText = (TextView) convertView.findViewById(AppResources.IdRes.record_details_time_text);
			recordDetailsViewHolder.flowText = (TextView) convertView.findViewById(AppResources.IdRes.record_details_flow_text);
			
			convertView.setTag(recordDetailsViewHolder);
		} else {
			recordDetailsViewHolder = (RecordDetailsViewHolder) convertView.getTag();
		}
		
		RecordDetailsBean item = records.get(position);
		// The friend-dig and transfer titles add the user account after a dash, e.g. the
		// record_dig string, then "-", then the account.
		if (item.getDetailsType() == RecordDetailsBean.TYPE_INCOME_FRIEND_DIG) {
			recordDetailsViewHolder.iconImage.setImageResource(AppResources.DrawableRes.icon_record_income);
			recordDetailsViewHolder.titleText.setText(context.getString(AppResources.StringRes.record_dig) + "-" + item.getUserAccount());
			recordDetailsViewHolder.flowText.setTextColor(incomeColor);
		} else if (item.getDetailsType() == RecordDetailsBean.TYPE_INCOME_DIG) {
			recordDetailsViewHolder.iconImage.setImageResource(AppResources.DrawableRes.icon_record_income);
			recordDetailsViewHolder.titleText.setText(context.getString(AppResources.StringRes.record_dig));
			recordDetailsViewHolder.flowText.setTextColor(incomeColor);
		} else if (item.getDetailsType() == RecordDetailsBean.TYPE_EXPENDITURE) {
			recordDetailsViewHolder.iconImage.setImageResource(AppResources.DrawableRes.icon_record_expense);
			recordDetailsViewHolder.titleText.setText("流量支出");
			recordDetailsViewHolder.flowText.setTextColor(expenseColor);
		} else if (item.getDetailsType() == RecordDetailsBean.TYPE_EXPENDITURE_TRANSFER) {
			recordDetailsViewHolder.iconImage.setImageResource(AppResources.DrawableRes.icon_record_expense);
			recordDetailsViewHolder.titleText.setText(context.getString(AppResources.StringRes.record_transfer) + "-" + item.getUserAccount());
			recordDetailsViewHolder.flowText.setTextColor(expenseColor);
		} else if (item.getDetailsType() == RecordDetailsBean.TYPE_EXPENDITURE_VPN) {
			recordDetailsViewHolder.iconImage.setImageResource(AppResources.DrawableRes.icon_record_expense);
			recordDetailsViewHolder.titleText.setText(context.getString(AppResources.StringRes.record_payment));
			recordDetailsViewHolder.flowText.setTextColor(expenseColor);
		}
		
		// Source, time and flow text are set the same way for every type.
		recordDetailsViewHolder.sourceText.setText(item.getSource());
		recordDetailsViewHolder.timeText.setText(item.getTimeString());
		recordDetailsViewHolder.flowText.setText(item.getFlowString());
		return convertView;
	}
	
	/**
	 * Holds the five row views looked up when the row is first inflated.
	 */
	class RecordDetailsViewHolder{
		ImageView iconImage;
		TextView titleText;
		TextView sourceText;
		TextView timeText;
		TextView flowText;
	}
}
