/*
 * Gson request body with a push id, user profile and friends strings, a phone code and number, and
 * a friend number.
 */
package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

public class LoginFromFbRequestModel {

    @SerializedName("PSH")
    public String PushId;

    @SerializedName("UPR")
    public String UserProfile;

    @SerializedName("UFR")
    public String UserFriends;

    /**
     * Sent as 2 unless the caller sets another value.
     */
    @SerializedName("OS")
    public int OsId = 2;

    @SerializedName("PCD")
    public String PhoneCode;

    @SerializedName("PNB")
    public String PhoneNumber;

    @SerializedName("PNF")
    public String FriendNumber;
}
