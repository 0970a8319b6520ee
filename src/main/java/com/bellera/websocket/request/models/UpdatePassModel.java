/*
 * Gson body with a user id and old and new password strings under PSO and PSN.
 */
package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

public class UpdatePassModel {

    @SerializedName("UID")
    public String Uid;

    @SerializedName("PSO")
    public String PasswordOld;

    @SerializedName("PSN")
    public String PasswordNew;
}
