/*
 * Shows the signed-in client's achievements: a summary sentence with the number of supported
 * causes, the user's photo, a Facebook share button and one row per supported cause. onCreate sets
 * up the views and share content, registers the receiver for the achievements broadcast action and
 * sends a GetMyAchievements request. The reply is handled in receive, which updates the stored
 * support count and share content, loads the photo, refills mPromos and rebuilds the rows through
 * setPromos. The static isDoNotDestroyService flag decides whether onDestroy stops
 * WebSocketService: navigation paths set it to true before finishing, and onDestroy resets it to
 * false.
 */
package com.bellera.buyer;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bellera.client.Client;
import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.utils.DrawableLazyDownloader;
import com.bellera.utils.Logger;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.request.models.AuthRequestModel;
import com.bellera.websocket.response.BaseResponse;
import com.bellera.websocket.response.models.PromoAchievInfoModel;
import com.bellera.websocket.service.WebSocketService;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MyAchievementsActivity extends BaseActivity implements View.OnClickListener {
    /** an identifier used to mark log messages originating from this activity's
     * instances.*/
    private static final String TAG = MyAchievementsActivity.class.getSimpleName();
    /**
     * Static, so it is shared by every instance of this activity but is separate from the flag of
     * the same name in other activities; true means the next onDestroy leaves WebSocketService
     * running.
     */
    public static boolean isDoNotDestroyService = false;

    private ProgressDialog dialog;
    private TextView tvAchievements;

    private ShareButton shareButton;
    private Client mClient;
    /**
     * Pads the month to two digits but not the day, followed by a four-digit year, and uses the
     * device's default locale.
     */
    private SimpleDateFormat simpleTimeFormatDate = new SimpleDateFormat("MM/d/yyyy", Locale.getDefault());
    // Drawable of placeholder photo to show before loading of user photo
    private Drawable mEmptyPhoto;
    /**
     * One downloader loads both the user photo and every cause row image.
     */
    public DrawableLazyDownloader downloader;
    private Typeface font;

    /**
     * Holds the causes from the last successful reply; it starts empty, so an onResume before any
     * reply only clears the container.
     */
    private List<PromoAchievInfoModel> mPromos = new ArrayList<>();
    private LayoutInflater mLayoutInflater;
    /**
     * Registered in onCreate and unregistered in onDestroy, so the receiver listens for this
     * action only while the activity exists.
     */
    private final IntentFilter intentFilterGetMyAchievements = new IntentFilter(
            Values.GET_MY_ACHIEVEMENTS_BROADCAST_ACTION);
    private ImageView imgUserPhoto;
    private LinearLayout myCausesAchievContainer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_my_achievements);
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.action_bar_main);

        mClient = MyApp.getInstance().getClient();

        imgUserPhoto = (ImageView) findViewById(R.id.imgUserPhoto);
        tvAchievements = (TextView) findViewById(R.id.tvAchievements);
        shareButton = (ShareButton) findViewById(R.id.btnAchievementsShareFb);
        // Built from the support count already stored on the client, before the server replies;
        // receive rebuilds it after storing the new count. The URL is the link string with the
        // client uid appended directly.
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle(getString(R.string.my_charity_achievments))
                .setContentDescription(getString(R.string.i_supported, mClient.getSupportPromoCount()))
                .setContentUrl(Uri.parse(getString(R.string.my_charity_achievments_link_live)
                        + mClient.getClientUid()))
                .build();
        shareButton.setShareContent(content);
        // All three outcomes are only logged; nothing in the UI changes after a share succeeds, is
        // cancelled or fails.
        shareButton.registerCallback(mFbCallbackManager, new FacebookCallback<Sharer.Result>() {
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
        myCausesAchievContainer = (LinearLayout) findViewById(R.id.lvMyCausesAchiev);

        // Registered before the request is sent at the end of onCreate, so the receiver is in
        // place before any reply to it can arrive.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterGetMyAchievements);

        downloader = new DrawableLazyDownloader();
        mLayoutInflater = LayoutInflater.from(this);
        // Placeholder passed to the downloader for the user photo in receive, shown until the real
        // photo loads.
        mEmptyPhoto = getResources().getDrawable(R.drawable.ic_no_photo);
        // Sent once per creation; onResume only redraws from mPromos and does not ask the server
        // again.
        getMyAchievements();
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds every row from mPromos on each resume, which also re-picks each row's random
        // line color.
        setPromos();
    }

    /**
     * Sends an AuthRequestModel carrying the client uid and language, with Debug off, wrapped in a
     * MyAchievementsRequest. If serialisation yields null, a toast is shown and nothing is sent or
     * retried.
     */
    private void getMyAchievements() {
        // Build request model
        AuthRequestModel authRequestModel = new AuthRequestModel();
        authRequestModel.Uid = mClient.getClientUid();
        authRequestModel.Locale = mClient.getLanguage();
        authRequestModel.Debug = false;

        // convert model to Json
        String json = GsonHelper.toJson(new BaseRequest.MyAchievementsRequest(authRequestModel));

        if (json != null) {
            send(json);
        } else {
            Toast.makeText(this, R.string.reconnect_not_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes all existing rows and inflates a fresh one per cause, so repeated calls never
     * duplicate rows. The font is loaded from assets again on every call.
     */
    private void setPromos() {
        if (mPromos != null) {
            myCausesAchievContainer.removeAllViews();
            font = Typeface.createFromAsset(getAssets(), "helvetica.ttf");

            for (final PromoAchievInfoModel item : mPromos) {

                final View row = mLayoutInflater.inflate(R.layout.my_cause_item, null);
                // The holder only groups this row's views for the code below and the posted image
                // task; rows are never recycled.
                final ViewHolder holder = new ViewHolder();
                holder.vLine = row.findViewById(R.id.vLine);
                holder.tvCauseName = (TextView) row.findViewById(R.id.tvCauseName);
                holder.tvLastSupport = (TextView) row.findViewById(R.id.tvLastSupport);
                holder.imgCause = (ImageView) row.findViewById(R.id.imgCause);
                holder.imgLightness = (ImageView) row.findViewById(R.id.imgLightness);

                // Each view is null-checked, so the row layout may omit any of them without a
                // crash.
                if (holder.tvCauseName != null) {
                    holder.tvCauseName.setText(item.Name);
                    holder.tvCauseName.setTypeface(font);
                }
                if (holder.imgLightness != null) {
                    holder.imgLightness.setVisibility(View.GONE);
                }
                if (holder.tvLastSupport != null) {
                    // A cause with no LastSupport date hides the line instead of showing an empty
                    // label.
                    if (item.LastSupport != null) {
                        holder.tvLastSupport.setText(getString(R.string.last_support_on, simpleTimeFormatDate.format(item.LastSupport)));
                    } else {
                        holder.tvLastSupport.setVisibility(View.GONE);
                    }
                }
                if (holder.imgCause != null) {
                    // Posted to the row so it runs after layout, when the row has a measured size;
                    // the image URL embeds the row height, then its width, then the cause's
                    // ImageMask.
                    row.post(new Runnable() {
                        @Override public void run() {
                            // get image of right size
                            String imageUrl = getString(R.string.get_sized_cause_image_live, item.PromoUid,
                                    row.getHeight(), row.getWidth(), item.ImageMask);

                            // Load and show image in image view.
                            downloader.loadDrawable(imageUrl, holder.imgCause, null, false);
                        }
                    });
                }
                if (holder.vLine != null) {
                    // pick a random color for the row's line
                    int randInt = new Random().nextInt(3);

                    switch (randInt) {
                        case 1 : {
                            holder.vLine.setBackgroundColor(getResources().getColor(R.color.green_line));
                            break;
                        }
                        case 2 : {
                            holder.vLine.setBackgroundColor(getResources().getColor(R.color.purpur_line));
                            break;
                        }
                        default: {
                            holder.vLine.setBackgroundColor(getResources().getColor(R.color.blue_line));
                        }
                    }
                }

                // Rows are appended in the order of mPromos.
                myCausesAchievContainer.addView(row);
            }
        }
    }

    /**
     * Reads the message once as a BaseResponse to check MethodId; only GetMyAchievements replies
     * are handled, any other method is ignored. The message is then parsed again as the full
     * response type.
     */
    @Override
    protected void receive(String message) {
        final BaseResponse baseResponse = GsonHelper.fromJson(message, BaseResponse.class);

        if (baseResponse.MethodId == Methods.GetMyAchievements.getId()) {
            // Deserialize from json object
            final BaseResponse.GetMyAchievementsResponse resResponse = GsonHelper.fromJson(message,
                    BaseResponse.GetMyAchievementsResponse.class);

            // A null parse shows a dialog whose text depends on whether the device is online.
            if (resResponse == null) {
                if (isOnline()) {
                    showInfoDialog(R.string.msg_services_connection_error);
                } else {
                    showInfoDialog(R.string.msg_connection_error);
                }
            } else {
                // A non-Ok status or a missing Context shows the server's Message in a toast and
                // leaves the current rows, text and stored count unchanged.
                if (resResponse.Status != ResponseStatusEnum.Ok.getId()
                        || resResponse.Context == null) {
                    String msg = getString(R.string.error_response, resResponse.Message);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

                } else {
                    String causeCount;

                    // Exactly one cause uses the singular word; any other count, 0 included, uses
                    // the plural, e.g. 3 gives "3 " plus the causes string.
                    if (resResponse.Context.PromoCount == 1) {
                        causeCount = resResponse.Context.PromoCount + " "
                                + getString(R.string.cause);
                    } else {
                        causeCount = resResponse.Context.PromoCount + " "
                                + getString(R.string.causes);
                    }
                    // The count is wrapped in b tags and the text is rendered with Html.fromHtml,
                    // so it appears in bold.
                    String text = getString(R.string.has_supported_on,
                                                                resResponse.Context.UserName,
                                                                "<b>" + causeCount + "</b>");
                    tvAchievements.setText(Html.fromHtml(text));

                    // Storing the count keeps the share description here, in onClick and in later
                    // onCreate calls in line with the server.
                    mClient.setSupportPromoCount(resResponse.Context.PromoCount);

                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentTitle(getString(R.string.my_charity_achievments))
                            .setContentDescription(getString(R.string.i_supported, mClient.getSupportPromoCount()))
                            .setContentUrl(Uri.parse(getString(R.string.my_charity_achievments_link_live)
                                    + mClient.getClientUid()))
                            .build();
                    shareButton.setShareContent(content);

                    downloader.loadDrawable(resResponse.Context.PhotoUser, imgUserPhoto, mEmptyPhoto, true);

                    // Cleared before copying, so an empty Promos list leaves no rows once
                    // setPromos runs.
                    mPromos.clear();

                    if (resResponse.Context.Promos.size() > 0) {
                        mPromos.addAll(resResponse.Context.Promos);
                    }

                    setPromos();
                }
            }
        }
    }

    /**
     * Each navigation case sets isDoNotDestroyService before finish so the following onDestroy
     * keeps WebSocketService running. btnCancel and btnNo do the same thing.
     */
    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            case R.id.btnCreateCause: {
                // set the property to do not destroy service during next onDestroy
                isDoNotDestroyService = true;

                // start the activity to create a cause
                Intent createCauseIntent = new Intent(getBaseContext(), CreateCauseActivity.class);
                startActivity(createCauseIntent);
                finish();
                break;
            }
            case R.id.absBtnMainMenu: {
                // set the property to do not destroy service during next onDestroy
                isDoNotDestroyService = true;

                // open the main menu
                intent = new Intent(this, MainMenuActivity.class);
                startActivity(intent);
                finish();
                break;
            }
            case R.id.btnShareFb: {
                // Passes the same link, description and title as the share button's content, built
                // from the stored count at click time.
                shareFbPost(getString(R.string.my_charity_achievments_link_live)
                        + mClient.getClientUid(),
                        getString(R.string.i_supported, mClient.getSupportPromoCount()),
                        getString(R.string.my_charity_achievments));
                break;
            }
            case R.id.btnCancel: {
                // set the property to do not destroy service during next onDestroy
                isDoNotDestroyService = true;

                // return to the main screen
                Intent mainIntent = new Intent(getBaseContext(), MainActivity.class);
                startActivity(mainIntent);
                finish();
                break;
            }
            case R.id.btnNo: {
                // set the property to do not destroy service during next onDestroy
                isDoNotDestroyService = true;

                // return to the main screen
                Intent mainIntent = new Intent(getBaseContext(), MainActivity.class);
                startActivity(mainIntent);
                finish();
                break;
            }
        }
    }

    /**
     * The service is stopped unless a navigation path set the flag; the flag is then reset so the
     * next instance stops it by default.
     */
    @Override
    public void onDestroy() {
        if (!isDoNotDestroyService) {
            stopService(new Intent(this, WebSocketService.class));
        }
        isDoNotDestroyService = false;

        // Stop listening for broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        super.onDestroy();
    }

    /**
     * The back branch runs only on API levels below ECLAIR and only for the first, non-repeated
     * press, and then still falls through to super. The menu key opens the main menu with the
     * service kept and consumes the event.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) && (keyCode == KeyEvent.KEYCODE_BACK)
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
     * Back does not simply close the screen: it starts MainActivity, keeps the service running and
     * finishes.
     */
    @Override
    public void onBackPressed() {
        // set the property to do not destroy service during next onDestroy
        isDoNotDestroyService = true;

        // return to the main screen
        final Intent intent = new Intent(getBaseContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Plain container for the views of one cause row.
     */
    static class ViewHolder {
        public TextView tvCauseName;
        public TextView tvLastSupport;
        public ImageView imgCause;
        public ImageView imgLightness;
        public View vLine;
    }

}
