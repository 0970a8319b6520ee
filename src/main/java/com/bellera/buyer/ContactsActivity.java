/*
 * Shows the app version and support contact actions, and leaves for the main menu, the support
 * message screen or MainActivity. The static isDoNotDestroyService flag, shared by all instances
 * of this class, starts false. Every navigation away sets it true so that onDestroy keeps
 * WebSocketService running. onDestroy stops the service only when the flag is still false, and
 * then resets it.
 */
package com.bellera.buyer;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.bellera.client.Client;
import com.bellera.utils.MenuPopup;
import com.bellera.websocket.Values;
import com.bellera.websocket.service.WebSocketService;

/**
 * This class is used to display support contact.
 */
public class ContactsActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ContactsActivity.class.getSimpleName();

    /**
     * Unlike the two other screens here, this starts false, so closing this screen without
     * navigating stops the socket service.
     */
    public static boolean isDoNotDestroyService = false;

    protected NotificationManager notifyMng;
    private EditText mSummAmount;
    private MenuPopup mMenuPopup;
    private LinearLayout mLinear;
    private MyApp mMyApp;
    private Client mClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_version);
        mActionBar.setDisplayOptions(com.actionbarsherlock.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.action_bar_main);

        mMyApp = MyApp.getInstance();
        mClient = mMyApp.getClient();
        mLinear = (LinearLayout) findViewById(R.id.root_layout);
        applyTypeface(getParentView(mLinear), getTypeface(this));

        TextView versText = (TextView) findViewById(R.id.versText);
        versText.setText(mMyApp.getAppVersion());

        Intent intent = getIntent();
        if (intent != null) {
            // An explicit extra overrides the flag; otherwise its previous value stays.
            if (intent.hasExtra(Values.DO_NOT_DESTOY_SERVICE_ACTION)) {
                isDoNotDestroyService = intent.getBooleanExtra(Values.DO_NOT_DESTOY_SERVICE_ACTION,
                        false);
            }
        }
        // get the notification manager
        notifyMng = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.absBtnMainMenu:
                // Set before finish so the following onDestroy leaves the service running for the
                // next screen.
                isDoNotDestroyService = true;
                Intent intentMenu = new Intent(this, MainMenuActivity.class);
                startActivity(intentMenu);
                finish();
                break;

            case R.id.btnSendMessage:
                // Leaving for SupportActivity also keeps the socket service alive.
                isDoNotDestroyService = true;
                Intent intentSendMessage = new Intent(getBaseContext(), SupportActivity.class);
                startActivity(intentSendMessage);
                finish();
                break;

            case R.id.btnShareFb:
                shareFbPost(getString(R.string.quarter_back_link_live));
                break;

            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // The flag is read, then cleared, so each instance's choice applies only to its own
        // destruction.
        if (!isDoNotDestroyService) {
            stopService(new Intent(this, WebSocketService.class));
        }
        isDoNotDestroyService = false;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, including a return from another app: without a stored client
        // uid the screen closes instead of showing.
        if (!mClient.isExistClientUid()) {
            finish();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Pre-Eclair back goes through onBackPressed, which sets the flag to true again before
        // finishing; the menu key opens MainMenuActivity and is consumed.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) && (keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            isDoNotDestroyService = false;
            onBackPressed(); // Call on Back Pressed Function.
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
        // Back replaces this screen with a fresh MainActivity and keeps the socket service
        // running.
        isDoNotDestroyService = true;
        Intent intentBack = new Intent(getBaseContext(), MainActivity.class);
        startActivity(intentBack);
        finish();
    }
}
