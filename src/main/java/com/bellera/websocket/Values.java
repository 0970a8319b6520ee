/*
 * Gathers the shared string keys used as Intent extras and broadcast actions, plus the websocket
 * address lists. getURL builds the connection address by taking one live address and appending the
 * device's Wi-Fi MAC, which it reads once and keeps in the static MAC_ADDRESS for later calls.
 * Broadcast receivers match actions by exact string, so senders and receivers should both refer to
 * these constants instead of retyping the text.
 */
package com.bellera.websocket;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Значения используемые в работе веб сокета
 */
public class Values {

    /**
     * Extra key for the text payload that BroadCastHelper.sendBroadCast attaches to each message
     * broadcast.
     */
    public static final String EXTRA = "EXTRA";
    /**
     * Int extra carrying the reconnect state passed to BroadCastHelper.reconnectBroadCast.
     */
    public static final String EXTRA_RECONNECT_STATE  = "EXTRA_RECONNECT_STATE";
    /**
     * Int extra holding the timeOut argument sent together with the reconnect state.
     */
    public static final String EXTRA_RECONNECT_DELAY  = "EXTRA_RECONNECT_DELAY";
    /**
     * Boolean extra, sent under RECONNECT_ACT_ACTION rather than RECONNECT_ACTION.
     */
    public static final String EXTRA_RECONNECT_NOW_OR_EXIT= "EXTRA_RECONNECT_NOW_OR_EXIT";



    /**
     * Имена полей для BroadCast
     */
    public static final String SEND_BROADCAST_ACTION = "SEND_BROADCAST_ACTION";

    /**
     * Action for broadcasts that carry the reconnect state and delay extras.
     */
    public static final String RECONNECT_ACTION = "RECONNECT_ACTION";

    /**
     * Separate action for the boolean reconnect-now-or-exit broadcast, so receivers of
     * RECONNECT_ACTION never get it.
     */
    public static final String RECONNECT_ACT_ACTION = "RECONNECT_ACT_ACTION";

    /**
     * Per-method response actions; each is compared character for character, so every character
     * inside the quotes, including any at the end, is part of the action a receiver must register
     * for.
     */
    public static final String GETSMS_BROADCAST_ACTION = "GETSMS_BROADCAST_ACTION";
    public static final String LOGIN_BROADCAST_ACTION = "LOGIN_BROADCAST_ACTION";
    public static final String LOGINFB_BROADCAST_ACTION = "LOGINFB_BROADCAST_ACTION";
    public static final String LOGINVK_BROADCAST_ACTION = "LOGINVK_BROADCAST_ACTION";
    public static final String REGISTER_BROADCAST_ACTION = "REGISTER_BROADCAST_ACTION ";
    public static final String CONFIRMSMS_BROADCAST_ACTION = "CONFIRMSMS_BROADCAST_ACTION";
    public static final String SEND_PUSH_BROADCAST_ACTION = "SEND_PUSH_BROADCAST_ACTION";
    public static final String GETPROFILE_BROADCAST_ACTION = "GETPROFILE_BROADCAST_ACTION ";
    public static final String SETPROFILE_BROADCAST_ACTION = "SETPROFILE_BROADCAST_ACTION ";
    public static final String GETVENDORS_BROADCAST_ACTION = "GETVENDORS_BROADCAST_ACTION ";
    public static final String GETCATEGORYVENDORS_BROADCAST_ACTION = "GETCATEGORYVENDORS_BROADCAST_ACTION ";
    public static final String GETAGENTS_BROADCAST_ACTION = "GETAGENTS_BROADCAST_ACTION ";
    public static final String GET_MESSAGES_BROADCAST_ACTION = "GET_MESSAGES_BROADCAST_ACTION";
    public static final String ACTIVECHECK_BROADCAST_ACTION = "ACTIVECHECK_BROADCAST_ACTION ";
    public static final String GETCONFIRMCHECK_BROADCAST_ACTION = "GETCONFIRMCHECK_BROADCAST_ACTION ";
    public static final String CONFIRMCHECK_BROADCAST_ACTION = "CONFIRMCHECK_BROADCAST_ACTION ";
    public static final String EMPTYBALANCE_BROADCAST_ACTION = "EMPTYBALANCE_BROADCAST_ACTION";
    public static final String PAYTOFRIEND_BROADCAST_ACTION = "PAYTOFRIEND_BROADCAST_ACTION ";
    public static final String PAYFROMBALANCE_BROADCAST_ACTION = "PAYFROMBALANCE_BROADCAST_ACTION ";
    public static final String GETFRIENDBYCODE_BROADCAST_ACTION = "GETFRIENDBYCODE_BROADCAST_ACTION ";
    public static final String CHECK_PROMO_CREATION_BROADCAST_ACTION = "CHECK_PROMO_CREATION_BROADCAST_ACTION";
    public static final String CREATEPROMO_BROADCAST_ACTION = "CREATEPROMO_BROADCAST_ACTION";
    public static final String RECOVERY_BROADCAST_ACTION = "RECOVERY_BROADCAST_ACTION ";
    public static final String WITHDRAW_MONEY_BROADCAST_ACTION = "WITHDRAW_MONEY_BROADCAST_ACTION";
    public static final String FB_SUCCESS_POST_BROADCAST_ACTION = "FB_SUCCESS_POST_BROADCAST_ACTION ";
    public static final String GET_SHOPS_ONLINE_BROADCAST_ACTION = "GET_SHOPS_ONLINE_BROADCAST_ACTION";
    public static final String ACTIVEPROMOS_BROADCAST_ACTION = "ACTIVEPROMOS_BROADCAST_ACTION ";
    public static final String MYMONEY_BROADCAST_ACTION = "MYMONEY_BROADCAST_ACTION ";
    public static final String GET_CLIENT_CAUSES_BROADCAST_ACTION = "GET_CLIENT_CAUSES_BROADCAST_ACTION";
    public static final String CANCELSCAN_BROADCAST_ACTION = "CANCELSCAN_BROADCAST_ACTION";
    public static final String SAVE_PHONE_BOOK_BROADCAST_ACTION = "SAVE_PHONE_BOOK_BROADCAST_ACTION";
    public static final String ACTIVEPROMOS_FB_LINKS_BROADCAST_ACTION = "ACTIVEPROMOS_FB_LINKS_BROADCAST_ACTION ";
    public static final String UPDATE_CAUSE_BROADCAST_ACTION = "UPDATE_CAUSE_BROADCAST_ACTION";
    public static final String GET_FULL_CAUSE_BROADCAST_ACTION = "GET_FULL_CAUSE_BROADCAST_ACTION";
    public static final String STOP_CAUSE_BROADCAST_ACTION = "STOP_CAUSE_BROADCAST_ACTION";
    public static final String GET_DONATE_CAUSE_BROADCAST_ACTION = "GET_DONATE_CAUSE_BROADCAST_ACTION ";
    public static final String SEND_COMMENT_BROADCAST_ACTION = "SEND_COMMENT_BROADCAST_ACTION";
    public static final String GET_COMMENTS_BROADCAST_ACTION = "GET_COMMENTS_BROADCAST_ACTION";
    public static final String SEND_PAYMENT_DETAIL_BROADCAST_ACTION = "SEND_PAYMENT_DETAIL_BROADCAST_ACTION";
    public static final String GET_MY_ACHIEVEMENTS_BROADCAST_ACTION = "GET_MY_ACHIEVEMENTS_BROADCAST_ACTION ";
    public static final String SET_DONATE_STATUS_BROADCAST_ACTION = "SET_DONATE_STATUS_BROADCAST_ACTION ";
    public static final String CHANGE_PASSWORD_BROADCAST_ACTION = "CHANGE_PASSWORD_BROADCAST_ACTION ";
    public static final String GET_INFO_BEFORE_QR_BROADCAST_ACTION = "GET_INFO_BEFORE_QR_BROADCAST_ACTION ";


    public final static String DO_NOT_DESTOY_SERVICE_ACTION = "DO_NOT_DESTOY_SERVICE_ACTION";
    /**
     * Действие на получение версии.
     */
    public static final String GET_VERSION_BROADCAST_ACTION = "GET_VERSION_BROADCAST_ACTION";


    /**
     * Варианты подключения к сокету
     */
    public static final String[] URLS_LIVE = {
            System.getProperty("bellera.url", "wss://ws1.appservice.example/Device.ashx?username=c_")
    };

    /**
     * Alternative address list ending in the same username prefix; getURL reads only URLS_LIVE.
     */
    public static final String[] URLS_DEV = {
            "wss://ws1dev.appservice.example/Device.ashx?username=c_",
    };

    /**
     * MAC-адрес устройства, добавляется к адресу подключения
     */

    public static String MAC_ADDRESS = null;

    /**
     * Индекс последнего адреса в списке подключений
     */
    public static final int URL_COUNT = URLS_LIVE.length - 1;

    /**
     * Получение адреса для логина
     */
    public static String getURL(Context context, int urlIndex) {
        // The MAC is looked up only while the cache is null; once set, later calls reuse it
        // without touching WifiManager, and code that assigns MAC_ADDRESS beforehand skips the
        // lookup entirely.
        if (MAC_ADDRESS == null) {
            // Needs a Context that can supply WIFI_SERVICE; the cast assumes the returned service
            // is a WifiManager.
            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            // If this yields null the cache stays null, so the next call queries Wi-Fi again.
            MAC_ADDRESS = wifiInf.getMacAddress();

        }
        // Any index outside 0..URL_COUNT falls back to the last address. With one live address
        // URL_COUNT is 0, so urlIndex = 5 or urlIndex = -1 both select URLS_LIVE[0].
        if (urlIndex < 0 || urlIndex > URL_COUNT) {
            // Clamping keeps the array access below in bounds for any int input.
            urlIndex = URL_COUNT;
        }
        // The live address ends in username=c_, so the MAC becomes the tail of the username; with
        // MAC_ADDRESS still null, string concatenation appends the text null.
        return URLS_LIVE[urlIndex] + MAC_ADDRESS;
    }
}
