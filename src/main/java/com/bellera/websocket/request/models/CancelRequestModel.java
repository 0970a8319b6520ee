/*
 * Gson request body naming a check by integer id and a promo by string id, with a disputable flag
 * and an image string.
 */
package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

public class CancelRequestModel {
    @SerializedName("UID")
    public String Uid;

    @SerializedName("PID")
    public String PromoUid;

    @SerializedName("OID")
    public int CheckId;

    @SerializedName("IDS")
    public boolean IsDisputable;

    @SerializedName("IMG")
    public String ImgCheck;
}
