/*
 * Shows the user's money screen as a tabbed pager and keeps it filled with server data. onCreate
 * registers one receiver for five local actions, builds the tab fragments and sends the agents and
 * balance requests. receive parses each incoming JSON message by its method id and either hands
 * the result to a tab fragment or shows a toast or dialog. Successful transfers and balance resets
 * call UpdateBalanceData again so the tabs refresh. The static isDoNotDestroyService flag is set
 * before moving to another screen so that onDestroy keeps WebSocketService running, and onDestroy
 * clears it each time.
 */
package com.bellera.buyer;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.astuetz.PagerSlidingTabStrip;
import com.bellera.client.Client;
import com.bellera.fragment.HistoryBalanceFragment;
import com.bellera.fragment.MyBalanceFragment;
import com.bellera.fragment.MyFriendsFragment;
import com.bellera.fragment.SuperAwesomeCardFragment;
import com.bellera.fragment.TransferMoneyFragment;
import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.request.models.AuthRequestModel;
import com.bellera.websocket.response.BaseResponse;
import com.bellera.websocket.service.WebSocketService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

//######################################################################################################################
public class MyMoneyActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = MyMoneyActivity.class.getSimpleName();
    private LinearLayout mLinear;
    /**
     * Each filter matches one server-answer action. All five are registered to the same receiver
     * in onCreate and removed together by a single unregisterReceiver call in onDestroy.
     */
    private final IntentFilter intentFilterGetAgents = new IntentFilter(Values.GETAGENTS_BROADCAST_ACTION);
    private final IntentFilter intentFilterMyMoney = new IntentFilter(Values.MYMONEY_BROADCAST_ACTION);
    private final IntentFilter intentFilterTransferMoney = new IntentFilter(Values.PAYTOFRIEND_BROADCAST_ACTION);
    private final IntentFilter intentFilterEmptyBalance = new IntentFilter(Values.EMPTYBALANCE_BROADCAST_ACTION);
    private final IntentFilter intentFilterWithdraw = new IntentFilter(Values.WITHDRAW_MONEY_BROADCAST_ACTION);
    protected NotificationManager notifyMng;
    /**
     * Tab titles loaded in onCreate. Its size is the adapter's page count, so pages past index 3
     * exist only if the title array has more than four entries.
     */
    private List<String> mTitles = new ArrayList<>();
    private Client mClient;
    /**
     * Tab fragments for positions 0 to 3. They are created in onCreate, then replaced in
     * instantiateItem by the instances the pager actually attaches. receive writes server data
     * into them, so they must point at the attached fragments.
     */
    private MyBalanceFragment mMyBalanceFragment;
    private MyFriendsFragment mMyFriendsFragment;
    private HistoryBalanceFragment mHistoryBalanceFragment;
    private TransferMoneyFragment mTransferMoneyFragment;
    private  PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private MyPagerAdapter adapter;
    /**
     * Static, so it is shared by every instance of this activity. True means the next onDestroy
     * leaves WebSocketService running because another screen is being opened.
     */
    public static boolean isDoNotDestroyService = false;
//----------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mymoney);

        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.action_bar_main);

        //--------------------------------------------------------------------------------
        mClient = MyApp.getInstance().getClient();

        //для событий
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterGetAgents);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterMyMoney);
        //получаем при передаче средст
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterTransferMoney);
        //получаем при отсылке запроса EmptyBalance на сервер, клиент обнуляет
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterEmptyBalance);
        //получаем при отсылке запроса WithdrawMoney на сервер = вывод денег
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterWithdraw);
        notifyMng = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Copies the title resource into the list the adapter reads for both page titles and page
        // count.
        String[] titles = getResources().getStringArray(R.array.titles);
        for (int i = 0; i < titles.length; i++) {
            mTitles.add(titles[i]);
        }

        // Built before the adapter is set, so getItem has instances to return for positions 0 to
        // 3.
        mMyBalanceFragment = new MyBalanceFragment(this);
        mMyFriendsFragment =new MyFriendsFragment();
        mHistoryBalanceFragment = new HistoryBalanceFragment();
        mTransferMoneyFragment = new TransferMoneyFragment(this);

        //create viewpager tabs
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new MyPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // Converts 4 dp to pixels for the current density. At density 2.0 the margin is 8 px, and
        // the int cast truncates any fraction.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                .getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        tabs.setTextColorResource(R.color.ColorBtnBlack_A80);
        // The strip reads titles and page count from the pager's adapter, so the adapter is
        // attached first.
        tabs.setViewPager(pager);

        //set fonts
        mLinear = (LinearLayout) findViewById(R.id.root_layout);
        applyTypeface(getParentView(mLinear), getTypeface(this));

        // запрашиваем агентов и данные баланса
        UpdateBalanceData();
    }
//----------------------------------------------------------------------------------------------------------------------
    private void UpdateBalanceData() {
        // Both requests share one auth model carrying the client's uid and language, with Debug
        // off. A request is sent only when GsonHelper returns non-null JSON. receive dispatches
        // answers by MethodId, so the order in which the two replies arrive does not matter.
        AuthRequestModel authRequest = new AuthRequestModel();
        authRequest.Uid = mClient.getClientUid();
        authRequest.Locale = mClient.getLanguage();
        authRequest.Debug = false;

        String json = GsonHelper.toJson(new BaseRequest.GetAgentsRequest(authRequest));
        if (json != null) {
            send(json);
        }

        json = GsonHelper.toJson(new BaseRequest.MyMoneyRequest(authRequest));
        if (json != null) {
            send(json);
        }
    }
//----------------------------------------------------------------------------------------------------------------------
    public class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles.get(position);
        }

        @Override
        public int getCount() {
            // Page count follows the title array, not the four fixed fragments.
            return mTitles.size();
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when no fragment is attached for that
            // position yet. Positions 0 to 3 return the fields built in onCreate. Any higher
            // position, reachable only with more than four titles, gets a new card fragment built
            // from its position.
            Fragment fragment;
            switch (position){
                case 0:{
                    fragment = mMyBalanceFragment;
                }break;
                case 1:{
                    fragment = mMyFriendsFragment;
                }break;
                case 2:{
                    fragment = mHistoryBalanceFragment;
                }break;
                case 3:{
                    fragment = mTransferMoneyFragment;
                }break;
                default:{
                    fragment = SuperAwesomeCardFragment.newInstance(position);
                }break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A recreated screen gets back the fragments the system restored rather than those
            // getItem returns, so receive hands the server data to the ones shown.
            Object fragment = super.instantiateItem(container, position);
            // Positions above 3 leave the fields untouched. Each cast expects the fragment
            // restored at a position to have the same type getItem supplies there.
            switch (position) {
                case 0: mMyBalanceFragment = (MyBalanceFragment) fragment; break;
                case 1: mMyFriendsFragment = (MyFriendsFragment) fragment; break;
                case 2: mHistoryBalanceFragment = (HistoryBalanceFragment) fragment; break;
                case 3: mTransferMoneyFragment = (TransferMoneyFragment) fragment; break;
            }
            return fragment;
        }

    }
//----------------------------------------------------------------------------------------------------------------------
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // FragmentPagerAdapter marks only the current page as menu-visible, so isMenuVisible selects
    // the tab on screen. Only the balance and friends tabs receive results, and the balance tab is
    // checked first.
    super.onActivityResult(requestCode, resultCode, data);

    // передаём результат видимому фрагменту
    if (mMyBalanceFragment != null && mMyBalanceFragment.isMenuVisible()) {
        mMyBalanceFragment.onActivityResult(requestCode, resultCode, data);
    } else if (mMyFriendsFragment != null && mMyFriendsFragment.isMenuVisible()) {
        mMyFriendsFragment.onActivityResult(requestCode, resultCode, data);
    }
}
//----------------------------------------------------------------------------------------------------------------------
@Override
public void onClick(View view) {
    // Each navigation button sets isDoNotDestroyService before finish, so the following onDestroy
    // keeps the socket service for the next screen. The main-menu button opens MainMenuActivity,
    // while cancel and no both return to MainActivity.
    switch (view.getId()) {
        case R.id.absBtnMainMenu: {
            isDoNotDestroyService = true;
            Intent intent = new Intent(this, MainMenuActivity.class);
            startActivity(intent);
            finish();
        }
        break;
        case R.id.btnShareFb: {
            // Shares a link string and stays on this screen, so the service flag is not touched.
            shareFbPost(getString(R.string.quarter_back_link_live));
        }
        break;
        case R.id.btnCancel: {
            isDoNotDestroyService = true;
            Intent intent = new Intent(getBaseContext(), MainActivity.class);
            startActivity(intent);
            finish();
        }
        break;
        case R.id.btnNo: {
            isDoNotDestroyService = true;
            Intent intent = new Intent(getBaseContext(), MainActivity.class);
            startActivity(intent);
            finish();
        }
        break;
        default:
            break;
    }
}
//----------------------------------------------------------------------------------------------------------------------
@Override
public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
}
//----------------------------------------------------------------------------------------------------------------------
@Override
public void onDestroy() {
    // Stop service when done
    if (!isDoNotDestroyService) {
        // Reached only when no navigation path set the flag beforehand, so closing this screen
        // also stops the socket service.
        stopService(new Intent(this, WebSocketService.class));
    }

    // Reset because the flag is static. Left true, it would keep the service alive on a later
    // destroy of any instance.
    isDoNotDestroyService = false;

    // One call removes the receiver from all five filters registered in onCreate.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

    super.onDestroy();
}
//----------------------------------------------------------------------------------------------------------------------
@Override
protected void receive(String message) {
    // The message is parsed twice: once into BaseResponse only to read MethodId, then into the
    // response type for that method. An id matching none of the five methods is ignored.
    final BaseResponse baseResponse = GsonHelper.fromJson(message, BaseResponse.class);

    if (baseResponse.MethodId == Methods.GetAgents.getId()) {
        BaseResponse.GetFriendsResponse resResponse = GsonHelper.fromJson(message, BaseResponse.GetFriendsResponse.class);

        // A null parse is treated as a transport failure, and isOnline chooses between a services
        // error and a connection error dialog. The other branches below handle a null parse the
        // same way.
        if (resResponse == null) {
            if (isOnline())
                showInfoDialog(R.string.msg_services_connection_error);
            else
                showInfoDialog(R.string.msg_connection_error);
        } else if (resResponse.Status == ResponseStatusEnum.Ok.getId() && resResponse.Context != null) {
            // Success needs both an Ok status and a non-null Context. An Ok status with a null
            // Context falls to the error toast, which shows the server's Message.
            mMyFriendsFragment.setAgents(resResponse.Context);
        } else {
            String msg = getString(R.string.error_response, resResponse.Message);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }
    else if (baseResponse.MethodId == Methods.MyMoney.getId()) {
        BaseResponse.GetMyMoneyInfoResponse resResponse = GsonHelper.fromJson(message, BaseResponse.GetMyMoneyInfoResponse.class);

        if (resResponse == null) {
            if (isOnline())
                showInfoDialog(R.string.msg_services_connection_error);
            else
                showInfoDialog(R.string.msg_connection_error);
        } else if (resResponse.Status == ResponseStatusEnum.Ok.getId() && resResponse.Context != null) {
            // One balance payload feeds both the balance tab and the history tab.
            mMyBalanceFragment.setBalance(resResponse.Context);
            mHistoryBalanceFragment.setHistoryInfo(resResponse.Context);
        } else {
            String msg = getString(R.string.error_response, resResponse.Message);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }
    // при передаче средств
    else if (baseResponse.MethodId == Methods.PayToFriend.getId()) {
        BaseResponse.OkResponse resResponse = GsonHelper.fromJson(message, BaseResponse.OkResponse.class);
        String msg;
        if (resResponse == null) {
            if (isOnline())
                showInfoDialog(R.string.msg_services_connection_error);
            else
                showInfoDialog(R.string.msg_connection_error);
        } else if (resResponse.Status == ResponseStatusEnum.Ok.getId() && resResponse.Context != null) {
            // Context is a boolean here. True clears the entered sum and requests agents and
            // balance again, refreshing every tab. False only shows a toast.
            if (resResponse.Context.booleanValue()) {

                Toast.makeText(this, R.string.transfer_summ_ok, Toast.LENGTH_SHORT).show();
                mTransferMoneyFragment.ClearSumm();
                UpdateBalanceData();
            } else {
                Toast.makeText(this, R.string.transfer_summ_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            int err;
            try {
                // The error code arrives as text in Message. Anything non-numeric, including null,
                // becomes 0 and falls to the generic error text. For example, Message "2553" gives
                // 2553 and the no_existing_member text, while "abc" gives 0.
                err = Integer.parseInt(resResponse.Message);
            } catch (NumberFormatException e) {
                err = 0;
            }

            // These two codes share one text. Each branch passes the raw Message as the format
            // argument.
            if (err == 2551 || err == 2553) {
                msg = getString(R.string.no_existing_member, resResponse.Message);
            }
            else if (err == 2554) {
                msg = getString(R.string.error_255_e4, resResponse.Message);
            } else {
                msg = getString(R.string.error_response, resResponse.Message);
            }

            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }
    // EmptyBalance
    else if (baseResponse.MethodId == Methods.EmptyBalance.getId()) {
        BaseResponse.OkResponse resResponse = GsonHelper.fromJson(message, BaseResponse.OkResponse.class);
        String msg;
        if (resResponse == null) {
            if (isOnline())
                showInfoDialog(R.string.msg_services_connection_error);
            else
                showInfoDialog(R.string.msg_connection_error);
        } else if (resResponse.Status == ResponseStatusEnum.Ok.getId() && resResponse.Context != null) {
            // Only a null Context is rejected, not its value, so any Ok reply counts as an emptied
            // balance and triggers a refresh.
            Toast.makeText(this, R.string.transfer_summ_empty, Toast.LENGTH_SHORT).show();
            UpdateBalanceData();
        } else {
            msg = getString(R.string.error_response, resResponse.Message);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }
    // при запросе WithdrawMoney на сервере
    else if (baseResponse.MethodId == Methods.WithdrawMoney.getId()) {
        BaseResponse.OkResponse resResponse = GsonHelper.fromJson(message, BaseResponse.OkResponse.class);
        String msg;
        if (resResponse == null) {
            if (isOnline())
                showInfoDialog(R.string.msg_services_connection_error);
            else
                showInfoDialog(R.string.msg_connection_error);
        } else if (resResponse.Status == ResponseStatusEnum.Ok.getId() && resResponse.Context != null) {
            // Unlike transfers, withdrawal results are shown in dialogs and do not refresh the
            // balance data.
            if (resResponse.Context.booleanValue()) {
                showInfoDialog(R.string.withraw_success);
            } else {
                showInfoDialog(R.string.error_response);
            }
        } else {
            // Withdraw errors read the numeric ErrorCode field instead of parsing Message. Message
            // is shown as is, or the generic error text when it is null, unless the code matches
            // the one mapped to its own text below.
            msg = StringUtils.defaultString(resResponse.Message, getString(R.string.error_response));
            // withdraw_balance_not_enough == 2331
            if (resResponse.ErrorCode == 2331) {
                msg = getString(R.string.withdraw_balance_not_enough);
            }
            showInfoDialog(msg);
        }
    }
}
//----------------------------------------------------------------------------------------------------------------------
@Override
public void onResume() {
    super.onResume();

    // Without a stored client uid the screen closes at once, since every request sent here carries
    // that uid.
    if (!mClient.isExistClientUid()) {
        finish();
    } else {
        // открываем вкладку истории баланса
        if (mClient.getShowBalanceHistory() && pager != null
                && adapter != null && adapter.getCount() > 2) {
            // Index 2 is the third page, and the count check above keeps it in range. Because the
            // flag is cleared here, the history tab opens only on the first resume after the flag
            // was set.
            pager.setCurrentItem(2, true);
            // Shown once: Main opens this screen while the flag is set.
            mClient.setShowBalanceHistory(false);
        }
    }
}
//----------------------------------------------------------------------------------------------------------------------
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = false;
    // This key path runs only below ECLAIR, where the platform does not call onBackPressed itself.
    // onBackPressed then sets the flag to true again before finishing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
            && event.getRepeatCount() == 0) {
        isDoNotDestroyService = false;
        onBackPressed();
        result = super.onKeyDown(keyCode, event);
    }
    // кнопка меню открывает главное меню
    else if (keyCode == KeyEvent.KEYCODE_MENU) {
        isDoNotDestroyService = true;
        // Returns true without calling super, so the menu key is reported as handled.
        result = true;
        Intent intent = new Intent(this, MainMenuActivity.class);
        startActivity(intent);
        finish();
    } else {
        result = super.onKeyDown(keyCode, event);
    }

    return result;
}
// для SDK >= 5
@Override
public void onBackPressed() {
    // Back never just closes this screen. Like the navigation buttons, it opens MainActivity and
    // keeps the socket service running.
    isDoNotDestroyService = true;
    Intent intent = new Intent(getBaseContext(), MainActivity.class);
    startActivity(intent);
    finish();
}

//----------------------------------------------------------------------------
}
//----------------------------------------------------------------------------------------------------------------------
