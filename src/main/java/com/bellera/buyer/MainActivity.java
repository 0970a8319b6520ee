package com.bellera.buyer;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.bellera.client.Client;
import com.bellera.dialog.HelpDialogFragment;
import com.bellera.models.PhoneContactModel;
import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.utils.DrawableLazyDownloader;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.request.models.CauseRequestModel;
import com.bellera.websocket.request.models.SavePhoneBookRequestModel;
import com.bellera.websocket.response.BaseResponse;
import com.bellera.websocket.service.WebSocketService;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The root screen after login and the back target of every other screen: shows the cause the
 * user chose and leads to choosing one and to the purchase flow.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    public static boolean isDoNotDestroyService = false;

    private final IntentFilter intentFilterGetCause = new IntentFilter(Values.GET_DONATE_CAUSE_BROADCAST_ACTION);

    private final DrawableLazyDownloader downloader = new DrawableLazyDownloader();

    private Client mClient;

    /**
     * True while the requested cause is the current one, which ActionDetail then shows without
     * its choose button.
     */
    private boolean mIsCurrentCauseRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.action_bar_main);

        mClient = MyApp.getInstance().getClient();
        if (!mClient.isExistClientUid()) {
            isDoNotDestroyService = true;
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        if (mClient.getShowBalanceHistory()) {
            isDoNotDestroyService = true;
            startActivity(new Intent(this, MyMoneyActivity.class));
            finish();
            return;
        }
        applyTypeface(getParentView(findViewById(R.id.root_layout)), getTypeface(this));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterGetCause);

        if (checkPlayServices()) {
            if (StringUtils.isBlank(getRegistrationId(this))) {
                if (mRegisterGcmTask == null) {
                    new RegisterGcmTask().execute();
                }
            } else {
                mUiHandler.post(sendPushIdRunnable);
            }
        }
        if (mClientPreferences.HelpDialog(HelpDialogFragment.HELP_DIALOG_MAKE_MONEY_BY_DOING_CHARITY)) {
            new HelpDialogFragment(this, HelpDialogFragment.HELP_DIALOG_MAKE_MONEY_BY_DOING_CHARITY)
                    .show(getSupportFragmentManager(), HelpDialogFragment.class.getSimpleName());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mClient.isExistClientUid()) {
            return;
        }
        showCurrentCause();
        if (StringUtils.isNotBlank(mClient.getDonateCauseUid())) {
            getCause(mClient.getDonateCauseUid(), false);
        }
        if (mClient.isNeedSendContacts() && sendPhoneBook()) {
            mClient.setNeedSendContacts(false);
        }
    }

    private void showCurrentCause() {
        boolean isChosen = StringUtils.isNotBlank(mClient.getPromoCurrent());
        findViewById(R.id.vCurrentCause).setVisibility(isChosen ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnShowQr).setEnabled(isChosen);
        findViewById(R.id.btnMakeCharity).setEnabled(isChosen);
        if (isChosen) {
            ((TextView) findViewById(R.id.tvCurrentCauseTitle)).setText(mClient.getPromoTitleCurrent());
            ((TextView) findViewById(R.id.tvCurrentCauseDetails)).setText(mClient.getPromoDetailsCurrent());
            // "needed|exist|users|currency", as ActionDetail stores it.
            String[] sums = StringUtils.defaultString(mClient.getPromoSumData()).split("\\|", -1);
            if (sums.length == 4) {
                ((TextView) findViewById(R.id.tvCurrentCauseSums)).setText(
                        getString(R.string.current_cause_sums, sums[1], sums[0], sums[3], sums[2]));
            }
            if ((mClient.getPromoImageMask() & 1) == 1) {
                downloader.loadDrawable(mClient.getPromoImageCurrent() + "&index=1&p=rec",
                        (ImageView) findViewById(R.id.imgCurrentCause),
                        getResources().getDrawable(R.drawable.a1), false);
            }
        }
    }

    private void getCause(String causeUid, boolean isCurrentCause) {
        CauseRequestModel request = new CauseRequestModel();
        request.Uid = mClient.getClientUid();
        request.PromoUid = causeUid;
        String json = GsonHelper.toJson(new BaseRequest.GetCause(request));
        if (json != null) {
            mIsCurrentCauseRequested = isCurrentCause;
            send(json);
        } else if (isCurrentCause) {
            Toast.makeText(this, R.string.reconnect_not_connection, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void receive(String message) {
        BaseResponse.GetDonateCauseResponse response =
                GsonHelper.fromJson(message, BaseResponse.GetDonateCauseResponse.class);
        if (response == null || response.MethodId != Methods.GetCause.getId()) {
            return;
        }
        if (response.Status == ResponseStatusEnum.Ok.getId() && response.Context != null) {
            isDoNotDestroyService = true;
            Intent intent = new Intent(this, ActionDetailActivity.class);
            intent.putExtra("PROMO_DETAIL_EXTRA", response.Context);
            if (mIsCurrentCauseRequested) {
                intent.putExtra("IS_FROM_MAIN_SCREEN", true);
            }
            startActivity(intent);
            finish();
        } else {
            mClient.setDonateCauseUid("");
            showInfoDialog(StringUtils.defaultString(getString(R.string.error_response, response.Message)));
        }
    }

    /**
     * Sends every contact of the phone book with its numbers and e-mails.
     *
     * @return true when the phone book was sent
     */
    private boolean sendPhoneBook() {
        LinkedHashMap<String, PhoneContactModel> contacts = new LinkedHashMap<>();
        ContentResolver resolver = getContentResolver();
        Cursor phones = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (phones != null) {
            while (phones.moveToNext()) {
                PhoneContactModel contact = getContact(contacts, phones.getString(0));
                contact.Name = phones.getString(1);
                contact.Phone.add(phones.getString(2));
            }
            phones.close();
        }
        Cursor emails = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Email.ADDRESS}, null, null, null);
        if (emails != null) {
            while (emails.moveToNext()) {
                getContact(contacts, emails.getString(0)).Email.add(emails.getString(1));
            }
            emails.close();
        }
        SavePhoneBookRequestModel request = new SavePhoneBookRequestModel();
        request.Uid = mClient.getClientUid();
        request.PhoneList = new ArrayList<>(contacts.values());
        String json = GsonHelper.toJson(new BaseRequest.SavePhoneBookRequest(request));
        if (json != null) {
            send(json);
        }
        return json != null;
    }

    private static PhoneContactModel getContact(LinkedHashMap<String, PhoneContactModel> contacts, String id) {
        PhoneContactModel contact = contacts.get(id);
        if (contact == null) {
            contact = new PhoneContactModel();
            contacts.put(id, contact);
        }
        return contact;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.absBtnMainMenu:
                isDoNotDestroyService = true;
                startActivity(new Intent(this, MainMenuActivity.class));
                finish();
                break;
            case R.id.btnShareFb:
                shareFbPost(getString(R.string.quarter_back_link_live));
                break;
            case R.id.vCurrentCause:
                getCause(mClient.getPromoCurrent(), true);
                break;
            case R.id.btnChooseCause:
                isDoNotDestroyService = true;
                startActivity(new Intent(this, ActionListActivity.class));
                finish();
                break;
            case R.id.btnShowQr:
                isDoNotDestroyService = true;
                startActivity(new Intent(this, ShowQrActivity.class));
                finish();
                break;
            case R.id.btnMakeCharity:
                isDoNotDestroyService = true;
                startActivity(new Intent(this, MakeCharityActivity.class));
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            isDoNotDestroyService = true;
            startActivity(new Intent(this, MainMenuActivity.class));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // The bottom of every back stack: back leaves the app.
        isDoNotDestroyService = false;
        finish();
    }

    @Override
    public void onDestroy() {
        mUiHandler.removeCallbacks(sendPushIdRunnable);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (!isDoNotDestroyService) {
            stopService(new Intent(this, WebSocketService.class));
        }
        isDoNotDestroyService = false;
        super.onDestroy();
    }
}
