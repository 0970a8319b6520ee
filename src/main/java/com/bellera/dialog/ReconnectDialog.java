/*
 * Shows connection status in one dialog that cannot be cancelled and switches between three
 * states: a spinner while connecting, a countdown to the next try, and a disconnected notice. The
 * state methods only change the text and visibility of views looked up in onCreate, so they must
 * be called after the dialog has been created. The OK button asks the listener to reconnect and
 * passes the current connectivity. The No button asks it to exit and closes the dialog.
 */
package com.bellera.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bellera.buyer.R;
import com.bellera.utils.Utils;

public class ReconnectDialog extends Dialog implements View.OnClickListener {

    public interface OnActionListener {
        void reconnectNow(boolean isOnline);
        void exit();
    }

    private static final String TAG = ReconnectDialog.class.getSimpleName();

    private Context mContext;
    private OnActionListener mOnActionListener;

    private TextView title;
    private TextView message;
    private View llBtns;
    private View prBar;
    private View divider;
    private Button btnOk;
    private Button btnNo;

    /**
     * The context is kept for inflating the layout, loading strings and checking connectivity.
     */
    public ReconnectDialog(Context context, OnActionListener listener) {
        super(context);
        mContext = context;
        mOnActionListener = listener;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content is added to the window, so
        // it comes before super.onCreate and addContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
	    setCancelable(false);
        setCanceledOnTouchOutside(false);

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.dialog_reconnect, null);

        title = (TextView) v.findViewById(R.id.title);
        message = (TextView) v.findViewById(R.id.message);
        divider = v.findViewById(R.id.divider);
        llBtns = v.findViewById(R.id.llBtns);
        prBar = v.findViewById(R.id.prBar);

        btnOk = (Button) v.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(this);
        btnNo = (Button) v.findViewById(R.id.btnNo);
        btnNo.setOnClickListener(this);

        // The content is added with wrap-content width and full height, not through
        // setContentView.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        this.addContentView(v, params);
    }

    /**
     * In the connecting state only the message and the progress bar show. The divider becomes
     * INVISIBLE so it keeps its space, while the title and the buttons are removed.
     */
    public void connecting() {
        title.setVisibility(View.GONE);
        divider.setVisibility(View.INVISIBLE);
        message.setText(mContext.getString(R.string.reconnect_connecting));
        message.setVisibility(View.VISIBLE);
        llBtns.setVisibility(View.GONE);
        prBar.setVisibility(View.VISIBLE);
    }

    /**
     * For second = 5 the message is the next-try string, a space, 5, a space and the seconds
     * string. The OK button gets the repeat label.
     */
    public void willBeReconnect(int second) {
        title.setText(mContext.getString(R.string.reconnect_not_connection));
        title.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
        message.setText(mContext.getString(R.string.reconncet_next_sproba) + " "
                + second + " " + mContext.getString(R.string.reconnect_sek));
        message.setVisibility(View.VISIBLE);
        llBtns.setVisibility(View.VISIBLE);
        prBar.setVisibility(View.GONE);
        btnOk.setText(mContext.getString(R.string.reconnect_repeat_again));
    }

    /**
     * The title and the OK label depend on whether a connection is reported. With one, it shows
     * the no-connection title and the repeat label; without one, the no-internet title and the
     * settings label. The message is hidden in both cases.
     */
    public void disconnected() {
        String titleText;
        String btnOkText;
        if (Utils.isInetConnected(mContext)) {
            titleText = mContext.getString(R.string.reconnect_not_connection);
            btnOkText = mContext.getString(R.string.reconnect_repeat_again);
        } else {
            titleText = mContext.getString(R.string.reconnect_no_internet_connection);
            btnOkText = mContext.getString(R.string.action_settings);
        }
        title.setText(titleText);
        title.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
        message.setVisibility(View.GONE);
        llBtns.setVisibility(View.VISIBLE);
        prBar.setVisibility(View.GONE);
        btnOk.setText(btnOkText);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // OK does not dismiss, so the dialog stays up and its next state is left to the
            // listener's reconnectNow.
            case R.id.btnOk:
                if (mOnActionListener != null) {
                    mOnActionListener.reconnectNow(Utils.isInetConnected(mContext));
                }
                break;
            case R.id.btnNo:
                if (mOnActionListener != null) {
                    mOnActionListener.exit();
                }
                dismiss();
                break;
        }
    }
}
