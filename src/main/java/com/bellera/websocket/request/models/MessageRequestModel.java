/*
 * Gson body with a user id, text and a history flag that defaults to false.
 */
package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

public class MessageRequestModel {

    @SerializedName("UID")
    public String Uid;

    @SerializedName("TXT")
    public String Text;

    @SerializedName("IHS")
    public boolean IsHistory;
}
