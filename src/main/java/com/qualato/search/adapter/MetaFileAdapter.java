/*
 * Feeds a list widget from a list of MetaFileBean objects, one row per file showing a 1-based
 * index, the name and the size string. getView inflates the row layout only when no recycled view
 * is offered, caches the row's three TextViews in a ViewHolder stored as the view's tag, and
 * reuses that holder on later rebinds so the lookups are skipped.
 */
package com.qualato.search.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualato.search.bean.MetaFileBean;
import com.qualato.torrent.R;

import java.util.List;

public class MetaFileAdapter extends BaseAdapter {

    private Context context ;
    private List<MetaFileBean> metaFiles ;

    public MetaFileAdapter(Context context, List<MetaFileBean> metaFiles) {
        this.context = context ;
        this.metaFiles = metaFiles ;
    }

    @Override
    public int getCount() {
        return metaFiles.size() ;
    }

    @Override
    public Object getItem(int position) {
        return metaFiles.get(position) ;
    }

    @Override
    public long getItemId(int position) {
        return position ;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder ;
        if (convertView == null) {
            // With a null parent, the root layout params from the row layout are not applied
            // against the list.
            convertView = LayoutInflater.from(context).inflate(R.layout.magnet_detail_item, null) ;
            viewHolder = new ViewHolder() ;
            viewHolder.indexText = (TextView) convertView.findViewById(R.id.tv_index) ;
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.tv_detail_name) ;
            viewHolder.sizeText = (TextView) convertView.findViewById(R.id.tv_detail_size) ;
            convertView.setTag(viewHolder) ;
        } else {
            viewHolder = (ViewHolder) convertView.getTag() ;
        }

        // Positions start at zero, so position 3 is shown as "4.".
        viewHolder.indexText.setText(String.valueOf(position + 1) + ".");
        viewHolder.nameText.setText(metaFiles.get(position).getName());
        // Shows the preformatted size string; the bean's numeric length is not used in the row.
        viewHolder.sizeText.setText(metaFiles.get(position).getSize());

        return convertView;
    }

    /**
     * Holds the row's views found once at inflation, so getView does not call findViewById on
     * every rebind.
     */
    class ViewHolder {
        TextView indexText ;
        TextView nameText ;
        TextView sizeText ;
    }

}
