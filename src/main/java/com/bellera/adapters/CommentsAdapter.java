package com.bellera.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellera.buyer.R;
import com.bellera.utils.DrawableLazyDownloader;
import com.bellera.websocket.response.models.CommentResponseModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The ArrayAdapter is built without a list, so its own storage stays empty. Count and items come
 * only from mComments, so add or clear on the base class does not change what is shown.
 */
public class CommentsAdapter extends ArrayAdapter<CommentResponseModel> {

    public static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/d/yyyy", Locale.getDefault());
    public static final SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
    private LayoutInflater inflater;
    public final DrawableLazyDownloader downloader;
    private Drawable mEmptyPhoto;
    private AdapterInterface mListener;
    static class ViewHolder {
        public ImageView imgFriendPhoto;
        public ViewGroup layoutMessage;
        public TextView lblDate;
        public TextView lblTime;
        public TextView lblMessage;
        public TextView lblName;
        public LinearLayout vContainer;
    }

    public CommentsAdapter(Context context, List<CommentResponseModel> comments, AdapterInterface listener) {
        super(context, R.layout.comment_message_row);
        // mComments is already set here because field initializers run after super() and before
        // the rest of the constructor body. The given list is copied in, so later changes to it
        // are not seen.
        mComments.addAll(comments);
        mListener = listener;
        inflater = LayoutInflater.from(context);
        downloader = new DrawableLazyDownloader();
        mEmptyPhoto = context.getResources().getDrawable(R.drawable.ic_no_photo);
    }

    private List<CommentResponseModel> mComments = new ArrayList<>();

    public int getCount() {
        return mComments.size();
    }

    @Override
    public CommentResponseModel getItem(int position) {
        return mComments.get(position);
    }


    @Override
    public View getView(int position, View row, ViewGroup parent) {
        final CommentResponseModel item = getItem(position);
        final ViewHolder holder;
        if (row == null) {
            row = inflater.inflate(R.layout.comment_message_row, parent, false);
            holder = new ViewHolder();
            holder.layoutMessage = (ViewGroup)row.findViewById(R.id.layoutMessage);
            holder.lblDate = (TextView)row.findViewById(R.id.lblDate);
            holder.lblTime = (TextView)row.findViewById(R.id.lblTime);
            holder.lblMessage = (TextView)row.findViewById(R.id.lblMessage);
            holder.lblName = (TextView)row.findViewById(R.id.lblName);
            holder.vContainer = (LinearLayout)row.findViewById(R.id.vContainer);
            holder.imgFriendPhoto = (ImageView)row.findViewById(R.id.imgFriendPhoto);
            row.setTag(holder);

        } else {
            holder = (ViewHolder) row.getTag();
        }
        // set on every bind so a recycled row answers its current item
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Passes the author name of the tapped comment.
                    mListener.sendAnswer(item.Name);
                }
            }
        });
        holder.lblMessage.setText(item.Text);
        holder.lblName.setText(item.Name + ":");
        // The date has a two-digit month, an unpadded day and a four-digit year. The time is
        // 12-hour with an AM/PM marker. Both use the default locale.
        holder.lblDate.setText(simpleDateFormat.format(item.DateMsg));
        holder.lblTime.setText(simpleTimeFormat.format(item.DateMsg));

        if (holder.imgFriendPhoto != null) {
            downloader.loadDrawable(item.ImageUrl, holder.imgFriendPhoto, mEmptyPhoto, true);
        }

        return row;
    }

    /**
     * Own comments get type 0 and others get 1. The layout is the same, but the split keeps the
     * recycler from handing one kind of row to the other. Keep getViewTypeCount equal to the
     * number of types, with every type within 0..count-1.
     */
    @Override
    public int getItemViewType(int position) {
        final CommentResponseModel current = getItem(position);
        return (current.isMy ? 0 : 1);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public interface AdapterInterface {
        void sendAnswer(String name);
    }
}
