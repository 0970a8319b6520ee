package com.bellera.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellera.buyer.R;
import com.bellera.websocket.response.models.MessageResponseModel;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Support chat rows. Items are held by the ArrayAdapter itself and added through its add methods.
 */
public class MessagesAdapter extends ArrayAdapter<MessageResponseModel> {

    public static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/d/yyyy", Locale.getDefault());
    public static final SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
    LayoutInflater inflater;

    public MessagesAdapter(Context context) {
        super(context, R.layout.support_message_row);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {


        final ViewHolder holder;
        if (row == null) {
            row = inflater.inflate(R.layout.support_message_row, parent, false);
            holder = new ViewHolder();

            holder.layoutMessage = (ViewGroup)row.findViewById(R.id.layoutMessage);
            holder.lblDate = (TextView)row.findViewById(R.id.lblDate);
            holder.lblTime = (TextView)row.findViewById(R.id.lblTime);
            holder.lblMessage = (TextView)row.findViewById(R.id.lblMessage);
            holder.lblName = (TextView)row.findViewById(R.id.lblName);
            holder.vContainer = (LinearLayout)row.findViewById(R.id.vContainer);

            // Side, bubble and name label are fixed once, when the row is inflated. That holds
            // because rows are recycled only within one view type, so a reused row always has the
            // layout of its own type. Only text, date and time change per bind.
            LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)holder.lblMessage.getLayoutParams();
            int viewType = getItemViewType(position);
            // View type 1 is any message whose Type is not 1. It is shown on the right and
            // labelled as the user's own.
            if (viewType == 1) {
                params.gravity = Gravity.RIGHT;
                holder.vContainer.setLayoutParams(params);
                holder.lblMessage.setGravity(Gravity.RIGHT);
                holder.lblName.setText(R.string.chat_me);
                holder.layoutMessage.setBackgroundResource(R.drawable.support_message_right);
            } else {
                params.gravity = Gravity.LEFT;
                holder.vContainer.setLayoutParams(params);
                holder.lblMessage.setGravity(Gravity.LEFT);
                holder.lblName.setText(R.string.chat_bellera);
                holder.layoutMessage.setBackgroundResource(R.drawable.support_message_left);
            }

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        final MessageResponseModel current = getItem(position);
        holder.lblMessage.setText(current.Text);
        // The date has a two-digit month and an unpadded day. The time is 12-hour with an AM/PM
        // marker, in the default locale.
        holder.lblDate.setText(simpleDateFormat.format(current.DateMsg));
        holder.lblTime.setText(simpleTimeFormat.format(current.DateMsg));

        return row;
    }

    static class ViewHolder {
        public ViewGroup layoutMessage;
        public TextView lblDate;
        public TextView lblTime;
        public TextView lblMessage;
        public TextView lblName;
        public LinearLayout vContainer;
    }

    @Override
    public int getItemViewType(int position) {
        MessageResponseModel current = getItem(position);
        // Type 1 maps to view type 0, the left side; every other value maps to 1, the right.
        // Adding a type needs getViewTypeCount raised to match.
        return (current.Type == 1 ? 0 : 1);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }


}
