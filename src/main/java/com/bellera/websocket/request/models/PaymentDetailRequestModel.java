/*
 * Extends the UID body with payment fields: an amount as a float, transaction and promo ids, two
 * flags and a detail string under the LOG key.
 */
package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

public class PaymentDetailRequestModel extends UidRequestModel {

    /**
     * Sent as 1 unless set otherwise.
     */
    @SerializedName("STP")
    public int SystemType = 1;

    @SerializedName("AMT")
    public float Amount;

    @SerializedName("TID")
    public String TransactionId;

    @SerializedName("PID")
    public String PromoId;

    @SerializedName("IES")
    public boolean IsBelleRa;

    @SerializedName("ICB")
    public boolean IsQuarterBack;

    @SerializedName("LOG")
    public String PaymentDetail;
}
