/*
 * Shows online stores as list rows, each with a name in the Helvetica asset font, a logo, a bonus
 * text and a bonus end date. Rows are inflated once and later reused through a tag-held
 * ViewHolder, so every field is set again on each bind. Logos load through the
 * DrawableLazyDownloader with the ic_info drawable as fallback. The items list is kept by
 * reference, so getCount and getItem read whatever it holds at the time.
 */
package com.bellera.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellera.buyer.MyApp;
import com.bellera.buyer.R;
import com.bellera.client.Client;
import com.bellera.utils.DrawableLazyDownloader;
import com.bellera.websocket.response.models.OnlineStoreModel;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class StoresOnlineAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * The caller's list is stored as passed, not copied.
     */
    public final List<OnlineStoreModel> mItems;
    private LayoutInflater mLayoutInflater;
    private AdapterInterface mListener;
    public final DrawableLazyDownloader downloader;
    private Typeface typeface;
    private SimpleDateFormat simpleTimeFormatDate = new SimpleDateFormat("MM/d/yyyy", Locale.getDefault());
    private Client mClient;
    /**
     * Every row reports id 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    private static class ViewHolder {
        TextView tvBonus;
        TextView tvName;
        ImageView imgLogo;
        TextView tvEndDate;
    }

    public StoresOnlineAdapter(Context context, List<OnlineStoreModel> items, AdapterInterface listener) {
        // The typeface is loaded from the assets once per adapter and applied to each name label.
        typeface = Typeface.createFromAsset(context.getAssets(), "helvetica.ttf");
        // The client comes from the application-wide instance.
        mClient = MyApp.getInstance().getClient();
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mItems = items;
        downloader = new DrawableLazyDownloader();
        this.mListener = listener;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public OnlineStoreModel getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final OnlineStoreModel item = this.getItem(position);

        // A new row inflates the layout and caches its views in the tag; a reused row reads them
        // back.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.row_store_online, parent, false);
            if (convertView != null) {
                holder.imgLogo = (ImageView) convertView.findViewById(R.id.imgLogo);
                holder.tvBonus = (TextView) convertView.findViewById(R.id.tvBonus);
                holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                holder.tvEndDate = (TextView) convertView.findViewById(R.id.tvEndDate);
                convertView.setTag(holder);
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A blank name skips both the text and the typeface, leaving the label as it was.
        if (StringUtils.isNotBlank(item.Name)) {
            holder.tvName.setText(item.Name);
            holder.tvName.setTypeface(typeface);
        }
        if (holder.imgLogo != null && StringUtils.isNotBlank(item.LogoLink)) {
            // Measuring with 0, 0 passes unspecified measure specs, so the view gets a measured
            // size before the download call.
            holder.imgLogo.measure(0, 0);
            downloader.loadDrawable(item.LogoLink, holder.imgLogo, mContext.getResources().getDrawable(R.drawable.ic_info), true);
        } else if (holder.imgLogo != null) {
            // Without a logo link the row shows the fallback, not another store's logo.
            downloader.loadDrawable(null, holder.imgLogo, mContext.getResources().getDrawable(R.drawable.ic_info), true);
        }
        // A blank bonus empties the label.
        if (StringUtils.isNotBlank(item.Bonus)) {
            holder.tvBonus.setText(item.Bonus);
        } else {
            holder.tvBonus.setText("");
        }
        // With no end date the label is emptied. Otherwise it reads as the "till" text followed
        // by the date.
        if (item.BonusToDate != null)
            holder.tvEndDate.setText(mContext.getString(R.string.till) + " " + simpleTimeFormatDate.format(item.BonusToDate));
        else
            holder.tvEndDate.setText("");
        // The same row view is returned whether it was new or reused.
        return convertView;
    }

    /**
     * Declares a payPalClick callback taking a string id for the host to implement.
     */
    public interface AdapterInterface {
        void payPalClick(String causeId);
    }

}
