/*
 * Gson body sending a push id, a user id, an OS number and a current promo string.
 */
package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

public class SendPushIdRequestModel {
    @SerializedName("PID")
    public String PushId;

    @SerializedName("UID")
    public String Uid;

    /**
     * Defaults to 2, the same value LoginFromFbRequestModel uses for its OS key.
     */
    @SerializedName("OS")
    public int OS = 2;

    @SerializedName("CPR")
    public String CurrentPromo;
}
