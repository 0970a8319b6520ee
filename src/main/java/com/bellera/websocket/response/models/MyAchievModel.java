/*
 * Payload of GetMyAchievementsResponse: a user name, a photo, a promo count and one entry per
 * promo.
 */
package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MyAchievModel {

    @SerializedName("UNM")
    public String UserName;

    @SerializedName("PCN")
    public int PromoCount;

    @SerializedName("PHT")
    public String PhotoUser;

    /**
     * Starts empty, so a reply without PRM yields an empty list rather than null.
     */
    @SerializedName("PRM")
    public List<PromoAchievInfoModel> Promos = new ArrayList<>();

}
