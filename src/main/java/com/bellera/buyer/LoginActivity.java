/*
 * Runs the sign-in screen for two login paths: phone number plus password, and Facebook. For phone
 * login, the user's input becomes a JSON login request that is handed to the inherited send. The
 * reply comes back as a local broadcast, which the receiver field passes to receive. receive
 * branches on the reply's MethodId (Login, LoginVK or LoginFB). On success it copies the returned
 * context into the shared Client, sets isDoNotDestroyService and opens MainActivity; on failure it
 * shows an info dialog. The Facebook path chains two Graph requests, Base64-encodes the profile
 * and the friends list into fields, and then calls loginFromFb. That same method is the
 * FbLoginDialog.Listener callback.
 */
package com.bellera.buyer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bellera.adapters.CountryCodeAdapter;
import com.bellera.client.Client;
import com.bellera.dialog.FbLoginDialog;
import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.utils.ClearableAutoCompleteEditText;
import com.bellera.utils.DialogUtils;
import com.bellera.utils.Logger;
import com.bellera.utils.MenuPopup;
import com.bellera.utils.Utils;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.request.models.LoginFromFbRequestModel;
import com.bellera.websocket.request.models.LoginRequestModel;
import com.bellera.websocket.response.BaseResponse;
import com.bellera.websocket.response.models.LoginResponseModel;
import com.bellera.websocket.service.WebSocketService;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the button ids listed in onClick, and implements FbLoginDialog.Listener so the login
 * request can be repeated with phone details once the server reports that the Facebook user is not
 * registered.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, FbLoginDialog.Listener {

    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Wait dialog for the login request in flight. Login and loginFromFb replace it, and receive,
     * onBackPressed and the LoginFB branch dismiss it.
     */
    private ProgressDialog dialog;

    /**
     * Index into countryPhoneCode and countryIso for the selected country. The initial -1 makes
     * the picker dialog open with no item checked.
     */
    private int currentMyCode = -1;
    private TextView mEditMyCode;
    protected ImageView mImgMyFlag;
    protected View btnMyCode;
    private EditText mEditMyNumber;
    private EditText mEditPass;
    private LinearLayout mLinear;

    private CountryCodeAdapter countryAdapter;
    /**
     * Item source for the country picker in phoneCodeClick. Its positions must line up with the
     * indexes of countryPhoneCode and countryIso, because the picked position indexes both arrays
     * directly.
     */
    private CountryCodeAdapter countryCodeAdapter;
    /**
     * Parallel arrays loaded from resources in onCreate, where the same index refers to the same
     * country. Every method that selects a country reads both arrays at one index.
     */
    private String[] countryIso;
    private String[] countryPhoneCode;

    private MyApp mMyApp;
    private Client mClient;
    private String smsCode = "";
    /**
     * Intent extra key that onCreate reads to prefill the phone field; it takes precedence over
     * the number stored in Client.
     */
    public static final String PHONE_NUMBER = "PHONE_NUMBER";

    /**
     * All three filters are registered against the same receiver, so receive must tell the replies
     * apart by MethodId rather than by action.
     */
    private final IntentFilter intentFilterClientLogin = new IntentFilter(Values.LOGIN_BROADCAST_ACTION);
    private final IntentFilter intentFilterSocialLogin = new IntentFilter(Values.LOGINVK_BROADCAST_ACTION);
    private final IntentFilter intentFilterSocialFbLogin = new IntentFilter(Values.LOGINFB_BROADCAST_ACTION);

    private int currentSocialLogin = 0;

    /**
     * Pulls the Values.EXTRA string out of the broadcast and passes it to receive. Any exception,
     * including parse failures or missing fields inside receive, is logged and swallowed so that a
     * bad reply cannot crash the screen.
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


    private static String[] sMyScope = new String[] {};

    private ClearableAutoCompleteEditText mCityAutoCompleteView;

    private String mSelectedCityId, mSelectedCityName;

    /**
     * Static, so it outlives this instance. Each path that moves to another screen sets it to true
     * so that onDestroy leaves WebSocketService running. Nothing in this class sets it back to
     * false.
     */
    public static boolean isDoNotDestroyService = false;

    private LoginButton loginBtn;

    private MenuPopup mMenuPopup;

    /**
     * Base64 strings of the Graph profile JSON and the friends JSON array. Both stay null until
     * the Graph callbacks fill them, and loginFromFb sends whatever they hold at call time.
     */
    private String mFbUserInfo, mFbUserFriends;

    /**
     * setContentView must run before any findViewById call here. The receiver is registered last,
     * after the views that receive touches have been bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        mMenuPopup = new MenuPopup(this);

        loginBtn = (LoginButton) findViewById(R.id.fb_login_button);
        // The user_friends permission is what the friends request nested in the callback below
        // depends on.
        loginBtn.setReadPermissions(Arrays.asList("public_profile", "email", "user_friends"));

        // Filled from onActivityResult whenever no FbLoginDialog is showing, which is how the
        // callback below gets invoked.
        mFbCallbackManager = CallbackManager.Factory.create();
        loginBtn.registerCallback(mFbCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                Logger.d(TAG, "FB LoginResult", "onSuccess loginResult = " + loginResult.toString());

                // The friends request is started only inside the profile callback, so loginFromFb
                // runs after both responses have arrived. If the profile encoding fails,
                // mFbUserInfo keeps its previous value.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                try {
                                    Logger.e(TAG, "FB newMeRequest", "onCompleted object.toString() = " + object.toString());
                                    // The JSON text is turned into UTF-8 bytes and then into
                                    // Base64, so it travels as a plain string field of the request
                                    // model.
                                    mFbUserInfo = Base64.encodeToString(object.toString().getBytes("UTF-8"), Base64.DEFAULT);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                                GraphRequest request = GraphRequest.newMyFriendsRequest(
                                        loginResult.getAccessToken(),
                                        new GraphRequest.GraphJSONArrayCallback() {
                                            @Override
                                            public void onCompleted(JSONArray jsonArray, GraphResponse graphResponse) {

                                                try {
                                                    Logger.e(TAG, "FB newMyFriendsRequest", "onCompleted jsonArray.toString() = " + jsonArray.toString());
                                                    mFbUserFriends = Base64.encodeToString(jsonArray.toString().getBytes("UTF-8"), Base64.DEFAULT);
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                }
                                                // The first attempt sends empty phone code, number
                                                // and friend values. If the server answers
                                                // IsNotRegister, receive shows FbLoginDialog instead
                                                // of logging in.
                                                loginFromFb("", "", "");
                                            }
                                        });
                                request.executeAsync();

                            }
                        });
                request.executeAsync();

            }

            @Override
            public void onCancel() {
                Logger.e(TAG, "FB LoginResult", "onCancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Logger.e(TAG, "FB LoginResult", "onError = " + exception);
            }
        });

        mMyApp = MyApp.getInstance();
        // This shared Client is where a successful login stores its session values. Its stored
        // phone number also serves as the prefill fallback below.
        mClient = mMyApp.getClient();

        countryAdapter = new CountryCodeAdapter(this, false);
        countryCodeAdapter = new CountryCodeAdapter(this);
        mImgMyFlag = (ImageView) findViewById(R.id.imgMyFlag);
        btnMyCode = findViewById(R.id.btnMyCode);
        mEditMyCode = (TextView) findViewById(R.id.editMyCode);

        mEditMyNumber = (EditText) findViewById(R.id.editMyNumber);

        mEditPass = (EditText) findViewById(R.id.password);
        CheckBox cbShowPassword = (CheckBox) findViewById(R.id.cbShowPassword);
        cbShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                // Unchecked masks the password and checked shows it. Either way the cursor is
                // moved back to the end after the transformation method is swapped.
                if (!isChecked) {
                    mEditPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mEditPass.setSelection(mEditPass.getText().length());
                } else {
                    mEditPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mEditPass.setSelection(mEditPass.getText().length());
                }
            }
        });
        // Hides the soft keyboard when focus leaves the number field; the password field below
        // does the same.
        mEditMyNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        mEditPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        mLinear = (LinearLayout) findViewById(R.id.root_layout);

        applyTypeface(getParentView(mLinear), getTypeface(this));

        countryIso = getResources().getStringArray(R.array.country_iso);
        countryPhoneCode = getResources().getStringArray(R.array.country_phone_code);

        // Preselects the default country by passing its code string to setMyCode. That call also
        // writes the number field, which is still empty at this point. The watcher is attached
        // only afterwards, so this write does not trigger it.
        int countryIndex = Utils.getDefaultCountry(this);
        setMyCode(countryPhoneCode[countryIndex]);
        btnMyCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                phoneCodeClick();
            }
        });
        mEditMyNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // A number typed with a leading '+' selects the matching country code
                String codeStr = charSequence.toString();
                // A lone '+' is ignored, and only text starting with '+' is treated as a code.
                // setMyCode may call setText on this same field, which re-enters this watcher with
                // the rewritten text.
                if (codeStr.length() > 1 && codeStr.charAt(0) == '+') {
                    setMyCode(codeStr);
                }

                if (!StringUtils.isBlank(charSequence) && StringUtils.isBlank(mSelectedCityId)) {
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // A non-blank PHONE_NUMBER extra wins. A blank extra leaves the field empty rather than
        // falling back to Client. Because the watcher is already attached, a prefill that starts
        // with '+' is split into a code and a number.
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(PHONE_NUMBER)) {
            String phone = intent.getStringExtra(PHONE_NUMBER);

            if (StringUtils.isNotBlank(phone)) {
                mEditMyNumber.setText(phone);
            }
        } else {
            if (StringUtils.isNotBlank(mClient.getPhoneNumber())) {
                mEditMyNumber.setText(mClient.getPhoneNumber());
            }
        }

        // The one receiver is registered three times. The single unregisterReceiver call in
        // onDestroy removes all three registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterClientLogin);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterSocialLogin);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterSocialFbLogin);
    }

    /**
     * Teardown order: stop listening for replies, cancel any pending GCM registration, then stop
     * WebSocketService unless a path that moves on to another screen has set the flag.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        if (mRegisterGcmTask != null) {
            // cancel(true) also interrupts the task if it is already running. Clearing the field
            // afterwards prevents a second cancel on a stale task.
            mRegisterGcmTask.cancel(true);
            mRegisterGcmTask = null;
        }

        if (!isDoNotDestroyService) {
            stopService(new Intent(this, WebSocketService.class));
        }
    }

    /**
     * Dispatches by view id. Any id not listed is ignored.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.absBtnMainMenu:
                mMenuPopup.show();
                break;

            case R.id.btnShareFb:
                shareFbPost(getString(R.string.quarter_back_link_live));
                break;

            case R.id.email_sign_in_button:
                Login();
                break;

            case R.id.email_sign_rec:
                // The flag is set before finish() so that the onDestroy that follows keeps
                // WebSocketService running across the switch to the next screen. The other two
                // screen switches below do the same.
                isDoNotDestroyService = true;
                Intent recoveryIntent = new Intent(getBaseContext(), RecoveryActivity.class);
                startActivity(recoveryIntent);
                finish();
                break;

            case R.id.email_sign_reg:
                isDoNotDestroyService = true;
                Intent registrationIntent = new Intent(getBaseContext(), RegistrationActivity.class);
                startActivity(registrationIntent);
                finish();
                break;
            case R.id.email_sign_demo:
                isDoNotDestroyService = true;
                Intent demoIntent = new Intent(getBaseContext(), DemoActivity.class);
                startActivity(demoIntent);
                finish();
                break;
        }
    }

    /**
     * Checks that both phone parts and the password are present, showing a toast and returning
     * early otherwise. It then shows the wait dialog and sends a Login request, whose reply is
     * handled in receive.
     */
    private void Login() {

        if (StringUtils.isBlank(mEditMyCode.getText()) || StringUtils.isBlank(mEditMyNumber.getText())) {
            Toast.makeText(this, R.string.register_error_phone, Toast.LENGTH_SHORT).show();
            return;
        }

        if (StringUtils.isBlank(mEditPass.getText())) {
            Toast.makeText(this, R.string.register_error_pass, Toast.LENGTH_SHORT).show();
            return;
        }

        // receive dismisses this dialog once a reply carrying any MethodId arrives.
        dialog = DialogUtils.showWaitDialog(this, R.string.wait);

        LoginRequestModel loginRequestModel = new LoginRequestModel();
        loginRequestModel.Debug = false;
        loginRequestModel.Locale = mClient.getLanguage();
        // The login identifier is the code text joined directly to the number text. For example,
        // code +44 and number 7700900000 give +447700900000. The two parts are also sent
        // separately in PhoneCode and PhoneNumber.
        loginRequestModel.Login = mEditMyCode.getText().toString() + mEditMyNumber.getText().toString();
        loginRequestModel.Pass = mEditPass.getText().toString();
        // No location is collected on this screen, so both coordinates are sent as 0.
        loginRequestModel.Lat = 0;
        loginRequestModel.Lon = 0;
        loginRequestModel.PhoneId = mMyApp.getAndroidId();
        loginRequestModel.PhoneCode = mEditMyCode.getText().toString();
        loginRequestModel.PhoneNumber = mEditMyNumber.getText().toString();

        // GsonHelper.toJson returning null is treated as a failure to build the request, and the
        // user gets the connection toast.
        String json = GsonHelper.toJson(new BaseRequest.SetLoginRequest(loginRequestModel));
        if (json != null) {
            send(json);
        } else {
            Toast.makeText(this, R.string.reconnect_not_connection, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isEmailValid(String email) {
        return email.length() > 0;
    }

    private boolean isPasswordValid(String password) {
        return password.length() > 2;
    }

    /**
     * Opens a single-choice list with the current country checked. The picked position sets the
     * code text and the flag. Unlike setMyCode, it leaves the number field untouched.
     */
    protected void phoneCodeClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(countryCodeAdapter, currentMyCode,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        currentMyCode = which;

                        mEditMyCode.setText(countryPhoneCode[currentMyCode]);
                        // The flag drawable name comes from the ISO entry; for example, ISO GB
                        // gives flag_gb, which getResId then resolves.
                        String imgName = "flag_" + countryIso[currentMyCode].toLowerCase();
                        mImgMyFlag.setImageResource(getResId(imgName));

                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Selects a country from a code string and strips that code out of the number field. If
     * nothing matches, all state stays as it was.
     */
    private void setMyCode(String s) {

        // When Utils.getIndexCode finds no direct index, the loop takes the first countryPhoneCode
        // entry that s starts with, so for overlapping codes the earlier array position wins.
        int indexCode = Utils.getIndexCode(s);
        if (indexCode == -1) {
            for (int i = 0; i < countryPhoneCode.length; i++) {
                String phoneCode = countryPhoneCode[i];
                if (s.startsWith(phoneCode)) {
                    currentMyCode = i;
                    mEditMyCode.setText(countryPhoneCode[currentMyCode]);
                    String imgName = "flag_" + countryIso[currentMyCode].toLowerCase();
                    mImgMyFlag.setImageResource(getResId(imgName));
                    // String.replace removes every occurrence of the code, not just the prefix.
                    // For example, with code +44 the text +447700 becomes 7700.
                    mEditMyNumber.setText(s.replace(countryPhoneCode[currentMyCode], ""));
                    return;
                }
            }
        } else {
            currentMyCode = indexCode;
            mEditMyCode.setText(countryPhoneCode[currentMyCode]);
            String imgName = "flag_" + countryIso[currentMyCode].toLowerCase();
            mImgMyFlag.setImageResource(getResId(imgName));
            mEditMyNumber.setText(s.replace(countryPhoneCode[currentMyCode], ""));
        }
    }

    // Looks up a drawable id by name; returns -1 when there is none
    private int getResId(String drawableName) {
        int resId = -1;
        // Reads the static int field with that name on R.drawable; getInt takes null because the
        // field is static. A missing name or any reflection failure leaves resId at -1.
        try {
            Class<R.drawable> res = R.drawable.class;
            Field field = res.getField(drawableName);
            resId = field.getInt(null);
        } catch (Exception e) {
        }
        return resId;
    }

    /**
     * The message is parsed twice: once as BaseResponse just to read MethodId, then again as the
     * specific response type. A reply with any other MethodId skips every branch and only reaches
     * the dialog dismissal at the end.
     */
    @Override
    protected void receive(String message) {

        BaseResponse baseResponse = GsonHelper.fromJson(message, BaseResponse.class);

        if (baseResponse.MethodId == Methods.Login.getId()) {
            hideAlertDialog();

            BaseResponse.LoginResponse loginResponse = GsonHelper.fromJson(message, BaseResponse.LoginResponse.class);

            // When the typed parse fails, isOnline decides between the service-error message and
            // the no-connection message.
            if (loginResponse == null) {
                if (isOnline()) {
                    showInfoDialog(R.string.msg_services_connection_error);
                } else {
                    showInfoDialog(R.string.msg_connection_error);
                }
            } else if (loginResponse.Status == ResponseStatusEnum.Ok.getId() && loginResponse.Context != null) {

                // The returned Token becomes the client uid, and the other context fields are
                // copied one by one. The LoginVK and LoginFB branches repeat these writes and also
                // mark the client as social.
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

                // Set before finish() so that onDestroy does not stop WebSocketService while
                // MainActivity takes over.
                isDoNotDestroyService = true;

                Intent intent = new Intent(this, MainActivity.class);
                // FLAG_ACTIVITY_PREVIOUS_IS_TOP tells the system that this activity is finishing,
                // so it is not treated as the top when the new intent is delivered.
                intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                startActivity(intent);
                finish();

            } else {
                String msg;
                // ErrorCode 2035 shows the app's own error_user_from_fb text in place of the
                // server message. defaultString turns a null message into an empty dialog text.
                if (loginResponse.ErrorCode == 2035) {
                    msg = getString(R.string.error_user_from_fb);
                } else {
                    msg = loginResponse.Message;
                }
                showInfoDialog(StringUtils.defaultString(msg));
            }
        } else if (baseResponse.MethodId == Methods.LoginVK.getId()) {
            hideAlertDialog();

            // Same flow as Login, except that the client is flagged as social on success and no
            // error code gets special handling.
            BaseResponse.LoginVKResponse loginResponse = GsonHelper.fromJson(message, BaseResponse.LoginVKResponse.class);

            if (loginResponse == null) {
                if (isOnline()) {
                    showInfoDialog(R.string.msg_services_connection_error);
                } else {
                    showInfoDialog(R.string.msg_connection_error);
                }
            } else if (loginResponse.Status == ResponseStatusEnum.Ok.getId() && loginResponse.Context != null) {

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
                mClient.setIsSocialClient(true);

                isDoNotDestroyService = true;
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                startActivity(intent);
                finish();

            } else {
                String msg = loginResponse.Message;
                showInfoDialog(StringUtils.defaultString(msg));
            }
        } else if (baseResponse.MethodId == Methods.LoginFB.getId()) {
            hideAlertDialog();

            // The wait dialog is dismissed here, before FbLoginDialog may be shown, so the two
            // never overlap.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            BaseResponse.LoginFBResponse loginResponse = GsonHelper.fromJson(message, BaseResponse.LoginFBResponse.class);

            if (loginResponse == null) {
                if (isOnline()) {
                    showInfoDialog(R.string.msg_services_connection_error);
                } else {
                    showInfoDialog(R.string.msg_connection_error);
                }
            } else if (loginResponse.Status == ResponseStatusEnum.Ok.getId() && loginResponse.Context != null) {

                // An unregistered Facebook user gets FbLoginDialog instead of a session. Client is
                // not touched, and this activity stays open.
                if (loginResponse.Context.IsNotRegister) {
                    FragmentManager fm = getSupportFragmentManager();
                    Fragment shownDialog = fm.findFragmentByTag(FbLoginDialog.class.getSimpleName());
                    if (shownDialog == null) {
                        // The tag lookup above keeps repeated IsNotRegister replies from stacking
                        // dialogs.
                        FbLoginDialog fbLoginDialog = new FbLoginDialog();
                        fbLoginDialog.show(fm, FbLoginDialog.class.getSimpleName());
                    }
                } else {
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
                    mClient.setIsSocialClient(true);

                    isDoNotDestroyService = true;
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                    startActivity(intent);
                    finish();

                }
            } else {
                String msg = loginResponse.Message;
                showInfoDialog(StringUtils.defaultString(msg));
            }
        }

        // Final dismissal for every branch, including replies with unknown MethodIds and branches
        // that have already dismissed the dialog.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * While FbLoginDialog is showing, results go to it. Otherwise they go to the callback manager,
     * which drives the FacebookCallback registered in onCreate.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        FbLoginDialog frag = (FbLoginDialog) getSupportFragmentManager().findFragmentByTag(
                FbLoginDialog.class.getSimpleName());
        if (frag != null) {
            frag.onActivityResult(requestCode, resultCode, data);
        } else {
            mFbCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // This check runs on every resume, so registration is retried on later resumes until a
        // non-blank id has been stored.
        if (checkPlayServices()) {
            // Если Google Play Services установлен, то получаем GoogleCloudMessaging
            mGoogleCloudMessaging = GoogleCloudMessaging
                    .getInstance(this);
            // Получаем имеющийся регистрационный идентификатор приложения для
            // устройства
            String regid = getRegistrationId(this);

            // Если он пуст, то запускаем фоновую задачу, которая регистрирует
            // устройство
            if (StringUtils.isBlank(regid)) {
                new RegisterGcmTask().execute();
            }
        }


    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * The menu key is consumed by returning true, so it has no effect here. Other keys go to the
     * default handling; on builds older than ECLAIR, back is routed to onBackPressed first.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            // pass it along
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                this.onBackPressed();
                return super.onKeyDown(keyCode, event);
            }
        }

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Dismisses any wait dialog and closes the screen without setting isDoNotDestroyService.
     * Unless an earlier path already set the flag, onDestroy then stops the service.
     */
    @Override
    public void onBackPressed() {
        if (dialog != null) {
            dialog.dismiss();
        }

        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the Facebook login request from the Base64 profile and friends fields plus the given
     * phone details. The reply is handled in the LoginFB branch of receive.
     */
    @Override
    public void loginFromFb(String myPhoneCode, String myPhoneNumber, String friendPhone) {


        LoginFromFbRequestModel requestModel = new LoginFromFbRequestModel();

        requestModel.FriendNumber = friendPhone;
        requestModel.PhoneCode = myPhoneCode;
        requestModel.PhoneNumber = myPhoneNumber;
        // PushId is whatever GCM id Client holds at this moment. It can be empty if the
        // registration started in onResume has not finished.
        requestModel.PushId = mClient.getGcmRegId();
        requestModel.UserFriends = mFbUserFriends;
        requestModel.UserProfile = mFbUserInfo;

        String json = GsonHelper.toJson(new BaseRequest.LoginFbSocialRequest(requestModel));

        // Unlike Login, the wait dialog is shown only after the JSON has been built, so a failed
        // build shows just the toast.
        if (json != null) {
            dialog = DialogUtils.showWaitDialog(this, R.string.wait);
            send(json);
        } else {
            Toast.makeText(this, R.string.reconnect_not_connection, Toast.LENGTH_SHORT).show();
        }
    }

}
