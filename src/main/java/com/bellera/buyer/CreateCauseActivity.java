/*
 * Lets a user fill in and submit a new cause: name, address, state, zip, country, admin email,
 * phone, an amount and up to three photos. onCreate binds the views, fills the spinners, picks
 * "us" as the default country and registers one receiver for the check and create broadcast
 * actions. onStart sends a check request, and a true reply hides the terms block and drops the
 * checkbox rule. Photo buttons start a camera or gallery activity. Each result is turned into
 * base64 and kept in the slot chosen by the request code. createPromo validates the form, sends a
 * JSON request, shows a wait dialog, and receive handles the reply.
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
import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.utils.DialogUtils;
import com.bellera.utils.Logger;
import com.bellera.utils.Utils;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.request.models.CreatePromoRequestModel;
import com.bellera.websocket.request.models.UidRequestModel;
import com.bellera.websocket.response.BaseResponse;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * onClick picks its action by view id: the three photo buttons, the create button, the main menu
 * button, the share button and the terms link.
 */
public class CreateCauseActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = CreateCauseActivity.class.getSimpleName();

	/**
	 * Static, so it outlives the instance. It is set to true when leaving for the main menu or
	 * MainActivity, to false in onDestroy and in the old-platform back path, and it can be
	 * overridden by a launch extra.
	 */
	public static boolean isDoNotDestroyService = false;
	
	/**
	 * These codes are passed to startActivityForResult, and onActivityResult and
	 * DownloadBitmapTask map them back to photo slots 1, 2 and 3.
	 */
	private static final int GET_FOR_PHOTO_1_PROMO_REQUEST_CODE = 1;
	private static final int GET_FOR_PHOTO_2_PROMO_REQUEST_CODE = 2;
	private static final int GET_FOR_PHOTO_3_PROMO_REQUEST_CODE = 3;
	
	private ImageButton btnPhotoPromo1;
	private ImageButton btnPhotoPromo2;
	private ImageButton btnPhotoPromo3;
	
	private TextView lblPhotoPromoOk1;
	private TextView lblPhotoPromoOk2;
	private TextView lblPhotoPromoOk3;
	
	private EditText etName;
	private EditText etAddress;
	private EditText etCity;
	private EditText etZip;
	private EditText etTotal;
	private EditText etUrl;
	private EditText etDescription;
	private EditText etAdministratorEmail;
	private EditText etVideoUrl;
	private EditText etThanksVideoUrl;
	private Spinner spType;
	private Spinner spState;
	private CheckBox cbPolice;
	private EditText mEditMyNumber;
	private View vTerms;
	private View btnMyCode;
	private View btnCountryCode;
	private TextView mEditMyCode;
	private TextView mEditCountryName;
	private TextView mEditCountryCode;
	private ImageView mImgMyFlag;
	private ImageView mImgCountryFlag;
	
	/**
	 * Base64 of the chosen image for each slot. A non-blank value makes the slot's button preview
	 * the photo instead of picking one, and createPromo needs at least one.
	 */
	private String photoPromo1;
	private String photoPromo2;
	private String photoPromo3;

	/**
	 * Path of the file the camera is asked to write into, read back by DownloadBitmapTask when the
	 * result intent carries no data Uri.
	 */
	private String mTempFileName;
	/**
	 * Wait dialog shown after a create request is sent. receive dismisses it on any incoming
	 * message.
	 */
	private ProgressDialog dialog;

	private LinearLayout mLinear;
	
	private Client mClient;
	
	protected NotificationManager notifyMng;
	
	/**
	 * Set only by a true CheckPromoCreation reply. While true, createPromo skips the terms
	 * checkbox check.
	 */
	private boolean isAlreadyCreated;
	
	/**
	 * Index into the parallel country arrays for the phone prefix. -1 means nothing chosen, and
	 * the picker dialog then shows no checked row.
	 */
	private int currentMyCode = -1;
	private CountryCodeAdapter countryCodeAdapter;
	
	/**
	 * Index into the parallel country arrays for the cause's country. It stays -1 if "us" is
	 * missing from country_iso.
	 */
	private int currentMyCountryCode = -1;
	private CountryCodeAdapter countryAdapter;
	
	/**
	 * These three arrays are read with one shared index, so the resource arrays must have the same
	 * length and order.
	 */
	private String[] countryIso;
	private String[] countryNameCode;
	private String[] countryPhoneCode;
	private static final String DEFAULT_COUNTRY = "us";
	
	private final IntentFilter intentFilterCheck = new IntentFilter(Values.CHECK_PROMO_CREATION_BROADCAST_ACTION);
	private final IntentFilter intentFilterCreate = new IntentFilter(Values.CREATEPROMO_BROADCAST_ACTION);
	
	/**
	 * Passes the broadcast's EXTRA string to receive. Any exception thrown while parsing or
	 * handling it is logged, so it does not reach the framework.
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
		setContentView(R.layout.ac_create_promo_new);

		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	    mActionBar.setCustomView(R.layout.action_bar_main);
		
		mClient = MyApp.getInstance().getClient();
		
		countryAdapter = new CountryCodeAdapter(CreateCauseActivity.this,false);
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
		
		ArrayAdapter<CharSequence> adapterTypes = ArrayAdapter.createFromResource(this,
		        R.array.causes_types, android.R.layout.simple_spinner_item);
		ArrayAdapter<CharSequence> adapterStates= ArrayAdapter.createFromResource(this,
		        R.array.usa_states, android.R.layout.simple_spinner_item);
		
		adapterTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapterStates.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spType.setAdapter(adapterTypes);
		spState.setAdapter(adapterStates);
		
		// The state spinner defaults to index 4 only when the list has more than four entries.
		// Otherwise it keeps the spinner's own default.
		if(adapterTypes.getCount() > 0){
			spType.setSelection(0);
		}
		if(adapterStates.getCount() > 4){
			spState.setSelection(4);
		}
		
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
		mEditMyCode=(TextView) findViewById(R.id.editMyCode);
		mEditMyNumber=(EditText) findViewById(R.id.editMyNumber);
		countryCodeAdapter = new CountryCodeAdapter(CreateCauseActivity.this);
		btnMyCode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				phoneCodeClick();
			}
		});
		mImgMyFlag =(ImageView)findViewById(R.id.imgMyFlag);
		etAdministratorEmail=(EditText) findViewById(R.id.etAdministratorEmail);
		mEditCountryName=(TextView) findViewById(R.id.editCountryName);
		mEditCountryCode=(TextView) findViewById(R.id.editCountryCode);
		btnCountryCode = findViewById(R.id.btnCountryCode);
		
		mImgCountryFlag =(ImageView)findViewById(R.id.imgCountryFlag);
		
		// Finds the first ISO code equal to "us", ignoring case. It fills the country code, name
		// and flag, whose drawable name is "flag_" plus the lowercase code, for example "flag_us".
		for(int i=0;i<countryIso.length;i++){
			if(StringUtils.equalsIgnoreCase(countryIso[i], DEFAULT_COUNTRY)){
				currentMyCountryCode=i;
				
				mEditCountryCode.setText(countryIso[i]);
				mEditCountryName.setText(countryNameCode[i]);
				String drawableName = "flag_"+countryIso[i].toLowerCase();
				mImgCountryFlag.setImageResource(getResId(drawableName));
				break;
			}
		}
		
		
		
		// When the number field holds more than one character and starts with '+', setMyCode
		// splits off the prefix. setMyCode writes the stripped number back into this field, which
		// fires this watcher again with the new text.
		mEditMyNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				String text = s.toString();
				if (text.length() > 1) {

					if (text.charAt(0) == '+') {
						setMyCode(text);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		
		// If the client's stored code plus number is not blank, it goes into the number field,
		// where the watcher may split it. Otherwise the phone prefix falls back to the default
		// country's index.
		if (StringUtils.isNotBlank(mClient.getMyPhoneCode()
				+ mClient.getMyPhoneNumber())) {
			mEditMyNumber.setText(mClient.getMyPhoneCode()
					+ mClient.getMyPhoneNumber());
		} else {
			currentMyCode=currentMyCountryCode;
			mEditMyCode.setText(countryPhoneCode[currentMyCode]);
			String drawableName = "flag_" + countryIso[currentMyCode].toLowerCase();
			mImgMyFlag.setImageResource(getResId(drawableName));
		}
		
		mLinear = (LinearLayout) findViewById(R.id.root_layout);
		// Applies the activity's typeface to the whole view tree under the root layout.
		applyTypeface(getParentView(mLinear), getTypeface(this));
		
		// The same receiver is registered under two filters. The single unregisterReceiver call in
		// onDestroy removes both registrations.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterCreate);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterCheck);
		
		Intent intent = getIntent();
		// The launch extra, when present, overrides whatever value the static flag held before.
		if(intent != null && intent.hasExtra(Values.DO_NOT_DESTOY_SERVICE_ACTION)){
			isDoNotDestroyService = intent.getBooleanExtra(Values.DO_NOT_DESTOY_SERVICE_ACTION, false);
		}
	}
	
	/**
	 * Finds the phone prefix at the start of text. It tries Utils.getIndexCode first and otherwise
	 * uses the first countryPhoneCode entry that text starts with, so array order decides between
	 * overlapping codes. For example, with an entry "+1", "+15551234" gives prefix "+1" and number
	 * "5551234". replace removes every occurrence of the code, not only the leading one. If
	 * nothing matches, nothing changes.
	 */
	private void setMyCode(String text) {
		int index = Utils.getIndexCode(text);
		if (index == -1) {

			for (int i = 0; i < countryPhoneCode.length; i++) {
				if (text.startsWith(countryPhoneCode[i])) {
					currentMyCode = i;
					mEditMyCode.setText(countryPhoneCode[currentMyCode]);
					String drawableName = "flag_"
							+ countryIso[currentMyCode].toLowerCase();
					mImgMyFlag.setImageResource(getResId(drawableName));
					mEditMyNumber.setText(text.replace(
							countryPhoneCode[currentMyCode], ""));
					return;
				}
			}

		} else {
			currentMyCode = index;
			mEditMyCode.setText(countryPhoneCode[currentMyCode]);
			String drawableName = "flag_"
					+ countryIso[currentMyCode].toLowerCase();
			mImgMyFlag.setImageResource(getResId(drawableName));
			mEditMyNumber.setText(text.replace(countryPhoneCode[currentMyCode],
					""));
		}
	}
	
	
	/**
	 * Single-choice picker for the phone prefix, pre-checked at currentMyCode. A pick updates the
	 * index, label and flag and leaves the number text unchanged.
	 */
	protected void phoneCodeClick() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setSingleChoiceItems(countryCodeAdapter, currentMyCode,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						currentMyCode = which;
						mEditMyCode.setText(countryPhoneCode[currentMyCode]);
						String drawableName = "flag_"
								+ countryIso[currentMyCode].toLowerCase();
						mImgMyFlag.setImageResource(getResId(drawableName));
						dialog.dismiss();
					}
				});

		builder.show();
	}
	
	/**
	 * True when at least one installed activity can handle an image-capture intent.
	 */
	private boolean isCameraAvailable() {
		
		PackageManager packageManager = getPackageManager();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		List<ResolveInfo> list =
		packageManager.queryIntentActivities(intent,
		PackageManager.MATCH_DEFAULT_ONLY);
		
		return list.size() > 0;
		
	}
	
	/**
	 * Same picker pattern as phoneCodeClick, but it updates the cause's country code, name and
	 * flag through currentMyCountryCode.
	 */
	protected void phoneCountryCodeClick() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setSingleChoiceItems(countryAdapter, currentMyCountryCode,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						currentMyCountryCode = which;
						mEditCountryCode.setText(countryIso[currentMyCountryCode]);
						mEditCountryName.setText(countryNameCode[currentMyCountryCode]);
						String drawableName = "flag_"
								+ countryIso[currentMyCountryCode].toLowerCase();
						mImgCountryFlag.setImageResource(getResId(drawableName));
						dialog.dismiss();
					}
				});

		builder.show();
		
	}
	
	/**
	 * Looks up R.drawable's static field by name through reflection and returns its id, for
	 * example the id of "flag_us". It returns -1 if no such field exists or the lookup fails.
	 */
	private int getResId(String drawableName) {

		try {
			Class<R.drawable> res = R.drawable.class;
			Field field = res.getField(drawableName);
			int drawableId = field.getInt(null);
			return drawableId;
		} catch (Exception e) {
		}
		return -1;
	}
	
	/**
	 * Asks the server on every start whether this client already has a creation. The answer comes
	 * back through receive's CheckPromoCreation branch. Nothing is sent if serialization returns
	 * null.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		UidRequestModel model = new UidRequestModel();
		model.Uid=mClient.getClientUid();
		
		String request = GsonHelper.toJson(new BaseRequest.CheckPromoCreation(model));
		
		if(request!=null)send(request);
		
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// A filled slot opens a preview with a Change option. An empty slot opens the picker if a
		// camera app exists and otherwise shows an info dialog. Slots 2 and 3 follow the same
		// pattern.
		case R.id.btnPhotoPromo1: {
			if (StringUtils.isNotBlank(photoPromo1)) {
				showPhotoDialog(getString(R.string.photo_), photoPromo1,
						GET_FOR_PHOTO_1_PROMO_REQUEST_CODE);
			} else {
				if(isCameraAvailable()){
					openGetPhotoDialog(GET_FOR_PHOTO_1_PROMO_REQUEST_CODE);
				}else{
					showInfoDialog(R.string.camera_unavailable);
				}
			}
			break;
		}
		case R.id.btnPhotoPromo2: {
			if (StringUtils.isNotBlank(photoPromo2)) {
				showPhotoDialog(getString(R.string.photo_), photoPromo2,
						GET_FOR_PHOTO_2_PROMO_REQUEST_CODE);
			} else {
				if(isCameraAvailable()){
					openGetPhotoDialog(GET_FOR_PHOTO_2_PROMO_REQUEST_CODE);
				}else{
					showInfoDialog(R.string.camera_unavailable);
				}
			}
			break;
		}
		case R.id.btnPhotoPromo3: {
			if (StringUtils.isNotBlank(photoPromo3)) {
				showPhotoDialog(getString(R.string.photo_), photoPromo3,
						GET_FOR_PHOTO_3_PROMO_REQUEST_CODE);
			} else {
				if(isCameraAvailable()){
					openGetPhotoDialog(GET_FOR_PHOTO_3_PROMO_REQUEST_CODE);
				}else{
					showInfoDialog(R.string.camera_unavailable);
				}
			}
			break;
		}
		case R.id.create_button: {
			createPromo();
			break;
		}
		
		case R.id.absBtnMainMenu:
		{
			// Set before finish so that code reading the static flag sees this as a move to the
			// main menu.
			isDoNotDestroyService = true;
			Intent i = new Intent(CreateCauseActivity.this,
					MainMenuActivity.class);
			startActivity(i);
			finish();
			break;
		}
		
		case R.id.btnShareFb:
		{
			shareFbPost(getString(R.string.quarter_back_link_live));
			break;
		}
		
		case R.id.txtPolice:
		{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms_condition_link)));
			startActivity(browserIntent);
			break;
		}
		
		}
	}

	/**
	 * Shows the base64 photo in an ImageView under a custom bold title. The 20 dp padding is
	 * converted to pixels, so 40 px at density 2.0. Change reopens the picker with the same
	 * request code, so the new image replaces this same slot.
	 */
	private void showPhotoDialog(String title, final String photo,
			final int requestCode) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		TextView titleView = new TextView(this);
		titleView.setBackgroundColor(getResources().getColor(R.color.blue_line));
		titleView.setTextColor(Color.WHITE);
		titleView.setTypeface(null,Typeface.BOLD);
		titleView.setText(StringUtils.defaultString(title));
		int padding_in_dp = 20;
		int padding_in_px= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding_in_dp, getResources().getDisplayMetrics());
		titleView.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
		
		builder.setCustomTitle(titleView);
		
		ImageView image = new ImageView(this);

		byte[] decodedString = Base64.decode(photo, Base64.DEFAULT);
		Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
				decodedString.length);

		image.setImageBitmap(decodedByte);

		builder.setView(image);
		builder.setPositiveButton(getString(R.string.change),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openGetPhotoDialog(requestCode);
					}
				});
		builder.setNegativeButton(getString(R.string.btn_cancel), null);
		builder.show();

	}

	/**
	 * Checks the fields in order and stops at the first failure with a toast. The order is name,
	 * address, city, state, zip, country, admin email, phone, at least one photo, a parsable
	 * total, then the terms checkbox unless already created. After that it builds and sends the
	 * request.
	 */
	private void createPromo() {

		if (StringUtils.isBlank(etName.getText())) {
			Toast.makeText(this, R.string.promo_name_error, Toast.LENGTH_SHORT).show();
			return;
		}

		if (StringUtils.isBlank(etAddress.getText())) {
			Toast.makeText(this, R.string.error_createpromo_lbl_address, Toast.LENGTH_SHORT).show();
			return;
		}

		if (StringUtils.isBlank(etCity.getText())) {
			Toast.makeText(this, R.string.error_createpromo_lbl_city, Toast.LENGTH_SHORT).show();
			return;
		}

		// The state spinner's adapter is built from a string resource, so the selected item is a
		// CharSequence.
		if (StringUtils.isBlank((CharSequence) spState.getSelectedItem())) {
			Toast.makeText(this, R.string.error_createpromo_lbl_state, Toast.LENGTH_SHORT).show();
			return;
		}

		if (StringUtils.isBlank(etZip.getText())) {
			Toast.makeText(this, R.string.error_createpromo_lbl_zip, Toast.LENGTH_SHORT).show();
			return;
		}

		if (StringUtils.isBlank(mEditCountryCode.getText())) {
			Toast.makeText(this, R.string.error_createpromo_lbl_country, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (StringUtils.isBlank(etAdministratorEmail.getText())) {
			Toast.makeText(this, R.string.error_createpromo_lbl_admin_email, Toast.LENGTH_SHORT).show();
			return;
		}else{
			if(!isEmailValid(etAdministratorEmail.getText().toString())){
				Toast.makeText(this, R.string.register_error_emailinvalid, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// Both the prefix label and the number must be non-blank. They are joined unchanged into
		// PhoneNumber below.
		if (StringUtils.isBlank(mEditMyCode.getText())||StringUtils.isBlank(mEditMyNumber.getText())) {
			Toast.makeText(this, R.string.error_createpromo_lbl_phone, Toast.LENGTH_SHORT).show();
			return;
		}

		if (!(StringUtils.isNotBlank(photoPromo1)
				|| StringUtils.isNotBlank(photoPromo2) || StringUtils
					.isNotBlank(photoPromo3))) {

			Toast.makeText(this, R.string.error_createpromo_lbl_photo, Toast.LENGTH_SHORT).show();
			return;
		}

		if (StringUtils.isBlank(etTotal.getText()) || !NumberUtils.isParsable(etTotal.getText().toString())) {
			Toast.makeText(this, R.string.error_createpromo_lbl_sumneeded, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(!isAlreadyCreated){
			if(!cbPolice.isChecked()){
				Toast.makeText(this, R.string.error_create_cause_age, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
        CreatePromoRequestModel model = new CreatePromoRequestModel();
        model.Uid = mClient.getClientUid();
        model.Name = etName.getText().toString();
        model.Address = etAddress.getText().toString();
        model.City = etCity.getText().toString();
        model.State = (String) spState.getSelectedItem();
        model.Zip = etZip.getText().toString();
        model.Country = mEditCountryCode.getText().toString();
        
        // Position 0 sends no type. Any other position p sends p + 1, so position 1 sends 2 and
        // the value 1 is never sent.
        if(spType.getSelectedItemPosition()==0){
        	model.Type = null;
        }else{
        	model.Type = (spType.getSelectedItemPosition()+1);
        }
        
        
        model.AdminEmail = etAdministratorEmail.getText().toString();
        
        model.Details = etDescription.getText().toString();
        model.WebSite = etUrl.getText().toString();
        model.VideoURL = etVideoUrl.getText().toString();
        model.ThankVideoURL = etThanksVideoUrl.getText().toString();
        model.PhoneNumber = mEditMyCode.getText().toString()+mEditMyNumber.getText().toString();
        
        // Blank slots leave the matching Image field at the model's default value.
        if(StringUtils.isNotBlank(photoPromo1)) model.Image1 = photoPromo1;
        if(StringUtils.isNotBlank(photoPromo2)) model.Image2 = photoPromo2;
        if(StringUtils.isNotBlank(photoPromo3)) model.Image3 = photoPromo3;
        
        // The text was checked above to be a number Float.valueOf reads.
        model.Total = Float.valueOf(etTotal.getText().toString());
        // Start and end are both set to the moment of submission.
        model.DateStart = new Date();
        model.DateEnd= new Date();
		
		// A null result from serialization is reported as a lost connection. Otherwise the request
		// is sent and the wait dialog stays up until receive gets a message.
		final String request = GsonHelper.toJson(new BaseRequest.CreatePromoRequest(model));

		if (request != null) {
			send(request);
			dialog = DialogUtils.showWaitDialog(this, R.string.wait);
		} else {
			Toast.makeText(this, R.string.reconnect_not_connection,Toast.LENGTH_SHORT).show();
		}
	}

	private boolean isEmailValid(String email) {

		return email.contains("@") && email.length() > 5;
	}

	
	/**
	 * With a camera, a list from take_photo_method offers camera at position 0 and gallery at
	 * position 1. Any other position throws. Without a camera, as judged by Utils, it goes
	 * straight to the gallery.
	 */
	private void openGetPhotoDialog(final int requestCode) {

		if(Utils.isCameraAvailable(this)){
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, getResources()
							.getStringArray(R.array.take_photo_method));
			
			showListDialog("", adapter, new OnItemClickDialogListener() {
				@Override
				public void onItemClick(BaseAdapter adapter, int position, long id,
						Object object) {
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
		}else{
			getPhotoFromGallery(requestCode);
		}
	}


	/**
	 * Asks any content provider for an image. The result returns to onActivityResult with the same
	 * request code.
	 */
	private void getPhotoFromGallery(int requestCode) {
		
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, requestCode);
	}


	/**
	 * The camera writes into a single file named "photo" at the external storage root. Every slot
	 * reuses it, so each capture overwrites the last. Its path is kept because the result intent
	 * may carry no Uri. Any failure is only logged, and no activity is started.
	 */
	private void getPhotoFromCamera(int requestCode) {
		
		try {
			File f = new File(Environment.getExternalStorageDirectory(),
					"photo");

			mTempFileName = f.getAbsolutePath();
			
			Uri fileUri = Uri.fromFile(f);

			Intent cameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
			cameraIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, 0);
			
			startActivityForResult(cameraIntent, requestCode);

			
		} catch (Exception ex) {
			Logger.e(TAG, "getPhotoFromCamera", ex);
		}
		
	}


	/**
	 * Ignores cancelled or failed results. A "camera_data" extra is loaded right away on the main
	 * thread, and every other result goes to DownloadBitmapTask. Unknown request codes change no
	 * slot.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == Activity.RESULT_OK) {
			if (data != null && data.hasExtra("camera_data")) {
				String path = data.getStringExtra("camera_data");
				String base64 = Utils.loadPhotoFromSD(this, path, mErrorRunnable);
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
					default:
						break;
					}
				}
			}else{
				new DownloadBitmapTask(requestCode).execute(data);
			}
		}

	}

	/**
	 * Error callback handed to Utils.loadPhotoFromSD. It shows a long toast when the file cannot
	 * be loaded.
	 */
	private Runnable mErrorRunnable = new Runnable() {

		@Override
		public void run() {
			Toast.makeText(getBaseContext(), R.string.promo_get_file_error,
					Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Loads the picked or captured image as base64 off the main thread. The request code picks the
	 * slot. A null result leaves every slot unchanged.
	 */
	private class DownloadBitmapTask extends AsyncTask<Intent, Void, String> {

		/**
		 * Chooses which slot onPostExecute fills. It is fixed when the task is created.
		 */
		int requestCode;

		public DownloadBitmapTask(int requestCode) {
			this.requestCode = requestCode;
		}

		/**
		 * Resolves the image path in this order. With no intent or no data Uri, it uses the camera
		 * temp file. Otherwise it uses Utils.getPath, then the Uri's own path. A blank path gives
		 * null.
		 */
		@Override
		protected String doInBackground(Intent... params) {

			String base64 = null;

			Intent intent = params[0];
			if(intent!=null){

				Uri selectedImageUri = intent.getData();
				if(selectedImageUri!=null){
	
					String selectedImagePath = Utils.getPath(CreateCauseActivity.this,
							selectedImageUri);
					if (selectedImagePath == null) {
						selectedImagePath = selectedImageUri.getPath();
					}
					if (StringUtils.isNotBlank(selectedImagePath)) {
						base64 = Utils.loadPhotoFromSD(CreateCauseActivity.this,
								selectedImagePath, mErrorRunnable);
					}
				}else{
					base64 = Utils.loadPhotoFromSD(CreateCauseActivity.this,
							mTempFileName, mErrorRunnable);
				}

			} else {
				base64 = Utils.loadPhotoFromSD(CreateCauseActivity.this,
						mTempFileName, mErrorRunnable);
			}

			return base64;
		}

		/**
		 * Runs on the main thread, so the slot setters may update the buttons here.
		 */
		@Override
		protected void onPostExecute(String result) {

			if (result != null) {
				switch (requestCode) {
				case GET_FOR_PHOTO_1_PROMO_REQUEST_CODE:
					setPhotoPromo1(result);
					break;
				case GET_FOR_PHOTO_2_PROMO_REQUEST_CODE:
					setPhotoPromo2(result);
					break;
				case GET_FOR_PHOTO_3_PROMO_REQUEST_CODE:
					setPhotoPromo3(result);
					break;
				default:
					break;
				}
			}
		}

	}

	/**
	 * The field is set before decoding. A string that does not decode to a bitmap still counts as
	 * a photo for createPromo's check. The same holds for slots 2 and 3.
	 */
	private void setPhotoPromo1(String result) {

		photoPromo1 = result;
		setPhotoFromString(btnPhotoPromo1, result);

	}

	private void setPhotoPromo2(String result) {

		photoPromo2 = result;
		setPhotoFromString(btnPhotoPromo2, result);

	}

	private void setPhotoPromo3(String result) {

		photoPromo3 = result;
		setPhotoFromString(btnPhotoPromo3, result);

	}

	/**
	 * BitmapFactory returns null for bytes that are not an image, and the button then keeps its
	 * previous picture. Base64.decode throws IllegalArgumentException on malformed input.
	 */
	private void setPhotoFromString(ImageButton image, String result) {

		byte[] decodedString = Base64.decode(result, Base64.DEFAULT);
		Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
				decodedString.length);

		if (decodedByte != null && image != null) {
			image.setImageBitmap(decodedByte);
		}
	}
	
	/**
	 * Clears the static flag and removes both receiver registrations before the base teardown.
	 */
	@Override
	public void onDestroy() {
		isDoNotDestroyService = false;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	/**
	 * Dismisses the wait dialog for every message, including check replies. It parses once for
	 * MethodId and then again as OkResponse. Create: a null parse gives a connection message, an
	 * Ok status with true goes back after success, false gives a generic error, and any other
	 * status shows the server Message. Check: true marks the cause as created and hides the terms
	 * block. Other method ids are ignored.
	 */
	@Override
	protected void receive(String message) {
		if (dialog != null) dialog.dismiss();
		
		BaseResponse baseResponse = GsonHelper.fromJson(message, BaseResponse.class);
		if(baseResponse.MethodId==Methods.CreatePromo.getId()){
			BaseResponse.OkResponse getResponse = GsonHelper.fromJson(message, BaseResponse.OkResponse.class);
			if(getResponse==null){
				if(isOnline()){
					showInfoDialog(R.string.msg_services_connection_error);
				}else{
					showInfoDialog(R.string.msg_connection_error);
				}
			}else{
				if((getResponse.Status==ResponseStatusEnum.Ok.getId())&&(getResponse.Context!=null)){
					if(getResponse.Context){
						showInfoDialog(R.string.createpromo_success, new Runnable() {
							@Override
							public void run() {
								onBackPressed();
							}
						});
						
					}else{
						String error_text = getString(R.string.createpromo_error);
						showInfoDialog(StringUtils.defaultString(error_text));
					}
					
				}else{
					String error_text = getString(R.string.error_response, getResponse.Message);
					showInfoDialog(StringUtils.defaultString(error_text));
				}
			}
		}else if(baseResponse.MethodId==Methods.CheckPromoCreation.getId()){
			BaseResponse.OkResponse getResponse = GsonHelper.fromJson(message, BaseResponse.OkResponse.class);
			if (getResponse == null) {
				if(isOnline()){
					showInfoDialog(R.string.msg_services_connection_error);
				}else{
					showInfoDialog(R.string.msg_connection_error);
				}
			} else {
				if ((getResponse.Status == ResponseStatusEnum.Ok.getId())
						&& (getResponse.Context != null)) {
					
					if(getResponse.Context) {
						isAlreadyCreated = true;
						vTerms.setVisibility(View.GONE);
					}
					
				} else {
					String error_text = getString(R.string.error_response,
							getResponse.Message);
					showInfoDialog(StringUtils.defaultString(error_text));
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Before ECLAIR, the first back press routes through onBackPressed, which leaves the flag
	 * true. The menu key opens the main menu and returns true to consume the event.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR
	            && keyCode == KeyEvent.KEYCODE_BACK
	            && event.getRepeatCount() == 0) {
	        isDoNotDestroyService = false;
	        onBackPressed();
	    }else{
	        if(keyCode==KeyEvent.KEYCODE_MENU){
	        	isDoNotDestroyService = true;
				Intent i = new Intent(CreateCauseActivity.this,
						MainMenuActivity.class);
				startActivity(i);
				finish();
				return true;
	        }
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Does not call super. It always opens MainActivity and finishes, with the flag set to true.
	 */
	@Override
    public void onBackPressed() {

		isDoNotDestroyService = true;
		Intent intent = new Intent(getBaseContext(), MainActivity.class);
		startActivity(intent);
		finish();
    }
}
