/*
 * Shows the main menu and sends each button to another screen, finishing itself after each launch.
 * The static isDoNotDestroyService flag is read in onDestroy: only the exit button clears it, so
 * only that path stops WebSocketService when the activity is torn down, while every other route
 * sets it true first. A local-broadcast receiver is registered in onCreate and unregistered in
 * onDestroy, and for the activity's lifetime it hands login broadcasts to receive(). Back returns
 * to MainActivity with a left-slide animation.
 */
package com.bellera.buyer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.bellera.client.Client;
import com.bellera.utils.Logger;
import com.bellera.utils.MenuPopup;
import com.bellera.websocket.Values;
import com.bellera.websocket.service.WebSocketService;
import com.facebook.internal.Utility;
import com.facebook.login.LoginManager;

public class MainMenuActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = MainMenuActivity.class.getSimpleName();
    private LinearLayout mLinear;
    private MyApp mMyApp;
    /**
     * Static, so its value outlives this instance and is shared with every later MainMenuActivity;
     * it starts true, and after exit it stays false until some menu route sets it again.
     */
    public  static boolean isDoNotDestroyService = true;
    private Client mClient;
    private MenuPopup mMenuPopup;

    /**
     * Only login broadcasts reach the receiver; the action string comes from Values.
     */
    private final IntentFilter intentFilterClientLogin = new IntentFilter(Values.LOGIN_BROADCAST_ACTION);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        mMyApp = MyApp.getInstance();
        mClient = mMyApp.getClient();
        mLinear = (LinearLayout) findViewById(R.id.root_layout);
        applyTypeface(getParentView(mLinear), getTypeface(this));
        // Paired with the unregister in onDestroy, so login messages keep arriving while the
        // activity exists, even when it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterClientLogin);
        // Applies the right-slide animation to the transition that opened this menu.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void onDestroy() {
        /****************************Receivers****************************/
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // The flag is false here only after the exit button, so plain navigation away keeps the
        // socket service alive for the next screen.
        if (!isDoNotDestroyService) {
            Intent serviceIntent = new Intent(this, WebSocketService.class);
            stopService(serviceIntent);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_btn_home:
                isDoNotDestroyService = true;
                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                // FLAG_ACTIVITY_PREVIOUS_IS_TOP tells the system to treat this menu, which
                // finishes right after, as no longer the top activity when it resolves the new
                // one.
                intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                startActivity(intent);
                finish();
                break;
            case R.id.menu_btn_where:
                // When checkPlayServices returns false, nothing is launched and the menu stays
                // open.
                if (checkPlayServices()) {
                    isDoNotDestroyService = true;
                    intent = new Intent(getBaseContext(), WhereActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.menu_btn_stores_online:
                isDoNotDestroyService = true;
                intent = new Intent(getBaseContext(), ShopOnlineActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.menu_btn_mymoney:
                isDoNotDestroyService = true;
                intent = new Intent(getBaseContext(), MyMoneyActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.menu_btn_mycauses:
                isDoNotDestroyService = true;
                intent = new Intent(getBaseContext(), MyCausesActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.menu_btn_achievements:
                isDoNotDestroyService = true;
                intent = new Intent(getBaseContext(), MyAchievementsActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.menu_btn_profile:
                isDoNotDestroyService = true;
                intent = new Intent(getBaseContext(), ProfileActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.menu_btn_support:
                isDoNotDestroyService = true;
                intent = new Intent(getBaseContext(), SupportActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.menu_btn_contact:
                isDoNotDestroyService = true;
                intent = new Intent(getBaseContext(), ContactsActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.menu_btn_about:
                isDoNotDestroyService = true;
                intent = new Intent(getBaseContext(), AboutUsActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.menu_btn_faq:
                isDoNotDestroyService = true;
                intent = new Intent(getBaseContext(), DemoActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.menu_btn_logout:
                // Logout wipes the stored client, signs out of Facebook and then opens
                // LoginActivity; the flag stays true, so the socket service survives the switch.
                mClient.clearClient();
                callFacebookLogout(this);
                intent = new Intent(getBaseContext(), LoginActivity.class);
                startActivity(intent);
                isDoNotDestroyService = true;
                finish();
                break;
            case R.id.menu_btn_exit:
                // This is the only branch that clears the flag, so the onDestroy that follows
                // finish() stops WebSocketService.
                isDoNotDestroyService = false;
                finish();
                break;
        }
    }

    /**
     * Static, so it needs only a Context; it ends the Facebook login session and then removes the
     * Facebook cookies and cached data for that context.
     */
    public static void callFacebookLogout(Context context) {
        LoginManager.getInstance().logOut();
        Utility.clearFacebookCookies(context);
        Utility.clearCaches(context);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before Eclair the framework has no onBackPressed dispatch, so the first, non-repeated
        // back press is routed here by hand; the key still falls through to super afterward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true; // pretend we handled it
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back always goes to MainActivity rather than to the previous screen, and it keeps the
        // socket service running.
        isDoNotDestroyService = true;
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        startActivity(intent);
        finish();
        // Set after the start and finish, so it applies to this transition.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
    }


    /****************************BroadcastReceiver****************************/
    protected final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Exceptions from receive() are logged here rather than thrown out of the broadcast
            // dispatch.
            try {
                // getStringExtra returns null when a sender omits Values.EXTRA, and that null is
                // passed on to receive().
                String message = intent.getStringExtra(Values.EXTRA);
                receive(message);
            } catch (Exception ex) {
                Logger.e(TAG, "BroadcastReceiver onReceive", ex);
            }
        }
    };
}
