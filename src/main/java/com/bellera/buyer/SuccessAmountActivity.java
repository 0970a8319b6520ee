/*
 * Shows a waiting screen while a receipt check is being confirmed, then swaps to a success or
 * no-success layout depending on what the server answers. Each user action (confirm, cancel, photo
 * dispute, pay from balance, share) is serialized with GsonHelper and passed to send(). Replies
 * arrive as local broadcasts: receiver hands the string extra to receive(), which picks a handler
 * by MethodId. Several fields are shared between steps. The static isDoNotDestroyService flag
 * decides whether onDestroy stops WebSocketService, isApproved decides whether leaving asks a
 * question first, and fileName with mTempFile carry a camera capture into the dispute cancel
 * request. receiver is registered for four actions in onCreate and unregistered in onDestroy.
 */
package com.bellera.buyer;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.bellera.adapters.SharePostAdapter;
import com.bellera.client.Client;
import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.utils.DrawableLazyDownloader;
import com.bellera.utils.Logger;
import com.bellera.utils.MenuPopup;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.request.models.CancelRequestModel;
import com.bellera.websocket.request.models.ConfirmCheckRequestModel;
import com.bellera.websocket.request.models.PayFromBalanceRequestModel;
import com.bellera.websocket.response.BaseResponse;
import com.bellera.websocket.response.models.ConfirmCheckResponseModel;
import com.bellera.websocket.response.models.GetConfirmCheckResponseModel;
import com.bellera.websocket.response.models.PayBalanceModel;
import com.bellera.websocket.response.models.PromoResponseModel;
import com.bellera.websocket.service.WebSocketService;
import com.facebook.CallbackManager;
import com.facebook.share.model.ShareLinkContent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.apache.commons.lang3.StringUtils;

/**
 * Экран показывает заглушку пока идет процесс подтверждения чека
 * по получении подтверждения показываем экран с информацией об успехе
 * вместе с информацией об промоакции
 */
public class SuccessAmountActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Log tag used when receiver catches an exception while handling a message.
     */
    private static final String TAG = SuccessAmountActivity.class.getSimpleName();

    /**
     * Seven seconds (7000 ms) that btnYes stays disabled after a confirm request is sent; the
     * button is then re-enabled by mEnableConfirmRunnable whether or not a reply came.
     */
    private static final int CONFIRM_ENABLE_DELAY = 1000 * 7;

    /**
     * Session holder taken from MyApp in onCreate; every request reads the current check id and
     * client uid from it, so it must be set before any click is handled.
     */
    private Client mClient;
    private TextView tvCharityBonusFb;
    private TextView tvTotalCurrency;
    private TextView mPromoTitle;
    private LinearLayout mLinear;

    private TextView mPromoText;
    private TextView mFriendName;
    private TextView mFriendText;
    private TextView mLastFriendText;

    private TextView mPayBalanceSuccess;
    private Button mPayBalance;

    private TextView txtQuotes;
    private TextView txtQuotesAuthor;

    private View layoutWait;
    private View layoutSuccess;
    private View layoutNoSuccess;

    private ProgressBar pbConfirm;

    private View layoutTopSum;

    private Button btnYes;

    /**
     * False until a ConfirmCheckData reply with an OK status and a context arrives; back, menu and
     * the main-menu button navigate directly only when it is true, otherwise they ask the user
     * first.
     */
    private boolean isApproved;

    private TextView labelTitleTop;

    private TextView txtSumTotal;
    private View vDesc;
    private View vFriendText;
    private View vFriendName;

    private final DrawableLazyDownloader downloader = new DrawableLazyDownloader();

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread and may touch views.
     */
    private Handler mUiHandler = new Handler();

    /**
     * Restores the confirm button and hides its progress bar after the delay. The null check
     * covers a run before onCreate has assigned btnYes, and onDestroy removes any pending run.
     */
    private Runnable mEnableConfirmRunnable = new Runnable() {
        @Override public void run() {
            if (btnYes != null) {
                btnYes.setEnabled(true);
                btnYes.setText(R.string.confirm);
                pbConfirm.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Request code for the camera intent; onActivityResult compares against it to tell the receipt
     * photo apart from results that only the Facebook callback manager handles.
     */
    private static final int CAMERA_REQUEST = 1888; //image - изображение
    private MenuPopup mMenuPopup;
    /**
     * Promo taken from the last approved ConfirmCheckData reply, possibly null; the share dialog
     * uses it to fill text entry 1 and the charity link for item 0.
     */
    private PromoResponseModel mPromoCurrent;

    /**
     * May be null; sendAnalitics skips sending in that case.
     */
    private Tracker tGoogleAnalitics;

    /**
     * Size thresholds for decodeFile: downscaling stops once half of the image height or width
     * divided by the sample size reaches these values.
     */
    private static final int REQUIRED_WIDTH = 400;
    private static final int REQUIRED_HEIGHT = 250;

    /**
     * Фильтры для Broadcast Receiver
     */
    private final IntentFilter intentFilterConfirmCheck = new IntentFilter(Values.CONFIRMCHECK_BROADCAST_ACTION);
    private final IntentFilter intentFilterGetConfirmCheck = new IntentFilter(Values.GETCONFIRMCHECK_BROADCAST_ACTION);
    private final IntentFilter intentFilterSuccessPay = new IntentFilter(Values.PAYFROMBALANCE_BROADCAST_ACTION);
    private final IntentFilter intentCancelCheck = new IntentFilter(Values.CANCELSCAN_BROADCAST_ACTION);
    protected NotificationManager notifyMng;

    /**
     * Признак того нужно ли закрывать сервис соединения с сервером
     */
    public static boolean isDoNotDestroyService = false;

    /**
     * Reset to zero on every onCreate; this class does not read it anywhere else.
     */
    public int countCancel = 0;
    /**
     * Empty means no receipt photo is pending. btnNo sets it to the temp file path, a cancelled
     * capture clears it, and the CancelCheck handler uses it to choose between the receipt-sent
     * and payment-cancelled toasts.
     */
    private String fileName = "";

    /**
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout inflation must come first because every findViewById below depends on it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success_amount);

        // The cast requires the application object to be MyApp.
        tGoogleAnalitics = ((MyApp) getApplication()).getTracker(MyApp.TrackerName.APP_TRACKER);

        // All views are looked up once here, and receive() writes to them without null checks, so
        // every id must exist in activity_success_amount.
        layoutWait = findViewById(R.id.LayoutWait);
        layoutNoSuccess = findViewById(R.id.LayoutNoSuccess);
        layoutSuccess = findViewById(R.id.LayoutSuccess);
        layoutTopSum = findViewById(R.id.LayoutTopSum);
        vDesc = findViewById(R.id.vDesc);
        vFriendText = findViewById(R.id.vFriendText);
        vFriendName = findViewById(R.id.vFriendName);

        txtQuotes = (TextView) findViewById(R.id.txtQuotes);
        tvCharityBonusFb = (TextView) findViewById(R.id.tvCharityBonusFb);
        txtQuotesAuthor = (TextView) findViewById(R.id.txtQuotesAuthor);

        mPromoTitle = (TextView) findViewById(R.id.main_promotitle);
        mPromoText = (TextView) findViewById(R.id.lblDesc);
        mFriendName = (TextView) findViewById(R.id.lblFriendName);
        mFriendText = (TextView) findViewById(R.id.lblFriendText);
        mLastFriendText = (TextView) findViewById(R.id.lblLastFrientText);
        mPayBalanceSuccess = (TextView) findViewById(R.id.textPayBalanceSuccess);
        mPayBalance = (Button) findViewById(R.id.btnCheckPay);
        // Created before any share can start so that onActivityResult can forward every result to
        // it.
        mFbCallbackManager = CallbackManager.Factory.create();

        btnYes = (Button) findViewById(R.id.btnYes);
        pbConfirm = (ProgressBar)findViewById(R.id.pbConfirm);

        countCancel = 0;

        // Only the custom view is shown in the action bar, and action_bar_main supplies it.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        mActionBar.setCustomView(R.layout.action_bar_main);

        mClient = MyApp.getInstance().getClient();
        mLinear = (LinearLayout) findViewById(R.id.root_layout);
        // Applies the app typeface to the views under the root layout's parent in one pass.
        applyTypeface(getParentView(mLinear), getTypeface(this));
        labelTitleTop = (TextView) findViewById(R.id.totalLabelTop);

        tvTotalCurrency = (TextView) findViewById(R.id.tvTotalCurrency);
        txtSumTotal = (TextView) findViewById(R.id.sumTotal);
        // Shows the amount and currency already held by the client; a GetConfirmCheck reply that
        // is not approved replaces both.
        txtSumTotal.setText(String.valueOf(mClient.getCurrentAmount()));
        tvTotalCurrency.setText(mClient.getCheckCurrency());

        // The same receiver is registered once per action. The single unregisterReceiver call in
        // onDestroy removes all four registrations, so no separate cleanup is needed.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiver, intentFilterConfirmCheck
        );
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiver, intentFilterGetConfirmCheck
        );
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiver, intentFilterSuccessPay
        );
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiver, intentCancelCheck
        );

        // Не обрушить сервис если были вызваны соответствующим интентом
        Intent intent = getIntent();
        // The static flag is overwritten only when the extra is present; otherwise it keeps
        // whatever value it already has.
        if (intent != null &&
                intent.hasExtra(Values.DO_NOT_DESTOY_SERVICE_ACTION)) {
            isDoNotDestroyService = intent
                    .getBooleanExtra(Values.DO_NOT_DESTOY_SERVICE_ACTION, false);
        }
        notifyMng = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }


    /**
     * Sends one Google Analytics event built from the three strings; does nothing when no tracker
     * was obtained.
     */
    private void sendAnalitics(String category, String action, String label) {
        if (tGoogleAnalitics != null) {
            tGoogleAnalitics.send(
                    new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction(action)
                            .setLabel(label)
                            .build()
            );
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; clicks on any other id fall through and do nothing.
        switch (v.getId()) {
            case R.id.absBtnMainMenu:
                // Setting the flag before finish() makes onDestroy leave WebSocketService running
                // for MainMenuActivity.
                if (isApproved) {
                    isDoNotDestroyService = true;
                    Intent intent = new Intent(this, MainMenuActivity.class);
                    startActivity(intent);
                    finish();
                }
                else {
                    // While the check is not approved, the user must confirm leaving; passing null
                    // as the second action means answering no changes nothing.
                    showQuestionDialog(
                            R.string.has_active_transaction,
                            new Runnable() {
                                @Override public void run() {
                                    SuccessAmountActivity.isDoNotDestroyService = true;
                                    Intent intent = new Intent(SuccessAmountActivity.this, MainMenuActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            },
                            null,
                            R.string.btn_text_yes,
                            R.string.btn_text_no
                    );
                }
                break;

            case R.id.btnShareFb:
                shareFbPost(getString(R.string.quarter_back_link_live));
                break;

            case R.id.btnCancel:
                // A current check id of 0 is treated as no active check, so no cancel request is
                // sent.
                if (mClient.getCheckCurrent() != 0) {
                    CancelRequestModel cancelModel = new CancelRequestModel();
                    cancelModel.CheckId = mClient.getCheckCurrent();
                    cancelModel.Uid = mClient.getClientUid();


                    String requestJson =
                            GsonHelper.toJson(new BaseRequest.SetCancelRequest(cancelModel));
                    // toJson returning null is reported as a lost connection, and nothing is sent.
                    if (requestJson != null) {
                        send(requestJson);
                    }
                    else {
                        Toast.makeText(
                                this,
                                R.string.reconnect_not_connection,
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }

                break;

            // Confirms the current check in the client's language; Debug is always false and
            // IsConfirm always true here.
            case R.id.btnYes:
                final ConfirmCheckRequestModel confirmModel = new ConfirmCheckRequestModel();
                confirmModel.Debug = false;
                confirmModel.Locale = mClient.getLanguage();
                confirmModel.CheckId = mClient.getCheckCurrent();
                confirmModel.Uid = mClient.getClientUid();
                confirmModel.IsConfirm = true;

                String requestJson =
                        GsonHelper.toJson(new BaseRequest.SetConfirmCheckRequest(confirmModel));
                if (requestJson != null) {
                    // Progress is shown and the button locked before sending. The scheduled
                    // runnable, not the reply, unlocks it: a tap at t=0 re-enables the button at
                    // t=7 s even if no answer arrived.
                    pbConfirm.setVisibility(View.VISIBLE);
                    btnYes.setEnabled(false);
                    btnYes.setText("");
                    mUiHandler.postDelayed(mEnableConfirmRunnable, CONFIRM_ENABLE_DELAY);
                    send(requestJson);
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.reconnect_not_connection,
                            Toast.LENGTH_SHORT
                    ).show();
                }
                break;
            // Starts a camera capture of the receipt into a file named .photo in the external
            // storage root. Its path is kept in fileName so onActivityResult can decode it. Any
            // exception, such as no camera app, is printed and the dialog flow simply does not
            // start.
            case R.id.btnNo:
                try {
                    mTempFile = new File(Environment.getExternalStorageDirectory(), ".photo");
                    fileName = mTempFile.getAbsolutePath();
                    Uri outuri = Uri.fromFile(mTempFile);
                    Intent intentCam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intentCam.putExtra(MediaStore.EXTRA_OUTPUT, outuri);
                    startActivityForResult(intentCam, CAMERA_REQUEST);

                    Toast.makeText(this, R.string.take_photo_of_receipt, Toast.LENGTH_LONG).show();


                    Toast.makeText(this, R.string.take_photo_of_receipt, Toast.LENGTH_LONG).show();
                    Toast.makeText(this, R.string.take_photo_of_receipt, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.btnShareFbSelect:
                // Texts shown under each share option; entry 1 may be filled with the promo title
                // below.
                String[] text_for_buyer = getResources().getStringArray(
                        R.array.purchase_text_for_buyer
                );

                /**
                 * Если дали конкретный промо, то перегружаем его в текст
                 */
                if (mPromoCurrent != null) {
                    // Entry 1 is formatted with the promo title. The array needs at least two
                    // entries, and entry 1 must hold a format placeholder.
                    text_for_buyer[1] = String.format(text_for_buyer[1], mPromoCurrent.Title);
                }
                // A custom bold white-on-blue title replaces the default dialog title.
                TextView title = new TextView(this);
                title.setBackgroundColor(getResources().getColor(R.color.blue_line));
                title.setTextColor(Color.WHITE);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(R.string.select_what_to_share);

                // Converts 20 dp to pixels for the current screen; for example, at density 2.0 the
                // padding is 40 px on each side.
                int padding = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        20,
                        getResources().getDisplayMetrics()
                );
                title.setPadding(padding, padding, padding, padding);

                // The adapter pairs each landing page with its text. A tap on row N reads entry N
                // of purchase_titles and purchase_descriptions, so both arrays need at least as
                // many entries as the adapter has rows.
                new AlertDialog.Builder(this)
                        .setCustomTitle(title)
                        .setCancelable(true)
                        .setAdapter(
                                new SharePostAdapter(
                                        this,
                                        getResources().getStringArray(
                                                R.array.purchase_landing_pages
                                        ),
                                        text_for_buyer
                                ), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int item) {
                                        String[] titles = getResources().getStringArray(
                                                R.array.purchase_titles
                                        );
                                        String lTitle = titles[item];
                                        String[] descriptions = getResources().getStringArray(
                                                R.array.purchase_descriptions
                                        );
                                        String description = descriptions[item];
                                        String link = getString(R.string.fb_public_link);
                                        // Row 0 links to the charity page of the current promo
                                        // when one is known, row 1 to the quarter-back page, and
                                        // any other row keeps the public page link.
                                        switch (item) {
                                            case 0:
                                                if (mPromoCurrent != null) {
                                                    link = getString(R.string.charity_page_live)
                                                            + mPromoCurrent.Uid;
                                                }
                                                break;
                                            case 1:
                                                link = getString(R.string.quarter_back_link_live);
                                                break;
                                        }
                                        shareFbPost(link, description, lTitle);
                                    }
                                }
                        ).show();
                break;

            // Pays the current check from the user's balance; when toJson returns null nothing is
            // sent and no toast is shown.
            case R.id.btnCheckPay:
                PayFromBalanceRequestModel payModel = new PayFromBalanceRequestModel();
                payModel.CheckId = mClient.getCheckCurrent();
                payModel.Uid = mClient.getClientUid();

                String payRequestJson =
                        GsonHelper.toJson(new BaseRequest.PayFromBalanceRequest(payModel));
                if (payRequestJson != null) {
                    send(payRequestJson);
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The flag is read before it is reset, so only an exit that set it keeps WebSocketService
     * alive. Resetting it to false makes the next instance default to stopping the service. The
     * pending unlock runnable is removed so it cannot fire after destruction.
     */
    @Override
    public void onDestroy() {
        if (!isDoNotDestroyService) { //анулировать сервис
            stopService(new Intent(this, WebSocketService.class));
        }
        mUiHandler.removeCallbacks(mEnableConfirmRunnable);
        isDoNotDestroyService = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * The message is parsed once as BaseResponse only to read MethodId, then parsed again into the
     * matching response type; unknown ids are ignored. Each branch follows the same pattern: a
     * null parse shows a connection dialog, an OK status with a context is handled, and anything
     * else toasts the server's Message. Exceptions raised here are caught and logged by receiver.
     */
    @Override
    protected void receive(String message) {
        BaseResponse baseResponse = GsonHelper.fromJson(message, BaseResponse.class);

        if (baseResponse.MethodId == Methods.ConfirmCheckData.getId()) {
            BaseResponse.GetConfirmCheckResponse resResponse =
                    GsonHelper.fromJson(message, BaseResponse.GetConfirmCheckResponse.class);

            // A null result means the reply could not be parsed; isOnline() decides whether to
            // blame the service or the device's connection.
            if (resResponse == null) {
                if (isOnline()) {
                    showInfoDialog(R.string.msg_services_connection_error);
                }
                else {
                    showInfoDialog(R.string.msg_connection_error);
                }
            }
            else if (resResponse.Status == ResponseStatusEnum.Ok.getId() && resResponse.Context != null) {
                // Stored before the layout changes so that back and menu navigation follow the
                // latest approval state.
                isApproved = resResponse.Context.IsApproved;

                if (resResponse.Context.IsApproved) {
                    // A check for no cause carries no current promo and leaves the title empty.
                    if (resResponse.Context.CurrentPromo != null) {
                        mPromoTitle.setText(resResponse.Context.CurrentPromo.Title);
                    }

                    // A blank text hides both the text view and its companion view, so no empty
                    // block is left on the success layout.
                    if (StringUtils.isNotBlank(resResponse.Context.PromoText)) {
                        mPromoText.setText(Html.fromHtml(resResponse.Context.PromoText));
                    }
                    else {
                        mPromoText.setVisibility(View.GONE);
                        vDesc.setVisibility(View.GONE);
                    }

                    if (StringUtils.isNotBlank(resResponse.Context.FriendText)) {
                        mFriendText.setText(Html.fromHtml(resResponse.Context.FriendText));
                    }
                    else {
                        mFriendText.setVisibility(View.GONE);
                        vFriendText.setVisibility(View.GONE);
                    }

                    if (StringUtils.isNotBlank(resResponse.Context.FriendName)) {
                        mFriendName.setText(resResponse.Context.FriendName);
                    }
                    else {
                        mFriendName.setVisibility(View.GONE);
                        vFriendName.setVisibility(View.GONE);
                    }

                    // These three texts are set without a blank check, so their views stay visible
                    // even when empty.
                    mLastFriendText.setText(Html.fromHtml(resResponse.Context.LastFriendText));
                    txtQuotes.setText(Html.fromHtml(resResponse.Context.Quotes));
                    txtQuotesAuthor.setText(Html.fromHtml(resResponse.Context.QuotesAutor));

                    // Counts and sums are formatted with a space as the grouping separator and up
                    // to two decimals, using the default locale's decimal separator. For example,
                    // with an English default locale, SumNeeded 12345.5, SumExist 1000 and
                    // CountUsers 37 give "12 345.5|1 000|37|" followed by the currency.
                    if (resResponse.Context.CurrentPromo != null) {

                        DecimalFormatSymbols symbols
                                = DecimalFormatSymbols.getInstance();
                        symbols.setGroupingSeparator(' ');
                        DecimalFormat formatter
                                = new DecimalFormat("###,###.##", symbols);

                        mClient.setPromoSumData(
                                formatter.format(
                                        resResponse.Context.CurrentPromo.SumNeeded
                                )
                                        + "|" +
                                        formatter.format
                                                (resResponse.Context.CurrentPromo.SumExist)
                                        + "|" +
                                        formatter.format
                                                (resResponse.Context.CurrentPromo.CountUsers)
                                        + "|" +
                                        resResponse.Context.CurrentPromo.Currency
                        );
                    }

                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentTitle(resResponse.Context.CurrentPromo == null ? null
                                    : resResponse.Context.CurrentPromo.Title)
                            .setContentDescription(
                                    mFriendText.getText() + "\n"
                                            + mLastFriendText.getText() + "\n"
                            ).setContentUrl(Uri.parse(mClient.getSuccessCauseFbLink()))
                            .build();
                    // Replaced on every approved reply, including with null when no promo is
                    // attached.
                    mPromoCurrent = resResponse.Context.CurrentPromo;


                    // On approval, only the success layout stays visible, and the top sum is
                    // hidden as well.
                    layoutWait.setVisibility(View.GONE);
                    layoutNoSuccess.setVisibility(View.GONE);
                    layoutTopSum.setVisibility(View.GONE);
                    layoutSuccess.setVisibility(View.VISIBLE);
                }
                else {
                    // Not yet approved: the waiting layout stays up and the success and no-success
                    // layouts stay hidden.
                    layoutWait.setVisibility(View.VISIBLE);
                    layoutNoSuccess.setVisibility(View.GONE);
                    layoutSuccess.setVisibility(View.GONE);
                }
            }
            else {
                // Reached for a non-OK status or a missing context; the server's message is shown
                // in a toast.
                String msg = getString(R.string.error_response, resResponse.Message);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
        else if (baseResponse.MethodId == Methods.GetConfirmCheck.getId()) {
            // Answers a status query: approved shows the success layout, otherwise the no-success
            // layout with the amount and currency reported by the server.
            BaseResponse.GetGConfirmCheckResponse resResponse =
                    GsonHelper.fromJson(message, BaseResponse.GetGConfirmCheckResponse.class);

            if (resResponse == null) {
                if (isOnline()) {
                    showInfoDialog(R.string.msg_services_connection_error);
                }
                else {
                    showInfoDialog(R.string.msg_connection_error);
                }
            }
            else if (resResponse.Status == ResponseStatusEnum.Ok.getId() && resResponse.Context != null) {
                if (resResponse.Context.IsApproved) {
                    layoutWait.setVisibility(View.GONE);
                    layoutNoSuccess.setVisibility(View.GONE);
                    layoutSuccess.setVisibility(View.VISIBLE);
                }
                else {
                    layoutWait.setVisibility(View.GONE);
                    layoutNoSuccess.setVisibility(View.VISIBLE);
                    layoutSuccess.setVisibility(View.GONE);

                    // Keeps the client's amount in step with the sum now displayed.
                    mClient.setCurrentAmount(resResponse.Context.Summ);
                    txtSumTotal.setText(String.valueOf(resResponse.Context.Summ));
                    tvTotalCurrency.setText(resResponse.Context.Currency);
                }
            }
            else {
                String msg = getString(R.string.error_response, resResponse.Message);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
        else if (baseResponse.MethodId == Methods.PayFromBalance.getId()) {
            BaseResponse.PayBalanceResponse resResponse =
                    GsonHelper.fromJson(message, BaseResponse.PayBalanceResponse.class);

            if (resResponse == null) {
                if (isOnline()) {
                    showInfoDialog(R.string.msg_services_connection_error);
                }
                else {
                    showInfoDialog(R.string.msg_connection_error);
                }
            }
            else if (resResponse.Status == ResponseStatusEnum.Ok.getId() && resResponse.Context != null) {
                // After a successful payment the pay button is replaced by the success text; on
                // failure the button stays so the user can try again.
                if (resResponse.Context.IsPay) {
                    mPayBalance.setVisibility(View.GONE);
                    mPayBalanceSuccess.setVisibility(View.VISIBLE);
                    Toast.makeText(this, R.string.payment_success, Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(this, R.string.payment_error, Toast.LENGTH_LONG).show();
                }
            }
            else {
                String msg = getString(R.string.error_response, resResponse.Message);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
        else if (baseResponse.MethodId == Methods.CancelCheck.getId()) {
            // Context is a Boolean result of the cancel request, sent either by btnCancel or after
            // the camera returns.
            BaseResponse.CancelCheckResponse resResponse =
                    GsonHelper.fromJson(message, BaseResponse.CancelCheckResponse.class);

            if (resResponse == null) {
                if (isOnline()) {
                    showInfoDialog(R.string.msg_services_connection_error);
                }
                else {
                    showInfoDialog(R.string.msg_connection_error);
                }
            }
            else if (resResponse.Status == ResponseStatusEnum.Ok.getId() && resResponse.Context != null) {
                if (resResponse.Context) {

                    // A non-blank fileName means the camera returned RESULT_OK after btnNo, so the
                    // receipt-sent toast is shown; otherwise the payment-cancelled toast is shown.
                    if(StringUtils.isNotBlank(fileName)){
                        Toast.makeText(this,
                                R.string.preceipt_send_succsess,
                                Toast.LENGTH_LONG).show();
                    }
                    else{
                        Toast.makeText(this,
                                R.string.payment_canceled,
                                Toast.LENGTH_LONG).show();
                    }

                    // Returning to MainActivity after a cancel keeps WebSocketService alive
                    // through this activity's onDestroy.
                    isDoNotDestroyService = true;

                    Intent mainIntent = new Intent(this, MainActivity.class);
                    startActivity(mainIntent);
                    finish();
                }
                else {
                    Toast.makeText(this, R.string.payment_canceled_error, Toast.LENGTH_LONG).show();
                }
            }
            else {
                String msg = getString(R.string.error_response, resResponse.Message);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
        else if (baseResponse.MethodId == Methods.FbSuccessPost.getId()) {
            // For this method only a null or failed reply produces visible feedback; a successful
            // reply changes nothing on screen.
            BaseResponse.SuccessFbPostResponse resResponse =
                    GsonHelper.fromJson(message, BaseResponse.SuccessFbPostResponse.class);

            if (resResponse == null) {
                if (isOnline()) {
                    showInfoDialog(R.string.msg_services_connection_error);
                }
                else {
                    showInfoDialog(R.string.msg_connection_error);
                }
            }
            else if (resResponse.Status == ResponseStatusEnum.Ok.getId() && resResponse.Context != null) {
                if (resResponse.Context) {

                }
            }
            else {
                String msg = getString(R.string.error_response, resResponse.Message);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Compresses the bitmap to JPEG at quality 80 and returns it as Base64; the DEFAULT flag wraps
     * the output with line breaks.
     */
    public static String bitmapToBase64String(Bitmap bmp){
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayBitmapStream);
        return Base64.encodeToString(byteArrayBitmapStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * File the camera writes into, set by btnNo and decoded in onActivityResult once the capture
     * succeeds.
     */
    private File mTempFile = null;

    /**
     * Every result goes to the Facebook callback manager first. A camera result then always sends
     * a disputable cancel request: with the photo when the capture succeeded and the file decoded,
     * and without it otherwise.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mFbCallbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {

            CancelRequestModel cancelModel = new CancelRequestModel();
            cancelModel.CheckId = mClient.getCheckCurrent();
            cancelModel.Uid = mClient.getClientUid();
            cancelModel.IsDisputable = true;

            Bitmap bitmap = null;
            // Decoding can return null, for example when the file cannot be read; the request is
            // then sent without ImgCheck.
            if (StringUtils.isNotBlank(fileName)) {
                bitmap = decodeFile(mTempFile);
                if (bitmap != null) {
                    cancelModel.ImgCheck = bitmapToBase64String(bitmap);
                }
            }
            else {
                fileName = "";
            }

            String requestJson =
                    GsonHelper.toJson(new BaseRequest.SetCancelRequest(cancelModel));
            if (requestJson != null) {
                send(requestJson);
            }
            else {
                Toast.makeText(this, R.string.reconnect_not_connection, Toast.LENGTH_SHORT).show();
            }

        }else if(requestCode == CAMERA_REQUEST){
            // The capture was cancelled or failed: fileName is cleared so the CancelCheck handler
            // shows the payment-cancelled toast instead of the receipt-sent one.
            CancelRequestModel cancelModel = new CancelRequestModel();
            cancelModel.CheckId = mClient.getCheckCurrent();
            cancelModel.Uid = mClient.getClientUid();
            cancelModel.IsDisputable = true;
            fileName = "";

            String requestJson =
                    GsonHelper.toJson(new BaseRequest.SetCancelRequest(cancelModel));
            if (requestJson != null) {
                send(requestJson);
            }
            else {
                Toast.makeText(this, R.string.reconnect_not_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    //decodes image and scales it to reduce memory consumption
    public static Bitmap decodeFile(File f){
        // The first pass sets inJustDecodeBounds, which reads only width and height without
        // allocating pixels. A second stream is opened because the first has already been
        // consumed.
        try {
            //decode image size
            BitmapFactory.Options bitmapoptions = new BitmapFactory.Options();
            bitmapoptions.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(f)) {
                BitmapFactory.decodeStream(in, null, bitmapoptions);
            }

            //find the correct scale value. it should be the power of 2
            int scale = 1;
            // Halving before the loop means the loop keeps doubling scale while both halves,
            // divided by scale, still exceed the thresholds. For a 4000x3000 photo: 1500/1 and
            // 2000/1 give 2, 750 and 1000 give 4, 375 and 500 give 8, then 187 stops the loop, so
            // the image decodes at about 500x375. When the bounds could not be read, the halves
            // are 0 and scale stays 1.
            int hh = bitmapoptions.outHeight / 2;
            int hw = bitmapoptions.outWidth / 2;
            while (hh/scale > REQUIRED_HEIGHT && hw/scale > REQUIRED_WIDTH) {
                scale *= 2;
            }

            //decode with inSampleSize
            bitmapoptions = new BitmapFactory.Options();
            // The power-of-two sample size makes the decoder skip pixels, so the full-size image
            // is never held in memory; an IOException on either pass yields null.
            bitmapoptions.inSampleSize = scale;
            try (FileInputStream in = new FileInputStream(f)) {
                return BitmapFactory.decodeStream(in, null, bitmapoptions);
            }
        } catch (IOException e) {}
        return null;
    }

    @Override
    public void onResume() {
        // Closes the screen when the client no longer has a uid, for example after the session was
        // lost while the activity was in the background.
        super.onResume();
        if (!mClient.isExistClientUid()) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On platform versions before API 5 the back key is routed to onBackPressed here; the
        // event is still passed to super afterwards.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // Take care of calling this method on earlier versions of
            // the platform where it doesn't exist.
            onBackPressed();
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The flag is set before the approval check; in the question dialog the no answer
            // resets it to false. The menu key is always consumed by returning true.
            isDoNotDestroyService = true;

            if (isApproved) {
                isDoNotDestroyService = true;
                Intent intent = new Intent(this, MainMenuActivity.class);
                startActivity(intent);
                finish();
            }
            else {
                showQuestionDialog(
                        R.string.has_active_transaction,
                        new Runnable() {
                            @Override public void run() {
                                SuccessAmountActivity.isDoNotDestroyService = true;
                                Intent intent = new Intent(SuccessAmountActivity.this, MainMenuActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        },
                        // Staying here lets a later destroy stop the service again.
                        new Runnable() {
                            @Override public void run() {
                                SuccessAmountActivity.isDoNotDestroyService = false;
                            }
                        },
                        R.string.btn_text_yes,
                        R.string.btn_text_no
                );
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back never calls super, so the activity closes only through these paths. Approved goes
        // straight to MainActivity, keeping the service; otherwise the user is asked and a no
        // answer leaves everything unchanged.
        if (isApproved) {
            isDoNotDestroyService = true;

            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
        else {
            showQuestionDialog(
                    R.string.has_active_transaction,
                    new Runnable() {
                        @Override public void run() {
                            SuccessAmountActivity.isDoNotDestroyService = true;
                            Intent intent = new Intent(SuccessAmountActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    },
                    null,
                    R.string.btn_text_yes,
                    R.string.btn_text_no
            );


        }
    }

    /**
     * MessageReceiver - обработчик broadcast intent для приема сообщений от сервиса
     */
    protected final BroadcastReceiver receiver = new BroadcastReceiver() {

        // LocalBroadcastManager delivers on the main thread, so receive() runs on the UI thread
        // and may update views. Any exception, including a null or unparsable message, is logged
        // and swallowed so that one bad message does not crash delivery.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String message = intent.getStringExtra(Values.EXTRA);
                receive(message);
            }
            catch (Exception e) {
                Logger.e(TAG, "BroadcastReceiver onReceive", e);
            }
        }
    };

}
