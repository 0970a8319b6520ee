/*
 * Payload of GetConfirmCheckResponse. It embeds a full PromoResponseModel under CPR, along with a
 * check id, an approval flag, a confirmation count and several text fields.
 */
package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ConfirmCheckResponseModel implements Serializable{

    /**
     * Null when CPR is absent; otherwise Gson builds it through the public no-arg constructor of
     * PromoResponseModel.
     */
    @SerializedName("CPR")
    public PromoResponseModel CurrentPromo;

    @SerializedName("CID")
    public int CheckId;

    @SerializedName("IAP")
    public boolean IsApproved;

    @SerializedName("FNM")
    public String FriendName;

    @SerializedName("CCN")
    public int CountConfirm;

    @SerializedName("QTS")
    public String Quotes;

    @SerializedName("QTA")
    public String QuotesAutor;

    @SerializedName("PTX")
    public String PromoText;

    @SerializedName("FTX")
    public String FriendText;

    @SerializedName("LFT")
    public String LastFriendText;
}
