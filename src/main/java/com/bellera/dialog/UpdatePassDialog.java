/*
 * Lets the user change their password in a dialog fragment that sends a request and waits for the
 * answer by broadcast. onCreateView builds three password fields with show-text toggles.
 * onViewCreated takes the host activity and registers the response receiver, which onDestroyView
 * unregisters. A click on update validates the fields, serializes a change-password request with
 * the user id and the old and new passwords, and sends it as a broadcast. When a change-password
 * response arrives, receive hides the activity's alert dialog and then shows success and
 * dismisses, or shows the server's message, or shows a connection error.
 */
package com.bellera.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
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

import com.bellera.buyer.BaseActivity;
import com.bellera.buyer.R;
import com.bellera.client.Client;
import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.utils.Logger;
import com.bellera.websocket.BroadCastHelper;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.request.models.UpdatePassModel;
import com.bellera.websocket.response.BaseResponse;

import org.apache.commons.lang3.StringUtils;

public class UpdatePassDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Cast from getActivity in onViewCreated and used for toasts, info dialogs, connectivity and
     * the broadcast manager, so it is null until the view has been created.
     */
    private BaseActivity mBaseActivity;
    /**
     * Supplies the user id that goes into the request.
     */
    private Client mClient;
    private EditText etCurrentPass;
    private EditText etNewPassword;
    private EditText etConfirmPassword;
    private Button btnUpdatePassword;
    private Button btnCancel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The title is set on the dialog window, not in the layout.
        getDialog().setTitle(R.string.update_password);
        View v = inflater.inflate(R.layout.dialog_update_pass, null);
        etCurrentPass = (EditText) v.findViewById(R.id.etCurrentPass);
        etNewPassword = (EditText) v.findViewById(R.id.etNewPassword);
        etConfirmPassword = (EditText) v.findViewById(R.id.etConfirmPassword);

        CheckBox cbShowCurrentPassword = (CheckBox) v.findViewById(R.id.cbShowCurrentPassword);
        cbShowCurrentPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecked masks the field and checked shows plain text. Moving the selection to
                // the text length keeps the cursor at the end after the switch. The other two
                // checkboxes repeat this for their own fields.
                if (!isChecked) {
                    etCurrentPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    etCurrentPass.setSelection(etCurrentPass.getText().length());
                } else {
                    etCurrentPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    etCurrentPass.setSelection(etCurrentPass.getText().length());
                }
            }
        });
        CheckBox cbShowNewPassword = (CheckBox) v.findViewById(R.id.cbShowNewPassword);
        cbShowNewPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    etNewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    etNewPassword.setSelection(etNewPassword.getText().length());
                } else {
                    etNewPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    etNewPassword.setSelection(etNewPassword.getText().length());
                }
            }
        });
        CheckBox cbShowConfirmPassword = (CheckBox) v.findViewById(R.id.cbShowConfirmPassword);
        cbShowConfirmPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    etConfirmPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    etConfirmPassword.setSelection(etConfirmPassword.getText().length());
                } else {
                    etConfirmPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    etConfirmPassword.setSelection(etConfirmPassword.getText().length());
                }
            }
        });
        btnUpdatePassword = (Button) v.findViewById(R.id.btnUpdatePassword);
        btnUpdatePassword.setOnClickListener(this);
        btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBaseActivity = (BaseActivity) getActivity();
        mClient = new Client(mBaseActivity);

        // Registered here and unregistered in onDestroyView, so responses are only handled while
        // the view exists.
        LocalBroadcastManager.getInstance(mBaseActivity).registerReceiver(receiver, intentFilterChangePassword);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnUpdatePassword:
                // The checks run in order and stop at the first failure, each showing a toast: new
                // password blank, new password shorter than 4, confirmation blank, confirmation
                // shorter than 4, and finally new and confirmation unequal. The first four also
                // focus the field at fault. For example, new "abcd" with confirmation "abce"
                // passes the length checks and fails the match. The current password is not
                // checked.
                if (StringUtils.isBlank(etNewPassword.getText())) {
                    Toast.makeText(mBaseActivity, R.string.register_error_pass, Toast.LENGTH_SHORT).show();
                    etNewPassword.requestFocus();
                } else {
                    if (etNewPassword.getText().toString().length() < 4) {
                        Toast.makeText(mBaseActivity, R.string.register_error_emaillength, Toast.LENGTH_SHORT).show();
                        etNewPassword.requestFocus();
                    } else {
                        if (StringUtils.isBlank(etConfirmPassword.getText())) {
                            Toast.makeText(mBaseActivity, R.string.register_error_pass, Toast.LENGTH_SHORT).show();
                            etConfirmPassword.requestFocus();
                        } else {
                            if (etConfirmPassword.getText().toString().length() < 4) {
                                Toast.makeText(mBaseActivity, R.string.register_error_emaillength, Toast.LENGTH_SHORT).show();
                                etConfirmPassword.requestFocus();
                            } else {
                                if (StringUtils.equals(etNewPassword.getText().toString(), etConfirmPassword.getText().toString())) {
                                    UpdatePassModel requestModel = new UpdatePassModel();
                                    requestModel.Uid = mClient.getClientUid();
                                    requestModel.PasswordOld = etCurrentPass.getText().toString();
                                    // This branch requires both fields to be equal, so the
                                    // confirmation text is the same as the new password.
                                    requestModel.PasswordNew = etConfirmPassword.getText().toString();
                                    String json = GsonHelper.toJson(new BaseRequest.ChangePasswordRequest(requestModel));
                                    // A null result from the serializer is reported with the
                                    // no-connection toast and nothing is sent.
                                    if (json != null)
                                        send(json);
                                    else
                                        Toast.makeText(mBaseActivity, R.string.reconnect_not_connection, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(mBaseActivity, R.string.register_error_pas_not_match, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
                break;
            case R.id.btnCancel:
                dismiss();
                break;
        }
    }

    /**
     * Matches only broadcasts with the change-password action; onReceive reads the response JSON
     * from their EXTRA string.
     */
    private final IntentFilter intentFilterChangePassword = new IntentFilter(
            Values.CHANGE_PASSWORD_BROADCAST_ACTION);
    protected final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception while reading or handling the response is logged and goes no further
            // than the log.
            try {
                String message = intent
                        .getStringExtra(Values.EXTRA);
                receive(message);
            } catch (Exception e) {
                Logger.e(UpdatePassDialog.class.getSimpleName(),
                        "BroadcastReceiver onReceive", e);
            }
        }
    };

    /**
     * Hands the JSON to BroadCastHelper with the send action. The matching answer is handled when
     * a change-password broadcast reaches receiver.
     */
    protected void send(String message) {
        BroadCastHelper.sendBroadCast(mBaseActivity, Values.SEND_BROADCAST_ACTION, message);
    }

    private void receive(String message) {
        // The message is parsed twice: first as a generic response to read MethodId, then as the
        // specific change-password response. Responses for other methods are ignored.
        BaseResponse baseResponse = GsonHelper.fromJson(message, BaseResponse.class);
        if (baseResponse.MethodId == Methods.ChangePassword.getId()) {
            mBaseActivity.hideAlertDialog();

            BaseResponse.ChangePasswordResponse resp = GsonHelper.fromJson(
                    message, BaseResponse.ChangePasswordResponse.class);
            // A null response or a null Context is treated as a connection problem, and the error
            // text is chosen by whether the activity reports being online.
            if (resp != null && resp.Context != null) {
                if (resp.Status == ResponseStatusEnum.Ok.getId()) {
                    // With Ok status and Context false, nothing is shown and the dialog stays
                    // open; only true leads to the success toast and dismissal.
                    if (resp.Context) {
                        Toast.makeText(mBaseActivity, R.string.pass_successfully_changed, Toast.LENGTH_LONG).show();
                        dismiss();
                    }
                } else {
                    // Any status other than Ok shows the server's own Message.
                    mBaseActivity.showInfoDialog(resp.Message);
                }
            } else {
                if (mBaseActivity.isOnline())
                    mBaseActivity.showInfoDialog(R.string.msg_services_connection_error);
                else
                    mBaseActivity.showInfoDialog(R.string.msg_connection_error);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(mBaseActivity).unregisterReceiver(receiver);
    }
}
