package com.bellera.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellera.buyer.ActionDetailActivity;
import com.bellera.buyer.ActionListActivity;
import com.bellera.buyer.MyApp;
import com.bellera.buyer.R;
import com.bellera.client.Client;
import com.bellera.utils.DrawableLazyDownloader;
import com.bellera.websocket.response.models.PromoResponseModel;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

/**
 * Shows promos from the caller's list. The list is kept by reference, so later changes to it
 * appear after notifyDataSetChanged.
 */
public class ActionListAdapter extends BaseAdapter {

    private final Context mContext;
    public final List<PromoResponseModel> mItems;
    private LayoutInflater mLayoutInflater;
    public final DrawableLazyDownloader downloader;
    private Client mClient;

    private AdapterInterface mListener;
    private Typeface typeface;

    public ActionListAdapter(Context context, List<PromoResponseModel> items, AdapterInterface listener) {


        // The font is loaded once here instead of on every row bind.
        typeface = Typeface.createFromAsset(context.getAssets(), "helvetica.ttf");

        mClient = MyApp.getInstance().getClient();
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mItems = items;
        downloader = new DrawableLazyDownloader();
        this.mListener = listener;

    }

    public int getCount() {
        return mItems.size();
    }

    public PromoResponseModel getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final PromoResponseModel cause = getItem(position);

        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.row_activepromos, parent, false);

            if (convertView != null) {
                holder.image = (ImageView) convertView.findViewById(R.id.itm_image);
                holder.btnPayPal = (ImageView) convertView.findViewById(R.id.btnPayPal);
                holder.title = (TextView) convertView.findViewById(R.id.itm_title);
                holder.sumneed = (TextView) convertView.findViewById(R.id.itm_sumneed);
                holder.sumneedcyrr = (TextView) convertView.findViewById(R.id.itm_sumneedcyrr);
                holder.btnshow = (LinearLayout) convertView.findViewById(R.id.btnPromoItem);
                convertView.setTag(holder);
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(cause.Title);
        holder.title.setTypeface(typeface);
        if(holder.title != null) {
            // Set on every bind so a recycled row opens the promo it now shows. The click finishes
            // the host, so the context passed in must be an ActionListActivity or the cast throws.
            holder.btnshow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mContext, ActionDetailActivity.class);
                    i.putExtra(ActionDetailActivity.PROMO_DETAIL_EXTRA, cause);
                    mContext.startActivity(i);
                    ((ActionListActivity) mContext).finish();
                }
            });
        }
        if (holder.image != null) {
            // Passing 0 for both specs measures with MeasureSpec.UNSPECIFIED, so the view takes
            // its wanted size before the load starts.
            holder.image.measure(0, 0);
            // The suffix is joined with '&', which forms a query parameter only when Image already
            // has a '?' part.
            String imageUrl = cause.Image + "&index=1";
            downloader.loadDrawable(imageUrl, holder.image, mContext.getResources().getDrawable(R.drawable.a1), false);
        }

        if (holder.btnPayPal != null) {
            // Replaced on every bind so a recycled row reports the title of its current promo.
            holder.btnPayPal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.payPalClick(cause.Title);
                    }
                }
            });
        }
        // Groups thousands with a space and keeps at most two fraction digits, dropping trailing
        // zeros. In a locale using '.', 1234567.5 gives "1 234 567.5" and 1500.0 gives "1 500".
        // The decimal separator follows the default locale.
        final DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
        dfs.setGroupingSeparator(' ');
        DecimalFormat formatter = new DecimalFormat("###,###.##", dfs);

        holder.sumneed.setText(formatter.format(cause.SumNeeded));
        holder.sumneed.setTypeface(typeface);

        holder.sumneedcyrr.setText(String.valueOf(cause.Currency));
        holder.sumneedcyrr.setTypeface(typeface);



        return convertView;
    }

    private static class ViewHolder {
        TextView title;
        TextView sumneed;
        TextView sumneedcyrr;
        ImageView image;
        ImageView btnPayPal;
        LinearLayout btnshow;
    }

    public interface AdapterInterface {
        void payPalClick(String title);
    }
}
