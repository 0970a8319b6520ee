/*
 * Payload of GetGConfirmCheckResponse with a check id, a count, an amount, a currency and an
 * approval flag.
 */
package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GetConfirmCheckResponseModel implements Serializable {

    @SerializedName("CID")
    public int CheckId;

    /**
     * Declared float, so a fractional count in the JSON is accepted as it is.
     */
    @SerializedName("CCN")
    public float CountConfirm;

    @SerializedName("SUM")
    public float Summ;

    @SerializedName("CUR")
    public String Currency;

    @SerializedName("IAP")
    public boolean IsApproved;
}
