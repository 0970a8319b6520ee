/*
 * Shows the stores the server reports as online. onCreate binds an adapter to the mStores list,
 * registers for store-list broadcasts and sends a GetStoresOnline request. receive refills that
 * list from a successful reply and rebinds the list view. Buttons, the menu key and back each open
 * MainActivity or MainMenuActivity and set the static isDoNotDestroyService flag first. When that
 * flag is set, onDestroy leaves WebSocketService running; otherwise it stops it.
 */
package com.bellera.buyer;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.bellera.adapters.StoresOnlineAdapter;
import com.bellera.client.Client;
import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.request.models.GetStoresOnlineModel;
import com.bellera.websocket.response.BaseResponse;
import com.bellera.websocket.response.models.OnlineStoreModel;
import com.bellera.websocket.service.WebSocketService;

import java.util.ArrayList;
import java.util.List;

public class ShopOnlineActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ShopOnlineActivity.class.getSimpleName();

    private Client mClient;

    /**
     * Static, so all instances share it. onDestroy reads it and then resets it to false, so each
     * departure has to set it again.
     */
    public static boolean isDoNotDestroyService = false;

    private ListView mLvStores;

    /**
     * The adapter is built over this same list. receive clears it and refills it in place.
     */
    private List<OnlineStoreModel> mStores = new ArrayList<OnlineStoreModel>();
    private StoresOnlineAdapter mStoresAdapter;

    /**
     * Only broadcasts under the online-stores action reach the receiver.
     */
    private final IntentFilter intentFilterGetOnlineStores = new IntentFilter(Values.GET_SHOPS_ONLINE_BROADCAST_ACTION);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_shop_online);

        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.action_bar_main);

        mClient = MyApp.getInstance().getClient();

        mLvStores = (ListView)findViewById(R.id.lvShopOnline);
        mStoresAdapter = new StoresOnlineAdapter(this, mStores, null);
        mLvStores.setAdapter(mStoresAdapter);

        // The receiver is registered before the request is sent, so it is already in place when
        // the reply arrives.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterGetOnlineStores);

        getOnlineStores();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sends an empty request model. If serialisation returns null, nothing is sent and no message
     * appears.
     */
    private void getOnlineStores() {
        GetStoresOnlineModel requestModel = new GetStoresOnlineModel();

        String json = GsonHelper.toJson(new BaseRequest.GetStoresOnline(requestModel));

        if (json != null) {
            send(json);
        }
    }

    @Override
    protected void receive(String data) {
        // The first parse only reads MethodId, and replies for other methods are dropped. A
        // matching reply is parsed again with the store-list response type.
        BaseResponse baseResponse = GsonHelper.fromJson(data, BaseResponse.class);

        if (baseResponse.MethodId == Methods.GetOnlineStore.getId()) {
            BaseResponse.GetStoresOnlineResponse resResponse = GsonHelper.fromJson(data, BaseResponse.GetStoresOnlineResponse.class);

            if (resResponse == null) {
                if (isOnline()) {
                    showInfoDialog(R.string.msg_services_connection_error);
                } else {
                    showInfoDialog(R.string.msg_connection_error);
                }
            } else {
                // Success needs the Ok status and a non-null Context. An empty Context still
                // clears the list, so the screen shows no stores.
                if (resResponse.Status == ResponseStatusEnum.Ok.getId() && resResponse.Context != null) {
                    mStores.clear();

                    if (resResponse.Context.size() > 0) {
                        mStores.addAll(resResponse.Context);
                    }

                    // A new adapter is created over the refilled list and set on the view.
                    mStoresAdapter = new StoresOnlineAdapter(this, mStores, null);
                    mLvStores.setAdapter(mStoresAdapter);
                } else {
                    // Failures show the server's Message inside the error_response format string
                    // as a long toast.
                    String msg = getString(R.string.error_response, resResponse.Message);

                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each navigating case sets the flag before finish, so this activity's onDestroy keeps the
        // socket service running. btnCancel and btnNo both lead to MainActivity.
        switch (v.getId()) {
            case R.id.absBtnMainMenu:
                isDoNotDestroyService = true;
                Intent intentMain = new Intent(this, MainMenuActivity.class);
                startActivity(intentMain);
                finish();

                break;
            case R.id.btnShareFb:
                shareFbPost(getString(R.string.quarter_back_link_live));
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
    public void onDestroy() {
        // The flag is checked before it is reset, so the reset only affects later exits.
        if (!isDoNotDestroyService) {
            stopService(new Intent(this, WebSocketService.class));
        }
        isDoNotDestroyService = false;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below API level ECLAIR the back key is handled here. The menu key opens
        // MainMenuActivity, like absBtnMainMenu, and returns true to consume the key.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            isDoNotDestroyService = false;
            onBackPressed();
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU) {
            isDoNotDestroyService = true;
            Intent intentMain = new Intent(this, MainMenuActivity.class);
            startActivity(intentMain);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back always goes to MainActivity and keeps the service.
        isDoNotDestroyService = true;

        Intent intentMain = new Intent(getBaseContext(), MainActivity.class);
        startActivity(intentMain);
        finish();
    }
}
