/*
 * Shows the buyer's QR code image and waits for the server to report an active check. The image is
 * downloaded from a URL built from the client's uid and current promo. When a successful
 * active-check broadcast arrives, receive copies the check id, amount, currency and vendor onto
 * the shared Client and switches to SuccessAmountActivity. onResume closes the screen whenever the
 * client has no uid. As on the other screens, every navigation path sets the static
 * isDoNotDestroyService flag before calling finish. When that flag is set, onDestroy leaves
 * WebSocketService running; onDestroy then resets it.
 */
package com.bellera.buyer;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.bellera.client.Client;
import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.utils.DrawableLazyDownloader;
import com.bellera.utils.Logger;
import com.bellera.utils.MenuPopup;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.response.BaseResponse;
import com.bellera.websocket.service.WebSocketService;

public class ShowQrActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ShowQrActivity.class.getSimpleName();

    /**
     * Static and shared by all instances. onDestroy stops the socket service only while it is
     * false, then clears it.
     */
    public static boolean isDoNotDestroyService = false;

    protected NotificationManager notifyMng;

    private Client mClient;

    private ImageView mQrImage;

    private final DrawableLazyDownloader downloader = new DrawableLazyDownloader();

    private LayoutInflater mLayoutInflater;

    private LinearLayout mLinear;

    private MenuPopup mMenuPopup;

    /**
     * Only broadcasts under the active-check action reach the receiver below.
     */
    private final IntentFilter intentFilterActiveCheck = new IntentFilter(Values.ACTIVECHECK_BROADCAST_ACTION);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_qr);

        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.action_bar_main);

        mClient = MyApp.getInstance().getClient();

        mLinear = (LinearLayout)findViewById(R.id.root_layout);

        applyTypeface(getParentView(mLinear), getTypeface(this));

        // The receiver is registered in onCreate and unregistered in onDestroy, so check replies
        // are handled for as long as the activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterActiveCheck);

        mQrImage = (ImageView)findViewById(R.id.img_qrcode);

        // The download is skipped entirely when the layout has no img_qrcode view.
        if (mQrImage != null) {
            mQrImage.measure(0, 0);

            // The URL is the configured link followed by the client uid, a '|' separator and the
            // current promo. For example, uid "abc" with promo "5" appends "abc|5".
            String url = getString(R.string.get_qr_code_link) + mClient.getClientUid() + "|" + mClient.getPromoCurrent();

            Logger.e(TAG, "onCreate", url);

            // The bundled qrcode drawable is passed to the downloader along with the URL and the
            // target view.
            downloader.loadDrawable(url, mQrImage, getResources().getDrawable(R.drawable.qrcode), false);
        }

        notifyMng = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onClick(View v) {
        // Every navigating case sets the flag before finish. btnCancel and btnNo both open
        // MainActivity, and absBtnMainMenu opens MainMenuActivity.
        switch (v.getId()) {
            case R.id.btnShareFb:
                shareFbPost(getString(R.string.quarter_back_link_live));
                break;
            case R.id.absBtnMainMenu:

                isDoNotDestroyService = true;
                Intent intentMain = new Intent(this, MainMenuActivity.class);
                startActivity(intentMain);
                finish();

                break;
            case R.id.btnCancel:

                isDoNotDestroyService = true;
                Intent intentCancel = new Intent(getBaseContext(), MainActivity.class);
                startActivity(intentCancel);
                finish();

                break;
            case R.id.btnNo:

                isDoNotDestroyService = true;
                Intent intentNo = new Intent(getBaseContext(), MainActivity.class);
                startActivity(intentNo);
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
        // The flag is tested before it is reset. A finish that comes without navigation, such as
        // the one in onResume, stops the service.
        if (!isDoNotDestroyService) {
            stopService(new Intent(this, WebSocketService.class));
        }
        isDoNotDestroyService = false;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        super.onDestroy();
    }

    @Override
    protected void receive(String data) {
        // Replies for methods other than GetActiveCheck are ignored. A matching reply is parsed
        // again to read Status, Context and Message.
        BaseResponse baseResponse = GsonHelper.fromJson(data, BaseResponse.class);

        if (baseResponse.MethodId == Methods.GetActiveCheck.getId()) {
            BaseResponse.GetActiveCheckResponse resResponse = GsonHelper.fromJson(data, BaseResponse.GetActiveCheckResponse.class);

            if (resResponse == null) {
                // An unparseable reply shows either a service error or a connection error,
                // depending on isOnline.
                if (isOnline()) {
                    showInfoDialog(R.string.msg_services_connection_error);
                } else {
                    showInfoDialog(R.string.msg_connection_error);
                }
            } else {
                // Success needs the Ok status and a non-null Context. The four check fields are
                // stored on the Client before SuccessAmountActivity starts.
                if (resResponse.Status == ResponseStatusEnum.Ok.getId() && resResponse.Context != null) {

                    mClient.setCheckCurrent(resResponse.Context.CheckId);
                    mClient.setCurrentAmount(resResponse.Context.Summ);
                    mClient.setCheckCurrency(resResponse.Context.Currency);
                    mClient.setCheckVendor(resResponse.Context.VendorName);

                    isDoNotDestroyService = true;
                    Intent intentSuccess = new Intent(this, SuccessAmountActivity.class);
                    startActivity(intentSuccess);
                    finish();

                } else {
                    // Failures keep this screen open and show the server's Message in a short
                    // toast.
                    String msg = getString(R.string.error_response, resResponse.Message);

                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a client uid the QR URL cannot be formed, so the screen closes. The flag is not
        // set on this path.
        if (!mClient.isExistClientUid()) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below API level ECLAIR the back key is handled here. The menu key opens MainMenuActivity
        // and is consumed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            isDoNotDestroyService = false;
            onBackPressed();
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU) {
            isDoNotDestroyService = true;
            Intent intentMainMenu = new Intent(this, MainMenuActivity.class);
            startActivity(intentMainMenu);
            finish();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back always goes to MainActivity and keeps the socket service.
        isDoNotDestroyService = true;

        Intent intentMain = new Intent(getBaseContext(), MainActivity.class);
        startActivity(intentMain);
        finish();
    }

    // Receives server messages relayed by the web socket service
    protected final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception from reading the extra or handling the reply is logged instead of
            // being thrown from onReceive.
            try {
                // The server's JSON text travels in the Values.EXTRA string extra.
                String data = intent.getStringExtra(Values.EXTRA);

                receive(data);
            }
            catch(Exception e) {
                Logger.e(TAG, "BroadcastReceiver onReceive", e);
            }
        }
    };
}
