/*
 * Shows a help dialog that cannot be cancelled, with its title, text and picture chosen by an
 * integer type, and lets the user switch off later showings of the first type through a checkbox.
 * The type comes from a constructor and survives recreation through the saved-state bundle, and
 * onCreate rebuilds the prefs helper when it is missing. Either button notifies the optional
 * listener and then dismisses. Each dismissal is passed on to the host activity when that activity
 * implements OnDismissListener.
 */
package com.bellera.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellera.buyer.R;
import com.bellera.client.ClientPref;

public class HelpDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Type codes given to the constructors and matched in onCreateView; any other value leaves the
     * layout's default title, text and image.
     */
    public final static int HELP_DIALOG_MAKE_MONEY_BY_DOING_CHARITY = 0;
    public final static int HELP_DIALOG_QUARTER_BACK = 1;
    public final static int HELP_DIALOG_BELLERA = 2;

    /**
     * Called when either the OK or the close button is pressed, just before the dialog dismisses.
     */
    public interface DialogListener {

        void okButtonPressed();

    }

    /**
     * Bundle key under which onSaveInstanceState stores mType and onCreate reads it back.
     */
    private static final String EXTRA_TYPE = "HELP_DIALOG_TYPE";

    private int mType;
    private Context mContext;
    private ClientPref mPrefs;
    /**
     * Only the three-argument constructor sets it, so it stays null with the other constructors
     * and after the system recreates the fragment.
     */
    private DialogListener mListener = null;

    public HelpDialogFragment() {
    }

    @SuppressLint("ValidFragment")
    public HelpDialogFragment(Context context, int type, DialogListener listener) {
        mContext = context;
        mPrefs = new ClientPref(mContext);
        mType = type;
        this.mListener = listener;
    }

    @SuppressLint("ValidFragment")
    public HelpDialogFragment(Context context, int type) {
        mContext = context;
        mPrefs = new ClientPref(mContext);
        mType = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog the system brings back comes through the empty constructor: its type is read
        // from the saved state and its prefs helper made here. A listener is not brought back.
        if (savedInstanceState != null) {
            mType = savedInstanceState.getInt(EXTRA_TYPE);
        }
        if (mPrefs == null) {
            mPrefs = new ClientPref(getActivity());
        }
        // With cancelling off, back and outside touches do not close the dialog, so only the two
        // buttons in onClick dismiss it.
        setCancelable(false);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.SimpleNoTitleDialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_TYPE, mType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View dialog = inflater.inflate(R.layout.dialog_help, null);
        if (dialog != null) {
            dialog.findViewById(R.id.btnOk).setOnClickListener(this);
            dialog.findViewById(R.id.btnClose).setOnClickListener(this);

            final TextView title = (TextView) dialog.findViewById(R.id.txtTitle);
            final TextView text = (TextView) dialog.findViewById(R.id.txtText);
            final ImageView imgPhoto = (ImageView) dialog.findViewById(R.id.imgPhoto);

            final CheckBox cbDoNotShowAgain = (CheckBox) dialog.findViewById(R.id.cbDoNotShowAgain);
            cbDoNotShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Passes the inverse of the checkbox together with the type: checking it sends
                    // false and unchecking it sends true. Only the first type can reach this,
                    // because the other two hide the box.
                    mPrefs.HelpDialog(mType, !isChecked);
                }
            });


            switch (mType) {
                case HELP_DIALOG_MAKE_MONEY_BY_DOING_CHARITY:
                    title.setText(R.string.how_it_works);
                    text.setText(R.string.help_how_it_works);
                    imgPhoto.setImageResource(R.drawable.ic_help_how_it_works);
                    break;
                case HELP_DIALOG_QUARTER_BACK:
                    title.setText(R.string.suppor_quarter_back);
                    text.setText(R.string.help_quarter_back);
                    imgPhoto.setImageResource(R.drawable.help_far);
                    cbDoNotShowAgain.setVisibility(View.GONE);
                    break;
                case HELP_DIALOG_BELLERA:
                    title.setText(R.string.suppor_bellera);
                    text.setText(R.string.help_bellera);
                    imgPhoto.setImageResource(R.drawable.help_near);
                    cbDoNotShowAgain.setVisibility(View.GONE);
                    break;
            }

        }
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        // The instanceof test is also false for null, so an activity that does not implement the
        // interface is simply not told.
        if (activity != null && activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnOk:
            // Both buttons share one path, so okButtonPressed also fires for the close button.
            case R.id.btnClose:
                if (mListener != null)
                    mListener.okButtonPressed();
                dismiss();
                break;
        }
    }
}
