/*
 * Lists share pages from two parallel string arrays, one of page texts and one of descriptions,
 * pairing them by position. The pages array sets the row count, and a shorter description array
 * leaves the extra rows without a description. Rows reuse views through a tag-held ViewHolder, and
 * each row's picture cycles through four fixed drawables by position.
 */
package com.bellera.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellera.buyer.R;

import org.apache.commons.lang3.StringUtils;

public class SharePostAdapter extends BaseAdapter {
    private final Context mContext;
    private LayoutInflater mLayoutInflater;
    private String[] mPages;
    private String[] mDescription;
    private static class ViewHolder {
        TextView tvLandingPage;
        TextView tvDescription;
        ImageView imgPeople;
    }

    public SharePostAdapter(Context context, String[] pages, String[] description) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mPages = pages;
        mDescription = description;
    }

    @Override
    public int getCount() {
        // Row count comes only from pages, so a longer description array has its extra entries
        // ignored.
        return mPages.length;
    }

    @Override
    public String getItem(int position) {
        // Positions past the end of the array give null instead of throwing.
        if (mPages.length > position) {
            return mPages[position];
        } else {
            return null;
        }
    }

    public String getItemDescription(int position) {
        // A missing description is null, so that row shows no description.
        if (mDescription.length > position) {
            return mDescription[position];
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * Pictures repeat by position modulo the array length, so position 5 maps to 5 % 4 = 1,
     * help_far.
     */
    private int[] mFotos = {
            R.drawable.help_cheap,
            R.drawable.help_far,
            R.drawable.help_hard,
            R.drawable.help_near
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final String page = this.getItem(position);
        final String description = this.getItemDescription(position);
        // A new row inflates the layout and stores its looked-up views in the tag; a reused row
        // takes them back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.row_share_post, parent, false);
            if (convertView != null) {
                holder.tvLandingPage = (TextView) convertView.findViewById(R.id.tvLandingPage);
                holder.tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);
                holder.imgPeople = (ImageView) convertView.findViewById(R.id.imgPeople);
                convertView.setTag(holder);
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A blank page skips setText. A blank or missing description empties the row's text.
        if (StringUtils.isNotBlank(page)) {
            holder.tvLandingPage.setText(page);
        }

        if (StringUtils.isNotBlank(description)) {
            holder.tvDescription.setText(description);
        } else {
            holder.tvDescription.setText("");
        }

        holder.imgPeople.setImageResource(mFotos[position % mFotos.length]);

        return convertView;
    }

}
