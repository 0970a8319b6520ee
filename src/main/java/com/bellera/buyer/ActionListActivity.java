/*
 * Shows the list of active promos received over the app's websocket link, and lets the user filter
 * them, play a promo's video, open its details or pay for it. On create it builds the views and
 * registers a local broadcast receiver for the promo action. It then sends a handshake followed by
 * a promo request through send, and starts the PayPal service. Replies come back through the
 * receiver into receive, which stores the full list and draws it with setPromos. filterPromos
 * builds a second list from the stored one, using the name box and the type spinner, and draws
 * that one instead. A phone-code picker keeps one country index in step across three parallel
 * resource arrays, a flag image and the number field.
 */
package com.bellera.buyer;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.bellera.adapters.CountryCodeAdapter;
import com.bellera.client.Client;
import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.utils.DrawableLazyDownloader;
import com.bellera.utils.Logger;
import com.bellera.utils.MenuPopup;
import com.bellera.utils.Utils;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.request.models.AuthRequestModel;
import com.bellera.websocket.request.models.HandUidRequestModel;
import com.bellera.websocket.response.BaseResponse;
import com.bellera.websocket.response.models.PromoResponseModel;
import com.paypal.android.sdk.payments.PayPalService;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

public class ActionListActivity extends BaseActivity implements OnClickListener {

	private static final String TAG = ActionListActivity.class.getSimpleName();

	/**
	 * Static, so it outlives this instance. It is set true just before this screen starts another
	 * of the app's screens (main-menu button, menu key, back) and set false in onDestroy and on
	 * the pre-Eclair back key.
	 */
	public static boolean isDoNotDestroyService = false;
	
	/**
	 * Full list from the last OK promo reply that had a non-empty list; filterPromos reads it but
	 * never changes it.
	 */
	private List<PromoResponseModel> mAllPromosList = new ArrayList<PromoResponseModel>();
	/**
	 * Cleared and rebuilt on every filterPromos call, then drawn; holds only the promos that pass
	 * the name and type tests.
	 */
	private List<PromoResponseModel> mFilteredPromosList = new ArrayList<PromoResponseModel>();
	
	private Client mClient;
	private EditText etName;
	private TextView tvNoCauses;
	private DrawableLazyDownloader downloader;
	private LayoutInflater mLayoutInflater;
	private LinearLayout vCausesContainer;
	private Spinner spType;
	private Typeface typeface;
	private View vCauseList;
	private View vFilter;
	private View mLoad;
	/**
	 * Matches only the promo broadcast action, so the receiver sees no other local broadcasts.
	 */
	private final IntentFilter intentFilterGetList = new IntentFilter(Values.ACTIVEPROMOS_BROADCAST_ACTION);
	
	protected NotificationManager notifyMng;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_action_list);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setCustomView(R.layout.action_bar_main);

		mClient = MyApp.getInstance().getClient();

		mLoad = findViewById(R.id.mainPromoLoad);
		vFilter = findViewById(R.id.vFilter);
		etName = (EditText) findViewById(R.id.etName);
		tvNoCauses = (TextView) findViewById(R.id.tvNoCauses);
		vCauseList = findViewById(R.id.vCauseList);
		downloader = new DrawableLazyDownloader();
		typeface = Typeface.createFromAsset(getAssets(), "helvetica.ttf");
		vCausesContainer = (LinearLayout) findViewById(R.id.vCausesContainer);
		mLayoutInflater = LayoutInflater.from(this);
		spType = (Spinner) findViewById(R.id.spType);
		
		// A spinner position maps to a promo type as position + 1, and the first entry means every
		// type; see filterPromos.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.causes_types, R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spType.setAdapter(adapter);
		if (adapter.getCount() > 0) {
			spType.setSelection(0);
		}
		
		// Picking a type refilters at once, but only after a promo list has arrived; before that,
		// the choice takes effect only on a later filter.
		spType.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (mAllPromosList.size() > 0) {
					filterPromos();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		
		countryCodeAdapter = new CountryCodeAdapter(this);
		countryIso = getResources().getStringArray(R.array.country_iso);
		countryNameCode = getResources().getStringArray(R.array.country_name);
		countryPhoneCode = getResources().getStringArray(R.array.country_phone_code);

		btnMyCode = findViewById(R.id.btnMyCode);
		mEditMyCode = (TextView) findViewById(R.id.editMyCode);
		mEditMyNumber = (EditText) findViewById(R.id.editMyNumber);
		mImgMyFlag = (ImageView) findViewById(R.id.imgMyFlag);
		
		// Reacts only when the text starts with '+' and is longer than one character, e.g.
		// "+44...", passing the whole text to setMyCode; plain digits are left alone.
		mEditMyNumber.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String phoneCode = s.toString();
				if (phoneCode.length() > 1) {
					if (phoneCode.charAt(0) == '+') {
						setMyCode(phoneCode);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		btnMyCode.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				phoneCodeClick();
			}
		});

		// Preselects the country whose ISO code equals DEFAULT_COUNTRY, ignoring case. If none
		// matches, currentMyCode stays -1 and the picker later opens with no row checked.
		for (int i = 0; i < countryIso.length; i++) {
			if (StringUtils.equalsIgnoreCase(countryIso[i], DEFAULT_COUNTRY)) {
				currentMyCode = i;
				mEditMyCode.setText(countryPhoneCode[i]);
				String drawableName = "flag_" + countryIso[i].toLowerCase();
				mImgMyFlag.setImageResource(getResId(drawableName));
				break;
			}
		}

		mRootLayout = (RelativeLayout) findViewById(R.id.root_layout);
		applyTypeface(getParentView(mRootLayout), getTypeface(this));
		
		// Registered before the requests go out, so a reply broadcast with the promo action has a
		// receiver waiting for it.
		LocalBroadcastManager.getInstance(ActionListActivity.this).registerReceiver(receiver, intentFilterGetList);
		// The handshake, carrying the client uid and the current time, is sent first. The
		// active-promos request follows with the uid, the locale and debug off, and its list
		// arrives later through the receiver.
		HandUidRequestModel handUidRequestModel = new HandUidRequestModel();
		handUidRequestModel.Uid = mClient.getClientUid();
		handUidRequestModel.CurrentTime = new Date();
		final String handUidRequestModelJson = GsonHelper.toJson(new BaseRequest.HandShake(handUidRequestModel));
		if (handUidRequestModelJson != null) {
			send(handUidRequestModelJson);
		}
		
		AuthRequestModel authRequestModel = new AuthRequestModel();
		authRequestModel.Uid = mClient.getClientUid();
		authRequestModel.Debug = false;
		authRequestModel.Locale = mClient.getLanguage();
		
		final String promoRequestModelJson = GsonHelper.toJson(new BaseRequest.SetActivePromosRequest(authRequestModel));
		if (promoRequestModelJson != null) {
			send(promoRequestModelJson);
		}
		
		// The extra, when present, overrides the static flag for this launch; without it the flag
		// keeps the value it already had.
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra(Values.DO_NOT_DESTOY_SERVICE_ACTION)) {
				isDoNotDestroyService = intent.getBooleanExtra(Values.DO_NOT_DESTOY_SERVICE_ACTION, false);	
			}
		}
		/*
		 * Create the Intent from a class
		 */
		Intent ppIntent = new Intent(this, PayPalService.class);
		/*
		 * Pass the configuration to the service via intent
		 */
		ppIntent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
		/*
		 * Start the service
		 */
		startService(ppIntent);
		
	}

	private CountryCodeAdapter countryCodeAdapter;
	/**
	 * countryIso, countryNameCode and countryPhoneCode are read with one shared index, so the
	 * three resource arrays must list the countries in the same order and have the same length.
	 */
	private String[] countryIso;
	private String[] countryNameCode;
	private String[] countryPhoneCode;

	private View btnMyCode;
	private TextView mEditMyCode;

	private EditText mEditMyNumber;

	private ImageView mImgMyFlag;

	private RelativeLayout mRootLayout;

	/**
	 * Index into those arrays for the chosen country; it stays -1 until a country is picked.
	 */
	private int currentMyCode = -1;

	/**
	 * Finds the country for a typed '+' number. Utils.getIndexCode is tried first; on -1 the
	 * phone-code array is scanned, and the first code that prefixes the text wins, so array order
	 * decides between codes that share a prefix. In either case the code label, the flag and the
	 * number field are updated, with the code text removed from the number. If nothing matches,
	 * nothing changes.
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
	 * Opens a single-choice list of countries with the current one checked. A tap stores the
	 * index, updates the label and flag, and closes the dialog; the number field is not touched
	 * here.
	 */
	protected void phoneCodeClick() {
		AlertDialog.Builder builder = new Builder(this);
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

	/**
	 * Maps a drawable name such as "flag_us" to its R.drawable id by reflection. If no such field
	 * exists, or reading it throws, -1 is returned.
	 */
	private int getResId(String drawableName) {
		int id = -1;
		try {
			Class<R.drawable> resources = R.drawable.class;
			Field field = resources.getField(drawableName);
			id = field.getInt(null);
		} catch (Exception e) {
		}
		return id;
	}

	@Override
	public void onClick(View v) {		
		// btnFilter toggles the filter panel. When the panel is open, it applies the filter and
		// closes the panel only if promos have loaded, otherwise the panel stays open; when it is
		// closed, it just opens. The main-menu button sets the flag before starting the menu and
		// finishing.
		switch (v.getId()) {
		case R.id.btnShareFb:
			shareFbPost(getString(R.string.quarter_back_link_live));
			break;
		case R.id.btnFilter:
			if (vFilter.getVisibility() == View.VISIBLE) {
				if (mAllPromosList.size() > 0) {
					filterPromos();
					vFilter.setVisibility(View.GONE);	
				}
			} else {
				vFilter.setVisibility(View.VISIBLE);	
			}
			break;
		case R.id.absBtnMainMenu:
			isDoNotDestroyService = true;
			final Intent intent = new Intent(this, MainMenuActivity.class);
			startActivity(intent);
			finish();
			break;
		}
	}
	
	/**
	 * Keeps a promo only when both tests pass. A blank name box matches every promo, otherwise the
	 * title must contain the text, ignoring case; type 1 matches every promo, otherwise Type must
	 * equal it. E.g. spinner position 2 gives type 3, so only promos with Type 3 stay. The
	 * no-results label is set before the list is drawn.
	 */
	private void filterPromos() {
		mFilteredPromosList.clear();
		String name = etName.getText().toString();
		int type = spType.getSelectedItemPosition() + 1;
		for (PromoResponseModel causeDetails : mAllPromosList) {
			boolean match = true;
			if (StringUtils.isNotBlank(name) && !StringUtils.containsIgnoreCase(causeDetails.Title, name)) {
				match = false;
			}
			if (type != 1 && type != causeDetails.Type) {
				match = false;
			}
			if (match) {
				mFilteredPromosList.add(causeDetails);
			}
		}
		if (mFilteredPromosList.size() == 0) {
			tvNoCauses.setVisibility(View.VISIBLE);	
		} else {
			tvNoCauses.setVisibility(View.GONE);	
		}
		setPromos(mFilteredPromosList);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}	
	
	/**
	 * Undoes onCreate: clears the flag, removes the receiver and stops the PayPal service started
	 * there.
	 */
	@Override
	public void onDestroy(){
		isDoNotDestroyService = false;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		stopService(new Intent(this, PayPalService.class));
		super.onDestroy();
	}
	
	/**
	 * Passes the broadcast's EXTRA string to receive. Any exception thrown while handling it is
	 * logged and goes no further, so the activity keeps running.
	 */
	protected final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			try {
				String message = intent.getStringExtra(Values.EXTRA);
				ActionListActivity.this.receive(message);
			} catch (Exception e) {
				Logger.e(TAG, "BroadcastReceiver onReceive", e);
			}
		}
	};
	
	/**
	 * Parses the message twice: first as BaseResponse only to read MethodId, then, for the
	 * active-promos method only, as the typed list response. Messages for other methods are
	 * ignored.
	 */
	@Override
	protected void receive(String message) {
		BaseResponse baseResponse = GsonHelper.fromJson(message, BaseResponse.class);
		if (baseResponse.MethodId == Methods.ActivePromos.getId()) {
			BaseResponse.GetPromosListResponse getResponse = GsonHelper.fromJson(message, BaseResponse.GetPromosListResponse.class);
			// When the reply could not be parsed, the dialog text depends on isOnline, which
			// separates a service failure from having no network.
			if (getResponse == null) {
				if (isOnline()) {
					showInfoDialog(R.string.msg_services_connection_error);
				} else {
					showInfoDialog(R.string.msg_connection_error);
				}
			} else {
				// An OK reply with an empty list changes nothing, so the loading view stays up. A
				// reply that is not OK shows its Message in an error dialog.
				if (getResponse.Status == ResponseStatusEnum.Ok.getId() && getResponse.Context != null) {
					if (getResponse.Context.size() > 0) {
						// Replacing rather than appending keeps the stored list equal to the
						// latest reply; the unfiltered list is drawn even if a filter had been
						// set.
						mAllPromosList.clear();
						mAllPromosList.addAll(getResponse.Context);
						setPromos(mAllPromosList);					
						vCauseList.setVisibility(View.VISIBLE);
						mLoad.setVisibility(View.GONE);
					}
				} else {
					String msg = getString(R.string.error_response, getResponse.Message);
					showInfoDialog(StringUtils.defaultString(msg));
				}
			}
		} 
	}
	
	/**
	 * Clears the container and builds the rows in list order; a square pair row takes two promos
	 * and moves i on one extra step. Trace for five promos: index 0 gives a rect row; index 1 (one
	 * child) gives a square row holding 1 and 2; index 3 (two children) gives a rect row; index 4
	 * gives a rect row because it is the last index, even though there are three children. A null
	 * list leaves the container as it is.
	 */
	private void setPromos(List<PromoResponseModel> causeList) {
		if (causeList != null) {
			vCausesContainer.removeAllViews();
			for (int i = 0; i < causeList.size(); i++) {
				final PromoResponseModel cause = causeList.get(i);
				// Odd-positioned rows show two square promos side by side, the rest one rectangular promo
				if (vCausesContainer.getChildCount() % 2 != 0 && i != (causeList.size() - 1)) {
					View row = mLayoutInflater.inflate(R.layout.row_active_sqr_promo, null);
					ViewHolder holder = new ViewHolder();

					holder.image = (ImageView) row.findViewById(R.id.itm_image);
					holder.btnPayPal = (ImageView) row.findViewById(R.id.btnPayPal);
					holder.imgBackground = (ImageView) row.findViewById(R.id.imgBackground);
					holder.btnPlayCauseVideo = (ImageView) row.findViewById(R.id.btnPlayCauseVideo);
					holder.title = (TextView) row.findViewById(R.id.itm_title);
					holder.sumneed = (TextView) row.findViewById(R.id.itm_sumneed);
					holder.sumneedcyrr = (TextView) row.findViewById(R.id.itm_sumneedcyrr);
					holder.btnshow = (RelativeLayout) row.findViewById(R.id.btnPromoItem);
					
					// The play button stays hidden unless the video URL is non-blank and well
					// formed; it then opens that URL with ACTION_VIEW.
					if (StringUtils.isNotBlank(cause.CauseVideoURL) && URLUtil.isValidUrl(cause.CauseVideoURL)) {
						holder.btnPlayCauseVideo.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(cause.CauseVideoURL));
								startActivity(browserIntent);
							}
						});
						holder.btnPlayCauseVideo.setVisibility(View.VISIBLE);
					}
					holder.title.setText(cause.Title);
					holder.title.setTypeface(typeface);
					
					if (holder.title != null) {
						// Opening a promo passes the whole model to the detail screen as an extra
						// and finishes this one.
						holder.btnshow.setOnClickListener(new OnClickListener() {
							public void onClick(View view) {
								Intent intent = new Intent(ActionListActivity.this, ActionDetailActivity.class);
					        	intent.putExtra(ActionDetailActivity.PROMO_DETAIL_EXTRA, cause);
								startActivity(intent);
								finish();
							}
						});
					}
					
					if (holder.image != null) {
						// Square cells append "&index=1&p=sqr" directly to Image; the a1 drawable
						// shows until the download lands.
						final String imageUrl = cause.Image + "&index=1&p=sqr";
						downloader.loadDrawable(imageUrl, holder.image, getResources().getDrawable(R.drawable.a1), false);
						// Posted so it runs after layout, when the image has a measured size; the
						// background is then given that same size.
						holder.image.post(new Runnable() {
						    public void run() {
						        holder.imgBackground.setLayoutParams(new RelativeLayout.LayoutParams(holder.image.getWidth(), holder.image.getHeight()));
						    }
						});
					}	

					if (holder.btnPayPal != null) {
						holder.btnPayPal.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								onBuyPressed(cause.Title, cause.Uid, cause.Image);
							}
						});
					}

					// Groups digits with a space and keeps at most two decimals, e.g. 1234567.5
					// becomes "1 234 567.5", using the default locale's decimal mark.
					DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
					symbols.setGroupingSeparator(' ');
					DecimalFormat formatter = new DecimalFormat("###,###.##", symbols);
					
					holder.sumneed.setText(formatter.format(cause.SumNeeded));
					holder.sumneed.setTypeface(typeface);
					
					holder.sumneedcyrr.setText(String.valueOf(cause.Currency));
					holder.sumneedcyrr.setTypeface(typeface);

					if (holder.vLine != null) {
						Random rand = new Random();
						// nextInt(3) returns 0, 1 or 2: 1 gives green, 2 gives purple, and 0 falls
						// through to the default blue.
						int randInt = rand.nextInt(3);
						switch (randInt) {
						case 1:
							holder.vLine.setBackgroundColor(getResources().getColor(R.color.green_line));
							break;
						case 2:
							holder.vLine.setBackgroundColor(getResources().getColor(R.color.purpur_line));
							break;
						default:
							holder.vLine.setBackgroundColor(getResources().getColor(R.color.blue_line));
							break;
						}
					}
					
					// Takes the second promo for the right half. The branch test already ensured i
					// was not the last index, so this get stays in range.
					i++;
					final PromoResponseModel cause2 = causeList.get(i);
					
					ViewHolder holder2 = new ViewHolder();
					
					// Same setup as the left half, using the views with the 2 suffix in the same
					// row layout.
					holder2.image = (ImageView) row.findViewById(R.id.itm_image2);
					holder2.imgBackground = (ImageView) row.findViewById(R.id.imgBackground2);
					holder2.btnPayPal = (ImageView) row.findViewById(R.id.btnPayPal2);
					holder2.btnPlayCauseVideo = (ImageView) row.findViewById(R.id.btnPlayCauseVideo2);
					holder2.title = (TextView) row.findViewById(R.id.itm_title2);
					holder2.sumneed = (TextView) row.findViewById(R.id.itm_sumneed2);
					holder2.sumneedcyrr = (TextView) row.findViewById(R.id.itm_sumneedcyrr2);
					holder2.btnshow = (RelativeLayout) row.findViewById(R.id.btnPromoItem2);
					
					if (StringUtils.isNotBlank(cause2.CauseVideoURL) && URLUtil.isValidUrl(cause2.CauseVideoURL)) {
						holder2.btnPlayCauseVideo.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(cause2.CauseVideoURL));
								startActivity(browserIntent);
							}
						});
						holder2.btnPlayCauseVideo.setVisibility(View.VISIBLE);
					}
					holder2.title.setText(cause2.Title);
					holder2.title.setTypeface(typeface);
					if (holder2.title != null) {
						holder2.btnshow.setOnClickListener(new OnClickListener() {
							public void onClick(View view) {
								Intent intent = new Intent(ActionListActivity.this, ActionDetailActivity.class);
					        	intent.putExtra(ActionDetailActivity.PROMO_DETAIL_EXTRA, cause2);
								startActivity(intent);
								finish();
							}
						});
					}
					
					if (holder2.image != null) {
						final String imageUrl = cause2.Image + "&index=1&p=sqr";
						downloader.loadDrawable(imageUrl, holder2.image, getResources().getDrawable(R.drawable.a1), false);
						holder2.image.post(new Runnable() {
						    public void run() {
						        holder2.imgBackground.setLayoutParams(new RelativeLayout.LayoutParams(holder2.image.getWidth(), holder2.image.getHeight()));
						    }
						});
					}	
					
					if (holder2.btnPayPal != null) {
						holder2.btnPayPal.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								onBuyPressed(cause2.Title, cause2.Uid, cause2.Image);
							}
						});
					}
					
					holder2.sumneed.setText(formatter.format(cause2.SumNeeded));
					holder2.sumneed.setTypeface(typeface);
					
					holder2.sumneedcyrr.setText(String.valueOf(cause2.Currency));
					holder2.sumneedcyrr.setTypeface(typeface);
					
					if (holder2.vLine != null) {
						Random rand = new Random();
						int randInt = rand.nextInt(3);
						switch (randInt) {
						case 1:
							holder2.vLine.setBackgroundColor(getResources().getColor(R.color.green_line));
							break;
						case 2:
							holder2.vLine.setBackgroundColor(getResources().getColor(R.color.purpur_line));
							break;
						default:
							holder2.vLine.setBackgroundColor(getResources().getColor(R.color.blue_line));
							break;
						}
					}

					// Only one child is added for the pair, and the row test reads the parity of
					// that child count.
					vCausesContainer.addView(row);
				} else {
					// A rect row shows one promo; it is also the only layout whose line view is
					// looked up.
					View row = mLayoutInflater.inflate(R.layout.row_active_rect_promo, null);
					ViewHolder holder = new ViewHolder();
					
					holder.vLine = row.findViewById(R.id.vLine);
					holder.image = (ImageView) row.findViewById(R.id.itm_image);
					holder.imgBackground = (ImageView) row.findViewById(R.id.imgBackground);
					holder.btnPayPal = (ImageView) row.findViewById(R.id.btnPayPal);
					holder.btnPlayCauseVideo = (ImageView) row.findViewById(R.id.btnPlayCauseVideo);
					holder.title = (TextView) row.findViewById(R.id.itm_title);
					holder.sumneed = (TextView) row.findViewById(R.id.itm_sumneed);
					holder.sumneedcyrr = (TextView) row.findViewById(R.id.itm_sumneedcyrr);
					holder.btnshow = (RelativeLayout) row.findViewById(R.id.btnPromoItem);
					
					if (StringUtils.isNotBlank(cause.CauseVideoURL) && URLUtil.isValidUrl(cause.CauseVideoURL)) {
						holder.btnPlayCauseVideo.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(cause.CauseVideoURL));
								startActivity(browserIntent);
							}
						});
						holder.btnPlayCauseVideo.setVisibility(View.VISIBLE);
					}
					holder.title.setText(cause.Title);
					holder.title.setTypeface(typeface);
					
					if (holder.title != null) {
						holder.btnshow.setOnClickListener(new OnClickListener() {
							public void onClick(View view) {
								Intent intent = new Intent(ActionListActivity.this, ActionDetailActivity.class);
					        	intent.putExtra(ActionDetailActivity.PROMO_DETAIL_EXTRA, cause);
								startActivity(intent);
								finish();
							}
						});
					}
					
					if (holder.image != null) {
						// Here the download also waits for layout, using center crop and a
						// "&p=rec" URL, so it starts only once the image view has its measured
						// size.
						holder.image.post(new Runnable() {
						    public void run() {
						    	final String imageUrl = cause.Image + "&index=1&p=rec";
						    	holder.imgBackground.setLayoutParams(new RelativeLayout.LayoutParams(holder.image.getWidth(), holder.image.getHeight()));
								holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
								downloader.loadDrawable(imageUrl, holder.image, getResources().getDrawable(R.drawable.a1), false);
						    }
						});
					}

					if (holder.btnPayPal != null) {
						holder.btnPayPal.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								onBuyPressed(cause.Title, cause.Uid, cause.Image);
							}
						});
					}
					
					DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
					symbols.setGroupingSeparator(' ');
					DecimalFormat formatter = new DecimalFormat("###,###.##", symbols);
					
					holder.sumneed.setText(formatter.format(cause.SumNeeded));
					holder.sumneed.setTypeface(typeface);
					
					holder.sumneedcyrr.setText(String.valueOf(cause.Currency));
					holder.sumneedcyrr.setTypeface(typeface);

					if (holder.vLine != null) {
						Random rand = new Random();
						int randInt = rand.nextInt(3);
						switch (randInt) {
						case 1:
							holder.vLine.setBackgroundColor(getResources().getColor(R.color.green_line));
							break;
						case 2:
							holder.vLine.setBackgroundColor(getResources().getColor(R.color.purpur_line));
							break;
						default:
							holder.vLine.setBackgroundColor(getResources().getColor(R.color.blue_line));
							break;
						}	
					}
				
					vCausesContainer.addView(row);
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Before Eclair the back key is handled here: a first press with no repeat clears the flag and
	 * calls onBackPressed, which sets it again. The menu key goes to the main menu and is reported
	 * as handled; every other key gets the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			isDoNotDestroyService = false;
			onBackPressed();
			res = super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			isDoNotDestroyService = true;
			final Intent intent = new Intent(this, MainMenuActivity.class);
			startActivity(intent);
			finish();
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	/**
	 * Replaces the default back step: the flag is set, MainActivity is started, and this screen
	 * finishes rather than returning to whatever was below it.
	 */
	@Override
	public void onBackPressed() {
		isDoNotDestroyService = true;
		Intent intent = new Intent(getBaseContext(), MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Holds one promo cell's views; a square row fills two holders, one for each half. vLine is
	 * assigned only in rect rows, so the colour step runs only there.
	 */
	private static class ViewHolder {
		View vLine;
	    TextView title;
	    TextView sumneed;
	    TextView sumneedcyrr;
	    ImageView image;
	    ImageView imgBackground;
	    ImageView btnPayPal;
	    ImageView btnPlayCauseVideo;
		RelativeLayout btnshow;
	}
	
	private MenuPopup mMenuPopup;
	/**
	 * Matched case-insensitively against the country_iso array when the screen is created.
	 */
	private static final String DEFAULT_COUNTRY = "us";
	
}
