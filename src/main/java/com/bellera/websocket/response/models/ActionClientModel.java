/*
 * Holds one entry of the list in GetClientCausesResponse, read by Gson from short JSON keys.
 */
package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class ActionClientModel implements Serializable{

    @SerializedName("UID")
    public String Uid;

    @SerializedName("TIT")
    public String Name;

    /**
     * Primitive numeric fields read as 0 when their key is missing, so an absent value cannot be
     * told apart from 0.
     */
    @SerializedName("SMD")
    public int StatusModeration;

    @SerializedName("SMN")
    public float SumNeeded;

    @SerializedName("SMB")
    public float SumBalance;

    @SerializedName("MDS")
    public String ModerationDescription;

    @SerializedName("URL")
    public String ImageUrl;

    @SerializedName("LTR")
    public Date LastTransaction;

    @SerializedName("DTC")
    public Date DateCreate;
}
