/*
 * Gson body with a user id plus RefPhone and RefCode strings.
 */
package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

public class SearchFriendRequestModel {
    @SerializedName("UID")
    public String Uid;

    @SerializedName("RPN")
    public String RefPhone;

    @SerializedName("RCD")
    public String RefCode;
}
