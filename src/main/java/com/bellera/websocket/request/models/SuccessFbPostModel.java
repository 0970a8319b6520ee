/*
 * Gson body pairing a user id with an integer check id.
 */
package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

public class SuccessFbPostModel {

    @SerializedName("UID")
    public String Uid;

    @SerializedName("CID")
    public int CheckId;
}
