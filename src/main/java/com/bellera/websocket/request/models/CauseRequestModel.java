/*
 * Extends the UID-only body with a promo id and a publish flag, serialized by Gson.
 */
package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

public class CauseRequestModel extends UidRequestModel {

    @SerializedName("PID")
    public String PromoUid;

    @SerializedName("PUB")
    public boolean isPublish;
}
