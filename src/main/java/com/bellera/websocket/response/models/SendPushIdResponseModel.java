/*
 * Holds one boolean read from key STS, false when absent.
 */
package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

public class SendPushIdResponseModel {
    @SerializedName("STS")
    public boolean Status;
}
