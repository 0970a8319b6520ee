/*
 * Gson body for profile data: referral phone and code, phone number and code, full name, locale,
 * email, country ISO code, password, push id and an OS number.
 */
package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

public class ProfileRequestModel {
    @SerializedName("UID")
    public String Uid;

    @SerializedName("RPN")
    public String RefPhone;

    @SerializedName("RCD")
    public String RefCode;

    @SerializedName("PHN")
    public String PhoneNumber;

    @SerializedName("PHC")
    public String PhoneCode;

    @SerializedName("FNM")
    public String FullName;

    @SerializedName("LCL")
    public String Locale;

    @SerializedName("EML")
    public String Email;

    @SerializedName("CTR")
    public String CountryISO;

    @SerializedName("PSW")
    public String Password;

    @SerializedName("PSH")
    public String PushId;

    /**
     * Primitive int, so it serializes as 0 when not set, whereas SendPushIdRequestModel defaults
     * its OS field to 2.
     */
    @SerializedName("OS")
    public int OS;
}
