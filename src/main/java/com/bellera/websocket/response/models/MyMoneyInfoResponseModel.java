/*
 * Payload of GetMyMoneyInfoResponse: two balances, a currency and a list of BalanceHistoryModel
 * rows.
 */
package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class MyMoneyInfoResponseModel implements Serializable{

    /**
     * A boxed Float, so a missing balance stays null rather than 0, and auto-unboxing that null
     * throws NullPointerException.
     */
    @SerializedName("VBL")
    public Float VerifiedBalance;

    @SerializedName("FBL")
    public Float FullBalance;

    @SerializedName("CYR")
    public String Currency;

    @SerializedName("HBL")
    public List<BalanceHistoryModel> BalanceHistory;
}
