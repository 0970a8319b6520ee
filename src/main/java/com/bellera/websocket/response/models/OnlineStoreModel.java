/*
 * One store in the list of GetStoresOnlineResponse: an id, a logo link, bonus text, the date the
 * bonus runs until, and a name.
 */
package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class OnlineStoreModel {

    @SerializedName("ID")
    public int Id;

    @SerializedName("LGO")
    public String LogoLink;

    @SerializedName("BDS")
    public String Bonus;

    @SerializedName("BTD")
    public Date BonusToDate;

    @SerializedName("NM")
    public String Name;
}
