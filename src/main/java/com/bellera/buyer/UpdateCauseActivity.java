/*
 * Loads one existing cause from the server, fills an edit form with it, and then sends either an
 * update of its fields or a request that flips its publish state. onCreate reads the cause uid
 * from the launching intent and sends a full-cause request. Replies arrive as local broadcasts and
 * pass through the receiver to receive, which stores the loaded cause in mCauseInfo and copies it
 * into the views. updatePromo and stopPromo both need mCauseInfo, so they only send once that
 * reply has arrived. Up to three photos are held as base64 strings, one slot per request code 1 to
 * 3, and the country and phone-code pickers share parallel resource arrays indexed by one
 * position.
 */
package com.bellera.buyer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bellera.adapters.CountryCodeAdapter;
import com.bellera.client.Client;
import com.bellera.service.model.PublishStatusEnum;
import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.utils.DialogUtils;
import com.bellera.utils.Logger;
import com.bellera.utils.Utils;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.request.models.CauseRequestModel;
import com.bellera.websocket.request.models.CreatePromoRequestModel;
import com.bellera.websocket.response.BaseResponse;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class UpdateCauseActivity extends BaseActivity implements View.OnClickListener {

    /**
     * A static flag shared by every instance. It is set to true before this screen hands over to
     * the main menu or main screen, set to false in onDestroy, and also taken from the launching
     * intent when that carries the extra.
     */
    public static boolean isDoNotDestroyService = false;
    protected NotificationManager notifyMng;
    /**
     * Intent extra key for the uid of the cause to edit. onCreate leaves the screen at once when
     * this extra is missing or blank.
     */
    public static final String UPDATE_CAUSE_UID_EXTRA = "UPDATE_CAUSE_UID_EXTRA";

    private static final String TAG = UpdateCauseActivity.class.getSimpleName();

    private EditText etName, etAddress, etCity,
            etZip, etTotal, etDescription, etUrl,
            etVideoUrl, etThanksVideoUrl, etAdministratorEmail;

    private static final String DEFAULT_COUNTRY = "us";

    /**
     * Request codes 1 to 3 name the three photo slots. They travel through startActivityForResult
     * and DownloadBitmapTask, so each returned image lands in the slot whose button started the
     * pick.
     */
    private static final int GET_FOR_PHOTO_1_PROMO_REQUEST_CODE = 1;
    private static final int GET_FOR_PHOTO_2_PROMO_REQUEST_CODE = 2;
    private static final int GET_FOR_PHOTO_3_PROMO_REQUEST_CODE = 3;

    /**
     * The wait dialog shown while a request is pending. receive dismisses it before it handles any
     * reply.
     */
    private ProgressDialog dialog;

    private Spinner spType, spState;
    private CheckBox cbPolice;
    /**
     * countryIso, countryPhoneCode and countryNameCode are read from resources and always indexed
     * with the same position. The resource arrays must therefore line up entry for entry, or
     * flags, names and codes will mismatch.
     */
    private String[] countryIso;
    private String[] countryPhoneCode;
    private String[] countryNameCode;
    private CountryCodeAdapter countryCodeAdapter, countryAdapter;

    /**
     * Indexes into the parallel country arrays for the phone code and the country, or -1 before
     * anything is chosen. The pickers pass these as the checked item, so -1 shows the list with
     * nothing selected.
     */
    private int currentMyCode = -1;
    private int currentMyCountryCode = -1;
    /**
     * Absolute path of the file the camera was told to write. DownloadBitmapTask reads it back
     * when the camera result carries no usable image uri.
     */
    private String mTempFileName;

    /**
     * Base64 image data for each photo slot. A non-blank value means the slot is filled: a tap
     * then shows the photo instead of picking a new one, and updatePromo sends the value.
     */
    private String photoPromo1, photoPromo2, photoPromo3;

    private View vTerms,  btnCountryCode, btnMyCode;

    private Client mClient;

    private Button btnCauseStop;

    private ImageButton btnPhotoPromo1, btnPhotoPromo2, btnPhotoPromo3;

    private TextView mEditMyCode, mEditCountryCode, mEditCountryName, lblPhotoPromoOk1,
            lblPhotoPromoOk2, lblPhotoPromoOk3;

    private LinearLayout mLinear;

    private EditText mEditMyNumber;
    private ImageView mImgMyFlag, mImgCountryFlag;
    /**
     * The cause loaded by the full-cause reply. It stays null until a successful reply arrives,
     * and updatePromo and stopPromo refuse to send while it is null.
     */
    private CreatePromoRequestModel mCauseInfo;
    private final IntentFilter intentFilterUpdate = new IntentFilter(Values.UPDATE_CAUSE_BROADCAST_ACTION);
    private final IntentFilter intentFilterStop = new IntentFilter(Values.STOP_CAUSE_BROADCAST_ACTION);
    private final IntentFilter intentFilterGetFullCauses = new IntentFilter(Values.GET_FULL_CAUSE_BROADCAST_ACTION);

    /**
     * Starts as true and is never reassigned in this class, so updatePromo never checks the terms
     * checkbox.
     */
    private boolean isAlreadyCreated = true;

    /**
     * Pulls the JSON text from the broadcast's extra and passes it to receive. Any exception
     * thrown while handling it is logged and does not crash the screen.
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

        setContentView(R.layout.ac_update_promo_new);

        // Swaps the default action bar content for a custom layout.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.action_bar_main);

        mClient = MyApp.getInstance().getClient();

        // This adapter is built with a false flag and backs the country picker.
        // countryCodeAdapter, built further down, backs the phone-code picker.
        countryAdapter = new CountryCodeAdapter(this, false);

        countryIso = getResources().getStringArray(R.array.country_iso);
        countryNameCode = getResources().getStringArray(R.array.country_name);
        countryPhoneCode = getResources().getStringArray(R.array.country_phone_code);

        lblPhotoPromoOk1 = (TextView) findViewById(R.id.lblPhotoPromoOk1);
        lblPhotoPromoOk2 = (TextView) findViewById(R.id.lblPhotoPromoOk2);
        lblPhotoPromoOk3 = (TextView) findViewById(R.id.lblPhotoPromoOk3);

        btnPhotoPromo1 = (ImageButton) findViewById(R.id.btnPhotoPromo1);
        btnPhotoPromo2 = (ImageButton) findViewById(R.id.btnPhotoPromo2);
        btnPhotoPromo3 = (ImageButton) findViewById(R.id.btnPhotoPromo3);

        vTerms = findViewById(R.id.vTerms);
        cbPolice = (CheckBox) findViewById(R.id.cbPolice);

        spType = (Spinner) findViewById(R.id.spType);
        spState = (Spinner) findViewById(R.id.spState);

        btnCauseStop = (Button) findViewById(R.id.stop_button);

        ArrayAdapter<CharSequence> adapterTypes = ArrayAdapter.createFromResource(this, R.array.causes_types,
                android.R.layout.simple_spinner_item);
        ArrayAdapter<CharSequence> adapterStates = ArrayAdapter.createFromResource(this, R.array.usa_states,
                android.R.layout.simple_spinner_item);

        adapterTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterStates.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spType.setAdapter(adapterTypes);
        spState.setAdapter(adapterStates);

        // Starts the type spinner on its first entry, which updatePromo sends as a null type.
        if (adapterTypes.getCount() > 0)
            spType.setSelection(0);

        etName = (EditText) findViewById(R.id.etName);
        etAddress = (EditText) findViewById(R.id.etAddress);
        etCity = (EditText) findViewById(R.id.etCity);

        etZip = (EditText) findViewById(R.id.etZip);

        etTotal = (EditText) findViewById(R.id.createpromo_sumneeded);
        etDescription = (EditText) findViewById(R.id.etDescription);
        etUrl = (EditText) findViewById(R.id.etUrl);
        etVideoUrl = (EditText) findViewById(R.id.etVideoUrl);
        etThanksVideoUrl = (EditText) findViewById(R.id.etThanksVideoUrl);

        btnMyCode = findViewById(R.id.btnMyCode);

        mEditMyCode = (TextView) findViewById(R.id.editMyCode);
        mEditMyNumber = (EditText) findViewById(R.id.editMyNumber);
        countryCodeAdapter = new CountryCodeAdapter(this);
        mImgMyFlag = (ImageView) findViewById(R.id.imgMyFlag);

        etAdministratorEmail = (EditText) findViewById(R.id.etAdministratorEmail);

        mEditCountryName = (TextView) findViewById(R.id.editCountryName);
        mEditCountryCode = (TextView) findViewById(R.id.editCountryCode);
        btnCountryCode = findViewById(R.id.btnCountryCode);

        // Tapping the phone-code button opens a single-choice list of codes.
        btnMyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneCodeClick();
            }
        });

        mImgCountryFlag = (ImageView) findViewById(R.id.imgCountryFlag);

        // Finds the default country by a case-insensitive match on its ISO code. It fills the
        // country views and the flag image from the same index, and stops at the first match.
        for (int i = 0; i < countryIso.length; i++) {
            if (StringUtils.equalsIgnoreCase(countryIso[i], DEFAULT_COUNTRY)) {
                currentMyCountryCode = i;
                mEditCountryCode.setText(countryIso[i]);
                mEditCountryName.setText(countryNameCode[i]);
                // Flag drawables follow the pattern flag_ plus the lowercase ISO code. getResId
                // looks each one up by reflection.
                String drawableName = "flag_" + countryIso[i].toLowerCase();
                mImgCountryFlag.setImageResource(getResId(drawableName));
                break;
            }
        }

        // When the number field starts with '+' and has at least one more character, the watcher
        // splits the country code off the typed text. This covers both pasted full numbers and
        // setText calls made by this class.
        mEditMyNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                String phoneCode = charSequence.toString();
                if (phoneCode.length() > 1 && phoneCode.charAt(0) == '+') {
                    setMyCode(phoneCode);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // A stored phone is placed in the number field, which fires the watcher above to split off
        // its code. Without a stored phone, the phone code falls back to the default country found
        // by the loop above.
        if (StringUtils.isNotBlank(mClient.getMyPhoneCode() + mClient.getMyPhoneNumber())) {
            mEditMyNumber.setText(mClient.getMyPhoneCode() + mClient.getMyPhoneNumber());
        } else {
            currentMyCode = currentMyCountryCode;
            mEditMyCode.setText(countryPhoneCode[currentMyCode]);
            String drawableName = "flag_" + countryIso[currentMyCode].toLowerCase();
            mImgMyFlag.setImageResource(getResId(drawableName));
        }

        mLinear = (LinearLayout) findViewById(R.id.root_layout);
        applyTypeface(getParentView(mLinear), getTypeface(this));

        // The same receiver is registered for the update, stop and full-cause actions. onDestroy
        // removes it from all three with a single unregister call.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterUpdate);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterStop);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterGetFullCauses);
        Intent intent = getIntent();
        String causeInfoUid = null;
        if (intent != null) {
            if (intent.hasExtra(Values.DO_NOT_DESTOY_SERVICE_ACTION)) {
                isDoNotDestroyService = intent.getBooleanExtra(Values.DO_NOT_DESTOY_SERVICE_ACTION, false);
            }
            if (intent.hasExtra(UPDATE_CAUSE_UID_EXTRA)) {
                causeInfoUid = intent.getStringExtra(UPDATE_CAUSE_UID_EXTRA);
            }
        }

        // A missing uid means there is nothing to edit, so the screen leaves through
        // onBackPressed. Otherwise it requests the cause, and the form stays unfilled until the
        // reply comes.
        if (StringUtils.isBlank(causeInfoUid)) {
            onBackPressed();
        } else {
            editMyCauses(causeInfoUid);
        }
    }

    /**
     * Builds a full-cause request from the client uid and the cause uid. It shows the wait dialog
     * only when the request serialises; null JSON is treated as no connection and shows a toast
     * instead.
     */
    private void editMyCauses(String causeUid) {
        CauseRequestModel request = new CauseRequestModel();
        request.Uid = mClient.getClientUid();
        request.PromoUid = causeUid;

        String json = GsonHelper.toJson(new BaseRequest.GetFullCause(request));
        if (json != null) {
            dialog = DialogUtils.showWaitDialog(this, R.string.wait);
            send(json);
        } else {
            Toast.makeText(this, R.string.reconnect_not_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies a loaded cause into the form fields. Setting the phone number fires the number
     * watcher, so a value starting with '+' is split into the code and local-number views.
     */
    private void fillCauseInfo(CreatePromoRequestModel causeInfo) {
        etName.setText(causeInfo.Name);
        etAddress.setText(causeInfo.Address);
        etCity.setText(causeInfo.City);
        // Picks the state spinner entry whose text equals the cause's state, ignoring case. If
        // nothing matches, the spinner keeps its current selection.
        for (int i = 0; i < spState.getCount(); i++) {
            if (StringUtils.equalsIgnoreCase((CharSequence) spState.getItemAtPosition(i), causeInfo.State)) {
                spState.setSelection(i);
                break;
            }
        }
        etZip.setText(causeInfo.Zip);

        mEditCountryCode.setText(causeInfo.Country);

        // The stored type is one-based against the spinner position. For example, Type 1 selects
        // the first entry.
        spType.setSelection(causeInfo.Type - 1);

        etAdministratorEmail.setText(causeInfo.AdminEmail);
        etUrl.setText(causeInfo.WebSite);
        etVideoUrl.setText(causeInfo.VideoURL);
        etThanksVideoUrl.setText(causeInfo.ThankVideoURL);

        mEditMyNumber.setText(causeInfo.PhoneNumber);

        etTotal.setText(String.valueOf(causeInfo.Total));
        etDescription.setText(causeInfo.Details);

        // Only non-blank images are applied, so empty slots stay empty and updatePromo will not
        // send them.
        if (StringUtils.isNotBlank(causeInfo.Image1)) {
            setPhotoPromo1(causeInfo.Image1);
        }
        if (StringUtils.isNotBlank(causeInfo.Image2)) {
            setPhotoPromo2(causeInfo.Image2);
        }
        if (StringUtils.isNotBlank(causeInfo.Image3)) {
            setPhotoPromo3(causeInfo.Image3);
        }

    }


    /**
     * Splits a leading country code off a full number. It first asks Utils.getIndexCode for the
     * index; on -1 it scans the codes in array order and takes the first one the text starts with.
     * It then moves the code into its own view and writes the rest back to the number field. That
     * setText fires the watcher again, but once a code that includes the leading '+' is removed
     * the remainder no longer starts with '+', so the nested call does nothing.
     */
    private void setMyCode(String phoneCode) {
        int indexCode = Utils.getIndexCode(phoneCode);
        if (indexCode == -1) {
            for (int i = 0; i < countryPhoneCode.length; i++) {
                if (phoneCode.startsWith(countryPhoneCode[i])) {
                    currentMyCode = i;
                    mEditMyCode.setText(countryPhoneCode[currentMyCode]);
                    String drawableName = "flag_" + countryIso[currentMyCode].toLowerCase();
                    mImgMyFlag.setImageResource(getResId(drawableName));
                    mEditMyNumber.setText(phoneCode.replace(countryPhoneCode[currentMyCode], ""));
                    break;
                }
            }
        } else {
            currentMyCode = indexCode;
            mEditMyCode.setText(countryPhoneCode[currentMyCode]);
            String drawableName = "flag_" + countryIso[currentMyCode].toLowerCase();
            mImgMyFlag.setImageResource(getResId(drawableName));
            mEditMyNumber.setText(phoneCode.replace(countryPhoneCode[currentMyCode], ""));
        }
    }

    /**
     * Shows the phone-code list with the current code checked. A pick updates the index, code text
     * and flag, then closes the dialog; the local number is left as it is.
     */
    protected void phoneCodeClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setSingleChoiceItems(countryCodeAdapter, currentMyCode,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        currentMyCode = i;
                        mEditMyCode.setText(countryPhoneCode[i]);
                        String drawableName = "flag_" + countryIso[i].toLowerCase();
                        mImgMyFlag.setImageResource(getResId(drawableName));
                        dialogInterface.dismiss();
                    }
                });

        builder.show();
    }

    /**
     * Reports whether any installed activity answers the image-capture intent with the default
     * category. An empty match list means no camera app.
     */
    private boolean isCameraAvailable() {

        final PackageManager packageManager = getPackageManager();
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);

        return list.size() > 0;
    }

    /**
     * Same single-choice pattern as the phone-code picker, but it sets the country index, ISO
     * code, country name and country flag.
     */
    protected void phoneCountryCodeClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setSingleChoiceItems(countryAdapter, currentMyCountryCode,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        currentMyCountryCode = i;
                        mEditCountryCode.setText(countryIso[i]);
                        mEditCountryName.setText(countryNameCode[i]);
                        String drawableName = "flag_" + countryIso[i].toLowerCase();
                        mImgCountryFlag.setImageResource(getResId(drawableName));
                        dialogInterface.dismiss();
                    }
                });

        builder.show();
    }

    /**
     * Looks up a drawable id by field name through reflection on R.drawable. Any lookup failure,
     * such as an ISO code with no matching flag, is swallowed and returns -1.
     */
    private int getResId(String drawableName) {

        int resId = -1;
        try {
            Class clazz = R.drawable.class;
            Field field = clazz.getField(drawableName);
            resId = field.getInt(null);
        } catch (Exception e) {
        }

        return resId;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnPhotoPromo1:
                // A filled slot opens a preview with a change button. An empty slot goes straight
                // to picking, but only when a camera app exists; otherwise an info dialog is
                // shown.
                if (StringUtils.isNotBlank(photoPromo1)) {
                    showPhotoDialog(getString(R.string.photo_), photoPromo1, GET_FOR_PHOTO_1_PROMO_REQUEST_CODE);
                } else {
                    if (isCameraAvailable()) openGetPhotoDialog(GET_FOR_PHOTO_1_PROMO_REQUEST_CODE);
                    else showInfoDialog(R.string.camera_unavailable);
                }
                break;
            case R.id.btnPhotoPromo2:
                if (StringUtils.isNotBlank(photoPromo2)) {
                    showPhotoDialog(getString(R.string.photo_), photoPromo2, GET_FOR_PHOTO_2_PROMO_REQUEST_CODE);
                } else {
                    if (isCameraAvailable()) openGetPhotoDialog(GET_FOR_PHOTO_2_PROMO_REQUEST_CODE);
                    else showInfoDialog(R.string.camera_unavailable);
                }
                break;
            case R.id.btnPhotoPromo3:
                if (StringUtils.isNotBlank(photoPromo3)) {
                    showPhotoDialog(getString(R.string.photo_), photoPromo3, GET_FOR_PHOTO_3_PROMO_REQUEST_CODE);
                } else {
                    if (isCameraAvailable()) openGetPhotoDialog(GET_FOR_PHOTO_3_PROMO_REQUEST_CODE);
                    else showInfoDialog(R.string.camera_unavailable);
                }
                break;
            case R.id.txtPolice:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms_condition_link)));
                startActivity(browserIntent);
                break;
            case R.id.update_button:
                updatePromo();
                break;
            case R.id.stop_button:
                stopPromo();
                break;
            // Marks the hand-over to the main menu in the shared flag before starting it and
            // finishing this screen.
            case R.id.absBtnMainMenu:
                isDoNotDestroyService = true;
                Intent intent = new Intent(this, MainMenuActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.btnShareFb:
                shareFbPost(getString(R.string.quarter_back_link_live));
                break;
        }
    }

    /**
     * Sends a request that flips the loaded cause's publish state: a published cause is sent
     * false, an unpublished one true. mCauseInfo is not changed here, so receive can still tell
     * which way the toggle went.
     */
    private void stopPromo() {
        if (mCauseInfo == null) {
            // The cause did not load, so there is nothing to stop or start.
            showInfoDialog(R.string.msg_services_connection_error);
            return;
        }
        CauseRequestModel request = new CauseRequestModel();
        request.Uid = mClient.getClientUid();
        request.PromoUid = mCauseInfo.Uid;
        request.isPublish = !mCauseInfo.IsPublish;

        String requestModelJson = GsonHelper.toJson(new BaseRequest.StopPromoRequest(request));

        if (requestModelJson != null) {
            send(requestModelJson);
            dialog = DialogUtils.showWaitDialog(this, R.string.wait);
        } else {
            Toast.makeText(this, R.string.reconnect_not_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a stored base64 photo in a dialog with a custom blue title.
     */
    private void showPhotoDialog(String title, String photo, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextView titleView = new TextView(this);
        titleView.setBackgroundColor(getResources().getColor(R.color.blue_line));
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setText(title);
        // Converts 20 dp to pixels for the title padding. On a screen with density 2.0 this gives
        // 40 px on each side.
        int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        titleView.setPadding(dp, dp, dp, dp);
        builder.setCustomTitle(titleView);

        ImageView image = new ImageView(this);

        byte[] decodedString = Base64.decode(photo, Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        image.setImageBitmap(decodedByte);

        builder.setView(image);
        // Change reopens the picker with the same request code, so the new image replaces this
        // slot.
        builder.setPositiveButton(getString(R.string.change), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openGetPhotoDialog(requestCode);
            }
        });
        builder.setNegativeButton(getString(R.string.btn_cancel), null);
        builder.show();
    }


    /**
     * Checks the form in a fixed order and toasts only the first failure. It then builds the full
     * update request from the views and the loaded cause's uid. Nothing is sent until every check
     * passes and mCauseInfo is loaded.
     */
    private void updatePromo() {

        if (StringUtils.isBlank(etName.getText())) {
            Toast.makeText(this, R.string.promo_name_error, Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isBlank(etAddress.getText())) {
            Toast.makeText(this, R.string.error_createpromo_lbl_address, Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isBlank(etCity.getText())) {
            Toast.makeText(this, R.string.error_createpromo_lbl_city, Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isBlank((CharSequence) spState.getSelectedItem())) {
            Toast.makeText(this, R.string.error_createpromo_lbl_state, Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isBlank(etZip.getText())) {
            Toast.makeText(this, R.string.error_createpromo_lbl_zip, Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isBlank(mEditCountryCode.getText())) {
            Toast.makeText(this, R.string.error_createpromo_lbl_country, Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isBlank(etAdministratorEmail.getText())) {
            Toast.makeText(this, R.string.error_createpromo_lbl_admin_email, Toast.LENGTH_SHORT).show();
        } else if (!isEmailValid(etAdministratorEmail.getText().toString())) {
            Toast.makeText(this, R.string.register_error_emailinvalid, Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isBlank(mEditMyCode.getText()) || StringUtils.isBlank(mEditMyNumber.getText())) {
            Toast.makeText(this, R.string.error_createpromo_lbl_phone, Toast.LENGTH_SHORT).show();
        } else if (!StringUtils.isNotBlank(photoPromo1)
                && !StringUtils.isNotBlank(photoPromo2)
                && !StringUtils.isNotBlank(photoPromo3)) {
            Toast.makeText(this, R.string.error_createpromo_lbl_photo, Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isBlank(etTotal.getText()) || !NumberUtils.isParsable(etTotal.getText().toString())) {
            Toast.makeText(this, R.string.error_createpromo_lbl_sumneeded, Toast.LENGTH_SHORT).show();
        } else if (!isAlreadyCreated && !cbPolice.isChecked()) {
            Toast.makeText(this, R.string.error_create_cause_age, Toast.LENGTH_SHORT).show();
        } else if (mCauseInfo == null) {
            // The cause did not load, so there is nothing to update.
            showInfoDialog(R.string.msg_services_connection_error);
        } else {

            CreatePromoRequestModel requestModel = new CreatePromoRequestModel();

            requestModel.Uid = mClient.getClientUid();
            requestModel.PromoUid = mCauseInfo.Uid;
            requestModel.Name = etName.getText().toString();
            requestModel.Address = etAddress.getText().toString();
            requestModel.City = etCity.getText().toString();
            requestModel.State = (String) spState.getSelectedItem();
            requestModel.Zip = etZip.getText().toString();
            requestModel.Country = mEditCountryCode.getText().toString();

            // The first type entry is sent as no type. Any other position p is sent as p + 1; for
            // example, position 2 becomes Type 3.
            if (spType.getSelectedItemPosition() == 0) {
                requestModel.Type = null;
            } else {
                requestModel.Type = spType.getSelectedItemPosition() + 1;
            }

            requestModel.AdminEmail = etAdministratorEmail.getText().toString();
            requestModel.Details = etDescription.getText().toString();
            requestModel.WebSite = etUrl.getText().toString();
            requestModel.VideoURL = etVideoUrl.getText().toString();
            requestModel.ThankVideoURL = etThanksVideoUrl.getText().toString();

            // The phone is sent as code plus local number joined with no separator. For example,
            // "+44" and "123456" become "+44123456".
            requestModel.PhoneNumber = mEditMyCode.getText().toString() + mEditMyNumber.getText().toString();

            // Blank slots leave their image field unset in the new request model.
            if (StringUtils.isNotBlank(photoPromo1)) requestModel.Image1 = photoPromo1;
            if (StringUtils.isNotBlank(photoPromo2)) requestModel.Image2 = photoPromo2;
            if (StringUtils.isNotBlank(photoPromo3)) requestModel.Image3 = photoPromo3;

            // The text was checked above to be a number Float.valueOf reads.
            requestModel.Total = Float.valueOf(etTotal.getText().toString());

            // Both dates are set to the current time when the request is built.
            requestModel.DateStart = new Date();
            requestModel.DateEnd = new Date();

            // Serialises the update request. A null result is treated as no connection and shows a
            // toast; otherwise the request is sent and the wait dialog shown until receive
            // dismisses it.
            String requestModelJson = GsonHelper.toJson(new BaseRequest.UpdatePromoRequest(requestModel));

            if (requestModelJson != null) {
                send(requestModelJson);
                dialog = DialogUtils.showWaitDialog(this, R.string.wait);
            } else {
                Toast.makeText(this, R.string.reconnect_not_connection, Toast.LENGTH_SHORT).show();
            }
        }

    }

    private boolean isEmailValid(String email) {
        return email.contains("@") && email.length() > 5;
    }

    /**
     * When Utils reports a camera, offers a two-item list where position 0 takes a photo and
     * position 1 opens the gallery; any other position throws. Without a camera it goes straight
     * to the gallery.
     */
    private void openGetPhotoDialog(final int requestCode) {
        if (Utils.isCameraAvailable(this)) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.take_photo_method));
            showListDialog("", adapter, new OnItemClickDialogListener() {
                @Override
                public void onItemClick(BaseAdapter adapter, int position, long id, Object item) {
                    switch (position) {
                        case 0:
                            getPhotoFromCamera(requestCode);
                            break;
                        case 1:
                            getPhotoFromGallery(requestCode);
                            break;
                        default:
                            throw new RuntimeException();
                    }
                }
            });
        } else {
            getPhotoFromGallery(requestCode);
        }
    }

    /**
     * Asks any app that can return image content for one image. The result comes back to
     * onActivityResult under the slot's request code.
     */
    private void getPhotoFromGallery(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, requestCode);
    }

    /**
     * Tells the camera app to write its capture to a file named photo in the external storage
     * root. The path is kept in mTempFileName so the result handler can load it later. Any failure
     * is logged, and then no activity is started.
     */
    private void getPhotoFromCamera(int requestCode) {
        try {
            File tempFile = new File(Environment.getExternalStorageDirectory(), "photo");
            mTempFileName = tempFile.getAbsolutePath();
            Uri uri = Uri.fromFile(tempFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, 0);
            startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Logger.e(TAG, "getPhotoFromCamera", e);
        }
    }

    /**
     * Only successful results are handled. When the result carries a camera_data path, the image
     * is loaded right away and put into the slot; any other result, including null data, goes to
     * DownloadBitmapTask on a background thread.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("camera_data")) {
                String absolutePath = data.getStringExtra("camera_data");
                String base64 = Utils.loadPhotoFromSD(this, absolutePath, mErrorRunnable);
                // A blank load result leaves the slot unchanged. Utils.loadPhotoFromSD is given
                // mErrorRunnable to report its failures.
                if (StringUtils.isNotBlank(base64)) {
                    switch (requestCode) {
                        case GET_FOR_PHOTO_1_PROMO_REQUEST_CODE:
                            setPhotoPromo1(base64);
                            break;
                        case GET_FOR_PHOTO_2_PROMO_REQUEST_CODE:
                            setPhotoPromo2(base64);
                            break;
                        case GET_FOR_PHOTO_3_PROMO_REQUEST_CODE:
                            setPhotoPromo3(base64);
                            break;
                    }
                }
            } else {
                new DownloadBitmapTask(requestCode).execute(data);
            }

        }
    }


    /**
     * Each setter stores the base64 string first and then decodes it into its button, so the slot
     * counts as filled even if the image cannot be decoded.
     */
    private void setPhotoPromo1(String base64Image) {
        photoPromo1 = base64Image;
        setPhotoFromString(btnPhotoPromo1, base64Image);
    }

    private void setPhotoPromo2(String base64Image) {
        photoPromo2 = base64Image;
        setPhotoFromString(btnPhotoPromo2, base64Image);
    }

    private void setPhotoPromo3(String base64Image) {
        photoPromo3 = base64Image;
        setPhotoFromString(btnPhotoPromo3, base64Image);
    }

    /**
     * Decodes base64 text into a bitmap for the given button. If BitmapFactory cannot decode the
     * bytes it returns null, and the button keeps its old image.
     */
    private void setPhotoFromString(ImageButton image, String base64Image) {
        byte[] decodedString = Base64.decode(base64Image, Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        if (decodedByte != null && image != null) {
            image.setImageBitmap(decodedByte);
        }
    }

    /**
     * The request code selects photo slot 1-3 once loading finishes.
     */
    private class DownloadBitmapTask extends AsyncTask<Intent, Void, String> {
        /**
         * The photo slot, 1 to 3, that the loaded image goes to.
         */
        int requestCode;

        public DownloadBitmapTask(int requestCode) {
            this.requestCode = requestCode;
        }

        /**
         * Resolves the picked image to a file path and loads it as base64, falling back in this
         * order: Utils.getPath on the returned uri, then the uri's own path. When there is no uri,
         * or no data at all, it reads the camera's temp file instead.
         */
        @Override
        protected String doInBackground(Intent... datas) {
            Intent data = datas[0];
            String base64Image = null;
            if (data != null) {
                Uri selectedImageUri = data.getData();
                if (selectedImageUri != null) {
                    String selectedImagePath = Utils.getPath(UpdateCauseActivity.this, selectedImageUri);
                    if (selectedImagePath == null) {
                        selectedImagePath = selectedImageUri.getPath();
                    }
                    if (StringUtils.isNotBlank(selectedImagePath)) {
                        base64Image = Utils.loadPhotoFromSD(UpdateCauseActivity.this, selectedImagePath, mErrorRunnable);
                    }
                } else {
                    base64Image = Utils.loadPhotoFromSD(UpdateCauseActivity.this, mTempFileName, mErrorRunnable);
                }
            } else {
                base64Image = Utils.loadPhotoFromSD(UpdateCauseActivity.this, mTempFileName, mErrorRunnable);
            }

            return base64Image;
        }

        /**
         * AsyncTask runs this on the main thread, so it may update the buttons. A null result
         * leaves every slot as it was.
         */
        @Override
        protected void onPostExecute(String base64Image) {
            if (base64Image != null) {
                switch (requestCode) {
                    case GET_FOR_PHOTO_1_PROMO_REQUEST_CODE:
                        setPhotoPromo1(base64Image);
                        break;
                    case GET_FOR_PHOTO_2_PROMO_REQUEST_CODE:
                        setPhotoPromo2(base64Image);
                        break;
                    case GET_FOR_PHOTO_3_PROMO_REQUEST_CODE:
                        setPhotoPromo3(base64Image);
                        break;
                }
            }
        }
    }

    /**
     * Shows a long toast that the file could not be loaded. It is handed to Utils.loadPhotoFromSD
     * as its error callback.
     */
    private Runnable mErrorRunnable = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(getBaseContext(), R.string.promo_get_file_error, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Clears the shared flag and removes the receiver from every action it was registered for,
     * before the base class tears down.
     */
    @Override
    public void onDestroy() {
        isDoNotDestroyService = false;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        super.onDestroy();
    }

    /**
     * Dismisses the wait dialog, reads only the method id from the JSON, and then parses the
     * message again as the reply type for that method. The three handled ids are update, stop and
     * full cause; any other id is ignored.
     */
    @Override
    protected void receive(String message) {
        if (dialog != null) dialog.dismiss();
        BaseResponse baseResponse = GsonHelper.fromJson(message, BaseResponse.class);
        if (baseResponse.MethodId == Methods.UpdateCause.getId()) {
            BaseResponse.OkResponse getResponse = GsonHelper.fromJson(message, BaseResponse.OkResponse.class);
            // A reply that cannot be parsed is reported as a service error when the device is
            // online and as a connection error when it is offline.
            if (getResponse == null) {
                if (isOnline()) {
                    showInfoDialog(R.string.msg_services_connection_error);
                } else {
                    showInfoDialog(R.string.msg_connection_error);
                }
            } else {
                // Success needs status Ok and a non-null Context. A true Context shows the success
                // message and leaves the screen when it is dismissed, and a false Context shows a
                // generic update error.
                if (getResponse.Status == ResponseStatusEnum.Ok.getId() && getResponse.Context != null) {
                    if (getResponse.Context) {
                        showInfoDialog(R.string.update_promo_success, new Runnable() {
                            @Override
                            public void run() {
                                onBackPressed();
                            }
                        });
                    } else {
                        String msg = getString(R.string.createpromo_error);
                        showInfoDialog(StringUtils.defaultString(msg));
                    }
                } else {
                    // Any other status shows the server's message inside the error_response
                    // string.
                    String msg = getString(R.string.error_response, getResponse.Message);
                    showInfoDialog(StringUtils.defaultString(msg));
                }
            }
        } else if (baseResponse.MethodId == Methods.StopCause.getId()) {
            BaseResponse.OkResponse getResponse = GsonHelper.fromJson(message, BaseResponse.OkResponse.class);

            if (getResponse == null) {
                if (isOnline()) {
                    showInfoDialog(R.string.msg_services_connection_error);
                } else {
                    showInfoDialog(R.string.msg_connection_error);
                }
            } else {
                // On Ok with Context true, the screen leaves after the message is dismissed. On Ok
                // with Context false, no dialog is shown.
                if (getResponse.Status == ResponseStatusEnum.Ok.getId() && getResponse.Context != null) {
                    if (getResponse.Context) {
                        // The message follows the publication loaded before the toggle: a
                        // published cause was stopped, an unpublished one started.
                        if (mCauseInfo.IsPublish) {
                            showInfoDialog(R.string.stop_promo_success, new Runnable() {
                                @Override
                                public void run() {
                                    onBackPressed();
                                }
                            });
                        } else {
                            showInfoDialog(R.string.start_promo_success, new Runnable() {
                                @Override
                                public void run() {
                                    onBackPressed();
                                }
                            });
                        }
                    }
                } else {
                    String msg = getString(R.string.error_response, getResponse.Message);
                    showInfoDialog(StringUtils.defaultString(msg));
                }
            }
        } else if (baseResponse.MethodId == Methods.GetFullCause.getId()) {
            BaseResponse.GetFullCausesResponse resResponse = GsonHelper.fromJson(
                    message, BaseResponse.GetFullCausesResponse.class);

            // Dismisses the dialog again; the same call already ran at the top of receive.
            if (dialog != null) {
                dialog.dismiss();
            }

            if (resResponse == null) {
                if (isOnline()) {
                    showInfoDialog(R.string.msg_services_connection_error);
                } else {
                    showInfoDialog(R.string.msg_connection_error);
                }
            } else {
                // A successful reply stores the cause, which enables update and stop, and then
                // fills the form.
                if (resResponse.Status == ResponseStatusEnum.Ok.getId() && resResponse.Context != null) {
                    mCauseInfo = resResponse.Context;

                    if (mCauseInfo.IsPublish) {
                        if (mCauseInfo.StatusModeration == PublishStatusEnum.Accepted.getId()) {
                        }
                    } else {
                        // For an unpublished cause whose moderation status is anything other than
                        // OnVerification, the stop button is relabelled to start.
                        if (mCauseInfo.StatusModeration != PublishStatusEnum.OnVerification.getId()) {
                            btnCauseStop.setText(R.string.btn_text_start);
                        }
                    }

                    fillCauseInfo(mCauseInfo);
                } else {
                    // Unlike the other two replies, a failed full-cause reply is shown as a long
                    // toast rather than a dialog.
                    String msg = getString(R.string.error_response, resResponse.Message);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * On platforms older than Eclair, the first back-key press clears the shared flag and leaves
     * through onBackPressed, which then sets it again. The menu key opens the main menu and
     * consumes the event. Every other key goes to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR)
                && (keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            isDoNotDestroyService = false;
            onBackPressed();

        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            isDoNotDestroyService = true;
            Intent intent = new Intent(this, MainMenuActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Back always opens the main screen and finishes this one, instead of returning to whichever
     * screen opened it. It sets the shared flag first; onDestroy clears it again as this screen is
     * torn down.
     */
    @Override
    public void onBackPressed() {
        isDoNotDestroyService = true;

        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }

}
