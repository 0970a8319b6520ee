/*
 * Gson registration body combining name, login, password, phone code and number, referral code and
 * phone, phone id, email, country ISO, OS number, push id, locale, debug flag and coordinates.
 */
package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

public class RegisterRequestModel {

    @SerializedName("FNM")
    public String FullName;

    @SerializedName("LGN")
    public String Login;

    @SerializedName("PAS")
    public String Pass;

    @SerializedName("PHN")
    public  String PhoneNumber;

    @SerializedName("PHC")
    public String PhoneCode;

    @SerializedName("RCD")
    public String RefCode;

    @SerializedName("RPN")
    public String RefPhone;

    @SerializedName("PID")
    public String PhoneId;

    @SerializedName("EML")
    public String Email;

    @SerializedName("CTR")
    public String CountryISO;

    /**
     * Unlike the OS-keyed fields in LoginFromFbRequestModel and SendPushIdRequestModel, this one
     * has no default and is sent as 0 until set.
     */
    @SerializedName("OS")
    public int OS;

    @SerializedName("PSH")
    public String PushId;

    @SerializedName("LCL")
    public String Locale;

    @SerializedName("DBG")
    public boolean Debug;

    @SerializedName("LAT")
    public double Lat;

    @SerializedName("LON")
    public double Lon;
}
