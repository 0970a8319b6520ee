/*
 * Collects a PayPal address, an amount and a password, checks them in order, and passes a
 * WithdrawModel to the listener set through setListener. The dialog sends nothing itself. It
 * closes after handing off the model, or when the update-password button opens UpdatePassDialog in
 * its place.
 */
package com.bellera.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.bellera.buyer.R;
import com.bellera.websocket.request.models.WithdrawModel;

import org.apache.commons.lang3.StringUtils;

public class WithdrawDialog extends DialogFragment implements View.OnClickListener {

    public interface Listener {
        void withdrawMoney(WithdrawModel requestModel);
    }

    private EditText etPayPal;
    private EditText etTotal;
    private EditText etPassword;
    private Button btnUpdatePassword;
    private Button btnOk;
    /**
     * Set only through setListener and not kept across recreation. While it is null, a valid form
     * builds the model but neither delivers it nor dismisses.
     */
    private Listener mListener;

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle(R.string.withdraw);
        View v = inflater.inflate(R.layout.dialog_withdraw, null);
        etPayPal = (EditText) v.findViewById(R.id.etPayPal);
        etTotal = (EditText) v.findViewById(R.id.etTotal);
        etPassword = (EditText) v.findViewById(R.id.etPassword);
        CheckBox cbShowPassword = (CheckBox) v.findViewById(R.id.cbShowPassword);
        cbShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecked masks the password and checked shows plain text, and the selection
                // moves to the end so the cursor stays after the last character.
                if (!isChecked) {
                    etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    etPassword.setSelection(etPassword.getText().length());
                } else {
                    etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    etPassword.setSelection(etPassword.getText().length());
                }
            }
        });
        btnOk = (Button) v.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(this);
        btnUpdatePassword = (Button) v.findViewById(R.id.btnUpdatePassword);
        btnUpdatePassword.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnUpdatePassword: {
                // The new dialog is shown on the same fragment manager before this one dismisses
                // itself, so the password form takes the withdrawal form's place.
                UpdatePassDialog updatePassDialog = new UpdatePassDialog();
                updatePassDialog.show(getFragmentManager(), UpdatePassDialog.class.getCanonicalName());
                dismiss();
                break;
            }
            case R.id.btnOk: {
                // -1 marks an amount that cannot be parsed: if parsing throws, total stays -1 and
                // the negative check rejects it. "12.50" parses to 12.5 and passes, "-3" and "abc"
                // both fail, and "0" is accepted.
                float total = -1;
                try {
                    total = Float.parseFloat(etTotal.getText().toString());
                } catch (Exception ignore) {
                }
                // The checks stop at the first failure with a toast: PayPal blank, address
                // invalid, amount blank, amount negative or unparsable, password blank. A blank
                // amount is tested before the negative case, so it gets its own message.
                if (StringUtils.isBlank(etPayPal.getText())) {
                    Toast.makeText(getActivity(), R.string.enter_paypal, Toast.LENGTH_SHORT).show();
                } else {
                    if (!isEmailValid(etPayPal.getText().toString())) {
                        Toast.makeText(getActivity(), R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
                    } else {
                        if (StringUtils.isBlank(etTotal.getText())) {
                            Toast.makeText(getActivity(), R.string.enter_summ, Toast.LENGTH_SHORT).show();
                        } else if (total < 0) {
                            Toast.makeText(getActivity(), R.string.btn_text_wrongtotal, Toast.LENGTH_SHORT).show();
                        } else {
                            if (StringUtils.isBlank(etPassword.getText())) {
                                Toast.makeText(getActivity(), R.string.register_error_pass, Toast.LENGTH_SHORT).show();
                            } else {
                                WithdrawModel requestModel = new WithdrawModel();
                                requestModel.PayPal = etPayPal.getText().toString();
                                requestModel.Total = total;
                                requestModel.Password = etPassword.getText().toString();
                                if (mListener != null) {
                                    mListener.withdrawMoney(requestModel);
                                    // Dismissal happens only after the model has been delivered to
                                    // a listener.
                                    dismiss();
                                }
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    private boolean isEmailValid(String email) {
        return (email.contains("@") && email.length() > 5);
    }
}
