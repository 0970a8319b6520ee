/*
 * Shows and edits the signed-in user's profile: phone code and number, email, full name, password,
 * country, language and the referring friend. On create it loads the picker arrays from resources
 * and fills defaults. It then registers one local broadcast receiver for both profile actions and
 * sends a GetProfile request, whose reply reaches receive and fills the form. Update validates the
 * form and sends a SaveProfile request, switching the app locale first when the chosen language
 * differs from the client's. The arrays countryIso, countryPhoneCode and countryNameCode share one
 * index, as do languageCode and languageName, and every picker and setter relies on that.
 */
package com.bellera.buyer;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bellera.adapters.CountryCodeAdapter;
import com.bellera.adapters.LanguageAdapter;
import com.bellera.client.Client;
import com.bellera.dialog.UpdatePassDialog;
import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.utils.ClearableAutoCompleteEditText;
import com.bellera.utils.DrawableLazyDownloader;
import com.bellera.utils.Logger;
import com.bellera.utils.MenuPopup;
import com.bellera.utils.Utils;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.request.models.AuthRequestModel;
import com.bellera.websocket.request.models.ProfileRequestModel;
import com.bellera.websocket.response.BaseResponse;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ProfileActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ProfileActivity.class.getSimpleName();
    private Client mClient;
    private TextView mEditCountryName;
    private TextView mEditCountryCode;
    private TextView mEditLanguage;
    private TextView mEditLanguageCode;
    private EditText mEditEmail;
    private EditText mEditFullName;
    private EditText mEditPass;
    protected ImageView mImgMyFlag;
    protected ImageView imgFriendPhoto;
    protected View vRefFriend;
    private TextView mTextMyFriend;
    protected View btnMyCode;
    protected View btnCountryCode;
    protected View btnLanguage;
    protected ImageView mImgCountryFlag;
    protected ImageView mImgLanguageFlag;
    /**
     * Index into the country arrays of the chosen phone code, or -1 when none is chosen, which
     * makes the single-choice dialogs open with no row checked.
     */
    private int currentMyCode = -1;
    /** The language list is not the country list, so its picker keeps its own index. */
    private int currentLanguage = -1;
    private TextView mEditMyCode;
    private EditText mEditMyNumber;
    private ClearableAutoCompleteEditText mCityAutoCompleteView;
    private String mSelectedCityId, mSelectedCityName;
    /**
     * Parallel arrays: entry i of countryIso, countryPhoneCode and countryNameCode describe the
     * same country, so the resource arrays must keep equal length and order.
     */
    private String[] countryIso;
    private String[] countryPhoneCode;
    private String[] countryNameCode;
    /**
     * Parallel like the country arrays: languageCode[i] and languageName[i] are the same language.
     */
    private String[] languageCode;
    private String[] languageName;
    private CountryCodeAdapter countryAdapter;
    private LanguageAdapter languageAdapter;
    private MenuPopup mMenuPopup;
    /**
     * Set by Update when the chosen language differs from the client's stored one.
     */
    private boolean editLanguage = false;
    private LinearLayout mLinear;
    private MyApp mMyApp;
    private DrawableLazyDownloader downloader;
    private CountryCodeAdapter countryCodeAdapter;
    /**
     * Becomes true once a loaded profile carries a password; from then on Update refuses a blank
     * password.
     */
    private boolean isCheckPassword = false;

    /**
     * Static, so every instance shares it; set to true when this screen leaves for another screen
     * through the menu button or back, and false on the old-platform back-key path.
     */
    public static boolean isDoNotDestroyService = false;

    private final IntentFilter intentFilterGetProfile = new IntentFilter(
            Values.GETPROFILE_BROADCAST_ACTION);
    private final IntentFilter intentFilterSetProfile = new IntentFilter(
            Values.SETPROFILE_BROADCAST_ACTION);

    /**
     * One receiver serves both profile actions. The payload is the EXTRA string handed to receive,
     * and any exception from parsing or UI updates is logged instead of escaping onReceive.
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
        setContentView(R.layout.activity_profile);
        mMenuPopup = new MenuPopup(this);


        mMyApp = MyApp.getInstance();
        mClient = mMyApp.getClient();

        countryAdapter = new CountryCodeAdapter(this, false);

        languageAdapter = new LanguageAdapter(this);

        downloader = new DrawableLazyDownloader();
        countryCodeAdapter = new CountryCodeAdapter(this);

        mImgMyFlag = (ImageView) findViewById(R.id.imgMyFlag);

        imgFriendPhoto = (ImageView) findViewById(R.id.imgFriendPhoto);

        mImgCountryFlag = (ImageView) findViewById(R.id.imgCountryFlag);

        mImgLanguageFlag = (ImageView) findViewById(R.id.imgLanguageFlag);

        mEditCountryName = (TextView) findViewById(R.id.editCountryName);

        mEditCountryCode = (TextView) findViewById(R.id.editCountryCode);

        mEditLanguage = (TextView) findViewById(R.id.editLanguageName);

        mEditLanguageCode = (TextView) findViewById(R.id.editLanguageCode);

        mTextMyFriend = (TextView) findViewById(R.id.profile_friend);

        btnMyCode = findViewById(R.id.btnMyCode);
        vRefFriend = findViewById(R.id.vRefFriend);

        btnCountryCode = findViewById(R.id.btnCountryCode);

        btnLanguage = findViewById(R.id.btnLanguageCode);

        mEditMyCode = (TextView) findViewById(R.id.editMyCode);
        mEditMyNumber = (EditText) findViewById(R.id.editMyNumber);

        mEditEmail = (EditText) findViewById(R.id.reg_email);

        mEditFullName = (EditText) findViewById(R.id.reg_fullname);

        mEditPass = (EditText) findViewById(R.id.password);


        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.action_bar_main);

        mLinear = (LinearLayout) findViewById(R.id.root_layout);

        applyTypeface(getParentView(mLinear), getTypeface(this));

        // The arrays must be loaded before setMyCode, setCountryCode and setLanguageCode below,
        // which index into them.
        countryIso = getResources().getStringArray(R.array.country_iso);

        countryPhoneCode = getResources().getStringArray(R.array.country_phone_code);

        countryNameCode = getResources().getStringArray(R.array.country_name);

        languageCode = getResources().getStringArray(R.array.settings_locale_short);

        languageName = getResources().getStringArray(R.array.settings_locale_long);

        // One default index picks both phone code and country. Passing the bare phone code to
        // setMyCode selects it and leaves the number field empty, because the whole code is
        // replaced away.
        int indexCountry = Utils.getDefaultCountry(this);
        setMyCode(countryPhoneCode[indexCountry]);

        setCountryCode(indexCountry);

        // Language starts at the first entry until the profile reply names one.
        setLanguageCode(0);

        btnCountryCode.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
            }
        });

        btnLanguage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                phoneLanguageClick();
            }
        });

        // Added after the initial setMyCode, so that call doesn't fire it. Text of two or more
        // characters starting with '+' goes to setMyCode, which moves the matching prefix into the
        // code view and writes the rest back here. That rewrite fires this watcher again, but the
        // remainder no longer starts with '+', so it stops. E.g. '+441234' with a '+44' entry
        // gives code '+44' and number '1234'.
        mEditMyNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start,
                                      final int before, final int count) {
                String phoneCode = s.toString();
                if (phoneCode.length() > 1) {
                    if (phoneCode.charAt(0) == '+') {
                        setMyCode(phoneCode);
                    }
                }
                if (!StringUtils.isBlank(s) && StringUtils.isBlank(mSelectedCityId)) {
                }
            }

            @Override
            public void beforeTextChanged(final CharSequence s,
                                          final int start, final int count, final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });

        // The stored number passes through the watcher above, so a stored value starting with '+'
        // is split into code and number.
        if (StringUtils.isNotBlank(mClient.getPhoneNumber())) {
            mEditMyNumber.setText(mClient.getPhoneNumber());
        }
        CheckBox cbShowPassword = (CheckBox) findViewById(R.id.cbShowPassword);

        // Both branches move the caret to the end after swapping the transformation method, so the
        // cursor stays after the last character.
        cbShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    mEditPass.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                    mEditPass.setSelection(mEditPass.getText().length());
                } else {
                    mEditPass.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                    mEditPass.setSelection(mEditPass.getText().length());
                }
            }
        });


        // Registered before the GetProfile request goes out so the reply has a listener; the
        // single unregister in onDestroy removes the receiver from both actions.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterGetProfile);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterSetProfile);

        AuthRequestModel authRequestModel = new AuthRequestModel();
        authRequestModel.Uid = mClient.getClientUid();
        authRequestModel.Debug = false;
        authRequestModel.Locale = mClient.getLanguage();

        String json = GsonHelper.toJson(new BaseRequest.GetProfileRequest(authRequestModel));
        // A null JSON sends nothing, and the form keeps its defaults.
        if (json != null) {
            send(json);
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Dispatches by view id to main menu, save, password-change dialog or share; any other id is
     * ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.absBtnMainMenu:

                // Set before finish, so the flag is already true when this activity is torn down.
                isDoNotDestroyService = true;

                Intent intent = new Intent(ProfileActivity.this, MainMenuActivity.class);
                startActivity(intent);
                finish();

                break;

            case R.id.email_sign_in_button: {
                Update();

                break;
            }

            case R.id.btnUpdatePassword: {
                UpdatePassDialog dialog = new UpdatePassDialog();
                dialog.show(getSupportFragmentManager(),
                        UpdatePassDialog.class.getCanonicalName());
                break;
            }

            case R.id.btnShareFb:

                shareFbPost(getString(R.string.quarter_back_link_live));
                break;

            default:
                break;
        }
    }


    /**
     * Checks run in order and stop at the first failure. An empty number, email or name only moves
     * focus to that field, with no message. An email without '@', or a blank password once the
     * profile had one, shows a toast. Only when all pass is a SaveProfile request built from the
     * form's current texts.
     */
    private void Update() {
        if (mEditMyNumber.getText().toString().length() == 0)
            mEditMyNumber.requestFocus();
        else if (mEditEmail.getText().toString().length() == 0)
            mEditEmail.requestFocus();
        else if (mEditFullName.getText().toString().length() == 0)
            mEditFullName.requestFocus();
        else if (!isEmailValid(mEditEmail.getText().toString())) {
            Toast.makeText(this, R.string.register_error_emailinvalid,
                    Toast.LENGTH_SHORT).show();
        } else if (isCheckPassword && StringUtils.isBlank(mEditPass.getText())) {
            Toast.makeText(this, R.string.register_error_pass,
                    Toast.LENGTH_SHORT).show();
        } else {
            ProfileRequestModel profileRequestModel = new ProfileRequestModel();

            profileRequestModel.Locale = mEditLanguageCode.getText().toString();
            profileRequestModel.OS = 2;
            profileRequestModel.PushId = "";
            profileRequestModel.PhoneCode = mEditMyCode.getText().toString();
            profileRequestModel.PhoneNumber = mEditMyNumber.getText().toString();
            profileRequestModel.Email = mEditEmail.getText().toString();
            profileRequestModel.FullName = mEditFullName.getText().toString();
            // CountryISO comes from the country view, filled by the country setters or picker, not
            // from the phone code.
            profileRequestModel.CountryISO = mEditCountryCode.getText().toString();

            profileRequestModel.Uid = mClient.getClientUid();
            // If UTF-8 encoding throws, a toast shows and the method returns with nothing sent.
            try {
                Base64.encodeToString(mEditPass.getText().toString().getBytes("UTF-8"),
                        Base64.DEFAULT);
                profileRequestModel.Password = mEditPass.getText().toString();
            } catch (UnsupportedEncodingException e) {
                Toast.makeText(this, R.string.register_error_pass,
                        Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                return;
            }
            // Compared ignoring case. A changed language switches the app locale and stores it on
            // the client before the save goes out, so it holds even if the save later fails.
            String lang = mClient.getLanguage();
            if (!StringUtils.equalsIgnoreCase(mEditLanguageCode.getText().toString(), lang)) {
                editLanguage = true;
                MyApp.getInstance().changeLocale(new Locale(mEditLanguageCode.getText().toString()));
                mClient.setLanguage(mEditLanguageCode.getText().toString());
            }

            String json = GsonHelper.toJson(new BaseRequest.SaveProfileRequest(profileRequestModel));
            // A null JSON sends nothing and shows the no-connection toast instead.
            if (json != null) {
                send(json);
            } else {
                Toast.makeText(this, R.string.reconnect_not_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only requires an '@' somewhere, so 'a@' passes.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    /**
     * False for an empty password even when the confirmation is empty too.
     */
    private boolean isPasswordEquals(String password, String passconfirm) {
        return (password.length() > 0) && (password.equals(passconfirm));
    }

    /**
     * Opens a single-choice list over countryCodeAdapter with currentMyCode checked; the chosen
     * row sets the code text and flag from the same index of the country arrays.
     */
    protected void phoneCodeClick() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(countryCodeAdapter, currentMyCode,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        currentMyCode = which;
                        mEditMyCode.setText(countryPhoneCode[which]);

                        // Flag drawables are named 'flag_' plus the lower-cased ISO code, e.g. ISO
                        // 'DE' gives 'flag_de', which getResId resolves by name.
                        String drawableName = "flag_"
                                + countryIso[which].toLowerCase();
                        mImgMyFlag.setImageResource(getResId(drawableName));

                        dialog.dismiss();
                    }

                });
        builder.show();
    }

    /**
     * Writes the same currentMyCode as the phone code picker, so choosing a country here also
     * moves that picker's checked row.
     */
    protected void phoneCountryCodeClick() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(countryAdapter, currentMyCode,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        currentMyCode = which;
                        mEditCountryCode.setText(countryIso[which]);
                        mEditCountryName.setText(countryNameCode[which]);

                        String drawableName = "flag_"
                                + countryIso[which].toLowerCase();
                        mImgCountryFlag.setImageResource(getResId(drawableName));
                        dialog.dismiss();
                    }

                });
        builder.show();
    }

    /**
     * Same pattern as the country pickers, but over the language arrays, with flags named after
     * the lower-cased language code.
     */
    protected void phoneLanguageClick() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(languageAdapter, currentLanguage,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        currentLanguage = which;
                        mEditLanguage.setText(languageName[which]);
                        mEditLanguageCode.setText(languageCode[which]);
                        String drawableName = "flag_"
                                + languageCode[which].toLowerCase();
                        mImgLanguageFlag.setImageResource(getResId(drawableName));
                        dialog.dismiss();
                    }

                });
        builder.show();
    }

    /**
     * Blank codes are ignored. Utils.getIndexCode is tried first. When it yields -1, the first
     * countryPhoneCode entry that prefixes code wins, so array order decides between overlapping
     * codes. The match sets the code view and flag, and the number field gets code minus that
     * prefix. replace drops every occurrence of it, not just the leading one. With no match
     * nothing changes.
     */
    private void setMyCode(String code) {
        if (StringUtils.isNotBlank(code)) {
            int index = Utils.getIndexCode(code);
            if (index == -1) {
                // search all
                for (int i = 0; i < countryPhoneCode.length; i++) {
                    if (code.startsWith(countryPhoneCode[i])) {
                        currentMyCode = i;
                        mEditMyCode.setText(countryPhoneCode[currentMyCode]);

                        String drawableName = "flag_"
                                + countryIso[currentMyCode].toLowerCase();
                        mImgMyFlag.setImageResource(getResId(drawableName));
                        mEditMyNumber.setText(code.replace(countryPhoneCode[currentMyCode], StringUtils.EMPTY));
                        return;
                    }
                }
            } else {
                currentMyCode = index;
                mEditMyCode.setText(countryPhoneCode[currentMyCode]);

                String drawableName = "flag_"
                        + countryIso[currentMyCode].toLowerCase();
                mImgMyFlag.setImageResource(getResId(drawableName));
                mEditMyNumber.setText(code.replace(countryPhoneCode[currentMyCode], StringUtils.EMPTY));
            }
        }
    }

    /**
     * Expects a valid index into the country arrays; sets ISO text, flag and name but leaves
     * currentMyCode alone.
     */
    private void setCountryCode(int index) {
        mEditCountryCode.setText(countryIso[index]);

        String drawableName = "flag_"
                + countryIso[index].toLowerCase();
        mImgCountryFlag.setImageResource(getResId(drawableName));
        mEditCountryName.setText(countryNameCode[index]);
    }

    /**
     * The first ISO entry that code starts with wins, so 'USA' would select an entry 'US'; with no
     * match the current country stays.
     */
    private void setStrCountryCode(String code) {
        for (int i = 0; i < countryIso.length; i++) {
            if (code.startsWith(countryIso[i])) {
                mEditCountryCode.setText(countryIso[i]);

                String drawableName = "flag_"
                        + countryIso[i].toLowerCase();
                mImgCountryFlag.setImageResource(getResId(drawableName));
                mEditCountryName.setText(countryNameCode[i]);
                return;
            }
        }
    }

    private void setLanguageCode(int index) {
        mEditLanguage.setText(languageName[index]);

        String drawableName = "flag_"
                + languageCode[index].toLowerCase();
        mImgLanguageFlag.setImageResource(getResId(drawableName));
        mEditLanguageCode.setText(languageCode[index]);
    }

    /**
     * Prefix matching lets a locale with a region, such as 'en_US', select a plain 'en' entry;
     * with no match the current language stays.
     */
    private void setStrLanguageCode(String code) {
        for (int i = 0; i < languageCode.length; i++) {
            if (code.startsWith(languageCode[i])) {
                mEditLanguage.setText(languageName[i]);

                String drawableName = "flag_"
                        + languageCode[i].toLowerCase();
                mImgLanguageFlag.setImageResource(getResId(drawableName));
                mEditLanguageCode.setText(languageCode[i]);
                return;
            }
        }
    }

    // Looks up a drawable id by its resource name; -1 if there is none.
    private int getResId(String drawableName) {

        // Any lookup or access failure is swallowed and falls through to -1.
        try {
            Class<R.drawable> res = R.drawable.class;
            Field field = res.getField(drawableName);
            return field.getInt(null);
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * The payload is parsed twice: first as BaseResponse only to read MethodId, then as that
     * method's own response type. Both branches first hide the pending alert dialog. A null typed
     * parse shows a service or connection error depending on isOnline. A non-Ok status or missing
     * Context shows the server Message inside error_response.
     */
    @Override
    protected void receive(String data) {

        BaseResponse response = GsonHelper.fromJson(data, BaseResponse.class);

        if (response.MethodId == Methods.GetProfile.getId()) {
            hideAlertDialog();
            BaseResponse.GetProfileResponse profileResponse =
                    GsonHelper.fromJson(data, BaseResponse.GetProfileResponse.class);
            if (profileResponse == null) {
                if (isOnline()) {
                    showInfoDialog(R.string.msg_services_connection_error);
                } else {
                    showInfoDialog(R.string.msg_connection_error);
                }
            } else if (profileResponse.Status == ResponseStatusEnum.Ok.getId() && profileResponse.Context != null) {
                // setMyCode sets code and flag and may write the number, but the next line
                // overwrites the number with the profile's value anyway.
                setMyCode(profileResponse.Context.PhoneCode);
                mEditMyNumber.setText(profileResponse.Context.PhoneNumber);
                mEditEmail.setText(profileResponse.Context.Email);
                mEditFullName.setText(profileResponse.Context.FullName);

                // The password arrives Base64-encoded and is shown decoded; having one makes the
                // password mandatory on save.
                if (StringUtils.isNotBlank(profileResponse.Context.Password)) {

                    byte[] password = Base64.decode(profileResponse.Context.Password, Base64.DEFAULT);

                    try {
                        mEditPass.setText(new String(password, "UTF-8"));
                        isCheckPassword = true;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // Country and language are matched by prefix; values with no matching entry keep
                // the defaults set in onCreate.
                setStrCountryCode(profileResponse.Context.CountryISO);

                setStrLanguageCode(profileResponse.Context.Locale);

                // Looks up a local contact by code and number joined, e.g. '+44' and '1234' give
                // '+441234'; no match yields an empty name.
                String refName = getContactDisplayNameByNumber(profileResponse.Context.RefPhoneCode + profileResponse.Context.RefPhoneNumber);

                // The referral block appears when either a contact name or the server's RefName
                // exists. The text prefers the contact name plus the full number and falls back to
                // RefName alone.
                if (StringUtils.isNotBlank(refName) || StringUtils.isNotBlank(profileResponse.Context.RefName)) {
                    downloader.loadDrawable(profileResponse.Context.ImageUrl, imgFriendPhoto,
                            getResources().getDrawable(R.drawable.ic_no_photo), true);
                    mTextMyFriend.setText(StringUtils.isBlank(refName) ? profileResponse.Context.RefName :
                            refName + " " + profileResponse.Context.RefPhoneCode + profileResponse.Context.RefPhoneNumber);
                    vRefFriend.setVisibility(View.VISIBLE);
                }
            } else {
                String msg = getString(R.string.error_response, profileResponse.Message);
                showInfoDialog(StringUtils.defaultString(msg));
            }
        } else if (response.MethodId == Methods.SaveProfile.getId()) {
            hideAlertDialog();
            BaseResponse.SaveProfileResponse profileResponse =
                    GsonHelper.fromJson(data, BaseResponse.SaveProfileResponse.class);
            if (profileResponse == null) {
                if (isOnline()) {
                    showInfoDialog(R.string.msg_services_connection_error);
                } else {
                    showInfoDialog(R.string.msg_connection_error);
                }
            } else if (profileResponse.Status == ResponseStatusEnum.Ok.getId() && profileResponse.Context != null) {
                // Context.Status 0 means saved and shows a long toast; any other value shows the
                // not-saved dialog.
                if (profileResponse.Context.Status == 0) {
                    String msg = getString(R.string.profile_is_save) + " " + getString(R.string.settings_change_language_msg);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                } else {
                    String msg = getString(R.string.profile_no_save);
                    showInfoDialog(msg);
                }
            } else {
                String msg = getString(R.string.error_response, profileResponse.Message);
                showInfoDialog(StringUtils.defaultString(msg));
            }
        }
    }

    /**
     * Returns '' for a blank number, no match or any query failure; otherwise it returns the
     * display name of the first matching row. The cursor is closed in finally on every path.
     */
    public String getContactDisplayNameByNumber(String number) {
        String name = "";
        if (StringUtils.isNotBlank(number)) {

            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            ContentResolver contentResolver = getContentResolver();
            Cursor contactLookup = null;
            try {
                contactLookup = contentResolver.query(uri, new String[]{BaseColumns._ID,
                                ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null,
                        null);
                if (contactLookup != null && contactLookup.getCount() > 0) {
                    contactLookup.moveToNext();
                    name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }
            } catch (Exception e) {

            } finally {
                if (contactLookup != null) {
                    contactLookup.close();
                }
            }
        }
        return name;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back branch only runs below Eclair, where the platform doesn't call onBackPressed
        // itself. It clears the flag, and onBackPressed then sets it again before leaving. The
        // event still falls through to super.onKeyDown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            isDoNotDestroyService = false;
            onBackPressed();
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            mMenuPopup.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back always starts MainActivity and finishes this screen, so it doesn't return to
        // whatever screen lay below.
        isDoNotDestroyService = true;

        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }


}
