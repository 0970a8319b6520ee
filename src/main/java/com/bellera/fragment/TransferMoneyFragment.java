/*
 * Collects a recipient's phone number, split into a country code and a local part, plus an amount,
 * and sends a pay-to-friend request as JSON through BroadCastHelper. The chosen country is held as
 * one index, currentBonusCode, into the parallel arrays countryPhoneCode and countryIso, which
 * drive the code label, the flag image (a drawable named flag_ plus the lowercase ISO) and the
 * list dialog. The code can be picked in a dialog, taken from a contact the picker returns, or
 * split off the typed number by a text watcher. The arrays and client must be loaded, by the
 * Context constructor or by onCreateView, before any view handler runs.
 */
package com.bellera.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellera.adapters.CountryCodeAdapter;
import com.bellera.buyer.R;
import com.bellera.client.Client;
import com.bellera.utils.Logger;
import com.bellera.utils.Utils;
import com.bellera.websocket.BroadCastHelper;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.request.models.PayToFriendRequestModel;

import org.apache.commons.lang3.StringUtils;

import java.lang.reflect.Field;

public class TransferMoneyFragment extends Fragment {


	private static final String TAG = TransferMoneyFragment.class
			.getSimpleName();

	/**
	 * Index of the chosen country in countryPhoneCode and countryIso; -1 means none is chosen,
	 * which also leaves the dialog with no row checked.
	 */
	private int currentBonusCode = -1;
	private CountryCodeAdapter countryCodeAdapter;

	protected TextView mEditBonusCode;

	protected ImageView mFlagBonus;

	protected EditText mEditBonusNumber;

	protected EditText mEditSumm;

	private boolean mFriend;

	private LayoutInflater inflater;

	public TransferMoneyFragment() {
	}

	private Client mClient;

	/**
	 * This constructor fills the arrays, the adapter and the client. The no-arg constructor, which
	 * the system uses to rebuild the fragment, leaves them to onCreateView.
	 */
	@SuppressLint("ValidFragment")
	public TransferMoneyFragment(Context context) {
		countryCodeAdapter = new CountryCodeAdapter(context);
		countryIso = context.getResources().getStringArray(R.array.country_iso);
		countryPhoneCode = context.getResources().getStringArray(
				R.array.country_phone_code);
		mClient = new Client(context);
	}

	/**
	 * Empties the number and amount fields; the null checks let it be called before onCreateView
	 * has created them. Clearing the number also runs the watcher with an empty string.
	 */
	public void ClearSumm() {
		if (mEditBonusNumber != null) {
			mEditBonusNumber.setText("");
		}
		if (mEditSumm != null) {
			mEditSumm.setText("");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		// A null client means the system used the no-arg constructor, so the arrays, adapter and
		// client are built here from the attached activity.
		if (mClient == null) {
			countryCodeAdapter = new CountryCodeAdapter(getActivity());
			countryIso = getResources().getStringArray(R.array.country_iso);
			countryPhoneCode = getResources().getStringArray(R.array.country_phone_code);
			mClient = new Client(getActivity());
		}
		View root = inflater.inflate(R.layout.transfer_money_fragment, null);
		mFlagBonus = (ImageView) root.findViewById(R.id.imgFlagBonus);

		mEditBonusCode = (TextView) root.findViewById(R.id.editBonusCode);
		mEditBonusNumber = (EditText) root.findViewById(R.id.editBonusNumber);
		mEditSumm = (EditText) root.findViewById(R.id.editSumm);

		// The font is loaded from assets on each view creation and set on the two labels and the
		// send button.
		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
				"helvetica.ttf");
		TextView lblCode = (TextView) root.findViewById(R.id.lblCode);
		lblCode.setTypeface(tf);
		TextView lblSumm = (TextView) root.findViewById(R.id.lblSumm);
		lblSumm.setTypeface(tf);
		Button btnSend = (Button) root.findViewById(R.id.btnSend);
		btnSend.setTypeface(tf);

		root.findViewById(R.id.btnBonusCode).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						bonusCodeClick();
					}
				});
		root.findViewById(R.id.btnSend).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						sendSumm();
					}
				});


		root.findViewById(R.id.chooseContact).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						chooseContact();
					}
				});

		// Every change to the number, including the setText calls made inside getFIObyRefCode,
		// setMyCode and setBonusCode, runs the split logic again.
		mEditBonusNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mFriend = false;
				String refCode = s.toString();
				getFIObyRefCode(refCode);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// The code starts at the default country once, so a number picked from the contacts
		// outlives the picker's return.
		setMyCode(countryPhoneCode[Utils.getDefaultCountry(getActivity())]);
		return root;
	}

	/**
	 * Sets the country from a full number and puts the rest in the number field. When
	 * Utils.getIndexCode gives -1, the first array entry that prefixes the string wins, so array
	 * order decides between codes that share a prefix; if none matches, nothing changes.
	 * String.replace removes every occurrence of the code. When s is a bare code, as in
	 * onCreateView, the number field is set to empty.
	 */
	private void setMyCode(String s) {
		int index = Utils.getIndexCode(s);
		if (index == -1) {
			for (int i = 0; i < countryPhoneCode.length; i++) {
				if (s.startsWith(countryPhoneCode[i])) {
					currentBonusCode = i;
					mEditBonusCode.setText(countryPhoneCode[currentBonusCode]);
					String name = "flag_"
							+ countryIso[currentBonusCode].toLowerCase();
					mFlagBonus.setImageResource(getResId(name));
					mEditBonusNumber.setText(s.replace(
							countryPhoneCode[currentBonusCode], ""));
					break;
				}
			}
		} else {
			currentBonusCode = index;
			mEditBonusCode.setText(countryPhoneCode[currentBonusCode]);
			String name = "flag_" + countryIso[currentBonusCode].toLowerCase();
			mFlagBonus.setImageResource(getResId(name));
			mEditBonusNumber.setText(s.replace(
					countryPhoneCode[currentBonusCode], ""));
		}
	}

	/**
	 * Shows the countries as a single-choice list with the current one checked. The tapped row
	 * position becomes the index into both arrays, so the adapter must list countries in the same
	 * order. The number field is left as it is.
	 */
	protected void bonusCodeClick() {

		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setSingleChoiceItems(countryCodeAdapter, currentBonusCode,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						currentBonusCode = which;
						mEditBonusCode.setText(countryPhoneCode[which]);
						String name = "flag_"
								+ countryIso[which].toLowerCase();
						mFlagBonus.setImageResource(getResId(name));
						dialog.dismiss();
					}
				});
		b.show();
	}

	// Looks up a drawable id by its field name; -1 if there is none.
	private int getResId(String name) {
		int resourceId = -1;
		try {
			// getInt(null) works because R.drawable fields are static.
			Class<R.drawable> res = R.drawable.class;
			Field field = res.getField(name);
			resourceId = field.getInt(null);
		} catch (Exception e) {
		}
		return resourceId;
	}

	protected void send(String message) {
		BroadCastHelper.sendBroadCast(getActivity(), Values.SEND_BROADCAST_ACTION, message);
	}

	/**
	 * Validates in order: code and number must be non-blank, then the amount must parse and not be
	 * negative. An unparsable amount keeps the -1 start value, so "abc" fails the summ < 0 test
	 * just like "-5", while "0" passes and is sent. The code label text goes out as RefCode and
	 * the number field as RefPhone.
	 */
	private void sendSumm() {

		String refCode = mEditBonusCode.getText().toString();
		String refNumber = mEditBonusNumber.getText().toString();
		String summStr = mEditSumm.getText().toString();
		float summ = -1;
		try {
			summ = Float.parseFloat(summStr);
		} catch (Exception e) {
		}
		if (StringUtils.isBlank(refCode) || StringUtils.isBlank(refNumber)) {
			Toast.makeText(getActivity(), R.string.enter_bonus_code,
					Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isBlank(summStr) || summ < 0) {
			Toast.makeText(getActivity(), R.string.enter_summ,
					Toast.LENGTH_SHORT).show();
		} else {
			PayToFriendRequestModel payRequestModel = new PayToFriendRequestModel();
			payRequestModel.Uid = mClient.getClientUid();
			payRequestModel.RefCode = refCode;
			payRequestModel.RefPhone = refNumber;
			payRequestModel.Summ = summ;

			String json = GsonHelper
					.toJson(new BaseRequest.PayToFriendRequest(payRequestModel));
			// No broadcast is sent when serialization yields null.
			if (json != null) {
				send(json);
			}
		}
	}

	/**
	 * Opens the system picker over phone rows; the reply comes to onActivityResult under
	 * PICK_CONTACT.
	 */
	private void chooseContact() {
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
		startActivityForResult(contactPickerIntent, PICK_CONTACT);
	}

	private static final int PICK_CONTACT = 1;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (data != null && requestCode == PICK_CONTACT) {
				Uri result = data.getData();
				// The returned URI ends in the _ID of the chosen phone row, which the query below
				// uses to read that row's NUMBER column.
				String idOfPhoneRecord = result.getLastPathSegment();
				Cursor cursor = getActivity().getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
						ContactsContract.CommonDataKinds.Phone._ID + "=?",
						new String[] { idOfPhoneRecord }, null);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						int columnIndex = cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
						String phoneNumber = cursor.getString(columnIndex);
						// Spaces are removed so the prefix tests see the digits right after the
						// code.
						phoneNumber = phoneNumber.replace(" ", "");
						int index = -1;
						// Each code is tried as it is and without its first character; the first
						// entry in array order that fits is used.
						for (int i = 0; i < countryPhoneCode.length; i++) {
							if (phoneNumber.startsWith(countryPhoneCode[i]) || phoneNumber.startsWith(countryPhoneCode[i].substring(1))) {
								index = i;
								break;
							}
						}
						Logger.e(TAG, "index: " + index + " "
								+ mEditBonusCode.getText().toString().length());
						// The SIM country is used only when no code matched and the code field is
						// empty, falling back to entry 0 if the SIM ISO is not in countryIso.
						// setBonusCode is given the bare code, so it empties the number field
						// before the next line fills it.
						if (index == -1
								&& mEditBonusCode.getText().toString().length() == 0) {
							TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
							String countryCode = tm.getSimCountryIso();
							int countryIndex = getCountry(countryCode
									.toUpperCase());
							if (countryIndex < 0) {
								countryIndex = 0;
							}
							Logger.e(TAG, "countryIndex: " + countryIndex);
							setBonusCode(countryPhoneCode[countryIndex]);
						}
						// The whole number, code included, goes into the field. The watcher then
						// splits it when the code field is still empty or the number starts with
						// '+'.
						mEditBonusNumber.setText(phoneNumber);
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

	private String[] countryIso;
	private String[] countryPhoneCode;

	/**
	 * Linear, case-sensitive search for an exact ISO match, returning -1 when absent; the caller
	 * uppercases the SIM ISO before passing it.
	 */
	private int getCountry(String iso) {
		for (int i = 0; i < countryIso.length; i++) {
			if (iso.equals(countryIso[i]))
				return i;
		}
		return -1;
	}

	/**
	 * Works like the search branch of setMyCode: the first code that prefixes s wins, and s
	 * without that code goes in the number field. No match leaves everything unchanged.
	 */
	private void setBonusCode(String s) {
		for (int i = 0; i < countryPhoneCode.length; i++) {
			if (s.startsWith(countryPhoneCode[i])) {
				currentBonusCode = i;
				mEditBonusCode.setText(countryPhoneCode[i]);
				String name = "flag_" + countryIso[i].toLowerCase();
				mFlagBonus.setImageResource(getResId(name));
				mEditBonusNumber.setText(s.replace(countryPhoneCode[i], ""));
				break;
			}
		}
	}

	/**
	 * Splits a typed number into country code and local part. With an empty code field,
	 * Utils.getIndexCode is tried first; failing that, each entry is tested with and without its
	 * first character. For example, with an entry "+44" and the text "447700", the second test
	 * matches and substring(2) leaves "7700". With a code already shown, the number is parsed
	 * again only when it starts with '+'. Each setText here re-enters this method through the
	 * watcher, which then finds the code field filled.
	 */
	private void getFIObyRefCode(String refNumber) {
		String refCode = mEditBonusCode.getText().toString();
		if (refCode.length() == 0) {
			int index = Utils.getIndexCode(refNumber);
			if (index == -1) {
				for (int i = 0; i < countryPhoneCode.length; i++) {
					if (refNumber.startsWith(countryPhoneCode[i])) {
						currentBonusCode = i;
						mEditBonusCode.setText(countryPhoneCode[i]);
						String name = "flag_" + countryIso[i].toLowerCase();
						mFlagBonus.setImageResource(getResId(name));
						mEditBonusNumber.setText(refNumber.replace(
								countryPhoneCode[i], ""));
						break;
					}
					// This test runs after the full-code test on the same entry, so a full match
					// takes precedence over the shortened one.
					if (refNumber.startsWith(countryPhoneCode[i]
							.substring(1))) {
						currentBonusCode = i;
						mEditBonusCode.setText(countryPhoneCode[i]);
						String name = "flag_" + countryIso[i].toLowerCase();
						mFlagBonus.setImageResource(getResId(name));
						mEditBonusNumber.setText(refNumber.substring(
								countryPhoneCode[i].length() - 1));
						break;
					}
				}
			} else {
				currentBonusCode = index;
				mEditBonusCode.setText(countryPhoneCode[currentBonusCode]);
				String name = "flag_" + countryIso[currentBonusCode].toLowerCase();
				mFlagBonus.setImageResource(getResId(name));
				// Only the leading code is removed, with or without its '+'.
				refNumber = refNumber.substring(countryPhoneCode[currentBonusCode].length()
						- (refNumber.startsWith(countryPhoneCode[currentBonusCode]) ? 0 : 1));
				mEditBonusNumber.setText(refNumber.replace(
						countryPhoneCode[currentBonusCode], ""));
			}


		} else {
			// A number starting with '+' replaces the country already chosen, using the same
			// lookup as the empty-field case but without the shortened-code test.
			if (refNumber.length() > 0 && refNumber.charAt(0) == '+') {
				int index = Utils.getIndexCode(refNumber);
				if (index == -1) {
					for (int i = 0; i < countryPhoneCode.length; i++) {
						if (refNumber.startsWith(countryPhoneCode[i])) {
							currentBonusCode = i;
							mEditBonusCode
									.setText(countryPhoneCode[currentBonusCode]);
							String name = "flag_"
									+ countryIso[currentBonusCode]
											.toLowerCase();
							mFlagBonus.setImageResource(getResId(name));
							mEditBonusNumber.setText(refNumber.replace(
									countryPhoneCode[currentBonusCode], ""));
							break;
						}
					}
				} else {
					currentBonusCode = index;
					mEditBonusCode.setText(countryPhoneCode[currentBonusCode]);
					String name = "flag_"
							+ countryIso[currentBonusCode].toLowerCase();
					mFlagBonus.setImageResource(getResId(name));
					mEditBonusNumber.setText(refNumber.replace(
							countryPhoneCode[currentBonusCode], ""));
				}
			}
		}
		if (refCode.length() != 0 && refNumber.length() < 10)
			return;

	}

	/**
	 * Shows the text in a dialog whose OK button only closes it.
	 */
	private void showFriendsFIO(String text) {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
				.setMessage(text)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		b.create().show();
	}

	/**
	 * Asks a yes/no question: yes closes the dialog and opens share, while no only closes it.
	 */
	private void showCantSearchFriend() {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
				.setMessage(R.string.main_text_label)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								share();
							}
						})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		b.create().show();
	}

	/**
	 * Offers plain text to any app that handles ACTION_SEND, with the app name as the subject and
	 * a chooser titled from main_text_label.
	 */
	protected void share() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent
				.putExtra(
						Intent.EXTRA_TEXT,
						"Тут будет какой-то текст и ссылка на это приложение в Google Play");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		startActivity(Intent.createChooser(sendIntent,
				getString(R.string.main_text_label)));
	}
}
