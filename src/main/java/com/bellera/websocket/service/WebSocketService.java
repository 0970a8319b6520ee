/*
 * Routes the base service's traffic. Outgoing JSON from the send broadcast passes unchanged
 * through onSend to the base send. Each incoming text frame is parsed into a BaseResponse to read
 * MethodId, and the raw JSON is then rebroadcast under an action chosen per Methods value, so each
 * listener receives replies only for the methods it registered for. When the connection closes,
 * onClosed empties the request queue and removes pending handler messages for every Methods id.
 */
package com.bellera.websocket.service;

import android.os.Handler;
import android.os.Message;

import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.utils.Logger;
import com.bellera.websocket.BroadCastHelper;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.response.BaseResponse;

import java.util.ArrayList;
import java.util.Iterator;

public class WebSocketService extends BaseWebSocketService {

    private static final String TAG = WebSocketService.class.getSimpleName();
    /**
     * Pending requests keyed by method id; onClosed empties it, and clearQueue drops the entries
     * for one method.
     */
    private ArrayList<RequestQueueItem> requestQueue = new ArrayList<>();
    /**
     * 60 * 1000 = 60,000 milliseconds, one minute.
     */
    private static final int TIME_OUT_DELAY = 60 * 1000;// 60 sec

    /**
     * Messages here are keyed by Methods id: onClosed removes them by what, and handleMessage
     * reads the id from arg1. Built with the no-argument constructor, it runs on the looper of the
     * thread that creates the service.
     */
    private final Handler handler = new Handler() {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {

            // For a message whose arg1 holds a method id, a BaseResponse with Status set to the
            // Error id and a timeout text is built and serialized with GsonHelper.
            int methodId = msg.arg1;

            Logger.d(TAG, "handleMessage", "methodId: " + methodId);

            // формируем ответ с ошибкой таймаута
            BaseResponse baseResponse = new BaseResponse();
            baseResponse.MethodId = methodId;
            baseResponse.Status = ResponseStatusEnum.Error.getId();
            baseResponse.Message = "TIMEOUT ERROR !!!";
            GsonHelper.toJson(baseResponse);

        }
    };

    /**
     * Outgoing text is passed unchanged to the base send, which writes it only when the connection
     * is open.
     */
    @Override
    public void onSend(String message) {
        Logger.d(TAG, "onSend", "message: " + message);

        // отправляем сообщение
        send(message);
    }

    @Override
    public void onReceive(String message) {
        Logger.e(TAG, "onReceive", "message: " + message);

        // Only MethodId matters at this point. A null parse result leads to no broadcast, and any
        // exception from parsing or broadcasting is caught here, so it does not reach the
        // connection callback.
        try {
            // находим базовый запрос
            BaseResponse baseResponse = GsonHelper.fromJson(message, BaseResponse.class);

            Logger.e(TAG, "onReceive", "response: " + (baseResponse == null ? "null" : "!null"));

            if (baseResponse != null) {
                receive(message, baseResponse.MethodId);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onClosed() {
        // Runs from the base onClose before the state becomes DISCONNECTED, so no queued entry or
        // pending timeout message outlives a dropped connection.
        requestQueue.clear();

        // снимаем ожидающие сообщения таймаута
        for (Methods method : Methods.values()) {
            // Timeout messages use the method id as what, so removing every Methods id clears all
            // of them whichever method they belong to.
            handler.removeMessages(method.getId());
        }
    }

    /**
     * The raw JSON is handed on unchanged; receiveToAllBroadCast parses it again to choose the
     * broadcast action.
     */
    private void receive(String message, int methodId) {

        // рассылаем для всех Helper - ов
        receiveToAllBroadCast(message);

    }

    private void clearQueue(RequestQueueItem requestQueueItem) {

        // Iterator.remove is used because removing from the ArrayList inside a for-each loop would
        // throw ConcurrentModificationException.
        Iterator<RequestQueueItem> queueIterator = requestQueue.iterator();

        while (queueIterator.hasNext()) {
            RequestQueueItem queueItem = queueIterator.next();

            // Matching is by methodId only, so every entry for that method goes. For example,
            // clearing for Login in [Login, GetProfile, Login] leaves [GetProfile].
            if (queueItem.methodId == requestQueueItem.methodId) {
                queueIterator.remove();
            }
        }
    }

    /**
     * Рассылка ответа сервера получателям по номеру метода
     *
     * @param message ответ сервера в формате json
     */
    private void receiveToAllBroadCast(String message) {
        // находим базовый запрос
        BaseResponse baseResponse = GsonHelper.fromJson(message, BaseResponse.class);

        // The frame is parsed again here, apart from the parse in onReceive; a null result sends
        // nothing.
        Logger.e(TAG, "receiveToAllBroadCast", "baseResponse: null? " + (baseResponse == null));

        // если не null
        if (baseResponse != null) {

            Logger.d(TAG, "receiveToAllBroadCast", "baseResponse: ID: " + baseResponse.MethodId);

            // Each method id selects one broadcast action carrying the raw JSON, so receivers
            // parse it into their own response types. Constants with no case below fall through
            // the switch, and nothing is broadcast for them.
            switch (Methods.valueOfInteger(baseResponse.MethodId)) {
                case Login:
                    BroadCastHelper.sendBroadCast(this, Values.LOGIN_BROADCAST_ACTION, message);
                    break;
                case LoginVK:
                    BroadCastHelper.sendBroadCast(this, Values.LOGINVK_BROADCAST_ACTION, message);
                    break;
                case LoginFB:
                    BroadCastHelper.sendBroadCast(this, Values.LOGINFB_BROADCAST_ACTION, message);
                    break;
                case ActivePromosFbLinks:
                    BroadCastHelper.sendBroadCast(this, Values.ACTIVEPROMOS_FB_LINKS_BROADCAST_ACTION, message);
                    break;

                case ActivePromos:
                    BroadCastHelper.sendBroadCast(this, Values.ACTIVEPROMOS_BROADCAST_ACTION, message);
                    break;

                case CreatePromo:
                    BroadCastHelper.sendBroadCast(this, Values.CREATEPROMO_BROADCAST_ACTION, message);
                    break;

                case CheckPromoCreation:
                    BroadCastHelper.sendBroadCast(this, Values.CHECK_PROMO_CREATION_BROADCAST_ACTION, message);
                    break;

                case GetActiveCheck:
                    BroadCastHelper.sendBroadCast(this, Values.ACTIVECHECK_BROADCAST_ACTION, message);
                    break;

                case ConfirmCheckData:
                    BroadCastHelper.sendBroadCast(this, Values.CONFIRMCHECK_BROADCAST_ACTION, message);
                    break;

                // GetConfirmCheck shares the CONFIRMCHECK action with ConfirmCheckData, so one
                // receiver gets replies to both and must tell them apart by MethodId.
                case GetConfirmCheck:
                    BroadCastHelper.sendBroadCast(this, Values.CONFIRMCHECK_BROADCAST_ACTION, message);
                    break;

                case Register:
                    BroadCastHelper.sendBroadCast(this, Values.REGISTER_BROADCAST_ACTION, message);
                    break;

                case Recovery:
                    BroadCastHelper.sendBroadCast(this, Values.RECOVERY_BROADCAST_ACTION, message);
                    break;

                case GetVersion:
                    BroadCastHelper.sendBroadCast(this, Values.GET_VERSION_BROADCAST_ACTION, message);
                    break;
                case GetProfile:
                    BroadCastHelper.sendBroadCast(this, Values.GETPROFILE_BROADCAST_ACTION, message);
                    break;
                case SaveProfile:
                    BroadCastHelper.sendBroadCast(this, Values.SETPROFILE_BROADCAST_ACTION, message);
                    break;
                case GetAgents:
                    BroadCastHelper.sendBroadCast(this, Values.GETAGENTS_BROADCAST_ACTION, message);
                    break;
                case MyMoney:
                    BroadCastHelper.sendBroadCast(this, Values.MYMONEY_BROADCAST_ACTION, message);
                    break;
                case PayFromBalance:
                    BroadCastHelper.sendBroadCast(this, Values.PAYFROMBALANCE_BROADCAST_ACTION, message);
                    break;
                case PayToFriend:
                    BroadCastHelper.sendBroadCast(this, Values.PAYTOFRIEND_BROADCAST_ACTION, message);
                    break;
                case GetCategoryVendors:
                    BroadCastHelper.sendBroadCast(this, Values.GETCATEGORYVENDORS_BROADCAST_ACTION, message);
                    break;
                case GetVendors:
                    BroadCastHelper.sendBroadCast(this, Values.GETVENDORS_BROADCAST_ACTION, message);
                    break;
                case GetFriendByCode:
                    BroadCastHelper.sendBroadCast(this, Values.GETFRIENDBYCODE_BROADCAST_ACTION, message);
                    break;
                case EmptyBalance:
                    BroadCastHelper.sendBroadCast(this, Values.EMPTYBALANCE_BROADCAST_ACTION, message);
                    break;
                case CancelCheck:
                    // CancelCheck replies go out under the CANCELSCAN action name, so listeners
                    // must register for that action.
                    BroadCastHelper.sendBroadCast(this, Values.CANCELSCAN_BROADCAST_ACTION, message);
                    break;
                case GetSMS:
                    BroadCastHelper.sendBroadCast(this, Values.GETSMS_BROADCAST_ACTION, message);
                    break;
                case ConfirmSMS:
                    BroadCastHelper.sendBroadCast(this, Values.CONFIRMSMS_BROADCAST_ACTION, message);
                    break;
                case SendPushId:
                    BroadCastHelper.sendBroadCast(this, Values.SEND_PUSH_BROADCAST_ACTION, message);
                    break;
                case WithdrawMoney:
                    BroadCastHelper.sendBroadCast(this, Values.WITHDRAW_MONEY_BROADCAST_ACTION, message);
                    break;
                case FbSuccessPost:
                    BroadCastHelper.sendBroadCast(this, Values.FB_SUCCESS_POST_BROADCAST_ACTION, message);
                    break;
                case GetClientCauses:
                    BroadCastHelper.sendBroadCast(this, Values.GET_CLIENT_CAUSES_BROADCAST_ACTION, message);
                    break;
                case SavePhoneBook:
                    BroadCastHelper.sendBroadCast(this, Values.SAVE_PHONE_BOOK_BROADCAST_ACTION, message);
                    break;
                case GetOnlineStore:
                    BroadCastHelper.sendBroadCast(this, Values.GET_SHOPS_ONLINE_BROADCAST_ACTION, message);
                    break;
                case GetFullCause:
                    BroadCastHelper.sendBroadCast(this, Values.GET_FULL_CAUSE_BROADCAST_ACTION, message);
                    break;
                case UpdateCause:
                    BroadCastHelper.sendBroadCast(this, Values.UPDATE_CAUSE_BROADCAST_ACTION, message);
                    break;
                case StopCause:
                    BroadCastHelper.sendBroadCast(this, Values.STOP_CAUSE_BROADCAST_ACTION, message);
                    break;
                case GetCauseComments:
                    BroadCastHelper.sendBroadCast(this, Values.GET_COMMENTS_BROADCAST_ACTION, message);
                    break;
                case SendCauseComment:
                    BroadCastHelper.sendBroadCast(this, Values.SEND_COMMENT_BROADCAST_ACTION, message);
                    break;
                case SendPaymentDetail:
                    BroadCastHelper.sendBroadCast(this, Values.SEND_PAYMENT_DETAIL_BROADCAST_ACTION, message);
                    break;
                case SetDonateStatus:
                    BroadCastHelper.sendBroadCast(this, Values.SET_DONATE_STATUS_BROADCAST_ACTION, message);
                    break;
                case GetCause:
                    BroadCastHelper.sendBroadCast(this, Values.GET_DONATE_CAUSE_BROADCAST_ACTION, message);
                    break;
                case GetMyAchievements:
                    BroadCastHelper.sendBroadCast(this, Values.GET_MY_ACHIEVEMENTS_BROADCAST_ACTION, message);
                    break;
                case ChangePassword:
                    BroadCastHelper.sendBroadCast(this, Values.CHANGE_PASSWORD_BROADCAST_ACTION, message);
                    break;
                case InfoBeforeQr:
                    BroadCastHelper.sendBroadCast(this, Values.GET_INFO_BEFORE_QR_BROADCAST_ACTION, message);
                    break;
                case GetMessages:
                    BroadCastHelper.sendBroadCast(this, Values.GET_MESSAGES_BROADCAST_ACTION, message);
                    break;
            }
        }
    }

    // HELPERS
    class RequestQueueItem {
        /**
         * Method id this request waits for; it is the only field that equals and clearQueue
         * compare.
         */
        int methodId;
        long time;

        RequestQueueItem(int methodId) {
            this.methodId = methodId;
            // Creation time in epoch milliseconds, taken once when the item is built.
            this.time = System.currentTimeMillis();
        }

        /**
         * Equality compares methodId only and ignores time, so ArrayList.contains or remove treats
         * any two requests for the same method as the same item.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            } else if (o == this) {
                return true;
            } else if (o instanceof RequestQueueItem) {
                RequestQueueItem requestQueueItem = (RequestQueueItem) o;
                return this.methodId == requestQueueItem.methodId;
            }

            return false;
        }
    }
}
