/*
 * Lets a user ask the server to recover an account by phone number. onCreate fills the
 * dialling-code and number fields from the client's stored number or the device's number. A text
 * watcher and the code-picker dialog keep the code, flag and number in step. The recovery button
 * sends a request over the web socket and disables itself for up to ten seconds. Replies come back
 * as local broadcasts and pass through receive, which shows either a confirmation or an offer to
 * register. Screens reached from here set the static isDoNotDestroyService flag, so onDestroy
 * leaves WebSocketService running.
 */
package com.bellera.buyer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bellera.adapters.CountryCodeAdapter;
import com.bellera.client.Client;
import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.utils.ClearableAutoCompleteEditText;
import com.bellera.utils.Logger;
import com.bellera.utils.MenuPopup;
import com.bellera.utils.Utils;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.request.models.RecoveryRequestModel;
import com.bellera.websocket.response.BaseResponse;
import com.bellera.websocket.service.WebSocketService;

import org.apache.commons.lang3.StringUtils;

import java.lang.reflect.Field;

public class RecoveryActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = RecoveryActivity.class.getSimpleName();

    /**
     * Static, so every instance of this class shares it. onDestroy stops WebSocketService only
     * while it is false. Each path that opens another screen sets it to true before calling
     * finish.
     */
    public static boolean isDoNotDestroyService = false;

    private MyApp mMyApp;
    protected View btnMyCode;
    private EditText mEditMyNumber;
    protected ImageView mImgMyFlag;
    private EditText mEditPass;
    private TextView mEditMyCode;
    private ClearableAutoCompleteEditText mCityAutoCompleteView;
    private Client mClient;
    private Button mBtnRecovery;
    private LinearLayout mLinear;
    private MenuPopup mMenuPopup;
    private String mSelectedCityId;
    /**
     * Index into the parallel countryPhoneCode and countryIso arrays for the chosen country. While
     * it is -1, the picker dialog opens with no item checked.
     */
    private int currentMyCode = -1;
    private CountryCodeAdapter countryAdapter;
    private CountryCodeAdapter countryCodeAdapter;
    private String mSelectedCityName;
    private String[] countryIso;
    private String[] countryPhoneCode;

    /**
     * Ten seconds, in milliseconds, after which mEnableRecoveryRunnable re-enables the recovery
     * button following a request.
     */
    private static final int RECOVERY_ENABLE_DELAY = 10 * 1000;

    private final IntentFilter intentFilterClient = new IntentFilter(Values.RECOVERY_BROADCAST_ACTION);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recovery);
        mMenuPopup = new MenuPopup(this);

        mMyApp = MyApp.getInstance();

        mClient = mMyApp.getClient();

        countryAdapter = new CountryCodeAdapter(this, false);
        // Only this adapter feeds the single-choice list in phoneCodeClick.
        countryCodeAdapter = new CountryCodeAdapter(this);

        mImgMyFlag = (ImageView) findViewById(R.id.imgMyFlag);
        btnMyCode = findViewById(R.id.btnMyCode);
        mEditMyCode = (TextView) this.findViewById(R.id.editMyCode);
        mEditMyNumber = (EditText) findViewById(R.id.editMyNumber);

        mEditPass = (EditText) findViewById(R.id.password);

        mBtnRecovery = (Button) findViewById(R.id.email_sign_in_button);

        mLinear = (LinearLayout) findViewById(R.id.root_layout);

        applyTypeface(getParentView(mLinear), getTypeface(this));

        // The two arrays are read by the same index: entry i of country_iso names the flag
        // drawable, and entry i of country_phone_code is that country's dialling code.
        countryIso = getResources().getStringArray(R.array.country_iso);
        countryPhoneCode = getResources().getStringArray(R.array.country_phone_code);

        int countryIndex = Utils.getDefaultCountry(this);

        // setMyCode also rewrites the number field, so the number can be filled in only after this
        // call.
        setMyCode(countryPhoneCode[countryIndex]);

        btnMyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneCodeClick();
            }
        });

        mEditMyNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {}

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                String str = cs.toString();
                // Only text that starts with '+' and has more than one character is treated as a
                // full international number and split up. For example, "+4479" with "+44" matched
                // becomes code "+44" and number "79". That stripped text no longer starts with
                // '+', so when setMyCode's setText fires this watcher again, it returns at once.
                if (str.length() <= 1 || str.charAt(0) != '+') {
                    return;
                }
                setMyCode(str);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // The number already stored on the client takes priority over the one read from the
        // device. The cursor is then moved to the end of the text.
        if (StringUtils.isNotBlank(mClient.getPhoneNumber())) {
            mEditMyNumber.setText(mClient.getPhoneNumber());
            mEditMyNumber.setSelection(mEditMyNumber.getText().length());
        } else {
            String telNumber = Utils.getMyPhoneNumber(this);

            if (telNumber != null && telNumber.length() > 0) {
                String telCode = mEditMyCode.getText().toString();
                // The device number may carry the selected code with or without its leading '+'.
                // For example, with code "+7", the number "79161234567" fails the first test but
                // passes the second. It drops telCode.length() - 1 = 1 character and leaves
                // "9161234567".
                if (StringUtils.isNotBlank(telCode) && telCode.length() > 0) {
                    if (telNumber.startsWith(telCode)) {
                        telNumber = telNumber.substring(telCode.length());
                    } else if (telNumber.startsWith(telCode.substring(1))) {
                        telNumber = telNumber.substring(telCode.length() - 1);
                    }
                }

                mEditMyNumber.setText(telNumber);
                mEditMyNumber.setSelection(mEditMyNumber.getText().length());
            }
        }

        // The receiver is registered only after every view is bound, because receive uses the
        // dialogs and the button. onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterClient);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        // Unlike the other screens, this onDestroy does not reset the flag.
        if (!isDoNotDestroyService) {
            stopService(new Intent(this, WebSocketService.class));
        }

        // Removes a pending re-enable, so the runnable cannot fire after the activity is gone.
        mUiHandler.removeCallbacks(mEnableRecoveryRunnable);

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnShareFb:
                shareFbPost(getString(R.string.quarter_back_link_live));
                break;
            case R.id.absBtnMainMenu:
                mMenuPopup.show();
                break;
            case R.id.email_sign_in_button:
                recovery();
                break;
            case R.id.email_sign_reg:
                // The flag is set before finish, so this activity's onDestroy keeps the socket
                // service alive for RegistrationActivity.
                isDoNotDestroyService = true;
                Intent intentReg = new Intent(getBaseContext(), RegistrationActivity.class);
                startActivity(intentReg);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Sends a request only when both the code field and the number field are non-empty; otherwise
     * it returns with no message. The request carries the client language, the Android id, the
     * code and the number.
     */
    private void recovery() {
        boolean isCodeGiven = isEmailValid(mEditMyCode.getText().toString());
        boolean isNumberGiven = isEmailValid(mEditMyNumber.getText().toString());

        if (isCodeGiven && isNumberGiven) {
            RecoveryRequestModel requestModel = new RecoveryRequestModel();
            requestModel.Debug = false;
            requestModel.Locale = mClient.getLanguage();
            requestModel.PhoneId = mMyApp.getAndroidId();
            requestModel.PhoneCode = mEditMyCode.getText().toString();
            requestModel.PhoneNumber = mEditMyNumber.getText().toString();

            String json = GsonHelper.toJson(new BaseRequest.SetRecoveryRequest(requestModel));
            // A null serialisation result shows a toast and sends nothing, and the button stays
            // enabled.
            if (json != null) {
                // The button is disabled to block repeat sends. After a failed reply the scheduled
                // runnable re-enables it after ten seconds. After a successful reply the runnable
                // is cancelled, so the button stays disabled.
                mBtnRecovery.setEnabled(false);

                mUiHandler.postDelayed(mEnableRecoveryRunnable, RECOVERY_ENABLE_DELAY);

                send(json);
            } else {
                Toast.makeText(this, R.string.reconnect_not_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Checks only for non-empty text. recovery uses it for both the code field and the number
     * field.
     */
    private boolean isEmailValid(String email) {
        return email.length() > 0;
    }

    private boolean isPasswordValid(String password) {
        return password.length() > 2;
    }

    protected void phoneCodeClick() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Picking an item records its index and sets the code text and the flag, for example ISO
        // "GB" gives "flag_gb". The number field is left unchanged.
        builder.setSingleChoiceItems(countryCodeAdapter, currentMyCode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                currentMyCode = which;
                mEditMyCode.setText(countryPhoneCode[which]);

                String drawableName = "flag_" + countryIso[which].toLowerCase();
                mImgMyFlag.setImageResource(getResId(drawableName));

                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void setMyCode(String strMyCode) {
        // Utils.getIndexCode is tried first. If it gives -1, the loop picks the first entry in
        // array order that the text starts with, so a shorter code listed earlier wins over a
        // longer code with the same start. If nothing matches, no view changes.
        int index = Utils.getIndexCode(strMyCode);
        if (index == -1) {
            for (int i = 0; i < countryPhoneCode.length; i++) {

                if (strMyCode.startsWith(countryPhoneCode[i])) {
                    index = i;

                    currentMyCode = index;
                    mEditMyCode.setText(countryPhoneCode[currentMyCode]);

                    String drawableName = "flag_" + countryIso[currentMyCode].toLowerCase();
                    mImgMyFlag.setImageResource(getResId(drawableName));

                    mEditMyNumber.setText(strMyCode.replace(countryPhoneCode[currentMyCode], ""));
                    return;
                }
            }
            return;
        } else {
            currentMyCode = index;
            mEditMyCode.setText(countryPhoneCode[currentMyCode]);

            String drawableName = "flag_" + countryIso[currentMyCode].toLowerCase();
            mImgMyFlag.setImageResource(getResId(drawableName));
        }

        // Only the getIndexCode branch reaches this line. It removes the code wherever it appears
        // in the text and writes the rest as the number.
        mEditMyNumber.setText(strMyCode.replace(countryPhoneCode[currentMyCode], ""));
    }

    // Looks up a drawable id by its field name; -1 when there is none
    private int getResId(String resName) {
        try {
            Class rClass = R.drawable.class;
            Field idField = rClass.getField(resName);

            // R.drawable fields are static ints, so no instance is passed. A name with no matching
            // field throws, and the catch above it swallows the error.
            return idField.getInt(null);
        } catch (Exception e) { }

        return -1;
    }

    @Override
    protected void receive(final String data) {
        // The reply is parsed first only to read MethodId, so replies for other methods are
        // ignored. A matching reply is parsed a second time as OkResponse to read Status, Context
        // and Message.
        BaseResponse baseResponse = GsonHelper.fromJson(data, BaseResponse.class);

        if (baseResponse.MethodId == Methods.Recovery.getId()) {
            hideAlertDialog();

            BaseResponse.OkResponse recoveryResponse = GsonHelper.fromJson(data, BaseResponse.OkResponse.class);

            if (recoveryResponse == null) {
                // When the reply cannot be parsed, isOnline decides which message is shown: a
                // service error or a connection error.
                if (isOnline()) {
                    showInfoDialog(R.string.msg_services_connection_error);
                } else {
                    showInfoDialog(R.string.msg_connection_error);
                }
            } else {
                // Success needs both the Ok status and a non-null Context. Any other reply falls
                // through to the registration offer.
                if (recoveryResponse.Status == ResponseStatusEnum.Ok.getId() && recoveryResponse.Context != null) {
                    showInfoDialog(R.string.error_223_ok);

                    // The screen stays open after success. Setting the flag makes its later
                    // onDestroy keep the service running.
                    isDoNotDestroyService = true;

                    mUiHandler.removeCallbacks(mEnableRecoveryRunnable);
                } else {
                    // Shows the server's Message when it has one, otherwise the no_such_number
                    // text. Confirming the dialog opens RegistrationActivity and keeps the
                    // service.
                    String message = StringUtils.defaultString(recoveryResponse.Message, getString(R.string.no_such_number));
                    showQuestionDialog(message,
                            new Runnable() {
                                @Override
                                public void run() {
                                    startActivity(new Intent(RecoveryActivity.this, RegistrationActivity.class));
                                    isDoNotDestroyService = true;
                                    finish();
                                }
                            }, null, R.string.action_sign_reg, R.string.btn_cancel);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below API level ECLAIR the back key is routed here by hand. The menu key is consumed by
        // returning true, so the superclass never sees it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            isDoNotDestroyService = false;
            onBackPressed();
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Going back opens LoginActivity rather than returning to the previous screen, and the
        // socket service is kept.
        isDoNotDestroyService = true;

        final Intent intentSignIn = new Intent(getBaseContext(), LoginActivity.class);
        startActivity(intentSignIn);
        finish();
    }

    private Runnable mEnableRecoveryRunnable = new Runnable() {
        @Override
        public void run() {
            // The null check covers the case where the runnable fires before onCreate has bound
            // the button.
            if (mBtnRecovery != null) {
                mBtnRecovery.setEnabled(true);
            }
        }
    };

    // Receives server messages relayed by the web socket service
    protected final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception from parsing or handling is logged instead of being thrown out of
            // onReceive.
            try {
                // The server's JSON text travels in the Values.EXTRA string extra.
                String data = intent.getStringExtra(Values.EXTRA);

                receive(data);
            }
            catch(Exception e) {
                Logger.e(TAG, "BroadcastReceiver onReceive", e);
            }
        }
    };
}
