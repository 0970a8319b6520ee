/*
 * Pairs a user id with an integer check id for Gson, and is also Java Serializable.
 */
package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GetConfirmCheckRequestModel implements Serializable {
    @SerializedName("UID")
    public String UID;

    @SerializedName("CID")
    public int CheckId;
}
