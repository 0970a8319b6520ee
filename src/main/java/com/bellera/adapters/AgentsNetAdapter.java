package com.bellera.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellera.buyer.R;
import com.bellera.utils.DrawableLazyDownloader;
import com.bellera.websocket.response.models.FriendsResponseModel;

import org.apache.commons.lang3.StringUtils;

/**
 * Groups and children are both friends and share one row layout. Only groups show the expand
 * indicator.
 */
public class AgentsNetAdapter extends SimpleExpandableListAdapter<FriendsResponseModel, FriendsResponseModel> {

    public final DrawableLazyDownloader downloader;
    private Drawable mEmptyPhoto;
    Context ctx;
    Typeface font;

    public AgentsNetAdapter(Context context) {
        super(context, R.layout.my_friends_item, R.layout.my_friends_item);

        ctx = context;
        font = Typeface.createFromAsset(ctx.getAssets(), "helvetica.ttf");
        downloader = new DrawableLazyDownloader();
        mEmptyPhoto = ctx.getResources().getDrawable(R.drawable.ic_no_photo);
    }

    @Override
    protected void updateGroupView(View convertView, FriendsResponseModel group, boolean isExpanded) {
        TextView tvFriendName = (TextView) convertView.findViewById(R.id.tvFriendName);
        ImageView imgGroupIndicator = (ImageView) convertView.findViewById(R.id.imgGroupIndicator);
        ImageView imgFriendPhoto = (ImageView) convertView.findViewById(R.id.imgFriendPhoto);
        String friendName;
        if (tvFriendName != null) {
            // A name from the phone's contacts wins. The server name is used when the lookup finds
            // nothing or fails, since both cases give a blank string.
            friendName = getContactDisplayNameByNumber(group.Phone);
            if (StringUtils.isBlank(friendName)) {
                friendName = group.Name;
            }
            tvFriendName.setText(friendName);
            tvFriendName.setTypeface(font);
        }
        if (imgFriendPhoto != null) {
            downloader.loadDrawable(group.ImageUrl, imgFriendPhoto, mEmptyPhoto, true);
        }
        if (imgGroupIndicator != null) {
            // Set on every bind because group rows are recycled between expanded and collapsed
            // groups.
            imgGroupIndicator.setImageResource(isExpanded
                    ? R.drawable.ic_friend_group_expanded
                    : R.drawable.ic_friend_group_collapse);
            imgGroupIndicator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void updateChildView(View convertView, FriendsResponseModel child, boolean isLastChild) {
        TextView tvFriendName = (TextView) convertView.findViewById(R.id.tvFriendName);
        ImageView imgFriendPhoto = (ImageView) convertView.findViewById(R.id.imgFriendPhoto);
        String friendName;
        if (tvFriendName != null) {
            friendName = getContactDisplayNameByNumber(child.Phone);
            if (StringUtils.isBlank(friendName)) {
                friendName = child.Name;
            }
            tvFriendName.setText(friendName);
            tvFriendName.setTypeface(font);
        }
        if (imgFriendPhoto != null) {
            downloader.loadDrawable(child.ImageUrl, imgFriendPhoto, mEmptyPhoto, true);
        }

    }

    /**
     * Returns the display name of the first contact matching the number. It returns "" when there
     * is no match or the query throws, for example without contacts permission. It queries the
     * provider on the calling thread for every bound row. The number is URI-encoded so characters
     * such as '+' stay in one path segment. The cursor is closed in every case.
     */
    public String getContactDisplayNameByNumber(String number) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String name = "";
        Cursor contactLookup = null;
        ContentResolver contentResolver = ctx.getContentResolver();
        try {
            contactLookup = contentResolver.query(uri, new String[]{BaseColumns._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

            if (contactLookup != null && contactLookup.getCount() > 0) {
                contactLookup.moveToNext();
                name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            }
        } catch (Exception e) {

        } finally {
            if (contactLookup != null) {
                contactLookup.close();
            }
        }

        return name;
    }
}
