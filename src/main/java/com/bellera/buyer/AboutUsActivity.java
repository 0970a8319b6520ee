/*
 * Shows the about screen: the app version, a clickable link, a share button and a terms button. A
 * static flag decides whether leaving the screen also stops WebSocketService. Every forward
 * navigation sets the flag to true before finishing, so the service keeps running while another
 * screen takes over. onDestroy stops the service only when the flag is false, then resets the flag
 * for the next instance. onResume closes the screen when the client has no uid.
 */
package com.bellera.buyer;

import android.app.ActionBar;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellera.client.Client;
import com.bellera.utils.MenuPopup;
import com.bellera.websocket.Values;
import com.bellera.websocket.service.WebSocketService;

import org.apache.commons.lang3.StringUtils;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = AboutUsActivity.class.getSimpleName();

    private Client mClient;

    private MyApp mMyApp;
    private MenuPopup mMenuPopup;
    private EditText mSummAmount;

    private LinearLayout mLinear;
    /**
     * Static, so the value is shared by every instance of this activity. onDestroy reads it and
     * then resets it to false.
     */
    public static boolean isDoNotDestroyService = false;


    protected NotificationManager notifyMng;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.action_bar_main);

        mMyApp = MyApp.getInstance();
        mClient = mMyApp.getClient();
        mLinear = (LinearLayout) findViewById(R.id.root_layout);
        applyTypeface(getParentView(mLinear), getTypeface(this));

        // LinkMovementMethod makes links in this text react to taps; without it they render but do
        // nothing.
        final TextView tvLink = (TextView)findViewById(R.id.tvLink);
        tvLink.setMovementMethod(LinkMovementMethod.getInstance());

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The version label stays in its layout visibility unless versionName is non-blank.
            // Looking up this app's own package is not expected to throw, so the exception is only
            // printed.
            if (StringUtils.isNotBlank(pInfo.versionName)) {
                final TextView versText = (TextView)findViewById(R.id.versText);
                versText.setText(getString(R.string.label_info_appversion, pInfo.versionName));
                versText.setVisibility(View.VISIBLE);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // The flag is overwritten only when the extra is present, so an intent without it
            // keeps whatever static value is already set.
            if (intent.hasExtra(Values.DO_NOT_DESTOY_SERVICE_ACTION)) {
                isDoNotDestroyService = intent.getBooleanExtra(Values.DO_NOT_DESTOY_SERVICE_ACTION, false);
            }
        }

        notifyMng = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.absBtnMainMenu:
                // Set before finish() so that the onDestroy this triggers leaves WebSocketService
                // running for MainMenuActivity.
                isDoNotDestroyService = true;
                final Intent intent = new Intent(this, MainMenuActivity.class);
                startActivity(intent);
                finish();
                break;

            case R.id.btnShareFb:
                shareFbPost(getString(R.string.quarter_back_link_live));
                break;

            case R.id.btnTerms:
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms_condition_link)));
                startActivity(browserIntent);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Only a destroy with the flag still false, such as one the system starts on its own,
        // stops the WebSocket service.
        if (!isDoNotDestroyService) {
            stopService(new Intent(this, WebSocketService.class));
        }

        // Reset so the next instance starts from the default of stopping the service.
        isDoNotDestroyService = false;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();


        // With no stored client uid the screen cannot stay open, so it closes on every resume
        // until a uid exists.
        if (!mClient.isExistClientUid()) {
            finish();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before Eclair there is no onBackPressed dispatch, so the first, non-repeated back key
        // press is routed to it by hand. The menu key opens the main menu and returns true to
        // consume the event.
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
        // Back leads to MainActivity rather than the previous task entry, and the service is kept
        // alive for it.
        isDoNotDestroyService = true;
        final Intent intent = new Intent(getBaseContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }
}
