/*
 * Shows and posts the comments of one cause, identified by the PROMO_UID extra. onCreate reads the
 * extras, registers one receiver for the get-comments and send-comment broadcast actions, and then
 * requests the list. A comment is sent the same way. Each broadcast carries a JSON reply that
 * receive parses. A successful reply to either request replaces the list adapter, so posting a
 * comment also refreshes the list. The static isDoNotDestroyService flag, shared by all instances
 * of this class, decides whether onDestroy stops WebSocketService; every navigation away sets it
 * true so the socket outlives this screen.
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
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.bellera.adapters.CommentsAdapter;
import com.bellera.client.Client;
import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.utils.Logger;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.request.models.CauseCommentRequestModel;
import com.bellera.websocket.request.models.CauseRequestModel;
import com.bellera.websocket.response.BaseResponse;
import com.bellera.websocket.response.models.CommentResponseModel;
import com.bellera.websocket.service.WebSocketService;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * UI. Maintains a cause's comments.
 */
public class CauseCommentsActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = CauseCommentsActivity.class.getSimpleName();

    /**
     * Intent extra key for the cause's uid; without it mPromoUid stays null and both requests go
     * out with a null PromoUid.
     */
    public static final String PROMO_UID = "PROMO_UID";
    /**
     * Static, so its value carries over between instances: it starts true, can be overridden by
     * the DO_NOT_DESTOY_SERVICE_ACTION extra, and is reset to false in each onDestroy after being
     * read.
     */
    public static boolean isDoNotDestroyService = true;

    /**
     * Both filters are registered for the same receiver, so replies to either request end up in
     * receive.
     */
    private final IntentFilter intentFilterGetList = new IntentFilter(Values.GET_COMMENTS_BROADCAST_ACTION);
    private final IntentFilter intentFilterSendComment = new IntentFilter(Values.SEND_COMMENT_BROADCAST_ACTION);

    private LinearLayout mLinear;
    private CommentsAdapter mMessagesAdapter;
    private String mPromoUid;
    protected EditText mEditMessage;
    protected NotificationManager notifyMng;
    protected ListView mLsMessages;
    private MyApp mMyApp;

    private Client mClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_cause_comments);
        mActionBar.setDisplayOptions(com.actionbarsherlock.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.action_bar_main);
        mMyApp = MyApp.getInstance();
        mClient = mMyApp.getClient();

        Intent intent = getIntent();
        if (intent != null) {
            // Only an explicit extra changes the flag; otherwise the value left by the last
            // onDestroy or navigation stays.
            if (intent.hasExtra(Values.DO_NOT_DESTOY_SERVICE_ACTION)) {
                isDoNotDestroyService = intent.getBooleanExtra(Values.DO_NOT_DESTOY_SERVICE_ACTION, false);
            }
            if (intent.hasExtra(PROMO_UID)) {
                mPromoUid = intent.getStringExtra(PROMO_UID);
            }
        }
        // get the notification manager
        notifyMng = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mEditMessage = (EditText) findViewById(R.id.editMessage);
        mLsMessages = (ListView) findViewById(R.id.lsMessages);

        mLinear = (LinearLayout) findViewById(R.id.root_layout);
        applyTypeface(getParentView(mLinear), getTypeface(this));
        // Registration comes before getComments, so the receiver is already listening when the
        // asynchronous reply is broadcast.
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(receiver,
                intentFilterGetList);
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(receiver,
                intentFilterSendComment);
        getComments();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSend:
                String message = mEditMessage.getText().toString();
                // Empty or whitespace-only input is ignored: no request is sent and the text box
                // keeps its content.
                if (StringUtils.isNotBlank(message)) {
                    sendComment(message);
                }
                break;

            case R.id.btnBack:
                // Set before finish so the onDestroy that follows leaves the socket service
                // running for MainActivity.
                isDoNotDestroyService = true;
                Intent intentBack = new Intent(getBaseContext(), MainActivity.class);
                startActivity(intentBack);
                finish();
                break;

            case R.id.absBtnMainMenu:
                isDoNotDestroyService = true;
                Intent intentMenu = new Intent(this, MainMenuActivity.class);
                startActivity(intentMenu);
                finish();
                break;

            case R.id.btnShareFb:
                shareFbPost(getString(R.string.quarter_back_link_live));
                break;

            default:
                break;
        }
    }

    /**
     * Builds a request from the client uid, the text and the cause uid. When GsonHelper returns
     * null, nothing is sent and a connection toast is shown. The text box is cleared only after a
     * send, so a failed attempt keeps the typed message.
     */
    private void sendComment(String message) {
        CauseCommentRequestModel request = new CauseCommentRequestModel();
        request.Uid = mClient.getClientUid();
        request.Comment = message;
        request.PromoUid = mPromoUid;
        String json = GsonHelper.toJson(new BaseRequest.SendCommentRequest(request));
        if (json != null) {
            send(json);
            mEditMessage.setText("");
        } else {
            Toast.makeText(this, R.string.reconnect_not_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests the full comment list for mPromoUid; the answer arrives later as a broadcast
     * handled by receive, not as a return value.
     */
    private void getComments() {
        CauseRequestModel request = new CauseRequestModel();
        request.Uid = mClient.getClientUid();
        request.PromoUid = mPromoUid;
        String json = GsonHelper.toJson(new BaseRequest.GetCommentsRequest(request));
        if (json != null) {
            send(json);
        } else {
            Toast.makeText(this, R.string.reconnect_not_connection, Toast.LENGTH_SHORT).show();
        }
    }

    private void addMessages(List<CommentResponseModel> comments) {
        if (comments != null) {
            mMessagesAdapter.clear();
            mMessagesAdapter.addAll(comments);
            mMessagesAdapter.notifyDataSetChanged();
            mLsMessages.setAdapter(mMessagesAdapter);
        }
    }

    @Override
    protected void receive(String json) {
        // The JSON is parsed twice: first as BaseResponse only to read MethodId, then as the list
        // response type; replies for any other method are ignored.
        BaseResponse baseResponse = GsonHelper.fromJson(json, BaseResponse.class);
        if (baseResponse.MethodId == Methods.GetCauseComments.getId()
                || baseResponse.MethodId == Methods.SendCauseComment.getId()) {
            BaseResponse.GetCauseCommentsResponse getResponse = GsonHelper.fromJson(json,
                    BaseResponse.GetCauseCommentsResponse.class);
            // A null second parse is reported as a service error when the device is online and as
            // a connection error otherwise.
            if (getResponse == null) {
                if (isOnline()) {
                    showInfoDialog(R.string.msg_services_connection_error);
                } else {
                    showInfoDialog(R.string.msg_connection_error);
                }
            } else if (getResponse.Status == ResponseStatusEnum.Ok.getId() && getResponse.Context != null) {
                // An empty list leaves the current adapter and rows unchanged; a non-empty one
                // replaces the adapter with a new one built on the reply's list.
                if (getResponse.Context.size() > 0) {
                    mMessagesAdapter = new CommentsAdapter(this, getResponse.Context, new CommentsAdapter.AdapterInterface() {

                        @Override
                        public void sendAnswer(String name) {
                            if (StringUtils.isNotBlank(name)) {
                                if (StringUtils.isNotBlank(mEditMessage.getText())) {
                                    if (!StringUtils.contains(mEditMessage.getText(), name)) {
                                        mEditMessage.setText(name + ", " + mEditMessage.getText());
                                        mEditMessage.setSelection(mEditMessage.getText().length());
                                    }
                                } else {
                                    mEditMessage.setText(name + ", ");
                                    mEditMessage.setSelection(mEditMessage.getText().length());
                                }
                            }
                        }
                    });
                    mLsMessages.setAdapter(mMessagesAdapter);
                }

            } else {
                // Any other status, or Ok with a null Context, shows the server's Message inside
                // the error template.
                String msg = getString(R.string.error_response, getResponse.Message);
                showInfoDialog(StringUtils.defaultString(msg));
            }
        }
    }

    @Override
    public void onDestroy() {
        // Only a false flag stops the service. Resetting it to false afterwards means the next
        // instance stops the service unless something sets the flag again.
        if (!isDoNotDestroyService) {
            stopService(new Intent(this, WebSocketService.class));
        }
        isDoNotDestroyService = false;
        // One unregister call removes the receiver for both filters registered in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On pre-Eclair platforms the back key is handled here, and onBackPressed sets the flag
        // back to true before finishing.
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
        // Back starts a fresh MainActivity instead of the default back handling, and keeps the
        // socket service alive.
        isDoNotDestroyService = true;
        Intent intentBack = new Intent(getBaseContext(), MainActivity.class);
        startActivity(intentBack);
        finish();
    }

    protected final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception while reading or handling the JSON is logged and swallowed, so one bad
            // message does not crash the activity.
            try {
                String message = intent.getStringExtra(Values.EXTRA);
                receive(message);
            } catch (Exception ex) {
                Logger.e(TAG, "BroadcastReceiver onReceive", ex);
            }
        }
    };
}
