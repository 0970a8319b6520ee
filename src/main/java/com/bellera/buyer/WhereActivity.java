/*
 * Shows a map of vendors around the user and lets the user filter them by a category spinner.
 * onCreate registers one receiver for the category and vendor broadcasts, prepares the map and
 * sends a category request. The category reply fills the spinner, and each selection sends a
 * vendor request built from mLocation. mLocation is seeded by the map-loaded callback and updated
 * by the location listener. Vendor replies become markers with the camera fitted to them. The
 * static isDoNotDestroyService flag, set by the navigation paths, decides in onDestroy whether
 * WebSocketService is stopped.
 */
package com.bellera.buyer;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.bellera.client.Client;
import com.bellera.dialog.WhereDialog;
import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.utils.Logger;
import com.bellera.utils.MenuPopup;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.request.models.AuthRequestModel;
import com.bellera.websocket.request.models.GetVendorRequestModel;
import com.bellera.websocket.response.BaseResponse;
import com.bellera.websocket.response.models.IdNameModel;
import com.bellera.websocket.response.models.VendorListResponseModel;
import com.bellera.websocket.service.WebSocketService;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WhereActivity extends BaseActivity implements View.OnClickListener, WhereDialog.OnOkClick {
	private static final String TAG = WhereActivity.class.getSimpleName();

	private static final int WAIT_LOCATION_DELAY = 5000;
	private static final int DEFAULT_ZOOM_LOCATION = 15;
	private static final int DEFAULT_CITY_LOCATION = 12;
	/**
	 * Static, so it is shared by every instance; the navigation paths set it true before finish()
	 * so onDestroy leaves the service running, and onDestroy resets it to false after each use.
	 */
	public static boolean isDoNotDestroyService = false;

	private Client mClient;
	/**
	 * Both filters are registered with the same receiver, and receive() tells the two replies
	 * apart by MethodId.
	 */
	private final IntentFilter intentFilterGetList = new IntentFilter(Values.GETCATEGORYVENDORS_BROADCAST_ACTION);
	private final IntentFilter intentFilterGetVendorList = new IntentFilter(Values.GETVENDORS_BROADCAST_ACTION);

	private MenuPopup mMenuPopup;
	protected SupportMapFragment mMapFragment;
	private GoogleMap mMap;
	/**
	 * Used both for the first camera position and as the fallback for mLocation before any real
	 * fix arrives.
	 */
	private LatLng mSanFrancisco = new LatLng(37.7750, -122.4183333);
	/**
	 * Becomes true after the first fix so the camera is animated to the user only once and later
	 * fixes just refresh mLocation.
	 */
	private boolean isLocated;
	private Location mLocation;
	private LinearLayout mLinear;
	/**
	 * Holds the server categories plus one appended "all" entry at the end, so spinner positions
	 * map one to one onto this list.
	 */
	private List<IdNameModel> mCategories;
	private final ArrayList<VendorListResponseModel> mVendors = new ArrayList<VendorListResponseModel>();
	
	/**
	 * Removed from mUiHandler in onDestroy so a pending toast cannot show after the activity is
	 * gone.
	 */
	private Runnable noLocationRunnable = new Runnable() {

		@Override
		public void run() {
			Toast.makeText(WhereActivity.this, R.string.cant_get_your_location, Toast.LENGTH_LONG).show();
		}
	};
	protected Spinner mCategoriesSpinner;
	private View vVendors;
	
	protected NotificationManager notifyMng;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_where);

		vVendors = findViewById(R.id.vVendors);

		mCategoriesSpinner = (Spinner) findViewById(R.id.spType);
		mCategoriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				
			}

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
				// mCategories stays null until the first category reply, so selections on the
				// resource-based placeholder adapter send nothing; e.g. with 3 server categories
				// the list has 4 entries and position 3 requests all vendors.
				if (mCategories != null) {
					// the last entry is the "all" item
					if (pos == mCategories.size() - 1) {
						getVendors(null);
					} else {
						getVendors(mCategories.get(pos).Id);
					}
				}
			}
		});
		// Placeholder entries shown until setCategory replaces this adapter with the server
		// categories.
		ArrayAdapter<CharSequence> spMapAdapter = ArrayAdapter.createFromResource(this, R.array.settings_mapwhere_type, android.R.layout.simple_spinner_item);
		spMapAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		mCategoriesSpinner.setAdapter(spMapAdapter);

		mMapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview));

		mLinear = (LinearLayout) findViewById(R.id.root_layout);
		applyTypeface(getParentView(mLinear), getTypeface(this));

		// custom action bar
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setCustomView(R.layout.action_bar_main);

		mClient = MyApp.getInstance().getClient();

		// The same receiver is registered twice and is unregistered once in onDestroy.
		LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(receiver, intentFilterGetList);
		LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(receiver, intentFilterGetVendorList);

		// The map is set up before the category request so the map-loaded callback can issue the
		// first vendor request independently of the category reply.
		setUpMapIfNeeded();
		getCategoryVendors();
	}

	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already
		// instantiated the map.
		if (mMap == null) {
			// Without the fragment mMap stays null, and every later getVendors call only shows the
			// map_not_working toast.
			if (mMapFragment == null) {
				return;
			}

			mMap = mMapFragment.getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				mMap.setMyLocationEnabled(true);
				// Gestures and buttons are off, so the camera moves only through the code in this
				// class.
				mMap.getUiSettings().setAllGesturesEnabled(false);
				mMap.getUiSettings().setZoomControlsEnabled(false);
				mMap.getUiSettings().setMyLocationButtonEnabled(false);

				mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

					@Override
					public void onMapLoaded() {
						// Once the map has loaded, mLocation is seeded with the fixed default
						// coordinates unless a real fix came first, so getVendors has a position.
						// onMyLocationChange overwrites it later.
						if (mLocation == null) {
							// Supplies mLocation before any fix so the first getVendors(null) call
							// is not rejected for missing location.
							mLocation = new Location("network");
							mLocation.setLatitude(mSanFrancisco.latitude);
							mLocation.setLongitude(mSanFrancisco.longitude);
						}
						
						getVendors(null);
					}
				});

				// Starts at the default point with zoom 12 until the first fix animates the camera
				// to the user.
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mSanFrancisco, DEFAULT_CITY_LOCATION));

				mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

					@Override
					public void onMyLocationChange(Location location) {

						// Every update replaces mLocation, so the next vendor request always uses
						// the latest fix.
						mLocation = location;
						if (!isLocated) {
							mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()),
									DEFAULT_CITY_LOCATION));
							isLocated = true;
						}
					}

				});
			}
		}
	}

	@Override
	public void exitWhere() {
		onBackPressed();
	}

	/**
	 * A null id means no category filter; the request needs both a map and a location, and each
	 * missing one stops it with its own toast before anything is sent.
	 */
	private void getVendors(Integer id) {

		if (mMap == null) {
			Toast.makeText(this, R.string.map_not_working, Toast.LENGTH_LONG).show();
			return;
		}

		if (mLocation == null) {
			Toast.makeText(this, R.string.cant_get_your_location, Toast.LENGTH_LONG).show();
			return;
		}

		GetVendorRequestModel vendorRequestModel = new GetVendorRequestModel();
		vendorRequestModel.Uid = mClient.getClientUid();
		vendorRequestModel.CategoryId = id;
		vendorRequestModel.CityId = "";
		vendorRequestModel.Lat = mLocation.getLatitude();
		vendorRequestModel.Lon = mLocation.getLongitude();

		String json = GsonHelper.toJson(new BaseRequest.GetVendorRequest(vendorRequestModel));

		// A null serialization result is reported to the user as a connection problem instead of
		// being sent.
		if (json != null) {

			send(json);
		} else {
			Toast.makeText(this, R.string.reconnect_not_connection, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Replaces the stored vendors and markers, then fits the camera to a bounds built from every
	 * vendor position plus the user location, with 50 px padding.
	 */
	private void setVendors(Collection<VendorListResponseModel> items) {
		mVendors.clear();
		if (mMap != null) {
			mMap.clear();
		}
		// Without a map the vendors are still kept in mVendors but nothing is drawn.
		if (mMap == null) {
			mVendors.addAll(items);
		} else {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (VendorListResponseModel it : items) {
				mVendors.add(it);
				LatLng position = new LatLng(it.Lat, it.Lon);
				mMap.addMarker(new MarkerOptions().title(getString(R.string.coming_soon)).position(position));
				builder.include(position);
			}
			if (mLocation != null) {
				builder.include(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
			}

			// LatLngBounds.Builder.build needs at least one point; receive() only calls this with
			// a non-empty list, so the builder always has a vendor.
			mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
		}
	}

	/**
	 * Requests the category list for the client uid and language; unlike getVendors, a null
	 * serialization result here is dropped silently.
	 */
	private void getCategoryVendors() {

		AuthRequestModel authRequestModel = new AuthRequestModel();
		authRequestModel.Uid = mClient.getClientUid();
		authRequestModel.Debug = true;
		authRequestModel.Locale = mClient.getLanguage();

		String requestModelJson = GsonHelper.toJson(new BaseRequest.GetCategoryVendorsRequest(authRequestModel));

		if (requestModelJson != null) {

			send(requestModelJson);
		}
	}

	/**
	 * callback click on view in this Activity
	 * 
	 * @param v
	 *            - view was clicked
	 */
	@Override
	public void onClick(View v) {
		// Both the main-menu and cancel buttons set the flag before finish() so the socket service
		// survives the switch of screens.
		switch (v.getId()) {
		case R.id.absBtnMainMenu:
			isDoNotDestroyService = true;
			Intent intent = new Intent(this, MainMenuActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.btnShareFb:
			shareFbPost(getString(R.string.quarter_back_link_live));
			break;
		case R.id.btnCancel:
			isDoNotDestroyService = true;
			Intent intentMain = new Intent(getBaseContext(), MainActivity.class);
			startActivity(intentMain);
			finish();
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		// Only a destroy not caused by this class's own navigation stops the service; the flag is
		// then cleared for the next instance.
		if (!isDoNotDestroyService) {
			stopService(new Intent(this, WebSocketService.class));
		}
		isDoNotDestroyService = false;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		mUiHandler.removeCallbacks(noLocationRunnable);
		super.onDestroy();
	}

	@Override
	protected void receive(String message) {

		// The first parse reads only MethodId, and the message is then parsed again into the
		// matching typed response.
		BaseResponse baseResponse = GsonHelper.fromJson(message, BaseResponse.class);

		if (baseResponse.MethodId == Methods.GetCategoryVendors.getId()) {

			BaseResponse.GetCategoryVendorsResponse getResponse = GsonHelper.fromJson(message, BaseResponse.GetCategoryVendorsResponse.class);

			// A null parse is reported as a service error when the device is online and as a
			// connection error otherwise.
			if (getResponse == null) {
				if (isOnline()) {
					showInfoDialog(R.string.msg_services_connection_error);
				} else {
					showInfoDialog(R.string.msg_connection_error);
				}
			} else {
				if (getResponse.Status == ResponseStatusEnum.Ok.getId() && getResponse.Context != null) {
					// An empty category list leaves the vendors filter view as it was and keeps
					// the placeholder adapter.
					if (getResponse.Context.size() > 0) {
						setCategory(getResponse.Context);
						vVendors.setVisibility(View.VISIBLE);
					}
				} else {
					String msg = getString(R.string.error_response, getResponse.Message);

					// The server's Message is shown when present; otherwise the formatted
					// error_response text is used.
					showInfoDialog(StringUtils.defaultString(getResponse.Message, msg));
				}
			}
		} else if (baseResponse.MethodId == Methods.GetVendors.getId()) {

			BaseResponse.GetVendorListResponse getResponse = GsonHelper.fromJson(message, BaseResponse.GetVendorListResponse.class);

			if (getResponse == null) {
				if (isOnline()) {
					showInfoDialog(R.string.msg_services_connection_error);
				} else {
					showInfoDialog(R.string.msg_connection_error);
				}
			} else {
				if (getResponse.Status == ResponseStatusEnum.Ok.getId() && getResponse.Context != null) {
					if (getResponse.Context.size() > 0) {
						setVendors(getResponse.Context);
					} else {
						// An empty vendor list leaves the existing markers unchanged and only
						// shows the linked dialog.
						showInfoLinkedDialog(R.string.action_where_errorpoint);
					}
				} else {
					String msg = getString(R.string.error_response, getResponse.Message);

					showInfoDialog(StringUtils.defaultString(msg));
				}
			}
		}
	}

	private void setCategory(List<IdNameModel> list) {
		// The "all" item is appended to the list object from the response itself, not to a copy.
		mCategories = list;
		if (mCategories != null && !mCategories.isEmpty()) {
			IdNameModel allItem = new IdNameModel();
			allItem.Name = getString(R.string.all);
			// The "all" item gets no Id; the spinner listener recognizes it by its last position
			// and sends a null category.
			mCategories.add(allItem);

			String[] data = new String[mCategories.size()];

			for (int i = 0; i < data.length; i++) {
				data[i] = mCategories.get(i).Name;
			}

			// Overrides both view methods so closed and dropped-down items use the same app
			// typeface.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, data) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					TextView view = (TextView) super.getView(position, convertView, parent);
					view.setTypeface(getTypeface(getContext()));

					return view;
				}

				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					TextView view = (TextView) super.getDropDownView(position, convertView, parent);
					view.setTypeface(getTypeface(getContext()));
					return view;
				}
			};
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			mCategoriesSpinner.setAdapter(adapter);

			// Selecting the last position picks the appended "all" item, which the listener maps
			// to getVendors(null).
			if (mCategoriesSpinner.getCount() > 0) {
				mCategoriesSpinner.setSelection(mCategoriesSpinner.getCount() - 1);
			}

		}
	}

	/**
	 * Takes the message string from the Values.EXTRA extra and hands it to receive(); any
	 * exception is logged so a malformed message does not crash the activity.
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
	public void onResume() {
		super.onResume();

		// Without a stored client uid no request can be built, so the screen closes on every
		// resume in that state.
		if (!mClient.isExistClientUid()) {
			finish();
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Before Eclair the back key is routed here to onBackPressed by hand; the menu key opens
		// the main menu with the service kept and consumes the event.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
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

	@Override
	public void onBackPressed() {
		// Back always goes to MainActivity rather than to the previous screen, and keeps the
		// socket service running.
		isDoNotDestroyService = true;
		Intent intent = new Intent(getBaseContext(), MainActivity.class);
		startActivity(intent);
		finish();
	};

}
