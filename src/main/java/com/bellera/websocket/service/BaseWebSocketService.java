/*
 * Keeps one autobahn WebSocket connection for the app inside an unbound Service. The connection
 * moves through the State values CONNECTING, CONNECTED, DISCONNECTED and WILL_BE_CONNECTING, and
 * each change is broadcast with the countdown through BroadCastHelper. Outgoing text arrives as
 * local broadcasts and reaches the subclass's onSend, which calls send. Incoming frames go to the
 * subclass's onReceive. When a connection closes while the device has internet, a per-second
 * Handler countdown taken from RECONNECT_TIME_OUT leads back to connect, and network changes or
 * reconnect broadcasts can restart it.
 */
package com.bellera.websocket.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.bellera.utils.Logger;
import com.bellera.utils.Utils;
import com.bellera.websocket.BroadCastHelper;
import com.bellera.websocket.Values;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketConnectionHandler;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketOptions;

public abstract class BaseWebSocketService extends Service {

    private static final String TAG = BaseWebSocketService.class.getSimpleName();
    /**
     * Backoff delays in seconds, indexed by mCount. The seven entries allow at most seven
     * automatic retries in a row before the service stays DISCONNECTED; for example, the third
     * consecutive failure waits 15 seconds.
     */
    private static final int[] RECONNECT_TIME_OUT = new int[]{8, 10, 15, 30, 60, 120, 200};

    /**
     * Static, so isConnected can be called without a service instance; every connect attempt
     * replaces it with a new WebSocketConnection.
     */
    protected static WebSocketConnection sConnection;
    private static final WebSocketOptions fOptions = new WebSocketOptions();
    private static BaseWebSocketService.State sState = BaseWebSocketService.State.DISCONNECTED;
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes, applied in connect to both the whole-message and the
     * single-frame payload limits.
     */
    private static final int MAX_SIZE_MSG = 1024 * 1024 * 4;//4MB
    /**
     * Seconds left before the next attempt; mReconnectHandler counts it down, and every state
     * broadcast carries it.
     */
    private int mCurrentDelay;
    /**
     * Index of the next delay in RECONNECT_TIME_OUT; it is reset to 0 on a successful open, on
     * network recovery and in disconnect.
     */
    private int mCount;
    /**
     * Set in onDestroy before disconnect so the resulting onClose schedules no reconnect; cleared
     * at the start of each connect attempt.
     */
    private boolean mDisconnecting;
    private static final int NOTIFICATION_ID = 1461241765;


    /**
     * Получение состояния подключения
     *
     * @return true, если соединение установлено
     */
    public static boolean isConnected() {
        return sConnection != null && sConnection.isConnected();
    }

    /**
     * Получение текущего значения состояние подключения
     *
     * @return текущее состояние
     */
    public static BaseWebSocketService.State getState() {
        return sState;
    }

    // BROADCAST RECEIVERS

    /**
     * BroadcastReceiver - срабатывет когда надо послать данные серверу
     */
    private final BroadcastReceiver receiverSend = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The outgoing text travels in the Values.EXTRA string extra; the catch keeps a
                // throwing onSend from escaping the receiver.
                String message = intent.getStringExtra(Values.EXTRA);

                // рассылаем отправку на сервер
                onSend(message);
            } catch (Exception ex) {
                Logger.e(TAG, "BroadcastReceiver onReceive", ex);
            }
        }
    };

    /**
     * BroadcastReceiver - срабатывет когда нужно переподключится или закрыть сервис
     */
    private final BroadcastReceiver receiverReconnect = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "receiverReconnect onReceive");
            try {

                // A missing extra reads as false, which stops the service rather than
                // reconnecting.
                boolean reconnectNow = intent.getBooleanExtra(Values.EXTRA_RECONNECT_NOW_OR_EXIT, false);

                // переподключение
                reconnect(reconnectNow);
            } catch (Exception ex) {
                Logger.e(TAG, "receiverReconnect onReceive", ex);
            }
        }
    };

    /**
     * IntentFilter - отправка данных на сервер и переподключение
     */
    private final IntentFilter intentFilterSend = new IntentFilter(Values.SEND_BROADCAST_ACTION);
    private final IntentFilter intentFilterReconnect = new IntentFilter(Values.RECONNECT_ACT_ACTION);

    /**
     * IntentFilter - обрабатыват изменение сетевых подключений
     */
    private final IntentFilter intentFilterConnection = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    /**
     * Receiver - обрабатыват изменение сетевых подключений
     */
    private final BroadcastReceiver receiverConnection = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {


            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            Logger.d(TAG, "onReceive", "wifi: " + (wifi != null ? wifi.isConnected() : "null") + " mobile: " + (mobile != null ? mobile.isConnected() : "null"));

            // Either wifi or mobile being connected counts as online. mCount is reset so the
            // backoff starts again at 8 seconds, and connect itself ignores the call when a
            // connection is already open or being opened.
            if ((wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected())) {

                mCount = 0;
                connect();
            } else {
                // Without any network no retry is scheduled here; the broadcast carries whatever
                // countdown value remains in mCurrentDelay.
                sState = State.DISCONNECTED;
                BroadCastHelper.reconnectBroadCast(
                        getBaseContext(),
                        sState.getId(),
                        mCurrentDelay);
            }
        }
    };

    // SERVICE FUNCTIONS

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable, so callers reach it only through broadcasts
        // and the static getters.
        return null;
    }

    /**
     * Переподключение к серверу
     *
     * @param reconnectNow подключится сразу или закрыть сервис
     */
    private void reconnect(boolean reconnectNow) {
        Logger.d(TAG, "reconnect", "reconnectNow: " + reconnectNow);
        // When reconnecting, a count equal to the table length (7) is raised to 8, any larger
        // count is reset to 0, and smaller counts are kept. So after all retries are used, a first
        // request ends DISCONNECTED again if it fails, and a second request restarts the backoff
        // at 8 seconds.
        if (reconnectNow) {
            // проверяем количество попыток переподключения
            if (mCount == RECONNECT_TIME_OUT.length) {
                mCount++;
            } else if (mCount >= RECONNECT_TIME_OUT.length) {
                mCount = 0;
            }

            // затираем handler и переподключаемся
            mReconnectHandler.removeMessages(1);
            // The pending countdown was removed just before, so mReconnectHandler cannot start a
            // second attempt after this one.
            connect();
        } else {
            // stopSelf leads to onDestroy, which disconnects and ends the process.
            stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.d(TAG, "onCreate");

        // Send and reconnect requests use app-local LocalBroadcastManager registrations, while
        // connectivity changes are system broadcasts and need the Context registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverSend, intentFilterSend);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverReconnect, intentFilterReconnect);
        registerReceiver(receiverConnection, intentFilterConnection);

        mCount = 0;
        connect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.d(TAG, "onDestroy");

        stopForeground(true);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverSend);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverReconnect);
        unregisterReceiver(receiverConnection);

        // Must be set before disconnect so that the onClose it triggers skips the reconnect
        // countdown.
        mDisconnecting = true;
        disconnect();

        // System.exit ends the whole process, so the static sConnection and sState begin afresh in
        // the next process.
        System.exit(0);
    }

    private void connect() {
        // Starts at URL index 0 without otherUrl, so the CONNECTING guard applies.
        connect(0, false);
    }

    /**
     * Установка соединения
     */
    private void connect(final int indexUrl, boolean otherUrl) {

        Logger.d(TAG, "connect", " sState: " + sState);

        // A call is ignored while CONNECTING, unless otherUrl marks a switch to another URL, and
        // also while CONNECTED. Only DISCONNECTED and WILL_BE_CONNECTING allow a new attempt.
        if (otherUrl || !(sState == State.CONNECTING)) {
            if (!(sState == State.CONNECTED)) {

                mDisconnecting = false;

                try {
                    sState = State.CONNECTING;
                    broadcastState();
                    // The shared static options receive the 4 MB limits before being passed to
                    // connect.
                    fOptions.setMaxMessagePayloadSize(MAX_SIZE_MSG);
                    fOptions.setMaxFramePayloadSize(MAX_SIZE_MSG);
                    sConnection = new WebSocketConnection();

                    Logger.d(TAG, "connect", "URL: " + Values.getURL(BaseWebSocketService.this, indexUrl));

                    sConnection.connect(Values.getURL(BaseWebSocketService.this, indexUrl), new WebSocketConnectionHandler() {

                        @Override
                        public void onOpen() {
                            Logger.d(TAG, "onOpen");

                            sState = State.CONNECTED;

                            BroadCastHelper.reconnectBroadCast(
                                    getBaseContext(),
                                    sState.getId(),
                                    mCurrentDelay);

                            // A successful open restarts the backoff table for the next
                            // disconnection.
                            mCount = 0;

                        }

                        @Override
                        public void onTextMessage(String message) {
                            Logger.d(TAG, "onTextMessage " + message);

                            onReceive(message);
                        }

                        @Override
                        public void onClose(int code, String reason) {
                            Logger.d(TAG, "onClose " + code + " " + reason);

                            // код 2 - не удалось подключиться
                            if (code == WebSocketConnection.CLOSE_CANNOT_CONNECT && indexUrl < 0) {
                                // Passing otherUrl as true lets this retry past the CONNECTING
                                // state left by the failed attempt.
                                connect(indexUrl + 1, true);
                            } else {
                                // The subclass is told first, then the state drops to
                                // DISCONNECTED.
                                onClosed();
                                sState = State.DISCONNECTED;

                                // Retries are scheduled only when onDestroy did not cause the
                                // close and the device is online; otherwise the state stays
                                // DISCONNECTED.
                                if (!mDisconnecting && Utils.isInetConnected(BaseWebSocketService.this)) {

                                    if (mCount < RECONNECT_TIME_OUT.length) {
                                        // Takes the next delay and advances mCount; for example,
                                        // the first close after a successful open sets an 8 second
                                        // countdown and moves mCount to 1.
                                        mCurrentDelay = RECONNECT_TIME_OUT[mCount++];
                                        sState = State.WILL_BE_CONNECTING;
                                        Message msg = new Message();
                                        msg.what = 1;
                                        // An immediate message starts the countdown in
                                        // mReconnectHandler.
                                        mReconnectHandler.sendMessage(msg);
                                    } else {
                                        sState = State.DISCONNECTED;
                                    }
                                }
                                broadcastState();
                            }
                        }
                    }, fOptions);
                } catch (WebSocketException e) {
                    // A failure to even start connecting is reported as DISCONNECTED, and no retry
                    // is scheduled.
                    Logger.e(TAG, "connect WebSocketException", e);
                    sState = State.DISCONNECTED;
                    broadcastState();
                }
            }
        }
    }

    /**
     * Tells the screens the connection's state and the seconds left before the next attempt.
     */
    private void broadcastState() {
        BroadCastHelper.reconnectBroadCast(getBaseContext(), sState.getId(), mCurrentDelay);
    }

    /**
     * Handler - повторное подключение
     */
    private Handler mReconnectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Each message that finds a positive delay broadcasts the remaining seconds,
            // decrements them and posts itself again one second later. With delay 8, the
            // broadcasts show 8 down to 1, and the message that finds 0 calls connect about 8
            // seconds after the close.
            if (mCurrentDelay <= 0) {
                connect();
            } else {

                sState = State.WILL_BE_CONNECTING;
                Message msgTime = new Message();
                msgTime.what = 1;
                mReconnectHandler.sendMessageDelayed(msgTime, 1000);
                broadcastState();
                mCurrentDelay--;
            }
        }
    };

    /**
     * Отключение от сервера
     */
    private void disconnect() {
        Logger.d(TAG, "disconnect");

        // Counters and pending countdown messages (what 1) are cleared first, so no scheduled
        // reconnect fires after this.
        mCount = 0;
        mCurrentDelay = 0;
        mReconnectHandler.removeMessages(1);

        try {
            Logger.d(TAG, "disconnect", String.valueOf(sConnection != null && sConnection.isConnected()));

            if (sConnection != null && sConnection.isConnected()) {

                sConnection.disconnect();
            }
        } catch (Exception e) {
            Logger.e(TAG, "disconnect", e);
        }
    }

    /**
     * Отправка на сервер
     *
     * @param message сообщение в формате json
     */
    protected void send(String message) {
        Logger.d(TAG, "send", "message: " + message);

        try {
            // Text is written only on an open connection; otherwise it is neither sent nor kept.
            if (sConnection != null && sConnection.isConnected()) {
                sConnection.sendTextMessage(message);
            }
        } catch (Exception e) {
            Logger.e(TAG, "send", e);
        }
    }

    // ABSTRACT FUNCTIONS
    public abstract void onSend(String message);

    /**
     * Called with each incoming text frame from the connection handler.
     */
    public abstract void onReceive(String message);

    /**
     * Called on a close before the state becomes DISCONNECTED, except when the attempt moves on to
     * another URL.
     */
    public abstract void onClosed();

    // ENUM
    public enum State {

        /**
         * These ids are what state broadcasts carry; valueOfInteger maps an id back to its
         * constant.
         */
        CONNECTED(0),
        CONNECTING(1),
        DISCONNECTED(2),
        WILL_BE_CONNECTING(3);

        private final int id;

        private State(int id) {
            this.id = id;
        }

        /**
         * Получение значения перечисления по номеру
         *
         * @param id номер соответствующий элементу перечисления
         * @return значение перечисления
         */
        public static State valueOfInteger(int id) {

            // Linear search over the four constants; an unknown id throws RuntimeException rather
            // than returning null.
            for (State s : State.class.getEnumConstants()) {
                if (s.getId() == id) {
                    return s;
                }
            }

            throw new RuntimeException("Перечисление с номером -" + id + "не найдено");
        }

        public int getId() {
            return id;
        }
    }
}
