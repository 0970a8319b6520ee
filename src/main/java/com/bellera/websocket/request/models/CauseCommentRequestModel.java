/*
 * Adds a promo id and comment text to the inherited UID key for Gson serialization.
 */
package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

public class CauseCommentRequestModel extends UidRequestModel {

    @SerializedName("PID")
    public String PromoUid;

    @SerializedName("DSC")
    public String Comment;
}
