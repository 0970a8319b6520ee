/*
 * Packs text or reconnect status into Intents and sends them through LocalBroadcastManager, so
 * only receivers registered in the same app process see them. Action names and extra keys come
 * from Values, and receivers must read the extras back with the same keys and types.
 */
package com.bellera.websocket;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class BroadCastHelper {
    /**
     * Метод отправки сообщений из сервиса в Application
     */
    public static void sendBroadCast(Context context, String broadCastName, String text) {

        // The action is whatever the caller passes, so a receiver gets this text only if it
        // registered for that exact string.
        Intent intent = new Intent(broadCastName);

        intent.putExtra(Values.EXTRA, text);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    public static void reconnectBroadCast(Context context, int state, int timeOut) {
        Intent intent = new Intent(Values.RECONNECT_ACTION);
        intent.putExtra(Values.EXTRA_RECONNECT_STATE, state);
        intent.putExtra(Values.EXTRA_RECONNECT_DELAY, timeOut);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    public static void reconnectBroadCast(Context context, boolean reconnectNowOrExit)
    {
        Intent intent = new Intent(Values.RECONNECT_ACT_ACTION);
        intent.putExtra(Values.EXTRA_RECONNECT_NOW_OR_EXIT, reconnectNowOrExit);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
