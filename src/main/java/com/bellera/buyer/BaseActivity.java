/*
 * Gives each buyer screen its shared plumbing: it talks to the app's websocket service through
 * local broadcasts, shows the shared reconnect, version and alert dialogs, and runs PayPal
 * payments and Facebook sharing. Outgoing requests are turned into JSON with GsonHelper and handed
 * to BroadCastHelper by send, while local receivers registered in onCreate and removed in
 * onDestroy react to reconnect states and version replies. A payment started by showPayPal comes
 * back through onActivityResult, which reports the confirmation to the server and then offers
 * Facebook share links; every other request code is forwarded to the Facebook callback manager.
 * GCM registration runs in RegisterGcmTask, whose success posts a runnable that resends the push
 * id every minute on the UI handler. Only one general dialog is tracked in mAlertDialog, so each
 * show method hides the previous one first.
 */
package com.bellera.buyer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.IntentCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.bellera.adapters.SharePostAdapter;
import com.bellera.client.Client;
import com.bellera.client.ClientPref;
import com.bellera.dialog.ReconnectDialog;
import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.utils.Logger;
import com.bellera.utils.Utils;
import com.bellera.websocket.BroadCastHelper;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.request.models.DonateStatusRequestModel;
import com.bellera.websocket.request.models.PaymentDetailRequestModel;
import com.bellera.websocket.request.models.SendPushIdRequestModel;
import com.bellera.websocket.response.BaseResponse;
import com.bellera.websocket.response.models.VersionModelResponseModel;
import com.bellera.websocket.service.BaseWebSocketService;
import com.bellera.websocket.service.WebSocketService;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ReconnectDialog.OnActionListener so the reconnect dialog created in reconnect can
 * call back reconnectNow and exit on this activity.
 */
public class BaseActivity extends SherlockFragmentActivity implements ReconnectDialog.OnActionListener {

	private static final String TAG = BaseActivity.class.getSimpleName();

	/**
	 * Hour of day on the 0 to 23 Calendar.HOUR_OF_DAY scale; the tick receiver restarts the task
	 * at minute zero of this hour, so 5 means 05:00 local time.
	 */
	protected static final int RESTART_HOUR = 5;

	/**
	 * Request code handed to the Play Services error dialog in checkPlayServices.
	 */
	protected static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Delay between push id resends in milliseconds: 1000 * 60 = 60000, one minute.
	 */
	public static final int PUSH_ID_SEND_UPDATE_PERIOD = 1000 * 60;


    /**
     * Request code for the PayPal PaymentActivity; onActivityResult handles only this code itself.
     */
    public static final int REQUEST_CODE_PAYMENT = 1;

	/**
	 * Created on the thread that constructs the activity, which is the main thread, so runnables
	 * posted to it, such as sendPushIdRunnable, run on the UI thread.
	 */
	protected Handler mUiHandler = new Handler();
	public ActionBar mActionBar;

	private ReconnectDialog mReconnectDialog;
	/**
	 * The single general dialog (info, question or list) currently tracked; every show method
	 * calls hideAlertDialog first and then replaces this reference.
	 */
	protected AlertDialog mAlertDialog;

	/**
	 * Kept apart from mAlertDialog so showing an info or question dialog does not dismiss the
	 * update prompt; showVersionDialog does not build a second one while this one is showing.
	 */
	private AlertDialog mVersionDialog;

	private MyApp mApp;
	private Client mClient;
	protected ClientPref mClientPreferences;

	/**
	 * Created lazily inside RegisterGcmTask.doInBackground the first time a registration runs.
	 */
	protected GoogleCloudMessaging mGoogleCloudMessaging;

	/**
	 * Shared by all Facebook share dialogs; onActivityResult forwards non-payment results here so
	 * the callbacks registered in shareFbPost fire.
	 */
	protected CallbackManager mFbCallbackManager;

    /**
     * Non-null from the moment a RegisterGcmTask is constructed until its onPostExecute runs, so
     * subclasses can tell whether a registration is still pending.
     */
    protected RegisterGcmTask mRegisterGcmTask;

    /**
     * Set once in onCreate and read by isOnline.
     */
    protected ConnectivityManager mConnectivityManager;
    /**
     * Fetched again on every onResume.
     */
    protected InputMethodManager mInputManager;

    private static final String CONFIG_ENVIRONMENT_SANDBOX = PayPalConfiguration.ENVIRONMENT_SANDBOX;
    private static final String CONFIG_ENVIRONMENT_LIVE = PayPalConfiguration.ENVIRONMENT_PRODUCTION;

    /**
     * Read from the app's string resources while the class is being initialized, so
     * MyApp.getInstance() must already return the application instance before BaseActivity is
     * first loaded.
     */
    private static final String CONFIG_CLIENT_ID_SANDBOX = MyApp.getInstance().getString(R.string.paypal_client_id_sanbox);
    private static final String CONFIG_CLIENT_ID_LIVE = MyApp.getInstance().getString(R.string.paypal_client_id_live);

    /**
     * Static PayPal settings attached to every payment intent built in showPayPal; this
     * configuration uses the production environment with the live client id.
     */
    public static final PayPalConfiguration config = new PayPalConfiguration()
            .environment(CONFIG_ENVIRONMENT_LIVE)
            .clientId(CONFIG_CLIENT_ID_LIVE);


    /**
	 * Minute tick filter, used to restart the app at 5am.
	 */
	private IntentFilter intentFilterTimeTick = new IntentFilter(Intent.ACTION_TIME_TICK);

	/**
	 * Registered in onStart and unregistered in onStop, so the check runs only while the activity
	 * is started; the system sends ACTION_TIME_TICK once a minute.
	 */
	protected final BroadcastReceiver onMinuteTickReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Calendar calendar = Calendar.getInstance();
			Logger.e("TIME_TICK", "HOUR_OF_DAY = " + calendar.get(Calendar.HOUR_OF_DAY) + ", MINUTE = " + calendar.get(Calendar.MINUTE));
			// Matches only the single tick at minute zero of RESTART_HOUR: at 05:00 the app
			// restarts, while at 05:01 or 17:00 nothing happens.
			if (calendar.get(Calendar.HOUR_OF_DAY) == RESTART_HOUR && calendar.get(Calendar.MINUTE) == 0) {
				Intent splashIntent = new Intent(BaseActivity.this, SplashActivity.class);
				ComponentName cn = splashIntent.getComponent();
				// makeRestartActivityTask builds an intent that clears the current task and starts
				// SplashActivity as its new root, so the whole app starts over from the splash
				// screen.
				Intent restartIntent = IntentCompat.makeRestartActivityTask(cn);
				startActivity(restartIntent);
			}

		}

	};


	/** Reconnect receiver, shows the reconnect dialog. */
	private final IntentFilter intentFilterReconnect = new IntentFilter(Values.RECONNECT_ACTION);
	/**
	 * Registered on the local broadcast manager in onCreate; turns each reconnect broadcast into a
	 * call to reconnect.
	 */
	protected final BroadcastReceiver receiverReconnect = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.e(TAG, "receiverReconnect onReceive");
			try {
				// A missing state extra falls back to 0 and a missing delay to -1 before reaching
				// reconnect; any exception thrown while mapping the state or inside reconnect is
				// logged and the broadcast is dropped.
				@SuppressWarnings("static-access")
				BaseWebSocketService.State state = BaseWebSocketService.State
						.valueOfInteger(intent.getIntExtra(Values.EXTRA_RECONNECT_STATE, 0));
				int delay = intent.getIntExtra(Values.EXTRA_RECONNECT_DELAY, -1);
				reconnect(state, delay);
			} catch (Exception e) {
				Logger.e(TAG, "receiverReconnect onReceive", e);
				e.printStackTrace();
			}


		}

	};

    /**
     * Sends the push id only when both the client uid and the GCM registration id are non-blank,
     * then posts itself again after PUSH_ID_SEND_UPDATE_PERIOD. If either value is blank the
     * runnable neither sends nor reschedules, which ends the repeating chain.
     */
    protected Runnable sendPushIdRunnable = new Runnable() {

        @Override
        public void run() {
            if(StringUtils.isNotBlank(mClient.getClientUid())
                    && StringUtils.isNotBlank(mClient.getGcmRegId())){
                // Sending PushID is scheduled - Send PushId request
                SendPushIdRequestModel request = new SendPushIdRequestModel();
                request.Uid = mClient.getClientUid();
                request.PushId = mClient.getGcmRegId();
                // CurrentPromo stays unset when the client has no current promo.
                if(StringUtils.isNotBlank(mClient.getPromoCurrent())) {
                    request.CurrentPromo = mClient.getPromoCurrent();
                }
                String json = GsonHelper
                        .toJson(new BaseRequest.SendPushId(request));
                // When GsonHelper.toJson yields null nothing is sent this round, but the next run
                // is still scheduled below.
                if(json != null){
                    send(json);
                }
                mUiHandler.postDelayed(this, PUSH_ID_SEND_UPDATE_PERIOD);
            }
        }
    };

    /** Message receiver. */
	protected final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Passes the raw EXTRA string to receive, which does nothing in this class; subclasses
			// override receive to handle messages, and any exception they throw is logged here
			// instead of escaping the receiver.
			try {
				String message = intent.getStringExtra(Values.EXTRA);
				receive(message);
			} catch (Exception e) {
				Logger.e(TAG, "BroadcastReceiver onReceive", e);
			}
		}

	};



	/** Version message receiver. */
	private final IntentFilter intentFilterGetVersion = new IntentFilter(Values.GET_VERSION_BROADCAST_ACTION);
	/**
	 * Registered locally in onCreate; reacts only to GetVersion replies and opens the update
	 * dialog when the server's client version rules out the installed one.
	 */
	protected final BroadcastReceiver receiverGetVersion = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String message = intent.getStringExtra(Values.EXTRA);
				BaseResponse.GetVersionResponse getVersionResponse = GsonHelper.fromJson(message,
						BaseResponse.GetVersionResponse.class);
				// Replies that fail to parse or carry another method id are ignored.
				if(getVersionResponse == null || getVersionResponse.MethodId != Methods.GetVersion.getId()){
					return;
				}

                VersionModelResponseModel versionModel =
                        getVersionResponse.Context;

				if (getVersionResponse.Status == ResponseStatusEnum.Ok.getId()
						&& versionModel != null) {
					// The server's version is saved to preferences before the check, so later
					// reconnect calls, which read CurrentVersion from preferences, see the same
					// value.
					mClientPreferences.CurrentVersion(versionModel.VersionClient);
					if(!Utils.isAvailableVersion
							(mApp.getAppVersion(), mClientPreferences.CurrentVersion())) {
						// The reconnect dialog is dismissed first so only the version dialog stays
						// on screen; reconnect itself does nothing while the version is
						// unavailable, so it does not reappear.
						if(mReconnectDialog != null && mReconnectDialog.isShowing()){
							mReconnectDialog.dismiss();
						}
						showVersionDialog();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.e(TAG, "BroadcastReceiver onReceive", e);
			}
		}

	};

    /**
     * Loads a new Typeface from the helvetica.ttf asset on each call; callers that apply it to
     * many views can keep the returned object and pass it to applyTypeface.
     */
    public static Typeface getTypeface(Context context) {
		return Typeface.createFromAsset(context.getAssets(), "helvetica.ttf");
	}

	/**
	 * Plays the sound at a URI string, such as the android.resource URI built in onActivityResult
	 * for the payment success sound.
	 */
	protected void playRingtone(String uri) {
		Uri notification = Uri.parse(uri);
		Ringtone r = RingtoneManager.getRingtone(BaseActivity.this, notification);
		r.play();
	}

    /**
     * Sets up the collaborators used by every later call, so subclasses must call super.onCreate
     * before touching mClientPreferences, mConnectivityManager or mActionBar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        mApp = MyApp.getInstance();
        mClient = mApp.getClient();
        mClientPreferences = new ClientPref(this);
        mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        mActionBar = getSupportActionBar();
		if(mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setIcon(R.drawable.ic_menu);
		}
		this.mFbCallbackManager = CallbackManager.Factory.create();

		// Locks every screen built on this class to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Show reconnect dialog.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverReconnect, intentFilterReconnect);

		// Version.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverGetVersion, intentFilterGetVersion);


	}

    /**
     * Starts no payment itself; it opens DonateActivity with the cause name, logo URL and cause
     * uid as extras.
     */
    public void onBuyPressed(final String payName, String causeUid, String logoUrl){

            Intent intent = new Intent(BaseActivity.this, DonateActivity.class);
        intent.putExtra(DonateActivity.CAUSE_NAME_EXTRA, payName);
        intent.putExtra(DonateActivity.CAUSE_LOGO_EXTRA, logoUrl);
        intent.putExtra(DonateActivity.CAUSE_UID_EXTRA, causeUid);

		startActivity(intent);
    }

    /**
     * Starts PayPal's PaymentActivity for a USD sale of payAmount with the shared config; the
     * outcome arrives later in onActivityResult under REQUEST_CODE_PAYMENT.
     */
    public void showPayPal(float payAmount, String payName) {

        PayPalPayment thingToBuy = getThingToBuy(String.valueOf(payAmount), PayPalPayment.PAYMENT_INTENT_SALE, payName);

        Intent intent = new Intent(BaseActivity.this, PaymentActivity.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);

        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);

        startActivityForResult(intent, REQUEST_CODE_PAYMENT);

        // Runs as soon as the payment screen is launched, before any result is known, so it is
        // sent whether the user later pays or cancels.
        sendPaymentStatus();

    }

    /**
     * Sends only the client uid in a SetDonateStatusRequest; a null JSON result sends nothing.
     */
    private void sendPaymentStatus() {
        DonateStatusRequestModel request = new DonateStatusRequestModel();
        request.Uid = mClient.getClientUid();
        String json = GsonHelper
                .toJson(new BaseRequest.SetDonateStatusRequest(request));
        if(json != null){
            send(json);
        }
    }

    /**
     * Builds the payment from the decimal text of the amount: showPayPal passes
     * String.valueOf(0.25f), which is "0.25", giving BigDecimal 0.25 in currency USD.
     */
    private PayPalPayment getThingToBuy(String payAmount, String paymentIntent, String payName) {
        return new PayPalPayment(new BigDecimal(payAmount), "USD",
                payName, paymentIntent);
    }

	/**
	 * Shares a bare link. The registered callbacks only log, and the dialog is shown only when
	 * ShareDialog.canShow allows link content; otherwise the call does nothing.
	 */
	protected void shareFbPost(String url){
		ShareDialog shareDialog = new ShareDialog(this);
		shareDialog.registerCallback(mFbCallbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				Logger.e(TAG, "FacebookCallback", "onSuccess PostId = " + result.getPostId());
			}

			@Override
			public void onCancel() {
				Logger.e(TAG, "FacebookCallback", "onCancel");

			}

			@Override
			public void onError(FacebookException e) {
				Logger.e(TAG, "FacebookCallback", "onError e = " + e);

			}
		});
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
					.setContentUrl(Uri.parse(url))
					.build();
			shareDialog.show(linkContent);
		}
	}

	/**
	 * Same as the one-argument form, with a title and description added to the link content;
	 * onActivityResult uses this form for the post-payment shares.
	 */
	protected void shareFbPost(String url, String description, String title){

		ShareDialog shareDialog = new ShareDialog(this);
		shareDialog.registerCallback(mFbCallbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				Logger.e(TAG, "FacebookCallback", "onSuccess PostId = " + result.getPostId());
			}

			@Override
			public void onCancel() {
				Logger.e(TAG, "FacebookCallback", "onCancel");

			}

			@Override
			public void onError(FacebookException e) {
				Logger.e(TAG, "FacebookCallback", "onError e = " + e);

			}
		});
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
					.setContentTitle(title)
					.setContentDescription(description)
					.setContentUrl(Uri.parse(url))
					.build();
			shareDialog.show(linkContent);
		}
	}

    /**
     * Also attaches an image URL, parsed with Uri.parse just like url.
     */
    protected void shareFbPost(String url, String description, String title, String image){

        ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(mFbCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Logger.e(TAG, "FacebookCallback", "onSuccess PostId = " + result.getPostId());
            }

            @Override
            public void onCancel() {
                Logger.e(TAG, "FacebookCallback", "onCancel");

            }

            @Override
            public void onError(FacebookException e) {
                Logger.e(TAG, "FacebookCallback", "onError e = " + e);

            }
        });
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(title)
                    .setContentDescription(description)
                    .setContentUrl(Uri.parse(url))
                    .setImageUrl(Uri.parse(image))
                    .build();
            shareDialog.show(linkContent);
        }
    }

    /**
     * Payment results are handled here; every other request code, including Facebook share
     * results, goes to mFbCallbackManager so its registered callbacks run.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                PaymentConfirmation confirm =
                        data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirm != null) {
                    try {
                        String transactionId = "";

                        // The transaction id is read from the confirmation's response.id; if that
                        // field is absent or not an object, the exception is swallowed and an
                        // empty id is sent.
                        try {
                            transactionId = ((JSONObject) confirm.toJSONObject().get("response"))
                                    .getString("id");
                        } catch (Exception e) {
                        }

                        playRingtone("android.resource://" + getPackageName() + "/"
                                        + R.raw.success_payment);
                        // send the payment details back to the server
                        sendPaymentConfirmation(transactionId, confirm.getPayment().toJSONObject().toString());

                        // Asks with yes and no buttons whether to share; only yes runs the
                        // runnable that builds the share chooser, and no does nothing.
                        showQuestionDialog(R.string.success_25c_payment, new Runnable() {
                            @Override
                            public void run() {
                                String[] text_for_buyer = getResources().getStringArray(R.array.payment_text_for_buyer);
                                // Fills the first text with the supported promo count and appends
                                // good_job only when the count is above one: a count of 3 adds a
                                // space plus that string, a count of 1 adds nothing.
                                text_for_buyer[0] = String.format(text_for_buyer[0], mClient.getSupportPromoCount()) +
                                        (mClient.getSupportPromoCount() > 1 ? " " + getString(R.string.good_job) : "");
                                text_for_buyer[1] = String.format(text_for_buyer[1], mClient.getPromoTitleCurrent());
                                TextView title = new TextView(BaseActivity.this);
                                title.setBackgroundColor(ContextCompat.getColor(BaseActivity.this, R.color.blue_line));
                                title.setTextColor(Color.WHITE);
                                title.setTypeface(null, Typeface.BOLD);
                                title.setText(R.string.select_what_to_share);
                                // 20 dp converted to pixels for the current screen density, used
                                // as padding on all four sides of the title; the dialog builders
                                // below use the same padding.
                                int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
                                title.setPadding(dp, dp, dp , dp);
                                // Lists the landing pages with their texts through
                                // SharePostAdapter; the tapped position picks the title and
                                // description at the same index in payment_titles and
                                // payment_descriptions, so those arrays need at least as many
                                // entries as the list.
                                new AlertDialog.Builder(BaseActivity.this)
                                        .setCustomTitle(title)
                                        .setCancelable(true)
                                        .setAdapter(new SharePostAdapter(BaseActivity.this,
                                                getResources().getStringArray(R.array.payment_landing_pages),
                                                text_for_buyer),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int item) {
                                                        String title = getResources().getStringArray(R.array.payment_titles)[item];
                                                        String description = getResources().getStringArray(R.array.payment_descriptions)[item];
                                                        String link = getString(R.string.fb_public_link);
                                                        // Position 0 shares the client's achievements page
                                                        // with the promo count formatted into the
                                                        // description, and position 1 shares the current
                                                        // promo's charity page; any other position shares
                                                        // nothing.
                                                        switch (item) {
                                                            case 0:
                                                                link = getString(R.string.my_charity_achievments_link_live) + mClient.getClientUid();
                                                                description = String.format(description, mClient.getSupportPromoCount());
                                                                shareFbPost(link, description, title);
                                                                break;
                                                            case 1:
                                                                link = getString(R.string.charity_page_live) + mClient.getPromoCurrent();
                                                                shareFbPost(link, description, title);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                })
                                        .show();
                            }
                        }, null, R.string.btn_text_yes, R.string.btn_text_no);

                        // toString(4) pretty-prints with four-space indentation and can throw
                        // JSONException, which the catch below logs.
                        Logger.d(TAG, "confirm(4) = " + confirm.toJSONObject().toString(4));
                        Logger.d(TAG, "confirm.getPayment() = " + confirm.getPayment().toJSONObject().toString(4));
                        // Shows the last donation price and commission from preferences, the same
                        // two values that sendPaymentConfirmation adds into Amount.
                        Toast.makeText(this,
                                getString(R.string.plus_paypal_comission_after,
                                        mClientPreferences.LastDonatePrice(),
                                        mClientPreferences.LastDonateComission()
                                        ),
                                Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                        Logger.e(TAG, "an extremely unlikely failure occurred: ", e);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Logger.d(TAG, "The user canceled.");
            } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                Logger.d(TAG, "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
            }
        } else {
			mFbCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Sends the PayPal payment details of the last donation to the server.
    private void sendPaymentConfirmation(String transactionId, String payment) {
        try {
            // Cause, QuarterBack and BelleRa flags come from the values saved in preferences for
            // the last donation, not from the PayPal confirmation.
            PaymentDetailRequestModel request = new PaymentDetailRequestModel();
            request.Uid = mClient.getClientUid();

            request.PromoId = mClientPreferences.LastDonateCause();
            request.IsQuarterBack = mClientPreferences.LastQuarterBackState();
            request.IsBelleRa = mClientPreferences.LastBelleRaState();
            // Add comission to total amount
            request.Amount = mClientPreferences.LastDonateComission()
                    + mClientPreferences.LastDonatePrice();

            request.TransactionId = transactionId;
            // The payment JSON is encoded as UTF-8 and then Base64 with DEFAULT flags, which
            // inserts line breaks into long output; UTF-8 is always supported, so the catch below
            // is not expected to run.
            request.PaymentDetail = Base64.encodeToString
                    (payment.getBytes("UTF-8"), Base64.DEFAULT);
            String json = GsonHelper.toJson(new BaseRequest.SendPaymentDetailRequest(request));
            if(json != null){
                send(json);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID or the app version has changed since registration.
	 */
    protected String getRegistrationId(Context context) {
        String registrationId = mClient.getGcmRegId();
        int registeredVersion = mClient.getRegisteredVersionCode();
        int currentVersion = getAppVersion(context);
        // An id saved under another versionCode counts as missing: registered 12 with current 13
        // returns an empty string, the same as a blank id.
        if (StringUtils.isBlank(registrationId) || registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    /**
	 * @return Application's {@code versionCode} from the {@code PackageManager}.
	 */
    protected int getAppVersion(Context context) {
        // NameNotFoundException for the app's own package becomes an unchecked RuntimeException,
        // so callers get a plain int with no checked exception.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
    protected boolean checkPlayServices() {
        // Returns true only for SUCCESS. A user-recoverable problem shows Google's error dialog,
        // any other failure is only logged, and both of these return false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Logger.d(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }


    /**
     * Async task for registering on GcmService
     */
    public class RegisterGcmTask extends AsyncTask<Void, Void, String> {
        /**
         * Stores itself in mRegisterGcmTask at construction, before execute is called, so the
         * field marks a registration in progress.
         */
        RegisterGcmTask(){
            mRegisterGcmTask = this;
        }

        @Override
        protected String doInBackground(Void... params) {
            String regid = "";
            try {
                if (mGoogleCloudMessaging == null) {
                    mGoogleCloudMessaging = GoogleCloudMessaging.getInstance(getApplicationContext());
                }
                regid = mGoogleCloudMessaging.register(getString(R.string.SENDER_ID));

            } catch (IOException ex) {
                // Registration failed, an empty id is returned.
            }
            return regid;
        }

        @Override
        protected void onPostExecute(String regid) {
            super.onPostExecute(regid);
            // Cleared on the UI thread whether or not registration worked, so a new task can be
            // started afterwards.
            mRegisterGcmTask = null;
            // On success the id, the current versionCode that getRegistrationId later checks and
            // the need-send flag are saved, then sendPushIdRunnable is posted to start the
            // minute-by-minute resend.
            if(StringUtils.isNotBlank(regid)){

                mClient.setRegisteredVersionCode(getAppVersion(getApplicationContext()));
                mClient.setGcmRegId(regid);
                mClient.setNeedSendPush(true);

                mUiHandler.post(sendPushIdRunnable);
            }
        }
    };

    /**
     * Reconnect action.
     * @param state: Reconnect dialog state.
     * @param delay: Reconnect delay.
     */
	private void reconnect(BaseWebSocketService.State state, int delay) {
		// While the stored version is unavailable nothing happens, leaving the version dialog in
		// charge. Otherwise CONNECTING, WILL_BE_CONNECTING and DISCONNECTED create or reuse the
		// dialog and set its mode, and every other state dismisses it.
		if(Utils.isAvailableVersion
				(mApp.getAppVersion(), mClientPreferences.CurrentVersion())) {
            Logger.e(TAG, "reconnect", "state: " + state.toString() + " delay: " + delay);
            if (state == BaseWebSocketService.State.CONNECTING
                    || state == BaseWebSocketService.State.WILL_BE_CONNECTING
                    || state == BaseWebSocketService.State.DISCONNECTED) {
                try {
                    if (mReconnectDialog == null) {
                        mReconnectDialog = new ReconnectDialog(this, this);
                    }
                    if (!mReconnectDialog.isShowing()) {
                        mReconnectDialog.show();
                    }
                    switch (state) {
                        case CONNECTING:
                            mReconnectDialog.connecting();
                            break;
                        case WILL_BE_CONNECTING:
                            // The delay from the broadcast, -1 when the extra was missing, is
                            // passed on unchanged.
                            mReconnectDialog.willBeReconnect(delay);
                            break;
                        case DISCONNECTED:
                            mReconnectDialog.disconnected();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Dismissing also drops the reference, so the next matching state builds a fresh
                // dialog.
                if (mReconnectDialog != null && mReconnectDialog.isShowing()) {
                    try {
                        mReconnectDialog.dismiss();
                        mReconnectDialog = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
	}

	@Override
	public void reconnectNow(boolean isOnline) {
		if (isOnline) {
			BroadCastHelper.reconnectBroadCast(this, true);
		} else {
			startActivity(new Intent(Settings.ACTION_SETTINGS));
		}
	}

	@Override
	public void exit() {
		// Broadcasts reconnect false before finishing; the exit button of showVersionDialog also
		// goes through here.
		BroadCastHelper.reconnectBroadCast(this, false);
		finish();
	}

	/**
	 * Every outgoing request in this class ends here: the JSON text is broadcast under
	 * SEND_BROADCAST_ACTION through BroadCastHelper.
	 */
	protected void send(String message){
		BroadCastHelper.sendBroadCast(this, Values.SEND_BROADCAST_ACTION, message);
	}

	/**
	 * Empty hook called by the receiver field with each message string; subclasses override it to
	 * handle replies.
	 */
	protected void receive(String message){

	}

	/**
	 * Counts a network that is still connecting as online; a missing ConnectivityManager or no
	 * active network gives false.
	 */
	public boolean isOnline() {
		boolean result = false;
		if (mConnectivityManager != null) {
			NetworkInfo nInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (nInfo != null && nInfo.isConnectedOrConnecting()) {
				result = true;
			}
		}
		return result ;
	}


	/**
	 * The short forms all end in the three-string showInfoDialog, using an empty title where none
	 * is given and no OK callback unless one is passed.
	 */
	public void showInfoDialog(int messageResId) {
		showInfoDialog(messageResId, null);
	}

    public void showInfoDialog(int messageResId, Runnable okEvent) {
        showInfoDialog("", getString(messageResId), okEvent);
    }

    public void showInfoDialog(String message, Runnable okEvent) {
        showInfoDialog("", message, okEvent);
    }

    public void showInfoDialog(String message) {
		showInfoDialog("", message, null);
	}

    public void showInfoDialog(String title, String message) {
        showInfoDialog(title, message, null);
    }

    public void showInfoDialog(int titleRes, int messageRes, Runnable okEvent) {
        showInfoDialog(getString(titleRes), getString(messageRes), okEvent);
    }

    /**
     * Replaces any current alert with a non-cancelable message dialog, so back and outside taps do
     * not close it; only OK does, running okEvent afterwards when it is present. A null title
     * shows as an empty title bar.
     */
    public void showInfoDialog(String title, String message, final Runnable okEvent) {
		hideAlertDialog();
		TextView titleView = new TextView(this);
		titleView.setBackgroundColor(ContextCompat.getColor(this, R.color.blue_line));
		titleView.setTextColor(Color.WHITE);
		titleView.setTypeface(null, Typeface.BOLD);
		titleView.setText(StringUtils.defaultString(title));
		int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
		titleView.setPadding(dp, dp, dp , dp);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCustomTitle(titleView)
		.setMessage(message)
		.setCancelable(false)
		.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(okEvent != null){
					okEvent.run();
				}
			}
		});
		mAlertDialog = builder.create();
		mAlertDialog.show();
	}


    public void showInfoDialogTransparent(int titleRes, int messageRes, Runnable okEvent) {
        showInfoDialog(getString(titleRes), getString(messageRes), okEvent);
    }



    /**
     * Same dialog as showInfoDialog, with the window background replaced by a transparent drawable
     * after show.
     */
    public void showInfoDialogTransparent(String title, String message, final Runnable okEvent) {
        hideAlertDialog();
        TextView titleView = new TextView(this);
        titleView.setBackgroundColor(ContextCompat.getColor(this, R.color.blue_line));
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setText(StringUtils.defaultString(title));
        int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        titleView.setPadding(dp, dp, dp , dp);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(titleView)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if(okEvent != null){
                            okEvent.run();
                        }
                    }
                });
        mAlertDialog = builder.create();
        mAlertDialog.show();

        Window window = mAlertDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * The message here is a string resource id; the shorter overloads default to an empty title
     * and no callback.
     */
    public void showInfoLinkedDialog(int message) {
        showInfoLinkedDialog("", message, null);
    }

    public void showInfoLinkedDialog(String title, int message) {
        showInfoLinkedDialog(title, message, null);
    }

    public void showInfoLinkedDialog(String title, int message, final Runnable okEvent) {
        hideAlertDialog();
        TextView titleView = new TextView(this);
        titleView.setBackgroundColor(ContextCompat.getColor(this, R.color.blue_line));
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setText(StringUtils.defaultString(title));
        int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        titleView.setPadding(dp, dp, dp , dp);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(titleView)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if(okEvent != null){
                            okEvent.run();
                        }
                    }
                });
        mAlertDialog = builder.create();
        // After show, the message TextView is looked up in the shown dialog and given
        // LinkMovementMethod so links in the resource text can be tapped.
        mAlertDialog.show();
        ((TextView)mAlertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Dismisses and forgets mAlertDialog only while it is showing; a dialog already closed by its
     * own button keeps its reference until the next show replaces it.
     */
    public void hideAlertDialog() {
		if(mAlertDialog != null && mAlertDialog.isShowing()){
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
	}

	/**
	 * The shorter forms resolve resource ids to strings; the two-argument forms use OK and cancel
	 * labels with no cancel callback, and every form without an icon argument uses the system
	 * alert icon.
	 */
	public void showQuestionDialog(int questionResId, Runnable okEvent) {
		showQuestionDialog(getString(questionResId), okEvent);
	}

	public void showQuestionDialog(int questionResId, Runnable okEvent, Runnable notEvent,
			int okButtonTextResId, int notButtonTextResId) {
		showQuestionDialog(getString(questionResId), okEvent, notEvent,
				getString(okButtonTextResId), getString(notButtonTextResId), android.R.drawable.ic_dialog_alert);
	}

	public void showQuestionDialog(String question, Runnable okEvent, Runnable notEvent,
			int okButtonTextResId, int notButtonTextResId) {
		showQuestionDialog(question, okEvent, notEvent,
				getString(okButtonTextResId), getString(notButtonTextResId), android.R.drawable.ic_dialog_alert);
	}

	public void showQuestionDialog(int questionResId, Runnable okEvent, Runnable notEvent,
			int okButtonTextResId, int notButtonTextResId, int iconResId) {
		showQuestionDialog(getString(questionResId), okEvent, notEvent,
				getString(okButtonTextResId), getString(notButtonTextResId), iconResId);
	}

	public void showQuestionDialog(String question, final Runnable okEvent){
		showQuestionDialog(question,
				okEvent,
				null,
				getString(android.R.string.ok),
				getString(R.string.btn_cancel),
				android.R.drawable.ic_dialog_alert);
	}

	/**
	 * Both buttons dismiss the dialog before running their callback, and null callbacks are
	 * skipped. The question itself becomes the title, iconResId 0 leaves the icon unset, and the
	 * dialog cannot be cancelled with back.
	 */
	public void showQuestionDialog(String question,final Runnable okEvent,
			final Runnable notEvent, String okButtonText,  String notButtonText, int iconResId){
		hideAlertDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if(iconResId != 0){
			builder.setIcon(iconResId);
		}

		TextView titleView = new TextView(this);
		titleView.setBackgroundColor(ContextCompat.getColor(this, R.color.blue_line));
		titleView.setTextColor(Color.WHITE);
		titleView.setTypeface(null, Typeface.BOLD);
		titleView.setText(StringUtils.defaultString(question));
		int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
		titleView.setPadding(dp, dp, dp , dp);

		builder
			.setCancelable(false)
			.setCustomTitle(titleView)
			.setPositiveButton(
					StringUtils.defaultString(okButtonText),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							if(okEvent != null){
								okEvent.run();
							}
						}
					})
			.setNegativeButton(
					StringUtils.defaultString(notButtonText),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							if(notEvent != null){
								notEvent.run();
							}
						}
					});

		mAlertDialog = builder.create();
		mAlertDialog.show();
	}



    /**
     * The minute-tick registration and the Analytics start report are paired with onStop, so the
     * 05:00 restart check runs only while the screen is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Timer onMinuteTickReceiver for every minute timer.
        registerReceiver(onMinuteTickReceiver, intentFilterTimeTick);
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Must match the registerReceiver in onStart; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(onMinuteTickReceiver);
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }


    @Override
	protected void onResume() {
		super.onResume();
		// Starts WebSocketService on every resume; repeated startService calls reach the already
		// running service instead of creating a second one.
		startService(new Intent(this, WebSocketService.class));
		mInputManager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));

		// Checks the version held by the client object, while the GetVersion receiver compares
		// against the one it saved in preferences.
		if(!Utils.isAvailableVersion
				(mApp.getAppVersion(), mClient.getCurrentVersion())) {
			showVersionDialog();
		}
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Logs 'app deactivate' App Event.
		AppEventsLogger.deactivateApp(this);
	}


	@Override
	public void onDestroy() {
		// Every dialog this class tracks is dismissed before the activity goes away; the local
		// receivers removed next are the ones registered in onCreate.
		hideAlertDialog();
		hideReconnectDialog();
        hideVersionDialog();
		// These are paired with the registrations in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverReconnect);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverGetVersion);
		super.onDestroy();
		// Runs after super.onDestroy; when the layout has no root_layout, findViewById returns
		// null and unbindDrawables does nothing.
		unbindDrawables(findViewById(R.id.root_layout));
		System.gc();
	}

	/**
	 * Builds the update prompt unless one is already showing. It has no cancel path: it is
	 * non-cancelable and the key listener consumes back, so the user must update or exit. Any
	 * exception while building or showing it is swallowed.
	 */
	public void showVersionDialog() {
		if (mVersionDialog == null || !mVersionDialog.isShowing()) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.update_old_version))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.update_google_play), new DialogInterface.OnClickListener() {

                            @Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Opens the market_link URI; if no app can handle it,
								// startActivity throws and a toast asks the user to install Google
								// Play instead.
								try {
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									intent.setData(Uri
											.parse(getString(R.string.market_link)));
									startActivity(intent);
								} catch (Exception e) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(
													BaseActivity.this,
													getString(R.string.update_install_google_play),
													Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						})
                        .setNegativeButton(R.string.menu_login_exit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                exit();
                            }
                        });
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                        // Returning true for back consumes the key so the dialog stays up; other
                        // keys return false and get default handling.
                        if(keyCode == KeyEvent.KEYCODE_BACK){
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
				mVersionDialog = builder.create();
				mVersionDialog.show();
			} catch (Exception e) {
			}
		}
	}

    /**
     * Returns the view's root view cast to ViewGroup, or null for a null view; any view in the
     * same hierarchy gives the same root.
     */
    public static ViewGroup getParentView(View view) {
        ViewGroup parentView = null;
        if(view!=null){
            parentView = (ViewGroup)view.getRootView();
        }
        return parentView;
    }

    /**
     * Walks the tree depth first, recursing into each ViewGroup and setting the typeface on leaf
     * text views; a null parent or null child is skipped.
     */
    public static void applyTypeface(ViewGroup parentView, Typeface typeface){
        if(parentView!=null){
            int vgCount = parentView.getChildCount();
            for(int i=0; i<vgCount; i++){
                if(parentView.getChildAt(i) != null){
                    if(parentView.getChildAt(i) instanceof ViewGroup){
                        applyTypeface((ViewGroup) parentView.getChildAt(i), typeface);
                    } else {
                        View v = parentView.getChildAt(i);
                        // EditText is checked before Button and TextView because it is itself a
                        // TextView. If this order changes, the password test below is skipped.
                        if(v instanceof EditText) {
                            // EditTexts with the password variation keep their own typeface. For
                            // example, input type 129 (0x81) is left alone, while 1 gets the new
                            // typeface.
                            if((((EditText)v).getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != InputType.TYPE_TEXT_VARIATION_PASSWORD ) {
                                ((EditText) v).setTypeface(typeface);
                            }
                        } else if(v instanceof Button){
                            ((Button)v).setTypeface(typeface);
                        } else
                        if(v instanceof TextView) {
                            ((TextView) v).setTypeface(typeface);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears drawable callbacks throughout the tree and then empties each ViewGroup. AdapterView
     * is not recursed into or emptied because its removeAllViews throws
     * UnsupportedOperationException, though its own background callback is still cleared.
     */
    private void unbindDrawables(View view) {
	    if (view != null && view.getBackground() != null) {
	        view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	}

	/**
	 * Dropping the reference after dismiss makes reconnect build a new dialog next time.
	 */
	public void hideReconnectDialog(){
		if (mReconnectDialog != null && mReconnectDialog.isShowing()) {
			mReconnectDialog.dismiss();
			mReconnectDialog = null;
		}
	}

	/**
	 * Clears the reference so that showVersionDialog builds a new dialog next time.
	 */
	public void hideVersionDialog(){
		if (mVersionDialog != null && mVersionDialog.isShowing()) {
			mVersionDialog.dismiss();
			mVersionDialog = null;
		}
	}

    /**
     * Resolves the title resource and delegates to the string form.
     */
    public void showListDialog(int titleResId, final BaseAdapter adapter,
                               final OnItemClickDialogListener listener){
        showListDialog(getString(titleResId), adapter, listener);
    }

    /**
     * A blank title leaves the dialog without a title bar. The dialog can be cancelled, and a
     * tapped row reports the adapter, position, id and item to listener, which must not be null.
     */
    public void showListDialog(String title, final BaseAdapter adapter,
                               final OnItemClickDialogListener listener) {
        hideAlertDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (StringUtils.isNotBlank(title)) {
            TextView titleView = new TextView(this);
            titleView.setBackgroundColor(ContextCompat.getColor(this, R.color.blue_line));
            titleView.setTextColor(Color.WHITE);
            titleView.setTypeface(null, Typeface.BOLD);
            titleView.setText(StringUtils.defaultString(title));
            int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            titleView.setPadding(dp, dp, dp , dp);
            builder.setCustomTitle(titleView);
        }

        builder.setCancelable(true).setAdapter(adapter,
                new DialogInterface.OnClickListener() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // mAlertDialog is this list dialog here, since it is assigned below before
                        // any row can be tapped; it is cancelled before the listener runs.
                        mAlertDialog.cancel();
                        listener.onItemClick(adapter, which, adapter.getItemId(which), adapter.getItem(which));
                    }
                });
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * The view must be attached to a window to supply a token; the keyboard is hidden for that
     * window.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

	/**
	 * Callback for showListDialog; position, id and item all come from the same adapter index.
	 */
	public interface OnItemClickDialogListener {
		void onItemClick(BaseAdapter adapter, int position, long id, Object item);
	}


}
