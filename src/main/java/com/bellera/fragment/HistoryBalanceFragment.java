/*
 * Shows the user's balance history as a vertical list, with one inflated row per entry in the
 * latest money info. Data arrives through setHistoryInfo and is kept in mInfo. It is drawn only
 * while the fragment is resumed, and onResume draws whatever is stored, so data set before the
 * view exists appears later. After each redraw on resume, the client's show-balance-history flag
 * is cleared.
 */
package com.bellera.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellera.buyer.MyApp;
import com.bellera.buyer.R;
import com.bellera.client.Client;
import com.bellera.websocket.response.models.BalanceHistoryModel;
import com.bellera.websocket.response.models.MyMoneyInfoResponseModel;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class HistoryBalanceFragment extends Fragment {

    private ViewGroup mLayoutBalanceHistory;
    private Client mClient;
    /**
     * Kept from onCreateView so that rows can be inflated later, outside that method.
     */
    private LayoutInflater inflater;
    private MyMoneyInfoResponseModel mInfo;
    /**
     * Puts a two-digit month, an unpadded day and a four-digit year on the first line, and the
     * 12-hour time with an AM/PM marker on the second.
     */
    public static final SimpleDateFormat simpleFullDateFormat = new SimpleDateFormat("MM/d/yyyy \nh:mm a", Locale.getDefault());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.history_balance_fragment, null);
        mLayoutBalanceHistory = (ViewGroup) view.findViewById(R.id.layoutBalanceHistory);
        mClient = MyApp.getInstance().getClient();
        this.inflater = inflater;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setHistory();
        mClient.setShowBalanceHistory(false);
    }

    public void setHistoryInfo(final MyMoneyInfoResponseModel info) {
        mInfo = info;
        setHistory();
    }

    private void setHistory() {
        // Before onResume the layout may not exist yet, so drawing waits; onResume calls this
        // again once it does.
        if (isResumed()) {
            // Clearing first means repeated calls replace the rows instead of adding duplicates; a
            // null mInfo or list leaves the list empty.
            mLayoutBalanceHistory.removeAllViews();
            if (mInfo != null&&mInfo.BalanceHistory!=null) {
                for (BalanceHistoryModel it : mInfo.BalanceHistory) {
                    mLayoutBalanceHistory.addView(getBalanceHistoryRowView(it));
                }
            }
        }
    }

    private View getBalanceHistoryRowView(BalanceHistoryModel model) {
        View result = inflater.inflate(R.layout.balance_history_row, null);
        View vContainer = result.findViewById(R.id.vContainer);
        TextView lblDate = (TextView) result.findViewById(R.id.lblDate);
        TextView lblType = (TextView) result.findViewById(R.id.lblType);
        TextView lblAmount = (TextView) result.findViewById(R.id.lblAmount);

        lblDate.setText(simpleFullDateFormat.format(model.DateTransaction));
        lblType.setText(model.Type);
        // Locale.US keeps a period as the decimal mark on any device, so 12.5 gives "$12.50" and
        // -3 gives "$-3.00".
        lblAmount.setText("$" + String.format(Locale.US, "%.2f", model.Summ));
        // Only verified entries get the confirmed background; the others keep the row layout's
        // default.
        if (model.IsVerified) {
            vContainer.setBackgroundResource(R.drawable.bg_confirmed_balance);
        }
        return result;
    }
}
