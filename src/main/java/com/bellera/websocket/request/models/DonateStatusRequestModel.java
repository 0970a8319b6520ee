/*
 * Adds a status id to the UID body; it serializes as 1 unless the caller changes it.
 */
package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

public class DonateStatusRequestModel extends UidRequestModel {

    @SerializedName("STI")
    public int StatusId = 1;
}
