/*
 * Payload of GetProfileResponse, holding the user's phone, referrer phone, name, email, image,
 * locale, country and referral codes. Every field is a String, so each missing key leaves null in
 * its field.
 */
package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ProfileResponseModel implements Serializable{

    @SerializedName("PHN")
    public String PhoneNumber;

    @SerializedName("RPN")
    public String RefPhoneNumber;

    @SerializedName("PHC")
    public String PhoneCode;

    @SerializedName("RPC")
    public String RefPhoneCode;

    @SerializedName("PSW")
    public String Password;

    @SerializedName("FNM")
    public String FullName;

    @SerializedName("EML")
    public String Email;

    @SerializedName("URL")
    public String ImageUrl;

    @SerializedName("LCL")
    public String Locale;

    @SerializedName("CTR")
    public String CountryISO;

    @SerializedName("RNM")
    public String RefName;

    @SerializedName("ORC")
    public String OriginRefCode;

}
