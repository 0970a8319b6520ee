/*
 * One row of the balance history in MyMoneyInfoResponseModel: an id, a timestamp, a type, an
 * amount, a currency and a verification flag.
 */
package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class BalanceHistoryModel implements Serializable{

    @SerializedName("ID")
    public int Id;

    @SerializedName("DT")
    public Date DateTransaction;

    @SerializedName("TYP")
    public String Type;

    @SerializedName("SUM")
    public float Summ;

    @SerializedName("CYR")
    public String Currency;

    /**
     * False when key IVR is missing.
     */
    @SerializedName("IVR")
    public boolean IsVerified;
}
