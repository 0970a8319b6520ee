/*
 * Runs the sign-up screen: it collects the user's phone number, a referrer's number, a password,
 * an email address, a full name, a country and a language, and sends them to the server as a
 * register request. Every request goes out through send() and every reply comes back through one
 * local broadcast receiver into receive(), which dispatches on the reply's MethodId. The flow is
 * ordered: a referrer lookup must succeed (setting mFriend) unless the default referral code is
 * typed, and the number must be confirmed by an SMS code (setting smsApproved) before Register()
 * builds and sends the request. A successful register opens MainActivity, and an "already exists"
 * SMS reply offers LoginActivity. Countdown runnables on mUiHandler re-enable the confirm and
 * resend buttons, and onDestroy removes them.
 */
package com.bellera.buyer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bellera.adapters.CountryCodeAdapter;
import com.bellera.adapters.LanguageAdapter;
import com.bellera.client.Client;
import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.utils.Logger;
import com.bellera.utils.Utils;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.request.models.RegisterRequestModel;
import com.bellera.websocket.request.models.SearchFriendRequestModel;
import com.bellera.websocket.request.models.SmsModel;
import com.bellera.websocket.response.BaseResponse;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.lang.reflect.Field;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Registration screen; the phone number is confirmed by SMS before the account is created.
 */
public class RegistrationActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = RegistrationActivity.class.getSimpleName();
    /**
     * Referral number that is accepted without a referrer lookup; Register() and getFIObyRefCode()
     * both compare the typed referral number with it.
     */
    public static final String DEFAULT_REF_CODE = "888";
    /**
     * Milliseconds the confirm button stays disabled after an SMS request if no GetSMS reply
     * arrives first; after 7000 ms mEnableConfirmRunnable restores it.
     */
    private static final int CONFIRM_ENABLE_DELAY = 7000;
    /**
     * Static flag that is set to true on every path here that leaves for MainActivity or
     * LoginActivity; the pre-Eclair back-key branch in onKeyDown sets it to false.
     */
    public static boolean isDoNotDestroyService = false;
    /**
     * PICK_CONTACT is the request code that ties the contact picker to onActivityResult;
     * RESEND_ENABLE_DELAY is the start of the resend countdown, counted in one-second ticks.
     */
    private static final int PICK_CONTACT = 1, RESEND_ENABLE_DELAY = 60;

    // UI references.
    private EditText mEditPass;
    private EditText mEditPass2;
    private EditText mEditMyNumber;
    private EditText mEditRefNumber;
    private TextView mEditMyCode;
    private TextView mEditRefCode;
    private EditText mEditEmail;
    private EditText mEditFullName;
    private TextView mEditCountryName;
    private TextView mEditCountryCode;
    private TextView mEditLanguage;
    private TextView mEditLanguageCode;
    protected ImageView mImgCountryFlag;
    protected ImageView mImgLanguageFlag;
    protected ImageView mImgMyFlag;
    protected ImageView mImgRefFlag;
    protected View btnMyCode;
    protected View btnRefCode;
    protected View btnCountryCode;
    protected View btnLanguage;
    /**
     * True only after a ConfirmSMS reply says so; reset by any edit of the user's number, by
     * picking a new phone code and by each successful GetSMS reply. Register() will not send until
     * it is true.
     */
    private boolean smsApproved;
    private CheckBox cbPolice;
    private CheckBox cbAge;
    private Button btnYes, btnResend;
    private ProgressBar pbConfirm;
    /**
     * One selected-row index shared by the phone-code, referral-code and country pickers and by
     * setMyCode/setRefCode, so each picker opens with whatever row was chosen last in any of them;
     * -1 opens a picker with nothing selected.
     */
    private int currentMyCode = -1;
    /** The language list is not the country list, so its picker keeps its own index. */
    private int currentLanguage = -1;
    /**
     * Last code typed into an SMS dialog, copied from the input when OK is pressed.
     */
    private String smsCode = "";

    private LinearLayout mLinear;
    private MyApp mMyApp;
    private Client mClient;
    private CountryCodeAdapter countryCodeAdapter;
    private CountryCodeAdapter countryAdapter;
    private LanguageAdapter languageAdapter;
    private String[] countryIso;
    private String[] countryPhoneCode;
    private String[] countryNameCode;
    private String[] languageCode;
    private String[] languageName;
    /**
     * True only after a GetFriendByCode reply carries a context; cleared by every edit of the
     * referral number and at the start of each lookup, so the lookup must follow the latest edit.
     */
    private boolean mFriend;
    /**
     * The SMS dialog currently shown; kept so its resend button can dismiss it.
     */
    private AlertDialog mSmsAlertDialog;

    /**
     * One filter per server reply type; all four are registered for the same receiver in onCreate.
     */
    private final IntentFilter intentFilterClientReg = new IntentFilter(Values.REGISTER_BROADCAST_ACTION);
    private final IntentFilter intentFilterSearch = new IntentFilter(Values.GETFRIENDBYCODE_BROADCAST_ACTION);
    private final IntentFilter intentGetSms = new IntentFilter(Values.GETSMS_BROADCAST_ACTION);
    private final IntentFilter intentConfirmSms = new IntentFilter(Values.CONFIRMSMS_BROADCAST_ACTION);
    private Handler mUiHandler = new Handler();
    /**
     * Seconds left on the resend countdown; reset to RESEND_ENABLE_DELAY whenever an SMS dialog is
     * shown.
     */
    private int mCurrentDelay = RESEND_ENABLE_DELAY;

    /**
     * Restores the confirm button after an SMS request. It is posted with a delay by getSms() and
     * posted at once when a Register or GetSMS reply arrives, so the button comes back on
     * whichever happens first.
     */
    private Runnable mEnableConfirmRunnable = new Runnable() {

        @Override
        public void run() {
            if (btnYes != null) {
                btnYes.setEnabled(true);
                btnYes.setText(R.string.confirm);
                pbConfirm.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Ticks once per second while mCurrentDelay is positive and shows the remaining seconds on the
     * resend button. Starting from 60, the first tick one second after the dialog opens shows 60,
     * and the tick at about 61 seconds finds 0 and enables the button without reposting, so the
     * chain stops.
     */
    private Runnable mEnableResendRunnable = new Runnable() {

        @Override
        public void run() {
            if (btnResend != null) {
                if (mCurrentDelay <= 0) {
                    btnResend.setText(R.string.resend);
                    btnResend.setEnabled(true);
                } else {
                    btnResend.setText(getString(R.string.resend) + "\n(" + mCurrentDelay + ")");
                    mUiHandler.postDelayed(this, 1000);
                }
            }
            // The decrement runs even when there is no resend button, and it comes after the
            // check, so the displayed value is the one before this tick.
            mCurrentDelay--;
        }
    };

    /**
     * Forwards the string extra of every matching local broadcast to receive(); any exception is
     * logged so a bad reply does not crash the screen.
     */
    protected final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String message = intent.getStringExtra(Values.EXTRA);
                receive(message);
            } catch (Exception e) {
                Logger.e(TAG, "BroadcastReceiver onReceive", e);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which return views from it.
        setContentView(R.layout.activity_registration);


        // A new screen starts with the number unconfirmed.
        smsApproved = false;
        mMyApp = MyApp.getInstance();
        mClient = mMyApp.getClient();
        countryAdapter = new CountryCodeAdapter(this, false);
        languageAdapter = new LanguageAdapter(this);
        btnYes = (Button) findViewById(R.id.email_sign_in_button);
        pbConfirm = (ProgressBar) findViewById(R.id.pbConfirm);
        countryCodeAdapter = new CountryCodeAdapter(this);
        mImgMyFlag = (ImageView) findViewById(R.id.imgMyFlag);
        mImgRefFlag = (ImageView) findViewById(R.id.imgRefFlag);
        mImgCountryFlag = (ImageView) findViewById(R.id.imgCountryFlag);
        mImgLanguageFlag = (ImageView) findViewById(R.id.imgLanguageFlag);
        mEditCountryName = (TextView) findViewById(R.id.editCountryName);
        mEditCountryCode = (TextView) findViewById(R.id.editCountryCode);
        mEditLanguage = (TextView) findViewById(R.id.editLanguageName);
        mEditLanguageCode = (TextView) findViewById(R.id.editLanguageCode);
        btnMyCode = findViewById(R.id.btnMyCode);
        btnRefCode = findViewById(R.id.btnRefCode);
        btnCountryCode = findViewById(R.id.btnCountryCode);
        btnLanguage = findViewById(R.id.btnLanguageCode);
        mEditMyCode = (TextView) findViewById(R.id.editMyCode);
        mEditRefCode = (TextView) findViewById(R.id.editRefCode);
        mEditMyNumber = (EditText) findViewById(R.id.editMyNumber);
        mEditRefNumber = (EditText) findViewById(R.id.editRefNumber);
        mEditPass = (EditText) findViewById(R.id.reg_password);
        mEditPass2 = (EditText) findViewById(R.id.reg_password2);
        mEditEmail = (EditText) findViewById(R.id.reg_email);
        mEditFullName = (EditText) findViewById(R.id.reg_fullname);
        cbPolice = (CheckBox) findViewById(R.id.cbPolice);
        cbAge = (CheckBox) findViewById(R.id.cbAge);

        CheckBox cbShowPassword = (CheckBox) findViewById(R.id.cbShowPassword);
        CheckBox cbShowPassword2 = (CheckBox) findViewById(R.id.cbShowPassword2);
        // Each checkbox switches its password field between masked and plain text and then puts
        // the cursor back at the end of the text.
        cbShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    mEditPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mEditPass.setSelection(mEditPass.getText().length());
                } else {
                    mEditPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mEditPass.setSelection(mEditPass.getText().length());
                }
            }
        });
        cbShowPassword2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    mEditPass2.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mEditPass2.setSelection(mEditPass2.getText().length());
                } else {
                    mEditPass2.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mEditPass2.setSelection(mEditPass2.getText().length());
                }
            }
        });

        mEditMyNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });
        // Losing focus on the referral number starts a referrer lookup unless one already
        // succeeded for the current text.
        mEditRefNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                    if (!mFriend) {
                        getFIObyRefCode();
                    }
                }
            }
        });
        mEditPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }

            }
        });
        mEditPass2.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }

            }
        });
        mEditEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }

            }
        });
        mEditFullName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }

            }
        });

        mLinear = (LinearLayout) findViewById(R.id.root_layout);
        applyTypeface(getParentView(mLinear), getTypeface(this));
        // These parallel arrays share indexes: entry i of countryIso, countryPhoneCode and
        // countryNameCode describe the same country, and languageCode[i] goes with
        // languageName[i]. The setters below index into them, so they must be loaded first.
        countryIso = getResources().getStringArray(R.array.country_iso);
        countryPhoneCode = getResources().getStringArray(R.array.country_phone_code);
        countryNameCode = getResources().getStringArray(R.array.country_name);
        languageCode = getResources().getStringArray(R.array.settings_locale_short);
        languageName = getResources().getStringArray(R.array.settings_locale_long);
        // The device's default country fills the user's code, the referral code and the country
        // fields; the language starts at the first list entry.
        int countryIndex = Utils.getDefaultCountry(this);
        setMyCode(countryPhoneCode[countryIndex]);
        setRefCode(countryPhoneCode[countryIndex]);
        setCountryCode(countryIndex);
        setLanguageCode(0);

        btnMyCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                phoneCodeClick();
            }
        });
        btnRefCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                phoneRefCodeClick();
            }
        });
        btnCountryCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                phoneCountryCodeClick();
            }
        });
        btnLanguage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                phoneLanguageClick();
            }
        });

        // The watcher is attached after setMyCode has filled in the default code, so that setup
        // does not pass through it. A number typed or pasted starting with '+' is handed to
        // setMyCode, which splits it into the code field and the rest.
        mEditMyNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A changed number has to be confirmed by SMS again.
                smsApproved = false;
                String phoneCode = s.toString();
                if (phoneCode.length() > 1 && phoneCode.charAt(0) == '+')

                {
                    setMyCode(phoneCode);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Prefill prefers the number stored on the client and otherwise uses the device's own
        // number. Because the watcher is already attached, a stored number starting with '+' is
        // split into code and number.
        if (StringUtils.isNotBlank(mClient.getPhoneNumber())) {
            mEditMyNumber.setText(mClient.getPhoneNumber());
            mEditMyNumber.setSelection(mEditMyNumber.getText().length());
        } else {
            // The current code is removed from the device number, whether or not the number
            // repeats the code's first character. Example: code field "+49" and device number
            // "4915112345" do not match the first test, match "49" in the second, and substring(3
            // - 1) leaves "15112345".
            String telNumber = Utils.getMyPhoneNumber(this);
            if (telNumber != null && telNumber.length() > 0) {
                String telCode = mEditMyCode.getText().toString();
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
        // Like the watcher on the user's number, except that it also clears mFriend. setRefCode
        // itself rewrites this field, which runs this watcher again.
        mEditRefNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String phoneCode = s.toString();
                if (phoneCode.length() > 1 && phoneCode.charAt(0) == '+') {
                    setRefCode(phoneCode);
                }
                mFriend = false;

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // One receiver gets all four reply actions; onDestroy unregisters it once for all of them.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterClientReg);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterSearch);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentGetSms);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentConfirmSms);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Check device for Play Services APK.
        if (checkPlayServices()) {
            mGoogleCloudMessaging = GoogleCloudMessaging.getInstance(this);
            String regid = getRegistrationId(this);
            if (StringUtils.isBlank(regid)) {
                new RegisterGcmTask().execute();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removing both runnables keeps pending ticks from touching the views of a destroyed
        // activity, and the GCM task is cancelled with interruption.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        mUiHandler.removeCallbacks(mEnableConfirmRunnable);
        mUiHandler.removeCallbacks(mEnableResendRunnable);
        if (mRegisterGcmTask != null) {
            mRegisterGcmTask.cancel(true);
            mRegisterGcmTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        Intent browserIntent;
        // Routes clicks for the terms link, the share button, the register button and the contact
        // picker; any other view is ignored.
        switch (view.getId()) {
            case R.id.txtPolice:
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms_condition_link)));
                startActivity(browserIntent);
                break;
            case R.id.btnShareFb:
                shareFbPost(getString(R.string.quarter_back_link_live));
                break;

            case R.id.email_sign_in_button:
                Register();
                break;
            case R.id.btRefNumberAdd:
                // Picking from Phone.CONTENT_URI returns the URI of one phone row, whose last path
                // segment onActivityResult reads as that row's _ID.
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(contactPickerIntent, PICK_CONTACT);
                break;

            default:
                break;
        }

    }

    /**
     * Linear search of countryIso for an exact, case-sensitive match. It returns the index, or -1
     * when the loop runs off the end; for example, a code found at index 3 returns 3.
     */
    private int getCountry(String countryiso) {
        int index;
        for (index = 0; index < countryIso.length; index++) {
            if (countryiso.equals(countryIso[index])) {
                break;
            }
        }
        if (index == countryIso.length) {
            index = -1;
        }
        return index;
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply with data for PICK_CONTACT is processed; other outcomes are only
        // logged.
        if (resultCode == RESULT_OK) {
            if (data != null && reqCode == PICK_CONTACT) {
                Uri uriOfPhoneNumberRecord = data.getData();

                // The picked URI ends in the phone row's id, which is used to query that row's
                // NUMBER column.
                String idOfPhoneRecord = uriOfPhoneNumberRecord.getLastPathSegment();
                Cursor cursor = getContentResolver().query(Phone.CONTENT_URI, new String[] {Phone.NUMBER}, Phone._ID + "=?",
                        new String[] {idOfPhoneRecord}, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        // Spaces are removed so that prefix tests against the country codes see
                        // the digits directly.
                        String formattedPhoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER)).replace(" ", "");
                        int index = -1;
                        // The first code in array order that the number starts with wins, with or
                        // without the code's first character, so the order of countryPhoneCode
                        // decides between codes that are prefixes of one another.
                        for (int i = 0; i < countryPhoneCode.length; i++) {
                            if (formattedPhoneNumber.startsWith(countryPhoneCode[i])
                                    || formattedPhoneNumber.startsWith(countryPhoneCode[i].substring(1))) {
                                index = i;
                                break;
                            }
                        }
                        Logger.e(TAG, "index: " + index + " " + mEditRefNumber.getText().toString().length());
                        if (index == -1 && mEditRefCode.getText().toString().length() == 0) {
                            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                            String countryCode = tm.getSimCountryIso();
                            int countryIndex = getCountry(countryCode.toUpperCase());
                            if (countryIndex < 0) {
                                countryIndex = 0;
                            }
                            Logger.e(TAG, "countryIndex: " + countryIndex);
                        }
                        // With a known code, setRefCode splits the number into the code field and
                        // the rest; otherwise the whole number goes into the referral number
                        // field.
                        if (index != -1) {
                            setRefCode(formattedPhoneNumber);

                        } else {
                            mEditRefNumber.setText(formattedPhoneNumber);
                        }
                        // A picked contact is looked up at once, so mFriend reflects the new
                        // number without waiting for a focus change.
                        getFIObyRefCode();
                    }
                    cursor.close();
                }
            } else {
                Logger.e(TAG, "WARNING: Corrupted request response");
            }
        } else if (resultCode == RESULT_CANCELED) {
            Logger.e(TAG, "Popup canceled by user.");
        } else {
            Logger.e(TAG, "WARNING: Unknown resultCode");
        }
    }

    /**
     * Shows the referrer's name, or a not-found message, in a dialog with a single OK button.
     */
    private void showFriendsFIO(String fio) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setMessage(fio).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialogBuilder.create().show();
    }

    /**
     * Sends a GetFriendByCode request for the current referral code and number; the answer arrives
     * in receive(), which alone can set mFriend back to true.
     */
    private void getFIObyRefCode() {
        mFriend = false;
        String refCode = mEditRefCode.getText().toString();
        String refNumber = mEditRefNumber.getText().toString();
        // The default referral code needs no lookup, and Register() accepts it without mFriend.
        if (refNumber.equals(RegistrationActivity.DEFAULT_REF_CODE)) {
            return;
        }
        if (StringUtils.isBlank(refNumber)) {
            Toast.makeText(this, R.string.reg_referal_text, Toast.LENGTH_LONG).show();
            return;
        }
        SearchFriendRequestModel requestModel = new SearchFriendRequestModel();
        String uid = mClient.getClientUid();
        // An empty client uid is sent as null rather than as an empty string.
        if (uid.length() == 0)
            uid = null;
        requestModel.Uid = uid;
        requestModel.RefCode = refCode;
        requestModel.RefPhone = mEditRefNumber.getText().toString();
        String requestModelJson = GsonHelper.toJson(new BaseRequest.SearchFriendRequest(requestModel));
        if (requestModelJson != null) {
            send(requestModelJson);
        }
    }

    /**
     * Checks the form in a fixed order; the first failing check focuses its field and/or shows a
     * toast, and nothing is sent. The SMS step comes last, so an SMS is requested only when
     * everything else passes, and the ConfirmSMS reply calls this method again to send the
     * request.
     */
    private void Register() {
        String refNumber = mEditRefNumber.getText().toString();
        String refCode = mEditRefCode.getText().toString();
        boolean cancel = false;
        // Fails when the referral number is blank, or when the referral code is blank and the
        // number is not the default code. Example: a blank code with "888" passes, while a blank
        // code with "555" fails.
        if ((StringUtils.isBlank(refCode) && !(StringUtils.equalsIgnoreCase(refNumber, DEFAULT_REF_CODE))) || StringUtils.isBlank(refNumber)) {
            mEditRefNumber.requestFocus();
            Toast.makeText(this, R.string.reg_referal_text, Toast.LENGTH_SHORT).show();
            cancel = true;
        } else if (!refNumber.equals(RegistrationActivity.DEFAULT_REF_CODE) && !mFriend) {
            mEditRefNumber.requestFocus();
            Toast.makeText(this, R.string.no_existing_member, Toast.LENGTH_LONG).show();
            cancel = true;
        } else if (StringUtils.isBlank(mEditMyNumber.getText())) {
            mEditMyNumber.requestFocus();
            Toast.makeText(this, R.string.register_error_phone, Toast.LENGTH_SHORT).show();
            cancel = true;
        } else if (mEditPass.getText().toString().length() == 0) {
            mEditPass.requestFocus();
            Toast.makeText(this, R.string.register_error_pass, Toast.LENGTH_SHORT).show();
            cancel = true;
        } else if (mEditPass.getText().toString().length() < 4) {
            mEditPass.requestFocus();
            Toast.makeText(this, R.string.register_error_emaillength, Toast.LENGTH_SHORT).show();
            cancel = true;
        } else if (mEditPass2.getText().toString().length() == 0) {
            mEditPass2.requestFocus();
            Toast.makeText(this, R.string.register_error_passw, Toast.LENGTH_SHORT).show();
            cancel = true;
        } else if (mEditEmail.getText().toString().length() == 0) {
            mEditEmail.requestFocus();
            Toast.makeText(this, R.string.register_error_email, Toast.LENGTH_SHORT).show();
            cancel = true;
        } else if (mEditFullName.getText().toString().length() == 0) {
            mEditFullName.requestFocus();
            Toast.makeText(this, R.string.register_error_youname, Toast.LENGTH_SHORT).show();
            cancel = true;
        } else if (!isEmailValid(mEditEmail.getText().toString())) {
            Toast.makeText(this, R.string.register_error_emailinvalid, Toast.LENGTH_SHORT).show();
            cancel = true;
        } else if (!isPasswordEquals(mEditPass.getText().toString(), mEditPass2.getText().toString())) {
            Toast.makeText(this, R.string.register_error_pas_not_match, Toast.LENGTH_LONG).show();
            cancel = true;
        } else if (!cbPolice.isChecked()) {
            Toast.makeText(this, R.string.error_reg_police, Toast.LENGTH_LONG).show();
            cancel = true;
        } else if (!cbAge.isChecked()) {
            Toast.makeText(this, R.string.error_reg_age, Toast.LENGTH_LONG).show();
            cancel = true;
        } else if (!smsApproved) {
            getSms();
            cancel = true;
        }
        if (!cancel) {
            RegisterRequestModel regRequestModel = new RegisterRequestModel();
            regRequestModel.Debug = false;
            regRequestModel.Locale = mEditLanguageCode.getText().toString();
            // Login is the code field's text followed by the number's text, with no separator:
            // code "44" and number "12345" give "4412345". PhoneCode and PhoneNumber are also sent
            // separately.
            regRequestModel.Login = mEditMyCode.getText().toString() + mEditMyNumber.getText().toString();
            regRequestModel.Pass = mEditPass.getText().toString();
            regRequestModel.Lat = 0.0;
            regRequestModel.Lon = 0.0;
            regRequestModel.OS = 2;
            regRequestModel.PushId = mClient.getGcmRegId();
            regRequestModel.PhoneId = mMyApp.getAndroidId();
            regRequestModel.PhoneCode = mEditMyCode.getText().toString();
            regRequestModel.PhoneNumber = mEditMyNumber.getText().toString();
            regRequestModel.RefCode = mEditRefCode.getText().toString();
            regRequestModel.RefPhone = mEditRefNumber.getText().toString();
            regRequestModel.Email = mEditEmail.getText().toString();
            regRequestModel.FullName = mEditFullName.getText().toString();
            regRequestModel.CountryISO = mEditCountryCode.getText().toString();
            // If the chosen language differs, ignoring case, from the client's stored one, the app
            // locale and the stored language are changed before the request goes out.
            String lang = mClient.getLanguage();
            if (!StringUtils.equalsIgnoreCase(mEditLanguageCode.getText().toString(), lang)) {
                MyApp.getInstance().changeLocale(new Locale(mEditLanguageCode.getText().toString()));
                mClient.setLanguage(mEditLanguageCode.getText().toString());
            }

            String setRegDataRequestJson = GsonHelper.toJson(new BaseRequest.SetRegisterRequest(regRequestModel));
            if (setRegDataRequestJson != null) {

                send(setRegDataRequestJson);
            } else {
                // A null JSON result is reported as a connection problem, and the request is not
                // sent.
                Toast.makeText(this, R.string.reconnect_not_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks the server to send an SMS code to the current number. The confirm button is disabled
     * with a spinner until a reply or the 7-second delay restores it.
     */
    private void getSms() {
        SmsModel requestModel = new SmsModel();
        requestModel.PhoneCode = mEditMyCode.getText().toString();
        requestModel.PhoneNumber = mEditMyNumber.getText().toString();

        String requestModelJson = GsonHelper.toJson(new BaseRequest.GetSmsRequest(requestModel));
        if (requestModelJson != null) {
            pbConfirm.setVisibility(View.VISIBLE);
            btnYes.setEnabled(false);
            btnYes.setText("");
            // This delayed post is the fallback re-enable; receive() removes it and re-enables at
            // once when a Register or GetSMS reply comes in.
            mUiHandler.postDelayed(mEnableConfirmRunnable, CONFIRM_ENABLE_DELAY);
            send(requestModelJson);
        } else {
            Toast.makeText(this, R.string.reconnect_not_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only checks for an '@' and more than 5 characters; there is no further format check.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@") && email.length() > 5;
    }

    /**
     * True when the password has more than 3 characters and equals the confirmation exactly, case
     * included.
     */
    private boolean isPasswordEquals(String password, String passconfirm) {
        return password.length() > 3 && password.equals(passconfirm);
    }

    /**
     * Choosing a code here clears smsApproved, because the confirmed number is the code together
     * with the number.
     */
    protected void phoneCodeClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(countryCodeAdapter, currentMyCode, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                currentMyCode = i;
                smsApproved = false;
                mEditMyCode.setText(countryPhoneCode[i]);
                String drawableName = "flag_"

                        + countryIso[i].toLowerCase();
                mImgMyFlag.setImageResource(getResId(drawableName));
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Uses the same code list as the user's picker and the shared index, and starts a referrer
     * lookup for the chosen code right away.
     */
    protected void phoneRefCodeClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(countryCodeAdapter, currentMyCode, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                currentMyCode = i;
                mEditRefCode.setText(countryPhoneCode[i]);
                String drawableName = "flag_"

                        + countryIso[i].toLowerCase();
                mImgRefFlag.setImageResource(getResId(drawableName));
                getFIObyRefCode();
                dialogInterface.dismiss();
            }

        });
        builder.show();
    }

    /**
     * Sets only the country ISO and name shown, not any phone code; it shares the selected index
     * with the code pickers.
     */
    protected void phoneCountryCodeClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(countryAdapter, currentMyCode, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                currentMyCode = i;
                mEditCountryCode.setText(countryIso[i]);
                mEditCountryName.setText(countryNameCode[i]);
                String drawableName = "flag_"

                        + countryIso[i].toLowerCase();
                mImgCountryFlag.setImageResource(getResId(drawableName));
                dialogInterface.dismiss();
            }

        });
        builder.show();
    }

    /**
     * The only picker with its own selected index; it fills the language name and code, and the
     * code is what Register() sends as Locale.
     */
    protected void phoneLanguageClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(languageAdapter, currentLanguage, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                currentLanguage = i;
                mEditLanguage.setText(languageName[i]);
                mEditLanguageCode.setText(languageCode[i]);
                String drawableName = "flag_"

                        + languageCode[i].toLowerCase();
                mImgLanguageFlag.setImageResource(getResId(drawableName));
                dialogInterface.dismiss();
            }

        });
        builder.show();
    }

    /**
     * Puts a possibly prefixed number into the code field and the number field. If
     * Utils.getIndexCode gives -1, the first countryPhoneCode that the text starts with is used;
     * if none matches, nothing changes.
     */
    private void setMyCode(String phoneCode) {
        int indexCode = Utils.getIndexCode(phoneCode);
        if (indexCode == -1) {
            for (int i = 0; i < countryPhoneCode.length; i++) {
                if (phoneCode.startsWith(countryPhoneCode[i])) {
                    currentMyCode = i;
                    mEditMyCode.setText(countryPhoneCode[currentMyCode]);
                    String drawableName = "flag_"

                            + countryIso[currentMyCode].toLowerCase();
                    mImgMyFlag.setImageResource(getResId(drawableName));
                    // Setting the number text runs the number's watcher, which clears smsApproved.
                    mEditMyNumber.setText(phoneCode.replace(countryPhoneCode[currentMyCode], ""));
                    break;
                }
            }
        } else {
            currentMyCode = indexCode;
            mEditMyCode.setText(countryPhoneCode[currentMyCode]);
            String drawableName = "flag_"

                    + countryIso[currentMyCode].toLowerCase();
            mImgMyFlag.setImageResource(getResId(drawableName));
            mEditMyNumber.setText(phoneCode.replace(countryPhoneCode[currentMyCode], ""));
        }
    }

    /**
     * Same splitting as setMyCode but for the referral fields; it also moves the shared index used
     * by the pickers.
     */
    private void setRefCode(String phoneCode) {
        int indexCode = Utils.getIndexCode(phoneCode);
        if (indexCode == -1) {
            for (int i = 0; i < countryPhoneCode.length; i++) {
                if (phoneCode.startsWith(countryPhoneCode[i])) {
                    currentMyCode = i;
                    mEditRefCode.setText(countryPhoneCode[currentMyCode]);
                    String drawableName = "flag_"

                            + countryIso[currentMyCode].toLowerCase();
                    mImgRefFlag.setImageResource(getResId(drawableName));
                    mEditRefNumber.setText(phoneCode.replace(countryPhoneCode[currentMyCode], ""));
                    break;
                }
            }
        } else {
            currentMyCode = indexCode;
            mEditRefCode.setText(countryPhoneCode[currentMyCode]);
            String drawableName = "flag_"

                    + countryIso[currentMyCode].toLowerCase();
            mImgRefFlag.setImageResource(getResId(drawableName));
            mEditRefNumber.setText(phoneCode.replace(countryPhoneCode[currentMyCode], ""));
        }
    }

    /**
     * Shows the country ISO, its flag and its name for one index; the index must be inside the
     * country arrays.
     */
    private void setCountryCode(int index) {
        mEditCountryCode.setText(countryIso[index]);
        String drawableName = "flag_"

                + countryIso[index].toLowerCase();
        mImgCountryFlag.setImageResource(getResId(drawableName));
        mEditCountryName.setText(countryNameCode[index]);
    }

    /**
     * The language flag is looked up by the lowercased language code, so every language needs a
     * drawable of that name for a flag to show.
     */
    private void setLanguageCode(int index) {
        mEditLanguage.setText(languageName[index]);
        String drawableName = "flag_"

                + languageCode[index].toLowerCase();
        mImgLanguageFlag.setImageResource(getResId(drawableName));
        mEditLanguageCode.setText(languageCode[index]);
    }

    // Looks up a drawable id by its field name; -1 if there is none.
    private int getResId(String drawableName) {

        // Reads the static int field of R.drawable with the given name by reflection; any failure,
        // including a missing field, falls through to the -1 return.
        try {
            Class<R.drawable> res = R.drawable.class;
            Field field = res.getField(drawableName);
            return field.getInt(null);
        } catch (Exception e) {

        }
        return -1;
    }

    /**
     * Builds and shows the dialog for entering the SMS code. It has a code input and a resend
     * button that stays disabled until the countdown ends; OK sends ConfirmSMS, whose reply in
     * receive() either completes Register() or opens incorrectCode().
     */
    private void getSmsConfirmation() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        TextView tvTitle = new TextView(this);
        tvTitle.setBackgroundColor(getResources().getColor(R.color.blue_line));
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setTypeface(null, Typeface.BOLD);
        tvTitle.setText(R.string.confirmation_sms);
        // 20 dp converted to pixels for the current screen density, used as padding on every side
        // of the title.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        tvTitle.setPadding(padding, padding, padding, padding);
        alert.setCustomTitle(tvTitle);
        alert.setMessage(getString(R.string.enter_confirmation_code));

        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(lp);
        // The new button replaces the field the countdown runnable updates, so the countdown
        // always acts on the latest dialog's button.
        btnResend = new Button(this);
        btnResend.setText(R.string.resend);
        btnResend.setTextColor(getResources().getColor(R.color.ColorWhite));

        // Resend requests a new SMS and closes this dialog; the GetSMS reply opens a new one.
        btnResend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                getSms();
                if (mSmsAlertDialog != null && mSmsAlertDialog.isShowing()) {
                    mSmsAlertDialog.dismiss();
                }
            }
        });
        btnResend.setLayoutParams(lp);
        btnResend.setBackgroundResource(R.drawable.bg_ok_btn);
        btnResend.setEnabled(false);

        final EditText input = new EditText(this);
        input.setSingleLine();
        // lp is one object shared by the layout, the button and the input, so these margins also
        // apply to the views that received lp earlier.
        lp.setMargins(5, 5, 5, 5);
        input.setLayoutParams(lp);

        linearLayout.addView(input);
        linearLayout.addView(btnResend);

        alert.setView(linearLayout);
        alert.setIcon(R.drawable.img_about_g);
        // With an empty code nothing is sent; the builder's button still closes the dialog.
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                smsCode = input.getText().toString();
                if (smsCode.length() > 0) {
                    SmsModel requestModel = new SmsModel();
                    requestModel.PhoneCode = mEditMyCode.getText().toString();
                    requestModel.PhoneNumber = mEditMyNumber.getText().toString();
                    requestModel.SmsCode = smsCode;

                    String requestModelJson = GsonHelper.toJson(new BaseRequest.ConfirmSmsRequest(requestModel));
                    if (requestModelJson != null) {
                        send(requestModelJson);
                    } else {
                        Toast.makeText(RegistrationActivity.this, R.string.reconnect_not_connection, Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.cancel();
            }
        });
        // The countdown is started only when the dialog is actually shown.
        mSmsAlertDialog = alert.create();
        if (mSmsAlertDialog != null && !mSmsAlertDialog.isShowing()) {
            mSmsAlertDialog.show();
            mCurrentDelay = RESEND_ENABLE_DELAY;
            // A count still running from an earlier dialog is stopped, so only one chain counts.
            mUiHandler.removeCallbacks(mEnableResendRunnable);
            mUiHandler.postDelayed(mEnableResendRunnable, 1000);
        }
    }

    /**
     * Shown when ConfirmSMS does not succeed. It is the same code dialog with an error title and
     * an edit-number button in place of Cancel, and the countdown always restarts here.
     */
    private void incorrectCode() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        TextView tvTitle = new TextView(this);
        tvTitle.setBackgroundColor(getResources().getColor(R.color.blue_line));
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setTypeface(null, Typeface.BOLD);
        tvTitle.setText(R.string.incorrect_code_fom_sms);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        tvTitle.setPadding(padding, padding, padding, padding);
        alert.setCustomTitle(tvTitle);
        alert.setMessage(getString(R.string.enter_confirmation_code));

        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(lp);
        btnResend = new Button(this);
        btnResend.setText(R.string.resend);
        btnResend.setTextColor(getResources().getColor(R.color.ColorWhite));

        btnResend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                getSms();
                if (mSmsAlertDialog != null && mSmsAlertDialog.isShowing()) {
                    mSmsAlertDialog.dismiss();
                }
            }
        });
        btnResend.setLayoutParams(lp);
        btnResend.setBackgroundResource(R.drawable.bg_ok_btn);
        btnResend.setEnabled(false);

        final EditText input = new EditText(this);
        input.setSingleLine();
        lp.setMargins(5, 5, 5, 5);
        input.setLayoutParams(lp);

        linearLayout.addView(input);
        linearLayout.addView(btnResend);



        alert.setView(linearLayout);
        alert.setIcon(R.drawable.img_about_g);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                smsCode = input.getText().toString();
                if (smsCode.length() > 0) {
                    SmsModel requestModel = new SmsModel();
                    requestModel.PhoneCode = mEditMyCode.getText().toString();
                    requestModel.PhoneNumber = mEditMyNumber.getText().toString();
                    requestModel.SmsCode = smsCode;

                    String requestModelJson = GsonHelper.toJson(new BaseRequest.ConfirmSmsRequest(requestModel));
                    if (requestModelJson != null) {
                        send(requestModelJson);
                    } else {
                        Toast.makeText(RegistrationActivity.this, R.string.reconnect_not_connection, Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            }
        });

        // Returns focus to the user's number; any edit there clears smsApproved, so the next
        // register attempt starts a new SMS request.
        alert.setNeutralButton(R.string.edit_number, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                mEditMyNumber.requestFocus();
                dialog.dismiss();

            }

        });
        mSmsAlertDialog = alert.create();
        mSmsAlertDialog.show();
        mCurrentDelay = RESEND_ENABLE_DELAY;
        mUiHandler.removeCallbacks(mEnableResendRunnable);
        mUiHandler.postDelayed(mEnableResendRunnable, 1000);
    }

    /**
     * Handles every server reply on this screen, choosing the branch by the MethodId read from the
     * generic envelope and parsing the message again into the reply type. Each branch handles a
     * null parse by showing a service error when online and a connection error when offline.
     */
    @Override
    protected void receive(String message) {
        BaseResponse baseResponse = GsonHelper.fromJson(message, BaseResponse.class);
        if (baseResponse.MethodId == Methods.Register.getId()) {
            hideAlertDialog();
            BaseResponse.LoginResponse loginResponse = GsonHelper.fromJson(message, BaseResponse.LoginResponse.class);
            // Any pending delayed re-enable is dropped and the confirm button comes back at once.
            mUiHandler.removeCallbacks(mEnableConfirmRunnable);
            mUiHandler.post(mEnableConfirmRunnable);
            if (loginResponse == null) {
                if (isOnline()) {
                    showInfoDialog(R.string.msg_services_connection_error);
                } else {
                    showInfoDialog(R.string.msg_connection_error);
                }
            } else {

                // Success needs both an Ok status and a context; the context's fields are stored
                // on the client before MainActivity starts.
                if (loginResponse.Status == ResponseStatusEnum.Ok.getId() && loginResponse.Context != null) {
                    mClient.setClientUid(loginResponse.Context.Token);
                    mClient.setCountryISO(loginResponse.Context.CountryISO);
                    mClient.setIsExistCode(loginResponse.Context.IsExistCode);
                    mClient.setMyPhoneCode(loginResponse.Context.MyPhoneCode);
                    mClient.setMyPhoneNumber(loginResponse.Context.MyPhoneNumber);
                    mClient.setRefCode(loginResponse.Context.RefCode);
                    mClient.setRefPhoneCode(loginResponse.Context.RefPhoneCode);
                    mClient.setRefPhoneNumber(loginResponse.Context.RefPhoneNumber);
                    mClient.setRefName(loginResponse.Context.RefName);
                    mClient.setRegApproved(loginResponse.Context.RegApproved);
                    // Set before leaving for MainActivity, as on the other exits from this screen.
                    isDoNotDestroyService = true;
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // Message is parsed as an integer error code, and two values get their own
                    // text. A non-numeric or null Message becomes 0 and shows the generic text.
                    int err;
                    try {
                        err = Integer.parseInt(loginResponse.Message);
                    } catch (NumberFormatException e) {
                        err = 0;
                    }
                    String msg;
                    if (err == 2031) {
                        msg = getString(R.string.error_203_e1, loginResponse.Message);
                    } else if (err == 2032) {
                        msg = getString(R.string.error_203_e2, loginResponse.Message);
                    } else {
                        msg = getString(R.string.error_response, loginResponse.Message);
                    }
                    showInfoDialog(StringUtils.defaultString(msg));
                }
            }
        } else if (baseResponse.MethodId == Methods.GetFriendByCode.getId()) {
            // A non-Ok status shows the server's message. An Ok reply with a context marks the
            // referrer as found; an Ok reply without one shows the not-found text and leaves
            // mFriend false.
            hideAlertDialog();
            BaseResponse.SearchFriendResponse searchResponse = GsonHelper.fromJson(message, BaseResponse.SearchFriendResponse.class);
            if (searchResponse == null) {
                if (isOnline()) {
                    showInfoDialog(R.string.msg_services_connection_error);
                } else {
                    showInfoDialog(R.string.msg_connection_error);
                }
            } else {
                if (searchResponse.Status != ResponseStatusEnum.Ok.getId()) {
                    String msg = getString(R.string.error_response, searchResponse.Message);
                    showInfoDialog(msg);
                } else if (searchResponse.Context != null) {

                    mFriend = true;
                    // A name from the device's contacts for the returned phone is preferred; the
                    // server's name is used when the lookup gives a blank.
                    String contactName = getContactDisplayNameByNumber(searchResponse.Context.Phone);
                    if (StringUtils.isBlank(contactName)) {
                        contactName = searchResponse.Context.Name;
                    }
                    showFriendsFIO(contactName);
                } else {
                    showFriendsFIO(getString(R.string.no_existing_member));
                }
            }
        } else if (baseResponse.MethodId == Methods.GetSMS.getId()) {
            // An Ok reply whose context is true opens the code dialog; if the context is false,
            // the only effect is the re-enabled confirm button.
            hideAlertDialog();
            mUiHandler.removeCallbacks(mEnableConfirmRunnable);
            mUiHandler.post(mEnableConfirmRunnable);
            BaseResponse.OkResponse smsResponse = GsonHelper.fromJson(message, BaseResponse.OkResponse.class);
            if (smsResponse == null) {
                if (isOnline()) {
                    showInfoDialog(R.string.msg_services_connection_error);
                } else {
                    showInfoDialog(R.string.msg_connection_error);
                }
            } else {

                if (smsResponse.Status == ResponseStatusEnum.Ok.getId() && smsResponse.Context != null) {
                    if (smsResponse.Context) {
                        smsApproved = false;
                        getSmsConfirmation();
                    }
                } else {
                    // Error code 2051 asks the user whether to go to the login screen, passing the
                    // code and number joined together, and skips the generic error.
                    if (smsResponse.ErrorCode == 2051) {
                        showQuestionDialog(R.string.already_exist, new Runnable() {

                            @Override
                            public void run() {
                                isDoNotDestroyService = true;
                                Intent intent = new Intent(RegistrationActivity.this, LoginActivity.class);
                                intent.putExtra(LoginActivity.PHONE_NUMBER, mEditMyCode.getText().toString() + mEditMyNumber.getText());
                                startActivity(intent);
                                finish();
                            }
                        });
                        return;
                    }
                    // The server message is appended after ": " only when it is not blank.
                    String msg = getString(R.string.error_response) + (StringUtils.isNotBlank(smsResponse.Message) ? ": " + smsResponse.Message : StringUtils.EMPTY);
                    showInfoDialog(StringUtils.defaultString(msg));
                }
            }
        } else if (baseResponse.MethodId == Methods.ConfirmSMS.getId()) {
            hideAlertDialog();
            BaseResponse.OkResponse confirmResponse = GsonHelper.fromJson(message, BaseResponse.OkResponse.class);
            if (confirmResponse == null) {
                if (isOnline()) {
                    showInfoDialog(R.string.msg_services_connection_error);
                } else {
                    showInfoDialog(R.string.msg_connection_error);
                }
            } else {
                // smsApproved takes the server's boolean, and Register() runs again. If the value
                // is false, Register() stops at the SMS check and requests a new SMS.
                if (confirmResponse.Status == ResponseStatusEnum.Ok.getId() && confirmResponse.Context != null) {
                    smsApproved = confirmResponse.Context;
                    Register();
                } else {
                    // A failed status or a missing context opens the retry dialog.
                    incorrectCode();
                }
            }
        }
    }

    /**
     * Looks up a display name for a phone number through the contacts PhoneLookup filter. It
     * returns the first match's name, or "" when nothing matches or the query throws, and it
     * always closes the cursor.
     */
    public String getContactDisplayNameByNumber(String number) {
        // The number is URI-encoded so that characters such as '+' or spaces survive as one path
        // segment.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String name = "";
        Cursor contactLookup = null;
        ContentResolver contentResolver = getContentResolver();
        try {
            contactLookup = contentResolver.query(uri, new String[] {BaseColumns._ID, PhoneLookup.DISPLAY_NAME}, null, null, null);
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

    /**
     * The menu key is consumed here; every other key, including the back key after the old-API
     * branch runs, goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This branch only runs on platforms older than Eclair, for a back press that is not a key
        // repeat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            isDoNotDestroyService = false;
            onBackPressed();

        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Going back from registration opens the login screen and closes this one instead of returning
     * to the previous activity.
     */
    @Override
    public void onBackPressed() {
        isDoNotDestroyService = true;
        Intent intent = new Intent(getBaseContext(), LoginActivity.class);
        startActivity(intent);
        finish();
    }
}
