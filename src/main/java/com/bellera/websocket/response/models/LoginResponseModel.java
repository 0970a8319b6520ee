/*
 * Payload shared by LoginResponse, LoginFBResponse and LoginVKResponse. It carries the user's
 * phone code and number, a token, a locale, a country and referral details.
 */
package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LoginResponseModel implements Serializable{

    @SerializedName("MPC")
    public String MyPhoneCode;

    @SerializedName("MHN")
    public String MyPhoneNumber;

    /**
     * The three booleans read false when their keys are missing, which cannot be told apart from
     * an explicit false.
     */
    @SerializedName("IEC")
    public boolean IsExistCode;

    @SerializedName("RPN")
    public String RefPhoneNumber;

    @SerializedName("RPC")
    public String RefPhoneCode;

    @SerializedName("TKN")
    public String Token;

    @SerializedName("LCL")
    public String Locale;

    @SerializedName("RCD")
    public String RefCode;

    @SerializedName("RNM")
    public String RefName;

    @SerializedName("CTR")
    public String CountryISO;

    @SerializedName("INR")
    public boolean IsNotRegister;

    @SerializedName("RAP")
    public boolean RegApproved;

}
