/*
 * Shows the full and verified balances with their currency, and lets the user reset the balance,
 * request a withdrawal or share a link through the Facebook SDK. When the view is built it first
 * shows the values stored in Client. Later server data comes through setBalance, is drawn once the
 * fragment is resumed, and is written back to Client so the next view starts from it. Reset and
 * withdraw requests are turned into JSON by GsonHelper and handed to send, which broadcasts them.
 * A reset goes out only after the user confirms in the host activity's question dialog.
 */
package com.bellera.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bellera.buyer.MyMoneyActivity;
import com.bellera.buyer.R;
import com.bellera.client.Client;
import com.bellera.dialog.WithdrawDialog;
import com.bellera.utils.Logger;
import com.bellera.utils.NotifyUtils;
import com.bellera.websocket.BroadCastHelper;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.request.models.AuthRequestModel;
import com.bellera.websocket.request.models.WithdrawModel;
import com.bellera.websocket.response.models.MyMoneyInfoResponseModel;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class MyBalanceFragment extends Fragment implements WithdrawDialog.Listener {

    private static final String TAG = MyBalanceFragment.class.getSimpleName();

    /**
     * Uses the default locale's symbols and is shared with formatter; onCreateView switches the
     * grouping separator to a space.
     */
    private DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
    /**
     * Groups thousands and keeps at most two fraction digits, dropping trailing zeros: 1234.5
     * gives "1 234.5" once onCreateView has set the space as grouping separator.
     */
    private DecimalFormat formatter = new DecimalFormat("###,###.##", symbols);

    private TextView mLblFullBalance,
            mLblVerifiedBalance;
    private TextView mLblVerifiedBalanceCurr, mLblFullBalanceCurr;
    private Button btnWithdraw;
    private MyMoneyInfoResponseModel mInfo;
    private NotifyUtils mNotifyUtils;
    private Client mClient;
    private CallbackManager mFbCallbackManager;

    private static final int MIN_WITHDRAW_BALANCE = 10;

    /**
     * A fragment rebuilt by the system comes through this constructor, leaving mClient null until
     * onCreateView makes it.
     */
    public MyBalanceFragment() {
    }

    /**
     * Builds the Client up front, so onCreateView does not need to create one.
     */
    @SuppressLint("ValidFragment")
    public MyBalanceFragment(final Context context) {
        mClient = new Client(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_balance_fragment, null);
        // Covers fragments made with the no-argument constructor, where mClient is still null
        // here.
        if (mClient == null) {
            mClient = new Client(getActivity());
        }
        if (view != null) {
            // DecimalFormat keeps its own copy of the symbols, so the new separator takes effect
            // only once the symbols are set on it again.
            symbols.setGroupingSeparator(' ');
            formatter.setDecimalFormatSymbols(symbols);

            mLblFullBalance = (TextView) view.findViewById(R.id.lblFullBalanceValue);
            mLblVerifiedBalance = (TextView) view.findViewById(R.id.lblVerifiedBalanceValue);
            mLblFullBalanceCurr = (TextView) view.findViewById(R.id.lblFullBalanceCurr);
            mLblVerifiedBalanceCurr = (TextView) view.findViewById(R.id.lblVerifiedBalanceCurr);
            btnWithdraw = (Button) view.findViewById(R.id.btnWithdraw);

            // The font is read from the app's assets each time the view is built and is applied to
            // the labels and the reset button.
            Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "helvetica.ttf");
            TextView lblFullBalance = (TextView) view.findViewById(R.id.lblFullBalance);
            lblFullBalance.setTypeface(font);
            TextView lblVerifiedBalance = (TextView) view.findViewById(R.id.lblVerifiedBalance);
            lblVerifiedBalance.setTypeface(font);
            ((Button) view.findViewById(R.id.btn_reset_balance)).setTypeface(font);

            btnWithdraw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    withdrawClick();
                }
            });

            mLblFullBalance.setTypeface(font);
            mLblVerifiedBalance.setTypeface(font);
            mLblFullBalanceCurr.setTypeface(font);
            mLblVerifiedBalanceCurr.setTypeface(font);

            // Casting the activity requires the host to be a MyMoneyActivity; mOkRunnable, and so
            // resetBalance, runs only when the user confirms the question.
            view.findViewById(R.id.btn_reset_balance).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    ((MyMoneyActivity) getActivity()).showQuestionDialog(R.string.my_balance_qs, mOkRunnable);
                }
            });

            if (mClient != null) {
                // Shows the balances last stored in Client until fresh server data reaches
                // setMyMoneyInfo.
                mLblFullBalance.setText(formatter.format(mClient.getFullBalance()));
                mLblVerifiedBalance.setText(formatter.format(mClient.getVerifiBalance()));
                // Any non-negative verified balance, zero included, enables the button; otherwise
                // it stays as the layout defines it.
                if (mClient.getVerifiBalance() >= 0.0F) {
                    btnWithdraw.setEnabled(true);
                }
                mLblFullBalanceCurr.setText(mClient.getClientCurrency());
                mLblVerifiedBalanceCurr.setText(mClient.getClientCurrency());
            }

            // Any exception while setting up sharing is printed and skipped, so the balance view
            // is still returned.
            try {
                ShareButton shareButton = (ShareButton) view.findViewById(R.id.btnBalanceShareFb);
                // The callback manager carries share results from onActivityResult to the callback
                // registered below.
                mFbCallbackManager = CallbackManager.Factory.create();
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentTitle(getString(R.string.fb_balance_title))
                        .setContentDescription(getString(R.string.fb_balance_description))
                        .setContentUrl(Uri.parse(getString(R.string.quarter_back_link_live))).build();
                shareButton.setShareContent(content);
                // Each of the three outcomes is only logged.
                shareButton.registerCallback(mFbCallbackManager, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        Logger.e(TAG, "FacebookCallback", "onSuccess PostId = " + result.getPostId());
                    }

                    @Override
                    public void onCancel() {
                        Logger.e(TAG, "FacebookCallback", "onCancel");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Logger.e(TAG, "FacebookCallback", "onError e = " + e);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return view;
    }

    private void withdrawClick() {
        // A new dialog is created on each click; with this fragment as its listener, the chosen
        // withdrawal comes back through withdrawMoney.
        WithdrawDialog withdrawDialog = new WithdrawDialog();
        withdrawDialog.setListener(this);
        withdrawDialog.show(getFragmentManager(), WithdrawDialog.class.getCanonicalName());
    }

    private Runnable mOkRunnable = new Runnable() {
        @Override
        public void run() {
            resetBalance();
        }
    };

    public void resetBalance() {
        // The reset request reuses the auth model, carrying the client's uid, its language and
        // Debug set to false, wrapped in an EmptyBalanceRequest.
        final AuthRequestModel requestModel = new AuthRequestModel();
        requestModel.Uid = mClient.getClientUid();
        requestModel.Locale = mClient.getLanguage();
        requestModel.Debug = false;
        String json = GsonHelper.toJson(new BaseRequest.EmptyBalanceRequest(requestModel));
        // If serialization yields null, nothing is sent.
        if (json != null) {
            send(json);
        }
    }

    /**
     * The JSON goes out as a broadcast with the action SEND_BROADCAST_ACTION. Whatever receives
     * that action does the actual sending.
     */
    protected void send(String message) {
        BroadCastHelper.sendBroadCast(getActivity(), Values.SEND_BROADCAST_ACTION, message);
    }

    @Override
    public void onResume() {
        super.onResume();
        setMyMoneyInfo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results on so that the share dialog's outcome reaches the registered
        // Facebook callback.
        mFbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void setBalance(MyMoneyInfoResponseModel info) {
        // If the fragment is not resumed yet, the stored info is drawn by onResume instead.
        mInfo = info;
        setMyMoneyInfo();
    }

    private void setMyMoneyInfo() {
        // Waits until the fragment is resumed and info exists, so the labels are set up before
        // they are written.
        if (isResumed() && mInfo != null) {
            mLblFullBalance.setText(formatter.format(mInfo.FullBalance));
            mLblVerifiedBalance.setText(formatter.format(mInfo.VerifiedBalance));
            if (mInfo.VerifiedBalance >= 0.0F) {
                btnWithdraw.setEnabled(true);
            }
            mLblFullBalanceCurr.setText(mInfo.Currency);
            mLblVerifiedBalanceCurr.setText(mInfo.Currency);
            // Storing the values in Client lets onCreateView show them at once if the view is
            // rebuilt.
            mClient.setFullBalance(mInfo.FullBalance);
            mClient.setVerifiBalance(mInfo.VerifiedBalance);
            mClient.setClientCurrency(mInfo.Currency);
            if (mNotifyUtils == null) {
                mNotifyUtils = NotifyUtils.getInstance(getActivity());
            }
        }
    }

    @Override
    public void withdrawMoney(WithdrawModel withdraw) {
        // Only the uid is added here; every other field of the request comes from the dialog's
        // model.
        withdraw.Uid = mClient.getClientUid();
        String json = GsonHelper.toJson(new BaseRequest.WithdrawRequest(withdraw));
        if (json != null) {
            send(json);
        }
    }
}
