/*
 * Asks the user to share, in a dialog that cannot be cancelled and that shows a count in its title
 * text, and reports the choice to a listener. OK calls share and No calls back, and each then
 * dismisses. The back key also calls back but leaves the dialog open.
 */
package com.bellera.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bellera.buyer.R;

public class ShareDialog extends Dialog implements View.OnClickListener {

    public interface OnActionListener {
        void share();

        void back();
    }

    private static final String TAG = ShareDialog.class.getSimpleName();

    private Context mContext;
    private OnActionListener mOnActionListener;
    private int mCount;

    /**
     * count is only formatted into the title in onCreate, so a value set here is what the dialog
     * shows.
     */
    public ShareDialog(Context context, OnActionListener listener, int count) {
        super(context);
        mContext = context;
        mOnActionListener = listener;
        mCount = count;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.share_dialog, null);

        Button btnOk = (Button) v.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(this);
        Button btnNo = (Button) v.findViewById(R.id.btnNo);
        btnNo.setOnClickListener(this);
        TextView txtTitleCount = (TextView) v.findViewById(R.id.txtTitleCount);
        // The count is the format argument of the should_shared string; for example, 3 fills its
        // placeholder with 3.
        txtTitleCount.setText(mContext.getString(R.string.should_shared, mCount));

        setContentView(v);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNo:
                if (mOnActionListener != null) {
                    mOnActionListener.back();
                }
                dismiss();
                break;
            case R.id.btnOk:
                if (mOnActionListener != null) {
                    mOnActionListener.share();
                }
                dismiss();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes back, so the dialog does not close on it and closing is left to
        // the listener's back(). Other keys fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mOnActionListener != null) {
                mOnActionListener.back();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
