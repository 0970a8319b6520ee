/*
 * One entry of the promo list in MyAchievModel: a description, a promo uid, a last support date,
 * an int image mask and a name.
 */
package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class PromoAchievInfoModel implements Serializable{

    @SerializedName("DSC")
    public String Desription;

    @SerializedName("PID")
    public String PromoUid;

    @SerializedName("LTR")
    public Date LastSupport;

    /**
     * The key here is IMM, whereas PromoResponseModel reads its image mask from IMS.
     */
    @SerializedName("IMM")
    public int ImageMask;

    @SerializedName("TIT")
    public String Name;
}
