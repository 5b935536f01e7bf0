/*
 * Binds a paged list of RawBean search results into a RecyclerView and adds one footer row after
 * the loaded rows. getItemCount adds the extra slot, getItemViewType marks the last position as
 * type 2 (footer) and every other position as type 1, and onCreateViewHolder inflates the layout
 * matching that type. Tapping a result row opens MagnetDetailActivity with the bean passed as the
 * "rawBean" extra. The context used for inflating, clicks and the footer text is taken from the
 * parent in onCreateViewHolder, so it is null until a holder has been created.
 */
package com.qualato.search.adapter;

import androidx.paging.PagedListAdapter;
import android.content.Context;
import android.content.Intent;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualato.search.activity.MagnetDetailActivity;
import com.qualato.search.bean.RawBean;
import com.qualato.torrent.R;

public class MyPagedListAdapter extends androidx.paging.PagedListAdapter<RawBean, RecyclerView.ViewHolder> {

    /**
     * Captured from the parent view in onCreateViewHolder and overwritten on each call there.
     */
    private Context context;

    public MyPagedListAdapter(DiffUtil.ItemCallback<RawBean> diffCallback) {
        super(diffCallback);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof ItemViewHolder) {
            // Positions below the footer index map directly to paged items, since the footer is
            // always the last slot.
            final RawBean bean = getItem(position);
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            viewHolder.nameText.setText(bean.getName());

            String dateStr = bean.getDownloadLastTime();
            dateStr = dateStr.substring(0, dateStr.lastIndexOf(" "));
            viewHolder.sizeText.setText(bean.getSourceSize());
            viewHolder.scoreText.setText(String.valueOf(bean.getScore()));

            // The click reads getItem with the position captured at bind time, not the holder's
            // current position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, MagnetDetailActivity.class);
                    // The bean travels as an Intent extra, so RawBean has to be Parcelable or
                    // Serializable for this call to compile.
                    intent.putExtra("rawBean", getItem(position));
                    context.startActivity(intent);
                }
            });
        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            footerViewHolder.bottomText.setText(context.getResources().getString(R.string.is_to_bottom));
        }
    }

    @Override
    public int getItemCount() {
        // The footer follows the rows, once there are rows.
        return super.getItemCount() == 0 ? 0 : super.getItemCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 10 loaded rows getItemCount is 11, so position 10 is the footer (type 2) and
        // positions 0 to 9 are rows (type 1).
        if (position == getItemCount() - 1) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        context = parent.getContext();
        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
            return new ItemViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(context).inflate(R.layout.footer_view, parent, false);
            return new FooterViewHolder(view);
        }

        // Only reached for a view type other than 1 or 2, which getItemViewType never returns.
        return null;
    }


    /**
     * Caches the name, size and score views of one result row.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView sizeText;
        TextView scoreText;

        public ItemViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.resource_name);
            sizeText = (TextView) itemView.findViewById(R.id.tv_size);
            scoreText = (TextView) itemView.findViewById(R.id.tv_score);
        }

    }

    /**
     * Caches the single text view of the footer row, which bind fills with the end-of-list string.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {

        TextView bottomText;
        public FooterViewHolder(View itemView) {
            super(itemView);
            bottomText = (TextView) itemView.findViewById(R.id.tv_bottom);
        }
    }


}
