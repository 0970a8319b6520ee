/*
 * Shows one charity cause, or promo, passed in as a parcelable extra. It offers an image pager,
 * funding totals, a video link, comments, sharing, a PayPal payment and a button to make the cause
 * current. onCreate reads the extras and starts PayPalService, which onDestroy stops. onStart
 * builds the pager and fills the text views, or sends the user to ActionListActivity when no promo
 * is available. The IS_FROM_MAIN_SCREEN extra changes both the select button and the back target.
 * When opened from the main screen, the select button only returns to MainActivity. Otherwise it
 * first copies the promo into the Client.
 */
package com.bellera.buyer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellera.adapters.ImageViewArrayAdapter;
import com.bellera.client.Client;
import com.bellera.utils.CirclePageIndicator;
import com.bellera.utils.DrawableLazyDownloader;
import com.bellera.utils.Logger;
import com.bellera.utils.MenuPopup;
import com.bellera.utils.PageIndicator;
import com.bellera.websocket.response.models.PromoResponseModel;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class ActionDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ActionDetailActivity.class.getSimpleName();

    private PromoResponseModel mSelectPromo;
    /**
     * Static and shared by all instances; it is set to true before each forward navigation.
     */
    public static boolean isDoNotDestroyService = false;
    /**
     * Kept as one field so all pager images of this screen are loaded through the same downloader.
     */
    private final DrawableLazyDownloader downloader = new DrawableLazyDownloader();

    private LinearLayout mLinear;
    TextView tvChoose;
    TextView tvCommentsCount;
    TextView mTitle;
    TextView mSumNeed;
    TextView mSumneedCurr;
    TextView mDetail;
    TextView mSumExist;
    TextView mSumExistCurr;
    TextView mCountUser;
    private MenuPopup mMenuPopup;
    private Client mClient;
    public static final String PROMO_DETAIL_EXTRA = "PROMO_DETAIL_EXTRA";

    private ViewPager viewPager;
    private PageIndicator mIndicator;

    /**
     * True only when the starting intent carried IS_FROM_MAIN_SCREEN as true. It then relabels the
     * select button, skips saving the promo on select, and makes back return to MainActivity.
     */
    private boolean isFromMainScreen = false;
    public static final String IS_FROM_MAIN_SCREEN = "IS_FROM_MAIN_SCREEN";
    private ImageView btnPlayCauseVideo;

    protected NotificationManager notifyMng;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_action_detail);

        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.action_bar_main);

        mClient = MyApp.getInstance().getClient();
        mLinear = (LinearLayout)findViewById(R.id.root_layout);
        applyTypeface(getParentView(mLinear), getTypeface(this));

        viewPager = (ViewPager)findViewById(R.id.view_pager);
        mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        btnPlayCauseVideo = (ImageView)findViewById(R.id.btnPlayCauseVideo);


        mTitle = (TextView)findViewById(R.id.itm_title);
        mSumNeed = (TextView)findViewById(R.id.itm_promo_sumneed);
        mSumneedCurr = (TextView)findViewById(R.id.itm_promo_sumneedcurr);
        mDetail = (TextView)findViewById(R.id.itm_promo_detail);
        mSumExist = (TextView)findViewById(R.id.itm_promo_sumexist);
        mSumExistCurr = (TextView)findViewById(R.id.itm_promo_sumexistcurr);
        mCountUser = (TextView)findViewById(R.id.itm_promo_countuser);
        tvChoose = (TextView)findViewById(R.id.itm_promo_select);
        tvCommentsCount = (TextView)findViewById(R.id.tvCommentsCount);

        final Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(IS_FROM_MAIN_SCREEN)) {
                isFromMainScreen = intent.getBooleanExtra(IS_FROM_MAIN_SCREEN, false);
                if (isFromMainScreen) {
                    tvChoose.setText(R.string.btn_ok);
                }
            }
            if (intent.hasExtra(PROMO_DETAIL_EXTRA)) {
                // A present but null extra triggers onBackPressed, which starts the return screen
                // and calls finish(). onStart still runs afterwards and, seeing a null promo, also
                // starts ActionListActivity.
                mSelectPromo = intent.getParcelableExtra(PROMO_DETAIL_EXTRA);
                if (mSelectPromo == null) {
                    onBackPressed();
                } else {
                    // AndroidNotification stores a cause uid taken from an opened link. Once that
                    // cause is shown here the uid is cleared. The comparison ignores case, so
                    // "ABC" matches "abc".
                    if (StringUtils.equalsIgnoreCase(mClient.getDonateCauseUid(), mSelectPromo.Uid)) {
                        mClient.setDonateCauseUid("");
                    }
                }
            }
        }

        // PayPalService is started with the payment configuration before any payment can begin,
        // and onDestroy stops it when this screen goes away.
        final Intent ppIntent = new Intent(this, PayPalService.class);
        ppIntent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        startService(ppIntent);


    }


    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.absBtnMainMenu:
                isDoNotDestroyService = true;
                final Intent mainMenuIntent = new Intent(this, MainMenuActivity.class);
                startActivity(mainMenuIntent);
                finish();
                break;

            case R.id.btnShareFb:
                // The promo uid is appended to the configured charity page link to form the shared
                // address.
                shareFbPost(getString(R.string.charity_page_live) + mSelectPromo.Uid);
                break;

            case R.id.btnPayPal:
                onBuyPressed(mSelectPromo.Title, mSelectPromo.Uid, mSelectPromo.Image);
                break;

            case R.id.btnViewComments:
                isDoNotDestroyService = true;
                final Intent commentsIntent = new Intent(this, CauseCommentsActivity.class);
                commentsIntent.putExtra(CauseCommentsActivity.PROMO_UID, mSelectPromo.Uid);
                startActivity(commentsIntent);
                finish();
                break;

            case R.id.itm_promo_select:
                // Only when not opened from the main screen is the promo written into the Client
                // as the current one. From the main screen the button just returns.
                if (!isFromMainScreen && (mSelectPromo != null)) {
                    DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
                    dfs.setGroupingSeparator(' ');
                    // Groups thousands with a space and keeps up to two fraction digits without
                    // trailing zeros. For example, 1234567.5 becomes "1 234 567.5" and 1500
                    // becomes "1 500"; the decimal mark follows the default locale.
                    DecimalFormat df = new DecimalFormat("###,###.##", dfs);

                    mClient.setPromoCurrent(mSelectPromo.Uid);
                    mClient.setPromoImageCurrent(mSelectPromo.Image);
                    mClient.setPromoImageMask(mSelectPromo.ImageMask);
                    mClient.setPromoTitleCurrent(mSelectPromo.Title);
                    mClient.setPromoDetailsCurrent(mSelectPromo.Details);
                    // Packs needed sum, collected sum, user count and currency into one
                    // "|"-separated string. For example, 1500 needed, 250 collected and 12 users
                    // give "1 500|250|12|" followed by the currency.
                    mClient.setPromoSumData(df.format(mSelectPromo.SumNeeded) + "|" + df.format(mSelectPromo.SumExist) + "|" + df.format(mSelectPromo.CountUsers) + "|" + mSelectPromo.Currency);
                }
                isDoNotDestroyService = true;
                final Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                break;
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart rebuilds the pager and texts each time the screen becomes visible. With no promo
        // from the intent, it goes to the cause list instead.
        if (mSelectPromo != null) {
            final List<ImageView> imageViewList = new ArrayList<>();

            // ImageMask is a bit set: bit 0 selects image 1, bit 1 image 2 and bit 2 image 3. A
            // mask of 5 (binary 101) gives two pages, images 1 and 3, in that order. A mask of 0
            // gives an empty pager.
            if ((mSelectPromo.ImageMask & 1) == 1) {
                ImageView imageView = new ImageView(this);
                final String imageUrl = getString(R.string.get_cause_image_live, mSelectPromo.Uid, 1);
                downloader.loadDrawable(imageUrl, imageView, null, false);
                imageViewList.add(imageView);
            }

            if ((mSelectPromo.ImageMask & 2) == 2) {
                ImageView imageView = new ImageView(this);
                final String imageUrl = getString(R.string.get_cause_image_live, mSelectPromo.Uid, 2);
                downloader.loadDrawable(imageUrl, imageView, null, false);
                imageViewList.add(imageView);
            }

            if ((mSelectPromo.ImageMask & 4) == 4) {
                ImageView imageView = new ImageView(this);
                final String imageUrl = getString(R.string.get_cause_image_live, mSelectPromo.Uid, 3);
                downloader.loadDrawable(imageUrl, imageView, null, false);
                imageViewList.add(imageView);
            }

            // The play button gets a listener and becomes visible only for a non-blank URL that
            // URLUtil accepts. Otherwise it keeps its layout visibility.
            if ((StringUtils.isNotBlank(mSelectPromo.CauseVideoURL)) && (URLUtil.isValidUrl(mSelectPromo.CauseVideoURL))) {
                btnPlayCauseVideo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mSelectPromo.CauseVideoURL));
                        startActivity(browserIntent);
                    }
                });
                btnPlayCauseVideo.setVisibility(View.VISIBLE);
            }

            final ImageViewArrayAdapter adapter = new ImageViewArrayAdapter(this, imageViewList);
            viewPager.setAdapter(adapter);
            // The indicator is bound after the adapter is set, so it sees the final page count.
            mIndicator.setViewPager(viewPager);

            DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
            dfs.setGroupingSeparator(' ');
            DecimalFormat df = new DecimalFormat("###,###.##", dfs);

            mTitle.setText(mSelectPromo.Title);
            mSumNeed.setText(df.format(mSelectPromo.SumNeeded));
            mSumneedCurr.setText(String.valueOf(mSelectPromo.Currency));
            mDetail.setText(mSelectPromo.Details);
            mSumExist.setText(df.format(mSelectPromo.SumExist));
            mSumExistCurr.setText(String.valueOf(mSelectPromo.Currency));

            // The user count goes through the same formatter, so large counts also get space
            // grouping.
            mCountUser.setText(df.format(mSelectPromo.CountUsers));
            tvCommentsCount.setText(String.valueOf(mSelectPromo.CommentsCount));
        } else {
            final Intent intent = new Intent(getBaseContext(), ActionListActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the startService call in onCreate. It runs on every destroy, whatever the
        // navigation flag holds.
        stopService(new Intent(this, PayPalService.class));
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before Eclair, the first, non-repeated back key press is routed to onBackPressed by
        // hand. The menu key opens the main menu and consumes the event.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            isDoNotDestroyService = false;
            onBackPressed();
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            isDoNotDestroyService = true;
            final Intent intent = new Intent(this, MainMenuActivity.class);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        isDoNotDestroyService = true;

        final Intent intent;
        // Back returns to where the screen was opened from: MainActivity when opened from the main
        // screen, otherwise the cause list.
        if (isFromMainScreen) {
            intent = new Intent(getBaseContext(), MainActivity.class);
        } else {
            intent = new Intent(getBaseContext(), ActionListActivity.class);
        }
        startActivity(intent);
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the payment request is handled. A confirmation is only logged; no client state
        // changes.
        if (requestCode == REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // A RESULT_OK is expected to carry the confirmation extra. A null confirmation is
                // skipped silently.
                PaymentConfirmation confirm =
                        data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirm != null) {
                    try {
                        // toString(4) pretty-prints the JSON with four-space indentation for the
                        // log.
                        Logger.d(TAG, confirm.toJSONObject().toString(4));
                        Logger.d(TAG, confirm.getPayment().toJSONObject().toString(4));
                    } catch (JSONException e) {
                        Logger.e(TAG, "an extremely unlikely failure occurred: ", e);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Logger.d(TAG, "The user canceled.");
            } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                Logger.d(TAG, "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
            }
        }
    }


}
