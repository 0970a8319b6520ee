/*
 * Gson body with a user id, a float sum, and RefCode and RefPhone strings.
 */
package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

public class PayToFriendRequestModel {

    @SerializedName("UID")
    public String Uid;

    @SerializedName("SUM")
    public float Summ;

    @SerializedName("RCD")
    public String RefCode;

    @SerializedName("RPN")
    public String RefPhone;
}
