/*
 * Shows a registration dialog that collects the user's phone number with a country code, a
 * referral number with its own code, and acceptance of the terms, then passes them to the host
 * activity's Listener. The referral is checked by sending a search-friend request as a local
 * broadcast. The reply arrives on the GETFRIENDBYCODE broadcast and sets mFriend. registerNumber
 * reaches the Listener only once mFriend is true or the referral equals the default referral code.
 * The receiver is registered in onViewCreated and unregistered in onDestroyView, so replies reach
 * the dialog only while its view exists.
 */
package com.bellera.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellera.adapters.CountryCodeAdapter;
import com.bellera.buyer.BaseActivity;
import com.bellera.buyer.R;
import com.bellera.buyer.RegistrationActivity;
import com.bellera.client.Client;
import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.utils.Logger;
import com.bellera.utils.Utils;
import com.bellera.websocket.BroadCastHelper;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.request.models.SearchFriendRequestModel;
import com.bellera.websocket.response.BaseResponse;
import com.facebook.internal.Utility;
import com.facebook.login.LoginManager;

import org.apache.commons.lang3.StringUtils;

import java.lang.reflect.Field;

public class FbLoginDialog extends DialogFragment implements OnClickListener {

	private static final String TAG = FbLoginDialog.class.getSimpleName();
	/**
	 * Request code passed to startActivityForResult for the contact picker and matched again in
	 * onActivityResult.
	 */
	private static final int PICK_CONTACT = 7556;

	private BaseActivity mBaseActivity;
	private Listener mListener;
	private ImageView mImgMyFlag;
	private ImageView mImgRefFlag;
	private TextView mEditMyCode;
	private TextView mEditRefCode;
	private EditText mEditMyNumber;
	private EditText mEditRefNumber;
	private View btnMyCode;
	private View btnRefCode;
	private Button btnOk;
	private Button btnCancel;
	private Button btRefNumberAdd;
	private TextView txtPolice;
	private CheckBox cbPolice;
	private EditText etPayPal;
	private CountryCodeAdapter countryCodeAdapter;
	/**
	 * Index into the country arrays of the last chosen code, or -1 so the picker opens with
	 * nothing checked; both pickers and both set methods write it, so the referral picker opens on
	 * whichever code was set last.
	 */
	private int currentMyCode = -1;
	private Client mClient;
	/**
	 * Parallel arrays read from resources and read together by index: the same index gives a
	 * country's ISO code, dialing code and name.
	 */
	private String[] countryIso, countryPhoneCode, countryNameCode;

	/**
	 * Set to true only when the device reports its own number; it lets an unconfirmed referral
	 * start a lookup from OK and lets a confirmed lookup submit the form on its own.
	 */
	private boolean isNumberAvaileble;
	/**
	 * True once the server confirms the referral or the referral equals the default code; cleared
	 * by every edit of the referral number and at the start of every lookup.
	 */
	private boolean mFriend;

	private final IntentFilter intentFilterSearch = new IntentFilter(
			Values.GETFRIENDBYCODE_BROADCAST_ACTION);

	public interface Listener {

		void loginFromFb(String phoneCode, String phoneNumber, String refnumber);

	}

	/**
	 * Takes the JSON reply from Values.EXTRA and hands it to receive; any exception is logged here
	 * instead of escaping the broadcast callback.
	 */
	protected final BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				String message = intent
						.getStringExtra(Values.EXTRA);
				receive(message);
			} catch (Exception e) {
				Logger.e(TAG, "BroadcastReceiver onReceive", e);
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement Listener leaves mListener null, and registerNumber
			// then dismisses without reporting anything.
			mListener = (Listener) activity;
		} catch (ClassCastException e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Back presses and outside touches do not close the dialog, so the OK and cancel buttons
		// are the intended exits.
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle(R.string.reg_text_label);

		View v = inflater.inflate(R.layout.dialog_fb_login, null);
		// Assumes the host is a BaseActivity; this reference is used for the receiver, toasts,
		// info dialogs and content queries.
		mBaseActivity = (BaseActivity) getActivity();

		if (v != null) {
			countryIso = getResources().getStringArray(R.array.country_iso);
			countryPhoneCode = getResources().getStringArray(
					R.array.country_phone_code);
			countryNameCode = getResources().getStringArray(R.array.country_name);
			mImgMyFlag = (ImageView) v.findViewById(R.id.imgMyFlag);
			mImgRefFlag = (ImageView) v.findViewById(R.id.imgRefFlag);
			btnMyCode = v.findViewById(R.id.btnMyCode);
			btnRefCode = v.findViewById(R.id.btnRefCode);
			mEditMyCode = (TextView) v.findViewById(R.id.editMyCode);
			mEditRefCode = (TextView) v.findViewById(R.id.editRefCode);
			mEditMyNumber = (EditText) v.findViewById(R.id.editMyNumber);
			mEditRefNumber = (EditText) v.findViewById(R.id.editRefNumber);
			txtPolice = (TextView) v.findViewById(R.id.txtPolice);
			cbPolice = (CheckBox) v.findViewById(R.id.cbPolice);
			btnOk = (Button) v.findViewById(R.id.btnOk);
			btnOk.setOnClickListener(this);
			btnCancel = (Button) v.findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(this);
			btRefNumberAdd = (Button) v.findViewById(R.id.btRefNumberAdd);
			btRefNumberAdd.setOnClickListener(this);
			btnMyCode = v.findViewById(R.id.btnMyCode);
			btnMyCode.setOnClickListener(this);
			btnRefCode = v.findViewById(R.id.btnRefCode);
			btnRefCode.setOnClickListener(this);
			txtPolice.setOnClickListener(this);
		}
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Registration is paired with the unregister call in onViewCreated's counterpart,
		// onDestroyView.
		LocalBroadcastManager.getInstance(mBaseActivity).registerReceiver(
				receiver, intentFilterSearch);
		mClient = new Client(mBaseActivity);
		countryCodeAdapter = new CountryCodeAdapter(mBaseActivity);

		int countryIndex = Utils.getDefaultCountry(mBaseActivity);
		// Passing a bare code to the set methods also empties the matching number field, because
		// the code is replaced out of the string and nothing is left.
		setMyCode(countryPhoneCode[countryIndex]);
		setRefCode(countryPhoneCode[countryIndex]);

		mEditRefNumber.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Typing or pasting a full number that starts with '+' and has at least one more
				// character moves the code into the code field; setRefCode rewrites this field,
				// which re-enters this watcher with the stripped text.
				String phoneCode = s.toString();
				if (phoneCode.length() > 1 && phoneCode.charAt(0) == '+') {
					setRefCode(phoneCode);
				}
				// Any edit makes an earlier confirmation stale, so the referral must be looked up
				// again.
				mFriend = false;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mEditRefNumber.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving the referral field starts a lookup unless the current text is already
				// confirmed.
				if (!hasFocus) {
					if (!mFriend) {
						getFIObyRefCode();
					}
				}
			}

		});

		mEditMyNumber.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String phoneCode = s.toString();
				if (phoneCode.length() > 1 && phoneCode.charAt(0) == '+') {
					setMyCode(phoneCode);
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

		// Prefills the user's own number with the selected code removed, with or without the '+';
		// for example, with code +49, "+491701234" and "491701234" both become "1701234".
		String telNumber = Utils.getMyPhoneNumber(mBaseActivity);
		if (telNumber != null && telNumber.length() > 0) {
			String telCode = mEditMyCode.getText().toString();
			if (StringUtils.isNotBlank(telCode) && telCode.length() > 0) {
				if (telNumber.startsWith(telCode)) {
					telNumber = telNumber.substring(telCode.length());
				} else if (telNumber.startsWith(telCode.substring(1))) {
					telNumber = telNumber.substring(telCode.length() - 1);
				}
			}
			isNumberAvaileble = true;
			mEditMyNumber.setText(telNumber);
			mEditMyNumber.setSelection(mEditMyNumber.getText().length());
		}

	}

	@Override
	public void onDestroyView() {
		// This is paired with the registration in onViewCreated.
		LocalBroadcastManager.getInstance(mBaseActivity).unregisterReceiver(receiver);
		super.onDestroyView();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Cancelling also logs out of Facebook, so the sign-in that led to this dialog is not
		// kept.
		callFacebookLogout(mBaseActivity);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txtPolice: {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(getString(R.string.terms_condition_link)));
			startActivity(browserIntent);
			break;
		}
		case R.id.btnCancel:
			callFacebookLogout(mBaseActivity);
			dismiss();
			break;
		case R.id.btnOk:
			registerNumber();
			break;
		case R.id.btnMyCode:
			phoneCodeClick();
			break;
		case R.id.btnRefCode:
			phoneRefCodeClick();
			break;
		case R.id.btRefNumberAdd: {

			// Opens the system picker over phone-number rows; the chosen row comes back through
			// onActivityResult.
			Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
					Phone.CONTENT_URI);
			startActivityForResult(contactPickerIntent, PICK_CONTACT);

		}

			break;
		default:
			break;
		}
	}

	/**
	 * Checks run in order: referral not blank, referral confirmed or default, own number not
	 * blank, terms checked. The first failing check focuses the field or shows a toast and stops.
	 */
	private void registerNumber() {
		String refNumber = mEditRefNumber.getText().toString();
		if ((StringUtils.isBlank(refNumber) && !StringUtils.equalsIgnoreCase(
				refNumber, RegistrationActivity.DEFAULT_REF_CODE)) || StringUtils.isBlank(refNumber)) {
			mEditRefNumber.requestFocus();
			Toast.makeText(mBaseActivity, R.string.reg_referal_text,
					Toast.LENGTH_SHORT).show();
		} else if (!mFriend && !refNumber.equals(RegistrationActivity.DEFAULT_REF_CODE)) {
			if (isNumberAvaileble) {
				// Starts a lookup; on success receive calls registerNumber again, so one tap on OK
				// can look up and then submit.
				getFIObyRefCode();
			} else {
				// Without a device number an unconfirmed referral is rejected here; confirmation
				// must then come from leaving the field, the picker, or changing the referral
				// code.
				mEditRefNumber.requestFocus();
				Toast.makeText(mBaseActivity, R.string.no_existing_member,
						Toast.LENGTH_LONG).show();
			}
		} else if (StringUtils.isBlank(mEditMyNumber.getText())) {
			mEditMyNumber.requestFocus();
			Toast.makeText(mBaseActivity, R.string.register_error_phone,
					Toast.LENGTH_SHORT).show();
		} else if (!cbPolice.isChecked()) {
			Toast.makeText(mBaseActivity, R.string.error_reg_police,
					Toast.LENGTH_LONG).show();
		} else {
			if (mListener != null) {
				// The default referral code is passed alone; otherwise code and number are joined,
				// for example "+44" and "7700900" give "+447700900".
				mListener
						.loginFromFb(
								mEditMyCode.getText().toString(),
								mEditMyNumber.getText().toString(),
								refNumber.equals(RegistrationActivity.DEFAULT_REF_CODE) ? refNumber : mEditRefCode
										.getText()
										+ mEditRefNumber.getText().toString());
			}
			dismiss();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (data != null && requestCode == PICK_CONTACT) {
				Uri uriOfPhoneNumberRecord = data.getData();
				// The last path segment of the picked URI is the phone row id, which is queried
				// again to read its NUMBER column.
				String idOfPhoneRecord = uriOfPhoneNumberRecord
						.getLastPathSegment();
				Cursor cursor = mBaseActivity.getContentResolver()
						.query(Phone.CONTENT_URI,
								new String[] { Phone.NUMBER },
								Phone._ID + "=?",
								new String[] { idOfPhoneRecord }, null);

				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						// Spaces are removed so the prefix comparison below sees digits straight
						// after the code.
						String formattedPhoneNumber = cursor
								.getString(cursor
										.getColumnIndex(Phone.NUMBER))
								.replace(" ", "");

						// Look for a known country code prefix, with or without the leading '+'
						int index = -1;
						// Takes the first code that prefixes the number, with or without '+', so
						// array order decides between codes that overlap.
						for (int i = 0; i < countryPhoneCode.length; i++) {

							if (formattedPhoneNumber.startsWith(countryPhoneCode[i]) ||formattedPhoneNumber.startsWith(countryPhoneCode[i].substring(1)) ) {
								index = i;
								break;
							}
						}
						Logger.e(
								TAG,
								"index: "
										+ index
										+ " "
										+ mEditRefNumber.getText()
												.toString().length());

						if (index == -1 && mEditRefCode.getText().toString().length() == 0)
						{
							TelephonyManager tm = (TelephonyManager) mBaseActivity
									.getSystemService(Context.TELEPHONY_SERVICE);
							String countryCode = tm.getSimCountryIso();

							int countryIndex = getCountry(countryCode
									.toUpperCase());

							if (countryIndex < 0)
								countryIndex = 0;

							Logger.e(TAG, "countryIndex: " + countryIndex);
						}

						// A matched number is split into code and local part by setRefCode;
						// otherwise the whole number goes into the field as it is.
						if (index != -1) {
							setRefCode(formattedPhoneNumber);

						} else {
							mEditRefNumber
									.setText(formattedPhoneNumber);

						}

						// Both branches rewrite the referral field, which clears mFriend through
						// the watcher, so the picked number is looked up straight away.
						getFIObyRefCode();
					}
					cursor.close();

				}
			} else {
				Logger.e(TAG, "WARNING: Corrupted request response");
			}

		} else if (resultCode == Activity.RESULT_CANCELED) {
			Logger.e(TAG, "Popup canceled by user.");
		} else {
			Logger.e(TAG, "WARNING: Unknown resultCode");
		}
	}

	/**
	 * Static so it can be called without a dialog instance; it logs out through LoginManager and
	 * clears Facebook cookies and caches for the given context.
	 */
	public static void callFacebookLogout(Context context) {
		LoginManager.getInstance().logOut();
		Utility.clearFacebookCookies(context);
		Utility.clearCaches(context);
	}

	// Set phone code
	protected void phoneCodeClick() {
		// The single-choice list starts on currentMyCode; a pick updates only the code text and
		// flag and leaves the typed number as it is.
		Builder builder = new AlertDialog.Builder(mBaseActivity);
		builder.setSingleChoiceItems(countryCodeAdapter, currentMyCode,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						currentMyCode = i;
						mEditMyCode.setText(countryPhoneCode[i]);
						String drawableName = "flag_"
								+ countryIso[i].toLowerCase();
						mImgMyFlag.setImageResource(getResId(drawableName));
						dialogInterface.dismiss();
					}
				});
		builder.show();
	}

	// Set phone Ref code
	protected void phoneRefCodeClick() {
		// Works like phoneCodeClick for the referral fields, but also starts a new lookup because
		// the code is part of the search request.
		Builder builder = new AlertDialog.Builder(mBaseActivity);
		builder.setSingleChoiceItems(countryCodeAdapter, currentMyCode,
				new DialogInterface.OnClickListener() {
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

	// Country iso
	private int getCountry(String countryiso) {
		// Exact, case-sensitive match against the ISO array, so the caller upper-cases its input;
		// returns -1 when nothing matches.
		for (int i = 0; i < countryIso.length; i++)
			if (countryiso.equals(countryIso[i]))
				return i;
		return -1;
	}

	// Get resource id flag
	private int getResId(String drawableName) {
		try {
			// Finds the R.drawable field by name through reflection, for example ISO "US" gives
			// "flag_us"; returns -1 when the field is missing or cannot be read.
			Class res = R.drawable.class;
			Field field = res.getField(drawableName);
			return field.getInt(null);
		} catch (Exception e) {
		}
		return -1;
	}

	// Set MyCode
	private void setMyCode(String phoneCode) {
		// Uses Utils.getIndexCode first and, if that returns -1, takes the first code that
		// prefixes the input; the matched code text is then removed from the input, for example
		// +351 turns "+351912" into "912".
		int indexCode = Utils.getIndexCode(phoneCode);
		if (indexCode == -1) {
			for (int i = 0; i < countryPhoneCode.length; i++) {
				if (phoneCode.startsWith(countryPhoneCode[i])) {
					currentMyCode = i;
					mEditMyCode.setText(countryPhoneCode[currentMyCode]);
					String drawableName = "flag_"
							+ countryIso[currentMyCode].toLowerCase();
					mImgMyFlag.setImageResource(getResId(drawableName));
					mEditMyNumber
							.setText(phoneCode.replace(countryPhoneCode[currentMyCode], ""));
					break;
				}
			}
		} else {
			currentMyCode = indexCode;
			mEditMyCode.setText(countryPhoneCode[currentMyCode]);
			String drawableName = "flag_"
					+ countryIso[currentMyCode].toLowerCase();
			mImgMyFlag.setImageResource(getResId(drawableName));
			mEditMyNumber
					.setText(phoneCode.replace(countryPhoneCode[currentMyCode], ""));
		}
	}

	// Set ReferalCode
	private void setRefCode(String phoneCode) {
		// Same steps as setMyCode for the referral fields; writing mEditRefNumber fires the
		// referral watcher, which clears mFriend.
		int indexCode = Utils.getIndexCode(phoneCode);
		if (indexCode == -1) {
			for (int i = 0; i < countryPhoneCode.length; i++) {
				if (phoneCode.startsWith(countryPhoneCode[i])) {
					currentMyCode = i;
					mEditRefCode.setText(countryPhoneCode[currentMyCode]);
					String drawableName = "flag_"
							+ countryIso[currentMyCode].toLowerCase();
					mImgRefFlag.setImageResource(getResId(drawableName));
					mEditRefNumber.setText(phoneCode.replace(
							countryPhoneCode[currentMyCode], ""));
					break;
				}
			}
		} else {
			currentMyCode = indexCode;
			mEditRefCode.setText(countryPhoneCode[currentMyCode]);
			String drawableName = "flag_" + countryIso[currentMyCode].toLowerCase();
			mImgRefFlag.setImageResource(getResId(drawableName));
			mEditRefNumber.setText(phoneCode.replace(countryPhoneCode[currentMyCode],
					""));
		}
	}

	// Get referal code
	private void getFIObyRefCode() {
		// Cleared first so a failed or pending lookup never leaves an old confirmation in place.
		mFriend = false;

		String refCode = mEditRefCode.getText().toString();
		String refNumber = mEditRefNumber.getText().toString();

		// The default referral code is confirmed locally with no request sent.
		if (refNumber.equals(RegistrationActivity.DEFAULT_REF_CODE)) {

			mFriend = true;

		} else {
			if (StringUtils.isBlank(refNumber)) {
				Toast.makeText(mBaseActivity, R.string.reg_referal_text,
						Toast.LENGTH_LONG).show();

			} else {
				SearchFriendRequestModel requestModel = new SearchFriendRequestModel();
				String uid = mClient.getClientUid();
				// An empty client uid is sent as null.
				if (uid.length() == 0) {
					uid = null;
				}
				requestModel.Uid = uid;
				requestModel.RefCode = refCode;
				requestModel.RefPhone = refNumber;
				String requestModelJson = GsonHelper
						.toJson(new BaseRequest.SearchFriendRequest(requestModel));
				if (requestModelJson != null) {
					// The JSON goes out as a local broadcast; the answer comes back through
					// receiver and receive.
					send(requestModelJson);
				}
			}
		}
	}

	protected void send(String message) {
		BroadCastHelper.sendBroadCast(mBaseActivity, Values.SEND_BROADCAST_ACTION,
				message);
	}

	/**
	 * Parses the base response only to read MethodId, and handles only the GetFriendByCode reply.
	 * A missing typed reply shows a connection error chosen by isOnline, and a non-Ok status shows
	 * the server message. An Ok reply with a Context confirms the referral; an Ok reply without
	 * one reports that no member was found.
	 */
	protected void receive(String message) {
		BaseResponse baseResponse = GsonHelper.fromJson(message,
				BaseResponse.class);
		if (baseResponse.MethodId == Methods.GetFriendByCode.getId()) {
			mBaseActivity.hideAlertDialog();
			BaseResponse.SearchFriendResponse searchResponse = GsonHelper
					.fromJson(message,
							BaseResponse.SearchFriendResponse.class);
			if (searchResponse == null) {
				if (mBaseActivity.isOnline()) {
					mBaseActivity
							.showInfoDialog(R.string.msg_services_connection_error);
				} else {
					mBaseActivity
							.showInfoDialog(R.string.msg_connection_error);
				}
			} else if (searchResponse.Status != ResponseStatusEnum.Ok.getId()) {
				String msgError = getString(R.string.error_response,
						searchResponse.Message);
				mBaseActivity.showInfoDialog(msgError);
			} else {
				if (searchResponse.Context != null) {
					mFriend = true;

					String contactName = getContactDisplayNameByNumber(searchResponse.Context.Phone);

					// Shows the local contact name for the returned phone when the address book
					// has one, else the name from the server.
					Toast.makeText(mBaseActivity, StringUtils
							.isBlank(contactName) ? searchResponse.Context.Name
							: contactName, Toast.LENGTH_SHORT).show();

					// Submits the form on its own only when the user's own number came from the
					// device.
					if (isNumberAvaileble)
						registerNumber();
				} else
					Toast.makeText(mBaseActivity, R.string.no_existing_member,
							Toast.LENGTH_LONG).show();

			}
		}
	}

	/**
	 * Queries the PhoneLookup filter URI with the encoded number and returns the display name of
	 * the first row. It returns an empty string when nothing matches or the query throws, and the
	 * cursor is always closed in finally.
	 */
	public String getContactDisplayNameByNumber(String number) {
		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		String name = "";

		Cursor contactLookup = null;

		ContentResolver contentResolver = mBaseActivity.getContentResolver();
		try {
			contactLookup = contentResolver.query(uri, new String[] {
					BaseColumns._ID, ContactsContract.PhoneLookup.DISPLAY_NAME },
					null, null, null);

			if (contactLookup != null && contactLookup.getCount() > 0) {
				contactLookup.moveToNext();
				name = contactLookup
						.getString(contactLookup
								.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
			}
		} catch (Exception e) {
		} finally {
			if (contactLookup != null) {
				contactLookup.close();
			}
		}
		return name;
	}
}
