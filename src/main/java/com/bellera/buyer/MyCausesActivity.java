/*
 * Lists the client's own causes in an expandable list backed by PromosBalanceAdapter, with each
 * cause as a group whose only child is the same cause. onCreate creates the adapter, registers the
 * receiver for the client-causes broadcast action and sends a GetClientCauses request. receive
 * copies a successful reply into mPromos, shows or hides the empty-list label and rebuilds the
 * adapter through setPromos. The adapter's editCause callback opens UpdateCauseActivity. A static
 * isDoNotDestroyService flag, set by navigation paths and reset in onDestroy, decides whether
 * onDestroy stops WebSocketService.
 */
package com.bellera.buyer;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellera.adapters.PromosBalanceAdapter;
import com.bellera.client.Client;
import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.request.models.AuthRequestModel;
import com.bellera.websocket.response.BaseResponse;
import com.bellera.websocket.response.models.ActionClientModel;
import com.bellera.websocket.service.WebSocketService;

import java.util.ArrayList;
import java.util.List;

public class MyCausesActivity extends BaseActivity implements View.OnClickListener {
    /** an identifier used to mark log messages originating from this activity's
     * instances.*/
    private static final String TAG = MyCausesActivity.class.getSimpleName();
    /**
     * Static and separate from the flag of the same name in other activities; true means the next
     * onDestroy leaves WebSocketService running.
     */
    public static boolean isDoNotDestroyService = false;

    private ProgressDialog dialog;
    private PromosBalanceAdapter mPromosAdapter;
    private ExpandableListView mExpandLsAgents;
    private TextView tvEmptyCauses;
    private Client mClient;
    /**
     * Starts empty; setPromos(List) stores the given list object itself, so a later receive clears
     * and refills that same object.
     */
    private List<ActionClientModel> mPromos = new ArrayList<>();
    private final IntentFilter intentFilterGetMyCauses = new IntentFilter(
            Values.GET_CLIENT_CAUSES_BROADCAST_ACTION);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_my_causes);
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.action_bar_main);

        mClient = MyApp.getInstance().getClient();

        mExpandLsAgents = (ExpandableListView) findViewById(R.id.expandLsAgents);
        tvEmptyCauses = (TextView) findViewById(R.id.tvEmptyCauses);
        // The adapter gets the group and child row layouts; its editCause callback is routed to
        // editMyCauses.
        mPromosAdapter = new PromosBalanceAdapter(this, R.layout.my_cause_item, R.layout.balance_promo_row,
                new PromosBalanceAdapter.AdapterInterface () {
                    @Override
                    public void editCause(String causeUid) {
                        editMyCauses(causeUid);
                    }
                });
        mExpandLsAgents.setAdapter(mPromosAdapter);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterGetMyCauses);

        getMyCauses();
    }

    /**
     * Passes the cause uid as an extra, keeps the service alive for the switch and finishes this
     * screen.
     */
    private void editMyCauses(String causeUid) {
        // Start an edit activity
        final Intent intent = new Intent(this, UpdateCauseActivity.class);
        intent.putExtra(UpdateCauseActivity.UPDATE_CAUSE_UID_EXTRA, causeUid);
        // set the property to do not destroy service during next onDestroy
        isDoNotDestroyService = true;

        startActivity(intent);
        finish();
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        // Forwarded so the adapter can handle results for requests it started.
        mPromosAdapter.onActivityResult(reqCode, resCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the adapter from mPromos on each resume; before the first reply the list is
        // empty and the adapter is only cleared.
        setPromos();
    }

    /**
     * Sends an AuthRequestModel with the client uid and language, Debug off, wrapped in a
     * GetClientCausesRequest; a null JSON result shows a toast and sends nothing.
     */
    private void getMyCauses() {
        // Build request model
        AuthRequestModel authRequestModel = new AuthRequestModel();
        authRequestModel.Uid = mClient.getClientUid();
        authRequestModel.Locale = mClient.getLanguage();
        authRequestModel.Debug = false;

        // convert model to Json
        String json = GsonHelper.toJson(new BaseRequest.GetClientCausesRequest(authRequestModel));

        if (json != null) {
            send(json);
        } else {
            Toast.makeText(this, R.string.reconnect_not_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces the list reference, not its contents, and redraws at once.
     */
    public void setPromos(List<ActionClientModel> promos) {
        mPromos = promos;

        setPromos();
    }

    /**
     * Clears the adapter, then adds each cause as a group and the same cause as that group's
     * child, using the position returned by addGroup. The adapter is notified once, after the
     * loop.
     */
    private void setPromos() {
        if (mPromos != null) {
            mPromosAdapter.clear();

            // each cause becomes a group with itself as its only child
            for (ActionClientModel item : mPromos) {
                int groupPosition = mPromosAdapter.addGroup(item);
                mPromosAdapter.addChild(groupPosition, item);
            }
            mPromosAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only GetClientCauses replies are handled; the message is parsed first for MethodId, then
     * again as the full response type.
     */
    @Override
    protected void receive(String message) {
        final BaseResponse baseResponse = GsonHelper.fromJson(message, BaseResponse.class);

        if (baseResponse.MethodId == Methods.GetClientCauses.getId()) {
            // Deserialize from json object
            final BaseResponse.GetClientCausesResponse resResponse = GsonHelper.fromJson(message,
                    BaseResponse.GetClientCausesResponse.class);

            // A null parse shows a dialog chosen by whether the device is online.
            if (resResponse == null) {
                if (isOnline()) {
                    showInfoDialog(R.string.msg_services_connection_error);
                } else {
                    showInfoDialog(R.string.msg_connection_error);
                }
            } else {
                // A non-Ok status or null Context shows the server's Message in a toast and leaves
                // the list and empty label unchanged.
                if (resResponse.Status != ResponseStatusEnum.Ok.getId()
                        || resResponse.Context == null) {
                    String msg = getString(R.string.error_response, resResponse.Message);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

                } else {
                    mPromos.clear();

                    // The empty label is switched only here, on a successful reply; before the
                    // first reply it keeps the visibility set by the layout.
                    if (resResponse.Context.size() > 0) {
                        mPromos.addAll(resResponse.Context);
                        tvEmptyCauses.setVisibility(View.GONE);
                    } else {
                        tvEmptyCauses.setVisibility(View.VISIBLE);
                    }

                    setPromos();
                }
            }
        }
    }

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
                // Shares a fixed link string through the single-argument shareFbPost.
                shareFbPost(getString(R.string.quarter_back_link_live));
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
     * Stops the service unless a navigation path set the flag, then resets the flag so the next
     * instance stops it by default.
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
     * The back branch applies only below ECLAIR and only to a non-repeated press, then still
     * reaches super. The menu key opens the main menu with the service kept and consumes the
     * event.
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
     * Back starts MainActivity, keeps the service running and finishes instead of simply closing
     * the screen.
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

}
